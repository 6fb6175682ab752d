package renbefen.baynet;

import java.util.Set;
import java.util.TreeSet;

import stats.ConstantDistribution;

/**
 * Keeps each variable once, indexed three ways: by id, by definition and by leading samples. The
 * last two let add() return an existing equivalent variable instead of a duplicate.
 */
public final class BayesianNetwork {

	protected final TreeSet<RandomVariable> variables = new TreeSet<RandomVariable>();
	private final TreeSet<RandomVariable> variablesByDef = new TreeSet<RandomVariable>(RandomVariable.instanceDefComparator);
	private final TreeSet<RandomVariable> variablesBySamples = new TreeSet<RandomVariable>(RandomVariable.instanceSamplesComparator);
	private RandomVariable firstEvaluatedSamples;
	private RandomVariable lastEvaluatedSamples;
	private int nbVarsInCache = 0;

	/**
	 * Replaced in the constructor by the instance add() returns, so getZero() gives the one stored
	 * in the network.
	 */
	private RandomVariableCont zero = new RandomVariableContRoot("t0", ConstantDistribution.ZERO);

	public int nbSamples = 64 * 64;
	public long nbVarEvaluations = 0;
	public int nbMaxVarsCached = 10000;
	public boolean compareSamples = true;
	public boolean renumberIDs = true;
	public double beta = Double.NaN;

	public BayesianNetwork() { zero = (RandomVariableCont) add(zero); }

	/**
	 * Every variable needs its comparison samples before the samples-ordered set can compare it, so
	 * the set is filled anew from them.
	 */
	public void activateCompareSamples() {
		compareSamples = true;
		// Preevaluate everything
		variablesBySamples.clear();
		for(RandomVariable rv:variables) {
			rv.preevaluate(nbSamples);
			variablesBySamples.add(rv);
		}
	}

	/**
	 * This is the core function for estimating the value of a random variable
	 * using the Monte-Carlo simulation.
	 * 
	 * The function uses a simple least-recently-used cache for keeping the samples of random variables.
	 * 
	 * Locked variables are never put in the cache, so they are never evicted.
	 */
	public void estimate(final RandomVariable rv) {
		synchronized (this) { 
			// if this variable has already been evaluated, let's tag it as used (LRU).
			if(rv.isEvaluated(nbSamples)) {
				// Locked variables are kept out of the LRU list, so there is nothing to reorder.
				if(rv.canSamplesBeUncached() == false) {	return; }
				
				// If the rand var is not in the LRU list, there is nothing to move.
				if (rv.nextEvaluatedSamples == null && rv.previousEvaluatedSamples == null) { return; }
				
				assert(rv.isEvaluated(nbSamples));
				
				if(rv == lastEvaluatedSamples) { return; }

				// If we get here, the rv is not at the end of the list.
				if(rv == firstEvaluatedSamples) {
					assert(rv.previousEvaluatedSamples == null);

					// rv is first but not last, so the list has at least two entries and the new
					// head exists.
					firstEvaluatedSamples = rv.nextEvaluatedSamples;
					firstEvaluatedSamples.previousEvaluatedSamples = null;

					lastEvaluatedSamples.nextEvaluatedSamples  = rv;
					rv.previousEvaluatedSamples   = lastEvaluatedSamples;
				} else {
					if(rv.nextEvaluatedSamples == null) {
						System.out.println("Erreur");
						System.out.println("nbVarsInCache="+nbVarsInCache);
						assert(false);
					}
					rv.nextEvaluatedSamples.previousEvaluatedSamples = rv.previousEvaluatedSamples;
					rv.previousEvaluatedSamples.nextEvaluatedSamples = rv.nextEvaluatedSamples;

					rv.previousEvaluatedSamples = lastEvaluatedSamples;
					lastEvaluatedSamples.nextEvaluatedSamples = rv;
				}
				lastEvaluatedSamples = rv;
				lastEvaluatedSamples.nextEvaluatedSamples = null;
				return;
			}
		}

		// Assure that all parents are evaluated.
		for(RandomVariable parent:rv.parents) { estimate(parent); }

		synchronized (rv) {
			// The evaluate command performs the actual samples itself.
			rv.evaluate(nbSamples);
			rv.compute_iCDF(beta);
		}
		synchronized (this) { nbVarEvaluations++; }
	
		
		if(rv.canSamplesBeUncached()) {
			synchronized (this) {

				// Evicts the head, which is the least recently used entry, before appending, so
				// the count never exceeds nbMaxVarsCached. The evicted variable is re-evaluated on
				// its next estimate().
				if(nbVarsInCache >= nbMaxVarsCached) {
					// Evict the least recently used variable.
					RandomVariable todelete = firstEvaluatedSamples;
					firstEvaluatedSamples = firstEvaluatedSamples.nextEvaluatedSamples;
					firstEvaluatedSamples.previousEvaluatedSamples = null;

					if(todelete.canSamplesBeUncached()) todelete.clearSamples();
					todelete.nextEvaluatedSamples = null;
					assert(todelete.previousEvaluatedSamples == null);
					nbVarsInCache--;
				}

				// We finish by marking the rv as evaluated
				if(rv.nextEvaluatedSamples != null || rv.previousEvaluatedSamples != null) {
					// The variable is already in the LRU cache : we leave it there
				} else {
					if(lastEvaluatedSamples == null) {
						assert(nbVarsInCache == 0);
						lastEvaluatedSamples = rv;
						firstEvaluatedSamples = rv;
						rv.nextEvaluatedSamples = null;
						rv.previousEvaluatedSamples = null;
					} else {
						lastEvaluatedSamples.nextEvaluatedSamples = rv;
						rv.previousEvaluatedSamples = lastEvaluatedSamples;
						rv.nextEvaluatedSamples = null;
						lastEvaluatedSamples = rv;
					}
					nbVarsInCache++;
				}
			}
		}
	}

	/**
	 * Return the random variable that have already been defined.
	 * But create it new in the random variable list if it is a new one.
	 * @param randvar
	 * @return A random variable
	 */
	public final synchronized RandomVariable add(final RandomVariable randvar) {
		// First try : it is already in the network.
		if(variables.contains(randvar)) {
			return randvar;
		}
		
		// Is there already a rand var with same definition.
		synchronized(variablesByDef) {
			// floor() gives the greatest entry not above randvar; it is a duplicate only if the
			// definitions compare equal.
			RandomVariable samervdef = variablesByDef.floor(randvar);
			if((samervdef != null) && (samervdef.compareDefTo(randvar) == 0))
				return samervdef;
		}

		// Are there other rand var with same samples.
		if(compareSamples) {
			synchronized(this) {
				// Prepares the comparison samples that variablesBySamples orders by.
				randvar.preevaluate(nbSamples);
				RandomVariable samervsamples = variablesBySamples.floor(randvar);
				if((samervsamples != null) && (samervsamples.compareSamplesTo(randvar) == 0))
					return samervsamples;
			}
		}

		// Now let's add this rand var instance
		estimate(randvar);

		synchronized(variables) {
			// Set before insertion because the id set is ordered by id. Ids become 0, 1, 2… in
			// insertion order, with zero at 0.
			if(renumberIDs)randvar.id = variables.size();
			variables.add(randvar);
		}
		synchronized(variablesByDef) {
			variablesByDef.add(randvar);
		}
		if(compareSamples) {
			synchronized(variablesBySamples) {
				variablesBySamples.add(randvar);
			}
		}
		return randvar;
	}

	/**
	 * Returns the number of random variables of this Bayesian network.
	 *
	 * @return the number of random variables.
	 */
	public int getNbRanVars(){
		return variables.size();
	}


	/**
	 * A different count makes isEvaluated() false for every old sample array. All locks must
	 * already be released.
	 */
	public void redoSamples(int newnbsamples) {
		for(RandomVariable rv: variables) {
			rv.clearSamples();
			rv.previousEvaluatedSamples = null;
			rv.nextEvaluatedSamples = null;
			assert(rv.nbLocks == 0);
			nbVarsInCache = 0;	
		}
		firstEvaluatedSamples = null;
		lastEvaluatedSamples = null;
		nbSamples = newnbsamples;
	}

	public RandomVariableCont getZero() { return zero; }

	/**
	 * Returns vars plus all their ancestors. Skipping closed entries stops the loop from
	 * revisiting shared ancestors.
	 */
	public Set<RandomVariable> getAncestorsSubNet(Set<RandomVariable> vars) {
		TreeSet<RandomVariable> open = new TreeSet<RandomVariable>(vars);
		TreeSet<RandomVariable> closed = new TreeSet<RandomVariable>();
		while(!open.isEmpty()) {
			RandomVariable rv = open.pollFirst();
			closed.add(rv);
			for(RandomVariable p: rv.parents) {
				if(!closed.contains(p)) {
					open.add(p);
				}
			}
		}
		return closed;
	}

	public BayesianNetwork copy() {
		BayesianNetwork bncopy = new BayesianNetwork();
		// Only definitions merge, so each copy keeps the original's id.
		bncopy.compareSamples = false;
		bncopy.nbSamples = nbSamples;
		bncopy.beta = beta;

		// Walks in id order, so each parent (lower id) is copied before its children look it up.
		for(RandomVariable rv: variables) {
			RandomVariable rvcopy = rv.copy(bncopy);

			for(RandomVariable p: rvcopy.parents) {
				assert(p.id<=rv.id);
			}

			
			rvcopy = bncopy.add(rvcopy);
			assert(rvcopy.id == rv.id);
		}

		return bncopy;
	}

	/**
	 * Return a random variable that have the same ID as he parameter
	 * Null if none
	 */
	public RandomVariable getRanVarWithSameId(RandomVariable rv) {
		// ceiling() gives the entry with that id or the next higher one, so the id is checked
		// again.
		RandomVariable rvfound = variables.ceiling(rv);
		if(rvfound != null && rv.id == rvfound.id) { return rvfound; } else {return null; }
	}

}
