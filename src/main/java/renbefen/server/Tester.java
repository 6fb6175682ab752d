/*
 * Drives a planner over a local socket to compare three duration models for a robot delivery
 * domain by simulation. The constructor does all the work. It builds the world description from a
 * table of distances, then, for each of 200 iterations, runs the normal, optimist and pessimist
 * domains in turn; each run resets the clock and sends the domain, objects, world, state and goal.
 * next() then asks for actions until the plan ends, samples each action's duration with
 * actionTime(), advances the server clock and reports completion, counting uses of the CF, CB and
 * BA segments. Finally it divides each model's summed cost by its success count and prints a
 * table.
 */
package renbefen.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;

import stats.NormalDistribution;
import stats.UniformDistribution;

public class Tester {

	/**
	 * Building a Tester runs the whole experiment, because the connection, every run and the
	 * printed table all happen inside the constructor.
	 */
	public static void main(String[] args) throws IOException {

		new Tester();
	}

	/**
	 * The socket, writer and reader are opened once in the constructor and reused for every run
	 * and every model.
	 */
	private Socket socket;
	private PrintWriter out;
	private BufferedReader in;

	/**
	 * Goto duration expressions that are spliced into the three domain strings. The normal one
	 * uses factors 1.2 and 0.4, the same values as TPS and VPS, which drive the simulated
	 * durations.
	 */
	private String distNormal = "normal 1.2*Distance(orig, dest) Distance(orig, dest)*0.4";
	private String distOptimist = "constant 1*Distance(orig, dest)";
	private String distPessimist = "constant 1.5*Distance(orig, dest)";

	/**
	 * The three domains differ only in their Goto duration and in Load/Unload durations: uniform 3
	 * 9 here, constant 6 in the other two.
	 */
	private String domainStrNormal = "domain { types { Location, Object, Robot } world { predicate Link(Location,Location); numeric Distance(Location,Location); } state { function Location PosRobot(Robot); function Location PosObject(Object); function Object HasWhichObject(Robot); } action Goto(Robot r, Location orig, Location dest){ duration: "
			+ distNormal
			+ "; conditions: @start: PosRobot(r) = orig; @start: Link(orig, dest); effects: @end: PosRobot(r) = dest; } action Load(Robot r, Location p, Object o){ duration: uniform 3 9; conditions: @overall: PosRobot(r) = p; @start: PosObject(o) = p; @start: HasWhichObject(r) = undefined; effects: @end: PosObject(o) = undefined; @end: HasWhichObject(r) = o; } action Unload(Robot r, Location p, Object o){ duration: uniform 3 9; conditions: @overall: PosRobot(r) = p; @start: HasWhichObject(r) = o; @start: PosObject(o) = undefined; effects: @end: PosObject(o) = p; @end: HasWhichObject(r) = undefined; }}";
	private String domainStrOptimist = "domain { types { Location, Object, Robot } world { predicate Link(Location,Location); numeric Distance(Location,Location); } state { function Location PosRobot(Robot); function Location PosObject(Object); function Object HasWhichObject(Robot); } action Goto(Robot r, Location orig, Location dest){ duration: "
			+ distOptimist
			+ "; conditions: @start: PosRobot(r) = orig; @start: Link(orig, dest); effects: @end: PosRobot(r) = dest; } action Load(Robot r, Location p, Object o){ duration: constant 6 ; conditions: @overall: PosRobot(r) = p; @start: PosObject(o) = p; @start: HasWhichObject(r) = undefined; effects: @end: PosObject(o) = undefined; @end: HasWhichObject(r) = o; } action Unload(Robot r, Location p, Object o){ duration: constant 6 ; conditions: @overall: PosRobot(r) = p; @start: HasWhichObject(r) = o; @start: PosObject(o) = undefined; effects: @end: PosObject(o) = p; @end: HasWhichObject(r) = undefined; }}";
	private String domainStrPessimist = "domain { types { Location, Object, Robot } world { predicate Link(Location,Location); numeric Distance(Location,Location); } state { function Location PosRobot(Robot); function Location PosObject(Object); function Object HasWhichObject(Robot); } action Goto(Robot r, Location orig, Location dest){ duration: "
			+ distPessimist
			+ "; conditions: @start: PosRobot(r) = orig; @start: Link(orig, dest); effects: @end: PosRobot(r) = dest; } action Load(Robot r, Location p, Object o){ duration: constant 6 ; conditions: @overall: PosRobot(r) = p; @start: PosObject(o) = p; @start: HasWhichObject(r) = undefined; effects: @end: PosObject(o) = undefined; @end: HasWhichObject(r) = o; } action Unload(Robot r, Location p, Object o){ duration: constant 6 ; conditions: @overall: PosRobot(r) = p; @start: HasWhichObject(r) = o; @start: PosObject(o) = undefined; effects: @end: PosObject(o) = p; @end: HasWhichObject(r) = undefined; }}";

	private String objectsStr = "Objects{ Location A, B, C, D, E, F, G, H, I, J; Object packet1, packet2, packet3; Robot robot; }";

	/**
	 * Filled in by the constructor from distancesMap, since it is derived from the distance table
	 * rather than written by hand.
	 */
	private String worldStr = null; // Initialise plus tard.

	private String stateStr = "CurrentState{ PosRobot(robot)=I; HasWhichObject(robot)=undefined; PosObject(packet1)=C; PosObject(packet2)=B; }";

	/**
	 * Only packet1 and packet2 have goals; packet3 is declared in objectsStr but has no position
	 * in stateStr.
	 */
	private String goalStr = "Goal{ PosObject(packet1)==F; PosObject(packet2)==A[124];}";

	/**
	 * Simulated clock for the current run, summed from sampled action durations and sent to the
	 * server after each action.
	 */
	private double time = 0;
	/**
	 * Sum of the lengths of the Goto segments taken in the current run; reset to 0 before each
	 * run.
	 */
	private int distance = 0;
	// Localisation des objets déchargés.
	private TreeMap<String, String> localisationsObjects = new TreeMap<>();
	// Distances.
	private TreeMap<String, Double> distancesMap = new TreeMap<>();

	/**
	 * One counter map per model name, holding CF, CB and BA segment counts, Succes and Cout.
	 */
	private TreeMap<String, TreeMap<String, Double>> results = new TreeMap<>();

	/**
	 * Field initializers, including TPS, VPS and dureeLoadUnLoad declared further down, run before
	 * this body, so they are set before the runs below use them.
	 */
	public Tester() throws IOException {

		// Initialiser la carte et sa
		// représentation.
		distancesMap.put("AB", 22.0);
		distancesMap.put("BA", 22.0);
		distancesMap.put("AD", 21.0);
		distancesMap.put("DA", 21.0);
		distancesMap.put("BC", 4.0);
		distancesMap.put("CB", 4.0);
		distancesMap.put("CD", 8.0);
		distancesMap.put("DC", 8.0);
		distancesMap.put("CF", 12.0);
		distancesMap.put("FC", 12.0);
		distancesMap.put("DE", 9.0);
		distancesMap.put("ED", 9.0);
		distancesMap.put("CE", 15.0);
		distancesMap.put("EC", 15.0);
		distancesMap.put("CG", 15.0);
		distancesMap.put("GC", 15.0);
		distancesMap.put("GE", 10.0);
		distancesMap.put("EG", 10.0);
		distancesMap.put("EJ", 30.0);
		distancesMap.put("JE", 30.0);
		distancesMap.put("IJ", 28.0);
		distancesMap.put("JI", 28.0);
		distancesMap.put("EI", 21.0);
		distancesMap.put("IE", 21.0);
		distancesMap.put("HI", 18.0);
		distancesMap.put("IH", 18.0);
		distancesMap.put("GH", 22.0);
		distancesMap.put("HG", 22.0);

		worldStr = "WorldState{";
		// Keys are two one-letter names, e.g. AB gives a=A and b=B. Because the map already holds
		// both orders, each Link and Distance fact ends up written twice. Double values print with
		// a decimal point, e.g. 22.0.
		for (Map.Entry<String, Double> entry : distancesMap.entrySet()) {
			String a = entry.getKey().substring(0, 1);
			String b = entry.getKey().substring(1, 2);
			worldStr += "Link(" + a + ", " + b + "); ";
			worldStr += "Link(" + b + ", " + a + "); ";
			worldStr += "Distance(" + a + ", " + b + ") = " + entry.getValue()
					+ ";";
			worldStr += "Distance(" + b + ", " + a + ") = " + entry.getValue()
					+ ";";
		}
		worldStr += "}";

		// Initialiser les results.
		results.put("normal", new TreeMap<String, Double>());
		results.put("optimist", new TreeMap<String, Double>());
		results.put("pessimist", new TreeMap<String, Double>());
		// Every counter starts at 0.0 so that the later get(...) + 1 calls never meet a missing
		// key.
		for (TreeMap<String, Double> t : results.values()) {
			t.put("CF", 0.0);
			t.put("CB", 0.0);
			t.put("BA", 0.0);
			t.put("Succes", 0.0);
			t.put("Cout", 0.0);
		}

		// Connexion au client java
		socket = new Socket("127.0.0.1", 12123);
		// Autoflush makes each println reach the server at once, which send() needs because it
		// blocks waiting for the reply.
		out = new PrintWriter(socket.getOutputStream(), true);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		
		
		
		
		
		
		// Each iteration runs all three models once, so each model gets 200 runs with the same
		// start state and goal.
		int nbRuns = 200;
		
		for (int i = 0; i < nbRuns; i++) {
			System.out.println("i=" + (i + 1) + "/" + nbRuns + " ...");

			// test normal
			System.out.println("** Testing Normal**");
			// Per-run state is cleared, and the server clock is set back to 0 before the problem
			// is sent. The replies to these sends are read and discarded so that each later
			// command is matched with its own reply.
			this.distance = 0;
			this.time = 0;
			localisationsObjects.clear();
			send("SetTime 0");
			send(this.domainStrNormal);
			send(this.objectsStr);
			send(this.worldStr);
			send(this.stateStr);
			send(this.goalStr);
			// next() does all the work of one step; the loop ends on an empty reply (success) or
			// on failure.
			while (this.next(results.get("normal"))) {
			}
			System.out.println("time=" + this.time);

			// test optimist
			System.out.println("** Testing Optimist**");
			this.distance = 0;
			this.time = 0;
			localisationsObjects.clear();
			send("SetTime 0");
			send(this.domainStrOptimist);
			send(this.objectsStr);
			send(this.worldStr);
			send(this.stateStr);
			send(this.goalStr);
			while (this.next(results.get("optimist"))) {
			}
			System.out.println("time=" + this.time);

			// test pessimist
			System.out.println("** Testing Pessimist**");
			this.distance = 0;
			this.time = 0;
			localisationsObjects.clear();
			send("SetTime 0");
			send(this.domainStrPessimist);
			send(this.objectsStr);
			send(this.worldStr);
			send(this.stateStr);
			send(this.goalStr);
			while (this.next(results.get("pessimist"))) {
			}
			System.out.println("time=" + this.time);
		}

		// Turns the summed cost into an average over successful runs only. If a model never
		// succeeded, this is 0.0/0.0, which gives NaN.
		results.get("normal").put("Cout",
				results.get("normal").get("Cout")
						/ results.get("normal").get("Succes"));
		
		results.get("optimist").put("Cout",
				results.get("optimist").get("Cout")
						/ results.get("optimist").get("Succes"));
		
		results.get("pessimist").put("Cout",
				results.get("pessimist").get("Cout")
						/ results.get("pessimist").get("Succes"));

		// Rows are printed optimist, pessimist, normal, with columns in the header's order.
		System.out.print("\tCF\tCB\tBA\tSuccÃ¨s\tCoÃ»t\n");
		
		System.out.print("Opti\t");
		
		System.out.print(results.get("optimist").get("CF") + "\t");
		System.out.print(results.get("optimist").get("CB") + "\t");
		System.out.print(results.get("optimist").get("BA") + "\t");
		System.out.print(results.get("optimist").get("Succes") + "\t");
		System.out.print(results.get("optimist").get("Cout") + "\n");
		
		System.out.print("Pessi\t");
		
		System.out.print(results.get("pessimist").get("CF") + "\t");
		System.out.print(results.get("pessimist").get("CB") + "\t");
		System.out.print(results.get("pessimist").get("BA") + "\t");
		System.out.print(results.get("pessimist").get("Succes") + "\t");
		System.out.print(results.get("pessimist").get("Cout") + "\n");
		
		System.out.print("Normal\t");
		
		System.out.print(results.get("normal").get("CF") + "\t");
		System.out.print(results.get("normal").get("CB") + "\t");
		System.out.print(results.get("normal").get("BA") + "\t");
		System.out.print(results.get("normal").get("Succes") + "\t");
		System.out.print(results.get("normal").get("Cout") + "\n");
	}



	/**
	 * Runs one step of the plan. It returns false when the run is over and true while more actions
	 * may follow. An empty reply counts as success and adds the elapsed time to Cout; "failure"
	 * ends the run without touching any counter.
	 */
	private boolean next(TreeMap<String, Double> results) throws IOException {

		String actionStr = send("RequestActions");
		System.out.println(">> " + actionStr);

		if (actionStr.isEmpty()) {
			// etat final atteint si ActionString vide.
			System.out
					.println("Localisation objets:" + localisationsObjects);
			// Sauver les coûts.
			results.put("Succes", results.get("Succes") + 1);
			// The cost is truncated to an int, e.g. a time of 57.8 adds 57.
			results.put("Cout", results.get("Cout") + (int) this.time);
			return false;
		}

		if (actionStr.equals("failure")) {
			// Action échoué.
			System.out.println("failure");
			return false;
		}

		// Forcer l'ecoulement du temps.
		time += this.actionTime(actionStr);
		// The clock is advanced by the sampled duration before Completed is sent, so the server
		// sees the action end at the new time. The Completed line drops the last character of the
		// action string.
		send("SetTime " + this.time);

		// retour du Client: "ack".
		send("Completed " + actionStr.substring(0, actionStr.length() - 1));

		// Traiter la premiere action du plan.
		if (actionStr.startsWith("Goto")) {
			// CF and FC, and likewise the other pairs, add to the same counter, so the counts
			// ignore the direction of travel.
			String seg = segmentWithGoto(actionStr);
			if (seg.equals("CF") || seg.equals("FC")) {
				results.put("CF", results.get("CF") + 1);
			}
			if (seg.equals("CB") || seg.equals("BC")) {
				results.put("CB", results.get("CB") + 1);
			}
			if (seg.equals("BA") || seg.equals("AB")) {
				results.put("BA", results.get("BA") + 1);
			}
			// Throws if the segment is not in distancesMap, since the null Double would be
			// unboxed.
			this.distance += distancesMap.get(seg);

		}

		return true;
	}


	// Uniform 3 9.
	private UniformDistribution dureeLoadUnLoad = new UniformDistribution(3, 9);

	/**
	 * Calcule la durée de l'action passée en paramètre.
	 * 
	 * @param actionStr
	 *            L'action sous forme de chaîne de caractère.
	 */
	private double actionTime(final String actionStr) {
		final double d;

		if (actionStr.startsWith("Goto")) {
			// increment time with distance normal
			d = this.distancesMap.get(segmentWithGoto(actionStr));

			// The mean is 1.2 times the distance and the second parameter is 0.4 times it, e.g. a
			// distance of 22 gives 26.4 and 8.8. A new distribution is built for each Goto because
			// both values depend on the segment.
			final NormalDistribution dureeGoto = new NormalDistribution(this.TPS
					* d, this.VPS * d);

			return dureeGoto.sample();
		} else if (actionStr.startsWith("Load")) {
			// Load and Unload share one uniform(3, 9) sampler, matching the normal domain's
			// uniform 3 9, whatever model the planner was given.
			return dureeLoadUnLoad.sample();
		} else if (actionStr.startsWith("Unload")) {
			// Lire les paramètres de l'action de déchargement.
			final String[] params = actionStr.substring(
					actionStr.indexOf('(') + 1, actionStr.lastIndexOf(')'))
					.split(",");
			// The parameters are read between the first '(' and the last ')' and split on commas,
			// so an Unload needs at least three of them or indexing throws. The object's location
			// is recorded for the end-of-run report.
			final String r = params[0].trim();
			final String l = params[1].trim();
			final String o = params[2].trim();

			// sauvegarder la localisation.
			this.localisationsObjects.put(o, l);

			// Retourner une durée.
			return dureeLoadUnLoad.sample();
		} else {
			// Any action that is not Goto, Load or Unload stops the whole experiment with an
			// exception.
			throw new RuntimeException("Action " + actionStr + " inconnue!");
		}
	}



	private double TPS = 1.2;
	private double VPS = 0.4;

	/**
	 * Writes one command line, then blocks until the server sends back one line.
	 */
	private String send(final String cmd) throws IOException {
		out.println(cmd);
		return in.readLine();
	}

	/**
	 * Retourne la chaîne de caractère contenant le nom des noeuds si l'action
	 * Goto passée en paramètre.
	 * 
	 * @param gotoStr
	 *            L'action Goto sous forme de chaîne de caractère.
	 * @return La chaîne de caractère {@link String} contenant le nom des noeuds
	 *         si l'action Goto passée en paramètre.
	 */
	private String segmentWithGoto(final String gotoStr) {
		// Splits on parentheses, commas and semicolons, e.g. Goto(robot,I,H); gives Goto, robot,
		// I, H, so the result is IH. Any spaces around the arguments would be kept in the key.
		final String[] tokens = gotoStr.split("[\\(\\),;]");

		return "" + tokens[2] + tokens[3];
	}



}
