package renbefen.simpleplanner;

import renbefen.model.Action;
import renbefen.model.ActionDef;
import renbefen.model.Goal;
import renbefen.model.State;
import renbefen.model.World;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.TreeSet;

// ===================================================
// Recherche en avant de type A* sur les actions instanciées,
// avec pour heuristique le nombre de sous-buts restants.
// ===================================================


public class SimpleForwardPlanner {
	
	/**
	 * Orders Open by f, then by state, so nodes with equal f stay distinct unless they share a
	 * state. A node's f must not change while it is in Open, or remove will not find it.
	 */
	private static class FComparator implements Comparator<SearchNode> // pour arbre ordonné
	{ 
		@Override
	    public int compare( SearchNode e1, SearchNode e2)
		{
	        if (e1.f < e2.f) return -1;
	        else if (e1.f > e2.f) return 1;
	        else return e1.state.compareTo(e2.state);
	      }
	};
	
	
	/**
	 * The natural ordering compares states only, so checkOpen and Close each hold at most one node
	 * per state.
	 */
	public static class SearchNode implements Comparable<SearchNode> {
		public State state;
		public SearchNode parent;
		public Action action;
		public double f, g, h;
		
		public SearchNode(State s) {
			state=s;
		}
		
		@Override
		public int compareTo(SearchNode o)
		{
			return state.compareTo(o.state);
		}
	}
	
	/**
	 * algo paramaters
	 */
	public int nbMaxNodes = 300000;
	
	/**
	 * output values ... here just one plan is produced
	 */
	public int lastNbExplored = 0;
	public int lastNbExpanded = 0;
	public double lastQuality = Double.POSITIVE_INFINITY;
	public boolean metricIsTime = true;
	
	/**
	 * Construit l'ensemble des actions instanciees à partir des fiches.

	 */
	private synchronized LinkedList<Action> instancierActions(World world) {
		System.out.println("Instanciation des actions.");
		LinkedList<Action> actions = new LinkedList<Action>();
		for (ActionDef actiondef : world.domain.actions.values()) {
			int[] binding = new int[actiondef.arguments.size()];  // initialisé à zéro
			int currentVar = actiondef.arguments.size();
			// Steps through every binding like an odometer, with the last argument changing
			// fastest. Example: two arguments with 2 and 3 objects give
			// [0,0],[0,1],[0,2],[1,0],[1,1],[1,2], which is six actions. With no arguments,
			// exactly one action with an empty binding is built.
			do {
				if ( currentVar >= actiondef.arguments.size() ) {
					// construit et ajoute l'action instanciee avec le binding final           
					Action action = new Action(actiondef, world, binding.clone());
					actions.add(action);
					currentVar--;
				}
				if (currentVar >= 0) {
					// avance l'increment
					binding[currentVar]++;
					// revient à zéro quand tous les objets du type ont été parcourus
					int type = actiondef.arguments.getType(currentVar);
					if( binding[currentVar] >= world.getObjectCount(type) ){
						binding[currentVar] = 0;
						currentVar--;
					} else {
						currentVar = actiondef.arguments.size();
					}
				}
			} while ( currentVar >= 0 );
		}
		System.out.println(" "+actions.size()+" actions.");
		return actions;
	}
	
	
	
	
	public LinkedList<Action> generatePlan(World world, State s0, Goal goal)
	{
		LinkedList<Action> actions = instancierActions(world);
		lastQuality = Double.POSITIVE_INFINITY;
		TreeSet<SearchNode> Open = new TreeSet<>(new FComparator()); // alerte normalement c'est une priorityQueue
		TreeSet<SearchNode> checkOpen = new TreeSet<>();
		TreeSet<SearchNode> Close = new TreeSet<>();
		// Créer les noeuds de départ
		SearchNode n0 = new SearchNode(s0);
		
		Open.add(n0);
		
		LinkedList<Action> plan=null;
		
		// main loop ...
		State lastState = null;
		// The search stops when Open plus Close reaches nbMaxNodes. Then, as with an empty Open,
		// an empty plan is returned.
		while (!Open.isEmpty() && Open.size()+Close.size() < nbMaxNodes )
		{
			SearchNode n1 = Open.first() ;
			// ===================================================
			// teste les buts
			// ===================================================
			if (goal.isSatisfied(n1.state))
			{
				System.out.println("Solution trouvÃ©e avec coÃ»t de : "+n1.g);
				System.out.println("Last State:");
				System.out.println(n1.state.toString());
				// return
				lastQuality = n1.g;
				lastState = n1.state;
				plan = new LinkedList<Action>();
				// Walks back from the goal node. The root has no action, so it is skipped, and
				// addFirst puts the actions in execution order.
				for(SearchNode e=n1 ; e!=null ; e=e.parent)
				{
					if (e.parent!=null) {
						plan.addFirst(e.action);
					}
					System.out.println("Previous State:");
					System.out.println(e.state.toString());
				}
				break;
			}

			// ===================================================
			// ferme le sommet
			// ===================================================
			Open.remove(n1);
			checkOpen.remove(n1);
			Close.add(n1);
			
			// ===================================================
			// construit les fils
			// ===================================================
			int nbActions = 0;
			for(Action action : actions) {
				if ( ! action.isApplicable(world, n1.state) ) continue;
				
				nbActions++;
				State s2 = action.apply(world, n1.state);
				SearchNode n2 = new SearchNode(s2);
				// ===================================================
				// calcul les heuristiques
				// ===================================================
                                double cost;
                                if (metricIsTime) {
                                    // When metricIsTime, the step cost is the mean duration from
                                    // the parent state. Otherwise each action costs 1, so g counts
                                    // steps.
                                    cost = action.getDuration(world, n1.state).getMean();
                                } else {
                                    cost = 1;
                                }
				n2.g = n1.g + cost;   // cout 
				n2.parent = n1;
				n2.action = action;	
				// h is the number of subgoals not yet met in the child state.
				n2.h = goal.nbRemainingSubGoals(s2);
				n2.f = n2.g + n2.h;
				
				// ===================================================
				// l'ajoute à la frontiere si nécessaire ...
				// si déjà dans close, on ne le change plus
				// ===================================================
				if ( !Close.contains(n2) )
				{
					boolean ajouteraopen = true;
					// ici soit le fils existe deja dans open soit non ...
					if ( checkOpen.contains(n2) ) {
						// contains was true, so the first node at or after n2 in state order is
						// the one with the same state.
						SearchNode n3 = checkOpen.tailSet(n2).first();  // noeud de même état déjà dans open
						// Only the cheaper path is kept for each state. On equal g the existing
						// node stays.
						if (n2.g < n3.g) // plus optimal 
						{
				    		Open.remove(n3);
				    		checkOpen.remove(n3);
						} else
						{
							ajouteraopen =false;
						}
					}
					if ( ajouteraopen )
					{
						Open.add(n2);
						checkOpen.add(n2);
					}
				}
				
	        }
		
			if (Close.size() % 1000==0)
			{
				System.out.println("  >> Close.size()="+Close.size());
			}
		}
		
		// Aucune solution...
		if (plan==null) {
			  System.out.println("No Plan Found!");
			  plan = new LinkedList<Action>();
		}
		
		lastNbExplored = Close.size();
		lastNbExpanded = Close.size() + Open.size();
		System.out.println("  Nb Explored States : " + lastNbExplored);
		System.out.println("  Nb Expanded States : " + lastNbExpanded);
		return plan;
	}
	
	
}
