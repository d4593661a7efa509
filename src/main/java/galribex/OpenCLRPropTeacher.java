/*
 * Trains the network with resilient backpropagation, taking the summed gradient from the parent's
 * calculateGradient and keeping a separate step size for each weight. Each iteration flattens the
 * weights into a float vector, lets calculateGradient fill a gradient vector, and folds that
 * vector back into the weight-shaped gradient. It then grows, shrinks or keeps each step by
 * comparing the gradient's sign with the previous iteration's. Step sizes and previous gradients
 * survive between iterations until init rebuilds them.
 */
package galribex;

import galribex.opencl.OpenCLParams;

public class OpenCLRPropTeacher extends OpenCLGradientTeacher {

	private double[][][] netPreviousGradient;
	private double[][][] netPreviousStep;
	private double[][][] netStep;

	public OpenCLRPropTeacher(OpenCLParams clParams) {
		// The rate passed up is 0 because performIteration below sets each step itself.
		super(0, clParams);
	}

	public void setData(MLPNetwork net, double[][] x, double[][] d,
			TeacherConfig ct) {
		super.setData(net, x, d, ct);
		init();
	}

	protected void init() {
		super.init();

		netPreviousGradient = new double[netWeights.length][][];
		netStep = new double[netWeights.length][][];
		netPreviousStep = new double[netWeights.length][][];
		for (int i = 0; i < netWeights.length; i++) {
			netPreviousGradient[i] = new double[netWeights[i].length][];
			netStep[i] = new double[netWeights[i].length][];
			netPreviousStep[i] = new double[netWeights[i].length][];
			for (int j = 0; j < netWeights[i].length; j++) {
				netStep[i][j] = new double[netWeights[i][j].length];
				netPreviousGradient[i][j] = new double[netWeights[i][j].length];
				netPreviousStep[i][j] = new double[netWeights[i][j].length];
				for (int k = 0; k < netWeights[i][j].length; k++) {
					// Every weight starts with step 0.07, and its previous gradient starts at
					// zero.
					netPreviousStep[i][j][k] = 0.07;
				}
			}
		}
	}

	protected void performIteration() {

		// Needed because netGradient is built with += below.
		clearGradient();
		int index = 0;
		for (int i = 0; i < net.getMLPNet().length; i++) {
			for (int j = 0; j < net.getMLPNet()[i][0].length; j++) {
				for (int k = 0; k < net.getMLPNet()[i].length; k++) {
					// The order is layer by layer, then neuron (column) by neuron, then input row
					// by row, so the gradient vector must come back in this same order.
					netWeightsVector[index++] = (float) netWeights[i][k][j];
				}
			}

		}
		calculateGradient();

		index = 0;
		// Adds up as many weight-sized blocks as the vector holds, so its length must be a whole
		// multiple of the weight count.
		while (index < netGradientVector.length) {
			for (int i = 0; i < netWeights.length; i++) {
				for (int j = 0; j < netWeights[i][0].length; j++) {
					for (int k = 0; k < netWeights[i].length; k++) {
						netGradient[i][k][j] += netGradientVector[index++];
					}
				}
			}
		}

		results.updateGradient(netGradient);

		// wylicz wektor kroku dla kazdej wagi (rprop+)
		for (int i = 0; i < netWeights.length; i++) {
			for (int j = 0; j < netWeights[i].length; j++) {
				for (int k = 0; k < netWeights[i][j].length; k++) {
					// Same sign: the step grows by 1.2, capped at 50 (0.07 becomes 0.084).
					// Opposite sign: it halves (0.035). A zero gradient keeps it.
					if (netGradient[i][j][k] * netPreviousGradient[i][j][k] > 0) {
						netStep[i][j][k] = Math.min(1.2
								* netPreviousStep[i][j][k], 50);
					} else if (netGradient[i][j][k]
							* netPreviousGradient[i][j][k] < 0) {
						netStep[i][j][k] = 0.5 * netPreviousStep[i][j][k];
					} else {
						netStep[i][j][k] = netPreviousStep[i][j][k];
					}

					netPreviousStep[i][j][k] = netStep[i][j][k];
					// The step's size is saved first. A zero gradient then gives a zero move.
					netStep[i][j][k] *= Math.signum(netGradient[i][j][k]);
					netPreviousGradient[i][j][k] = netGradient[i][j][k];
				}
			}
		}
		results.updateStepVector(netStep);
		for (int i = 0; i < netWeights.length; i++) {
			for (int j = 0; j < netWeights[i].length; j++) {
				for (int k = 0; k < netWeights[i][j].length; k++) {
					netWeights[i][j][k] -= netStep[i][j][k];
				}
			}
		}

		results.addTrainError(currentTrainError);
		results.incrementIteration();
		if (inputsTest != null) {
			currentTestError = countMSError(inputsTest, outputsTest);
			results.addTestError(currentTestError);
		}
	}
}
