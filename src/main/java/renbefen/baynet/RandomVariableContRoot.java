package renbefen.baynet;

import stats.ConstantDistribution;
import stats.Distribution;

public class RandomVariableContRoot extends RandomVariableCont 
{
	private Distribution distribution;
	protected Object key;	

	public RandomVariableContRoot(Object nom, Distribution d) 
	{
		this.key 		= nom;
		this.distribution = d;
	}
	
	@Override
	public int compareDefTo(RandomVariable o)  // definition, so not samples
	{
		int d = getType().ordinal()-o.getType().ordinal();
		if(d!=0)return d;
		// Equal types make the cast valid. Keys must be Comparable with each other.
		RandomVariableContRoot co = (RandomVariableContRoot)o;
		return ((Comparable)key).compareTo(co.key);
	}

	
	@Override
	public synchronized void preevaluate(int nbSampleInBN) 
	{
		super.preevaluate(nbSampleInBN);
		// Comparison values are fresh draws, unrelated to samples. For a single value the mean is
		// used, so the result does not vary from run to run.
		if(samplesToCompare.length!=1) // an unique value is sufficient for a root if it's sampled
		{
			for(int i =0;i<samplesToCompare.length;i++)
			{
				samplesToCompare[i]=distribution.sample();
			}
		}
		else
		{
			samplesToCompare[0]=distribution.getMean(); //!!! est-ce que ça suffit ??? mais si c'est une erreur, ce n'est pas une erreur du compare. A vérifier
		}
	}

	@Override
	public synchronized void evaluate(int nbSamples) 
	{
		if(this.samples!=null && this.samples.length==nbSamples) return;
		double[] samples = new double[nbSamples];
		
		// A single requested sample is the distribution mean, not a random draw.
		if(samples.length!=1) // an unique value is sufficient for a root if it's sampled
		{
			for(int i =0;i<samples.length;i++)
			{
				samples[i]=distribution.sample();
			}
		}
		else
		{
			samples[0]=distribution.getMean(); //!!! est-ce que ça suffit ??? mais si c'est une erreur, ce n'est pas une erreur du compare. A vérifier
		}
		evaluateStats(samples);
		this.samples=samples;
	}

	@Override
	public Type getType()
	{
		return Type.ContRoot;
	}

	@Override
	public boolean canSamplesBeUncached() 
	{
		// Re-evaluating draws new random values, so dropped root samples could not be rebuilt to
		// match descendants already computed from them.
		return false;
	}


	@Override
	public String definitionString() 
	{
		return "~"+distribution;
	}

	@Override
	protected RandomVariable copy(BayesianNetwork bncopy) 
	{
		// The copy shares key and distribution but none of the samples.
		return new RandomVariableContRoot(key, distribution); 
	}
	
	public void setDistribution(Distribution d)
	{
		// Cleared first so isEvaluated cannot report samples drawn from the previous distribution.
		this.clearSamples();
		distribution =d;
	}
	
	@Override
	public String toString()
	{
		if(distribution instanceof ConstantDistribution)return distribution.toString();
		return super.toString();
	}
}
