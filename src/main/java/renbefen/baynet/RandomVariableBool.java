/*
 * Boolean random variable base: samples holds one truth value per Monte-Carlo draw, and
 * samplesToCompare holds a short prefix that orders variables by their draws. The mean is the
 * fraction of true draws and feeds getError's interval; clearSamples keeps the prefix, so sample
 * comparison still works after eviction.
 */
package renbefen.baynet;

import stats.NormalDistribution;

public abstract class RandomVariableBool extends RandomVariable {

	public boolean[] samples;
	public boolean[] samplesToCompare;

	public double mean = Double.NaN;
	
	public void preevaluate(int nbSampleInBN) {
		int n = Math.min(RandomVariableBool.maxNumberSamplesToCompare,nbSampleInBN);
		samplesToCompare = new boolean[n];
	}
	
	/**
	 * Counts true draws, then divides by the length: 3 true out of 4 gives 0.75, and an empty
	 * array gives NaN.
	 */
	public void evaluateStats(boolean[] samples) {
		mean = 0;
		for(int i = 0; i < samples.length; i++) {
			if(samples[i]) { mean+=1; }
		}
		mean /= samples.length;
		nbCallEstimate++;
	}
	
	public static long nbCallEstimate = 0;
	
	public void compute_iCDF(double beta) {
		
	}

	public synchronized void clearSamples() {
		// When the prefix is the samples array itself, up to the first 32 draws are copied out
		// before samples is nulled.
		if((samplesToCompare == samples) && (samples != null)) {
			int n = maxNumberSamplesToCompare;
			if(n > samples.length) { n = samples.length; }
			samplesToCompare = new boolean[n];
			System.arraycopy(samples, 0, samplesToCompare, 0, n);
		}
		samples = null;
	}

	public synchronized boolean isEvaluated(int nbsamples) {
		if((samples != null) && (samples.length == nbsamples))
			return true;
		else
			return false;
	}

	public double getError(double confidenceLevel) {
		double alpha = 1 - confidenceLevel;
		int nbsamples = samples.length;
		// Half-width of the interval, e.g. mean 0.5, level 0.95 (z≈1.96), n=4096 gives
		// sqrt(0.25)*1.96/64 ≈ 0.0153.
		return Math.sqrt(mean * (1 - mean)) * NormalDistribution.PhiInverse(1.0 - alpha/2.0) / Math.sqrt(nbsamples);
	}

	/**
	 * This epsilon value is used to determine equality between doubles.
	 */
	private static double epsilon = 1e-06;

	private static int maxNumberSamplesToCompare = 32;
	
	/**
	 * Compares the first samples of the random variables;
	 * variables of another kind are ordered by type.
	 */
	public int compareSamplesTo(RandomVariable rv) {

		// Variables of another class are ordered by enum ordinal without reading their draws.
		if(!(rv instanceof RandomVariableBool)) {
			int d = getType().ordinal() - rv.getType().ordinal();
			return d;
		}
		
		RandomVariableBool other = (RandomVariableBool) rv;
		
		// The first differing draw decides, with true above false: true against false at index 0
		// returns 1.
		int n = Math.min(maxNumberSamplesToCompare,samplesToCompare.length);

		for(int i = 0; i < n; i++) {
			int d = (samplesToCompare[i]?1:0) - (other.samplesToCompare[i]?1:0);
			if(d != 0)
				return d;
		}
		return 0;
	}

	public String toString() {
		return "rv"+id+"(\u00c2\u00b5="+mean+")";
	}
	
}
