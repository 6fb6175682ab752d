/*
 * Orders predicate instances by predicate index, then by their objects lexicographically, which is
 * the order State keeps its true literals in.
 */
package renbefen.model;

import java.util.Arrays;

/**
 * A predicate with its objects.
 */
public class Literal implements Comparable<Literal>
{
	public final int predicate;
	public final int[] params;

	public Literal(int predicate, int[] params)
	{
		this.predicate = predicate;
		this.params = params;
	}

	@Override
	public int compareTo(Literal o)
	{
		if (predicate != o.predicate)
			return predicate - o.predicate;
		return Arrays.compare(params, o.params);
	}
}
