package renbefen.model;

import java.util.ArrayList;

public class OutputNumericDef extends OutputDef
{
	protected int numeric;
	protected ArrayList<ExpObject> objects;
	private EffectDefNumericGA generatedEffect;
	
	
	public OutputNumericDef(Domain domain, int numeric, ArrayList<ExpObject> objects, String numeric_change)
	{
		this.numeric=numeric;
		this.objects=objects;
		// Built once and shared: generateEffectDef only sets the concept, so every call returns
		// this same object, keeping the last concept given.
		generatedEffect = new EffectDefNumericGA(
			RefTimePoint.end,
			numeric, objects, numeric_change);
	}


	@Override
	public Output compile(World world, int[] varbinding)
	{
		OutputNumeric output = new OutputNumeric(concept_name, numeric, this, objects);
		return output;
	}
	

	@Override
	public EffectDef generateEffectDef(String concept)
	{
		generatedEffect._associatedConcept=concept;
		return generatedEffect;
	}
	
}
