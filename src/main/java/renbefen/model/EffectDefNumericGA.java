/*
 * Parses a signed amount for a state numeric and binds into a numeric Effect that adds it at the
 * numeric's offset for the bound objects.
 */
package renbefen.model;

import java.util.ArrayList;

/**
 * Adds an amount, written as "+2" or "-1.5", to a state numeric at its objects.
 */
public class EffectDefNumericGA extends EffectDef
{
	public final int numeric;
	public final ArrayList<ExpObject> objects;
	public final double amount;
	public String _associatedConcept;

	public EffectDefNumericGA(RefTimePoint time, int numeric, ArrayList<ExpObject> objects, String numeric_change)
	{
		super(time);
		this.numeric = numeric;
		this.objects = objects;
		// Double.parseDouble accepts the leading sign, so "-1.5" gives -1.5; malformed text throws
		// NumberFormatException.
		amount = Double.parseDouble(numeric_change);
	}

	@Override
	public Effect bind(World world, int[] binding)
	{
		int[] params = ExpObject.get(world, objects, binding);
		return new Effect(Effect.Kind.numeric, numeric, params, world.getOffset(world.domain.statedef.numerics.get(numeric).types, params), amount);
	}
}
