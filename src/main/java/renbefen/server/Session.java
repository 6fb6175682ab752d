/*
 * Serves one client connection, reading newline-terminated text commands and answering most of
 * them with a single line. The client builds the planning problem in steps: a domain, then Objects
 * (which creates the world), WorldState (which creates the Bayesian network), SetTime and
 * CurrentState, then Goal, which runs the planner; each step reads fields the earlier ones set.
 * Afterwards RequestActions hands out actions to start and records them in runningActions.
 * Completed reports close them, recheck the plan and trigger replanning when its success
 * probability drops below the threshold.
 */
package renbefen.server;

import renbefen.baynet.BayesianNetwork;
import renbefen.baynet.RandomVariableCont;
import renbefen.baynet.RandomVariableContRoot;
import renbefen.model.Domain;
import renbefen.model.Goal;
import renbefen.model.HeuristicHmax2;
import renbefen.model.State;
import renbefen.model.SuccessorsGenerator;
import renbefen.model.World;
import renbefen.parser.DomainParser;
import renbefen.parser.ProblemParser;
import renbefen.planner.AbstractAction;
import renbefen.planner.AbstractHeuristic;
import renbefen.planner.AbstractState;
import renbefen.planner.NonCondPlannerOld;
import renbefen.planner.Plan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import stats.ConstantDistribution;

/**
 * A connected client can:
 *	- Send the domain, world, state and goal for planning
 *	- Notify completed actions
 *	- Ask for actions from the server-side planner
 *
 */
public class Session implements Runnable {

	/**
	 * The owning server, told on disconnect so it can drop this session from its list.
	 */
	private final Server server;
	protected Socket socket;

	/**
	 * Created at the start of run; processCommand writes to out and needs it set.
	 */
	private PrintWriter out;
	private BufferedReader in;

	// Content provided by the Server, such as plans, for the client

	private Domain domain;
	private World world;

	/**
	 * Set by SetTime; parseCurrentState and Completed turn it into constant time variables named
	 * "t_" plus the value.
	 */
	public double currentTime;

	private State currentState;
	/**
	 * Starts as an empty Plan, so RequestPlan before any Goal still has a plan object to send.
	 */
	private Plan currentPlan = new Plan(); // Plan currently performed, that we can follow or reject
	private Goal goal;
	private BayesianNetwork bayesianNetwork;

	private boolean determinist;
	/**
	 * Set by replan when the planner returns null; RequestActions then appends "failure".
	 */
	private boolean noPlan; // Tell if a plan exists for the current world



	public Session(Server serv, Socket sock) {
		this.server = serv;
		this.socket = sock;
		determinist =false;
	}

	/**
	 * Used when the server runs with -d; in that mode parseWorld and replan set the Bayesian
	 * network to one sample.
	 */
	public Session(Server serv, Socket sock, boolean determinist) {
		this.server = serv;
		this.socket = sock;
		this.determinist=determinist;
	}


	public void parseDomain(String domainStr) throws Exception {
		// The built-in text is used for null, empty or "<default>" input; anything else is passed
		// on unchanged.
		if( domainStr == null || domainStr.isEmpty() || domainStr.equals("<default>") ) {
			// Domain par défaut
			domainStr = "domain { "
			+"types { Location, Object, Robot } "
				+"world { "
				+"predicate Link(Location,Location); numeric Distance(Location,Location); "
				+"} "
				+"state { function Location PosRobot(Robot); function Location PosObject(Object); function Object HasWhichObject(Robot); } "

				
				+"action Goto(Robot r, Location orig, Location dest){ "
				+"duration: normal 1.2*Distance(orig, dest) Distance(orig, dest)*0.1; "
			+"conditions: @start: PosRobot(r) = orig; @start: Link(orig, dest); "
				+"effects: @end: PosRobot(r) = dest; " 
				+"} "

				+"action Load(Robot r, Location p, Object o){ "
				+"duration: uniform 30 90; "
					+"conditions: @overall: PosRobot(r) = p; @start: PosObject(o) = p; @start: HasWhichObject(r) = undefined; "
				+"effects: @end: PosObject(o) = undefined; @end: HasWhichObject(r) = o; "
				+"} "

			+"action Unload(Robot r, Location p, Object o){ "
				+"duration: uniform 30 90; "
					+"conditions: @overall: PosRobot(r) = p; @start: HasWhichObject(r) = o; @start: PosObject(o) = undefined; "
					+"effects: @end: PosObject(o) = p; @end: HasWhichObject(r) = undefined; "
				+"}"    

				+"}";
		}

		// The string is tried first as a file path and otherwise parsed as domain text, so text
		// that names an existing file is read from disk instead.
		File domainfile = new File(domainStr);
		Reader reader;
		// Relative paths are opened only when they resolve inside the working directory; any other
		// string is parsed literally.
		if (domainfile.exists() && (domainfile.isAbsolute() || isInsideWorkingDirectory(domainfile))) {
			reader = new FileReader(domainfile);
		}else{
			reader = new StringReader(domainStr);
		}

		DomainParser dparser = new DomainParser(reader);
		try {
			domain = dparser.Domain();
		} finally {
			reader.close();
		}
	}

	// Relative domain paths are resolved against the working directory and must stay inside it
	private static boolean isInsideWorkingDirectory(File file) throws IOException {
		// Canonical forms resolve ".", ".." and symbolic links first, and Path.startsWith compares
		// whole name elements, so with base /srv/app the target /srv/app2/d is rejected.
		File base = new File("").getCanonicalFile();
		File target = file.getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}

    @Override
	public void run() {
		try {
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			String command;

			// The loop ends when the client closes its side, making readLine return null, or after
			// quit closes the socket.
			while (!socket.isClosed()) {
				command = in.readLine();
				if (command == null) {
					break;
				}

				processCommand(command);
			}
		} catch (IOException e) {

			e.printStackTrace();

		} finally {
			// In the finally block, so the session leaves the server's list however the loop ends,
			// including on an I/O error.
			server.removeClient(this);
			try {
				// Closing a socket that quit already closed has no effect; a failure here is
				// ignored.
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	// Main entry for input commands.
	public void processCommand(String cmd) {
		System.out.println(" ");
		System.out.println("\u001B[36m"+ this +": \u001B[1m\u001B[36m" + cmd+"\u001B[0m");
		try{

			// Request a new plan, before or during simulation
			if( cmd.equals("RequestPlan") ) {
				System.out.println("Requesting plan. Sending back current plan ...");
				out.println( currentPlan );

			// The server-side planner choose which actions to send to an agent
			} else if( cmd.equals("RequestActions") ) {
				// For each action to start, its text plus ";" is written, its end-time variable is
				// computed on the state before it, and currentState then advances past it, so all
				// started actions share one reply line.
				for( int actionindex : currentPlan.getActionsIndexesToStart() ) {
					AbstractAction a = currentPlan.getAction(actionindex);
					out.print(a + ";");
					RandomVariableCont endtime = a.getEndTime(world, currentState, bayesianNetwork);
					currentState = (State) a.apply(world, currentState, bayesianNetwork);
					// Kept until a Completed report with the same text arrives.
					runningActions.put(a, endtime);
				}
				if( noPlan == true ) out.print("failure");
				out.println();

			// Send the information about the world, at beginning of the simulation
			} else if( cmd.startsWith("domain") ) {
				// The command line itself, beginning with "domain", is the domain text or path
				// given to parseDomain.
				parseDomain(cmd);
				out.println("ok");

		    } else if( cmd.startsWith("Objects")) {
				parseObjects(cmd);
				out.println("ok");

			} else if( cmd.startsWith("WorldState")) {
				parseWorld(cmd);
				out.println("ok");

			} else if( cmd.startsWith("CurrentState")) {
				parseCurrentState(cmd);
				out.println("ok");

			// A goal is normally received only once, but it can be updated in exec
			} else if( cmd.startsWith("Goal")) {
				parseGoal(cmd);
				out.println("ok");

			} else if( cmd.startsWith("SetTime")) {
				// Reads everything after the first space: "SetTime 12.5" gives 12.5. With no space
				// indexOf is -1, the whole line is parsed, and the NumberFormatException becomes
				// an "error" reply.
				setTime(Double.parseDouble( cmd.substring(cmd.indexOf(' ')+1) ));
				out.println("ok");

			} else if( cmd.startsWith("Completed")) {

				String completedAction = cmd.substring(cmd.indexOf(' ')+1);
				// Size before the search: a match removes exactly one entry, so with 3 running
				// actions a match leaves 2 and gives "OK", while an unknown action leaves 3 and
				// gives "Error".
				int nbRunningActions = runningActions.size();
				// Removing from the map while iterating works only because the loop stops right
				// after; another iteration step would throw ConcurrentModificationException.
				for (Map.Entry<AbstractAction, RandomVariableCont> entry : runningActions.entrySet()) {
					AbstractAction a = entry.getKey();
					if( completedAction.equals(a.toString()) ){
						RandomVariableCont rvendtime = entry.getValue();
						// The estimated end time is replaced by the actual current time
						RandomVariableCont realendtime = (RandomVariableCont) bayesianNetwork.add(new RandomVariableContRoot("t_"+currentTime, new ConstantDistribution(currentTime)));
						// The state's estimated end-time variable is swapped for the fixed one
						// before validateCurrentPlan samples the remaining plan.
						currentState.replaceRandomVariable(rvendtime, realendtime);
						currentPlan.removeAction(a);
						runningActions.remove(a);
						validateCurrentPlan();
						break;
					}
				}
				if ( runningActions.size() != nbRunningActions-1 ){
					System.err.println("Erreur potentielle : " + cmd);
					out.println("Error");
				}else{
					out.println("OK");
				}

			} else if( cmd.startsWith("Status")) {
				// Action status report: parsed but not used, no reply is sent
				String actionStr = cmd.split("[{}]")[1];
				String[] split = actionStr.split("[@|]");
				String action = split[0];
				double start = Double.parseDouble(split[1]);
				double end = Double.parseDouble(split[2]);

			} else if( cmd.equals("quit") || cmd.equals("exit") ) {
				// Closing the socket ends run's loop at its next check; no reply is sent.
				socket.close();

			} else {
				System.err.println("Commande non reconnue : " + cmd);
				out.println("#Commande non reconnue : " + cmd);
			}

		} catch(Exception ex) {
			// Any failure in a command, including a parse error or a command sent before the
			// fields it reads exist, is logged and answered with "error"; the session stays open.
			Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
			out.println("error");
		}
    }


	@Override
	public String toString() {
		// Used as the session label in the server and command logs.
		return " (" + socket.getInetAddress() + ":" + socket.getPort() + ")";
	}


	// Parser for Objects
	private void parseObjects(String objectsStr) throws Exception {
		System.out.print("Parsing objects ...");
		ProblemParser pparser = new ProblemParser( new StringReader(objectsStr));
		// A new World replaces any previous one and a fresh Goal is built for it, so Objects
		// starts the problem over and needs the domain parsed first.
		pparser.world = world = new World(domain);
		pparser.Objects(world);
		goal = new Goal(world);
        System.out.println("\r" + "Parsing objects ... Done.");
	}

	// Parser for the static world (predicates, numerical dependencies)
	private void parseWorld(String stateStr) throws Exception {
		ProblemParser pparser = new ProblemParser( new StringReader(stateStr));
		pparser.world = world;
		System.out.print("Parsing world ...   ");
		pparser.WorldState(world);
		// WorldState must come before CurrentState, which adds its start time to this network.
		bayesianNetwork = new BayesianNetwork();
		bayesianNetwork.compareSamples = false;
		if( determinist ) bayesianNetwork.nbSamples = 1;
		// Deterministic time 0
		world.staticmodel.initRanVars(bayesianNetwork.getZero(), bayesianNetwork.getZero());
		System.out.println("\r" + "Parsing world ... Done.");
	}

	// Parser for the current state
	private void parseCurrentState(String stateStr) throws Exception {
		ProblemParser pparser = new ProblemParser( new StringReader(stateStr));
		pparser.world = world;
		System.out.print("Parsing current state ...   ");
		currentState = pparser.InitState(world);
		// Start time comes from the last SetTime, or 0 if none was sent; for 5.0 the variable is
		// named "t_5.0".
		RandomVariableCont t0 = new RandomVariableContRoot("t_"+this.currentTime, new ConstantDistribution(this.currentTime));
		// The variable returned by add is the one used afterwards.
		t0 = (RandomVariableCont) bayesianNetwork.add(t0); // add to bayesian network
		currentState.initRanVars(t0, bayesianNetwork.getZero());

		System.out.println("\r" + "Parsing initial state ... Done.");
	}

	// Parser for a new goal expression
	private void parseGoal(String goalStr) throws Exception {
		System.out.print("Parsing goal ...");
		ProblemParser pparser = new ProblemParser( new StringReader(goalStr));
		pparser.world = world;
		pparser.Goal(world);
        System.out.println("\r" + "Parsing goal ... Done.");
		// Setting the goal replans at once, so Goal needs a current state and a Bayesian network
		// already parsed.
		setGoal(pparser.goal);
	}

	// Update new goal and launch immediately the planner
	public void setGoal(Goal newGoal) {
		System.out.println("Setting new goal as current goal.");
		goal = newGoal;
		replan();
	}

	/**
	 * Only stores the time; it takes effect when CurrentState or Completed next creates a time
	 * variable.
	 */
	public void setTime(double time) {
		System.out.println("Setting current time : " + time);
		currentTime = time;
	}

	// Run the planner for a new plan
	private double ProbabilitySuccessThreshold = 0.8;
	public void replan() {
		System.out.println("Replanning ...");
		System.out.println("  ----------" + "\u001B[34m");
		NonCondPlannerOld planner = new NonCondPlannerOld();
		planner.alpha = ProbabilitySuccessThreshold;
		planner.beta = ProbabilitySuccessThreshold;
		planner.nbMaxThreads = 1;
		
		// Planning works on copies of the current state and Bayesian network
		AbstractState initialStateForPlanning = currentState.clone();
		BayesianNetwork bnPlanning = bayesianNetwork.copy();
		if( determinist ) bnPlanning.nbSamples = 1;
		bnPlanning.activateCompareSamples();
		initialStateForPlanning.changeVarsBayesianNet(bnPlanning);
		
		AbstractHeuristic h = new HeuristicHmax2();
		SuccessorsGenerator sg = new SuccessorsGenerator();
		Plan newplan = planner.generatePlan(world, initialStateForPlanning, goal, h, sg, bnPlanning);

		noPlan = false;
		// A null result leaves an empty plan in place and sets noPlan, so RequestPlan sends an
		// empty plan and RequestActions ends its reply with "failure".
		if( newplan == null ){
			System.err.println("No plan found !");
			newplan = new Plan();
			noPlan = true;
		}
		currentPlan = newplan;
		System.out.println("\u001B[0m"+"  ----------");

		System.out.println(currentPlan);
	}

	/**
	 * A TreeMap orders keys by their natural ordering, so actions must be Comparable, and an
	 * action comparing equal to a running one replaces its entry.
	 */
	private final TreeMap<AbstractAction, RandomVariableCont> runningActions = new TreeMap<AbstractAction, RandomVariableCont>();

	// Verify current plan is always validated using updated state
	public void validateCurrentPlan() {
		// Nothing to check before CurrentState has been parsed.
		if( currentState == null ) return;

		// State and network are copied so the trial run leaves currentState and the live network
		// unchanged.
		AbstractState state = currentState.clone();
		BayesianNetwork bntest = bayesianNetwork.copy();
		bntest.activateCompareSamples();
		state.changeVarsBayesianNet(bntest);
		// The remaining actions are applied to the copy in start order; the goal is judged on the
		// resulting state.
		List<AbstractAction> actions = currentPlan.getAsStartSequence();
		for (AbstractAction a : actions) {
			state = a.apply(world, state, bntest);
		}

		// evaluate stores its result in lastProbSuccess, which is read next.
		goal.evaluate(state, bntest);
		double probability = goal.lastProbSuccess;
		System.out.println("validateCurrentPlan : probability " + probability);

		// For example, 0.75 triggers replan, while exactly 0.8 keeps the current plan.
		if( probability < ProbabilitySuccessThreshold) {
			replan();
		}
	}

}
