package renbefen.model;

import java.util.Collection;
import java.util.List;

import renbefen.baynet.RandomVariableCont;

/**
 * An effect bound to the objects of an action.
 */
public class Effect
{
	public enum Kind { predicate, function, numeric }

	public final Kind kind;
	public final int item;
	public final int[] params;
	public final int offset;
	/** 1 or 0 for a predicate, the object (-1 undefined) for a function, the amount for a numeric */
	public final double value;

	public Effect(Kind kind, int item, int[] params, int offset, double value)
	{
		this.kind = kind;
		this.item = item;
		this.params = params;
		this.offset = offset;
		this.value = value;
	}

	/** Changes the item, which gets its value at the time given (null: no times). */
	public void apply(State state, RandomVariableCont time)
	{
		switch (kind)
		{
		case predicate:
			state.setPredicate(item, params, value == 1);
			state.validTimePreds[item][offset] = time;
			break;
		case function:
			state.functions[item][offset] = (int)value;
			state.validTimeFuncs[item][offset] = time;
			break;
		case numeric:
			state.numerics[item][offset] += value;
			break;
		}
	}

	/** The valid time of the item written, null for a numeric. */
	public RandomVariableCont getValidTime(State state)
	{
		switch (kind)
		{
		case predicate: return state.validTimePreds[item][offset];
		case function: return state.validTimeFuncs[item][offset];
		default: return null;
		}
	}

	/** Lowers the earliest time of the literal or function value made, true if it did. */
	public boolean updateEarliestValidTime(World world, double[][] literalMinTimes, double[][][] functionMinTimes, double time)
	{
		double[] times;
		int i;
		if (kind == Kind.predicate && value == 1)
		{
			times = literalMinTimes[item];
			i = offset;
		}
		else if (kind == Kind.function && value >= 0)
		{
			times = functionMinTimes[item][offset];
			i = (int)value;
		}
		else
			return false;
		if (time >= times[i])
			return false;
		times[i] = time;
		return true;
	}

	public void collectActionsEnabledByTouchedRequirements(Collection<Action> actions, List<Action>[][] needsForLiterals, List<Action>[][][] neededForFunctions)
	{
		if (kind == Kind.predicate && value == 1)
			actions.addAll(needsForLiterals[item][offset]);
		else if (kind == Kind.function && value >= 0)
			actions.addAll(neededForFunctions[item][offset][(int)value]);
	}
}
