/*
 * The contract for producing the actions that the search may try from a state toward a goal.
 */
package renbefen.planner;

import renbefen.baynet.BayesianNetwork;

import java.util.Collection;

public abstract class AbstractSuccessorsGenerator
{
	public abstract Collection<AbstractAction> getApplyableActions(BayesianNetwork bn, AbstractWorld world, AbstractState state, AbstractGoal goal);
}
