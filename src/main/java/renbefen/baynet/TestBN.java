/*
 * Builds a small network of two normally distributed roots, their maximum and their sum. Each node
 * is estimated right after it is added, parents first. The program then prints each node's mean
 * and standard deviation.
 */
package renbefen.baynet;

import stats.NormalDistribution;

public class TestBN
{

	public static void main(String[] args) 
	{
		BayesianNetwork bn = new BayesianNetwork();
		
		RandomVariableCont x = new RandomVariableContRoot("x", new NormalDistribution(10,2));
		bn.add(x);
		bn.estimate(x);
		RandomVariableContRoot y = new RandomVariableContRoot("y", new NormalDistribution(10,4));
		bn.add(y);
		bn.estimate(y);
		
		RandomVariableContMax z = new RandomVariableContMax(x,y); 
		bn.add(z);
		bn.estimate(z);
		
		RandomVariableContSum xy = new RandomVariableContSum(x,y);
		bn.add(xy);
		bn.estimate(xy);
		
		System.out.println("x: Âµ="+x.mean+"; Ïƒ="+x.stddev);
		System.out.println("y: Âµ="+y.mean+"; Ïƒ="+y.stddev);
		System.out.println("z: Âµ="+z.mean+"; Ïƒ="+z.stddev);
		System.out.println("x+y: Âµ="+xy.mean+"; Ïƒ="+xy.stddev);
	}

}
