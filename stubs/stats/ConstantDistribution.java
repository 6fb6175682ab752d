package stats;

/**
 * Stand-in for the outside statistics library: a distribution that always gives one value.
 */
public class ConstantDistribution extends Distribution
{
	public static final ConstantDistribution ZERO = new ConstantDistribution(0);

	private final double value;

	public ConstantDistribution(double value)
	{
		this.value = value;
	}

	@Override
	public double sample() { return value; }

	@Override
	public double getMean() { return value; }

	@Override
	public String toString() { return "" + value; }
}
