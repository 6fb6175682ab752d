/*
 * Unit tests for the Bayesian network of continuous and boolean random variables. They cover
 * sample-wise max, min and sum, deduplication on add, copying, the sample cache, the CDF and
 * GraphViz exporters, the inverse CDF at beta, the error of a boolean mean, TreeMultiSet removal
 * and resampling. Each test builds its own network, so settings such as nbSamples or
 * nbMaxVarsCached stay within that test.
 */
package renbefen.baynet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

import stats.ConstantDistribution;
import stats.NormalDistribution;
import stats.UniformDistribution;

public class BayesianNetworkTest
{
	/**
	 * Returns what bn.add gives back, since adding a root whose name already exists returns the
	 * first variable, as addDedupCopyAndCache checks.
	 */
	private static RandomVariableCont root(BayesianNetwork bn, String name, double mean, double sd)
	{
		return (RandomVariableCont) bn.add(new RandomVariableContRoot(name, new NormalDistribution(mean, sd)));
	}

	@Test
	public void maxAndSumAsTestBNBuildsThem()
	{
		BayesianNetwork bn = new BayesianNetwork();
		RandomVariableCont x = root(bn, "x", 10, 2);
		RandomVariableCont y = root(bn, "y", 10, 4);
		RandomVariableCont z = (RandomVariableCont) bn.add(new RandomVariableContMax(x, y));
		RandomVariableCont xy = (RandomVariableCont) bn.add(new RandomVariableContSum(x, y));
		RandomVariableCont m = (RandomVariableCont) bn.add(new RandomVariableContMin(x, y));
		assertEquals(10, x.mean, 0.2);
		assertEquals(2, x.stddev, 0.2);
		// x−y has standard deviation √20 ≈ 4.47, so the expected max is about 10 + 4.47·0.399 ≈
		// 11.8 and the expected min about 8.2, hence the bounds 11 and 9.
		assertTrue(z.mean > 11);
		assertTrue(m.mean < 9);
		assertEquals(20, xy.mean, 0.4);
		for (int i = 0; i < bn.nbSamples; i++)
		{
			assertEquals(Math.max(x.samples[i], y.samples[i]), z.samples[i], 0);
			assertEquals(x.samples[i] + y.samples[i], xy.samples[i], 1e-9);
		}
		RandomVariableBoolCompare c = (RandomVariableBoolCompare) bn.add(
			new RandomVariableBoolCompare(x, RandomVariableBoolCompare.CompareOperator.LT, y));
		// Both means are 10 and x−y is symmetric around 0, so x < y holds in about half the
		// samples.
		assertEquals(0.5, c.mean, 0.05);

		// A max of variables that are below zero is the largest of them, not zero.
		RandomVariableCont nx = root(bn, "nx", -10, 2);
		RandomVariableCont ny = root(bn, "ny", -20, 2);
		RandomVariableCont nz = (RandomVariableCont) bn.add(new RandomVariableContMax(nx, ny));
		assertEquals(-10, nz.mean, 0.5);
		for (int i = 0; i < nz.samplesToCompare.length; i++)
			assertEquals(Math.max(nx.samplesToCompare[i], ny.samplesToCompare[i]), nz.samplesToCompare[i], 0);
	}

	@Test
	public void addDedupCopyAndCache()
	{
		BayesianNetwork bn = new BayesianNetwork();
		bn.compareSamples = false;
		bn.nbSamples = 100;
		// With beta 0.5, value_icdf is near the median, which for x is 10, as the copy check below
		// expects.
		bn.beta = 0.5;
		RandomVariableCont x = root(bn, "x", 10, 2);
		RandomVariableCont y = root(bn, "y", 5, 1);
		RandomVariableCont s = (RandomVariableCont) bn.add(new RandomVariableContSum(x, y));
		// A sum with its operands swapped returns the same object. Re-adding a root named x
		// returns the first x, so its N(10, 2) distribution stays.
		assertSame(s, bn.add(new RandomVariableContSum(y, x)));
		assertSame(x, bn.add(new RandomVariableContRoot("x", new NormalDistribution(0, 1))));

		BayesianNetwork copy = bn.copy();
		assertEquals(bn.getNbRanVars(), copy.getNbRanVars());
		RandomVariable scopy = copy.getRanVarWithSameId(s);
		assertEquals(s.getID(), scopy.getID());
		assertEquals(s.definitionString(), scopy.definitionString());
		// The copy draws as many samples and takes its quantile at the same beta.
		RandomVariableCont xcopy = (RandomVariableCont) copy.getRanVarWithSameId(x);
		assertEquals(100, xcopy.samples.length);
		assertEquals(10, xcopy.value_icdf, 1.5);
		assertEquals(Set.of(x, y, s), bn.getAncestorsSubNet(Collections.singleton(s)));

		// Only the two most recently estimated sums keep their samples.
		bn.nbMaxVarsCached = 2;
		RandomVariableCont a = (RandomVariableCont) bn.add(new RandomVariableContSum(x, x));
		RandomVariableCont b = (RandomVariableCont) bn.add(new RandomVariableContSum(y, y));
		// Two new sums have been added with a cache of two, so s, the oldest, has lost its
		// samples.
		assertNull(s.samples);
		bn.estimate(a);
		bn.add(new RandomVariableContMax(x, y));
		// estimate(a) made a recent again, so adding the max pushed out b instead; x, a root,
		// still has its samples.
		assertNull(b.samples);
		assertNotNull(a.samples);
		assertNotNull(x.samples);

		// A locked variable keeps its samples when it reaches the head of the cache.
		a.lock();
		bn.add(new RandomVariableContSum(a, y));
		assertNotNull(a.samples);
	}

	@Test
	public void exporterWritesCdfTableAndDotGraph() throws Exception
	{
		BayesianNetwork bn = new BayesianNetwork();
		RandomVariableCont x = (RandomVariableCont) bn.add(new RandomVariableContRoot("x", new UniformDistribution(0, 10)));
		RandomVariableCont zero = bn.getZero();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new Exporter().exportCDF_ToGnuPlotDat(Arrays.asList(x, zero), new PrintStream(bytes));
		String[] lines = bytes.toString().split("\n");
		assertEquals("#x\trv" + x.getID() + "\trv" + zero.getID(), lines[2]);
		// After the header, each row gives a value and then each variable's CDF there. At 0 both
		// read 0, at the middle value x is near 0.5 while the zero variable is already 1, and at
		// 10 both read 1.
		assertEquals("0.0\t0.0\t0.0", lines[3]);
		assertEquals(0.5, Double.parseDouble(lines[4].split("\t")[1]), 0.05);
		assertEquals("1.0", lines[4].split("\t")[2]);
		assertEquals("10.0\t1.0\t1.0", lines[5]);

		RandomVariableCont z = (RandomVariableCont) bn.add(new RandomVariableContSum(x, x));
		bytes.reset();
		new Exporter().exportBayesNetToGraphViz(bn, new PrintStream(bytes));
		String dot = bytes.toString();
		assertTrue(dot.contains("digraph g {"));
		// Nodes are named rv plus their id, each parent points to its child, and a node's label
		// starts with its name and distribution.
		assertTrue(dot.contains("rv" + x.getID() + "->rv" + z.getID() + ";"));
		assertTrue(dot.contains("label = \"{{x  ~U(0.0,10.0)"));
		assertTrue(dot.trim().endsWith("}"));
	}

	@Test
	public void inverseCdfAtBetaZeroIsTheSmallestSample()
	{
		BayesianNetwork bn = new BayesianNetwork();
		bn.beta = 0;
		RandomVariableCont x = root(bn, "x", 10, 2);
		assertEquals(Arrays.stream(x.samples).min().getAsDouble(), x.value_icdf, 0);
	}

	@Test
	public void boolErrorUsesItsLevelAndTheProportionSpread()
	{
		BayesianNetwork bn = new BayesianNetwork();
		bn.nbSamples = 100;
		RandomVariableCont x = (RandomVariableCont) bn.add(new RandomVariableContRoot("x", new UniformDistribution(0, 1)));
		RandomVariableCont c = (RandomVariableCont) bn.add(new RandomVariableContRoot("c", new ConstantDistribution(0.5)));
		RandomVariableBool b = (RandomVariableBool) bn.add(
			new RandomVariableBoolCompare(x, RandomVariableBoolCompare.CompareOperator.LT, c));
		double p = b.mean;
		// With 100 samples √n is 10, so the error is z·√(p(1−p))/10; at p = 0.5 and level 0.95
		// that is 1.959964·0.5/10 ≈ 0.098.
		assertEquals(Math.sqrt(p * (1 - p)) * 1.959964 / 10, b.getError(0.95), 1e-5);
		assertEquals(Math.sqrt(p * (1 - p)) * 2.575829 / 10, b.getError(0.99), 1e-5);
	}

	@Test
	public void removeAllDropsEntriesThatFallToZero()
	{
		TreeMultiSet<String> a = new TreeMultiSet<String>();
		a.add("x", 2);
		a.add("y");
		TreeMultiSet<String> y = new TreeMultiSet<String>();
		y.add("y");
		// Taking away the single y brings its count to zero and drops the entry, so a equals a set
		// holding x twice under both equals and compareTo.
		a.removeAll(y);
		TreeMultiSet<String> expected = new TreeMultiSet<String>();
		expected.add("x", 2);
		assertEquals(expected, a);
		assertEquals(0, a.compareTo(expected));
	}

	@Test
	public void redoSamplesResetsTheCache()
	{
		BayesianNetwork bn = new BayesianNetwork();
		bn.compareSamples = false;
		bn.nbMaxVarsCached = 2;
		RandomVariableCont x = root(bn, "x", 10, 2);
		bn.add(new RandomVariableContSum(x, x));
		bn.add(new RandomVariableContMax(x, bn.getZero()));
		bn.redoSamples(50);
		RandomVariableCont a = (RandomVariableCont) bn.add(new RandomVariableContSum(x, bn.getZero()));
		RandomVariableCont b = (RandomVariableCont) bn.add(new RandomVariableContMin(x, bn.getZero()));
		RandomVariableCont c = (RandomVariableCont) bn.add(new RandomVariableContMin(x, a));
		// After redoSamples(50), a, b and c are added with a cache of two: b is evicted when c
		// arrives, and a and c hold 50 samples each.
		assertNull(b.samples);
		assertEquals(50, a.samples.length);
		assertEquals(50, c.samples.length);
	}
}
