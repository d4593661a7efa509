package galribex;

import static org.junit.Assert.assertTrue;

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
}
