/*
 * Plans over states whose times come from samples of a Bayesian network. It runs repeated trials
 * from the initial state until that state is marked solved, the trial limit is reached, or a time
 * or state limit interrupts it. Each trial walks forward with updateState, which backs up a
 * state's per-sample value and success probability and returns a sampled unsolved successor. The
 * trial then pops the path and calls updateState again in reverse, so new values flow back toward
 * s0. Worker threads share the states map; nbSolved, nbIterationDone and the solved flags change
 * under the planner's lock, and goal evaluation runs under the goal's lock.
 */
package renbefen.planner;

import renbefen.baynet.BayesianNetwork;
import renbefen.baynet.RandomVariableCont;
import renbefen.util.Sample;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.TreeMap;

public class QuantumPlanner extends Planner {
	public Random random = new Random();

	/**
	 * With the default of Integer.MAX_VALUE, trials end only when s0 is solved or a time or state
	 * limit interrupts them.
	 */
	public int nbMaxTrials = Integer.MAX_VALUE;

	public double epsillon = 0.00001;

	/**
	 * Incremented only under the planner's lock and only when a StateInfo flips from unsolved to
	 * solved, so each state counts once.
	 */
	public int nbSolved = 0;

	public int nbIterationDone = 0;

	/**
	 * NaN until generatePolicy finishes; it then holds s0's mean value.
	 */
	public double lastEstimatedCost = Double.NaN;

	// Inputs
	private AbstractWorld world;
	private AbstractState s0;
	private AbstractGoal goal;
	private AbstractHeuristic heuristic;
	private AbstractSuccessorsGenerator succsgen;
	private BayesianNetwork bn;

	/**
	 * A TreeMap, so AbstractState keys are ordered by comparison and a re-created state that
	 * compares equal finds the same entry. updateState also locks the map explicitly to make its
	 * get-then-put atomic.
	 */
	private Map<AbstractState, StateInfo> states = Collections.synchronizedMap(new TreeMap<AbstractState, StateInfo>());
	private StateInfo s0info;

	private boolean interrupted = false;
	private String interruptedReason = "";

	/**
	 * Per-state backup result; value and probSucc are indexed by network sample, and the means are
	 * their averages over all samples.
	 */
	public static class StateInfo {
		// probSucc[i] is prob of success for y=i
		public StateInfo(double[] v, double[] p) { this.value=v; this.probSucc=p; }
		/**
		 * A fresh state starts at cost 0 and success probability 1 for every sample, so unexplored
		 * states look optimistic until their first backup.
		 */
		public StateInfo(int nbSamples)
		{
			value = new double[nbSamples];
			probSucc=new double[nbSamples];
			Arrays.fill(value, 0.0);
			Arrays.fill(probSucc, 1.0);
		}

		public double[] value;
		public double valueMean;
		public double probSuccMean;
		public double[] probSucc;
        public double[] lambdaMin;
        public double[] lambdaMax;

		/**
		 * Volatile because trial loops and successor lookups read it without taking a lock.
		 */
		public volatile boolean solved = false;
	}

	/**
	 * Resets the map and interruption flags but not nbSolved, which keeps counting across calls.
	 */
	public void clearTemporaryData()
	{
		this.states.clear();

		this.interruptedReason = "";
		this.interrupted = false;
	}

	/**
	 * Stores the inputs, runs trials on nbMaxThreads threads including the caller, and returns the
	 * shared map itself, not a copy.
	 */
	public Map<AbstractState, StateInfo> generatePolicy(AbstractWorld world_, AbstractState s0_, AbstractGoal goal_, AbstractHeuristic heuristic_, AbstractSuccessorsGenerator succsgen_, BayesianNetwork bn_)
	{
		this.world = world_;
		this.s0 = s0_;
		this.goal = goal_;
		this.heuristic = heuristic_;
		this.succsgen = succsgen_;
		this.bn = bn_;
		clearTemporaryData();

		lastStartTime = System.currentTimeMillis();

		System.out.println("Solving MDP with Cost Formulation LRTDP...");

		lastPlanningDuration = 0;

		// The s0 entry is created after the map is cleared, and it is the same object runThread
		// reads through states.get(s0).
		states.put(this.s0, this.s0info = new StateInfo(bn.nbSamples));

		nbIterationDone = 0;

		if (nbMaxThreads > 1)
			System.err.println("WARNING: Multi-Thread Planning is experimental!");
		// One thread fewer than nbMaxThreads is spawned because the calling thread also runs the
		// trial loop at 106.
		Thread[] threads = new Thread[nbMaxThreads - 1];
		for (int t=0; t < threads.length; ++t)
		{
			threads[t] = new Thread(new Runnable() {
				@Override
				public  void run() {
					runThread();
				}
			});
			threads[t].start();
		}
		runThread();
		for (Thread t : threads)
			try { t.join(); } catch (InterruptedException ie) { ie.printStackTrace(); }

		// Recomputed after every worker has joined, so it covers the whole run.
		lastPlanningDuration = System.currentTimeMillis() - lastStartTime;
		this.lastEstimatedCost = this.s0info.valueMean;

		System.out.println("Number of States: " + states.size());
		System.out.println("LRTDP Estimated Prob Succ: " + this.s0info.probSuccMean);
		System.out.println("LRTDP Estimated Final Cost: " + lastEstimatedCost);

		return states;
	}

	private void runThread()
	{
		// Each thread needs its own buffer because updateState re-sorts it in place for every
		// option.
		Sample[] sortedSamples = new Sample[bn.nbSamples];
		for (int i=0; i < sortedSamples.length; ++i) sortedSamples[i] = new Sample();

		while (nbIterationDone < nbMaxTrials && !states.get(s0).solved)
		{
			// lastPlanningDuration is refreshed only at the end of a trial, so this limit is
			// checked against the time from the previous trial.
			if (lastPlanningDuration >= maxPlanningTime)
			{
				interrupted = true;
				interruptedReason = "Max Time reached!";
				System.out.println(interruptedReason);
				break;
			}
			if (states.size() >= maxStates)
			{
				interrupted = true;
				interruptedReason = "Max States!";
				System.out.println(interruptedReason);
				break;
			}

			AbstractState curstate = s0;
			Stack<AbstractState> path = new Stack<AbstractState>();

			// Simulate state transition
			while (curstate != null) {
				path.push(curstate);
				if (curstate.maxTime.mean > maxHorizonPlan) break;

				curstate = updateState(curstate, sortedSamples);
			}

			// Backtrack to calculate value and probSucc
			while (!path.isEmpty()) {
				curstate = path.pop();

				updateState(curstate, sortedSamples);
			}

			synchronized (this) { ++nbIterationDone; }

			// The condition always holds, so elapsed time is refreshed and progress is printed
			// after every trial.
			if (nbIterationDone % 1 == 0)
			{
				lastPlanningDuration = System.currentTimeMillis() - lastStartTime;
				System.out.println("Trial#" + nbIterationDone + ": EstimatedQuality=" + s0info.valueMean + "  ProbSucc=" + s0info.probSuccMean + "  States: " + nbSolved + "/" + states.size()
				+ "   ElapsedTime: " + (lastPlanningDuration / 1000.0) + " s");
			}
		}
	}

	/**
	 * Backs up one state: it scores every action and observation option per sample, picks an
	 * option per sample, stores the result in the state's StateInfo, and returns a successor to
	 * continue the trial, or null.
	 */
	private AbstractState updateState(AbstractState state, Sample[] sortedSamples)
	{
		StateInfo si;
		// Get-then-put under the map lock keeps two threads from creating separate StateInfo
		// objects for the same state.
		synchronized (states)
		{
			si = states.get(state);
			if (si == null) states.put(state, si = new StateInfo(bn.nbSamples));
		}

		// The goal keeps its result in shared fields, read here under its lock.
		synchronized (goal)
		{
			goal.evaluate(state, bn);

			// When the goal holds with probability above alpha, the cost per sample is the state's
			// own maxTime sample and success is the goal test for that sample. Returning null ends
			// the forward walk.
			if (goal.lastProbSuccess > alpha)
			{
				si.value = state.maxTime.samples;
				si.probSucc = new double[bn.nbSamples];
				for (int i=0; i < bn.nbSamples; ++i) si.probSucc[i] = goal.lastGoalTestSamples[i]?1.0:0.0;
				synchronized (this) { if (!si.solved) { si.solved = true; nbSolved++; } }
				return null;
			}
		}

		Collection<AbstractAction> actions = succsgen.getApplyableActions(bn, world, state, goal);
		Collection<RandomVariableCont> obstimes = state.getTimesObservables();

		// Action options take indexes 0 to actions.size()-1 and observation options follow; the
		// branch at 466 depends on this layout.
		int nboptions = actions.size() + obstimes.size();
		double[][] times = new double[nboptions][];
		double[][] values = new double[nboptions][];
		double[][] probsucc = new double[nboptions][];
		boolean[] succsSolved = new boolean[nboptions];

		// Start by evaluating action options
		int optionindex = 0;
		for (AbstractAction action : actions)
		{
			RandomVariableCont ts = action.getStartTime(world, state, bn);
			bn.estimate(ts);
			
			// Cloned because the sorting loop later overwrites times in sorted order.
			times[optionindex] = ts.samples.clone();
			assert times[optionindex] != null;

			AbstractState s2 = action.apply(world, state, bn);
			StateInfo si2 = states.get(s2);
			if (si2 != null)
			{
				// The successor's arrays are shared rather than copied; they are only read here.
				values[optionindex] = si2.value;
				probsucc[optionindex] = si2.probSucc;
				succsSolved[optionindex] = si2.solved;
			}
			else
			{
				double h = heuristic.evaluateFinalCost(s2, world, goal);
				values[optionindex] = new double[bn.nbSamples];
				Arrays.fill(values[optionindex], h);
				probsucc[optionindex] = new double[bn.nbSamples];
				// For an unexplored successor, its heuristic fills the values. A successor at or
				// beyond the horizon counts as solved and keeps probsucc 0.
				if (s2.maxTime.mean < maxHorizonPlan)
				{
					succsSolved[optionindex] = false;
					Arrays.fill(probsucc[optionindex], 1);
				}
				else succsSolved[optionindex] = true;
			}
			++optionindex;
		}

		// Action Outcomes observations
		for (RandomVariableCont observetime : obstimes)
		{
			times[optionindex] = observetime.samples.clone();
			values[optionindex] = new double[bn.nbSamples];
			probsucc[optionindex] = new double[bn.nbSamples];
			// Starts true and is ANDed with each known outcome, so one unsolved outcome marks the
			// whole option unsolved.
			succsSolved[optionindex] = true;
			Collection<TransitionND> transitions = state.observe(observetime, bn);
			for (TransitionND transition : transitions)
			{
				StateInfo si2 = states.get(transition.state);
				if (si2 != null) 
				{
					for (int i=0; i < bn.nbSamples; ++i)
					{
						values[optionindex][i] += transition.probability * si2.value[i];
						probsucc[optionindex][i] += transition.probability * si2.probSucc[i];
					}
					succsSolved[optionindex] &= si2.solved;
				}
				else
				{
					// An unknown outcome adds its heuristic, weighted like the others, and probSucc 1
					// while it is before the horizon.
					double h = heuristic.evaluateFinalCost(transition.state, world, goal);
					for (int i=0; i < bn.nbSamples; ++i)
						values[optionindex][i] += transition.probability * h;
					if (transition.state.maxTime.mean < maxHorizonPlan)
					{
						succsSolved[optionindex] = false;
						for (int i=0; i < bn.nbSamples; ++i)
							probsucc[optionindex][i] += transition.probability;
					}
				}
			}
			++optionindex;
		}

		int[][] nbMatchedSamples = new int[nboptions][bn.nbSamples];

		double[][] probSuccLater = new double[nboptions][bn.nbSamples];
		double[][] costLater = new double[nboptions][bn.nbSamples];

		double[][] probSuccNow = new double[nboptions][bn.nbSamples];
		double[][] costNow = new double[nboptions][bn.nbSamples];

		// For each option compute decision intervals
		double[] decisionsMin = new double[nboptions];
		double[] decisionsMax = new double[nboptions];
		int[] decisionsMaxIndex = new int[nboptions];
		// The times of each option in sample order, as values and probsucc are
		double[][] sampleTimes = new double[nboptions][];
		for (optionindex=0; optionindex < nboptions; ++optionindex)
		{
			sampleTimes[optionindex] = times[optionindex].clone();
			// Sort samples for optimised probability calculations
			for (int i=0; i < sortedSamples.length; ++i)
			{ 
				sortedSamples[i].id = i; sortedSamples[i].value = times[optionindex][i];
			}
			Arrays.sort(sortedSamples);

			// Compute probSuccNow and costNow
			int imin = 0;
			int imax = 0;
			double approxTolerance = 20;
			double sumValue = 0;
			double sumProb = 0;
			for (int i=0; i < bn.nbSamples; ++i)
			{
				// This writes the sorted value back, so times[optionindex] is ascending from here
				// on. The forward-only index advance of the decisions-min loop relies on that order.
				double time = (times[optionindex][i] = sortedSamples[i].value);

				for (; imin<bn.nbSamples && sortedSamples[imin].value < time-approxTolerance; ++imin)
				{
					sumValue -= values[optionindex][sortedSamples[imin].id];
					sumProb -= probsucc[optionindex][sortedSamples[imin].id];
				}
				for (; imax<bn.nbSamples && sortedSamples[imax].value < time+approxTolerance; ++imax)
				{
					sumValue += values[optionindex][sortedSamples[imax].id];
					sumProb += probsucc[optionindex][sortedSamples[imax].id];
				}
				nbMatchedSamples[optionindex][i] = imax - imin;

				probSuccNow[optionindex][i] = sumProb / nbMatchedSamples[optionindex][i];
				costNow[optionindex][i] = sumValue / nbMatchedSamples[optionindex][i];

				// Because times ascend, decisionsMax ends as the latest time whose window
				// probability exceeds alpha. If no rank qualifies, it stays 0 and its index stays
				// 0.
				if (probSuccNow[optionindex][i] > alpha)
				{
					decisionsMax[optionindex] = time;
					decisionsMaxIndex[optionindex] = i;
				}
			}

			// Compute probSuccLater and costLater
			sumValue = 0;
			sumProb = 0;
			// The later-averages run up to ten ranks past the decision index, clipped to the last
			// rank.
			int decmax2 = Math.min(decisionsMaxIndex[optionindex]+10, bn.nbSamples-1);
			// Suffix averages: costLater[i] is the mean over ranks i to decmax2. With decmax2 = 3,
			// rank 2 averages ranks 2 and 3 and divides by 2.
			for (int i=decmax2; i >= 0; --i)
			{
				sumValue += values[optionindex][sortedSamples[i].id];
				sumProb += probsucc[optionindex][sortedSamples[i].id];

				probSuccLater[optionindex][i] = sumProb / (decmax2-i+1);
				costLater[optionindex][i] = sumValue / (decmax2-i+1);
			}

			// Ranks after the decision window become NaN. Any comparison with NaN is false, so
			// they never win the cost test of the decisions-min loop.
			for (int i=decisionsMaxIndex[optionindex]+1; i < bn.nbSamples; ++i)
			{
				probSuccLater[optionindex][i] = Double.NaN;
				costLater[optionindex][i] = Double.NaN;
			}
		}

		{
			// Find decision with max start time decision max
			int maxDecisionMax = 0;
			// The option with the largest decisionsMax gets an open upper bound, so at least one
			// option stays available at any time. On ties the lowest index wins because the
			// comparison is strict.
			for (optionindex=0; optionindex < nboptions; ++optionindex)
				if (decisionsMax[optionindex] > decisionsMax[maxDecisionMax])
					maxDecisionMax = optionindex;
			decisionsMax[maxDecisionMax] = Double.POSITIVE_INFINITY;
		}

		// Compute (approximate) decisions min intervals
		for (optionindex=0; optionindex < nboptions; ++optionindex)
		{
			decisionsMin[optionindex] = Double.POSITIVE_INFINITY;
			// One forward-only cursor per other option; each cursor stops at the last rank so the
			// costLater lookup stays in bounds.
			int timesindexes[] = new int[nboptions];

			for (int i=0; i < bn.nbSamples; ++i)
			{
				double time = times[optionindex][i];

				// Best cost among other available options
				double bestCostOthersLater = Double.POSITIVE_INFINITY;
				for (int b=0; b<nboptions; ++b)
				{
					if (b == optionindex) continue;

					// Advance b sample index to have same time as optionindex
					while (timesindexes[b]<bn.nbSamples-1 && times[b][timesindexes[b]] < time) timesindexes[b]++;

					if (time <= decisionsMax[b] && costLater[b][timesindexes[b]] < bestCostOthersLater)
						bestCostOthersLater = costLater[b][timesindexes[b]];
				}

				if (probSuccNow[optionindex][i] > alpha && costNow[optionindex][i] <= bestCostOthersLater
						&& time < decisionsMin[optionindex])
					decisionsMin[optionindex] = time;
			}
		}

		// Compute expectedcost and probsucc for s=state
		boolean allSuccSolved = true;
		si.probSuccMean = 0.0;
		si.valueMean = 0.0;
		int[] optionTakenCounter = new int[nboptions];
		// sampleTimes keep the original sample order, so an option's time, value and probsucc all
		// refer to the same sample index. If no option is startable, bestOption stays 0.
		for (int sampleindex = 0; sampleindex < bn.nbSamples; ++sampleindex)
		{
			int bestOption = 0;
			double bestOptionStartTime = Double.POSITIVE_INFINITY;
			double bestOptionValue = Double.POSITIVE_INFINITY;
			for (optionindex=0; optionindex<nboptions;++optionindex)
			{
				// Candidate startable time max(t_i, start of decision interval)
				double startableTime = sampleTimes[optionindex][sampleindex];
				if (startableTime < decisionsMin[optionindex]) startableTime = decisionsMin[optionindex];

				if (startableTime <= decisionsMax[optionindex])
				{
					if (startableTime < bestOptionStartTime)
					{
						bestOption = optionindex;
						bestOptionStartTime = startableTime;
						bestOptionValue = values[optionindex][sampleindex];
					}
					// At an option's decisionsMax, a lower value replaces the current choice even
					// when another option could start earlier.
					if (startableTime == decisionsMax[optionindex] && values[optionindex][sampleindex] < bestOptionValue)
					{
						bestOption = optionindex;
						bestOptionStartTime = startableTime;
						bestOptionValue = values[optionindex][sampleindex];
					}
				}
			}

			// Compute state cost based on the decision taken
			++optionTakenCounter[bestOption];
			si.value[sampleindex] = values[bestOption][sampleindex];
			si.valueMean += si.value[sampleindex];
			si.probSucc[sampleindex] = probsucc[bestOption][sampleindex];
			si.probSuccMean += si.probSucc[sampleindex];
			allSuccSolved &= succsSolved[bestOption];
		}
		si.valueMean /= bn.nbSamples;
		si.probSuccMean /= bn.nbSamples;
		synchronized (this)
		{
			// A state is solved once every option chosen by some sample leads only to solved
			// successors.
			if (!si.solved && allSuccSolved)
			{
				si.solved = true; nbSolved++;
			}
		}

		// Choose next state of trajectory by sampling
		int nbSamplesNotSolved = 0;
		for (optionindex = 0; optionindex < nboptions; ++optionindex)
			if (succsSolved[optionindex]) optionTakenCounter[optionindex] = 0;
			else nbSamplesNotSolved += optionTakenCounter[optionindex];
		if (nbSamplesNotSolved == 0) return null;

		// rand runs from 1 to the total, and subtracting counts picks options in proportion to
		// them. For counts [0,3,2] and rand 4: 4-0=4, then 4-3=1, then 1-2=-1, so option 2 is
		// picked.
		int rand = random.nextInt(nbSamplesNotSolved) + 1;
		int optionForNextState;
		for (optionForNextState=0; optionForNextState < nboptions; ++optionForNextState)
		{
			rand -= optionTakenCounter[optionForNextState];
			if (rand <= 0)
				break;
		}
		assert optionForNextState < nboptions;
		assert !succsSolved[optionForNextState];

		AbstractState nextstate = null;
		if (optionForNextState >= actions.size())
		{
			RandomVariableCont observetime = (RandomVariableCont) obstimes.toArray()[optionForNextState - actions.size()];
			// Transitions are recomputed from the state, not taken from the scoring loop.
			Collection<TransitionND> transitions = state.observe(observetime, bn);
			double sumP = 0.0;

			LinkedList<TransitionND> notSolvedTrans = new LinkedList<TransitionND>();
			for (TransitionND t : transitions)
			{
				StateInfo si2;
				// Outcomes beyond the horizon or not yet solved are candidates, drawn in
				// proportion to their probability.
				if (t.state.maxTime.mean > maxHorizonPlan || !((si2=states.get(t.state)) != null && si2.solved))
				{
					sumP += t.probability;
					notSolvedTrans.add(t);
				}
			}

			double r = random.nextDouble() * sumP;
			for (TransitionND t : notSolvedTrans)
			{
				r -= t.probability;
				if (r <= 0)
				{
					nextstate = t.state;
					break;
				}
			}
			assert r <= 0;
			return nextstate;
		}
		else
		{
			// The action is applied again to build the successor; the TreeMap finds its entry by
			// comparison, not by identity.
			nextstate = ((AbstractAction) actions.toArray()[optionForNextState]).apply(world, state, bn);
			return nextstate;
		}
	}
}
