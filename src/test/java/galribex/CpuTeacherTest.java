/*
 * Runs the CPU teachers, single-threaded and multithreaded, gradient and RProp, on Training's data
 * set and checks each way training can stop: the training-error goal, the gradient and step goals,
 * a forced stop and the test-error goal. Ontogenic training must grow the first hidden layer and
 * survive a save and reload. A test part given as a fraction must hold out the right number of
 * rows.
 */
package galribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CpuTeacherTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds new teachers on each call, so no test reuses a teacher that another test has already
	 * trained.
	 */
	private static Teacher[] teachers() {
		return new Teacher[] { new SimpleGradientTeacher(0.5), new SimpleRPropTeacher(),
				new MultithreadedGradientTeacher(0.5, 2), new MultithreadedRPropTeacher(2) };
	}

	@Test
	public void eachTeacherLowersErrorAndStopsAtTrainGoal() throws Exception {
		for (Teacher teacher : teachers()) {
			teacher.setData(Training.network(), Training.X, Training.D, new TeacherConfig(5000, 0.01, 0, 0, 0));
			TrainingResults results = Training.run(teacher, false);
			String name = teacher.getClass().getSimpleName();
			// The first recorded error must start above the 0.01 goal; otherwise the goal check
			// below would pass without any training.
			assertTrue(name, results.getTrainErrorArray()[0] > 0.01);
			assertTrue(name, results.getTrainError() < 0.01);
			assertTrue(name, results.getCurrentIteration() < 5000);
			// One training error is recorded per iteration, so the list length equals the
			// iteration count.
			assertEquals(name, results.getCurrentIteration(), results.getTrainErrorList().size());
		}
	}

	@Test
	public void ontogenicTrainingAddsNeuronsToFirstLayerAndSavesThem() throws Exception {
		Teacher[] teachers = { new SimpleGradientTeacher(0.5), new MultithreadedRPropTeacher(2) };
		for (Teacher teacher : teachers) {
			MLPNetwork net = Training.network();
			Training.runOntogenic(teacher, net);
			// Each first-layer neuron feeds one weight row of layer 1, and the bias row adds one
			// more, so layer 1 has one row more than layer 0 has neurons.
			assertEquals(net.getNeuronsCount(0), net.getWeightsCount(1) - 1);
			MLPNetwork loaded = Training.saveAndLoad(net.getConfig(), folder.newFile());
			assertEquals(net.getNeuronsCount(0), loaded.getNeuronsCount(0));
			// Equal outputs after the reload show that the weights of the added neurons were
			// written to the file as well.
			assertEquals(net.countOutput(Training.X[0])[0], loaded.countOutput(Training.X[0])[0], 1e-12);
		}
	}

	@Test
	public void gradientAndStepGoalsCompareLargestMagnitude() {
		TrainingResults results = new TrainingResults();
		// -5 has the largest magnitude. A goal of 0.01 is therefore missed, even though -0.0001
		// lies within it and both values are below 0.01 as signed numbers.
		double[][][] negative = { { { -5, -0.0001 } } };
		results.updateGradient(negative);
		results.updateStepVector(negative);
		// The fourth argument is the gradient goal and the fifth the step goal; each is tested
		// alone.
		assertFalse(new TeacherConfig(100, 0, 0, 0.01, 0).checkStopCondition(results));
		assertFalse(new TeacherConfig(100, 0, 0, 0, 0.01).checkStopCondition(results));
		// The largest magnitude is now 0.005, which is below 0.01, so the gradient goal is met.
		results.updateGradient(new double[][][] { { { -0.005, 0.001 } } });
		assertTrue(new TeacherConfig(100, 0, 0, 0.01, 0).checkStopCondition(results));
	}

	@Test
	public void forceStopEndsTrainingAfterCurrentIteration() throws Exception {
		Teacher teacher = new SimpleGradientTeacher(0.5);
		// Every goal is zero and the cap is a million, so only forceStopTraining can end this run
		// soon.
		teacher.setData(Training.network(), Training.X, Training.D, new TeacherConfig(1000000, 0, 0, 0, 0));
		teacher.addListener(new TeacherListener() {
			public void iterationFinished(TrainingResults results) {
				// The listener runs after each iteration, and the run must end with the count at
				// exactly 10: the current iteration completes and no further one starts.
				if (results.getCurrentIteration() == 10) {
					teacher.forceStopTraining();
				}
			}

			public void trainingFinished(TrainingResults results) {
			}
		});
		assertEquals(10, Training.run(teacher, false).getCurrentIteration());
	}

	@Test
	public void testSetRecordsErrorPerIterationAndGoalTestErrorStops() throws Exception {
		for (Teacher teacher : teachers()) {
			Training.checkGoalTestErrorStops(teacher);
		}
	}

	@Test
	public void testPartHoldsOutRowsForTestError() throws Exception {
		SimpleGradientTeacher simple = new SimpleGradientTeacher(0.5);
		MultithreadedGradientTeacher multithreaded = new MultithreadedGradientTeacher(0.5, 2);
		for (Teacher teacher : new Teacher[] { simple, multithreaded }) {
			// 0.25 holds out a quarter of the 20 rows, 5 for testing and 15 for training, as the
			// checks below confirm.
			teacher.setDataWithTestSet(Training.network(), Training.X, Training.D, 0.25, new TeacherConfig(20, 0, 0, 0, 0));
			// A cap of 20 iterations leaves 21 test errors in the list.
			assertEquals(21, Training.run(teacher, false).getTestErrorList().size());
		}
		assertEquals(15, simple.inputs.length);
		assertEquals(5, simple.inputsTest.length);
		// The multithreaded teacher splits the 5 test rows over two arrays, matching the 2 given
		// to its constructor.
		assertEquals(5, multithreaded.inputsTest[0].length + multithreaded.inputsTest[1].length);
		// Recorded after the weight update, so it is the error of the trained network.
		assertEquals(simple.countMSError(simple.inputsTest, simple.outputsTest), simple.getResults().getTestError(), 1e-12);
	}
}
