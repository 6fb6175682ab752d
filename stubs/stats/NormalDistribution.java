package stats;

/**
 * Stand-in for the outside statistics library: the normal distribution, handing on to
 * commons-math3.
 */
public class NormalDistribution extends Distribution
{
	private static final org.apache.commons.math3.distribution.NormalDistribution STANDARD =
		new org.apache.commons.math3.distribution.NormalDistribution(0, 1);

	private final double mean;
	private final double sd;
	private final org.apache.commons.math3.distribution.NormalDistribution dist;

	public NormalDistribution(double mean, double sd)
	{
		this.mean = mean;
		this.sd = sd;
		// A zero deviation is a constant, which commons-math3 refuses.
		dist = sd > 0 ? new org.apache.commons.math3.distribution.NormalDistribution(mean, sd) : null;
	}

	/** Inverse of the standard normal CDF. */
	public static double PhiInverse(double p)
	{
		return STANDARD.inverseCumulativeProbability(p);
	}

	@Override
	public double sample() { return dist == null ? mean : dist.sample(); }

	@Override
	public double getMean() { return mean; }

	@Override
	public String toString() { return "N(" + mean + "," + sd + ")"; }
}
