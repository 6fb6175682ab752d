package renbefen.planner;

import java.util.Comparator;

/**
 * Orders states by content alone, whatever the times.
 */
public class StateKernelComparator implements Comparator<AbstractState>
{
	@Override
	public int compare(AbstractState s1, AbstractState s2)
	{
		return s1.compareKernelTo(s2);
	}
}
