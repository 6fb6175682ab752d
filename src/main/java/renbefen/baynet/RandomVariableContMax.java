/*
 * Builds a continuous variable whose value is the largest of its parents, computed position by
 * position on aligned sample arrays. preevaluate does this on the parents' short comparison
 * arrays, and evaluate does it on their full sample arrays before evaluateStats fills mean and
 * stddev. compareDefTo orders two such variables by parent count and then parent by parent. copy
 * rebuilds the node against the parents' counterparts in a copied network.
 */
package renbefen.baynet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class RandomVariableContMax extends RandomVariableCont 
{
	public RandomVariableContMax(Collection<RandomVariableCont>vars)
	{
		parents.addAll(vars);
	}
	public RandomVariableContMax(RandomVariableCont rv1, RandomVariableCont rv2) 
	{
		parents.add(rv1);
		parents.add(rv2);
	}

	@Override
	public void preevaluate(int nbSampleInBN) 
	{
		super.preevaluate(nbSampleInBN);
	
		// Starting from -infinity, each position is the largest parent value. Parents must be
		// preevaluated before this call.
		for(int i=0;i<samplesToCompare.length;i++)
		{
			samplesToCompare[i]=Double.NEGATIVE_INFINITY;
		}
		
		for(RandomVariable rv:parents)
		{
			RandomVariableCont rvc = (RandomVariableCont)rv;
			for(int i=0;i<samplesToCompare.length;i++)
			{
				double v = rvc.samplesToCompare[i];
				if(v>samplesToCompare[i])samplesToCompare[i]=v;
			}
		}
	}
	

	@Override
	public void evaluate(int nbSamples) 
	{
		// Cached samples of the requested length are reused, so the parents are not read again.
		if(this.samples!=null && this.samples.length==nbSamples) return;
		// Starts from -infinity, as preevaluate does. Each parent must hold at least nbSamples
		// evaluated samples, aligned by index.
		double[] samples = new double[nbSamples];
		Arrays.fill(samples, Double.NEGATIVE_INFINITY);
		// filled locally, this.samples is only set once complete
		
		for(RandomVariable rv:parents)
		{
			RandomVariableCont rvc = (RandomVariableCont)rv;
			for(int i=0;i<samples.length;i++)
			{
				double v = rvc.samples[i];
				if(v>samples[i])samples[i]=v;
			}
		}
	
		evaluateStats(samples);	
		this.samples 	= samples;
	}

	@Override
	public int compareDefTo(RandomVariable rv) 
	{
		// Variables of different types are ordered by their Type ordinal, and only same-typed ones
		// reach the parent comparison.
		int d = getType().ordinal()-rv.getType().ordinal();
		if(d!=0)return d;
		
		if(rv instanceof RandomVariableCont )
		{
			RandomVariableContMax other = (RandomVariableContMax)rv;
			
			// first comparison: get the size
			d = parents.size() - other.parents.size();
			if(d!=0)return d;
			
			// With equal counts, parents are compared pairwise in the order parents iterates, and
			// the first unequal pair decides.
			Iterator<RandomVariable>iter1 = parents.iterator();
			Iterator<RandomVariable>iter2 = other.parents.iterator();

			while(iter1.hasNext())
			{
				RandomVariable first = iter1.next();
				RandomVariable second = iter2.next();
				d = first.compareTo(second);
				if(d!=0) return d;
			}
			return 0;
		}
		else
		{	
			return  0;
		}
		
	}

	@Override
	public Type getType()
	{
		return Type.ContMax;
	}


	@Override
	public String definitionString() 
	{
		// For parents with ids 3 and 7 this produces =Max(t3,t7).
		String def = "=Max(";
		boolean first = true;
		for(RandomVariable r:parents)
		{
			if(first)first=false;
			else def += ",";
			
			def += "t"+r.id;
		}
		
		def += ")";
		return def;
	}
	
	
	@Override
	protected RandomVariable copy(BayesianNetwork bncopy) 
	{
		// Each parent is replaced by bncopy.variables.ceiling(parent), the least variable in the
		// copy's ordering not below it. That is the counterpart when the copy holds a variable
		// that compares equal.
		LinkedList<RandomVariableCont> newparents = new LinkedList<RandomVariableCont>();
		for(RandomVariable parent: this.parents)
		{
			newparents.add((RandomVariableCont)bncopy.variables.ceiling(parent));
		}
		return new RandomVariableContMax(newparents);
	}
	
}
