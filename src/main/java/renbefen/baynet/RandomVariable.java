package renbefen.baynet;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * Identity, ordering, equals and hashCode all use id alone, so two instances with the same id are
 * the same element in every id-ordered set.
 */
public abstract class RandomVariable implements Comparable<RandomVariable> {

	// ================== ATTRIBUTES ================== //

	protected int id = nextID++;

	private static int nextID = 1;

	protected long evalSeq = -1;

	/**
	 * While above zero the variable stays out of the network's LRU list and its samples are never
	 * evicted; one locked while in the list leaves it when it reaches the head.
	 */
	protected int nbLocks = 0;

	protected enum Type { ContRoot, ContSum, ContMin, ContMax, BoolCompare }

	public TreeSet<RandomVariable> parents = new TreeSet<RandomVariable>();

	// ================== Linked list for LRUCache ================== //

	protected RandomVariable 	previousEvaluatedSamples = null;
	protected RandomVariable 	nextEvaluatedSamples	 = null;

	public RandomVariable() {
		assert(nextID > 0);
	}

	public int getID() {
		return id;
	}

	@Override
	public int compareTo(RandomVariable rv) {
		return id - rv.id;
	}

	@Override
	public boolean equals(Object rv) {
		if(id == ((RandomVariable) rv).id)
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		return id;
	}

	public String toString() {
		return "rv"+id;
	}

	public abstract String definitionString();

	// ================== EVALUATION ================== //

	/**
	 * Clear the samples
	 */
	public abstract void clearSamples();


	/**
	 * Prepares the samples used for comparing random variables.
	 */
	public abstract void preevaluate(int nbSamples);

	/**
	 * This function actually computes the samples.
	 * Depending on the computation done it can be more or less long.
	 * It should be done only once. (call the function isEvaluated before evaluating)
	 */
	public abstract void evaluate(int nbSamples);

	/**
	 * Know if the samples have been generated.
	 * @return true if the samples have been generated.
	 */
	public abstract boolean isEvaluated(int nbSamples);

	public abstract void compute_iCDF(double beta);

	/**
	 * Compare the definitions of the expression represented by this random variable.
	 * It is mainly used for managing a cache of random variables tree set.	
	 */
	public abstract int compareDefTo(RandomVariable other);

	/**
	 * Use this function to compare two random variable but will compare just the
	 * few first samples.
	 */
	public abstract int compareSamplesTo(RandomVariable other);


	public boolean canSamplesBeUncached() { 
		if(nbLocks == 0)
			return true;
		else
			return false;
	}

	/**
	 * Each lock() needs a matching unlock(); going below zero trips the assertion.
	 */
	public void lock() {nbLocks++;}

	public void unlock() { 
		nbLocks--;
		assert(nbLocks >= 0);
	}
	
	/**
	 * Copy that rand var into the given bn;
	 */
	abstract protected RandomVariable copy(BayesianNetwork bncopy);

	public abstract Type getType();

	protected static DefinitionComparator instanceDefComparator = new DefinitionComparator();

	static public class DefinitionComparator implements Comparator<RandomVariable> {
		@Override
		public int compare(RandomVariable v1, RandomVariable v2) {
			return v1.compareDefTo(v2);
		}
	}


	static public class RVEvalIDComparator implements Comparator<RandomVariable> {
		@Override
		public int compare(RandomVariable v1, RandomVariable v2) {
			// Compares by sign instead of casting the long difference to int, which could overflow
			// and flip the order.
			long d = v1.evalSeq - v2.evalSeq;
			if (d < 0) return -1; else if (d > 0) return 1; else return 0;
		}
	}

protected static SamplesComparator instanceSamplesComparator = new SamplesComparator();

/**
 * Orders by leading samples; the network uses it to detect variables whose samples coincide.
 */
static public class SamplesComparator implements Comparator<RandomVariable> {
	@Override
	public int compare(RandomVariable v1, RandomVariable v2) {
		return v1.compareSamplesTo(v2);
	}
}
}
