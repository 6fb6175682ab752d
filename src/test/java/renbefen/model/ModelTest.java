/*
 * Tests the robot-and-packet model that Problems builds from a goal string. They cover the parsing
 * of actions, objects, static numerics and subgoal brackets, and action applicability. They also
 * check the effects on functions and valid times and the goal probability under deadlines and
 * aborts. Finally, a full plan from NonCondPlannerOld is handed out one action at a time.
 */
package renbefen.model;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;

import renbefen.baynet.RandomVariableCont;
import renbefen.parser.ParseException;
import renbefen.parser.ProblemParser;
import renbefen.planner.NonCondPlannerOld;
import renbefen.planner.Plan;

public class ModelTest
{
	@Test
	public void parsesTheDomainAndTheProblem() throws Exception
	{
		Problems p = new Problems("Goal{ PosRobot(robot) == C; PosObject(packet) == A[40]; PosRobot(robot) == B[5, 2]; PosObject(packet) == B[1, 2, 3]; }");
		assertEquals(List.of("Goto", "Load", "Unload"), List.copyOf(p.world.domain.actions.keySet()));
		assertEquals(3, p.world.getObjectCount(0));
		// One action per binding, as instancierActions enumerates them: 9 for Goto and 3 each for
		// Load and Unload.
		assertEquals(9 + 3 + 3, p.world.instancierActions(p.goal).size());
		assertEquals(20.0, p.world.staticmodel.numerics[0][p.world.staticmodel.getNumericOffset(0, new int[] {1, 2})], 0);
		assertEquals("N(24.0,2.0)", p.action("Goto(robot,B,C)").getDuration(p.world, null).toString());
		assertEquals("U(3.0,9.0)", p.action("Load(robot,B,packet)").getDuration(p.world, p.state).toString());
		assertEquals("PosRobot(robot)=A; PosObject(packet)=B; maxTime=" + p.bn.getZero(), p.state.toString());
		double inf = Double.POSITIVE_INFINITY;
		// A bracket gives the deadline, then the abort cost, then the abort deadline, and any
		// value left out is infinity. For example B[5, 2] means deadline 5 and abort cost 2.
		double[][] brackets = { {inf, inf, inf}, {40, inf, inf}, {5, 2, inf}, {1, 2, 3} };
		for (int i=0; i<4; i++)
		{
			SubGoal sg = p.goal.subgoals.get(i);
			assertArrayEquals(brackets[i], new double[] {sg.deadline, sg.abortCost, sg.abortDeadline}, 0);
		}
		ProblemParser bad = new ProblemParser(new StringReader("CurrentState{ PosRobot(robot) = Z; }"));
		// The parser shares the test's world, so looking up Z among its objects fails and raises a
		// ParseException.
		bad.world = p.world;
		try
		{
			bad.InitState(p.world);
			fail();
		}
		catch (ParseException e)
		{
			assertTrue(e.getMessage().contains("Unknown object Z"));
		}
	}

	@Test
	public void actionIsApplicableWhenEachConditionHolds() throws Exception
	{
		Problems p = new Problems("Goal{ }");
		assertTrue(p.action("Goto(robot,A,B)").isApplicable(p.world, p.state));
		assertFalse(p.action("Goto(robot,A,C)").isApplicable(p.world, p.state)); // no link
		assertFalse(p.action("Goto(robot,B,A)").isApplicable(p.world, p.state)); // not at B
		assertFalse(p.action("Load(robot,B,packet)").isApplicable(p.world, p.state));
		State atB = p.action("Goto(robot,A,B)").apply(p.world, p.state);
		assertTrue(p.action("Load(robot,B,packet)").isApplicable(p.world, atB));
		assertFalse(p.action("Unload(robot,B,packet)").isApplicable(p.world, atB));
	}

	@Test
	public void applySetsTheEndAndValidTimes() throws Exception
	{
		Problems p = new Problems("Goal{ }");
		Action go = p.action("Goto(robot,A,B)");
		RandomVariableCont end = go.getEndTime(p.world, p.state, p.bn);
		State s1 = (State)go.apply(p.world, p.state, p.bn);
		// The Goto end becomes the valid time of the robot's position, and in this first state
		// maxTime and costTotal are that same variable, with mean 12 from a zero start.
		assertSame(end, s1.validTimeFuncs[0][s1.getFunctionOffset(0, new int[] {0})]);
		assertEquals(12, end.mean, 0.3);
		assertSame(end, s1.maxTime);
		assertSame(s1.maxTime, s1.costTotal);
		assertSame(p.bn.getZero(), p.state.validTimeFuncs[0][0]);

		Action load = p.action("Load(robot,B,packet)");
		assertSame(end, load.getStartTime(p.world, s1, p.bn));
		State s2 = (State)load.apply(p.world, s1, p.bn);
		RandomVariableCont loadEnd = s2.validTimeFuncs[2][0];
		// Load starts at Goto's end and ends near 18. The packet's position becomes -1, the
		// no-object index that getObjectName shows as undefined, and function 2 of the robot
		// becomes object 0.
		assertEquals(18, loadEnd.mean, 0.5);
		// PosRobot is held by the @overall condition until the load ends.
		assertSame(loadEnd, s2.validTimeFuncs[0][0]);
		assertSame(loadEnd, s2.validTimeFuncs[1][0]);
		assertEquals(-1, s2.functions[1][0]);
		assertEquals(0, s2.functions[2][0]);
	}

	@Test
	public void goalProbabilityFollowsTheDeadline() throws Exception
	{
		Problems p = new Problems("Goal{ PosRobot(robot) == B[12]; }");
		p.goal.evaluate(p.state, p.bn);
		// The robot starts at A, so the goal at B fails in every sample, though the upper bound
		// from this state is still 1.
		assertEquals(0, p.goal.lastProbSuccess, 0);
		assertEquals(1, p.goal.evaluateUpBound(p.world, p.state, p.bn), 0);
		State s1 = (State)p.action("Goto(robot,A,B)").apply(p.world, p.state, p.bn);
		p.goal.evaluate(s1, p.bn);
		// Goto's end has mean 12, so about half of its samples meet deadline 12; at deadline 20
		// all 256 samples pass.
		assertEquals(0.5, p.goal.lastProbSuccess, 0.12);
		assertEquals(p.goal.lastProbSuccess, p.goal.evaluateUpBound(p.world, s1, p.bn), 0);
		p.goal.subgoals.get(0).deadline = 20;
		p.goal.evaluate(s1, p.bn);
		assertEquals(1, p.goal.lastProbSuccess, 0);
		assertEquals(256, p.goal.lastGoalTestSamples.length);
		// An aborted subgoal counts as met.
		State aborted = p.state.clone();
		aborted.abortedObjectives = new boolean[] {true};
		assertFalse(p.goal.isSatisfied(p.state));
		assertTrue(p.goal.isSatisfied(aborted));
		p.goal.evaluate(aborted, p.bn);
		assertEquals(1, p.goal.lastProbSuccess, 0);
	}

	@Test
	public void planHandsOutActionsInOrder() throws Exception
	{
		Problems p = new Problems("Goal{ PosObject(packet) == A[100]; }");
		p.bn.activateCompareSamples();
		NonCondPlannerOld planner = new NonCondPlannerOld();
		planner.alpha = planner.beta = 0.8;
		// alpha and beta are both 0.8, so the search stops at the same probability a plan needs in
		// order to be accepted.
		Plan plan = planner.generatePlan(p.world, p.state, p.goal, new HeuristicHmax2(), new SuccessorsGenerator(), p.bn);
		assertEquals("[Goto(robot,A,B), Load(robot,B,packet), Goto(robot,B,A), Unload(robot,A,packet)]", plan.getAsStartSequence().toString());
		assertTrue(planner.lastProbSuccPlan >= 0.8);
		for (int i=0; i<4; i++)
		{
			// Only action i is ready each round, and a repeated call hands out nothing; removing i
			// lets the next action start.
			assertEquals(List.of(i), plan.getActionsIndexesToStart());
			assertEquals(List.of(), plan.getActionsIndexesToStart());
			plan.removeAction(plan.getAction(i));
		}
		assertEquals("[]", plan.getAsStartSequence().toString());
	}
}
