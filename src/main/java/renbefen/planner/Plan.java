package renbefen.planner;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

/**
 * Actions partially ordered: an order i before j means that i ends before j starts.
 */
public class Plan
{
	public final ArrayList<AbstractAction> actions;
	/** for each action, the indexes of the actions that must end before it starts */
	public final ArrayList<TreeSet<Integer>> predecessors = new ArrayList<TreeSet<Integer>>();
	private final boolean[] handedOut;
	private final boolean[] removed;

	public Plan()
	{
		this(new LinkedList<AbstractAction>());
	}

	public Plan(List<AbstractAction> actions)
	{
		this.actions = new ArrayList<AbstractAction>(actions);
		for (int i=0; i<actions.size(); i++)
			predecessors.add(new TreeSet<Integer>());
		handedOut = new boolean[actions.size()];
		removed = new boolean[actions.size()];
	}

	public void addOrder(int i, int j)
	{
		predecessors.get(j).add(i);
	}

	public AbstractAction getAction(int i)
	{
		return actions.get(i);
	}

	/**
	 * The actions not handed out yet whose predecessors are all removed; they are marked handed out.
	 */
	public List<Integer> getActionsIndexesToStart()
	{
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i=0; i<actions.size(); i++)
			if (!handedOut[i] && !removed[i] && predecessors.get(i).isEmpty())
				indexes.add(i);
		for (int i : indexes)
			handedOut[i] = true;
		return indexes;
	}

	/** Drops the action and its orders. */
	public void removeAction(AbstractAction a)
	{
		for (int i=0; i<actions.size(); i++)
		{
			if (actions.get(i) == a && !removed[i])
			{
				removed[i] = true;
				for (TreeSet<Integer> p : predecessors)
					p.remove(i);
				return;
			}
		}
	}

	/** The actions neither handed out nor removed, in plan order. */
	public List<AbstractAction> getAsStartSequence()
	{
		List<AbstractAction> sequence = new ArrayList<AbstractAction>();
		for (int i=0; i<actions.size(); i++)
			if (!handedOut[i] && !removed[i])
				sequence.add(actions.get(i));
		return sequence;
	}

	@Override
	public String toString()
	{
		String r = "Plan:";
		for (int i=0; i<actions.size(); i++)
			r += " " + i + ":" + actions.get(i) + (predecessors.get(i).isEmpty() ? "" : "<-" + predecessors.get(i));
		return r;
	}
}
