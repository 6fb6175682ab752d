/*
 * Holds a single mutable `State` in a public field.
 */
package renbefen.model;

public class TestState
{
	public State state;
}
