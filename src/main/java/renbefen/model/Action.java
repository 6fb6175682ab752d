/*
 * Binds an action definition to objects, building its conditions and its start and end effects
 * once so the planner can test and apply it on states. isApplicable checks each bound condition
 * against the world's static model or the state. The timed apply clones the state, writes the
 * effects with the start and end time variables, keeps items read at overall or end valid until
 * the end, then updates the latest time and total cost in the Bayesian network.
 */
package renbefen.model;

import renbefen.baynet.BayesianNetwork;
import renbefen.baynet.RandomVariableCont;
import renbefen.baynet.RandomVariableContMax;
import renbefen.baynet.RandomVariableContSum;
import renbefen.planner.AbstractAction;
import renbefen.planner.AbstractState;
import renbefen.planner.AbstractWorld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import stats.ConstantDistribution;
import stats.Distribution;

/**
 * An action definition bound to objects.
 */
public class Action extends AbstractAction
{
	public final ActionDef def;
	public final int[] binding;
	/**
	 * Bound once in the constructor, with objects and offsets already resolved.
	 */
	public final ArrayList<Condition> conditions = new ArrayList<Condition>();
	public final ArrayList<Effect> effsAtStart = new ArrayList<Effect>();
	public final ArrayList<Effect> effsAtEnd = new ArrayList<Effect>();
	/**
	 * Fcm.execute sets this to true on each action it chains.
	 */
	protected boolean generatedByFcm = false;

	public Action(ActionDef def, World world, int[] binding)
	{
		this.def = def;
		this.binding = binding;
		for (Condition c : def.conditions)
			conditions.add(c.bind(world, binding));
		for (EffectDef e : def.effects)
			(e.time == RefTimePoint.start ? effsAtStart : effsAtEnd).add(e.bind(world, binding));
		fullname = def.name + "(";
		for (int i=0; i<binding.length; i++)
			fullname += (i > 0 ? "," : "") + world.getObjectName(def.arguments.getType(i), binding[i]);
		fullname += ")";
	}

	public boolean isControlledByDM()
	{
		return def.dm;
	}

	@Override
	public boolean isApplicable(AbstractWorld world, AbstractState state)
	{
		for (Condition c : conditions)
			if (!c.holds((World)world, (State)state))
				return false;
		return true;
	}

	/** Applies the effects on a clone, each at its time (null: no times). */
	private State applyEffects(State state, RandomVariableCont start, RandomVariableCont end)
	{
		// Start effects run before end effects, so when both write one item the end value and time
		// remain.
		State ns = state.clone();
		for (Effect e : effsAtStart)
			e.apply(ns, start);
		for (Effect e : effsAtEnd)
			e.apply(ns, end);
		return ns;
	}

	/** The same content changes as apply(world, state, bn), without times. */
	public State apply(World world, State state)
	{
		return applyEffects(state, null, null);
	}

	@Override
	public AbstractState apply(AbstractWorld world, AbstractState abstractState, BayesianNetwork bn)
	{
		State state = (State)abstractState;
		RandomVariableCont start = getStartTime(world, state, bn);
		RandomVariableCont end = getEndTime(world, state, bn);
		State ns = applyEffects(state, start, end);
		// Nothing changes an item held @overall or @end before the action ends.
		for (Condition c : conditions)
			if (!c.isWorld && c.time != RefTimePoint.start)
				c.hold(ns, end);
		// The state's latest time becomes the larger of its old latest time and this action's end.
		ns.maxTime = (RandomVariableCont)bn.add(new RandomVariableContMax(state.maxTime, end));
		ns.costActions = state.costActions;
		// While the action cost is still the network's zero variable, the total cost is the latest
		// time alone and no sum variable is added.
		if (ns.costActions == bn.getZero())
			ns.costTotal = ns.maxTime;
		else
			ns.costTotal = (RandomVariableCont)bn.add(new RandomVariableContSum(ns.maxTime, ns.costActions));
		return ns;
	}

	@Override
	public Distribution getDuration(AbstractWorld world, AbstractState state)
	{
		return def.getDuration((World)world, (State)state, binding);
	}

	@Override
	public Distribution getCost(AbstractWorld world, AbstractState state)
	{
		// Actions add no cost of their own; apply carries costActions over unchanged.
		return ConstantDistribution.ZERO;
	}

	@Override
	public TreeSet<RandomVariableCont> getRequiredValidTimes(AbstractWorld world, AbstractState abstractState)
	{
		State state = (State)abstractState;
		// Collected in a set, so a time shared by several items is kept once.
		TreeSet<RandomVariableCont> times = new TreeSet<RandomVariableCont>();
		for (Condition c : conditions)
			if (!c.isWorld)
				times.add(c.getValidTime(state));
		// Numeric effects have no valid time and are skipped.
		for (Effect e : effsAtStart)
			if (e.getValidTime(state) != null)
				times.add(e.getValidTime(state));
		for (Effect e : effsAtEnd)
			if (e.getValidTime(state) != null)
				times.add(e.getValidTime(state));
		return times;
	}

	/** Lists the action under each state literal and function value that it needs. */
	public void markRequirements(List<Action>[][] needsForLiterals, List<Action>[][][] neededForFunctions)
	{
		for (Condition c : conditions)
			c.markRequirement(this, needsForLiterals, neededForFunctions);
	}

	@Override
	public int compareTo(AbstractAction other)
	{
		if (!(other instanceof Action))
			return -1;
		Action o = (Action)other;
		// Orders by definition name, then by bound objects lexicographically, so one definition on
		// the same objects compares equal.
		int c = def.name.compareTo(o.def.name);
		if (c != 0)
			return c;
		return Arrays.compare(binding, o.binding);
	}

	@Override
	public boolean isGeneratedByFcm()
	{
		return generatedByFcm;
	}

	@Override
	public String getFullName()
	{
		return fullname;
	}

	@Override
	public String getShortName()
	{
		return def.name;
	}

	@Override
	public String toString()
	{
		return fullname;
	}
}
