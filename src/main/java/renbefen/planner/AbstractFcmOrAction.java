package renbefen.planner;

/**
 * What a user can choose in the simulator: an action or an event.
 */
public abstract class AbstractFcmOrAction
{
	public String fullname;
}
