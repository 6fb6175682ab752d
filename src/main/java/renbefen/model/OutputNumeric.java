package renbefen.model;

import java.util.ArrayList;

/**
 * A numeric output: the numeric of the state at its objects.
 */
public class OutputNumeric extends Output
{
	public final int numeric;
	public final OutputNumericDef def;
	public final ArrayList<ExpObject> objects;

	public OutputNumeric(String concept, int numeric, OutputNumericDef def, ArrayList<ExpObject> objects)
	{
		super(concept);
		this.numeric = numeric;
		this.def = def;
		this.objects = objects;
	}
}
