/*
 * Base for heuristics that estimate a state's final cost and keep the minimal makespan and total
 * cost found by their last evaluation.
 */
package renbefen.planner;

public abstract class AbstractHeuristic
{
	/** factor of the durations */
	public double weight = 1;
	public double lastEvalMinMakespan;
	public double lastEvalMinTotalCost;

	public abstract double evaluateFinalCost(AbstractState state, AbstractWorld world, AbstractGoal goal);

	@Override
	public abstract AbstractHeuristic clone();
}
