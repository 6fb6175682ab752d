package renbefen.model;

import java.util.ArrayList;

/**
 * The predicates, functions and numerics of the world or of the state.
 */
public class ModelDef
{
	public static class ItemDef
	{
		public String name;
		/** types of the parameters */
		public int[] types;
		/** type of the value of a function */
		public int returnType;

		public ItemDef(String name, int[] types, int returnType)
		{
			this.name = name;
			this.types = types;
			this.returnType = returnType;
		}
	}

	public ArrayList<ItemDef> predicates = new ArrayList<ItemDef>();
	public ArrayList<ItemDef> functions = new ArrayList<ItemDef>();
	public ArrayList<ItemDef> numerics = new ArrayList<ItemDef>();

	/** The index of the named item, -1 if none. */
	public static int indexOf(ArrayList<ItemDef> items, String name)
	{
		for (int i=0; i<items.size(); i++)
			if (items.get(i).name.equals(name))
				return i;
		return -1;
	}
}
