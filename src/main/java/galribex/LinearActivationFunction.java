/*
 * Identity activation: each value passes through unchanged, so the derivative is always 1.
 */
package galribex;

public class LinearActivationFunction extends ElementwiseActivationFunction {

	public double getValue(double val) {
		return val;
	}

	public double getDerivative(double val) {
		return 1.0;
	}
}
