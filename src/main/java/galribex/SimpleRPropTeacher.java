/*
 * Trains with resilient backpropagation. It uses the inherited full-batch gradient but ignores its
 * size, moving each weight by its own step against the gradient's sign. Step sizes and previous
 * gradients persist across iterations, and init resets them, including after each neuron added in
 * ontogenic training.
 */
package galribex;

public class SimpleRPropTeacher extends SimpleGradientTeacher {

	private double[][][] netPreviousGradient;
	private double[][][] netPreviousStep;
	private double[][][] netStep;

	public SimpleRPropTeacher() {
		// The rate is not used, because performIteration below sets each step itself.
		super(0);
		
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
					// Previous gradients start at zero, so the first iteration takes the last
					// branch and moves each weight by 0.07 times its gradient's sign.
					netPreviousStep[i][j][k] = 0.07;
				}
			}
		}
	}

	protected void performIteration() {

		calculateGradient();

		results.updateGradient(netGradient);

		// wylicz wektor kroku dla kazdej wagi (rprop+)
		for (int i = 0; i < netWeights.length; i++) {
			for (int j = 0; j < netWeights[i].length; j++) {
				for (int k = 0; k < netWeights[i][j].length; k++) {
					// Same sign as last time: the step grows by 1.2, capped at 50 (0.07 becomes
					// 0.084). Sign change: it halves (0.035). If either gradient is zero, it
					// stays.
					if (netGradient[i][j][k] * netPreviousGradient[i][j][k] > 0) {
						netStep[i][j][k] = Math.min(1.2
								* netPreviousStep[i][j][k], 50);
					} else if (netGradient[i][j][k]
							* netPreviousGradient[i][j][k] < 0) {
						netStep[i][j][k] = 0.5 * netPreviousStep[i][j][k];
					} else {
						netStep[i][j][k] = netPreviousStep[i][j][k];
					}

					// The size is stored before the sign is applied. A zero gradient makes no move
					// but keeps the stored step.
					netPreviousStep[i][j][k] = netStep[i][j][k];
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

		results.incrementIteration();
		results.addTrainError(currentTrainError);
		if (inputsTest != null) {
			currentTestError = countMSError(inputsTest, outputsTest);
			results.addTestError(currentTestError);
		}
	}
}
