/*
 * Holds one planning state's content (true literals, function objects, numeric amounts), the time
 * variable at which each predicate or function slot got its value, and the state's latest time and
 * costs. Each item has one array slot per combination of its parameter objects, found through
 * World.getOffset. The constructor leaves the times null, so initRanVars must run before they are
 * read. clone gives a copy that effects can change without touching this state; compareTo orders
 * states by content and times, while compareKernelTo ignores the time variables.
 */
package renbefen.model;

import renbefen.baynet.BayesianNetwork;
import renbefen.baynet.RandomVariableCont;
import renbefen.planner.AbstractState;
import renbefen.planner.TransitionND;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * The values of the items of a model definition, each with the time variable at which it got its
 * value. Items are indexed by the mixed-radix offset of their objects.
 */
public class State extends AbstractState
{
	public final World world;
	public final ModelDef modeldef;
	/** the true literals */
	public TreeSet<Literal> literals = new TreeSet<Literal>();
	/** object of each function, -1 for undefined */
	public int[][] functions;
	public double[][] numerics;
	public RandomVariableCont[][] validTimePreds;
	public RandomVariableCont[][] validTimeFuncs;
	/**
	 * Starts as the network's zero variable; Action.apply compares against it to decide whether
	 * costTotal needs a sum.
	 */
	public RandomVariableCont costActions;
	/** null while no objective is aborted */
	public boolean[] abortedObjectives = null;

	public State(World world, ModelDef modeldef)
	{
		this.world = world;
		this.modeldef = modeldef;
		validTimePreds = new RandomVariableCont[modeldef.predicates.size()][];
		for (int p=0; p<validTimePreds.length; p++)
			validTimePreds[p] = new RandomVariableCont[size(modeldef.predicates.get(p))];
		functions = new int[modeldef.functions.size()][];
		validTimeFuncs = new RandomVariableCont[functions.length][];
		for (int f=0; f<functions.length; f++)
		{
			functions[f] = new int[size(modeldef.functions.get(f))];
			// Every function starts undefined (-1); numerics start at 0 and the literal set empty.
			Arrays.fill(functions[f], -1);
			validTimeFuncs[f] = new RandomVariableCont[functions[f].length];
		}
		numerics = new double[modeldef.numerics.size()][];
		for (int n=0; n<numerics.length; n++)
			numerics[n] = new double[size(modeldef.numerics.get(n))];
	}

	private int size(ModelDef.ItemDef item)
	{
		// Starts at 1 so an item with no parameters still gets a single slot; a type with no
		// objects gives 0 slots.
		int size = 1;
		for (int t : item.types)
			size *= world.getObjectCount(t);
		return size;
	}

	public int getPredicateOffset(int p, int[] params)
	{
		return world.getOffset(modeldef.predicates.get(p).types, params);
	}

	public int getFunctionOffset(int f, int[] params)
	{
		return world.getOffset(modeldef.functions.get(f).types, params);
	}

	public int getNumericOffset(int n, int[] params)
	{
		return world.getOffset(modeldef.numerics.get(n).types, params);
	}

	public void setPredicate(int p, int[] params, boolean value)
	{
		if (value)
			literals.add(new Literal(p, params));
		else
			literals.remove(new Literal(p, params));
	}

	/**
	 * Every valid time starts at t0, the latest time is t0 and the action cost is the zero
	 * variable, so the total cost equals t0.
	 */
	public void initRanVars(RandomVariableCont t0, RandomVariableCont zero)
	{
		for (RandomVariableCont[] times : validTimePreds)
			Arrays.fill(times, t0);
		for (RandomVariableCont[] times : validTimeFuncs)
			Arrays.fill(times, t0);
		maxTime = t0;
		costActions = zero;
		costTotal = maxTime;
	}

	@Override
	public void changeVarsBayesianNet(BayesianNetwork bn)
	{
		for (RandomVariableCont[] times : validTimePreds)
			for (int i=0; i<times.length; i++)
				times[i] = (RandomVariableCont)bn.getRanVarWithSameId(times[i]);
		for (RandomVariableCont[] times : validTimeFuncs)
			for (int i=0; i<times.length; i++)
				times[i] = (RandomVariableCont)bn.getRanVarWithSameId(times[i]);
		maxTime = (RandomVariableCont)bn.getRanVarWithSameId(maxTime);
		costActions = (RandomVariableCont)bn.getRanVarWithSameId(costActions);
		costTotal = (RandomVariableCont)bn.getRanVarWithSameId(costTotal);
	}

	public void replaceRandomVariable(RandomVariableCont oldrv, RandomVariableCont newrv)
	{
		// Matches by identity, not by id; every slot and each of the three summary variables
		// holding oldrv is changed.
		for (RandomVariableCont[] times : validTimePreds)
			for (int i=0; i<times.length; i++)
				if (times[i] == oldrv) times[i] = newrv;
		for (RandomVariableCont[] times : validTimeFuncs)
			for (int i=0; i<times.length; i++)
				if (times[i] == oldrv) times[i] = newrv;
		if (maxTime == oldrv) maxTime = newrv;
		if (costActions == oldrv) costActions = newrv;
		if (costTotal == oldrv) costTotal = newrv;
	}

	@Override
	public Set<RandomVariableCont> getAllValidTimeVars()
	{
		// Gathers predicate and function times only; maxTime and the costs are left out.
		TreeSet<RandomVariableCont> times = new TreeSet<RandomVariableCont>();
		for (RandomVariableCont[] t : validTimePreds)
			times.addAll(Arrays.asList(t));
		for (RandomVariableCont[] t : validTimeFuncs)
			times.addAll(Arrays.asList(t));
		return times;
	}

	/** The language has no nondeterministic effect: nothing to observe. */
	@Override
	public Collection<RandomVariableCont> getTimesObservables()
	{
		return Collections.emptyList();
	}

	@Override
	public Collection<TransitionND> observe(RandomVariableCont time, BayesianNetwork bn)
	{
		return Collections.singletonList(new TransitionND(this, 1.0));
	}

	@Override
	public State clone()
	{
		State s = (State)super.clone();
		// The outer and row arrays are copied below and the literal set is rebuilt, so effects
		// written to the clone leave this state's arrays and set unchanged.
		s.literals = new TreeSet<Literal>(literals);
		s.functions = functions.clone();
		s.numerics = numerics.clone();
		s.validTimePreds = validTimePreds.clone();
		s.validTimeFuncs = validTimeFuncs.clone();
		for (int i=0; i<functions.length; i++)
		{
			s.functions[i] = functions[i].clone();
			s.validTimeFuncs[i] = validTimeFuncs[i].clone();
		}
		for (int i=0; i<numerics.length; i++)
			s.numerics[i] = numerics[i].clone();
		for (int i=0; i<validTimePreds.length; i++)
			s.validTimePreds[i] = validTimePreds[i].clone();
		return s;
	}

	private int compareContent(State o)
	{
		// A different number of true literals decides at once; with equal counts the two iterators
		// advance together, so i2 never runs out first.
		int c = literals.size() - o.literals.size();
		Iterator<Literal> i1 = literals.iterator();
		Iterator<Literal> i2 = o.literals.iterator();
		while (c == 0 && i1.hasNext())
			c = i1.next().compareTo(i2.next());
		// Functions and numerics are compared row by row, lexicographically, only while everything
		// before is equal.
		for (int f=0; c==0 && f<functions.length; f++)
			c = Arrays.compare(functions[f], o.functions[f]);
		for (int n=0; c==0 && n<numerics.length; n++)
			c = Arrays.compare(numerics[n], o.numerics[n]);
		return c;
	}

	/** Orders by id; a missing time comes first. */
	private static int compareTimes(RandomVariableCont t1, RandomVariableCont t2)
	{
		// A null time gets -1, so it sorts before a variable with id 0.
		return Integer.compare(t1 == null ? -1 : t1.getID(), t2 == null ? -1 : t2.getID());
	}

	private static int compareTimes(RandomVariableCont[][] t1, RandomVariableCont[][] t2)
	{
		int c = 0;
		for (int i=0; c==0 && i<t1.length; i++)
			for (int j=0; c==0 && j<t1[i].length; j++)
				c = compareTimes(t1[i][j], t2[i][j]);
		return c;
	}

	@Override
	public int compareTo(AbstractState other)
	{
		State o = (State)other;
		int c = compareContent(o);
		// Content first, then the valid times, latest time and action cost by variable id, then
		// the aborted flags, where a null array sorts before any array.
		if (c == 0) c = compareTimes(validTimePreds, o.validTimePreds);
		if (c == 0) c = compareTimes(validTimeFuncs, o.validTimeFuncs);
		if (c == 0) c = compareTimes(maxTime, o.maxTime);
		if (c == 0) c = compareTimes(costActions, o.costActions);
		if (c == 0) c = Arrays.compare(abortedObjectives, o.abortedObjectives);
		return c;
	}

	@Override
	public int compareKernelTo(AbstractState other)
	{
		State o = (State)other;
		// States with the same content and aborted flags compare equal here even when their times
		// differ.
		int c = compareContent(o);
		if (c == 0) c = Arrays.compare(abortedObjectives, o.abortedObjectives);
		return c;
	}

	private String name(ModelDef.ItemDef item, int offset)
	{
		String r = item.name + "(";
		// World.getParams turns the slot offset back into its objects for the printed name.
		int[] params = world.getParams(item.types, offset);
		for (int i=0; i<params.length; i++)
			r += (i > 0 ? "," : "") + world.getObjectName(item.types[i], params[i]);
		return r + ")";
	}

	@Override
	public String toString()
	{
		String r = "";
		for (Literal l : literals)
			r += name(modeldef.predicates.get(l.predicate), getPredicateOffset(l.predicate, l.params)) + "; ";
		for (int f=0; f<functions.length; f++)
			for (int i=0; i<functions[f].length; i++)
				if (functions[f][i] >= 0)
					r += name(modeldef.functions.get(f), i) + "=" + world.getObjectName(modeldef.functions.get(f).returnType, functions[f][i]) + "; ";
		for (int n=0; n<numerics.length; n++)
			for (int i=0; i<numerics[n].length; i++)
				if (numerics[n][i] != 0)
					r += name(modeldef.numerics.get(n), i) + "=" + numerics[n][i] + "; ";
		return r + "maxTime=" + maxTime + (abortedObjectives == null ? "" : " aborted=" + Arrays.toString(abortedObjectives));
	}
}
