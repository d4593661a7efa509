package galribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A small regression data set, a network for it, and training run to its finish.
 */
class Training {

	static final double[][] X = new double[20][];
	static final double[][] D = new double[20][];

	static {
		for (int i = 0; i < X.length; i++) {
			// Scattered over the unit square, so any 5 rows lie among the others.
			double a = (i * 7 % 20) / 19.0;
			double b = (i * 13 % 20) / 19.0;
			X[i] = new double[] { a, b };
			D[i] = new double[] { 0.5 * Math.sin(3 * a) + b * b };
		}
	}

	static MLPNetwork network() {
		return new MLPNetwork(new MLPConfig(2, new int[] { 3, 1 },
				new NeuronTypes[] { NeuronTypes.SIGMOIDAL, NeuronTypes.LINEAR }, true));
	}

	/** Saves the config to the file and loads a network back from it. */
	static MLPNetwork saveAndLoad(MLPConfig config, File file) throws IOException {
		config.saveNetWeightsToFile(file.getPath());
		List<String> lines = Files.readAllLines(file.toPath());
		return new MLPNetwork(new MLPConfig(lines.get(0), lines.get(1)));
	}

	/** Starts the training and waits for trainingFinished. */
	static TrainingResults run(Teacher teacher, boolean ontogenic) throws InterruptedException {
		CountDownLatch finished = new CountDownLatch(1);
		teacher.addListener(new TeacherListener() {
			public void iterationFinished(TrainingResults results) {
			}

			public void trainingFinished(TrainingResults results) {
				finished.countDown();
			}
		});
		if (ontogenic) {
			teacher.startOntogenicTraining();
		} else {
			teacher.startTraining();
		}
		assertTrue("training did not finish", finished.await(120, TimeUnit.SECONDS));
		return teacher.getResults();
	}

	/**
	 * Trains by ontogenic training with a goal of 100 iterations, and checks the neurons kept and
	 * the error.
	 */
	static TrainingResults runOntogenic(Teacher teacher, MLPNetwork net) throws InterruptedException {
		TeacherConfig config = new TeacherConfig(100, 0, 0, 0, 0);
		teacher.setData(net, X, D, config);
		TrainingResults results = run(teacher, true);
		// Each round adds a neuron and moves the goal on by 100. The last one did not lower the
		// error and is taken out again.
		assertEquals(1 + config.getGoalIteration() / 100, net.getNeuronsCount(0));
		assertTrue(net.getNeuronsCount(0) > 3);
		assertTrue(results.getTrainError() < results.getTrainErrorArray()[100]);
		return results;
	}

	/** Trains with rows 15 to 19 as the test set until the test error falls below 0.01. */
	static void checkGoalTestErrorStops(Teacher teacher) throws InterruptedException {
		teacher.setDataWithTestSet(network(), Arrays.copyOfRange(X, 0, 15), Arrays.copyOfRange(D, 0, 15),
				Arrays.copyOfRange(X, 15, 20), Arrays.copyOfRange(D, 15, 20), new TeacherConfig(3000, 0, 0.01, 0, 0));
		TrainingResults results = run(teacher, false);
		String name = teacher.getClass().getSimpleName();
		assertEquals(name, results.getCurrentIteration(), results.getTestErrorList().size());
		assertTrue(name, results.getCurrentIteration() < 3000);
		assertTrue(name, results.getTestError() < 0.01);
	}
}
