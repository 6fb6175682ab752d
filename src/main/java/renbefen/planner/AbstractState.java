package renbefen.planner;

import renbefen.baynet.BayesianNetwork;
import renbefen.baynet.RandomVariableCont;

import java.util.Collection;
import java.util.Set;

/**
 * A search state: facts with the random times at which they got their value, and the search node
 * fields the planners set.
 */
public abstract class AbstractState implements Comparable<AbstractState>, Cloneable
{
	public double f, g, h;
	public int depth = 0;
	public AbstractState parent = null;
	public AbstractAction lastaction = null;

	public RandomVariableCont maxTime;
	public RandomVariableCont costTotal;

	/** A shallow copy. */
	@Override
	public AbstractState clone()
	{
		try
		{
			return (AbstractState)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Each time variable becomes the one with the same id in bn. */
	public abstract void changeVarsBayesianNet(BayesianNetwork bn);

	public abstract Set<RandomVariableCont> getAllValidTimeVars();

	/** The times at which an outcome of a running action can be observed. */
	public abstract Collection<RandomVariableCont> getTimesObservables();

	public abstract Collection<TransitionND> observe(RandomVariableCont time, BayesianNetwork bn);

	/** Compares the content alone, not the times. */
	public abstract int compareKernelTo(AbstractState other);
}
