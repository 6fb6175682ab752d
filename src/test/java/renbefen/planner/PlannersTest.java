/*
 * Runs each planner on the delivery problem from Problems, or on edited copies of it, and checks
 * the plans, costs and probabilities they report. Most tests switch on the network's sample
 * comparison before planning. The simple forward planner instead works on a state whose random
 * variables were set up without a network.
 */
package renbefen.planner;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import renbefen.model.Action;
import renbefen.model.HeuristicHmax2;
import renbefen.model.Problems;
import renbefen.model.State;
import renbefen.model.SuccessorsGenerator;
import renbefen.simpleplanner.SimpleForwardPlanner;

public class PlannersTest
{
	/**
	 * The packet must be back at A within 100; the robot starts at A and the packet at B.
	 */
	private static final String GOAL = "Goal{ PosObject(packet) == A[100]; }";

	@Test
	public void nonCondPlannerExecOrdersByTheTimesNeeded() throws Exception
	{
		Problems p = new Problems(GOAL);
		p.bn.activateCompareSamples();
		PlanExec plan = new NonCondPlannerExec().generatePlan(p.world, p.state, p.goal, new HeuristicHmax2(), new SuccessorsGenerator(), p.bn);
		assertEquals(5, plan.nodes.size());
		// Each node lists its predecessors after "<-", so Unload needs both the Load and the
		// return Goto.
		assertEquals("Plan: 0:Goto(robot,A,B) 1:Load(robot,B,packet)<-[0] 2:Goto(robot,B,A)<-[1] 3:Unload(robot,A,packet)<-[1, 2]", plan.toString());
	}

	@Test
	public void condPlannerGivesCandidateActionsWithStartWindows() throws Exception
	{
		// Two routes to C, each meeting the deadline with a probability well between beta and alpha;
		// the direct one costs more at beta's quantile, so the search keeps both.
		String world = Problems.WORLD.replace("}", "Link(A, C); Distance(A, C) = 31.3; }");
		// Via B the expected time is 12 + 24 = 36, which is the asserted cost mean; the direct
		// route takes 1.2 × 31.3 = 37.56, barely under the 37.8 deadline.
		Problems p = new Problems(Problems.DOMAIN, Problems.OBJECTS, world, Problems.STATE, "Goal{ PosRobot(robot) == C[37.8]; }");
		p.bn.activateCompareSamples();
		CondPlanner planner = new CondPlanner();
		// With decisions exported, the planner writes decision0.dat and decision0.plt to the
		// working directory; the loop below asserts that they exist by deleting them.
		planner.exportDecisions = true;
		ConditionalPlan plan = planner.generateConditionalPlan(p.world, p.state, p.goal, new HeuristicHmax2(), new SuccessorsGenerator(), p.bn);
		ConditionalPlan.State s0 = plan.states.get(0);
		assertEquals(0, s0.ID);
		assertEquals(2, s0.candidateActions.size());
		for (ConditionalPlan.CandidateAction ca : s0.candidateActions)
			assertTrue(ca.minstart <= ca.maxstart);
		assertEquals(0.8, planner.lastCondPlanProbSucc, 0.15);
		assertEquals(36, planner.lastCondPlanCostMean, 2);
		assertEquals(1, planner.nbDecisions);
		for (String name : new String[] {"decision0.dat", "decision0.plt"})
			assertTrue(new File(name).delete());

		// No route reaches C in time: there is no conditional plan.
		p = new Problems(Problems.DOMAIN, Problems.OBJECTS, world, Problems.STATE, "Goal{ PosRobot(robot) == C[10]; }");
		p.bn.activateCompareSamples();
		// The fastest route, through B, takes 36 on average, far past 10, so the planner returns
		// null.
		assertNull(new CondPlanner().generateConditionalPlan(p.world, p.state, p.goal, new HeuristicHmax2(), new SuccessorsGenerator(), p.bn));
	}

	@Test
	public void simpleForwardPlannerFindsTheCheapestSequence() throws Exception
	{
		Problems p = new Problems(GOAL);
		// The state is cloned so its random variables can be set up without a network, leaving
		// p.state as it was built.
		State s0 = p.state.clone();
		s0.initRanVars(null, null);
		SimpleForwardPlanner planner = new SimpleForwardPlanner();
		List<Action> plan = planner.generatePlan(p.world, s0, p.goal);
		assertEquals("[Goto(robot,A,B), Load(robot,B,packet), Goto(robot,B,A), Unload(robot,A,packet)]", plan.toString());
		// With time as the metric, the quality sums mean durations: two Gotos of 12, Load's mean
		// of 6 and Unload's 6.
		assertEquals(12 + 6 + 12 + 6, planner.lastQuality, 1e-9);
		// Otherwise the same plan scores its length, which is four actions.
		planner.metricIsTime = false;
		planner.generatePlan(p.world, s0, p.goal);
		assertEquals(4, planner.lastQuality, 0);
		Problems lost = new Problems(Problems.DOMAIN, Problems.OBJECTS, Problems.WORLD, "CurrentState{ PosRobot(robot) = A; }", GOAL);
		lost.state.initRanVars(null, null);
		// Without the packet's position no plan exists, and the planner returns an empty list
		// rather than null.
		assertTrue(planner.generatePlan(lost.world, lost.state, lost.goal).isEmpty());
	}

	@Test(timeout = 30000)
	public void quantumPlannersSolveTheInitialState() throws Exception
	{
		// A shortcut A-C makes a ring: a trial that takes a detour can no longer meet the deadline.
		String world = Problems.WORLD.replace("}", "Link(A, C); Link(C, A); Distance(A, C) = 5; Distance(C, A) = 5; }");
		// A second object, box, starts at C and must reach B by 60, while the packet goes to A
		// with no deadline.
		Problems p = new Problems(Problems.DOMAIN, "Objects{ Location A, B, C; Object packet, box; Robot robot; }", world,
			Problems.STATE.replace("}", "PosObject(box) = C; }"), "Goal{ PosObject(packet) == A; PosObject(box) == B[60]; }");
		p.bn.nbSamples = 64;
		p.bn.activateCompareSamples();
		QuantumPlanner qp = new QuantumPlanner();
		Map<AbstractState, QuantumPlanner.StateInfo> policy = qp.generatePolicy(p.world, p.state, p.goal, new HeuristicHmax2(), new SuccessorsGenerator(), p.bn);
		assertTrue(policy.get(p.state).solved);
		assertEquals(1.0, policy.get(p.state).probSuccMean, 0.01);
		assertEquals(60, policy.get(p.state).valueMean, 3);

		SimpleQuantumPlanner sqp = new SimpleQuantumPlanner();
		Map<AbstractState, SimpleQuantumPlanner.StateInfo> spolicy = sqp.generatePolicy(p.world, p.state, p.goal, new HeuristicHmax2(), new SuccessorsGenerator(), p.bn);
		assertTrue(spolicy.get(p.state).solved);
		assertEquals(1.0, spolicy.get(p.state).probSucc, 0.01);
		assertEquals(60, spolicy.get(p.state).value, 3);
	}

	@Test
	public void quantumPlannerEstimatesEachSuccessorByItself() throws Exception
	{
		Problems p = new Problems(GOAL);
		p.bn.activateCompareSamples();
		List<AbstractState> evaluated = new java.util.ArrayList<AbstractState>();
		// Records every state passed to the final-cost estimate while keeping the base estimate.
		HeuristicHmax2 h = new HeuristicHmax2()
		{
			@Override
			public double evaluateFinalCost(AbstractState state, AbstractWorld world, AbstractGoal goal)
			{
				evaluated.add(state);
				return super.evaluateFinalCost(state, world, goal);
			}
		};
		new QuantumPlanner().generatePolicy(p.world, p.state, p.goal, h, new SuccessorsGenerator(), p.bn);
		assertFalse(evaluated.isEmpty());
		// Only successors are estimated, and the initial state is no one's successor.
		for (AbstractState s : evaluated)
			assertNotSame(p.state, s);
	}

	@Test
	public void subgoalIsAbortedOnlyWithAnAbortCost() throws Exception
	{
		// The second number in the brackets acts as the cost of giving up: with the deadline of 10
		// out of reach, the plan is only Abort(0) and its total cost is exactly 50.
		Problems p = new Problems("Goal{ PosObject(packet) == A[10, 50]; }");
		p.bn.activateCompareSamples();
		NonCondPlannerOld planner = new NonCondPlannerOld();
		Plan plan = planner.generatePlan(p.world, p.state, p.goal, new HeuristicHmax2(), new SuccessorsGenerator(), p.bn);
		assertEquals("[Abort(0)]", plan.getAsStartSequence().toString());
		assertEquals(50, planner.lastState.costTotal.mean, 0);

		p = new Problems("Goal{ PosObject(packet) == A[10]; }");
		p.bn.activateCompareSamples();
		// Without that cost, the same deadline leaves no plan at all.
		assertNull(new NonCondPlannerOld().generatePlan(p.world, p.state, p.goal, new HeuristicHmax2(), new SuccessorsGenerator(), p.bn));
	}
}
