package renbefen.planner;

/**
 * What does not change during planning: the domain and the static facts.
 */
public abstract class AbstractWorld
{
}
