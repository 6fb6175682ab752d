/*
 * Builds a parsed planning problem for tests: the domain text becomes a World, then one parser
 * reads the objects, static facts, initial state and goal from their concatenated text. The
 * state's random variables are then set up against a Bayesian network. The constants describe a
 * robot, a packet and three locations A, B and C, and tests reuse or edit them. action() picks a
 * ground action of that world by its printed name.
 */
package renbefen.model;

import java.io.StringReader;

import renbefen.baynet.BayesianNetwork;
import renbefen.parser.DomainParser;
import renbefen.parser.ProblemParser;

/**
 * Test helper: parses a domain and a problem as the server does, with few samples.
 */
public class Problems
{
	/**
	 * Goto's mean duration is 1.2 times the distance, so going from A to B takes 12 on average;
	 * Load is uniform on 3 to 9 (mean 6), and Unload always takes 6.
	 */
	public static final String DOMAIN = "domain { types { Location, Object, Robot } "
		+ "world { predicate Link(Location,Location); numeric Distance(Location,Location); } "
		+ "state { function Location PosRobot(Robot); function Location PosObject(Object); function Object HasWhichObject(Robot); } "
		+ "action Goto(Robot r, Location orig, Location dest){ duration: normal 1.2*Distance(orig, dest) Distance(orig, dest)*0.1; "
		+ "conditions: @start: PosRobot(r) = orig; @start: Link(orig, dest); effects: @end: PosRobot(r) = dest; } "
		+ "action Load(Robot r, Location p, Object o){ duration: uniform 3 9; "
		+ "conditions: @overall: PosRobot(r) = p; @start: PosObject(o) = p; @start: HasWhichObject(r) = undefined; "
		+ "effects: @end: PosObject(o) = undefined; @end: HasWhichObject(r) = o; } "
		+ "action Unload(Robot r, Location p, Object o){ duration: constant 6; "
		+ "conditions: @overall: PosRobot(r) = p; @start: HasWhichObject(r) = o; @start: PosObject(o) = undefined; "
		+ "effects: @end: PosObject(o) = p; @end: HasWhichObject(r) = undefined; } }";

	public static final String OBJECTS = "Objects{ Location A, B, C; Object packet; Robot robot; }";
	/**
	 * Only A-B and B-C are linked, so C is reached through B. Each of these strings has a single
	 * closing brace, which tests use as the anchor for replace when they append facts.
	 */
	public static final String WORLD = "WorldState{ Link(A, B); Link(B, A); Link(B, C); Link(C, B); "
		+ "Distance(A, B) = 10; Distance(B, A) = 10; Distance(B, C) = 20; Distance(C, B) = 20; }";
	public static final String STATE = "CurrentState{ PosRobot(robot) = A; HasWhichObject(robot) = undefined; PosObject(packet) = B; }";

	public World world;
	public State state;
	public Goal goal;
	public BayesianNetwork bn = new BayesianNetwork();

	public Problems(String goalStr) throws Exception
	{
		this(DOMAIN, OBJECTS, WORLD, STATE, goalStr);
	}

	public Problems(String domain, String objects, String worldStr, String stateStr, String goalStr) throws Exception
	{
		// The four parser calls below read one stream, so they must run in the order in which
		// their texts were concatenated.
		ProblemParser p = new ProblemParser(new StringReader(objects + worldStr + stateStr + goalStr));
		world = new World(new DomainParser(new StringReader(domain)).Domain());
		p.Objects(world);
		p.WorldState(world);
		state = p.InitState(world);
		p.Goal(world);
		goal = p.goal;
		bn.nbSamples = 256;
		world.staticmodel.initRanVars(bn.getZero(), bn.getZero());
		state.initRanVars(bn.getZero(), bn.getZero());
	}

	public Action action(String fullname)
	{
		for (Object a : world.instancierActions(goal))
			if (a.toString().equals(fullname))
				return (Action)a;
		throw new IllegalArgumentException(fullname);
	}
}
