/*
 * Describes a decomposition method as its arguments plus an ordered list of subtask definitions.
 * Each definition refers to an action definition by integer parameters, and an optional label maps
 * to that subtask's position.
 */
package renbefen.model;

import java.util.ArrayList;
import java.util.HashMap;

public class DecompMethod
{
	public Arguments arguments;


	public class SubTaskDef
	{
		public ActionDef taskdef;
		public int[] params;
		public String label;

		SubTaskDef(ActionDef taskdef, int[] params)
		{	this.taskdef = taskdef;
			this.params = params;
		}
	}

	public ArrayList<SubTaskDef> subtasks = new ArrayList<SubTaskDef>();
	/**
	 * Maps a subtask label to its index in `subtasks`.
	 */
	public HashMap<String, Integer> labels = new HashMap<String, Integer>();

	DecompMethod(Arguments arguments)
	{
		this.arguments = arguments;
	}


	public void add(SubTaskDef stask)
	{
		// Records the size before appending, which is the new subtask's index; adding labelled
		// subtasks "a" then "b" gives a=0, b=1. A repeated label overwrites the earlier index.
		if (stask.label!=null)
			labels.put(stask.label, subtasks.size());
		subtasks.add(stask);
	}
}
