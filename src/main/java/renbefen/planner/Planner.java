package renbefen.planner;

/**
 * Parameters and last results shared by the planners.
 */
public abstract class Planner
{
	/** probability of success after which the search stops */
	public double alpha = 0.9;
	/** minimal probability of success of an accepted plan */
	public double beta = 0.8;
	public int nbMaxThreads = 1;
	/** in milliseconds */
	public long maxPlanningTime = 60000;
	public int maxStates = 100000;
	/** upper bound on the makespan of the search nodes */
	public double maxHorizonPlan = 1000;
	public int debugLevel = 0;

	public long lastStartTime;
	public long lastPlanningDuration;
	public int lastNbExplored;
	public int lastNbExpanded;
	public double lastProbSuccPlan;
}
