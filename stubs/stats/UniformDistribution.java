package stats;

import org.apache.commons.math3.distribution.UniformRealDistribution;

/**
 * Stand-in for the outside statistics library: the continuous uniform distribution, handing on
 * to commons-math3.
 */
public class UniformDistribution extends Distribution
{
	private final double a;
	private final double b;
	private final UniformRealDistribution dist;

	public UniformDistribution(double a, double b)
	{
		this.a = a;
		this.b = b;
		// An empty interval is a constant, which commons-math3 refuses.
		dist = a < b ? new UniformRealDistribution(a, b) : null;
	}

	@Override
	public double sample() { return dist == null ? a : dist.sample(); }

	@Override
	public double getMean() { return (a + b) / 2; }

	@Override
	public String toString() { return "U(" + a + "," + b + ")"; }
}
