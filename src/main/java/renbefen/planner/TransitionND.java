package renbefen.planner;

/**
 * A nondeterministic outcome: a state and its probability.
 */
public class TransitionND
{
	public AbstractState state;
	public double probability;

	public TransitionND(AbstractState state, double probability)
	{
		this.state = state;
		this.probability = probability;
	}
}
