package renbefen.model;

import java.util.ArrayList;

/**
 * The typed parameters of an action or an event.
 */
public class Arguments
{
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<Integer> types = new ArrayList<Integer>();

	public void add(String name, int type)
	{
		names.add(name);
		types.add(type);
	}

	public int size()
	{
		return names.size();
	}

	public int getType(int i)
	{
		return types.get(i);
	}

	/** The index of the named parameter, -1 if none. */
	public int indexOf(String name)
	{
		return names.indexOf(name);
	}
}
