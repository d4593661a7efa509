/*
 * Exposes input and expected-output vectors as lists or as 2D arrays.
 */
package galribex;

import java.util.ArrayList;

public interface TeacherData {
	public ArrayList<double[]> getInputVectors();
	public ArrayList<double[]> getOutputVectors();
	public double[][] getDoubleInputVectors();
	public double[][] getDoubleOutputVectors();
}
