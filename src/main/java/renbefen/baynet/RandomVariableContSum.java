/*
 * Builds a continuous variable equal to a weighted sum of its inputs, sample by sample. Inputs go
 * into a TreeMultiSet that counts repeats, so the inputs x, x and y are stored as x with count 2
 * and y with count 1, and each sample is 2x+y. preevaluate applies this to the comparison arrays,
 * and evaluate applies it to the full samples before evaluateStats. compareDefTo compares the two
 * multisets, so the definition does not depend on the order of the inputs.
 */
package renbefen.baynet;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RandomVariableContSum extends RandomVariableCont 
{
	/**
	 * Keyed by the variables' own ordering; each count is the factor applied to that input.
	 */
	private TreeMultiSet<RandomVariableCont> variables= new TreeMultiSet<RandomVariableCont>();
	
	public RandomVariableContSum(Collection<RandomVariableCont>vars)
	{
		for(RandomVariableCont rv:vars)
		{
			variables.add(rv);
			parents.add(rv);
		}
	}
	public RandomVariableContSum(RandomVariableCont rv1, RandomVariableCont rv2) 
	{
		variables.add(rv1);
		variables.add(rv2);
		
		parents.add(rv1);
		parents.add(rv2);
	}

	@Override
	public void preevaluate(int nbSampleInBN) 
	{
		super.preevaluate(nbSampleInBN);
	
		for(int i=0;i<samplesToCompare.length;i++)
		{
			// Positions start at zero, then for each distinct input they add its value times its
			// count.
			samplesToCompare[i]=0;
		}
		
		Iterator<Map.Entry<RandomVariableCont, AtomicInteger>>iter = variables.data.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry<RandomVariableCont, AtomicInteger> e = iter.next();
			RandomVariableCont rv = e.getKey();
			int count = e.getValue().intValue();
			for(int i=0;i<samplesToCompare.length;i++)
			{
				double v = rv.samplesToCompare[i];
				samplesToCompare[i]+=v*count;
			}
		}
	}
	

	@Override
	public void evaluate(int nbSamples) 
	{
		if(this.samples!=null && this.samples.length==nbSamples) return;
		double[] samples = new double[nbSamples];
		// filled locally, this.samples is only set once complete
	
		for(int i=0;i<samples.length;i++)
		{
			samples[i]=0;
		}
		
		Iterator<Map.Entry<RandomVariableCont, AtomicInteger>>iter = variables.data.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry<RandomVariableCont, AtomicInteger> e = iter.next();
			RandomVariableCont rv = e.getKey();
			int count = e.getValue().intValue();
			for(int i=0;i<samples.length;i++)
			{
				// Each input needs at least nbSamples samples. For example, x at 3.0 with count 2
				// plus y at 1.5 makes position i equal 7.5.
				double v = rv.samples[i];
				samples[i]+=v*count;
			}
		}

		evaluateStats(samples);	
				
		this.samples 	= samples;
	}

	@Override
	public int compareDefTo(RandomVariable rv) 
	{
		// same class !!!

		int d = getType().ordinal()-rv.getType().ordinal();
		if(d!=0)return d;
		
		// Only same-typed variables reach this cast. The multisets are compared by number of
		// distinct inputs, then pairwise by input and by count.
		RandomVariableContSum other = (RandomVariableContSum)rv;
		return variables.compareTo(other.variables);
	}

	@Override
	public Type getType()
	{
		return Type.ContSum;
	}


	@Override
	public String definitionString() 
	{
		String def = "=";
		Iterator<Map.Entry<RandomVariableCont, AtomicInteger>>iter = variables.data.entrySet().iterator();
		
		boolean first = true;
		while(iter.hasNext())
		{
			Map.Entry<RandomVariableCont, AtomicInteger> e = iter.next();
			RandomVariableCont rv = e.getKey();
			if(first) first=false;
			else {def += "+";}
			
			// the count is the factor of the variable
			int count =  e.getValue().intValue();
			// A count of 1 is left out, so x once and y twice gives =t1+2t2 for ids 1 and 2.
			if(count!=1) def+=count;
			
			def += "t"+rv.id;		
		}
		
		def += "";
		return def;
	}

	
	@Override
	protected RandomVariable copy(BayesianNetwork bncopy) 
	{
		LinkedList<RandomVariableCont> newparents = new LinkedList<RandomVariableCont>();
		for(Map.Entry<RandomVariableCont, AtomicInteger> entry: this.variables)
		{
			// Each count is expanded back into that many list entries, so the constructor rebuilds
			// the same counts.
			for(int i=0;i<entry.getValue().get();i++)
				newparents.add((RandomVariableCont)bncopy.variables.ceiling(entry.getKey()));
		}
		return new RandomVariableContSum(newparents);
	}
	
}
