/*
 * Logistic activation whose steepness is fixed once by beta in the constructor.
 */
package galribex;

/**
 * 1/(1+exp(-beta*x)), whose derivative is beta*f*(1-f).
 */
public class SigmoidActivationFunction extends ElementwiseActivationFunction {

	private final double beta;

	public SigmoidActivationFunction(double beta) {
		this.beta = beta;
	}

	public double getValue(double val) {
		return 1.0 / (1.0 + Math.exp(-beta * val));
	}

	public double getDerivative(double val) {
		// Expects the raw input, not f, so the sigmoid is evaluated again here.
		double f = getValue(val);
		return beta * f * (1.0 - f);
	}
}
