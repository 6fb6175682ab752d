/*
 * Holds an event as a list of action definitions, each with argument expressions over the event's
 * parameters. bind copies the event with a binding and a printed name while sharing the same
 * action lists. execute then builds one Action per entry from that binding, chains them through
 * next_needed_action and returns the first.
 */
package renbefen.model;

import renbefen.planner.AbstractAction;
import renbefen.planner.AbstractFcm;
import renbefen.planner.AbstractState;
import renbefen.planner.AbstractWorld;

import java.util.ArrayList;

/**
 * An event of the domain: a chain of actions. As parsed it has no binding; World binds it.
 */
public class Fcm extends AbstractFcm
{
	public final String name;
	public final Arguments arguments;
	/** controlled by the DM */
	public final boolean dm;
	public ArrayList<ActionDef> actions = new ArrayList<ActionDef>();
	public ArrayList<ArrayList<ExpObject>> actionsArgs = new ArrayList<ArrayList<ExpObject>>();
	/**
	 * Null until bind; getAction, isApplicable and execute read it.
	 */
	public int[] binding;

	public Fcm(String name, Arguments arguments, boolean dm)
	{
		this.name = name;
		this.arguments = arguments;
		this.dm = dm;
	}

	public void add(ActionDef action, ArrayList<ExpObject> args)
	{
		actions.add(action);
		actionsArgs.add(args);
	}

	public Fcm bind(World world, int[] binding)
	{
		Fcm fcm = new Fcm(name, arguments, dm);
		// The bound copy shares these lists with the parsed event, so adding to either changes
		// both.
		fcm.actions = actions;
		fcm.actionsArgs = actionsArgs;
		fcm.binding = binding;
		fcm.fullname = name + "(";
		for (int i=0; i<binding.length; i++)
			fcm.fullname += (i > 0 ? "," : "") + world.getObjectName(arguments.getType(i), binding[i]);
		fcm.fullname += ")";
		return fcm;
	}

	public boolean isControlledByDM()
	{
		return dm;
	}

	private Action getAction(World world, int i)
	{
		return new Action(actions.get(i), world, ExpObject.get(world, actionsArgs.get(i), binding));
	}

	/** Applicable when its first action is. */
	public boolean isApplicable(World world, State state)
	{
		// An event with no actions is never applicable; later actions are not checked here.
		return !actions.isEmpty() && getAction(world, 0).isApplicable(world, state);
	}

	@Override
	public AbstractAction execute(AbstractWorld world, AbstractState state)
	{
		Action first = null;
		Action last = null;
		for (int i=0; i<actions.size(); i++)
		{
			Action a = getAction((World)world, i);
			a.generatedByFcm = true;
			if (last == null)
				first = a;
			else
				last.next_needed_action = a;
			last = a;
		}
		// Null when the event has no actions.
		return first;
	}

	@Override
	public String toString()
	{
		return fullname;
	}
}
