/*
 * Tracks which actions of a PlanExec have finished and, through the plan's predecessor sets, which
 * ones are ready. The caller reports each finished action. An action is listed once all its
 * predecessors are finished, and it stays listed until it is reported finished itself.
 */
package renbefen.simulator;

import renbefen.planner.AbstractAction;
import renbefen.planner.PlanExec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Follows the plan as its actions finish.
 */
public class Executor
{
	private final PlanExec plan;
	private final boolean[] finished;

	public Executor(PlanExec plan)
	{
		this.plan = plan;
		finished = new boolean[plan.actions.size()];
	}

	public boolean isFinished()
	{
		for (boolean f : finished)
			if (!f)
				return false;
		return true;
	}

	/** The actions not finished whose predecessors are all finished. */
	public Collection<AbstractAction> getActionsToStartAndRunning()
	{
		List<AbstractAction> actions = new ArrayList<AbstractAction>();
		for (int i=0; i<finished.length; i++)
		{
			boolean ready = !finished[i];
			for (int p : plan.predecessors.get(i))
				ready &= finished[p];
			if (ready)
				actions.add(plan.actions.get(i));
		}
		return actions;
	}

	public void notifyActionFinished(AbstractAction a)
	{
		for (int i=0; i<finished.length; i++)
		{
			// Matching is by identity and only the first unfinished occurrence is marked, so an
			// action that appears twice needs two reports.
			if (plan.actions.get(i) == a && !finished[i])
			{
				finished[i] = true;
				return;
			}
		}
	}
}
