/*
 * Collects a parsed domain: its type names, world and state item definitions, and its actions and
 * events keyed by name in the order added.
 */
package renbefen.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Domain
{
	public ArrayList<String> types = new ArrayList<String>();
	public ModelDef worlddef = new ModelDef();
	public ModelDef statedef = new ModelDef();
	public LinkedHashMap<String, ActionDef> actions = new LinkedHashMap<String, ActionDef>();
	public LinkedHashMap<String, Fcm> events = new LinkedHashMap<String, Fcm>();

	/** The index of the named type, -1 if none. */
	public int getType(String name)
	{
		return types.indexOf(name);
	}
}
