package renbefen.model;

import renbefen.baynet.RandomVariableCont;

/**
 * A state predicate, or a state function equal to an object, to hold by a deadline.
 */
public class SubGoal
{
	public final boolean isFunction;
	public final int item;
	public final int[] params;
	public final int offset;
	/** the object of a function */
	public final int value;
	public double deadline = Double.POSITIVE_INFINITY;
	public double abortCost = Double.POSITIVE_INFINITY;
	public double abortDeadline = Double.POSITIVE_INFINITY;

	public SubGoal(World world, boolean isFunction, int item, int[] params, int value)
	{
		this.isFunction = isFunction;
		this.item = item;
		this.params = params;
		this.value = value;
		ModelDef def = world.domain.statedef;
		offset = world.getOffset((isFunction ? def.functions : def.predicates).get(item).types, params);
	}

	public boolean holds(State state)
	{
		if (isFunction)
			return state.functions[item][offset] == value;
		return state.literals.contains(new Literal(item, params));
	}

	/** The valid time of the item, whatever its value. */
	public RandomVariableCont getValidTime(State state)
	{
		return isFunction ? state.validTimeFuncs[item][offset] : state.validTimePreds[item][offset];
	}

	public double getMinSatisfiedTime(double[][] literalMinTimes, double[][][] functionMinTimes)
	{
		return isFunction ? functionMinTimes[item][offset][value] : literalMinTimes[item][offset];
	}
}
