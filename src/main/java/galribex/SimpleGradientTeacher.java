/*
 * Trains a layered network by full-batch gradient descent on a background thread. setData copies
 * the samples and takes the network's weight arrays. In those arrays, row 0 of each layer is the
 * bias row and each column is one neuron. init sizes the gradient to match. In each iteration
 * calculateGradient runs a forward pass, backpropagates the error and sums the gradient over all
 * samples. performIteration then turns it into a step, updates the weights in place and records
 * errors in the results that listeners and the stop check read. The ontogenic variant also grows
 * the first layer one neuron at a time.
 */
package galribex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import matrix.MatrixFun;

public class SimpleGradientTeacher implements Teacher {

	protected double[][] inputs;
	protected double[][] outputs;
	protected double[][] inputsTest;
	protected double[][] outputsTest;

	// liczba wątków obliczeniowych
	protected int threads;

	protected ActivationFunction[] actFun;
	protected double[][][] netWeights;
	/**
	 * Weights from before the latest addNeuron call, kept so the ontogenic loop can restore them.
	 */
	protected double[][][] netOldWeights;
	protected MLPNetwork net;

	protected TeacherConfig conf;

	/**
	 * Has the same shape as netWeights. calculateGradient sums it over all samples; it is not
	 * averaged there.
	 */
	protected double[][][] netGradient;
	protected TrainingResults results;
	protected double trainingRate;

	/**
	 * Mean squared error per sample from the forward pass of the latest calculateGradient, so it
	 * is measured before that iteration's weight update.
	 */
	protected double currentTrainError;
	protected double currentTestError;
	/**
	 * Volatile because forceStopTraining sets it from another thread while the training thread
	 * reads it.
	 */
	protected volatile boolean forcedStop;

	protected ArrayList<TeacherListener> listeners;

	public SimpleGradientTeacher(double trainingRate) {
		this.trainingRate = trainingRate;
		this.listeners = new ArrayList<TeacherListener>();
		this.forcedStop = false;
	}

	public void setData(MLPNetwork net, double[][] x, double[][] d,
			TeacherConfig ct) {
		this.conf = ct;
		results = new TrainingResults();
		this.inputsTest = null;

		this.inputs = new double[x.length][];
		this.outputs = new double[d.length][];

		for (int i = 0; i < inputs.length; i++) {
			// Rows are copied so later changes to the caller's arrays do not reach training. The
			// loop indexes d by x's row count, so d needs at least that many rows.
			this.inputs[i] = Arrays.copyOf(x[i], x[i].length);
			this.outputs[i] = Arrays.copyOf(d[i], d[i].length);
		}

		this.actFun = net.getActivationFunctions();
		// The in-place updates in performIteration act on whatever array the network returned
		// here. init must follow so the gradient shapes match.
		this.netWeights = net.getMLPNet();
		this.net = net;
		init();
	}

	public void setDataWithTestSet(MLPNetwork net, double[][] xTrain,
			double[][] dTrain, double[][] xTest, double[][] dTest,
			TeacherConfig ct) {
		setData(net, xTrain, dTrain, ct);

		this.inputsTest = new double[xTest.length][];
		this.outputsTest = new double[dTest.length][];

		for (int i = 0; i < inputsTest.length; i++) {
			this.inputsTest[i] = Arrays.copyOf(xTest[i], xTest[i].length);
			this.outputsTest[i] = Arrays.copyOf(dTest[i], dTest[i].length);
		}
	}

	public void setDataWithTestSet(MLPNetwork net, double[][] x, double[][] d,
			double testPart, TeacherConfig ct) {
		Random rnd = new Random();
		if (net.getConfig().isFixedRandom()) {
			// A fixed seed gives the same train/test split on every call.
			rnd.setSeed(1000);
		}
		// The count is truncated: 10 rows with testPart 0.25 give 2 test rows and 8 training rows.
		int testSize = (int) (x.length * testPart);
		int trainSize = x.length - testSize;
		double[][] xTrain = new double[trainSize][];
		double[][] xTest = new double[testSize][];
		double[][] dTrain = new double[trainSize][];
		double[][] dTest = new double[testSize][];

		ArrayList<Integer> indexes = new ArrayList<Integer>(x.length);
		for (int i = 0; i < x.length; i++) {
			indexes.add(i);
		}

		for (int i = 0; i < testSize; i++) {
			// Each pick removes its index, so no row enters the test set twice. The indexes left,
			// in their original order, become the training set.
			int index = (int) (rnd.nextDouble() * indexes.size());
			xTest[i] = x[indexes.get(index)];
			dTest[i] = d[indexes.get(index)];
			indexes.remove(index);
		}

		for (int i = 0; i < indexes.size(); i++) {
			xTrain[i] = x[indexes.get(i)];
			dTrain[i] = d[indexes.get(i)];
		}

		setDataWithTestSet(net, xTrain, dTrain, xTest, dTest, ct);
	}

	public void startTraining() {
		DoTrainingThread runT = new DoTrainingThread();
		// Returns at once. Progress and completion are reported only through listeners.
		Thread t = new Thread(runT);
		t.start();
	}

	public void startOntogenicTraining() {
		DoOntogenicTrainingThread runT = new DoOntogenicTrainingThread();
		Thread t = new Thread(runT);
		t.start();
	}

	protected void init() {

		netGradient = new double[netWeights.length][][];
		for (int i = 0; i < netWeights.length; i++) {
			netGradient[i] = new double[netWeights[i].length][];
			for (int j = 0; j < netWeights[i].length; j++) {
				netGradient[i][j] = new double[netWeights[i][j].length];
			}
		}
	}

	/**
	 * Adds one neuron to the given layer: it appends a column to that layer's weights and a
	 * matching input row to the next layer. Old weights are copied and new ones get random values
	 * in [-0.001, 0.001). For the last layer only the column is added. The old arrays stay in
	 * netOldWeights, and init must run next because the gradient shape no longer matches.
	 */
	protected void addNeuron(int layer) {
		Random rnd = new Random();
		if (net.getConfig().isFixedRandom()) {
			rnd.setSeed(1000);
		}
		netOldWeights = netWeights;
		netWeights = new double[netOldWeights.length][][];

		for (int i = 0; i < netWeights.length; i++) {
			if (i == layer) {
				netWeights[i] = new double[netOldWeights[i].length][netOldWeights[i][0].length + 1];
				for (int j = 0; j < netWeights[i].length; j++) {
					for (int k = 0; k < netWeights[i][j].length - 1; k++) {
						netWeights[i][j][k] = netOldWeights[i][j][k];
					}
					netWeights[i][j][netWeights[i][j].length - 1] = (rnd
							.nextDouble() - 0.5) * 0.002;
				}
			} else if (i == layer + 1) {
				// The new last row carries the new neuron's output, which is last because its
				// column was appended last.
				netWeights[i] = new double[netOldWeights[i].length + 1][netOldWeights[i][0].length];
				for (int j = 0; j < netWeights[i].length - 1; j++) {
					for (int k = 0; k < netWeights[i][j].length; k++) {
						netWeights[i][j][k] = netOldWeights[i][j][k];
					}
				}
				for (int k = 0; k < netWeights[i][netWeights[i].length - 1].length; k++) {
					netWeights[i][netWeights[i].length - 1][k] = (rnd
							.nextDouble() - 0.5) * 0.002;
				}
			} else {
				netWeights[i] = new double[netOldWeights[i].length][netOldWeights[i][0].length];
				for (int j = 0; j < netWeights[i].length; j++) {
					for (int k = 0; k < netWeights[i][j].length; k++) {
						netWeights[i][j][k] = netOldWeights[i][j][k];
					}
				}
			}
		}
		net.setMLPNet(netWeights);
	}

	public void addListener(TeacherListener listener) {
		listeners.add(listener);
	}

	public void removeListener(TeacherListener listener) {
		listeners.remove(listener);
	}

	protected void notifyListenersIteration() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).iterationFinished(results);
		}
	}

	protected void notifyListenersFinish() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).trainingFinished(results);
		}
	}

	public TrainingResults getResults() {
		return results;
	}

	protected void performIteration() {
		calculateGradient();

		// Recorded before the loop below overwrites netGradient with the step.
		results.updateGradient(netGradient);

		// calculate step vector (tempStep = trainingRate * gradient)
		for (int i = 0; i < netWeights.length; i++) {
			for (int j = 0; j < netWeights[i].length; j++) {
				for (int k = 0; k < netWeights[i][j].length; k++) {
					// Turns the summed gradient into an averaged step: rate 0.1 and a summed
					// gradient of 4 over 8 samples give 0.05.
					netGradient[i][j][k] = trainingRate * netGradient[i][j][k]
							/ inputs.length; // average the step vector
				}
			}
		}

		results.updateStepVector(netGradient);
		// update weights
		for (int i = 0; i < netWeights.length; i++) {
			for (int j = 0; j < netWeights[i].length; j++) {
				for (int k = 0; k < netWeights[i][j].length; k++) {
					netWeights[i][j][k] -= netGradient[i][j][k];
				}
			}
		}
		results.incrementIteration();
		results.addTrainError(currentTrainError);
		// Test error is measured after the weight update, while the training error came from the
		// forward pass before it.
		if (inputsTest != null) {
			currentTestError = countMSError(inputsTest, outputsTest);
			results.addTestError(currentTestError);
		}
	}

	/**
	 * Sums squared differences over every output of every row and divides by the row count only.
	 * Two rows, one output each, with errors 0.1 and 0.2 give (0.01+0.04)/2 = 0.025. d must have
	 * at least one row, since its first row sets the column count.
	 */
	public double countMSError(double[][] x, double[][] d) {
		double MSE = 0;
		double[][] netOutputs = net.countOutput(x);
		int row = d.length;
		int col = d[0].length;
		for (int i = 0; i < row; i++) {
			for (int j = 0; j < col; j++) {
				MSE += (netOutputs[i][j] - d[i][j])
						* (netOutputs[i][j] - d[i][j]);
			}
		}
		return MSE / row;
	}

	protected void clearGradient() {
		for (int i = 0; i < netGradient.length; i++) {
			for (int j = 0; j < netGradient[i].length; j++) {
				for (int k = 0; k < netGradient[i][j].length; k++) {
					netGradient[i][j][k] = 0d;
				}
			}
		}
	}

	/**
	 * Runs one forward pass over all samples, keeping each layer's activation derivatives. It
	 * turns the output error into deltas and backpropagates them one sample at a time, adding each
	 * sample's share into netGradient. It also sets currentTrainError with the same measure as
	 * countMSError.
	 */
	protected void calculateGradient() {

		clearGradient();

		double[][][] netDivergence = new double[netWeights.length][inputs.length][];
		// Entry 0 holds the inputs and entry i+1 the output of weight layer i, so there is one
		// more entry than there are layers.
		double[][][] netValues = new double[netWeights.length + 1][][];

		netValues[0] = inputs;

		// Rows 1 onward pair with the inputs. Row 0, the bias row, is added on the next line.
		netValues[1] = MatrixFun.matrixPartMultiply(inputs, netWeights[0], 1);
		// add bias neuron
		MatrixFun.matrixAddVecorToRowsInPlace(netValues[1], netWeights[0][0]);

		// Derivatives must be taken from the weighted sums before the activation replaces them.
		netDivergence[0] = actFun[0].getDerivative(netValues[1]);
		netValues[1] = actFun[0].getValue(netValues[1]);

		// calculate neurons net values
		for (int i = 1; i < netWeights.length; i++) {

			netValues[i + 1] = MatrixFun.matrixPartMultiply(netValues[i], netWeights[i], 1);
			// add bias neuron
			MatrixFun.matrixAddVecorToRowsInPlace(netValues[i + 1], netWeights[i][0]);

			netDivergence[i] = actFun[i].getDerivative(netValues[i + 1]);
			netValues[i + 1] = actFun[i].getValue(netValues[i + 1]);
		}

		// output error: network output minus expected output
		MatrixFun.matrixSubtractInPlace(netValues[netValues.length - 1], outputs);

		currentTrainError = 0;
		int row = outputs.length;
		int col = outputs[0].length;
		for (int i = 0; i < row; i++) {
			for (int j = 0; j < col; j++) {
				currentTrainError += netValues[netValues.length - 1][i][j]
						* netValues[netValues.length - 1][i][j];
			}
		}
		currentTrainError /= row;

		// Output deltas are derivative times error, computed for all samples at once before the
		// per-sample loop.
		MatrixFun.matrixMultiplyElementWiseInPlace(
				netDivergence[netDivergence.length - 1],
				netValues[netValues.length - 1]);

		// gradient of bias neuron on last layer
		for (int i = 0; i < inputs.length; i++) {
			for (int j = 0; j < netGradient[netGradient.length - 1][0].length; j++) {
				netGradient[netGradient.length - 1][0][j] += netDivergence[netGradient.length - 1][i][j];
			}

			// gradient for all neurons on last layer
			for (int k = 1; k < netGradient[netGradient.length - 1].length; k++) {
				for (int j = 0; j < netGradient[netGradient.length - 1][k].length; j++) {
					netGradient[netGradient.length - 1][k][j] += netDivergence[netGradient.length - 1][i][j]
							* netValues[netValues.length - 2][i][k - 1];
				}
			}

			// calculate delta for all layers going back and calculate gradient
			for (int l = netGradient.length - 2; l >= 0; l--) {

				// Here netDivergence[l][i] still holds derivatives and becomes deltas. Layer l+1
				// was converted earlier, and the index d+1 skips the bias row.
				for (int d = 0; d < netDivergence[l][i].length; d++) {
					double delta = 0;
					for (int dprev = 0; dprev < netDivergence[l + 1][i].length; dprev++) {
						delta += netDivergence[l + 1][i][dprev]
								* netWeights[l + 1][d + 1][dprev];
					}
					netDivergence[l][i][d] *= delta; // backpropagate delta from the next layer
				}

				// bias neuron gradient (bias input is 1)
				for (int j = 0; j < netGradient[l][0].length; j++) {
					netGradient[l][0][j] += netDivergence[l][i][j];
				}

				// Row k pairs with input k-1 of the layer, since row 0 is the bias.
				for (int k = 1; k < netGradient[l].length; k++) {
					for (int j = 0; j < netGradient[l][k].length; j++) {
						netGradient[l][k][j] += netDivergence[l][i][j]
								* netValues[l][i][k - 1];
					}
				}
			}
		}
	}

	public void forceStopTraining() {
		// Takes effect only after the current iteration ends and the loop condition is checked.
		this.forcedStop = true;
	}

	class DoTrainingThread implements Runnable {

		public DoTrainingThread() {
		}

		public void run() {
			// Resets the stop flag and gradient, then runs at least one iteration before any stop
			// check.
			forcedStop = false;
			init();
			do {
				performIteration();
				notifyListenersIteration();
			} while (!conf.checkStopCondition(results) && !forcedStop);
			notifyListenersFinish();
		}
	}

	class DoOntogenicTrainingThread implements Runnable {

		public DoOntogenicTrainingThread() {
		}

		public void run() {
			double currentError = 0;
			double previousError = 0;
			forcedStop = false;
			init();
			do {
				performIteration();
				notifyListenersIteration();
			} while (!conf.checkStopCondition(results) && !forcedStop);

			// Each growth round adds the original limit to the goal: with 10000, the goals become
			// 20000, 30000 and so on, while the results counter keeps running.
			int stopIter = conf.getGoalIteration();
			do {
				if (forcedStop) {
					break;
				}
				// Uses the test error when a test set exists, otherwise the training error.
				if (inputsTest != null) {
					previousError = currentTestError;
				} else {
					previousError = currentTrainError;
				}
				addNeuron(0);
				// The shapes changed, so the gradient must be rebuilt. In SimpleRPropTeacher this
				// also resets every step to 0.07.
				init();
				conf.setGoalIteration(stopIter + conf.getGoalIteration());
				// If an error, gradient or step goal already holds, each round runs a single
				// iteration, since the check comes after it.
				do {
					performIteration();
					notifyListenersIteration();
				} while (!conf.checkStopCondition(results) && !forcedStop);
				if (inputsTest != null) {
					currentError = currentTestError;
				} else {
					currentError = currentTrainError;
				}
			} while (currentError < previousError && !forcedStop);
			// Unless stopped, the last neuron did not lower the error, so the network from before it
			// is kept.
			if (!forcedStop) {
				netWeights = netOldWeights;
				net.setMLPNet(netWeights);
			}
			notifyListenersFinish();
		}
	}
}
