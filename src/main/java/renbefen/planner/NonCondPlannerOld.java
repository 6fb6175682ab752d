package renbefen.planner;

import renbefen.baynet.BayesianNetwork;
import renbefen.baynet.RandomVariableCont;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class performs the search for an unconditional plan. It supports the
 * multi-threading. There are 4 important parameters and a heuristic function:
 * <ul>
 * <li><code>beta</code> is a minimal probability required to accept a plan
 * (1-epsilon);
 * <li><code>alpha</code> defines the best possible plan after which the search
 * will stop;
 * <li><code>maxHorizonPlan</code> is an upper bound on the makespan (computed
 * using the heuristic function) of search nodes;
 * <li><code>nbMaxThreads</code> is the maximal number of parallel threads to
 * run the search;
 * <li><code>heuristic</code> is the heuristic function;
 * </ul>
 * 
 */
public class NonCondPlannerOld extends Planner
{
	public NonCondPlannerOld()
	{
	}
	

	
	
	public boolean allowReinsertAfterClose = true;

	public boolean returnFirstPlanFound = true;
	
	public boolean collectCandidatePlans = false;
	
	
	/** It contains the last best plan found */
	public Plan lastPlan = null;

	/** It contains the state corresponding to the last best plan found */
	public AbstractState lastState = null;

	/** It contains the states corresponding to the path of the last plan found */
	public LinkedList<AbstractState> lastPathStates = null;
	
	public TreeSet<AbstractState> finalStates = new TreeSet<AbstractState>(); 
	
	/** It contains open list in a partial order (by F(n)) */
	private final TreeSet<AbstractState> open = new TreeSet<AbstractState>(new ExpectedFinalCostComparator());

	/** It contains open list in a complete order (for faster comparison) */
	private final TreeSet<AbstractState> checkOpen = new TreeSet<AbstractState>();

	/** It contains the closed list */
	private final TreeSet<AbstractState> close = new TreeSet<AbstractState>();

	private final TreeMap<AbstractState,Double> kernelsBestCost = new TreeMap<AbstractState,Double>(new StateKernelComparator());
	
	private boolean planWithAlphaFound = false;

	PlanningRunnable[] planningrunnables; 
	
	private AbstractWorld world;
	private AbstractGoal goal;
	private AbstractHeuristic h;
	private AbstractSuccessorsGenerator succsgen;
	private BayesianNetwork bn;
	
	

	// ------------------------------------------------------
	// ------------------------------------------------------
	// ------------------------------------------------------
	/**
	 * This method cleans the object before the planning. It is automatically
	 * called in generatePlan. It is public to be called by another object if
	 * the use of the planner is done more specifically than simply using the
	 * {@link #generatePlan} method.
	 */
	public void clearTemporaryData()
	{
		lastPlan = null;
		lastState = null;
		lastPathStates = null;
		open.clear();
		checkOpen.clear();
		close.clear();
		kernelsBestCost.clear();
		// Replaced rather than cleared, so a set kept from a previous run is left unchanged.
		finalStates = new TreeSet<AbstractState>(); 
		
		world = null;
		goal = null;
		h = null;
		succsgen = null;
		bn = null;
		
	}
	
	/**
	 * Returns null when no state reaches beta before the state, time or open-list limits.
	 */
	public Plan generatePlan(AbstractWorld world, AbstractState s0, AbstractGoal goal, AbstractHeuristic h, AbstractSuccessorsGenerator succsgen, BayesianNetwork bn)
	{
		assert beta<=alpha;
		
		lastStartTime = System.currentTimeMillis();

		clearTemporaryData();
		
		this.world = world;
		this.goal = goal;
		this.h = h;
		this.succsgen = succsgen;
		this.bn = bn;
		
		bn.beta = this.beta;
		
		planWithAlphaFound=false;
		
		if (debugLevel>0)
			System.out.println("Start planning with " + nbMaxThreads + " threads for up to " + maxPlanningTime/1000 + " seconds ...");

		// f must be set before insertion because open is ordered by f.
		s0.f = h.evaluateFinalCost(s0, world, goal);
		open.add(s0);
		
		
		// --------------------------
		goal.lastGoalTestSamples = new boolean[bn.nbSamples];
		
		
		// --------------------------
		planningrunnables = new PlanningRunnable[nbMaxThreads];
		
		// The calling thread runs the last runnable itself, so only nbMaxThreads-1 extra threads
		// are created; with one thread none are, and a value of 0 makes this array size negative
		// and throws.
		Thread[] threads = new Thread[nbMaxThreads-1];
		
        for (int t=0; t<nbMaxThreads; t++)
        	planningrunnables[t] = new PlanningRunnable(); 
        
        for (int t=0; t<nbMaxThreads; t++) {
        	if (t<nbMaxThreads-1) {
        		threads[t] = new Thread(planningrunnables[t]);
        		threads[t].start();
        	}
        	else {
        		planningrunnables[t].run();
        	}
        }

        
        for (Thread t:threads)
        	try {t.join();}catch (InterruptedException ie){ie.printStackTrace();}
		

		// --------------------------
		lastPlanningDuration = System.currentTimeMillis() - lastStartTime;

		if (lastPlan==null)
			System.out.println("No Plan Found!");

		if (debugLevel>0) {
			System.out.println("  Nb Explored States : " + lastNbExplored);
			System.out.println("  Nb Expanded States : " + lastNbExpanded);
			System.out.println("  Nb Random Variables : " + bn.getNbRanVars());
		}
		System.out.println("  Elapsed time: " + (lastPlanningDuration/1000.) + " s");

		// Only the search sets are emptied; lastPlan, lastState, lastPathStates and finalStates
		// remain readable afterwards.
		kernelsBestCost.clear();
		open.clear();
		checkOpen.clear();
		close.clear();
		
		
		return lastPlan;
	}




	public class PlanningRunnable implements Runnable
	{
		AbstractState currentState;

		@Override
		public void run()
		{
			if (debugLevel>1) System.out.println("Start...");
			
			try
			{
			
			search:
			while(true)
			{
				
				// Reset before polling because other threads read currentState to decide
				// termination and the alpha stop.
				currentState = null; // the next node to be explored
				
				lastNbExplored = close.size(); // nb of already explored nodes (verified)
				lastNbExpanded = close.size() + open.size(); // nb of already explored + expanded nodes
				
				// Counts open plus closed states; the test is strict, so the search may run one
				// step past maxStates.
				if (lastNbExpanded>maxStates) 
				{
					System.out.println("The maximum number of states is reached!");
					break;
				}
				
				if (System.currentTimeMillis() - lastStartTime >= maxPlanningTime)
				{
					System.out.println("Maximum planning time is reached!");
					break;
				}
				
				// ------------------------------------------------------------
				// Pick up the least f(n) state from the open list
				while(currentState==null)
				{
					synchronized(open)
					{
						currentState = open.pollFirst();
					}
					// we abort the search (there is nothing more to search!)
					if (currentState==null)
					{
						// The search ends only when open is empty and no runnable holds a state. A
						// busy thread may still push successors, so an idle one sleeps 50 ms and
						// polls again. This thread's own currentState is null here, so it counts
						// as idle.
						boolean fini = true;
						for(PlanningRunnable pr:planningrunnables)
							if (pr.currentState!=null) fini = false;
						if (fini) break search;
						
						try{Thread.sleep(50);}catch (InterruptedException e){}
					}
				}
				
				// -- We remove it from the checkOpen set
				synchronized(checkOpen)
				{
					checkOpen.remove(currentState);
				}
				
				// -- We add it to the close set
				int tailleclose;
				synchronized(close)
				{
					// Closed before the goal test, so goal states are never regenerated either.
					close.add(currentState);
					tailleclose = close.size();
				}
								
				// After a plan reaching alpha, the search stops only once no thread holds a state
				// whose f is below the best final state's f.
				if (planWithAlphaFound)
				{
					boolean doitcontinuer = false;
					for(PlanningRunnable pr:planningrunnables)
						if (pr.currentState!=null)
							if (pr.currentState.f<lastState.f) 
								doitcontinuer = true;
					
					if (!doitcontinuer) { // le plan trouvé était déjà un meilleur plan
						if (debugLevel>1) System.out.println("Le plan trouv\u00c3\u00a9 \u00c3\u00a9tait un meilleur plan.");
						break search;
					}
				}

				if (debugLevel>2)
				{
					System.out.println("Pick up from open list\n" + "State n1: f="+currentState.f+ "  g="+currentState.g+ "  depth="+currentState.depth);
					System.out.println(currentState);
					System.out.println("-------------");
				}
			
				// ------------------------------------------------------------
				// We evaluate the goal:
				// - if functions g and P_g are properly used, this step is not
				// necessary!
				// - this goal test will set P_g for the newly added variables
				// in the BN!
				synchronized (goal) {
					goal.evaluate(currentState, bn);
					if (goal.lastProbSuccess >= beta)
					{
						if (debugLevel>0)
							System.out.println("Plan found with cost=" + currentState.costTotal.mean + "; prob=" + goal.lastProbSuccess);
	
						if (debugLevel>1)
						{
							System.out.println("Last State:");
							System.out.println(currentState.toString());
						}
						
						if (collectCandidatePlans)
							synchronized(finalStates) {finalStates.add(currentState);}
						
						// Plan extraction sequence with lock = only one thread can extract a plan at a time...
						synchronized (this) {
							// Among states meeting beta, only the one with the lowest value_icdf
							// of total cost is kept as the plan.
							if (lastState == null || currentState.costTotal.value_icdf < lastState.costTotal.value_icdf) {
								lastState = currentState;
								
								lastPlan = extractPlan(currentState, world);
								lastProbSuccPlan = goal.lastProbSuccess;
							}
						}
						
						if (goal.lastProbSuccess>=alpha)
							planWithAlphaFound = true;
						
						
						// A state meeting beta is never expanded; it stays closed and is only a
						// plan candidate.
						continue;
					}
					else
					{
						// Prune when even the upper bound on success probability cannot reach
						// beta.
						if (goal.evaluateUpBound(world, currentState, bn)<beta)
							continue;
					}
				}
				
				// ------------------------------------------------------------
				// We evaluate all the actions applicable in the current state
				int nbActions = 0;
				for (AbstractAction action : succsgen.getApplyableActions(bn, world, currentState, goal))
				{
					if (debugLevel>3)
						System.out.println("Action: " + action);

					// The generator's actions are filtered again; only applicable ones are counted
					// and applied.
					if (action.isApplicable(world, currentState)==false)
						continue;
					
					nbActions++;

					// ------------------------------------------------------------
					// ------------------------------------------------------------
					final AbstractState s2 = action.apply(world, currentState, bn);
					if (debugLevel>3)
					{
						System.out.println("--> State s2:");
						System.out.println(s2);
						System.out.println("-------------");
					}
					
					

					// we assign its depth, cost (known = g) and F (estimated) to the new node
					AbstractState n2 = s2;
					// n2 is the same object as s2, so these fields are set on the generated state
					// itself.
					n2.depth = currentState.depth + 1;
					n2.g = s2.costTotal.value_icdf;
					n2.parent = currentState; // parent node (previous state)
					n2.lastaction = action; // last action performed

					// close uses the states' natural ordering, so an equal state already explored
					// is skipped whatever its cost.
					synchronized(close)
					{
						if (close.contains(n2))
							continue;
					}
					
					boolean ajouteraopen = true; // Put here the fact that this state is new or has a better cost than a state already found

									
					// checkOpen uses natural ordering, so tailSet(n2).first() is the open state
					// equal to n2. When n2 is cheaper, the old entry leaves both sets and n2 is
					// inserted instead.
					AbstractState n3;
					synchronized(checkOpen)
					{
						n3 = checkOpen.contains(n2) ? checkOpen.tailSet(n2).first() : null;
					}
					if (n3 != null)
					{
						// a node has the same state (already in the open list)

						// if a node has the same state in the open list with a
						// lower cost: reject this new node
						if (n2.g < n3.g)
						{
							synchronized(open)
							{
								open.remove(n3);
							}
							
							synchronized(checkOpen)
							{
								checkOpen.remove(n3);
							}
						}
						else
						{
							// A better node (or at least equivalent) 'n3'
							// exists. Therefore we forget the new one...
							ajouteraopen = false;
						}

					}
					
					// a state with the same kernel and a lower or equal cost was already generated
					synchronized(kernelsBestCost)
					{
						Double bestCost = kernelsBestCost.get(s2);
						// kernelsBestCost groups states by kernel; a new state is kept only if
						// strictly cheaper than the best cost recorded for its kernel.
						if (bestCost!=null && s2.costTotal.value_icdf >= bestCost)
						{
							if (debugLevel>3)
								System.out.println("Another better state (" + bestCost + ") with the same kernel already exists !");
							ajouteraopen = false;
						}
						else
						{
							kernelsBestCost.put(s2, s2.costTotal.value_icdf);
						}
					}
					
					
					// INSERTION DANS L'OPEN
					if (ajouteraopen)
					{
						// Insertion of the node in the open list
						// --------------------------------------
						synchronized(open)
						{
							// f is never below the known cost g. For example, with a heuristic of
							// 12 and g=15, f=15 and h=0.
							n2.f = Math.max(h.evaluateFinalCost(s2, world, goal), n2.g);
							n2.h = n2.f - n2.g;

							// This continue leaves the lock and skips checkOpen. The state's cost
							// is still recorded in kernelsBestCost, so later states with that
							// kernel and no lower cost are dropped too.
							if (h.lastEvalMinMakespan >= maxHorizonPlan) // states whose estimated makespan reaches the horizon are not inserted into the open list
								continue;

							open.add(n2);
						}
						
						synchronized(checkOpen)
						{
							checkOpen.add(n2);
						}
						
					}

				}
				
				if(debugLevel>0)
				{
					// Progress is printed when the closed count taken under the lock is a multiple
					// of 1000.
					if (tailleclose%1000==0)
					{
						String costs = "\t";
						synchronized(open)
						{
							if (!open.isEmpty())
							{
								AbstractState state = open.first();
								costs = "\tg/f="+((int)(state.g))+"/"+((int)(state.f));
							}
						}
						System.out.println("==>> |S|="+close.size()+"/"+(open.size()+close.size())+"\t"
											+"|RV|="+bn.getNbRanVars()+"\t"
											+"#Evals="+bn.nbVarEvaluations
											+costs+"\t"
											+"["+((System.currentTimeMillis()-lastStartTime)/1000.)+" s]"
									);
					}
				}
				
				if (open.isEmpty() && debugLevel>1)
					System.out.println("open set is EMPTY !");

			} // ------------------- end-while

			} // ------- end try
			catch (Error e) {e.printStackTrace();}
			catch (Exception e) {e.printStackTrace();}
			
			// Cleared on exit so the remaining threads see this runnable as idle and can
			// terminate.
			currentState=null;
			if (debugLevel>1) System.out.println("End...");
		}
	}


	// ------------------------------------------------------
	/**
	 * Get the actions sequence to reach the node. The actions sequence is
	 * extract by backtracking on parent state link after the final node has
	 * been found.
	 * 
	 * @param node
	 *            the final node (goal state)
	 * @return the actions sequence
	 */
	public Stack<AbstractAction> extractActionsToNode(AbstractState node)
	{
		Stack<AbstractAction> actions = new Stack<AbstractAction>();

		// The root has no lastaction; the first action ends on top, so popping yields execution
		// order.
		while (node.lastaction != null)
		{
			actions.push(node.lastaction);
			node = node.parent;
		}

		return actions;
	}

	
	// ------------------------------------------------------
	// ------------------------------------------------------
	// ------------------------------------------------------
	// ------------------------------------------------------
	// ------------------------------------------------------
	/** **** Plan extraction (from last more promising state) **** */
	private Plan extractPlan(AbstractState finalnode, AbstractWorld world)
	{
		
		if (debugLevel>1) System.out.println("Extact Plan...");
		
		// we extract the path from the initial state to the final node
		lastPathStates = new LinkedList<AbstractState>();
		LinkedList<AbstractAction> actions = new LinkedList<AbstractAction>();
		
		AbstractState node = finalnode;
		
		while (node!=null)
		{
			lastPathStates.addFirst(node);
			if (node.lastaction!=null)
				actions.addFirst(node.lastaction);
			node = node.parent;
		}
		
		Plan plan = new Plan(actions);
		
		// for each valid time variable, the index of the action that caused it (-1 for the initial state)
		TreeSet<RandomVariableCont> explainedEvents = new TreeSet<RandomVariableCont>();
		TreeMap<RandomVariableCont,Integer> causes = new TreeMap<RandomVariableCont,Integer>();
		
		AbstractState state = null;
		// Starts at -1 so that on each path step it equals the index of n.lastaction in the plan;
		// times first seen in the root state get -1.
		int lastactionindex = -1;
		
		for (AbstractState n : lastPathStates)
		{
			Set<RandomVariableCont> ne = n.getAllValidTimeVars();
			for (RandomVariableCont e : ne)
			{
				// add returns false for times already seen, so the cause is the first state on the
				// path where the time appears.
				if (explainedEvents.add(e))
				{
					causes.put(e, lastactionindex);
					if (debugLevel>1)
						System.out.println("  time: " + e + " is caused by: #" + n.lastaction);
				}
			}
			
			// the action must be ordered after the actions causing the times it requires
			if (n.lastaction!=null && state!=null)
			{
				if (debugLevel>1)
				{
					System.out.println("state=" + state);
					System.out.println("action #" + lastactionindex + "=" + n.lastaction);
				}
				
				// Required times are taken from the state before the action, the one it was
				// applied to.
				TreeSet<RandomVariableCont> requiredevents = n.lastaction.getRequiredValidTimes(world, state);
				for (RandomVariableCont e : requiredevents)
				{
					// Every required time must already have appeared in a state on the path up to
					// n; otherwise causes has no entry and this throws.
					int requiredAction = causes.get(e).intValue();
					// -1 marks a time from the initial state, which needs no ordering constraint.
					if (requiredAction != -1)
						plan.addOrder(requiredAction, lastactionindex);
				}
			}
			
			state = n;
			lastactionindex++;
		}

		return plan;
	}
	

	// ------------------------------------------------------
	// ------------------------------------------------------
	// ------------------------------------------------------
	/**
	 * Definition of the comparator between partial states (f-value)
	 */
	private static class ExpectedFinalCostComparator implements Comparator<AbstractState>
	{
		@Override
		public int compare(AbstractState e1, AbstractState e2)
		{
			if (e1.f < e2.f)
				return -1;
			if (e1.f > e2.f)
				return 1;

			// Ties on f fall back to natural order, so distinct states with equal f are both kept
			// in the TreeSet rather than one being dropped.
			return e1.compareTo(e2);
		}
	}


	
	
}
