/*
 * Holds the objects of each domain type and enumerates bound actions and events from them. An
 * object is known by its position within its type's list, and getOffset and getParams map a tuple
 * of such positions to and from one integer in mixed radix, each type's object count being its
 * radix. getBindings lists every tuple for an argument list. instancierActions builds all bound
 * actions once and caches them, while events are bound again on each getApplicableEvents call.
 */
package renbefen.model;

import renbefen.planner.AbstractAction;
import renbefen.planner.AbstractFcm;
import renbefen.planner.AbstractGoal;
import renbefen.planner.AbstractState;
import renbefen.planner.AbstractWorld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The domain, the objects of each type and the static facts (staticmodel).
 */
public class World extends AbstractWorld
{
	public final Domain domain;
	public State staticmodel;
	private final ArrayList<ArrayList<String>> objects = new ArrayList<ArrayList<String>>();
	private ArrayList<AbstractAction> actions = null;

	/**
	 * One empty list is made per domain type, so addObject needs a type index below
	 * domain.types.size().
	 */
	public World(Domain domain)
	{
		this.domain = domain;
		for (int t=0; t<domain.types.size(); t++)
			objects.add(new ArrayList<String>());
	}

	public void addObject(int type, String name)
	{
		objects.get(type).add(name);
	}

	public int getObjectCount(int type)
	{
		return objects.get(type).size();
	}

	/** The index of the object within its type, -1 if none. */
	public int getObject(int type, String name)
	{
		return objects.get(type).indexOf(name);
	}

	public String getObjectName(int type, int index)
	{
		return index < 0 ? "undefined" : objects.get(type).get(index);
	}

	/** Mixed-radix offset of the objects over their types. */
	public int getOffset(int[] types, int[] params)
	{
		// Example with counts 3 and 4 and params {2, 1}: the offset goes 0*3+2 = 2, then 2*4+1 =
		// 9.
		int offset = 0;
		for (int i=0; i<types.length; i++)
			offset = offset * getObjectCount(types[i]) + params[i];
		return offset;
	}

	/** The objects at an offset, the inverse of getOffset. */
	public int[] getParams(int[] types, int offset)
	{
		int[] params = new int[types.length];
		// Walks back from the last type taking remainders: with counts 3 and 4 and offset 9,
		// params[1] = 9%4 = 1 and offset becomes 2, then params[0] = 2%3 = 2, giving {2, 1} again.
		for (int i=types.length-1; i>=0; i--)
		{
			params[i] = offset % getObjectCount(types[i]);
			offset /= getObjectCount(types[i]);
		}
		return params;
	}

	/** Every binding of the arguments, the last one changing fastest. */
	public List<int[]> getBindings(Arguments arguments)
	{
		List<int[]> bindings = new ArrayList<int[]>();
		// Starts from one all-zero binding, so no arguments yields one empty binding, and a type
		// with no objects yields none.
		bindings.add(new int[arguments.size()]);
		for (int a=0; a<arguments.size(); a++)
		{
			List<int[]> longer = new ArrayList<int[]>();
			for (int[] b : bindings)
			{
				for (int o=0; o<getObjectCount(arguments.getType(a)); o++)
				{
					int[] nb = b.clone();
					nb[a] = o;
					longer.add(nb);
				}
			}
			bindings = longer;
		}
		return bindings;
	}

	/** Every action of the domain, built once. */
	public synchronized Collection<AbstractAction> instancierActions(AbstractGoal goal)
	{
		// The list is built on the first call and reused afterwards, so objects added later get no
		// actions.
		if (actions == null)
		{
			actions = new ArrayList<AbstractAction>();
			for (ActionDef def : domain.actions.values())
				for (int[] binding : getBindings(def.arguments))
					actions.add(new Action(def, this, binding));
		}
		return actions;
	}

	public Collection<AbstractAction> getApplicableActions(AbstractState state)
	{
		List<AbstractAction> applicable = new ArrayList<AbstractAction>();
		for (AbstractAction a : instancierActions(null))
			if (a.isApplicable(this, state))
				applicable.add(a);
		return applicable;
	}

	public Collection<AbstractFcm> getApplicableEvents(AbstractState state)
	{
		List<AbstractFcm> applicable = new ArrayList<AbstractFcm>();
		for (Fcm def : domain.events.values())
		{
			for (int[] binding : getBindings(def.arguments))
			{
				Fcm fcm = def.bind(this, binding);
				if (fcm.isApplicable(this, (State)state))
					applicable.add(fcm);
			}
		}
		return applicable;
	}
}
