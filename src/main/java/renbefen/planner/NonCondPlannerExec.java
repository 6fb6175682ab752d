/*
 * Runs a best-first search, shared across several threads, for a plan that meets a goal with
 * enough probability, using a Bayesian network to evaluate states. generatePlan resets the search,
 * seeds open with s0, and starts nbMaxThreads-1 helper threads. The calling thread also runs
 * runThread, and all of them share the open, checkOpen, close and kernelsBestCost collections,
 * each guarded by its own lock. A state whose success probability reaches beta becomes the final
 * state if its cost quantile beats the current one, and reaching alpha stops every thread.
 * extractPlan then follows parent links and adds an order wherever a later action needs a time
 * variable that an earlier action produced.
 */
package renbefen.planner;

import renbefen.baynet.BayesianNetwork;
import renbefen.baynet.RandomVariableCont;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

public class NonCondPlannerExec extends Planner 
{
	/**
	 * Sorts by f ascending, so that pollFirst on open yields the lowest estimated final cost; for
	 * example, f=10 sorts before f=12.
	 */
	private static class ExpectedFinalCostComparator implements Comparator<AbstractState> 
	{
        public int compare(AbstractState e1, AbstractState e2) 
        {
        	if(e1.f < e2.f)
    			return -1;
    		
    		if(e1.f > e2.f)
    			return 1;
    		
        	// TreeSet treats a compare result of 0 as the same element, so falling back to the
        	// states' natural order keeps distinct states with equal f from being dropped.
        	return e1.compareTo(e2);
      }
    }
	
	// --------------------------------------------------------------------
	
	public boolean allowReinsertAfterClose = true;
	/**
	 * When true, every thread leaves its loop at the next check once any lastPlan has been set.
	 */
	public boolean returnFirstPlanFound = true;
	/**
	 * Final states are added to finalStates only while this is true.
	 */
	public boolean collectCandidatePlans = false; // colect all candidates plans that satisfy the goal
	
	// --------------------------------------------------------------------
	
	public PlanExec lastPlan = null; // plan retourne par la fonction generatePlan
	
	public AbstractState lastState = null; // etat final du dernier plan calculer
	
	/**
	 * clearTemporaryData replaces this with a fresh set, so a reference taken after an earlier run
	 * keeps its contents.
	 */
	public TreeSet<AbstractState> finalStates = new TreeSet<AbstractState>(); // contient la liste de tous les etats finaux satifaisent a beta

	// --------------------------------------------------------------------

	// priority queue: states to expand
	private final TreeSet<AbstractState> open = new TreeSet<AbstractState>(new ExpectedFinalCostComparator());

	// tree set of states as in open; sorted by their contents so we can search
	private final TreeSet<AbstractState> checkOpen = new TreeSet<AbstractState>();

	// treeset: sates already expanded
	private final TreeSet<AbstractState> close = new TreeSet<AbstractState>();

	// map : key=state kernel,  value=best cost
	private final TreeMap<AbstractState, Double> kernelsBestCost = new TreeMap<AbstractState, Double>(new StateKernelComparator());

	/**
	 * Set by whichever thread finds a state whose probability reaches alpha, and read by all
	 * threads as a stop condition.
	 */
	private boolean planWithAlphaFound = false;
	
	// ----------------------------------------------------------------------------------
	
	private AbstractWorld world;
	
	private AbstractGoal goal;
	
	private AbstractHeuristic h;
	
	private AbstractSuccessorsGenerator succsgen;
	
	private BayesianNetwork bn;
	
	// ----------------------------------------------------------------------------------
	
	public void clearTemporaryData() 
	{
		lastState = null;
		lastPlan = null;
		
		open.clear();
		checkOpen.clear();
		close.clear();
		
		kernelsBestCost.clear();
		
		// A new set rather than clear(), so sets handed out after earlier runs are left untouched.
		finalStates = new TreeSet<AbstractState>();
		
		world = null;
		goal = null;
		h = null;
		succsgen = null;
		bn = null;
	}
	
	// ----------------------------------------------------------------------------------

	public PlanExec generatePlan(AbstractWorld world, AbstractState s0, AbstractGoal goal, AbstractHeuristic h, AbstractSuccessorsGenerator succsgen, BayesianNetwork bn)
	{
		// Precondition: beta <= alpha, checked only when assertions are enabled.
		assert (beta <= alpha);
		
		lastStartTime = System.currentTimeMillis();
		
		// Nulls world, goal, h, succsgen and bn, so it must run before the fields are assigned
		// below.
		clearTemporaryData();
		
		this.world = world;
		this.goal = goal;
		this.h = h;
		this.succsgen = succsgen;
		this.bn = bn;
		
		bn.beta = beta;
		
		planWithAlphaFound = false;
		
		if(debugLevel > 0)
			System.out.println("Start planning with " + this.nbMaxThreads + " threads for up to " + (this.maxPlanningTime/1000L) + " seconds ...");
		
		// Only f is set for the start state; it is ordered by its heuristic estimate of the final
		// cost.
		s0.f = h.evaluateFinalCost(s0, world, goal);
		
		open.add(s0);

		// the goal mainatins al list of samples for each episode
		// to be able to continue the online evalution for end nodes
		goal.lastGoalTestSamples = new boolean[bn.nbSamples];
		
		// New Threads
		Thread[] threads = new Thread[nbMaxThreads-1];
		
		// The calling thread is one of the nbMaxThreads, so nbMaxThreads=1 gives no helpers, and 0
		// gives a negative array size, which throws.
		for(int t = 0; t < threads.length; ++t) 
		{
			threads[t] = new Thread( new Runnable() 
			{ 
				public void run() 
				{
					// The delay lets the main thread usually expand s0 and fill open first; a
					// helper that still finds open empty leaves at once.
					try {Thread.sleep(250);} 
					catch (InterruptedException e) {}
					System.out.println("Start...");
					runThread();
					System.out.println("End...");
				}
			} );

			threads[t].start();	
		}
		
		// Main Thread
		runThread();
		
		// Join
		for(Thread t : threads) 
		{
			// Joining ensures that lastPlan and the counters are read only after every thread has
			// stopped.
			try {t.join();} 
			catch (InterruptedException ie) { ie.printStackTrace();	}
		}
		
		lastPlanningDuration = System.currentTimeMillis() - lastStartTime;
		
		if(lastPlan == null)
			System.out.println("No Plan Found!");
		
		if(debugLevel > 0) 
		{
			System.out.println("  Nb Explored States : " + lastNbExplored);
			System.out.println("  Nb Expanded States : " + lastNbExpanded);
			System.out.println("  Nb Random Variables : " + bn.getNbRanVars());
		}
		
		System.out.println("  Elapsed time: " + lastPlanningDuration / 1000.0 + " s");
		
		// Cleaning
		kernelsBestCost.clear();
		
		// Only the search collections are cleared; lastState, lastPlan and finalStates stay for
		// the caller.
		open.clear();
		checkOpen.clear();
		close.clear();
		
		return lastPlan;
	}
	
	// ----------------------------------------------------------------------------------
	
	private void runThread()
	{
		// Each thread clones the heuristic because lastEvalMinMakespan is read after
		// evaluateFinalCost; a shared instance would let threads overwrite each other's value.
		AbstractHeuristic h = this.h.clone();
		
		// 1st main loop
		while(!open.isEmpty()) 
		{
			// Sizes are read without locks, so these counts are approximate while threads run.
			lastNbExplored = close.size();
			lastNbExpanded = close.size() + open.size();
			
			if( (returnFirstPlanFound && lastPlan != null) || planWithAlphaFound )
				break;
			
			if(lastNbExpanded > maxStates) 
			{
				System.out.println("The maximum number of states is reached!");
				break;
			}
			
			if(System.currentTimeMillis()-lastStartTime >= maxPlanningTime) 
			{
				System.out.println("Maximum planning time is reached!");
				break;
			}
			
			AbstractState n1;
			
			{
				// remove best state in open
				synchronized(open) 
				{
					// Another thread may have emptied open since the loop test, so pollFirst can
					// return null.
					n1 = open.pollFirst();
				}
				// another thread took the last open state since the loop test
				if(n1 == null)
					continue;
				
				synchronized(checkOpen) 
				{
					// checkOpen mirrors open but is sorted by content, so it must lose n1 as well.
					checkOpen.remove(n1);
				}
				
				synchronized(close) 
				{
					// Closing n1 before expansion makes any copy of it generated later, by any
					// thread, be discarded.
					close.add(n1);
				}
				
				if(debugLevel > 2) 
				{
					System.out.println("Pick up from open list\nState n1: f=" + n1.f + "  g=" + n1.g + "  depth=" + n1.depth);
					System.out.println(n1);
					System.out.println("-------------");
				}
				
				// evaluate
				synchronized(goal) 
				{
					// evaluate sets lastProbSuccess; holding the goal lock keeps that value tied
					// to n1 while it is read below.
					goal.evaluate(n1, bn);
					
					if( goal.lastProbSuccess >= beta )
					{
						if(debugLevel > 0) 
							System.out.println("Plan found with cost=" + n1.costTotal.mean + "; prob=" + goal.lastProbSuccess);
						
						if(debugLevel > 1) 
						{
							System.out.println("Last State:");
							System.out.println(n1.toString());
						}

						if(collectCandidatePlans) 
						{
							synchronized (finalStates) 
							{
								finalStates.add(n1);
							}
						}
						
						// final state found
						synchronized(this) 
						{
							// Keeps the state with the smallest cost quantile: with a current 40
							// and a new 35, the new one wins; on a tie the earlier one stays.
							if(lastState == null || n1.costTotal.value_icdf < lastState.costTotal.value_icdf) 
							{
								lastState = n1;
								lastPlan = extractPlan(n1, world);
								lastProbSuccPlan = goal.lastProbSuccess;
							}
						}
						
						// stop because a plan with alpha succes prob is found
						if(goal.lastProbSuccess >= alpha)
							planWithAlphaFound = true; // break the 1st main loop
						
						// States that meet the goal are never expanded.
						continue;
					}
					else if (goal.evaluateUpBound(world, n1, bn) < beta)
					{
						// the upper bound of the success probability is below beta: prune n1
						continue;
					}
				}
			}
			
			int nbActions = 0;

			// generate sucessors
			for(AbstractAction action : succsgen.getApplyableActions(bn, world, n1, goal) ) 
			{
				if(debugLevel > 3) 
				{
					System.out.println("Action: " + action);
				}
				
				// Actions from the generator are checked again for applicability before being
				// applied.
				if( action.isApplicable(world, n1) )
				{
					++nbActions;
					
					AbstractState s2 = action.apply(world, n1, bn);
					
					if(debugLevel > 3) 
					{
						System.out.println("--> State s2:");
						System.out.println(s2);
						System.out.println("-------------");
					}
					
					AbstractState n2 = s2;
					// n2 is the same object as s2, so depth, g and the links are written into the
					// state that apply returned.
					n2.depth = n1.depth + 1;
					
					n2.g = s2.costTotal.value_icdf; 
					
					// links
					n2.parent = n1;
					n2.lastaction = action;
					
					// no successors yet
					// we check later if n2 exit in open
					// if this is not the case than n2 is a new state
					
					// check if n2 is in close
					boolean closed;
					synchronized(close) 
					{
						// A successor equal in content to a closed state is discarded; closed
						// states are never reopened here.
						closed = close.contains(n2);
					}
					if(!closed)
					{
						boolean ajouteraopen = true;
						
						// already exist in open ? path with lower cost ?
						AbstractState n3;
						synchronized(checkOpen) 
						{
							// contains finds a state with equal content, and tailSet(n2).first()
							// then returns that stored instance, the least element not below n2.
							n3 = checkOpen.contains(n2) ? checkOpen.tailSet(n2).first() : null;
						}
						if(n3 != null)
						{
							// A cheaper path replaces the open copy: if n3.g is 50 and n2.g is 42,
							// n3 leaves both sets and n2 may be added.
							if(n2.g < n3.g) 
							{
								// replace n3 (gold)
								
								synchronized(open) {
									open.remove(n3);
								}
								
								synchronized(checkOpen) {
									checkOpen.remove(n3);
								}
							}
							else
							{
								ajouteraopen = false; // gold is better so don't add it to open
							}
						}
						
						synchronized(kernelsBestCost) 
						{
							// Keys are compared by StateKernelComparator, so states sharing a
							// kernel share one entry. With a best of 30, a new 30 is dropped and a
							// new 28 is stored. This runs even when the open check already
							// rejected n2.
							Double bestCost = kernelsBestCost.get(s2);
							
							if(bestCost != null && s2.costTotal.value_icdf >= bestCost) 
							{
								if(debugLevel > 3)
									System.out.println("Another better state (" + bestCost +") with the same kernel already exists !");

								ajouteraopen = false;
							} 
							else 
							{
								// insert the new best cost
								kernelsBestCost.put(s2, s2.costTotal.value_icdf);
							}
						}
						
						if(ajouteraopen) 
						{
							// evaluate f=g+h
							synchronized(open) 
							{
								// f never falls below g: with a heuristic of 20 and g=25, f=25 and
								// h=0.
								n2.f = Math.max(h.evaluateFinalCost(s2, world, goal), n2.g); // TODO: synchronized(bn)
								n2.h  = n2.f - n2.g;
								
								// Skips successors whose minimal makespan reaches the horizon; by
								// this point the kernel cost is already stored and any n3 already
								// removed.
								if(h.lastEvalMinMakespan >= maxHorizonPlan)
									continue;
								
								// add n2 to open
								open.add(n2);
							}
							
							synchronized(checkOpen) 
							{
								checkOpen.add(n2);
							}
						}
					}
				}
				
			} // end for
			
			// Prints progress each time the closed count is a multiple of 500.
			if(debugLevel > 0 && close.size() % 500 == 0) 
			{
				String costs = "\t";
				
				synchronized(open) 
				{
					if(!open.isEmpty()) 
					{
						AbstractState state = open.first();
						costs = "\tg/f=" + (int)state.g + "/" + (int)state.f;
					}
				}
				
				System.out.println(
						"==>> |S|=" + close.size() + "/" + (open.size()+close.size()) +
						"\t|RV|=" + bn.getNbRanVars() +
						"\t#Evals=" + bn.nbVarEvaluations + costs +
						"\t[" + (System.currentTimeMillis()-lastStartTime)/1000.0 + " s]");
			}
			
		} // end of main loop
		
		// Printed whenever open is empty after the loop, whatever made it stop.
		if(open.isEmpty()) 
		{
			System.out.println("open set is EMPTY !");
		}
	}
	
	// ----------------------------------------------------------------------------------

	private void extractPathToNode(AbstractState node, LinkedList<AbstractState> path, LinkedList<AbstractAction> actions) 
	{
		// Only path is cleared, and actions are appended from the given node back to the root, the
		// reverse of path's order.
		path.clear();
		
		while(node != null) 
		{
			path.addFirst(node);
			
			if(node.lastaction != null)
				actions.add(node.lastaction);
			
			node = node.parent;
		}
	}

	// ----------------------------------------------------------------------------------

	public Stack<AbstractAction> extractActionsToNode(AbstractState node) 
	{
		// Actions are pushed from the node back to the root, so popping yields them in execution
		// order.
		Stack<AbstractAction> actions = new Stack<AbstractAction>();

		while(node.lastaction != null) 
		{
			actions.push(node.lastaction);
			node = node.parent;
		}
		
		return actions;
	}

	// ----------------------------------------------------------------------------------

	public Stack<AbstractAction> extractActions(AbstractState fromNode, AbstractState toNode) 
	{
		Stack<AbstractAction> actions = new Stack<AbstractAction>();

		AbstractState node = toNode;

		// Stops at fromNode or at the root, so if fromNode is not an ancestor, every action back
		// to the root is returned.
		while(node.lastaction != null && node != fromNode) 
		{
			actions.push(node.lastaction);
			node = node.parent;
		}
		
		return actions;
	}

	// ----------------------------------------------------------------------------------

	private PlanExec extractPlan(AbstractState finalnode, AbstractWorld world) 
	{
		if(debugLevel > 1)
			System.out.println("Extact Plan...");

		LinkedList<AbstractState> plannodes = new LinkedList<AbstractState>();
		LinkedList<AbstractAction> actions = new LinkedList<AbstractAction>();
		
		// build plan
		AbstractState node = finalnode;
		
		// Follows parent links so that plannodes runs from the start state to finalnode.
		while(node != null) 
		{
			plannodes.addFirst(node);
			if(node.lastaction != null)
				actions.addFirst(node.lastaction);
			node = node.parent;
		}
		
		// the plan
		PlanExec plan = new PlanExec(plannodes);
		
		// find dependencies
		TreeSet<RandomVariableCont> explainedEvents = new TreeSet<RandomVariableCont>();
		// Maps each time variable to the index of the action whose resulting state first contains
		// it, with -1 for variables of the start state.
		TreeMap<RandomVariableCont, Integer> causes = new TreeMap<RandomVariableCont, Integer>();
		AbstractState state = null;
		
		// Trace: the start state records its variables as -1 and sets this to 0; the next node's
		// new variables are then credited to action 0.
		int lastactionindex = -1;
		
		for(AbstractState n : plannodes) 
		{	
			// find global event
			Set<RandomVariableCont> ne = n.getAllValidTimeVars();
			
			for(RandomVariableCont e : ne) 
			{
				if(explainedEvents.add(e)) 
				{
					causes.put(e, lastactionindex);
					
					if(debugLevel > 1)
						System.out.println("  time: " + e + " is caused by: #"+n.lastaction);
				}
			}
			
			// The start state has no action, so it only becomes the predecessor state.
			if(n.lastaction == null || state == null) 
			{
				state = n;
				lastactionindex++;
				continue;
			}
			
			if(debugLevel > 1) 
			{
				System.out.println("state=" + state);
				System.out.println("action #" + lastactionindex + "=" + n.lastaction);
				System.out.println("____" + n.lastaction.getDuration(world, null).sample());
			}
			
			// Required times are taken from the predecessor state, the one the action was applied
			// to.
			TreeSet<RandomVariableCont> requiredevents = n.lastaction.getRequiredValidTimes(world, state);
			
			for(RandomVariableCont e : requiredevents) 
			{
				int requiredAction = causes.get(e);
				
				// Variables from the start state add no order; a variable first seen after action
				// 0 and needed by action 2 gives addOrder(0, 2).
				if(requiredAction != -1) 
				{
					plan.addOrder(requiredAction, lastactionindex);
				}
			}
			
			state = n;
			lastactionindex++;
		}
		
		return plan;
	}
	
	// ----------------------------------------------------------------------------------
	
}
