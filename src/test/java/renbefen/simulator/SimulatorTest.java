/*
 * Drives the simulator in three ways: through its main entry with scripted console input and a
 * display socket, on a hand-built plan whose durations depend on state, and through the Executor
 * alone on a small partial order. The first test captures both the console output and everything
 * sent to the display, then keeps only the lines that record choices, replans and the end.
 */
package renbefen.simulator;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import renbefen.model.ExpObject;
import renbefen.model.OutputNumericDef;
import renbefen.model.Problems;
import renbefen.planner.AbstractAction;
import renbefen.planner.AbstractState;
import renbefen.planner.PlanExec;

public class SimulatorTest
{
	@Test
	public void scriptedRunThroughEventsDmActionsAndOffPlanActions() throws Exception
	{
		// event Tour, plan action, continue (DM Load), off-plan Goto back, then the plan to its end
		System.setIn(new ByteArrayInputStream("2\n1\n5\n1\n1\n2\n2\n".getBytes()));
		PrintStream stdout = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		List<String> display = new ArrayList<String>();
		// Port 0 takes any free port, which is handed to the simulator as its display port.
		try (ServerSocket listener = new ServerSocket(0))
		{
			// Collects each display line until the simulator closes the connection; any exception
			// simply ends collection, keeping what was already read.
			Thread reader = new Thread(() -> {
				try (Socket s = listener.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream())))
				{
					for (String line = in.readLine(); line != null; line = in.readLine())
						display.add(line);
				}
				catch (Exception e) {}
			});
			reader.start();
			// Standard output is redirected only after the reader has started, and it is restored
			// in finally so later tests print normally.
			System.setOut(new PrintStream(console));
			try
			{
				Simulator.main(new String[] {"examples/delivery.domain", "examples/delivery.problem", "" + listener.getLocalPort()});
			}
			finally
			{
				System.setOut(stdout);
			}
			reader.join(5000);
		}
		List<String> lines = new ArrayList<String>();
		for (String line : console.toString().split("\n"))
			if (line.matches("(You|System) : .*|Replan needed!|Simulation End"))
				lines.add(line);
		assertEquals(List.of("You : Goto(robot,A,B)", "You : Goto(robot,B,A)", "Replan needed!",
			"You : Goto(robot,A,B)", "System : Load(robot,B,box)", "You : Goto(robot,B,A)", "Replan needed!",
			"You : Goto(robot,A,B)", "You : Goto(robot,B,C)", "You : Unload(robot,C,box)", "Simulation End"), lines);
		// Display messages separate their fields with "@", and the first message offers the menu
		// of choices.
		assertEquals("listaction@1: Goto(robot,A,B)@2: Tour(robot,A,B)@3: continue...", display.get(0));
		assertEquals("executed@System : Load(robot,B,box)", display.get(6));
		assertEquals("end", display.get(display.size() - 1));
	}

	@Test
	public void durationIsTakenFromTheStateWhenTheActionStarts() throws Exception
	{
		// Load adds 2.5 to Loads(robot, B); Unload then lasts Loads(robot, B). Without links the
		// robot cannot move, so the DM's actions start without a menu.
		String domain = Problems.DOMAIN.replace("function Object HasWhichObject(Robot); }",
			"function Object HasWhichObject(Robot); numeric Loads(Robot, Location); }")
			.replace("action Load(", "dm action Load(").replace("action Unload(", "dm action Unload(")
			.replace("duration: constant 6;", "duration: constant Loads(r, p);");
		Problems p = new Problems(domain, Problems.OBJECTS, "WorldState{ }",
			"CurrentState{ PosRobot(robot) = B; HasWhichObject(robot) = undefined; PosObject(packet) = B; }", "Goal{ }");
		ArrayList<ExpObject> objects = new ArrayList<ExpObject>(List.of(new ExpObject(0, 2), new ExpObject(1, 0)));
		p.world.domain.actions.get("Load").effects.add(new OutputNumericDef(p.world.domain, 0, objects, "+2.5").generateEffectDef("loads"));
		// The first node is the starting state, and each later node carries one action. Order
		// indices count those actions from 0, so addOrder(0, 1) makes Unload wait for Load.
		List<AbstractState> nodes = new ArrayList<AbstractState>(List.of(p.state));
		for (String name : new String[] {"Load(robot,B,packet)", "Unload(robot,B,packet)"})
		{
			AbstractState node = p.state.clone();
			node.lastaction = p.action(name);
			nodes.add(node);
		}
		PlanExec plan = new PlanExec(nodes);
		plan.addOrder(0, 1);
		Simulator simulator = new Simulator(p.world, p.state, new Executor(plan), p.bn, null);
		simulator.mode = Simulator.Mode.ModeMeam;
		assertNull(simulator.run());
		// Load takes 6 and adds 2.5 to Loads(robot, B); Unload's duration is read from the state
		// when it starts, so it lasts 2.5 and the run ends at 8.5.
		assertEquals(6 + 2.5, simulator.getTime(), 1e-9);
	}

	@Test
	public void executorStartsAnActionOnceItsPredecessorsFinish() throws Exception
	{
		Problems p = new Problems("Goal{ }");
		List<AbstractState> nodes = new ArrayList<AbstractState>();
		nodes.add(p.state);
		for (String name : new String[] {"Goto(robot,A,B)", "Goto(robot,B,C)", "Load(robot,B,packet)"})
		{
			AbstractState node = p.state.clone();
			node.lastaction = p.action(name);
			nodes.add(node);
		}
		PlanExec plan = new PlanExec(nodes);
		// Load waits for both Gotos, which have no order between themselves.
		plan.addOrder(0, 2);
		plan.addOrder(1, 2);
		AbstractAction a0 = plan.getAction(0), a1 = plan.getAction(1), a2 = plan.getAction(2);
		Executor executor = new Executor(plan);
		assertEquals(List.of(a0, a1), executor.getActionsToStartAndRunning());
		executor.notifyActionFinished(a1);
		// The list holds the actions still running as well as those ready to start, so a0 stays in
		// it until it finishes.
		assertEquals(List.of(a0), executor.getActionsToStartAndRunning());
		executor.notifyActionFinished(a0);
		assertEquals(List.of(a2), executor.getActionsToStartAndRunning());
		assertFalse(executor.isFinished());
		executor.notifyActionFinished(a2);
		assertTrue(executor.isFinished());
		// Once all actions are done, nothing is left to start.
		assertEquals(List.of(), executor.getActionsToStartAndRunning());
	}
}
