package renbefen.model;

import java.util.ArrayList;
import java.util.List;

import renbefen.baynet.RandomVariableCont;

/**
 * A predicate, or a function equal to an object (or undefined), at a time point of an action. As
 * parsed it holds arguments; bound to an action it holds objects.
 */
public class Condition
{
	public final RefTimePoint time;
	/** an item of the world, held by world.staticmodel */
	public final boolean isWorld;
	public final boolean isFunction;
	public final int item;
	public final ArrayList<ExpObject> args;
	/** the value of a function, null for undefined */
	public final ExpObject value;

	public int[] params;
	public int offset;
	/** the object of a function, -1 for undefined */
	public int object = -1;

	public Condition(RefTimePoint time, boolean isWorld, boolean isFunction, int item, ArrayList<ExpObject> args, ExpObject value)
	{
		this.time = time;
		this.isWorld = isWorld;
		this.isFunction = isFunction;
		this.item = item;
		this.args = args;
		this.value = value;
	}

	public Condition bind(World world, int[] binding)
	{
		Condition c = new Condition(time, isWorld, isFunction, item, args, value);
		c.params = ExpObject.get(world, args, binding);
		ModelDef def = isWorld ? world.domain.worlddef : world.domain.statedef;
		c.offset = world.getOffset((isFunction ? def.functions : def.predicates).get(item).types, c.params);
		if (value != null)
			c.object = value.get(world, binding);
		return c;
	}

	public boolean holds(World world, State state)
	{
		State model = isWorld ? world.staticmodel : state;
		if (isFunction)
			return model.functions[item][offset] == object;
		return model.literals.contains(new Literal(item, params));
	}

	/** The valid time of the state item read. */
	public RandomVariableCont getValidTime(State state)
	{
		return isFunction ? state.validTimeFuncs[item][offset] : state.validTimePreds[item][offset];
	}

	/** Keeps the state item until the time given. */
	public void hold(State state, RandomVariableCont time)
	{
		if (isFunction)
			state.validTimeFuncs[item][offset] = time;
		else
			state.validTimePreds[item][offset] = time;
	}

	public double getEarliestEnabledTime(World world, double[][] literalMinTimes, double[][][] functionMinTimes)
	{
		if (isWorld)
			return holds(world, null) ? 0 : Double.POSITIVE_INFINITY;
		if (isFunction)
			return object < 0 ? 0 : functionMinTimes[item][offset][object];
		return literalMinTimes[item][offset];
	}

	/** Lists the action under the state literal or function value that it needs. */
	public void markRequirement(Action action, List<Action>[][] needsForLiterals, List<Action>[][][] neededForFunctions)
	{
		if (isWorld || (isFunction && object < 0))
			return;
		if (isFunction)
			neededForFunctions[item][offset][object].add(action);
		else
			needsForLiterals[item][offset].add(action);
	}
}
