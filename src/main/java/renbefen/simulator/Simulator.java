/*
 * Steps a plan through simulated time, letting a user pick among the applicable actions and
 * events, and plans again whenever the user leaves the plan. main parses the domain and problem,
 * builds a plan from the current state and hands it, wrapped in an Executor, to a Simulator. run
 * returns the state reached after a deviation, which starts the next planning round, or null once
 * the plan is done. Each started action is queued with a finish time taken from its duration;
 * every pass of the loop pops the earliest one, moves the clock there and tells the executor it
 * finished. Choices and results are printed and, when a socket is given, also sent over it as text
 * lines tagged "listaction@", "executed@" or "end".
 */
package renbefen.simulator;

import renbefen.baynet.BayesianNetwork;
import renbefen.model.Action;
import renbefen.model.Fcm;
import renbefen.model.HeuristicHmax2;
import renbefen.model.State;
import renbefen.model.SuccessorsGenerator;
import renbefen.model.World;
import renbefen.parser.DomainParser;
import renbefen.parser.ProblemParser;
import renbefen.planner.AbstractAction;
import renbefen.planner.AbstractFcm;
import renbefen.planner.AbstractFcmOrAction;
import renbefen.planner.AbstractState;
import renbefen.planner.AbstractWorld;
import renbefen.planner.NonCondPlannerExec;
import renbefen.planner.PlanExec;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Scanner;
import java.util.stream.Collectors;

public class Simulator {


    /**
     * May be null, in which case send_message_to_javascript sends nothing.
     */
    private Socket javaserver;

    /**
     * Chooses in runAction whether a duration is sampled or taken as its mean.
     */
    public Mode mode = Mode.ModeRandom;

    /**
     * Simulated clock; only moves forward, to the finish time of each action polled from
     * runningActions.
     */
    private double time = .0;
    private final AbstractWorld world;
    private final AbstractState state;
    private final Executor executor;
    private final BayesianNetwork bn;
    /**
     * Starts as the state given to the constructor and is replaced by each action or event applied
     * in run.
     */
    private AbstractState current_state;
    private Scanner sc = new Scanner(System.in);
    /**
     * Ordered by RunningAction.compareTo, so poll returns the action that finishes first.
     */
    private final PriorityQueue<RunningAction> runningActions = new PriorityQueue<>();
    List<AbstractAction> possible_actions;
    List<AbstractAction> controlledAction = new ArrayList<>();
    List<AbstractAction> agentAction = new ArrayList<>();

    public Simulator(AbstractWorld world, AbstractState state, Executor executor, BayesianNetwork bn, Socket javaserver) {
        this.world = world;
        this.state = state;
        this.executor = executor;
        this.bn = bn;
        this.javaserver = javaserver;
    }

    public AbstractState run() {
        current_state = state;
        // Keeps looping while actions are still running or the executor has steps left, even when
        // nothing new can start.
        while (!runningActions.isEmpty() || !executor.isFinished()) {

            Collection<AbstractAction> newactions = executor.getActionsToStartAndRunning();
            // Actions controlled by the DM are run by the system; the others are left for the user
            // to choose.
            List<AbstractAction> controlledAction = newactions.stream().filter( a -> ((Action)a).isControlledByDM() ).collect(Collectors.toList());
            List<AbstractAction> agentAction = newactions.stream().filter( a -> !((Action)a).isControlledByDM() ).collect(Collectors.toList());

            // Casts world and the actions to World and Action, so the simulator only works with
            // those concrete types.
            List<AbstractAction> possible_actions = ((World)world).getApplicableActions(current_state).stream().filter(a -> !((Action)a).isControlledByDM()).collect(Collectors.toList());
            List<AbstractFcm> possible_events = ((World)world).getApplicableEvents(current_state).stream().filter(fcm -> !(((Fcm)fcm).isControlledByDM())).collect(Collectors.toList());
            List<AbstractFcmOrAction> all_possible_actions = new ArrayList<>(possible_actions);
            all_possible_actions.addAll(possible_events);

            // With no choice for the user, every system action that can start is run at once.
            if (all_possible_actions.isEmpty()) {
                for (AbstractAction a : controlledAction) {
                    runAction(a);
                    System.out.println("System : " + a.getFullName());
                    send_message_to_javascript("executed@System : " + a.getFullName());
                }
            } else {

            System.out.println("Select an action:");
            StringBuilder ss = new StringBuilder();
            int i = 1;
            for (AbstractFcmOrAction a: all_possible_actions) {
                System.out.println(i + ": " + a);
                // Options are numbered from 1 and joined with '@' for the socket message; the last
                // number, one past the options, means continue.
                ss.append(i++ + ": " +a+"@");
            }

            System.out.println(i + ": continue...");
            ss.append(i + ": continue...");
            send_message_to_javascript("listaction@"+ss.toString());


            // Reads until the number is in range; with 3 options, only 1 to 4 are accepted.
            int selection = -1;
            while ( selection < 1 || selection > all_possible_actions.size() + 1)
               selection = sc.nextInt();
            // run the action selected by DM

                if (selection == (all_possible_actions.size() + 1) && controlledAction.size() > 0) {
                    // On continue, only the first pending system action is started; if none is
                    // pending, nothing runs and the loop just advances time.
                    AbstractAction a = controlledAction.get(0);
                    runAction(a);
                    System.out.println("System : " + a.getFullName());
                    send_message_to_javascript("executed@System : " +a.getFullName());
                } else {
                    if (selection <= all_possible_actions.size()){
                        AbstractFcmOrAction selected_action = all_possible_actions.get(selection-1);

                    // An option counts as part of the plan only if its full name matches an agent
                    // action the executor expects now.
                    List<AbstractAction> matching_action = agentAction.stream().filter(a -> a.getFullName().equals(selected_action.fullname)).collect(Collectors.toList());
                    if (matching_action.size() < 1) {
                        // it is an event: apply the chain of actions it triggers
                        if (!(selected_action instanceof AbstractAction)) {
                            // An event yields a chain of actions through next_needed_action, each
                            // applied to the state in turn.
                            AbstractAction action = ((AbstractFcm)selected_action).execute(world, current_state);
                            while (action != null) {
                                current_state = action.apply(world, current_state, bn);
                                System.out.println("You : " + action.getFancyName());
                                send_message_to_javascript("executed@You : " +action.getFancyName());
                                action = action.next_needed_action;
                            }
                        } else { // it is an action not expected by the plan
                            current_state = ((AbstractAction) selected_action).apply(world, current_state, bn);
                            System.out.println("You : " + selected_action);
                            send_message_to_javascript("executed@You : " + selected_action);
                        }
                        System.out.println("Replan needed!");
                        // The state is returned without waiting for running actions, so main plans
                        // again from it.
                        return current_state;

                    } else { // it is a selected agent action
                        // Names are compared, so the first expected action with that name is run.
                        AbstractAction a = matching_action.get(0);
                        runAction(a);
                        System.out.println("You : " + a.getFancyName());
                        send_message_to_javascript("executed@You : " + a.getFancyName());
                    }
                    }
            }
            }
            // Moves the clock to the earliest finish time. With actions finishing at 3.0 and 5.0,
            // time becomes 3.0 and only the first is reported to the executor.
            RunningAction fra = runningActions.poll();
            if( fra != null ){
                assert fra.finishTime >= time;
                time = fra.finishTime;
                executor.notifyActionFinished(fra.action);
            }

        }
        send_message_to_javascript("end");
        System.out.println("Simulation End");
        return null;
    }


    /**
     * Starts an action now: its finish time is queued, and its effects are applied to
     * current_state at once rather than at its finish.
     */
    private void runAction(AbstractAction a) {
        RunningAction ra = new RunningAction(a, time);
        double duration = Double.POSITIVE_INFINITY;
        switch (mode) {
            case ModeRandom:
                duration = a.getDuration(world, current_state).sample();
                break;
            case ModeMeam:
                duration = a.getDuration(world, current_state).getMean();
                break;
        }
        // For example, an action started at time 2.0 with a sampled duration of 1.5 finishes at
        // 3.5.
        ra.finishTime = time + duration;
        // on enregistre l'action exécutée + temps d'execution
        runningActions.add(ra);

        // recupere dans l'action les effets, les applique et les notifie au bn
        current_state = a.apply(world,current_state,bn);
    }

    private void send_message_to_javascript(String content){
        try {
            if (javaserver != null) {
                // A new auto-flushing writer is made on each call, so each message is flushed as
                // one line right away.
                PrintWriter out = new PrintWriter(javaserver.getOutputStream(), true);
                out.println(content);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public double getTime() { return time; }

    /**
     * Plans the problem of the domain, runs the plan, and plans again from the state reached
     * whenever the user leaves the plan. With a port, messages also go to that port on this
     * machine.
     */
    public static void main(String[] args) throws Exception {
        // args[0] is the domain file and args[1] the problem file; the problem parts are read in
        // the order objects, world state, initial state, goal.
        World world = new World(new DomainParser(new FileReader(args[0])).Domain());
        ProblemParser pparser = new ProblemParser(new FileReader(args[1]));
        pparser.Objects(world);
        pparser.WorldState(world);
        AbstractState state = pparser.InitState(world);
        pparser.Goal(world);
        BayesianNetwork bn = new BayesianNetwork();
        // Random variables of the static model and the initial state start from the network's
        // zero.
        world.staticmodel.initRanVars(bn.getZero(), bn.getZero());
        ((State)state).initRanVars(bn.getZero(), bn.getZero());
        bn.activateCompareSamples();
        // An optional third argument gives a port on localhost for the messages.
        Socket socket = args.length > 2 ? new Socket("localhost", Integer.parseInt(args[2])) : null;
        // One scanner for every run, as a scanner reads ahead of what it returns.
        Scanner sc = new Scanner(System.in);

        // Each round plans from the state the last simulation returned; run returns null when the
        // plan finishes, which ends the loop.
        while (state != null) {
            PlanExec plan = new NonCondPlannerExec().generatePlan(world, state, pparser.goal, new HeuristicHmax2(), new SuccessorsGenerator(), bn);
            // Stops when no plan is found from the current state.
            if (plan == null) break;
            Simulator simulator = new Simulator(world, state, new Executor(plan), bn, socket);
            simulator.sc = sc;
            state = simulator.run();
        }
        if (socket != null) socket.close();
    }

    public static enum Mode{ ModeRandom, ModeMeam }


    private static class RunningAction implements Comparable<RunningAction> {
        AbstractAction action;
        double startTime;
        double finishTime;
        RunningAction( AbstractAction action, double time ){ this.action = action; startTime = time; }

        @Override
        public int compareTo( RunningAction t ) {
            // Earlier finish times come first; ties fall back to the actions' own order, so two
            // actions finishing together still compare as different.
            if (finishTime < t.finishTime) return -1;
            else if( finishTime > t.finishTime ) return 1;
            else return action.compareTo(t.action);
        }
    }

}
