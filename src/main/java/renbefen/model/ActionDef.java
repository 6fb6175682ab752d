/*
 * Holds a parsed action's parameter types, duration expressions, conditions and effect
 * definitions; Action binds it to objects and asks it for the duration on a state.
 */
package renbefen.model;

import java.util.ArrayList;

import stats.ConstantDistribution;
import stats.Distribution;
import stats.NormalDistribution;
import stats.UniformDistribution;

/**
 * A parsed action: its parameters, duration, conditions and effects.
 */
public class ActionDef
{
	public final String name;
	public final Arguments arguments;
	/** controlled by the DM */
	public final boolean dm;
	/** "normal", "uniform" or "constant" */
	public String distribution;
	public Expression durationA;
	public Expression durationB;
	public ArrayList<Condition> conditions = new ArrayList<Condition>();
	public ArrayList<EffectDef> effects = new ArrayList<EffectDef>();

	public ActionDef(String name, Arguments arguments, boolean dm)
	{
		this.name = name;
		this.arguments = arguments;
		this.dm = dm;
	}

	public Distribution getDuration(World world, State state, int[] binding)
	{
		double a = durationA.evaluate(world, state, binding);
		// Any name other than normal or uniform, including constant, gives a constant duration of
		// durationA; durationB is evaluated only in the two-parameter cases.
		if (distribution.equals("normal"))
			return new NormalDistribution(a, durationB.evaluate(world, state, binding));
		if (distribution.equals("uniform"))
			return new UniformDistribution(a, durationB.evaluate(world, state, binding));
		return new ConstantDistribution(a);
	}
}
