package renbefen.model;

import java.util.List;

/**
 * An argument: a parameter of the action (event), or an object named in the domain and found in
 * the world when bound.
 */
public class ExpObject
{
	/** index of the parameter, -1 for an object */
	public final int param;
	public final int type;
	public final String name;

	public ExpObject(int param, int type)
	{
		this.param = param;
		this.type = type;
		this.name = null;
	}

	public ExpObject(String name, int type)
	{
		this.param = -1;
		this.type = type;
		this.name = name;
	}

	public int get(World world, int[] binding)
	{
		return param >= 0 ? binding[param] : world.getObject(type, name);
	}

	public static int[] get(World world, List<ExpObject> args, int[] binding)
	{
		int[] objects = new int[args.size()];
		for (int i=0; i<objects.length; i++)
			objects[i] = args.get(i).get(world, binding);
		return objects;
	}
}
