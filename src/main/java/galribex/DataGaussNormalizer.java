/*
 * Standardizes data column by column. countNormalizationCoefficients stores each column's mean and
 * population standard deviation. The makeNormalization methods map a value v to (v - mean) / sd,
 * and the restore methods undo this with v * sd + mean. Every method reads coeffs, so coefficients
 * must be counted or set before any other call. The copying variants return new arrays, while the
 * InPlace ones overwrite and return their argument.
 */
package galribex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DataGaussNormalizer implements DataNormalizer {

	/**
	 * Stored by reference, not copied, by set and get. After counting, row 1 holds the square root
	 * of the variance, not the variance.
	 */
	double[][] coeffs;

	@Override
	public void countNormalizationCoefficients(Object[] input) {
		double[][] x = (double[][]) input;
		// With no rows both arrays have length zero, so the loops below do nothing.
		coeffs = new double[2][x.length > 0 ? x[0].length : 0];//first row is E_x, second is D_x
		
		
		for (int i=0;i<x.length;i++){
			for (int j=0;j<coeffs[0].length;j++){
				coeffs[0][j]+=x[i][j];
			}
		}
		//calculate E_x
		for (int j=0;j<coeffs[0].length;j++){
			coeffs[0][j]/=x.length;
		}
		
		//now we calculate D_x
		for (int i=0;i<x.length;i++){
			for (int j=0;j<coeffs[0].length;j++){
				coeffs[1][j]+=(x[i][j]-coeffs[0][j])*(x[i][j]-coeffs[0][j]);
			}
		}
		
		for (int j=0;j<coeffs[0].length;j++){
			// Dividing by n gives the population deviation. Example: column values 1 and 3 give
			// mean 2, variance (1 + 1) / 2 = 1 and sd 1, so 3 normalizes to 1.
			coeffs[1][j]/=x.length;
			coeffs[1][j]=Math.sqrt(coeffs[1][j]);//we need sqrt of D_x
		}

	}

	@Override
	public void setNormalizationCoefficients(double[][] coefficients) {
		coeffs = coefficients;
	}
	
	public double[][] getNormalizationCoefficients() {
		return coeffs;	
	}

	@Override
	public double[] makeNormalization(Object input) {
		double[] x = (double[]) input;
		double[] nx = new double[x.length];
		for (int i=0;i<nx.length;i++){
			// A column whose values are all equal has sd 0, and dividing by it gives NaN or
			// infinity.
			nx[i] = (x[i]-coeffs[0][i])/coeffs[1][i];
		}
		return nx;
	}

	@Override
	public double[][] makeNormalization(Object[] input) {

		double[][] x = (double[][]) input;
		// Every output row takes the width of the first input row.
		double[][] nx = new double[x.length][x[0].length];
		for (int i=0;i<nx.length;i++){
			for (int j=0;j<nx[i].length;j++){
				nx[i][j] = (x[i][j]-coeffs[0][j])/coeffs[1][j];
			}
		}
		return nx;

	}

	@Override
	public double[] makeNormalizationInPlace(double[] x) {
		for (int i=0;i<x.length;i++){
			x[i] = (x[i]-coeffs[0][i])/coeffs[1][i];
		}
		return x;
	}

	@Override
	public double[][] makeNormalizationInPlace(double[][] x) {
		for (int i=0;i<x.length;i++){
			for (int j=0;j<x[i].length;j++){
				x[i][j] = (x[i][j]-coeffs[0][j])/coeffs[1][j];
			}
		}
		return x;
	}

	@Override
	public double[] restoreData(double[] x) {
		double[] nx = new double[x.length];
		for (int i=0;i<nx.length;i++){
			nx[i] = (x[i]*coeffs[1][i]+coeffs[0][i]);
		}
		return nx;
	}

	@Override
	public double[][] restoreData(double[][] x) {
		double[][] nx = new double[x.length][x[0].length];
		for (int i=0;i<nx.length;i++){
			for (int j=0;j<nx[i].length;j++){
				nx[i][j] = (x[i][j]*coeffs[1][j]+coeffs[0][j]);
			}
		}
		return nx;
	}

	@Override
	public double[] restoreDataInPlace(double[] x) {
		for (int i=0;i<x.length;i++){
			x[i] = (x[i]*coeffs[1][i]+coeffs[0][i]);
		}
		return x;
	}

	@Override
	public double[][] restoreDataInPlace(double[][] x) {
		for (int i=0;i<x.length;i++){
			for (int j=0;j<x[i].length;j++){
				x[i][j] = (x[i][j]*coeffs[1][j]+coeffs[0][j]);
			}
		}
		return x;
	}
	
	@Override
	public void saveNormCoeffs(String fileName) throws IOException{
		File f = new File(fileName);
		f.createNewFile();
		FileWriter fw = new FileWriter(f);
		// Writes each coefficient row on its own line, with the values separated by spaces.
		for (int i=0;i<coeffs.length;i++){
			for (int j=0;j<coeffs[i].length;j++){
				fw.write(coeffs[i][j]+" ");
			}
			fw.write("\n");
		}
		fw.close();
	}

}
