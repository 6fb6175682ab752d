/*
 * Builds a continuous variable holding the smaller of its inputs at each sample position. Inputs
 * are kept twice: in parents, which copy uses, and in a TreeSet, which drives sampling, the
 * definition string and comparison. Because the set is sorted, the definition does not depend on
 * the order of the inputs. preevaluate fills the short comparison arrays and evaluate fills the
 * full sample arrays, then evaluateStats sets mean and stddev.
 */
package renbefen.baynet;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

public class RandomVariableContMin extends RandomVariableCont 
{
	/**
	 * A TreeSet keeps one element per compareTo-equal variable, so a variable passed twice is used
	 * once here while parents still holds both.
	 */
	public TreeSet<RandomVariableCont> variables= new TreeSet<RandomVariableCont>();
	
	public RandomVariableContMin(Collection<RandomVariableCont>vars)
	{
		this.variables.addAll(vars);
		this.parents.addAll(vars);
	}
	public RandomVariableContMin(RandomVariableCont rv1, RandomVariableCont rv2) 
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
			// Each position starts at Integer.MAX_VALUE and is lowered by every input value below
			// it. Inputs must already be preevaluated.
			samplesToCompare[i]= Integer.MAX_VALUE;
		}
		
		for(RandomVariableCont rv:variables)
		{
			for(int i=0;i<samplesToCompare.length;i++)
			{
				double v = rv.samplesToCompare[i];
				if(v<samplesToCompare[i])samplesToCompare[i]=v;
			}
		}
	}
	
	@Override
	public void evaluate(int nbSamples) 
	{
		// Cached samples of the requested length are reused.
		if(this.samples!=null && this.samples.length==nbSamples) return;

		double[] samples = new double[nbSamples];
		// filled locally, this.samples is only set once complete

		for(int i=0;i<samples.length;i++)
		{
			samples[i]= Integer.MAX_VALUE;
		}
		
		for(RandomVariableCont rv:variables)
		{
			for(int i=0;i<samples.length;i++)
			{
				// Each input needs at least nbSamples samples, read by index.
				double v = rv.samples[i];
				if(v<samples[i])samples[i]=v;
			}
		}

		evaluateStats(samples);	
		
		this.samples 	= samples;
	}

	@Override
	public int compareDefTo(RandomVariable rv) 
	{
		int d = getType().ordinal()-rv.getType().ordinal();
		if(d!=0)return d;
		
		if(rv instanceof RandomVariableCont )
		{
			RandomVariableContMin other = (RandomVariableContMin)rv;
			
			// first comparison: get the size
			d = variables.size() - other.variables.size();
			if(d!=0)return d;
			
			// Variables are walked in sorted order, so the first unequal pair decides.
			Iterator<RandomVariableCont>iter1 = variables.iterator();
			Iterator<RandomVariableCont>iter2 = other.variables.iterator();

			while(iter1.hasNext())
			{
				RandomVariableCont first = iter1.next();
				RandomVariableCont second = iter2.next();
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
		return Type.ContMin;
	}

	@Override
	public String definitionString() 
	{
		// Inputs are listed in the set's sorted order, for example =Min(t2,t5).
		String def = "=Min(";
		boolean first = true;
		for(RandomVariable r:variables)
		{
			if(first)first=false;
			else def += ",";
			
			def += "t"+r.id;
		}
		
		def += ")";
		return def;
	}

	@Override
	protected RandomVariable copy(BayesianNetwork bncopy) {
		LinkedList<RandomVariableCont> newparents = new LinkedList<RandomVariableCont>();
		for(RandomVariable parent: this.parents)
		{
			newparents.add((RandomVariableCont)bncopy.variables.ceiling(parent));
		}
		return new RandomVariableContMin(newparents);
	}
	
}
