/*
 * Tracks the progress of an iterative training run. Each added train or test error becomes the
 * current value and is appended to a history list. The gradient and step updates keep only the
 * largest absolute element of a 3-D array. The iteration count starts at zero and grows by one per
 * incrementIteration call. Mutators are protected, so package or subclass code records the values,
 * and public getters read them.
 */
package galribex;

import java.util.ArrayList;

public class TrainingResults {

	private ArrayList<Double> testErrorList = new ArrayList<>();
	private ArrayList<Double> trainErrorList = new ArrayList<>();


	//current values
	private double currentTrainError;
	/**
	 * Stays 0.0 until the first error is added, as do the other current values.
	 */
	private double currentTestError;
	private int currentIteration;
	private double currentGradient;
	private double currentStep;

	/**
	 * Records the largest magnitude of any element.
	 */
	protected void updateGradient(double[][][] gradient) {
		// An empty outer or inner array throws here.
		currentGradient = Math.abs(gradient[0][0][0]);
		for (int x = 0; x < gradient.length; x++) {
			for (int y = 0; y < gradient[x].length; y++) {
				for (int r = 0; r < gradient[x][y].length; r++) {
					currentGradient = Math.max(currentGradient, Math.abs(gradient[x][y][r]));
				}
			}
		}
	}

	/**
	 * Uses the same max-absolute scan as updateGradient; elements -3 and 2 give a step of 3.
	 */
	protected void updateStepVector(double[][][] step) {
		currentStep = Math.abs(step[0][0][0]);
		for (int x = 0; x < step.length; x++) {
			for (int y = 0; y < step[x].length; y++) {
				for (int r = 0; r < step[x][y].length; r++) {
					currentStep = Math.max(currentStep, Math.abs(step[x][y][r]));
				}
			}
		}
	}

	protected void incrementIteration() {
		currentIteration++;
	}

	public double getCurrentGradient() {
		return currentGradient;
	}

	public double getCurrentStep() {
		return currentStep;
	}

	public int getCurrentIteration() {
		return currentIteration;
	}

	/**
	 * The list keeps every reported value in call order, and the field keeps only the last one.
	 */
	protected void addTestError(double error)  {
		currentTestError = error;
		testErrorList.add(error);
	}

	protected void addTrainError(double error) {
		currentTrainError = error;
		trainErrorList.add(error);
	}

 	/**
 	 * Returns the stored list itself, so changes made by a caller alter the recorded history.
 	 */
 	public ArrayList<Double> getTestErrorList() {
 		return testErrorList;
 	}

 	public ArrayList<Double> getTrainErrorList() {
 		return trainErrorList;
 	}

 	/**
 	 * Unboxes the history into a new array of the same length; an empty history gives a
 	 * zero-length array.
 	 */
 	public double[] getTrainErrorArray() {
 		double[] array = new double[this.trainErrorList.size()];
 		for(int i = 0; i < array.length; i++) {
 			array[i] = trainErrorList.get(i);
 		}
 		return array;
 	}

 	public double[] getTestErrorArray() {
 		double[] array = new double[this.testErrorList.size()];
 		for(int i = 0; i < array.length; i++) {
 			array[i] = testErrorList.get(i);
 		}
 		return array;
 	}
	
 	public double getTrainError() {
 		return this.currentTrainError;
 	}

 	public double getTestError() {
 		return this.currentTestError;
 	}
}
