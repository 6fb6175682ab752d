package renbefen.model;

import renbefen.baynet.BayesianNetwork;
import renbefen.baynet.RandomVariableCont;
import renbefen.planner.AbstractGoal;
import renbefen.planner.AbstractState;
import renbefen.planner.AbstractWorld;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Subgoals, each to hold by its deadline unless it is aborted.
 */
public class Goal extends AbstractGoal
{
	public final World world;
	public ArrayList<SubGoal> subgoals = new ArrayList<SubGoal>();

	public Goal(World world)
	{
		this.world = world;
	}

	private static boolean isAborted(State state, int i)
	{
		return state.abortedObjectives != null && state.abortedObjectives[i];
	}

	/** Sample i succeeds when each subgoal not aborted holds with sample i of its valid time by its deadline. */
	@Override
	public void evaluate(AbstractState abstractState, BayesianNetwork bn)
	{
		if (lastGoalTestSamples == null || lastGoalTestSamples.length != bn.nbSamples)
			lastGoalTestSamples = new boolean[bn.nbSamples];
		boolean satisfied = isSatisfied(abstractState);
		Arrays.fill(lastGoalTestSamples, satisfied);
		// Times are sampled only where the content already meets the goal.
		lastProbSuccess = satisfied ? countOnTime((State)abstractState, bn, lastGoalTestSamples) : 0;
	}

	/** The share of samples where each subgoal not aborted has its valid time by its deadline. */
	@Override
	public double evaluateUpBound(AbstractWorld world, AbstractState abstractState, BayesianNetwork bn)
	{
		boolean[] samples = new boolean[bn.nbSamples];
		Arrays.fill(samples, true);
		return countOnTime((State)abstractState, bn, samples);
	}

	/** Clears the samples where a valid time is past its deadline; returns the share left. */
	private double countOnTime(State state, BayesianNetwork bn, boolean[] samples)
	{
		for (int g=0; g<subgoals.size(); g++)
		{
			SubGoal sg = subgoals.get(g);
			if (isAborted(state, g) || sg.deadline == Double.POSITIVE_INFINITY)
				continue;
			RandomVariableCont time = sg.getValidTime(state);
			bn.estimate(time);
			for (int i=0; i<samples.length; i++)
				if (time.samples[i] > sg.deadline)
					samples[i] = false;
		}
		int nb = 0;
		for (boolean s : samples)
			if (s) nb++;
		return ((double)nb) / samples.length;
	}

	public boolean isSatisfied(AbstractState state)
	{
		return nbRemainingSubGoals(state) == 0;
	}

	/** The subgoals not aborted that do not hold. */
	public int nbRemainingSubGoals(AbstractState abstractState)
	{
		State state = (State)abstractState;
		int nb = 0;
		for (int g=0; g<subgoals.size(); g++)
			if (!isAborted(state, g) && !subgoals.get(g).holds(state))
				nb++;
		return nb;
	}
}
