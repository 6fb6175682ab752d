package renbefen.model;

/**
 * An output of an action: compiled on a binding, and made into an effect for a concept.
 */
public abstract class OutputDef
{
	public String concept_name;

	public abstract Output compile(World world, int[] varbinding);

	public abstract EffectDef generateEffectDef(String concept);
}
