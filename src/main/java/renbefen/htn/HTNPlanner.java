/*
 * Declares an HTN plan-generation method taking a world, starting state and task list; its body is
 * empty.
 */
package renbefen.htn;

import renbefen.model.State;
import renbefen.model.Tasks;
import renbefen.model.World;

public class HTNPlanner
{
	void generatePlan(World world, State state0, Tasks tasks)
	{
	}
}
