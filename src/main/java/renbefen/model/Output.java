package renbefen.model;

/**
 * A compiled output, of a concept.
 */
public abstract class Output
{
	public final String concept;

	public Output(String concept)
	{
		this.concept = concept;
	}
}
