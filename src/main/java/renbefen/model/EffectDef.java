package renbefen.model;

import java.util.ArrayList;

/**
 * A parsed effect: at a time point, a state predicate made true or false, or a state function set
 * to an object or undefined.
 */
public class EffectDef
{
	public final RefTimePoint time;
	public boolean isFunction;
	public int item;
	public ArrayList<ExpObject> args;
	/** the value of a predicate */
	public boolean value;
	/** the value of a function, null for undefined */
	public ExpObject object;

	public EffectDef(RefTimePoint time)
	{
		this.time = time;
	}

	public EffectDef(RefTimePoint time, boolean isFunction, int item, ArrayList<ExpObject> args, boolean value, ExpObject object)
	{
		this.time = time;
		this.isFunction = isFunction;
		this.item = item;
		this.args = args;
		this.value = value;
		this.object = object;
	}

	public Effect bind(World world, int[] binding)
	{
		int[] params = ExpObject.get(world, args, binding);
		ModelDef def = world.domain.statedef;
		if (!isFunction)
			return new Effect(Effect.Kind.predicate, item, params, world.getOffset(def.predicates.get(item).types, params), value ? 1 : 0);
		return new Effect(Effect.Kind.function, item, params, world.getOffset(def.functions.get(item).types, params), object == null ? -1 : object.get(world, binding));
	}
}
