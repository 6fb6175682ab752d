/*
 * Runs a trial-based search over abstract states that estimates, for each visited state, a cost
 * value, an upper bound, a success probability and a best option, where an option is either an
 * action or an observation. generatePolicy resets all per-run data, seeds the start state with its
 * heuristic cost, and then runs the same trial loop on the calling thread and on nbMaxThreads-1
 * extra threads. All of them share the states map, the counters and s0info. Each trial walks down
 * from the start state by repeatedly calling updateState, which picks the best option and returns
 * the next state to visit. The trial then re-runs updateState on the visited states in reverse
 * order. generatePolicy must run first, because it sets the world, goal, heuristic and network
 * that the trial loop reads.
 */
package renbefen.planner;

import renbefen.baynet.BayesianNetwork;
import renbefen.baynet.RandomVariableCont;
import renbefen.util.Sample;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.TreeMap;

public class SimpleQuantumPlanner extends Planner
{
    /**
     * Used only to sample which unsolved outcome of an observation the descent follows; every
     * thread shares this one instance.
     */
    public Random random = new Random();
    /**
     * Caps the trial count summed over all threads, because every thread checks the shared
     * nbIterationDone.
     */
    public int nbMaxTrials = Integer.MAX_VALUE;
    public double epsillon=0.00001;
    
    /**
     * Counts the entries that have turned solved; it is incremented under this object's lock so
     * that each entry counts once.
     */
    public int nbSolved = 0; 
    public int nbIterationDone = 0; 
    /**
     * Copied from the start state's value at the end of generatePolicy; it stays NaN until a run
     * finishes.
     */
    public double lastEstimatedCost = Double.NaN;
    
    private AbstractWorld world;
    private AbstractState s0;
    private AbstractGoal goal;
    private AbstractHeuristic heuristic;
    private AbstractSuccessorsGenerator succsgen;
    private BayesianNetwork bn;
    
    /**
     * The map has no comparator, so AbstractState keys must be Comparable. The synchronized
     * wrapper makes each single call atomic, but a get followed by a put still needs the explicit
     * lock that updateState takes.
     */
    private Map<AbstractState, StateInfo> states;
    /**
     * The start state's entry; once its solved flag is set, the trial loop in every thread stops.
     */
    private StateInfo s0info;
    
    private boolean interrupted = false; 
    private String interruptedReason = ""; 
    
    public SimpleQuantumPlanner()
    {
        states = Collections.synchronizedMap(new TreeMap<AbstractState, StateInfo>());

        // At level 1 only the progress line every 100 trials is printed; level 2 traces each trial
        // and state, and level 3 also prints each option considered.
        this.debugLevel = 1; 
    }
        
    
    /**
     * Empties the same map object that an earlier generatePolicy call returned, so a caller still
     * holding that map sees it cleared.
     */
    public void clearTemporaryData()
    {
        states.clear();
        interruptedReason="";
        interrupted = false; 
        s0info = null;
        this.bn = null;
        this.world = null;
        this.s0 = null;
        this.goal = null;
        this.heuristic = null;
        this.succsgen = null;
    }
    
    public Map<AbstractState, StateInfo> generatePolicy(AbstractWorld wdin, AbstractState s0in,
                                                        AbstractGoal goalin, AbstractHeuristic heuristicin,
                                                        AbstractSuccessorsGenerator succsgenin, BayesianNetwork bnin)
    {
        clearTemporaryData(); 
        
        this.world = wdin;
        this.s0 = s0in;
        this.goal = goalin;
        this.heuristic = heuristicin;
        this.succsgen = succsgenin;
        this.bn = bnin;
        
        lastStartTime = System.currentTimeMillis();
        System.out.println("Solving MDP with Cost Formulation LRTDP...");
        lastPlanningDuration=0;
        
        // The start state gets a heuristic cost and success probability 0; its id is 0 because the
        // map was just cleared.
        states.put(s0, s0info=new StateInfo(heuristic.evaluateFinalCost(s0, world, goal), 0.0));
        s0info.id = 0;
        nbSolved = 0; 
        nbIterationDone = 0;

        if (this.nbMaxThreads > 1)
            System.err.println("WARNING: Multi-Thread Planning is experimental!");

        // With nbMaxThreads of 1 no extra thread is made; with a value below 1 the array size is
        // negative and the call throws NegativeArraySizeException.
        Thread[] threads = new Thread[nbMaxThreads-1];
        for (int t=0; t<threads.length; t++)
        {
            threads[t] = new Thread(new Runnable()
            {
                public void run()
                {
                    runThread();
                }
            });

            threads[t].start();
        }

        runThread(); // Main thread is always used as the last planner thread

        // Joining every worker before the summary makes s0info and the map hold their final values
        // when they are reported and returned.
        for (Thread t : threads)
        {
            try {
                t.join();
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
                
        lastPlanningDuration = System.currentTimeMillis() - lastStartTime;
        lastEstimatedCost = s0info.value;
        lastProbSuccPlan = s0info.probSucc;
        // Every state that updateState reaches is inserted into the map, so its size serves as
        // both the explored count and the expanded count.
        lastNbExplored = lastNbExpanded = states.size();
        
        System.out.println("Number of States: "+states.size());
        System.out.println("LRTDP Estimated Prob Succ: "+s0info.probSucc);
        System.out.println("LRTDP Estimated Final Cost: "+lastEstimatedCost);
        System.out.println("Elapsed time: "+((System.currentTimeMillis() - lastStartTime) / 1000.0)+" s");
        
        // The live field is returned, not a copy.
        return states;
    }

    /**
     * Each thread allocates its own array of bn.nbSamples samples and then runs trials until a
     * limit stops it or the start state is solved.
     */
    private void runThread()
    {
        Sample[] sortedSamples = new Sample[this.bn.nbSamples];
        for (int i=0; i<sortedSamples.length; i++)
            sortedSamples[i] = new Sample(); // Init
        
        // Trials continue until s0 is solved or nbMaxTrials trials have run.
        while (nbIterationDone < nbMaxTrials && !s0info.solved)
        {
            if (debugLevel >= 2)
                System.out.println("TRIAL #"+nbIterationDone);
            
            // lastPlanningDuration is refreshed only every 100th trial below, so this time check
            // can lag the real elapsed time by up to 100 trials.
            if (lastPlanningDuration > maxPlanningTime)
            {
                interrupted = true;
                interruptedReason = "Max Time reached!";
                System.out.println(interruptedReason);
                break;
            }

            if (states.size() >= maxStates)
            {
                interrupted = true; 
                interruptedReason = "Max States!";
                System.out.println(interruptedReason);
                break; 
            }

            // Each trial restarts at the start state with an empty path, and it records every
            // state it visits so that the backward phase can revisit them.
            AbstractState curstate = s0;
            Stack<AbstractState> path = new Stack<AbstractState>();

            // Descending phase
            while (curstate != null)
            {
                if (debugLevel >= 2)
                    System.out.println("----------------------------------\nSearch: curstate=\n"+curstate);

                path.push(curstate);

                // A state whose mean maxTime exceeds the horizon ends the descent; with assertions
                // enabled, the assert throws here instead.
                if (curstate.maxTime.mean > maxHorizonPlan)
                {
                    if (debugLevel >= 2)
                        System.out.println("maxHozironPlan");
                    assert(false);
                    break;
                }
                
                // A null result ends the descent. updateState returns null for a goal state, for a
                // best option that is already solved, and when no option was selected.
                curstate = updateState(curstate, sortedSamples);

            }

            // Backpropagation phase

            if (debugLevel >= 2)
                System.out.println("Update backward...");

            // Popping updates the deepest state first, so each state along the path is recomputed
            // from its successors' newly updated values, ending with the start state.
            while (path.isEmpty() == false)
            {
                curstate = path.pop();

                if (debugLevel >= 2)
                    System.out.println("----------------------------------\nBackward: curstate="+curstate);

                updateState(curstate, sortedSamples);

            }

            if (debugLevel >= 2)
                System.out.println("=================================================\n");
            
            // The increment is guarded by this object's lock, but the loop condition and the check
            // below read the counter without a lock.
            synchronized (this) { nbIterationDone++; }

            // Every 100th trial refreshes the elapsed time that the time-limit check uses and
            // prints the start state's current estimates.
            if (nbIterationDone % 100==0)
            {
                lastPlanningDuration = System.currentTimeMillis() - lastStartTime;
                System.out.println("Trial#"+nbIterationDone+": EstimatedQuality="+s0info.value+"/"+s0info.valueUB
                                      +"  ProbSucc="+s0info.probSucc
                                      +"  States: "+nbSolved+"/"+states.size()+"   ElapsedTime: "+lastPlanningDuration/1000.0+" s");
            }
        }
    }

    
    /**
     * Performs one update of a state's entry from its options' estimates and returns the state the
     * descent should visit next, or null. A state seen for the first time is inserted with
     * pessimistic values before it is evaluated.
     */
    private AbstractState updateState(AbstractState state, Sample[] sortedSamples)
    {
        StateInfo si;
        // The check and the insert happen under one lock, so two threads reaching a new state at
        // once create a single entry with a single id.
        synchronized (states)
        {
            si = states.get(state);

            if (si == null)
            {
                // New entries start at the pessimistic cost of twice the horizon and probability
                // 0, and the update below then overwrites them.
                si = new StateInfo(2 * maxHorizonPlan, 0.0);
                si.id = states.size();
                states.put(state, si);
            }
        }

        // The goal keeps its result in a shared field, so it is read under the goal's lock.
        double probSuccess;
        synchronized (goal)
        {
            goal.evaluate(state, bn);
            probSuccess = goal.lastProbSuccess;
        }

        // Goal state is reached
        if (probSuccess > 0.0)
        {
            if (debugLevel >= 2)
                System.out.println("*** Gaol reached ***"); 
            
            si.value = state.maxTime.mean;
            si.valueUB = si.value;
            si.probSucc = probSuccess;

            synchronized (this)
            {
                if (si.solved == false)
                {
                    si.solved = true; 
                    nbSolved++;
                }
            }
            
            if (debugLevel >= 2)
                System.out.println("StateInfo#"+si.id+":   v="+si.value+"  p="+si.probSucc+"  solved="+si.solved); 

            return null;
        }
        
        // Generate actions (and filter non-applicable ones)

        Collection<AbstractAction> candidateActions = succsgen.getApplyableActions(bn, world, state, goal);
        LinkedList<AbstractAction> actions = new LinkedList<>();

        for (AbstractAction action : candidateActions)
        {
            // The generator's candidates are checked again with isApplicable, and only actions
            // that pass are scored.
            if (action.isApplicable(world, state))
                actions.add(action);
        }

        // Evaluate actions and observations

        Collection<RandomVariableCont> obstimes = state.getTimesObservables();

        if (debugLevel >= 2)
        {
            System.out.println("  -> possible actions: "+actions);
            System.out.println("  -> possible observations: "+obstimes);
        }
                
        int nboptions = actions.size()+obstimes.size();
        int optionindex = 0;
        // If no option passes the selection test, these initial values stay in place. The state
        // then gets cost twice the horizon and probability 0, is marked solved because
        // bestOptionSolved starts true, and returns null. For example, with beta 0.5, a state
        // whose options all have probability 0 becomes a solved dead end.
        double bestValue = 2 * maxHorizonPlan;
        double probBestOption = 0.0;
        double valueUPBestOption = 2 * maxHorizonPlan;
        int bestOption = -1;
        String bestActionStr = "?";
        boolean bestOptionSolved = true;
        AbstractState nextState = null;

        // Actions:

        for (AbstractAction action : actions)
        {
            action.getStartTime(world, state, bn);
            AbstractState s2 = action.apply(world, state, bn);

            // This lookup runs outside the map lock and relies on the synchronized wrapper; a
            // state missing here is only estimated and is not inserted.
            StateInfo si2 = states.get(s2);

            double v, vup, p;
            boolean solved;

            if (si2 != null) // State already exists
            {
                v = si2.value;
                vup = si2.valueUB;
                p = si2.probSucc;
                solved = si2.solved;
            }
            else
            {
                // An unseen successor's cost estimate is its heuristic cost, raised to at least
                // its own mean maxTime, and its upper bound is the pessimistic twice the horizon.
                double h = heuristic.evaluateFinalCost(s2, world, goal);
                h = Math.max(h, s2.maxTime.mean);
                v = h;

                // A successor whose estimate exceeds the horizon is treated as a solved dead end
                // with probability 0, so the descent never enters it.
                if (v <= maxHorizonPlan)
                {
                    solved = false;
                    p = goal.evaluateUpBound(world, s2, bn);
                }
                else
                {
                    solved = true;
                    p = 0.0;
                }

                vup = 2 * maxHorizonPlan;              
            }

            // The selection criterion is biased toward probability (i.e. support of Bayesian constraints) !!!
            
            if (debugLevel >= 3)
                System.out.println("   -> option "+action+" : p="+p+" v="+v+"  vup="+vup+" info:"+(si2!=null ? " OK" : "NULL"));
            // An option that reaches beta replaces the best on lower cost, or whenever the best is
            // below beta; an option below beta wins only on higher probability. With beta 0.9 and
            // a best of p 0.5, v 10, an option with p 0.95, v 40 wins. Then p 0.92, v 30 wins on
            // cost, while p 0.8, v 5 does not.
            if ((p >= beta && (v < bestValue || probBestOption < beta)) || (p < beta && p > probBestOption))
            {
                  bestOption = optionindex;
                  bestValue = v;
                  valueUPBestOption = vup; 
                  probBestOption = p; 
                  bestOptionSolved = solved; 
                  // Choosing a solved successor yields null, which stops the descent at this
                  // state.
                  nextState = solved ? null : s2;
                    
                  bestActionStr = action.toString();
            }

            optionindex++;
        }
        
        // Observations:
        
        for (RandomVariableCont observetime : obstimes)
        {
            // An observation's value, upper bound and probability are the probability-weighted
            // sums over its outcome states, using stored entries or the same estimates as for
            // actions.
            double v = 0.0;
            double p = 0.0;
            double vup = 0.0; 

            // The observation counts as solved only if every outcome state is solved.
            boolean solved = true;
            Collection<TransitionND> transitions = state.observe(observetime, bn);
            LinkedList<TransitionND> notSolvedTrans = new LinkedList<TransitionND>();
            double sumProbTransNotSolved = 0.0;

            for (TransitionND transition : transitions)
            {
                StateInfo si2 = states.get(transition.state);
                boolean tsolved; 

                if (si2 != null)
                {
                    v += transition.probability * si2.value;
                    p += transition.probability * si2.probSucc;
                    vup += transition.probability * si2.valueUB; 
                    tsolved = si2.solved; 
                }
                else
                {
                    double h = heuristic.evaluateFinalCost(transition.state, world, goal);
                    h = Math.max(h, transition.state.maxTime.mean);

                    if (h <= maxHorizonPlan)
                    {
                        tsolved = false;
                        p += transition.probability * goal.evaluateUpBound(world, transition.state, bn);
                    }
                    else
                    {
                        tsolved = true;
                        p += transition.probability * 0.0;
                    }

                    v += transition.probability * h;
                    vup += transition.probability * 2 * maxHorizonPlan; 
                }
                
                if (tsolved == false)
                {
                    notSolvedTrans.add(transition);
                    sumProbTransNotSolved += transition.probability; 
                }
                
                solved &= tsolved; // If one child is not solved, this node is not solved
                
                if (p > 1.00001)
                    System.out.println("ERREUR");
            }
            if (debugLevel >= 3)
                System.out.println("   -> option observe "+observetime+" : p="+p+" v="+v+"  vup="+vup);
            

            // The selection criterion is biased toward probability (i.e. support of Bayesian constraints) !!!

            if ((p >= beta && (v < bestValue || probBestOption < beta)) || (p < beta && p > probBestOption))
            {
                bestOption = optionindex;
                bestValue = v;
                valueUPBestOption = vup; 
                probBestOption = p; 
                bestOptionSolved = solved; 

                bestActionStr = "Observe "+observetime;
                
                // Sample the next state among the not solved transitions
                double r = random.nextDouble() * sumProbTransNotSolved;
                Iterator<TransitionND> itrans = notSolvedTrans.iterator();

                nextState = null;

                while (itrans.hasNext())
                {
                     TransitionND t = itrans.next();
                     r -= t.probability;
                     if (r <= 0.0)
                     {
                         nextState = t.state;
                         break;
                     }
                }
                
                if (notSolvedTrans.isEmpty()==false)
                    assert(nextState != null); // A not solved transition must have been selected
           }

            optionindex++;
        }

        // Update the current state info
        
        si.value = bestValue;
        si.valueUB = valueUPBestOption;
        
        // The solved flag only ever changes from false to true here, and the counter is
        // incremented under the same lock as the goal case.
        synchronized (this)
        {
            if (si.solved == false && bestOptionSolved == true)
            {
                si.solved = bestOptionSolved; 
                nbSolved++;
            }
        }
        
        si.probSucc = probBestOption;
        
        if (debugLevel >= 2)
        {
            System.out.println("==> StateInfo#"+si.id+":   v="+si.value+"/"+si.valueUB+"  p="+si.probSucc+"  solved="+si.solved); 
            // This prints the action stored by the previous update, because the new action string
            // is assigned only after this block.
            System.out.println("                 Best action="+si.action+"-> "+bestActionStr);
            System.out.println();
        }
        
        si.action = bestActionStr;

        if (probBestOption >= 1.00001)
            System.out.println("probBestOption="+probBestOption);

        return nextState;
    }
    
    
    /**
     * Holds the estimates for one state. solved is volatile, so trial loops in other threads see
     * it without taking a lock.
     */
    public static class StateInfo
    {
        public StateInfo(double v, double p) {value=v; probSucc=p;}
        
        // State information
        public double value = Double.POSITIVE_INFINITY; // State value
        public double probSucc=0.0;
        
        public double valueUB = Double.POSITIVE_INFINITY; // Upper-Bound
        public double probLB=0.0;

        public String action = null;
        public volatile boolean solved = false; 
        
        /**
         * Set from the map size at insertion time; the start state gets 0.
         */
        public int id = -1; // DEBUG ONLY
    }
}
