package renbefen.baynet;

import java.util.Arrays;

import stats.NormalDistribution;

// Preevaluation scheme:
// if preevaluate is called, samplesToCompare will be non null, containing values
// not necessary associated with real samples. 
// This is used for comparing RandomVariables using their distribution, without
// comparing the actual objects, that is to say, without comparing the order of the objects in the definition.
// This compare is probabilist, because the samplesToCompare used for the comparison are typically
// a small number of samples.

// use isEvaluated to know if the samples requested are already computed and cached !

// samplesToCompare is never tested against null, it's assumed non null after its initialization.

public abstract class RandomVariableCont extends RandomVariable
{

	public double[] 	samples;	
	public double 		mean 	= Double.NaN;
	public double 		stddev 	= Double.NaN;
	public double       value_icdf = Double.NaN;
		
	public double		samplesToCompare[];
	
	@Override
	public void preevaluate(int nbSampleInBN)
	{
		int n			= Math.min(maxNumberSamplesToCompare,nbSampleInBN);
		samplesToCompare = new double[n];
	}

	public void evaluateStats(double[]samples) // stats computed during the evaluaton
	{
		mean = 0;
		stddev = 0;
		
		for(int i=0,n=samples.length;i<n;i++)
		{
			mean +=samples[i];
			stddev += samples[i]*samples[i];
		}	
		mean /= samples.length;
		// Population standard deviation, sqrt(E[x²] − mean²), dividing by n and not n−1. For
		// samples {1,3}: mean 2, E[x²] 5, stddev sqrt(5−4) = 1. An empty array gives NaN.
		stddev = Math.sqrt(stddev/samples.length-mean*mean);
		nbCallEstimate++;
	}

	public static long nbCallEstimate=0;
	
	@Override
	public void compute_iCDF(double beta) //computed on the sorted samples
	{
		// Sorts a clone because samples stay index-aligned with the samples of other variables,
		// which Max, Min and Sum combine position by position.
		double[] sortedSamples = samples.clone();
		Arrays.sort(sortedSamples);
		
		// For 100 samples and beta 0.95 the index is 95, the 96th smallest value. Indices past the
		// end are clamped to the largest value.
		int i = (int)(beta * sortedSamples.length);
		if(i>=sortedSamples.length)i=sortedSamples.length-1;
		this.value_icdf = sortedSamples[i];
	}

	@Override
	public synchronized void clearSamples()
	{
		// keep a copy of the samples used for comparison before dropping them
		if(samplesToCompare==samples && samples!=null)
		{
			int n			= maxNumberSamplesToCompare;
			if(n>samples.length)n=samples.length;
			
			double newSamplesToComnpare[] = new double[n];
			System.arraycopy(samples, 0, newSamplesToComnpare, 0, n);
			samplesToCompare =  newSamplesToComnpare;
		}
		
		samples 	= null;
	}


	@Override
	public synchronized boolean isEvaluated(int nbsamples) 
	{
		if(samples!=null && samples.length==nbsamples)
		{
			return true;
		}
		return false;
	}

	public double getError(double confidenceLevel) {
		double alpha = 1-confidenceLevel;
		int nbsamples = samples.length;
		// Confidence half-width for the mean: stddev·z/sqrt(n). A level of 0.95 gives alpha 0.05
		// and PhiInverse(0.975), about 1.96. Requires samples to be evaluated.
		return stddev*NormalDistribution.PhiInverse(1.-alpha/2)/Math.sqrt(nbsamples);
	}
	
	
	// tolerance when comparing samples
	private static double epsilon = 0.000001;

	private static int maxNumberSamplesToCompare = 32;
	
	@Override
	public int compareSamplesTo(RandomVariable rv) 
	{
		if(!(rv instanceof RandomVariableCont))
		{	
			int d = this.getType().ordinal()-rv.getType().ordinal();
			return d;
		}
		RandomVariableCont other = (RandomVariableCont)rv;
		// Assumes other.samplesToCompare is at least this long, as when both were preevaluated
		// with the same sample count. Differences within epsilon count as equal.
		int n = Math.min(maxNumberSamplesToCompare, samplesToCompare.length);
		for(int i=0;i<n;i++) 
		{
			double d = samplesToCompare[i]-other.samplesToCompare[i];
			if(d<-epsilon)return -1;
			if(d> epsilon)return  1;
		}
		return 0;
	}

	@Override
	public String toString()
	{
		return "rv"+id+"(Âµ="+mean+";Ïƒ="+stddev+")";
	}

}
