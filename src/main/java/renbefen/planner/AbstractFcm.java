package renbefen.planner;

/**
 * An event: a chain of actions.
 */
public abstract class AbstractFcm extends AbstractFcmOrAction
{
	/** Binds the actions of the event and returns the first, the others following by next_needed_action. */
	public abstract AbstractAction execute(AbstractWorld world, AbstractState state);
}
