package renbefen.model;

import java.util.ArrayList;

/**
 * An arithmetic expression of numbers and numerics, evaluated on a binding.
 */
public class Expression
{
	/** '+', '-', '*', '/', 'c' for a number, 'n' for a numeric */
	private final char op;
	private Expression left, right;
	private double constant;
	private boolean isWorld;
	private int numeric;
	private ArrayList<ExpObject> args;

	public Expression(double constant)
	{
		op = 'c';
		this.constant = constant;
	}

	public Expression(char op, Expression left, Expression right)
	{
		this.op = op;
		this.left = left;
		this.right = right;
	}

	public Expression(boolean isWorld, int numeric, ArrayList<ExpObject> args)
	{
		op = 'n';
		this.isWorld = isWorld;
		this.numeric = numeric;
		this.args = args;
	}

	/** A numeric of the state reads 0 without a state. */
	public double evaluate(World world, State state, int[] binding)
	{
		switch (op)
		{
		case 'c': return constant;
		case 'n':
			State model = isWorld ? world.staticmodel : state;
			if (model == null)
				return 0;
			return model.numerics[numeric][model.getNumericOffset(numeric, ExpObject.get(world, args, binding))];
		case '+': return left.evaluate(world, state, binding) + right.evaluate(world, state, binding);
		case '-': return left.evaluate(world, state, binding) - right.evaluate(world, state, binding);
		case '*': return left.evaluate(world, state, binding) * right.evaluate(world, state, binding);
		default: return left.evaluate(world, state, binding) / right.evaluate(world, state, binding);
		}
	}
}
