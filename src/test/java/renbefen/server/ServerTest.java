/*
 * Runs the planning server in a background thread and talks to it over a socket on port 12123,
 * sending one command line per reply line. The test checks planning, step-by-step execution, error
 * replies and replanning after a late completion.
 */
package renbefen.server;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.Test;

import renbefen.model.Problems;

public class ServerTest
{
	private PrintWriter out;
	private BufferedReader in;

	/**
	 * Assumes that every command gets exactly one reply line; an extra or missing line would shift
	 * all later checks.
	 */
	private String send(String cmd) throws Exception
	{
		out.println(cmd);
		return in.readLine();
	}

	private void sendProblem(String goal) throws Exception
	{
		assertEquals("ok", send("SetTime 0"));
		assertEquals("ok", send(Problems.DOMAIN));
		assertEquals("ok", send(Problems.OBJECTS));
		assertEquals("ok", send(Problems.WORLD));
		assertEquals("ok", send(Problems.STATE));
		assertEquals("ok", send(goal));
	}

	@Test
	public void plansAndHandsOutActionsOverASocket() throws Exception
	{
		Server server = new Server();
		server.determinist = true;
		Thread thread = new Thread(server);
		// The thread is a daemon, so the JVM can exit even though the server thread keeps running.
		thread.setDaemon(true);
		thread.start();
		new Session(server, null).parseDomain("<default>");
		try (Socket socket = new Socket("localhost", 12123))
		{
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			sendProblem("Goal{ PosObject(packet) == A[100]; }");
			assertEquals("Plan: 0:Goto(robot,A,B) 1:Load(robot,B,packet)<-[0] 2:Goto(robot,B,A)<-[1] 3:Unload(robot,A,packet)<-[1, 2]", send("RequestPlan"));
			String[] expected = { "Goto(robot,A,B)", "Load(robot,B,packet)", "Goto(robot,B,A)", "Unload(robot,A,packet)" };
			for (int i=0; i<expected.length; i++)
			{
				assertEquals(expected[i] + ";", send("RequestActions"));
				// Completing an action that is outside the plan is answered with Error.
				assertEquals("Error", send("Completed Goto(robot,C,B)"));
				// The clock advances to 10, 20, 30 and 40 before each completion.
				assertEquals("ok", send("SetTime " + (10 * i + 10)));
				assertEquals("OK", send("Completed " + expected[i]));
			}
			assertEquals("", send("RequestActions"));
			assertEquals("#Commande non reconnue : Hello", send("Hello"));
			assertEquals("error", send("Goal{ PosObject(nothing) == A; }"));
			// A character that no token matches answers error too, and the session goes on.
			assertEquals("error", send("Goal{ PosObject(packet) == A[100] % }"));
			assertEquals("error", send("domain <default>"));

			sendProblem("Goal{ PosObject(packet) == A[10]; }");
			assertEquals("failure", send("RequestActions"));

			// A late completion makes the plan left miss its deadline: the server replans and fails.
			sendProblem("Goal{ PosObject(packet) == A[100]; }");
			assertEquals("Goto(robot,A,B);", send("RequestActions"));
			// Only 5 remain before the deadline of 100, while Load, the return Goto and Unload
			// take 6 + 12 + 6 = 24 on average.
			assertEquals("ok", send("SetTime 95"));
			assertEquals("OK", send("Completed Goto(robot,A,B)"));
			assertEquals("failure", send("RequestActions"));
			send("quit");
		}
		finally
		{
			// Closing the listening socket in finally frees port 12123 even when an assertion
			// fails.
			server.serverSocket.close();
		}
	}
}
