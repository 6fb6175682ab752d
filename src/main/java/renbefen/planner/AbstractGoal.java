package renbefen.planner;

import renbefen.baynet.BayesianNetwork;

public abstract class AbstractGoal
{
	/** success of each sample in the last evaluate() */
	public boolean[] lastGoalTestSamples;
	public double lastProbSuccess;

	public abstract void evaluate(AbstractState state, BayesianNetwork bn);

	/** An upper bound of the probability of success from the state. */
	public abstract double evaluateUpBound(AbstractWorld world, AbstractState state, BayesianNetwork bn);
}
