/*
 * Gives the search the actions it may start from a state: every applicable bound action of the
 * world, plus an abort action for each subgoal of the goal whose abort test passes in that state.
 */
package renbefen.model;

import renbefen.baynet.BayesianNetwork;
import renbefen.planner.AbstractAction;
import renbefen.planner.AbstractGoal;
import renbefen.planner.AbstractState;
import renbefen.planner.AbstractSuccessorsGenerator;
import renbefen.planner.AbstractWorld;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The applicable actions, and the abort of each subgoal where it is applicable.
 */
public class SuccessorsGenerator extends AbstractSuccessorsGenerator
{
	@Override
	public Collection<AbstractAction> getApplyableActions(BayesianNetwork bn, AbstractWorld abstractWorld, AbstractState state, AbstractGoal abstractGoal)
	{
		World world = (World)abstractWorld;
		Goal goal = (Goal)abstractGoal;
		Collection<AbstractAction> actions = new ArrayList<AbstractAction>(world.getApplicableActions(state));
		// The index g is what names the subgoal to the abort action; a goal with no subgoals adds
		// no aborts at all.
		for (int g=0; g<goal.subgoals.size(); g++)
		{
			AbortObjectiveAction abort = new AbortObjectiveAction(goal, g);
			if (abort.isApplicable(world, state))
				actions.add(abort);
		}
		return actions;
	}
}
