/*
 * Estimates the remaining cost of a state with a relaxed earliest-time propagation. For every
 * predicate instance and every function value, it keeps the earliest time it could hold. It seeds
 * these times from the state. It then repeatedly applies actions whose conditions can be reached,
 * pushing their start and end effects forward and requeueing only the actions that depend on an
 * improved entry. The estimate is the latest deadline-respecting time at which each non-aborted
 * subgoal is met, plus the mean of the costs already spent. The time arrays and the action watch
 * lists are built once per world and then reused across calls.
 */
package renbefen.model;

import renbefen.planner.AbstractAction;
import renbefen.planner.AbstractGoal;
import renbefen.planner.AbstractHeuristic;
import renbefen.planner.AbstractState;
import renbefen.planner.AbstractWorld;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class HeuristicHmax2 extends AbstractHeuristic
{
	/**
	 * Earliest time for each predicate instance, indexed by predicate, then by the parameter
	 * offset from `getPredicateOffset`.
	 */
	private double[][] literalMinTimes=null;
	/**
	 * Earliest time for each function instance taking each possible value, indexed
	 * [function][instance][value].
	 */
	private double[][][] functionMinTimes;
	/**
	 * Actions whose conditions read each predicate instance; these are the actions to requeue when
	 * its time improves.
	 */
	private List<Action>[][] needsForLiterals=null;
	private List<Action>[][][] neededForFunctions=null;
	/**
	 * World the caches were built for; it is compared by reference.
	 */
	private World lastworld=null;
	
	
	
	@Override
	public double evaluateFinalCost(AbstractState abstractState, AbstractWorld abstractWorld, AbstractGoal abstractGoal)
	{
		World world = (World)abstractWorld;
		State state = (State)abstractState;
		Collection<AbstractAction> actions = world.instancierActions(abstractGoal);
		
	
		//Initialize variables
		if (lastworld!=world)
		{
			literalMinTimes = new double[state.validTimePreds.length][];
			functionMinTimes = new double[state.validTimeFuncs.length][][];
			needsForLiterals = new List[state.validTimePreds.length][];
			neededForFunctions = new List[state.validTimeFuncs.length][][];
			lastworld=world;

			for (int l=0; l<literalMinTimes.length; l++)   //predicates
			{
				literalMinTimes[l]=new double[state.validTimePreds[l].length];
				needsForLiterals[l]=new List[state.validTimePreds[l].length];
				
				for (int k=0; k<needsForLiterals[l].length; k++)
				{
					needsForLiterals[l][k]=new LinkedList<Action>();
				}
			}
			
			for (int f=0; f<functionMinTimes.length; f++)   //functions
			{
				functionMinTimes[f]=new double[state.validTimeFuncs[f].length][];
				neededForFunctions[f]=new List[state.validTimeFuncs[f].length][];
				
				for (int i=0; i<functionMinTimes[f].length; i++)
				{
					// Holds one slot per object of the function's return type, so a value can be
					// used directly as an index.
					functionMinTimes[f][i]=new double[world.getObjectCount(state.modeldef.functions.get(f).returnType)];
					neededForFunctions[f][i]=new List[world.getObjectCount(state.modeldef.functions.get(f).returnType)];
					
					for (int k=0; k<neededForFunctions[f][i].length; k++)
					{
						neededForFunctions[f][i][k]=new LinkedList<Action>();
					}
				}
			}

			
			//Assign actions as observers of their requirements (unnecessary to redo twice)
			for (AbstractAction action: actions)
			{
				((Action)action).markRequirements(needsForLiterals, neededForFunctions);
			}
		}
		
		
		// Orders actions by ID so each round processes them in a fixed order without duplicates.
		TreeSet<Action> actionsToReapply = new TreeSet<Action>(AbstractAction.ActionIDComparator.getInstance());
		
		for (int l=0; l<literalMinTimes.length; l++)   //predicates
		{
			// Resets every entry to unreachable on each call, so nothing carries over from the
			// previous state.
			Arrays.fill(literalMinTimes[l], Double.POSITIVE_INFINITY);
		}
		
		for (Literal literal: state.literals)
		{
			int l=literal.predicate;
			int offset = state.getPredicateOffset(l, literal.params);
			// A literal true in the state starts at the mean of its valid-time variable, and the
			// actions watching it are queued.
			literalMinTimes[l][offset] = state.validTimePreds[l][offset].mean;
			actionsToReapply.addAll(needsForLiterals[l][offset]);
		}

		for (int f=0; f<functionMinTimes.length; f++)   //functions
		{
			for (int i=0; i<functionMinTimes[f].length; i++)   //functions
			{
				Arrays.fill(functionMinTimes[f][i], Double.POSITIVE_INFINITY);
				
				int value = state.functions[f][i];
				// A negative value means the function has no assigned value, so that instance is
				// left unreachable.
				if (value>=0)
				{
					functionMinTimes[f][i][value] = state.validTimeFuncs[f][i].mean;
					actionsToReapply.addAll(neededForFunctions[f][i][value]);
				}
			}
		}

		
		
		
		int nbiter = 0;
		while (!actionsToReapply.isEmpty())
		{
			nbiter++;
			TreeSet<Action> actionsForNextIteration = new TreeSet<Action>(AbstractAction.ActionIDComparator.getInstance());
			
			for (Action action: actionsToReapply)   //TreeSet to work in the proper order
			{
				//Check if conditions are enabled and get earliest enabled time
				double starttime=0;
				// An action can start only once all of its conditions hold, so the start time is
				// the latest of their earliest times.
				for (Condition c:action.conditions)
				{
					double t = c.getEarliestEnabledTime(world, literalMinTimes, functionMinTimes);
					if (t>starttime)   //the latest of the enabling conditions counts
						starttime=t;
				}
				
				//if enabled, get effects and update heuristic function
				if (starttime!=Double.POSITIVE_INFINITY)   //action is enabled
				{
					double duration = action.getDuration(abstractWorld, abstractState).getMean();
					// With weight 1, start 2 and duration 3, end effects become available at 5.
					double endtime = starttime + this.weight*duration;
					
					//Update effects at start
					for (Effect e: action.effsAtStart)
					{
						boolean hasImproved = e.updateEarliestValidTime
								(world, literalMinTimes, functionMinTimes, starttime);
						
						// Only an effect that lowers a recorded time requeues its dependents, and
						// this is what makes the loop stop.
						if (hasImproved)
							e.collectActionsEnabledByTouchedRequirements(actionsForNextIteration, needsForLiterals, neededForFunctions);
					}

					//Update effects at end
					for (Effect e: action.effsAtEnd)
					{
						boolean hasImproved = e.updateEarliestValidTime
								(world, literalMinTimes, functionMinTimes, endtime);
						
						if (hasImproved)
							e.collectActionsEnabledByTouchedRequirements(actionsForNextIteration, needsForLiterals, neededForFunctions);
					}
					
					// Removes the action from the next round even if its own effects requeued it.
					actionsForNextIteration.remove(action);
				}
			}
			
			actionsToReapply = actionsForNextIteration;
		}
		
		
		//Get the earliest time at which all subgoals are satisfied
		double satisfiedtime = 0;
		Goal goal = (Goal)abstractGoal;
		for (int g=0; g<goal.subgoals.size(); g++)
		{
			SubGoal sg = goal.subgoals.get(g);
			// An aborted subgoal is met.
			if (state.abortedObjectives!=null && state.abortedObjectives[g])
				continue;
			double time = sg.getMinSatisfiedTime(literalMinTimes, functionMinTimes);
			// With a deadline of 100, a subgoal first met after 105 makes the whole estimate
			// infinite.
			if (time>sg.deadline*1.05)   //allow 5% slack over the deadline
				time = Double.POSITIVE_INFINITY;
			if (time>satisfiedtime)
				satisfiedtime = time;
		}
		
		//the heuristic value is the total cost at the moment it is satisfied in the optimistic setting
		lastEvalMinMakespan = satisfiedtime;
		// Stores both the makespan part and the total so they can be read after the call.
		lastEvalMinTotalCost = lastEvalMinMakespan + state.costActions.mean;
		return lastEvalMinTotalCost;
	}


	@Override
	public HeuristicHmax2 clone()
	{
		// Returns a fresh instance with empty caches, which rebuilds its structures on its first
		// evaluation.
		return new HeuristicHmax2();
	}
}
