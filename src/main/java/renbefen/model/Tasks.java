/*
 * An ordered list of actions plus separately recorded pairs of integers for partial-order
 * constraints.
 */
package renbefen.model;

import java.util.ArrayList;

public class Tasks extends ArrayList<Action>
{
	public void addPartialOrder(int t1, int t2)
	{
		// Stores the pair exactly as given, without checking it against the list's size.
		partialorders.add(new PartialOrder(t1, t2));
	}

	protected class PartialOrder
	{
		public PartialOrder(int t1, int t2)
		{
			this.t1 = t1;
			this.t2 = t2;
		}
		
		public int t1;
		public int t2;
	}

	protected ArrayList<PartialOrder> partialorders = new ArrayList<PartialOrder>();
}
