/*
 * Base of planner actions. Subclasses say when an action applies, how it changes a state and what
 * its random duration and cost are. AbstractAction turns these into time variables of a Bayesian
 * network: the start is the latest of the valid times the action needs, and the end adds a root
 * duration variable to that start. Both are registered through bn.add, and the variable it returns
 * is the one used. A static counter gives each instance an id for ActionIDComparator.
 */
package renbefen.planner;

import renbefen.baynet.BayesianNetwork;
import renbefen.baynet.RandomVariableCont;
import renbefen.baynet.RandomVariableContMax;
import renbefen.baynet.RandomVariableContRoot;
import renbefen.baynet.RandomVariableContSum;

import java.util.Comparator;
import java.util.TreeSet;

import stats.Distribution;

public abstract class AbstractAction extends AbstractFcmOrAction implements Comparable<AbstractAction>
{
	/**
	 * Shared by every instance of every subclass, so ids follow creation order across all actions.
	 */
	private static int nextID = 0;

	/** id for ActionIDComparator */
	public final int id = nextID++;

	/** the next action of the event that generated this one */
	public AbstractAction next_needed_action = null;

	public abstract AbstractState apply(AbstractWorld world, AbstractState state, BayesianNetwork bn);

	public abstract boolean isApplicable(AbstractWorld world, AbstractState state);

	public abstract Distribution getDuration(AbstractWorld world, AbstractState state);

	public abstract Distribution getCost(AbstractWorld world, AbstractState state);

	/** The valid times of the state items that the action reads or writes. */
	public abstract TreeSet<RandomVariableCont> getRequiredValidTimes(AbstractWorld world, AbstractState state);

	public abstract boolean isGeneratedByFcm();

	public abstract String getFullName();

	public abstract String getShortName();

	public String getFancyName()
	{
		return getFullName();
	}

	/** The latest of the required valid times. */
	public RandomVariableCont getStartTime(AbstractWorld world, AbstractState state, BayesianNetwork bn)
	{
		TreeSet<RandomVariableCont> required = getRequiredValidTimes(world, state);
		// With no required time, the action can start at the network's zero time.
		if (required.isEmpty())
			return bn.getZero();
		if (required.size() == 1)
			return required.first();
		// Two or more times are joined into one max variable over the set.
		return (RandomVariableCont)bn.add(new RandomVariableContMax(required));
	}

	/** The start plus the duration, one variable for one action from one start. */
	public RandomVariableCont getEndTime(AbstractWorld world, AbstractState state, BayesianNetwork bn)
	{
		RandomVariableCont start = getStartTime(world, state, bn);
		// The name ties the duration to this action and to the start variable's id, so a different
		// start gives a different duration variable.
		RandomVariableCont d = (RandomVariableCont)bn.add(new RandomVariableContRoot("d_" + getFullName() + "@" + start.getID(), getDuration(world, state)));
		return (RandomVariableCont)bn.add(new RandomVariableContSum(start, d));
	}

	public static class ActionIDComparator implements Comparator<AbstractAction>
	{
		private static final ActionIDComparator instance = new ActionIDComparator();

		public static ActionIDComparator getInstance()
		{
			return instance;
		}

		@Override
		public int compare(AbstractAction a1, AbstractAction a2)
		{
			return Integer.compare(a1.id, a2.id);
		}
	}
}
