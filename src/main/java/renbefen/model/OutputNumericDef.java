/*
 * Describes an output that changes a numeric function over a list of object expressions. It
 * compiles into an `OutputNumeric`, or it is turned into an end-point numeric effect tagged with a
 * concept name.
 */
package renbefen.model;

import java.util.ArrayList;

public class OutputNumericDef extends OutputDef
{
	protected int numeric;
	protected ArrayList<ExpObject> objects;
	private String numeric_change;
	
	
	/**
	 * `numeric_change` is stored as given and passed only to generated effects.
	 */
	public OutputNumericDef(Domain domain, int numeric, ArrayList<ExpObject> objects, String numeric_change)
	{
		this.numeric=numeric;
		this.objects=objects;
		this.numeric_change=numeric_change;
	}


	@Override
	public Output compile(World world, int[] varbinding)
	{
		// The output takes the concept name, the function index, this definition and the object
		// expressions.
		return new OutputNumeric(concept_name, numeric, this, objects);
	}
	

	@Override
	public EffectDef generateEffectDef(String concept)
	{
		// Each call builds its own effect, so each keeps its concept.
		EffectDefNumericGA generatedEffect = new EffectDefNumericGA(
			RefTimePoint.end,
			numeric, objects, numeric_change);
		// Records which concept the effect was produced for.
		generatedEffect._associatedConcept=concept;
		return generatedEffect;
	}
	
}
