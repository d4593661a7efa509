/*
 * Declares an activation function's value and derivative, each taken for a single number, a vector
 * or a matrix.
 */
package galribex;

public interface ActivationFunction {
	public double getValue(double val);
	public double[] getValue(double[] vals);
	public double[][] getValue(double[][] vals);
	public double getDerivative(double val);
	public double[] getDerivative(double[] vals);
	public double[][] getDerivative(double[][] vals);
}
