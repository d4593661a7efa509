package galribex;

/**
 * The array forms of an ActivationFunction, applied to each element into a new array of the same
 * shape. Keeps no state, so several threads may share one instance.
 */
public abstract class ElementwiseActivationFunction implements ActivationFunction {

	public double[] getValue(double[] vals) {
		double[] result = new double[vals.length];
		for (int i = 0; i < vals.length; i++) {
			result[i] = getValue(vals[i]);
		}
		return result;
	}

	public double[][] getValue(double[][] vals) {
		double[][] result = new double[vals.length][];
		for (int i = 0; i < vals.length; i++) {
			result[i] = getValue(vals[i]);
		}
		return result;
	}

	public double[] getDerivative(double[] vals) {
		double[] result = new double[vals.length];
		for (int i = 0; i < vals.length; i++) {
			result[i] = getDerivative(vals[i]);
		}
		return result;
	}

	public double[][] getDerivative(double[][] vals) {
		double[][] result = new double[vals.length][];
		for (int i = 0; i < vals.length; i++) {
			result[i] = getDerivative(vals[i]);
		}
		return result;
	}
}
