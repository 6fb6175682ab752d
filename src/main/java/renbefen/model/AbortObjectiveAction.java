/*
 * Models a zero-duration action that gives up one subgoal of a goal in exchange for that subgoal's
 * fixed abort cost. `apply` copies the state, adds the cost to the action-cost variable in the
 * Bayesian network, rebuilds the total cost as makespan plus action costs, and flags the subgoal
 * in the copy's aborted array. `isApplicable` keeps the action from being used when the abort cost
 * is infinite, when the abort deadline has passed, or when the subgoal is already aborted.
 * `compareTo` places these actions after `Action` instances and orders them by subgoal index.
 */
package renbefen.model;

import renbefen.baynet.BayesianNetwork;
import renbefen.baynet.RandomVariableCont;
import renbefen.baynet.RandomVariableContRoot;
import renbefen.baynet.RandomVariableContSum;
import renbefen.planner.AbstractAction;
import renbefen.planner.AbstractState;
import renbefen.planner.AbstractWorld;

import java.util.TreeSet;

import stats.ConstantDistribution;
import stats.Distribution;

public class AbortObjectiveAction extends AbstractAction
{
	/**
	 * Goal whose subgoal list is indexed by `objectiveIndex`; it supplies the abort cost, the
	 * abort deadline and the size of the aborted array.
	 */
	protected Goal goal;
	protected int objectiveIndex;

	
	/**
	 * `objindex` must be a valid position in `goal.subgoals`, since every method reads that
	 * subgoal.
	 */
	public AbortObjectiveAction(Goal goal, int objindex)
	{
		this.goal=goal;
		objectiveIndex=objindex;
	}
	
	
	@Override
	public AbstractState apply(AbstractWorld abstractWorld, AbstractState abstractState, BayesianNetwork bn)
	{
		World world = (World)abstractWorld;
		State state = (State)abstractState;
		// The new state is built on a clone, so the incoming state is left as the parent node's
		// value.
		State ns = state.clone();
		
		if (getCost(abstractWorld, abstractState)==ConstantDistribution.ZERO)
		{
			ns.costActions = state.costActions;
		}
		else
		{
			// The cost becomes a named root variable, so each abort appears as its own node, e.g.
			// "c_Abort(2)".
			RandomVariableCont costRV = new RandomVariableContRoot
				("c_Abort("+objectiveIndex+")", getCost(world, state));
			
			// Keeps the node returned by `bn.add` rather than the one passed in, and the sum is
			// built on that returned node.
			costRV = (RandomVariableCont)bn.add(costRV);   //add in the BN
			ns.costActions = (RandomVariableCont)bn.add(new RandomVariableContSum(state.costActions, costRV));
		}
		

		if (ns.costActions == bn.getZero())   //TODO THIS IS DANGEROUS ->> GET RID OF THIS SPECIAL CASE
			ns.costTotal = ns.maxTime;
		else
			ns.costTotal = (RandomVariableCont)bn.add(new RandomVariableContSum(ns.maxTime, ns.costActions));
		

		// The array is copied before a flag is set, so the flag is written to an array owned by
		// the new state.
		if (ns.abortedObjectives!=null)
			ns.abortedObjectives = ns.abortedObjectives.clone();
		else
			ns.abortedObjectives=new boolean[goal.subgoals.size()];   //boolean[] initialized by false
				
		ns.abortedObjectives[objectiveIndex]=true;
		
		return ns;
	}

	@Override
	public boolean isApplicable(AbstractWorld abstractWorld, AbstractState abstractState)
	{
		State state = (State)abstractState;

		// An infinite abort cost marks a subgoal that may never be abandoned.
		if (goal.subgoals.get(objectiveIndex).abortCost==Double.POSITIVE_INFINITY)
			return false;
		// The abort must happen strictly before its deadline; with deadline 50 and mean makespan
		// 50, it is rejected.
		if (goal.subgoals.get(objectiveIndex).abortDeadline<=state.maxTime.mean)
			return false;
		if (state.abortedObjectives!=null)
		if (state.abortedObjectives[objectiveIndex]==true)
			return false;
		
		return true;
	}
	

	@Override
	public Distribution getDuration(AbstractWorld abstractWorld, AbstractState abstractState)
	{
		// Aborting takes no time, so it never advances the state's makespan.
		return ConstantDistribution.ZERO;
	}

	
	@Override
	public Distribution getCost(AbstractWorld abstractWorld, AbstractState abstractState)
	{
		return new ConstantDistribution(goal.subgoals.get(objectiveIndex).abortCost);
	}


	@Override
	public TreeSet<RandomVariableCont> getRequiredValidTimes(AbstractWorld abstractWorld, AbstractState abstractState)
	{
		TreeSet<RandomVariableCont> rvt = new TreeSet<RandomVariableCont>();
		// The only time the action depends on is the state's current makespan.
		rvt.add(abstractState.maxTime);
		
		return rvt;
	}
	
	
	@Override
	public int compareTo(AbstractAction otherAction)
	{
		// Any `Action` compares as smaller, so abort actions sort after regular actions.
		if (otherAction instanceof Action)
			return 1;
		
		AbortObjectiveAction other = (AbortObjectiveAction)otherAction;
		// Among aborts the lower subgoal index comes first, e.g. Abort(3) vs Abort(1) gives 2.
		return objectiveIndex - other.objectiveIndex;
	}
	

	@Override
	public String toString()
	{
		return "Abort("+objectiveIndex+")";
	}

	@Override
	public boolean isGeneratedByFcm()
	{
		return false;
	}

	@Override
	public String getFullName()
	{
		return "AbortObjectiveAction";
	}

	@Override
	public String getShortName()
	{
		return "AbortObjectiveAction";
	}
}
