package renbefen.planner;

import java.util.ArrayList;
import java.util.List;

/**
 * A plan built from the path of states that the search found, for the simulator's executor.
 */
public class PlanExec extends Plan
{
	public final List<AbstractState> nodes;

	public PlanExec(List<AbstractState> plannodes)
	{
		super(actionsOf(plannodes));
		nodes = plannodes;
	}

	private static List<AbstractAction> actionsOf(List<AbstractState> plannodes)
	{
		List<AbstractAction> actions = new ArrayList<AbstractAction>();
		for (AbstractState n : plannodes)
			if (n.lastaction != null)
				actions.add(n.lastaction);
		return actions;
	}
}
