/*
 * Contract for reversible per-column scaling: fit coefficients from rows or set them directly,
 * normalize or restore single rows and matrices into new arrays or in place, and save the
 * coefficients to a file.
 */
package galribex;

import java.io.IOException;

public interface DataNormalizer {
	public void countNormalizationCoefficients(Object[] coeffs);
	public void setNormalizationCoefficients(double[][] coefficients);
	public double[][] getNormalizationCoefficients();
	public double[] makeNormalization(Object x);
	public double[][] makeNormalization(Object[] x);
	public double[] makeNormalizationInPlace(double[] x);
	public double[][] makeNormalizationInPlace(double[][] x);
	public double[] restoreData(double[] x);
	public double[][] restoreData(double[][] x);
	public double[] restoreDataInPlace(double[] x);
	public double[][] restoreDataInPlace(double[][] x);
	public void saveNormCoeffs(String fileName) throws IOException;
}
