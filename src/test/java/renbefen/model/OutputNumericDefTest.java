/*
 * Tests OutputNumericDef. An effect it generates is added to the Load action of a domain extended
 * with a Loads numeric. Applying Load must then raise only the matching numeric, and the earlier
 * state must stay as it was. The tests also check that compile keeps the definition's numeric and
 * object list, and that each concept name gets its own effect.
 */
package renbefen.model;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OutputNumericDefTest
{
	/**
	 * Adds numeric 0, Loads over Robot and Location, by placing its declaration after
	 * HasWhichObject in the shared domain text.
	 */
	private static final String DOMAIN = Problems.DOMAIN.replace("function Object HasWhichObject(Robot); }",
		"function Object HasWhichObject(Robot); numeric Loads(Robot, Location); }");

	@Test
	public void generatedEffectChangesTheNumericWhenTheActionApplies() throws Exception
	{
		Problems p = new Problems(DOMAIN, Problems.OBJECTS, Problems.WORLD, Problems.STATE, "Goal{ }");
		ActionDef load = p.world.domain.actions.get("Load");
		ArrayList<ExpObject> objects = new ArrayList<ExpObject>(List.of(new ExpObject(0, 2), new ExpObject(1, 0)));
		OutputNumericDef def = new OutputNumericDef(p.world.domain, 0, objects, "+2.5");
		def.concept_name = "loads";
		load.effects.add(def.generateEffectDef("loads"));

		State s = (State)p.action("Goto(robot,A,B)").apply(p.world, p.state, p.bn);
		s = (State)p.action("Load(robot,B,packet)").apply(p.world, s, p.bn);
		// Only the cell for {0, 1} is raised, by the +2.5 amount; the {0, 0} cell and the initial
		// state's cell stay 0.
		assertEquals(2.5, s.numerics[0][s.getNumericOffset(0, new int[] {0, 1})], 0);
		assertEquals(0, s.numerics[0][s.getNumericOffset(0, new int[] {0, 0})], 0);
		assertEquals(0, p.state.numerics[0][s.getNumericOffset(0, new int[] {0, 1})], 0);

		OutputNumeric out = (OutputNumeric)def.compile(p.world, new int[] {0, 1, 0});
		assertEquals("loads", out.concept);
		assertEquals(0, out.numeric);
		assertSame(objects, out.objects);
	}

	@Test
	public void eachConceptGetsItsOwnEffect() throws Exception
	{
		OutputNumericDef def = new OutputNumericDef(null, 0, new ArrayList<ExpObject>(), "-1");
		EffectDefNumericGA first = (EffectDefNumericGA)def.generateEffectDef("first");
		EffectDefNumericGA second = (EffectDefNumericGA)def.generateEffectDef("second");
		assertEquals("first", first._associatedConcept);
		assertEquals("second", second._associatedConcept);
		assertEquals(-1, second.amount, 0);
	}
}
