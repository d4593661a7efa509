/*
 * Scales each column to the range seen in the data. countNormalizationCoefficients records each
 * column's minimum and maximum. Normalization maps v to (v - min) / (max - min), which lies in [0,
 * 1] for values inside the counted range, and restoring maps it back with v * (max - min) + min.
 * All methods share the coefficient array, so it must be counted or set first. The InPlace
 * variants overwrite their argument instead of allocating a new array.
 */
package galribex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DataMinMaxNormalizer implements DataNormalizer {

	/**
	 * Row 0 holds per-column minima and row 1 maxima, stored by reference.
	 */
	double[][] coeffs;

	@Override
	public void setNormalizationCoefficients(double[][] coefficients) {
		coeffs = coefficients;
	}

	@Override
	public double[] makeNormalization(Object input) {
		double[] x = (double[]) input;
		double[] nx = new double[x.length];
		for (int i=0;i<nx.length;i++){
			// Example: min 2 and max 6 turn 5 into (5 - 2) / 4 = 0.75, and restoreData turns 0.75
			// back into 5. Equal min and max make the divisor zero.
			nx[i] = (x[i]-coeffs[0][i])/(coeffs[1][i]-coeffs[0][i]);
		}
		return nx;
	}

	@Override
	public double[][] makeNormalization(Object[] input) {
		// All output rows take the first input row's width.
		double[][] nx = new double[input.length][((double[])input[0]).length];
		for (int i=0;i<nx.length;i++){
			for (int j=0;j<nx[i].length;j++){
				nx[i][j] = (((double[])input[i])[j]-coeffs[0][j])/(coeffs[1][j]-coeffs[0][j]);
			}
		}
		return nx;
	}

	@Override
	public double[] makeNormalizationInPlace(double[] x) {
		for (int i=0;i<x.length;i++){
			x[i] = (x[i]-coeffs[0][i])/(coeffs[1][i]-coeffs[0][i]);
		}
		return x;
	}
	
	@Override
	public double[][] makeNormalizationInPlace(double[][] x) {
		for (int i=0;i<x.length;i++){
			for (int j=0;j<x[i].length;j++){
				x[i][j] = (x[i][j]-coeffs[0][j])/(coeffs[1][j]-coeffs[0][j]);
			}
		}
		return x;
	}

	@Override
	public void countNormalizationCoefficients(Object[] input) {
		// Needs at least one row. The first row seeds both min and max, so the scan below can
		// start at row 0 with no special case.
		coeffs = new double[2][((double[])input[0]).length];//first row is Min, seconde is Max
		for (int i=0;i<((double[])input[0]).length;i++){//preset coeffs
			coeffs[0][i]=((double[])input[0])[i];
			coeffs[1][i]=((double[])input[0])[i];	
		}
		for (int i=0;i<input.length;i++){
			for (int j=0;j<((double[])input[i]).length;j++){
				if (((double[])input[i])[j]<coeffs[0][j]){
					coeffs[0][j]=((double[])input[i])[j];
				}
				if (((double[])input[i])[j]>coeffs[1][j]){
					coeffs[1][j]=((double[])input[i])[j];
				}
			}
		}		
	}

	@Override
	public double[][] getNormalizationCoefficients() {
		return coeffs;
	}

	@Override
	public double[] restoreData(double[] x) {
		double[] nx = new double[x.length];
		for (int i=0;i<nx.length;i++){
			nx[i] = x[i]*(coeffs[1][i]-coeffs[0][i])+coeffs[0][i];
		}
		return nx;
	}

	@Override
	public double[][] restoreData(double[][] x) {
		double[][] nx = new double[x.length][x[0].length];
		for (int i=0;i<nx.length;i++){
			for (int j=0;j<nx[i].length;j++){
				nx[i][j] = x[i][j]*(coeffs[1][j]-coeffs[0][j])+coeffs[0][j];
			}
		}
		return nx;
	}

	

	@Override
	public double[] restoreDataInPlace(double[] x) {
		for (int i=0;i<x.length;i++){
			x[i] = x[i]*(coeffs[1][i]-coeffs[0][i])+coeffs[0][i];
		}
		return x;
	}

	@Override
	public double[][] restoreDataInPlace(double[][] x) {
		for (int i=0;i<x.length;i++){
			for (int j=0;j<x[i].length;j++){
				x[i][j] = x[i][j]*(coeffs[1][j]-coeffs[0][j])+coeffs[0][j];
			}
		}
		return x;
	}

	@Override
	public void saveNormCoeffs(String fileName) throws IOException{
		File f = new File(fileName);
		f.createNewFile();
		FileWriter fw = new FileWriter(f);
		// Uses the same text layout as the Gauss normalizer: one coefficient row per line, with
		// space-separated values.
		for (int i=0;i<coeffs.length;i++){
			for (int j=0;j<coeffs[i].length;j++){
				fw.write(coeffs[i][j]+" ");
			}
			fw.write("\n");
		}
		fw.close();
	}

}
