/*
 * Trains a multilayer perceptron by full-batch gradient descent, with the training rows, and an
 * optional test set, split into one chunk per worker thread. setData or a setDataWithTestSet
 * overload must run before training starts, since they chunk the data and size the gradient
 * buffer. Each iteration starts one GradientThread per chunk, joins them all, and sums their local
 * gradients and squared errors before moving netWeights against the scaled gradient. Training runs
 * on its own background thread, reports to the listeners and stops on the config's stop condition
 * or a forced stop; the ontogenic mode also grows the first layer one neuron at a time.
 */
package galribex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import matrix.MatrixFun;

public class MultithreadedGradientTeacher implements Teacher {

    /**
     * Training rows split per thread: inputs[t] is the chunk worker t processes, and outputs holds
     * the matching target rows in the same shape.
     */
    protected double[][][] inputs;
    protected double[][][] outputs;
    /**
     * Null when no test set was given, which skips test error counting.
     */
    protected double[][][] inputsTest;
    protected double[][][] outputsTest;
    /**
     * Total training rows over all chunks, the divisor that turns the summed gradient into a mean.
     */
    protected int setSize;
    protected ActivationFunction[] actFun;
    /**
     * Row 0 of each layer holds the biases and row k the weights from input k-1, with one column
     * per neuron, as the gradient code indexes them.
     */
    protected double[][][] netWeights;
    protected double[][][] netOldWeights;
    protected MLPNetwork net;
    protected TeacherConfig conf;
    /**
     * Same shape as netWeights; it holds the sum over all chunks, then performIteration scales it
     * in place into the step.
     */
    protected double[][][] netGradient;
    protected TrainingResults results;
    protected double trainingRate;
    protected double currentTrainError;
    protected double currentTestError;
    protected int threads;
    /**
     * Volatile because forceStopTraining runs on another thread than the training loop that reads
     * it.
     */
    protected volatile boolean forcedStop;
    protected ArrayList<TeacherListener> listeners;

    public MultithreadedGradientTeacher(final double trainingRate, final int threads) {
        this.trainingRate = trainingRate;
        this.threads = threads;
        listeners = new ArrayList<TeacherListener>();
        forcedStop = false;
    }

    @Override
    public void setData(final MLPNetwork net, final double[][] x, final double[][] d, final TeacherConfig conf) {
        this.conf = conf;
        results = new TrainingResults();
        // Cleared so that training on this data alone computes no test error; setDataWithTestSet
        // fills it afterwards.
        inputsTest = null;
        setSize = x.length;
        inputs = new double[threads][][];
        outputs = new double[threads][][];
        // Each thread gets floor(n / threads) rows and the last also takes the remainder: 10 rows
        // on 3 threads give chunks of 3, 3 and 4, and with more threads than rows every chunk but
        // the last is empty.
        final int range = (int)((double)x.length / (double)threads);
        for (int i = 0; i < threads; i++) {
            if (i == threads - 1) {
                inputs[i] = new double[x.length - i * range][];
                outputs[i] = new double[x.length - i * range][];
                for (int j = i * range; j < x.length; j++) {
                    // Rows are copied, so later changes to the caller's arrays do not reach the
                    // training data.
                    inputs[i][j - i * range] = Arrays.copyOf(x[j], x[j].length);
                    outputs[i][j - i * range] = Arrays.copyOf(d[j], d[j].length);
                }
            } else {
                inputs[i] = new double[range][];
                outputs[i] = new double[range][];
                for (int j = i * range; j < i * range + range; j++) {
                    inputs[i][j - i * range] = Arrays.copyOf(x[j], x[j].length);
                    outputs[i][j - i * range] = Arrays.copyOf(d[j], d[j].length);
                }
            }
        }
        actFun = net.getActivationFunctions();
        // init sizes the gradient from this array's shape, so it has to be set before init runs.
        netWeights = net.getMLPNet();
        this.net = net;
        init();
    }

    @Override
    public void setDataWithTestSet(final MLPNetwork net, final double[][] xTrain, final double[][] dTrain, final double[][] xTest, final double[][] dTest, final TeacherConfig conf) {
        // setData runs first because it resets inputsTest to null.
        setData(net, xTrain, dTrain, conf);
        inputsTest = new double[threads][][];
        outputsTest = new double[threads][][];
        final int range = (int) ((double) xTest.length / (double) threads);
        for (int i = 0; i < threads; i++) {
            if (i == threads - 1) {
                inputsTest[i] = new double[xTest.length - i * range][];
                outputsTest[i] = new double[xTest.length - i * range][];
                for (int j = i * range; j < xTest.length; j++) {
                    inputsTest[i][j - i * range] = Arrays.copyOf(xTest[j], xTest[j].length);
                    outputsTest[i][j - i * range] = Arrays.copyOf(dTest[j], dTest[j].length);
                }
            } else {
                inputsTest[i] = new double[range][];
                outputsTest[i] = new double[range][];
                for (int j = i * range; j < i * range + range; j++) {
                    inputsTest[i][j - i * range] = Arrays.copyOf(xTest[j], xTest[j].length);
                    outputsTest[i][j - i * range] = Arrays.copyOf(dTest[j], dTest[j].length);
                }
            }
        }
    }

    @Override
    public void setDataWithTestSet(final MLPNetwork net, final double[][] x, final double[][] d, final double testPart, final TeacherConfig conf) {
        // With fixedRandom the seed is constant, so the same rows land in the test set on every
        // call.
        final Random rnd = new Random();
        if (net.getConfig().isFixedRandom()) {
            rnd.setSeed(1000);
        }
        // The test share is rounded down: 100 rows with testPart 0.25 give 25 test rows and 75
        // training rows.
        final int testSize = (int)(x.length * testPart);
        final int trainSize = x.length - testSize;
        final double[][] xTrain = new double[trainSize][];
        final double[][] xTest = new double[testSize][];
        final double[][] dTrain = new double[trainSize][];
        final double[][] dTest = new double[testSize][];
        final ArrayList<Integer> indexes = new ArrayList<Integer>(x.length);
        for (int i = 0; i < x.length; i++) {
            indexes.add(i);
        }
        for (int i = 0; i < testSize; i++) {
            // Draws a random remaining position; removing it afterwards means no row is drawn
            // twice.
            final int index = (int) (rnd.nextDouble() * indexes.size());
            xTest[i] = x[indexes.get(index)];
            dTest[i] = d[indexes.get(index)];
            indexes.remove(index);
        }
        // Rows never drawn keep their original order and form the training set.
        for (int i = 0; i < indexes.size(); i++) {
            xTrain[i] = x[indexes.get(i)];
            dTrain[i] = d[indexes.get(i)];
        }
        setDataWithTestSet(net, xTrain, dTrain, xTest, dTest, conf);
    }

    @Override
    public void startTraining() {
        // Training runs on a new thread, so this call returns at once and results arrive through
        // the listeners.
        final DoTrainingThread runT = new DoTrainingThread();
        final Thread t = new Thread(runT);
        t.start();
    }

    @Override
    public void startOntogenicTraining() {
        final DoOntogenicTrainingThread runT = new DoOntogenicTrainingThread();
        final Thread t = new Thread(runT);
        t.start();
    }

    /**
     * Allocates a zeroed gradient matching the current shape of netWeights; it must run again
     * whenever that shape changes, as after addNeuron.
     */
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
     * Adds one neuron to the given layer: that layer gains a column and the next layer a row for
     * the new input, both filled with small random weights, and all other weights are copied. The
     * previous arrays stay in netOldWeights and are not written again, since training continues on
     * the new ones.
     */
    protected void addNeuron(final int layer) {
        final Random rnd = new Random();
        // Each call reseeds to the same value under fixedRandom, so every added neuron draws the
        // same random sequence.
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
                    // (nextDouble - 0.5) * 0.002 lies in [-0.001, 0.001).
                    netWeights[i][j][netWeights[i][j].length - 1] = (rnd.nextDouble() - 0.5d) * 0.002d;
                }
            } else if (i == layer + 1) {
                // The new row is appended last, matching the new neuron's column, which is the
                // last column of the layer before.
                netWeights[i] = new double[netOldWeights[i].length + 1][netOldWeights[i][0].length];
                for (int j = 0; j < netWeights[i].length - 1; j++) {
                    for (int k = 0; k < netWeights[i][j].length; k++) {
                        netWeights[i][j][k] = netOldWeights[i][j][k];
                    }
                }
                for (int k = 0; k < netWeights[i][netWeights[i].length - 1].length; k++) {
                    netWeights[i][netWeights[i].length - 1][k] = (rnd.nextDouble() - 0.5d) * 0.002d;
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

    @Override
    public void addListener(final TeacherListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(final TeacherListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs on the training thread after each iteration, passing the shared results object.
     */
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

    @Override
    public TrainingResults getResults() {
        return results;
    }

    /**
     * One batch step: the raw summed gradient goes to results, then each entry becomes
     * trainingRate * sum / setSize and is subtracted from its weight. With rate 0.1, a summed
     * gradient of 4 and 200 rows, the weight moves by 0.002.
     */
    protected void performIteration() {

        calculateGradientParallel();
        // Recorded before the scaling below overwrites netGradient in place.
        results.updateGradient(netGradient);
        for (int i = 0; i < netWeights.length; i++) {
            for (int j = 0; j < netWeights[i].length; j++) {
                for (int k = 0; k < netWeights[i][j].length; k++) {
                    netGradient[i][j][k] = trainingRate * netGradient[i][j][k] / setSize;   
                }
            }
        }
        results.updateStepVector(netGradient);
        for (int i = 0; i < netWeights.length; i++) {
            for (int j = 0; j < netWeights[i].length; j++) {
                for (int k = 0; k < netWeights[i][j].length; k++) {
                    netWeights[i][j][k] -= netGradient[i][j][k];  
                }
            }
        }
        results.incrementIteration();
    }

    /**
     * Squared errors are summed over all outputs and divided by the row count only: 2 rows of 3
     * outputs, each off by 0.1, give 0.06 / 2 = 0.03.
     */
    @Override
    public double countMSError(final double[][] x, final double[][] d) {
        double MSE = 0;
        final double[][] netOutputs = net.countOutput(x);
        final int row = d.length;
        final int col = d[0].length;
        for (int i = 0; i < row; i++) {
            for (int j = 0; j < col; j++) {
                MSE += (netOutputs[i][j] - d[i][j]) * (netOutputs[i][j] - d[i][j]);
            }
        }
        return MSE / row;
    }

   
    /**
     * Same measure as countMSError, taken chunk by chunk: every ErrorThread starts before any is
     * joined so the chunks run in parallel, and the summed errors are divided by the total row
     * count.
     */
    protected double countMSErrorParallel(final double[][][] x, final double[][][] d) {

        final Thread[] threadTab = new Thread[threads];
        final ErrorThread[] errorThreadTab = new ErrorThread[threads];
        double MSE = 0;
        int samplesNumber = 0;
        for (int i = 0; i < threads; i++) {
            errorThreadTab[i] = new ErrorThread(x[i], d[i]);
            threadTab[i] = new Thread(errorThreadTab[i]);
            threadTab[i].start();

        }

        // wait for threads to finish counting and collect their errors

        for (int i = 0; i < threads; i++) {
            try {
                samplesNumber += x[i].length;
                threadTab[i].join();
                MSE += errorThreadTab[i].getLocalError();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        MSE /= samplesNumber;
        return MSE;
    }

    /**
     * Zeroing is needed because the per-thread gradients are added onto this buffer.
     */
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
     * Workers only read netWeights, and performIteration changes it only after every worker has
     * been joined, so all chunks see the same weights. Each local gradient and error is added in
     * right after its own join.
     */
    protected void calculateGradientParallel() {
        clearGradient();
        final Thread[] threadTab = new Thread[threads];
        final GradientThread[] gradientThreadTab = new GradientThread[threads];
        int samplesNumber = 0;
        currentTrainError = 0d;

        for (int i = 0; i < threads; i++) {
            gradientThreadTab[i] = new GradientThread(inputs[i], outputs[i]);
            threadTab[i] = new Thread(gradientThreadTab[i]);
            threadTab[i].start();
        }

        // wait for threads to finish counting and collect their gradients and errors

        for (int i = 0; i < threads; i++) {
            try {
                threadTab[i].join();
                for (int m = 0; m < netGradient.length; m++) {
                    for (int n = 0; n < netGradient[m].length; n++) {
                        for (int o = 0; o < netGradient[m][n].length; o++) {
                            netGradient[m][n][o] += gradientThreadTab[i].getLocalGradient()[m][n][o];
                        }
                    }
                }
                samplesNumber += inputs[i].length;
                currentTrainError += gradientThreadTab[i].getLocalError();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        // Turns the summed squared error into a mean per row, as countMSError does.
        currentTrainError /= samplesNumber;
        results.addTrainError(currentTrainError);

        // Measured with the same weights as the training error, before this iteration's update.
        if (inputsTest != null) {
            currentTestError = countMSErrorParallel(inputsTest, outputsTest);
            results.addTestError(currentTestError);
        }

    }


    /**
     * Inner class used to calculate local net gradient and error -
     * used in multithreaded gradient counting
     */
    class GradientThread implements Runnable {

        private double[][] inputsLocal;
        private double[][] outputsLocal;
        /**
         * Each worker owns its gradient, so threads never write the shared buffer.
         */
        private double[][][] netGradientLocal;

        /**
         * Per layer and row, first the activation derivative at the pre-activation values, later
         * overwritten in place with that layer's back-propagated delta.
         */
        private double[][][] netDivergenceLocal;
        /**
         * Index 0 is the input chunk and index l + 1 the output of weight layer l, so there is one
         * more entry than weight layers.
         */
        private double[][][] netValuesLocal;

        private double error;

        public GradientThread(final double[][] x, final double[][] d) {
            inputsLocal = x;
            outputsLocal = d;

            netDivergenceLocal = new double[netWeights.length][x.length][];

            netValuesLocal = new double[netWeights.length + 1][][];

            netGradientLocal = new double[netWeights.length][][];
            for (int i = 0; i < netWeights.length; i++) {
                netGradientLocal[i] = new double[netWeights[i].length][];
                for (int j = 0; j < netWeights[i].length; j++) {
                    netGradientLocal[i][j] = new double[netWeights[i][j].length];
                }
            }
        }

        @Override
        public void run() {
            // Forward pass per layer l: values[l + 1] = f(values[l] times rows 1 onward of W[l],
            // plus the bias row W[l][0]).
            netValuesLocal[0] = inputsLocal;

            // First layer:
            netValuesLocal[1] = MatrixFun.matrixPartMultiply(inputsLocal, netWeights[0], 1);
            MatrixFun.matrixAddVecorToRowsInPlace(netValuesLocal[1], netWeights[0][0]);
            // The derivative must come from the pre-activation values before the next line
            // replaces them with activations.
            netDivergenceLocal[0] = actFun[0].getDerivative(netValuesLocal[1]); //prepare derivative of activation function
            netValuesLocal[1] = actFun[0].getValue(netValuesLocal[1]);

            // Other layers:
            for (int i = 1; i < netWeights.length; i++) {
                netValuesLocal[i + 1] = MatrixFun.matrixPartMultiply(netValuesLocal[i], netWeights[i], 1);
                MatrixFun.matrixAddVecorToRowsInPlace(netValuesLocal[i + 1], netWeights[i][0]);
                netDivergenceLocal[i] = actFun[i].getDerivative(netValuesLocal[i + 1]);
                netValuesLocal[i + 1] = actFun[i].getValue(netValuesLocal[i + 1]);
            }

            // The output entry now holds the residual y - d; both the error and the output deltas
            // below are built from it.
            MatrixFun.matrixSubtractInPlace(netValuesLocal[netValuesLocal.length - 1], outputsLocal);

            // Count net error
            error = 0d;
            final int row = outputsLocal.length;
            // Reads outputsLocal[0], so the chunk needs at least one row.
            final int col = outputsLocal[0].length;
            for (int i = 0; i < row; i++) {
                for (int j = 0; j < col; j++) {
                    error += (netValuesLocal[netValuesLocal.length - 1][i][j]) * (netValuesLocal[netValuesLocal.length - 1][i][j]);
                }
            }

            // Calculate error gradient:
            MatrixFun.matrixMultiplyElementWiseInPlace(netDivergenceLocal[netDivergenceLocal.length - 1], netValuesLocal[netValuesLocal.length - 1]);

            // The output deltas are f'(z) times the residual, with no factor 2, so the sums form
            // the gradient of half the summed squared error. Per row, each bias gets its neuron's
            // delta and each weight from input k-1 gets that delta times the input.
            for (int i = 0; i < inputsLocal.length; i++) {
                //last layer bias update:
                for (int j = 0; j < netGradientLocal[netGradientLocal.length - 1][0].length; j++) {
                    netGradientLocal[netGradientLocal.length - 1][0][j] += netDivergenceLocal[netGradientLocal.length - 1][i][j];
                }

                //last layer other weights update:
                for (int k = 1; k < netGradientLocal[netGradientLocal.length - 1].length; k++) {
                    for (int j = 0; j < netGradientLocal[netGradientLocal.length - 1][k].length; j++) {
                        // values[length - 2] is the input to the last weight layer, and k - 1
                        // skips the bias row.
                        netGradientLocal[netGradientLocal.length - 1][k][j] += netDivergenceLocal[netGradientLocal.length - 1][i][j] * netValuesLocal[netValuesLocal.length - 2][i][k - 1];
                    }
                }

                //other layers update:
                for (int l = netGradientLocal.length - 2; l >= 0; l--) {
                    // Layers go from the output down, so layer l + 1's delta for this row is final
                    // before layer l uses it; row d + 1 of W[l + 1] holds the weights leaving
                    // neuron d, because row 0 is the bias.
                    for (int d = 0; d < netDivergenceLocal[l][i].length; d++) {
                        double delta = 0d;
                        for (int dprev = 0; dprev < netDivergenceLocal[l + 1][i].length; dprev++) {
                            delta += netDivergenceLocal[l + 1][i][dprev] * netWeights[l + 1][d + 1][dprev];
                        }
                        // The stored derivative becomes the delta: f'(z) times the weighted sum of
                        // the next layer's deltas.
                        netDivergenceLocal[l][i][d] *= delta;
                    }
                    for (int j = 0; j < netGradientLocal[l][0].length; j++) {
                        netGradientLocal[l][0][j] += netDivergenceLocal[l][i][j];
                    }
                    for (int k = 1; k < netGradientLocal[l].length; k++) {
                        for (int j = 0; j < netGradientLocal[l][k].length; j++) {
                            netGradientLocal[l][k][j] += netDivergenceLocal[l][i][j] * netValuesLocal[l][i][k - 1];
                        }
                    }
                }
            }

        }

        public double[][][] getLocalGradient() {
            return netGradientLocal;
        }

        public double getLocalError() {
            return error;
        }
    }

    /**
     * Inner class used to calculate local net error -
     * used in multithreaded error counting
     */
    class ErrorThread implements Runnable {

        private double[][] inputsLocal;
        private double[][] outputsLocal;
        private double error;

        public ErrorThread(final double[][] x, final double[][] d) {
            inputsLocal = x;
            outputsLocal = d;
        }

        @Override
        public void run() {
            // The forward pass goes through the network object; the error stays undivided so
            // countMSErrorParallel can divide by the total row count.
            final double[][] netOutputs = net.countOutput(inputsLocal);

            // Count net error
            error = 0d;
            final int row = outputsLocal.length;
            final int col = outputsLocal[0].length;
            for (int i = 0; i < row; i++) {
                for (int j = 0; j < col; j++) {
                    error += (netOutputs[i][j] - outputsLocal[i][j]) * (netOutputs[i][j] - outputsLocal[i][j]);
                }
            }
        }

        public double getLocalError() {
            return error;
        }
    }

    /**
     * Only sets the flag; the loop sees it after the current iteration ends, and listeners still
     * get trainingFinished.
     */
    @Override
    public void forceStopTraining() {
        forcedStop = true;
    }

    class DoTrainingThread implements Runnable {

        public DoTrainingThread() {
        }

        @Override
        public void run() {
            // Reset so a stop from an earlier run does not end this one at once.
            forcedStop = false;
            // Re-zeroes the gradient, and in MultithreadedRPropTeacher the step state, so each run
            // starts fresh.
            init();
            // A do-while, so at least one iteration runs even when the stop condition already
            // holds.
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

        @Override
        public void run() {
            double currentError = 0d;
            double previousError = 0d;
            forcedStop = false;
            init();
            do {
                performIteration();
                notifyListenersIteration();
            } while (!conf.checkStopCondition(results) && !forcedStop);
            // The iteration goal of the first run becomes the budget granted to each added neuron.
            final int stopIter = conf.getGoalIteration();
            // keep adding neurons to the first layer while the error keeps decreasing
            do {
                if (forcedStop) {
                    break;
                }
                // Compares test error when a test set exists, otherwise training error, both from
                // the last gradient pass.
                if (inputsTest != null) {
                    previousError = currentTestError;
                } else {
                    previousError = currentTrainError;
                }
                // Grows the first weight layer; init must follow because netGradient still has the
                // old shape.
                addNeuron(0);
                init();
                // Extends the goal by the first budget: a goal of 500 becomes 1000 after the first
                // neuron and 1500 after the second.
                conf.setGoalIteration(stopIter + conf.getGoalIteration());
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
                // After a forced stop this is skipped and the enlarged network stays in place.
                netWeights = netOldWeights;
                net.setMLPNet(netWeights);
            }
            notifyListenersFinish();
        }
    }

}
