package matrix;

/**
 * Matrix helpers for the networks. A weight matrix w has one row per input and one column per
 * neuron; firstRow skips the rows before it (the bias row, for the callers in galribex).
 */
public class MatrixFun {

	public static double[] matrixPartMultiply(double[] x, double[][] w, int firstRow) {
		double[] result = new double[w[0].length];
		for (int k = 0; k < x.length; k++) {
			for (int j = 0; j < result.length; j++) {
				result[j] += x[k] * w[k + firstRow][j];
			}
		}
		return result;
	}

	public static double[][] matrixPartMultiply(double[][] x, double[][] w, int firstRow) {
		double[][] result = new double[x.length][];
		for (int i = 0; i < x.length; i++) {
			result[i] = matrixPartMultiply(x[i], w, firstRow);
		}
		return result;
	}

	public static void vectorAddInPlace(double[] a, double[] b) {
		for (int j = 0; j < a.length; j++) {
			a[j] += b[j];
		}
	}

	public static void matrixAddVecorToRowsInPlace(double[][] m, double[] v) {
		for (int i = 0; i < m.length; i++) {
			vectorAddInPlace(m[i], v);
		}
	}

	public static void matrixSubtractInPlace(double[][] a, double[][] b) {
		for (int i = 0; i < a.length; i++) {
			for (int j = 0; j < a[i].length; j++) {
				a[i][j] -= b[i][j];
			}
		}
	}

	public static void matrixMultiplyElementWiseInPlace(double[][] a, double[][] b) {
		for (int i = 0; i < a.length; i++) {
			for (int j = 0; j < a[i].length; j++) {
				a[i][j] *= b[i][j];
			}
		}
	}
}
