/*
 * Boolean variable whose draw i compares draw i of two continuous operands, so the pairing of
 * draws keeps their dependence. The constructor makes both operands parents, so
 * BayesianNetwork.estimate evaluates them before evaluate reads their samples.
 */
package renbefen.baynet;

public class RandomVariableBoolCompare extends RandomVariableBool {

	protected RandomVariableCont left;
	protected RandomVariableCont right;
	public enum CompareOperator {LT, LTE, EQ, GTE, GT};
	protected CompareOperator comparator;

	RandomVariableBoolCompare(RandomVariableCont left, CompareOperator c, RandomVariableCont right) {
		this.left = left;
		this.comparator = c;
		this.right = right;
		parents.add(left);
		parents.add(right);
	}


	@Override
	public String definitionString() {
		// Gives text such as v_3<=v_7 from the operand ids.
		String r = "v_"+left.id;
		switch(comparator) {
		case LT: r += "<"; break;
		case LTE: r += "<="; break;
		case EQ: r += "=="; break;
		case GTE: r += ">="; break;
		case GT: r += ">"; break;
		}
		r += "v_"+right.id;
		return r;
	}

	/**
	 * Returns early when samples already has this length; otherwise both operands must hold at
	 * least nbSamples draws.
	 */
	public void evaluate(int nbSamples) {
		if((this.samples != null) && (this.samples.length == nbSamples))
			return;


		boolean[] samples = new boolean[nbSamples];

		switch(comparator) {
		case LT: 
			for(int i = 0; i < nbSamples; i++) {
				samples[i] = left.samples[i] < right.samples[i]; 
			}
			break;
		case LTE: 
			for(int i = 0; i < nbSamples; i++) {
				samples[i] = left.samples[i] <= right.samples[i]; 
			}
			break;
		case EQ: 
			for(int i = 0; i < nbSamples; i++) {
				samples[i] = left.samples[i] == right.samples[i]; 
			}
			break;
		case GTE: 
			for(int i = 0; i < nbSamples; i++) {
				samples[i] = left.samples[i] >= right.samples[i]; 
			}
			break;
		case GT: 
			for(int i = 0; i < nbSamples; i++) {
				samples[i] = left.samples[i] > right.samples[i]; 
			}
			break;
		}
		
		evaluateStats(samples);

		// Published only after mean is set, so isEvaluated never reports an array whose mean is
		// not yet computed.
		this.samples = samples;
	}

	@Override
	public int compareDefTo(RandomVariable o) {
		int d = getType().ordinal() - o.getType().ordinal();
		if(d != 0) return d;

		RandomVariableBoolCompare rvbc = (RandomVariableBoolCompare) o;

		// Equal operands and operator compare as 0, which lets BayesianNetwork.add return an
		// existing duplicate.
		d = left.compareDefTo(rvbc.left);
		if(d != 0) return d;

		d = comparator.ordinal() - rvbc.comparator.ordinal();
		if(d != 0) return d;

		d = right.compareDefTo(rvbc.right);
		if(d != 0) return d;

		return 0;
	}
	
	public Type getType() { return Type.BoolCompare; }
	
	@Override
	protected RandomVariable copy(BayesianNetwork bncopy) {
		// Finds the operands in the copy by id through ceiling; BayesianNetwork.copy adds
		// variables in id order.
		return new RandomVariableBoolCompare(
				(RandomVariableCont)bncopy.variables.ceiling(left),
				comparator,
				(RandomVariableCont)bncopy.variables.ceiling(right));
	}

}
