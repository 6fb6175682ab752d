package renbefen.util;

/**
 * One sample of a random variable: its index in the network's samples and its value, ordered by
 * value.
 */
public class Sample implements Comparable<Sample>
{
	public int id;
	public double value;

	@Override
	public int compareTo(Sample o)
	{
		return Double.compare(value, o.value);
	}
}
