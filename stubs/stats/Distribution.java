package stats;

/**
 * Stand-in for the outside statistics library: the members this project calls, handing on to
 * commons-math3.
 */
public abstract class Distribution
{
	/** Draws one value. */
	public abstract double sample();

	public abstract double getMean();
}
