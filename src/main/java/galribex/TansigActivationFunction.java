/*
 * Hyperbolic tangent activation; the derivative 1 - tanh² is computed from the raw input.
 */
package galribex;

public class TansigActivationFunction extends ElementwiseActivationFunction {

	public double getValue(double val) {
		return Math.tanh(val);
	}

	public double getDerivative(double val) {
		double f = Math.tanh(val);
		return 1.0 - f * f;
	}
}
