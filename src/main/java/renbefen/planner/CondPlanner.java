package renbefen.planner;

import renbefen.baynet.BayesianNetwork;
import renbefen.baynet.RandomVariableCont;
import renbefen.util.Sample;

import java.io.IOException;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * implements a conditional anytime probabilistic planner which extracts conditional plans from solution plans found by a non-conditional anytime probabilistic planner
 */
public class CondPlanner extends NonCondPlannerOld
{
	/** class for representing an action with a given state */
	static class Transition implements Comparable<Transition>
	{
		/** action of this transition */
		AbstractAction action;
		/** target state of this transition */
		AbstractState state;
		/** constructor */
		public Transition(AbstractAction action,AbstractState state){this.action=action;this.state=state;}
		
		// variables for generating conditional plan ----------------------------------------------
		/** earliest possible time for time the transition */
		double mintime=Double.POSITIVE_INFINITY;
		/** latest possible time for time the transition */
		double maxtime=0;
		
		/** mean cost of the state associated with this transition */
		double stateFinalCostMean=Double.NaN;
		/**
		 * Transitions are ordered by ascending successor mean cost, then by action. A NaN
		 * difference fails both tests and falls through to the action order. The sort step keeps
		 * transitions that compare as equal, in their order.
		 */
		public int compareTo(Transition o)
		{
			// sort by state cost
			double d=stateFinalCostMean-o.stateFinalCostMean;
			if (d<0) return -1;
			else if (d>0) return +1;
			
			// if same costs, sort by actions
			return action.compareTo(o.action);
		}
	}

	
	/** number of decisions processed */
	public int nbDecisions=0;
	
	/** whether to export the images decribing the decisions */
	public boolean exportDecisions=false;
	
	/** mean cost of conditional plan generated in last planning step*/
	public double lastCondPlanCostMean;
	/** mean probability of success of conditional plan generated in last planning step*/
	public double lastCondPlanProbSucc;
	
	/** constructor */
	public CondPlanner()
	{
		super();
		collectCandidatePlans=true;
		this.returnFirstPlanFound=false;

		// alpha is the threshold the windowed success probability must exceed for an action to be
		// allowed at a decision time.
		alpha=0.9;
		beta=0.4;
	}
	
	/** generates a conditional plan starting from state s0, so as to make the probability that all goals are satisfied by the deadline
	 *  over all non-conditional plans
	 * @see NonCondPlannerOld#generatePlan
	 */
	public ConditionalPlan generateConditionalPlan(
		AbstractWorld world,
		AbstractState s0,
		AbstractGoal goal,
		AbstractHeuristic h,
		AbstractSuccessorsGenerator succsgen,
		BayesianNetwork bn
	)
	{
		// collect candidate plans using non-conditional planning
		if (debugLevel>0) System.out.println("Conditional planning: generate reachable states ...");
	
		// run non-conditional planning to generate reachable states
		generatePlan(world,s0,goal,h,succsgen,bn);
			
		// create map of states in the plan with transitions between states
		if (debugLevel>0) System.out.println("  # of final states: "+finalStates.size());
		if (debugLevel>0) System.out.println("Merging non-conditional plans ...");
		
		// collect final states
		final TreeSet<AbstractState> F=finalStates;
		
		// clear states and other variables for conditional planning
		clearTemporaryData();
		// reset number of decisions
		nbDecisions=0;
		
		// warn if no final state: there is then no conditional plan
		if (F.isEmpty())
		{
			System.out.println("Warning: no final state which satisfies the goal was found.");
			return null;
		}
				
		// recuperer pour chaque etat de chaque plan le meilleur resume trouve
		TreeMap<AbstractState,StateInfo> states=new TreeMap<AbstractState,StateInfo>(); // map from state to StateInfo
		// A state becomes ready only once all its outgoing transitions have been evaluated, so
		// children have success and finalcost set before their parent reads them. Final states
		// start ready.
		TreeSet<AbstractState> readyStates=new TreeSet<AbstractState>();
		for (AbstractState s:F)
		{
			if (debugLevel>1) System.out.println("Final State : \n"+s+"\n");
			
			// add final state to readystates
			readyStates.add(s);
			
			// put in map for each state of the plan the state info
			AbstractState lasts=null;
			// Walk from the final state up the parent chain, linking each parent to the child just
			// left. Chains shared by several final states reuse the same StateInfo.
			while (s!=null)
			{
				StateInfo stateinfo=states.get(s);
				if (stateinfo==null)
				{
					stateinfo=new StateInfo();
					states.put(s,stateinfo);
				}
				
				// create transition from lasts to state            
				if (lasts!=null)
				{
					//  action must not already exist
					boolean exist=false;
					for (Transition t:stateinfo.transitions)
					{
						// Duplicates are recognised by reference, not by compareTo.
						if (t.state==lasts)
						{
							exist=true;
							break;
						}
					}
					if (!exist)
					{					
						Transition t=new Transition(lasts.lastaction,lasts);
						stateinfo.transitions.add(t);
						// Counts the children still to be evaluated before this state can be
						// processed.
						stateinfo.nbTransitionsRemaining++;
					}
				}
			
				// go to parent
				lasts=s;
				s=s.parent;
			}
		}
		
		// for each state where choice of action > 1, calculate probability of success and cost (+mean) of each action for each time
		// step: first choose actions with highest final state costs so as to have simpler transitions
		// for this, we need to procede from finalstates backward
		Sample[] sortedSamples=new Sample[bn.nbSamples];
		for (int i=0;i<sortedSamples.length;i++) sortedSamples[i]=new Sample();
	
		if (debugLevel>1) System.out.println("Visit all states to set decisions...");
		while (!readyStates.isEmpty())
		{
			// remove first state
			AbstractState s=readyStates.pollFirst();
			
			if (debugLevel>2) System.out.println("s="+s);

			// enqueue prederessor
			if (s.parent!=null)
			{
				StateInfo si=states.get(s.parent);
				
				// remove transition
				si.nbTransitionsRemaining--;
				assert(si.nbTransitionsRemaining>=0);
				if (si.nbTransitionsRemaining==0)
				{
					readyStates.add(s.parent);	
				}
			}
			
			// evaluate status of goal 
			StateInfo si=states.get(s);
			// A state without outgoing transitions is a final state, so its samples come straight
			// from the goal test and the total cost.
			if (si.transitions.isEmpty())
			{
				// get success samples from last test goal
				goal.evaluate(s,bn);
				// Cloned so that this state keeps its own copy of the success samples.
				si.success=goal.lastGoalTestSamples.clone();
				// TODO: check whether there is need to clone or not
				
				// get cost samples and mean
				bn.estimate(s.costTotal);
				si.finalcost=s.costTotal.samples;
				si.finalcostMean=s.costTotal.mean;
			
				continue; // no transition: no decision to take
			}
			
			// for each transition
			int nbactions=si.transitions.size();
			for (int t=0;t<nbactions;t++)
			{
				// get mean final state cost
				Transition transition=si.transitions.get(t);
				StateInfo si2=states.get(transition.state);
				transition.stateFinalCostMean=si2.finalcostMean;
			}
			
			// sort transitions (to make sure that candidate actions are calculated last and invalid ones (no decision time) are calcualted last
			si.transitions.sort(null);
			
			// calculate decision time for each action
			double[][] times=new double[si.transitions.size()][bn.nbSamples];
			int[][] nbMatchedSamples=new int[si.transitions.size()][bn.nbSamples];
			double[][] probSuccLater=new double[si.transitions.size()][bn.nbSamples];
			double[][] costLater=new double[si.transitions.size()][bn.nbSamples];

			double[][] probSuccNow=new double[si.transitions.size()][bn.nbSamples];
			double[][] costNow=new double[si.transitions.size()][bn.nbSamples];


			double[] decisionsMin=new double[si.transitions.size()];
			double[] decisionsMax=new double[si.transitions.size()];
			int[] decisionsMaxIndex=new int[si.transitions.size()];

			String[] actionsNames=new String[nbactions];
			// for each transition
			for (int t=0;t<nbactions;t++)
			{
				// get transition
				Transition transition=si.transitions.get(t);
				
				actionsNames[t]=transition.action.toString();
							
				StateInfo si2=states.get(transition.state);
			
				// get sorted samples
				RandomVariableCont ts=transition.action.getStartTime(world,s,bn);
				bn.estimate(ts);
							
				// sort samples to get corresponding prob and cost
				// copy samples
				for (int i=0;i<sortedSamples.length;i++)
				{
					sortedSamples[i].id=i;
					sortedSamples[i].value=ts.samples[i];
				}
				// The window and the index lookups below rely on ascending order by value. id
				// keeps the original sample index, so the successor's success and cost are read
				// for the same sample.
				Arrays.sort(sortedSamples);
				
				// get successor success samples
				boolean[] s2success=si2.success;
				double[] s2fcost=si2.finalcost;
			
				// for each sample
				int imin=0;
				int imax=0;
				// TODO Look for how to compute approx tolerance
				double approxTolerance=20;
				double sumCost=0;
				int successCount=0;
				// Sliding window over the start-time samples sorted ascending. Sample i is matched
				// with every sample whose value lies in [time-20, time+20). For times 5, 12 and
				// 40, the window at 12 is [-8, 32) and holds 5 and 12. imin and imax only move
				// forward, which holds only because the values are ascending. The current sample
				// always lies in its own window, so the count is at least 1.
				for (int i=0;i<bn.nbSamples;i++)
				{
					// set decision time
					double time=times[t][i]=sortedSamples[i].value;

					// prune old samples (i.e. sample which are not times+approxTolerance)
					for (;imin<bn.nbSamples && sortedSamples[imin].value<time-approxTolerance;imin++)
					{
						sumCost-=s2fcost[sortedSamples[imin].id];
						if (s2success[sortedSamples[imin].id]) successCount--;							
					}
					
					// add new samples (i.e. sample which are not times+approxTolerance)
					for (;imax<bn.nbSamples && sortedSamples[imax].value<time+approxTolerance;imax++)
					{
						sumCost+=s2fcost[sortedSamples[imax].id];
						if (s2success[sortedSamples[imax].id]) successCount++;
					}					
					
					// count number of samples matched
					nbMatchedSamples[t][i]=imax-imin;
					assert(nbMatchedSamples[t][i]>0);
					
					// calculate prob of success (and renormalize)
					probSuccNow[t][i]=((double)successCount)/nbMatchedSamples[t][i];
					
					// calculate cost (and renormalize)
					costNow[t][i]=sumCost/nbMatchedSamples[t][i];
					
					// set max decision time
					if (probSuccNow[t][i]>alpha)
					{
						decisionsMax[t]=time;
						if (i==bn.nbSamples-1) decisionsMax[t]=Double.POSITIVE_INFINITY;
						decisionsMaxIndex[t]=i;
					}
				}
				// calculate from maxdecision index the future cost and prob values
				sumCost=0;successCount=0;
				// Later values are means over samples i..decmax2, filled going down from decmax2.
				// With decisionsMaxIndex 95 and 100 samples, decmax2 is 99, and probSuccLater at
				// 97 is the success fraction of samples 97 to 99.
				int decmax2=Math.min(decisionsMaxIndex[t]+10,bn.nbSamples-1); // heuristic to limit the search !!
				for (int i=decmax2;i>=0;i--)
				{
					sumCost+=s2fcost[sortedSamples[i].id];
					if (s2success[sortedSamples[i].id]) successCount++;
					probSuccLater[t][i]=(double)(successCount)/(decmax2-i+1);
					costLater[t][i]=sumCost/(decmax2-i+1);
				}
				// Entries above decisionsMaxIndex, including those just computed up to decmax2,
				// are set to NaN. A NaN costLater never wins the < test in the competitor search.
				for (int i=decisionsMaxIndex[t]+1;i<bn.nbSamples;i++)
				{
					probSuccLater[t][i]=Double.NaN;
					costLater[t][i]=Double.NaN;
				}
			}

			// calculate minimal decision time
			for (int t=0;t<nbactions;t++)
			{
				// set minimal decision time
				decisionsMin[t]=Double.POSITIVE_INFINITY;
				int timesindexes[]=new int[nbactions];
				for (int i=0;i<bn.nbSamples;i++)
				{
					double time=times[t][i];
					
					// search the minimum cost according to other actions for their maximum cost
					double bestCostOthersLater=Double.POSITIVE_INFINITY;
					double timeOther=time;
					// for each other action
					for (int b=0;b<nbactions;b++)
					{
						if (b==t) continue;
						
						// search its own time which is greater than the current time
						while (timesindexes[b]<bn.nbSamples-1 && times[b][timesindexes[b]]<time) timesindexes[b]++;
						
						// verify that has not no longer decision at min						
						if (time<=decisionsMax[b]) // less than max time
							if (costLater[b][timesindexes[b]]<bestCostOthersLater) // TODO: <= to test both case: best to do recursive or not here!
							{
								bestCostOthersLater=costLater[b][timesindexes[b]];
								timeOther=times[b][timesindexes[b]];
							}
					}
					
					// set minimal decision time
					if (probSuccNow[t][i]>alpha && costNow[t][i]<=bestCostOthersLater)
					{
						// set min time
						if (i==0) time=0; // min is always 0
						
						// get min
						if (time<decisionsMin[t]) decisionsMin[t]=time; // get the first one
					}
				}
				// deal with case where minimal time is greater than max time of another action
				double maxOther=0;
				for (int b=0;b<nbactions;b++)
					if (b!=t)
						maxOther=Math.max(maxOther,decisionsMax[b]);
				// The minimum is capped at the latest maximum of the other actions, so t is
				// allowed once they stop. With a single action maxOther is 0, so its minimum is 0.
				decisionsMin[t]=Math.min(decisionsMin[t],maxOther);
				
				// store start times
				si.transitions.get(t).mintime=decisionsMin[t];
				si.transitions.get(t).maxtime=decisionsMax[t];
			}
			
			// the max time of the action which has the max value if set to +inf, in order to always terminate
			{
				// Every action tied for the largest maxtime gets +infinity, so late start times
				// always leave an action allowed. If no action reached alpha, all maxtimes are 0
				// and all become +infinity.
				double maxTransitionTime=0;
				for (int t=0;t<nbactions;t++) maxTransitionTime=Math.max(si.transitions.get(t).maxtime,maxTransitionTime);
				for (int t=0;t<nbactions;t++) if (si.transitions.get(t).maxtime==maxTransitionTime) si.transitions.get(t).maxtime=Double.POSITIVE_INFINITY;
			}
			
			// export decision model (images)
			if (nbactions>1 && exportDecisions)
			{
				System.out.println(" -- EXPORTING DECISION #"+nbDecisions+" ...");
				exportDecisionChart(actionsNames,times,probSuccLater,costLater,probSuccNow,costNow,decisionsMin,decisionsMax,nbMatchedSamples);
				nbDecisions++;
			}
			
			// get start times and successor infos of each action
			RandomVariableCont[] timestarts=new RandomVariableCont[nbactions];
			StateInfo[] siTrans=new StateInfo[nbactions];
			for (int a=0;a<nbactions;a++)
			{				
				// These samples are read in the original sample order, matching success and
				// finalcost of the successor states.
				timestarts[a]=si.transitions.get(a).action.getStartTime(world,s,bn);
				siTrans[a]=states.get(si.transitions.get(a).state);
			}

			// for each sample
			si.success=new boolean[bn.nbSamples];
			si.finalcost=new double[bn.nbSamples];
			double sumCost=0;
			// Per sample, the chosen action is the one that may start earliest: its own sampled
			// start, delayed to its mintime and not beyond its maxtime. Ties keep the lower index,
			// which after the sort is the lower successor mean cost.
			for (int i=0;i<bn.nbSamples;i++)
			{
				// find action with start-time which is between decision-min and decision-max and minimizes the start time
				double firstStart=Double.POSITIVE_INFINITY;
				int bestAction=-1;
				for (int a=0;a<nbactions;a++)
				{
					// has permission
					double starttime=Math.max(si.transitions.get(a).mintime,timestarts[a].samples[i]);
					// start later than decision max time
					if (starttime<=si.transitions.get(a).maxtime
					
							// earliest one
							&& starttime<firstStart
						)
					{
						firstStart=starttime;
						bestAction=a;
					}
				}
				
				// fall back to the first action if no action was found
				if (bestAction==-1)
				{
					bestAction=0; // TODO: traiter cas d'erreur
				}
				
				// copy successor from best action
				si.success[i]=siTrans[bestAction].success[i];
				si.finalcost[i]=siTrans[bestAction].finalcost[i];
				
				sumCost+=si.finalcost[i];
			}
			si.finalcostMean=sumCost/bn.nbSamples;
		}
		
		// get results from initial state
		StateInfo sis0=states.get(s0);
		double sumCost=0;
		int nbSuccess=0;
		for (int i=0;i<bn.nbSamples;i++)
		{
			sumCost+=sis0.finalcost[i];

			if (sis0.success[i]) nbSuccess++;
		}
		lastCondPlanCostMean=sumCost/bn.nbSamples;
		lastCondPlanProbSucc=((double)nbSuccess)/bn.nbSamples;
		// The same values are summed in the same order as si.finalcostMean, so exact equality
		// holds.
		assert(lastCondPlanCostMean==sis0.finalcostMean);
		
		System.out.println("Conditinal Plan with cost="+sumCost/bn.nbSamples+" et P="+lastCondPlanProbSucc);
		System.out.println("Number of generated states: "+states.size());

		ConditionalPlan cp=extractCondPlan(world,states,s0,bn);
		lastPlanningDuration=System.currentTimeMillis()-lastStartTime;
		return cp;
	}
	
	/** extract a conditional plan from all the candidate plans<br>
	 * s0 is used to eliminated variable time from parent states 
	 */
	private ConditionalPlan extractCondPlan(AbstractWorld world,TreeMap<AbstractState,StateInfo> states,AbstractState s0,BayesianNetwork bn)
	{
		// make state info
		ConditionalPlan condplan=new ConditionalPlan();
		
		int nextnumber=0;
		
		// enqueue initial state
		TreeSet<AbstractState> todo=new TreeSet<AbstractState>();
		TreeSet<AbstractState> done=new TreeSet<AbstractState>();
		todo.add(s0);
		// s0 always gets number 0; other states are numbered when reached from a parent.
		states.get(s0).stateNumber=nextnumber++;
		
		// for each state not already visited		
		while (!todo.isEmpty())
		{
			// get number of next state 
			AbstractState s=todo.pollFirst();
			done.add(s);
			StateInfo si=states.get(s);
			
			// create new state
			ConditionalPlan.State nstate=new ConditionalPlan.State();
			nstate.ID=si.stateNumber;
			
			// for each transition
			for (Transition t:si.transitions)
			{			
				// add all transitions to variable
				ConditionalPlan.CandidateAction ca=new ConditionalPlan.CandidateAction();
				ca.action=t.action;
				ca.minstart=t.mintime;
				ca.maxstart=t.maxtime;
				
				// generate next state number
				if (!done.contains(t.state))
				{
					states.get(t.state).stateNumber=nextnumber++;
					todo.add(t.state);
				}
				ca.nextStateID=states.get(t.state).stateNumber;
				
				// add time variables which need to wait before starting the action
				TreeSet<RandomVariableCont> towait=t.action.getRequiredValidTimes(world,s);
				// Time variables already valid in s0 are not waited for.
				towait.removeAll(s0.getAllValidTimeVars());
				for (RandomVariableCont time:towait)
					ca.timevarsToWait.add(time.getID());
				
				// add final action
				RandomVariableCont end=t.action.getEndTime(world,s,bn);
				ca.tarvarEnd=end.getID();

				// add action to the current state action list
				nstate.candidateActions.add(ca);
			}
			
			// add new cond plan state to the conditional plan
			condplan.states.add(nstate);
		}
	
		return condplan;
	}
	
	
	/** state info used for conditional planning, these information are used to pick the best transition going out from a state */
	static class StateInfo
	{
		/** number associated with the state used to regenerate the state as a deadline */
		int stateNumber=-1;
		
		/** all previously visited transitions going out of this state, used to select the decision test, the smaller the finalcost (mean) is, the more the transition is priority */
		ArrayList<Transition> transitions=new ArrayList<Transition>();
		/** samples of the success of this state */
		boolean[] success;
		/** samples of cost of this state */
		double[] finalcost;
		/** mean cost of this state */
		double finalcostMean=Double.NaN;
			
		/** number of transitions remaining to be processed */
		int nbTransitionsRemaining; 
	}

	/** create chart to export action decision for debug purpose*/
	public void exportDecisionChart(String[] actions,double[][] times,double[][] probSuccLater,double [][] costLater,
			double [][] probSuccNow,double[][] costNow,double[] decisionsMin,double[] decisionsMax,int[][] nbMatchedSamples)
	{
		NumberFormat nf3=NumberFormat.getInstance(Locale.ENGLISH);
		nf3.setMaximumFractionDigits(3);
		nf3.setGroupingUsed(false);
		NumberFormat nf1=NumberFormat.getInstance(Locale.ENGLISH);
		nf1.setMaximumFractionDigits(1);
		nf1.setGroupingUsed(false);
		
		int nbactions=times.length;
		// Called only when there is more than one action, so times[0] exists.
		int nbSamples=times[0].length;

		// create data		
		try
		{
			// Files go to the working directory, numbered by nbDecisions. PrintStream's
			// file-not-found and encoding errors are both IOExceptions, so any failure ends the
			// export silently.
			PrintStream out=new PrintStream("decision"+nbDecisions+".dat","utf-8");
			out.print("#");
			for (int i=0;i<nbactions;i++)
			{
				out.print(actions[i]+"\t\t\t\t\t");		
			}
			out.print("\n#");
			for (int i=0;i<nbactions;i++)
			{
				out.print("Time\tProbNow\tCostNow\tProbLater\tCostLater\t");
			}
			out.println();
			for (int j=0;j<nbSamples;j++)
			{
				// print lines
				for (int i=0;i<nbactions;i++)
				{
					out.print(times[i][j]+"\t"
							+nf3.format(probSuccNow[i][j])+"\t"
							+nf1.format(costNow[i][j])+"\t"
							+nf3.format(probSuccLater[i][j])+"\t"
							+nf1.format(costLater[i][j])+"\t"
							);
				}
				out.println();
			}
			out.close();
			
			// create GNUPLOT instructions
			out=new PrintStream("decision"+nbDecisions+".plt","utf-8");
			out.println("reset");		
			out.println("#set terminal postscript eps enhanced color size 7.0,4.5");
			out.println("#set output 'decision0.eps'");
			
			out.println("set grid x y");
			out.println("set xlabel \"Decision Time {/Symbol l}\"");
			out.println("set ylabel \"Probability of Success\"");
			out.println("set y2label \"Cost (in seconds)\"");
			out.println("set y2tics");
			out.println("set key outside");
			out.println("set key below title 'Legend' #box ls  -1");
			out.println("set yrange [0.0:1.0]");
			out.println();
			for (int i=0;i<nbactions;i++)
			{
				// not to display incorrect values
				if (decisionsMin[i]>10000) decisionsMin[i]=10000;
				
				{String actionname=(char)('a'+i)+"";
					out.println(" set arrow from "+decisionsMin[i]+",0 to "+decisionsMin[i]+",1 nohead lt -1");
					out.println("set label \"{/Symbol l}_{"+actionname+",min}\" at "+decisionsMin[i]+",0.3 right rotate by 90");
				}
				
				{String actionname=(char)('a'+i)+"";
					out.println(" set arrow from "+decisionsMax[i]+",0 to "+decisionsMax[i]+",1 nohead lt -1");
					out.println("set label \"{/Symbol l}_{"+actionname+",max}\" at "+decisionsMax[i]+",0.7 right rotate by 90");
				}
			}
			out.println();
			out.println("plot \\");
			for (int i=0;i<nbactions;i++)
			{
				if (i>0) out.print(", "); else out.print("  ");
				String actionname=(char)('a'+i)+"";
					// Each action takes five data columns: action i uses gnuplot columns 5i+1 to
					// 5i+5, so the second action uses 6 to 10.
					out.println("'decision"+nbDecisions+".dat' using "+(i*5+1)+":"+(i*5+2)+" smooth csplines title \"P("+actionname+"|t_{"+actionname+"}={/Symbol l})\" with linespoints lw 1 \\");
					out.println(", 'decision"+nbDecisions+".dat' using "+(i*5+1)+":"+(i*5+3)+" smooth csplines title \"C("+actionname+"|t_{"+actionname+"}={/Symbol l})\" axes x1y2 with linespoints lw 1 \\");
					out.println(", 'decision"+nbDecisions+".dat' using "+(i*5+1)+":"+(i*5+4)+" smooth csplines title \"P("+actionname+"|{/Symbol l}<t_{"+actionname+"}<{/Symbol l}_{"+actionname+",max})\" with linespoints lw 1 \\");
					out.println(", 'decision"+nbDecisions+".dat' using "+(i*5+1)+":"+(i*5+5)+" smooth csplines title \"C("+actionname+"|{/Symbol l}<t_{"+actionname+"}<{/Symbol l}_{"+actionname+",max})\" axes x1y2 with linespoints lw 1 \\");
					out.println("\\");
			}
			out.println();
			out.println();
			out.close();
		}
		catch(IOException e)
		{
			// export failures are ignored
		}
	}
	
	/** smooth an array */
	static public void smooth(double[] y,int i0,int i1)
	{
		// Centred moving average of width 5 over y[i0..i1), read from a copy so smoothed values
		// never feed back. Near the ends the window shrinks: y[i0] becomes the mean of the
		// original y[i0..i0+2]. An empty range writes nothing.
		int size=5;
		double sumY=0;
		int countX=0;
		double[] oy=y.clone();
		assert(i0>=0);
		assert(i1<=y.length);
		
		int demisize=size/2;
		for (int i=i0;i<i1+demisize;i++)
		{
			//add
			if (i<i1)
			{
				countX++;
				sumY+=oy[i];
			}
			// remove
			if (i-(size)>=i0)
			{
				countX--;
				sumY-=oy[i-(size)];
			}
			// set
			if (i-(demisize)>=i0)
				y[i-(demisize)]=sumY/countX;
		}
	}


}
