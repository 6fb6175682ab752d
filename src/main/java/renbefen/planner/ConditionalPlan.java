package renbefen.planner;

import java.util.ArrayList;

/**
 * States with the actions that may start from them, each in its window of start times.
 */
public class ConditionalPlan
{
	public ArrayList<State> states = new ArrayList<State>();

	public static class State
	{
		public int ID;
		public ArrayList<CandidateAction> candidateActions = new ArrayList<CandidateAction>();
	}

	public static class CandidateAction
	{
		public AbstractAction action;
		public double minstart;
		public double maxstart;
		public int nextStateID;
		/** ids of the time variables to wait for before starting */
		public ArrayList<Integer> timevarsToWait = new ArrayList<Integer>();
		/** id of the end time variable */
		public int tarvarEnd;
	}

}
