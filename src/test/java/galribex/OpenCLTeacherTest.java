/*
 * Trains each OpenCL teacher beside its CPU counterpart from the same starting weights and
 * requires matching errors at every iteration. It also runs OpenCL ontogenic training and the
 * test-error goal through Training's helpers. Finally, it checks that forwardProp's per-sample
 * gradients add up to the CPU teacher's gradient. XorExample.firstOpenCLDevice picks the device
 * for each OpenCL teacher.
 */
package galribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galribex.example.XorExample;

/** Runs the kernel on the first OpenCL platform and device (PoCL on the CPU here). */
public class OpenCLTeacherTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A 2-3-2-1 network with two sigmoid hidden layers and a linear output. */
	private static MLPNetwork deepNetwork() {
		return new MLPNetwork(new MLPConfig(2, new int[] { 3, 2, 1 },
				new NeuronTypes[] { NeuronTypes.SIGMOIDAL, NeuronTypes.SIGMOIDAL, NeuronTypes.LINEAR }, true));
	}

	@Test
	public void openCLTeachersTrainAsTheirCpuTwins() throws Exception {
		// Each pair shares its first argument, so the CPU and OpenCL teachers run with the same
		// setting.
		Teacher[][] pairs = { { new SimpleGradientTeacher(0.5), new OpenCLGradientTeacher(0.5, XorExample.firstOpenCLDevice()) },
				{ new SimpleRPropTeacher(), new OpenCLRPropTeacher(XorExample.firstOpenCLDevice()) } };
		for (Teacher[] pair : pairs) {
			MLPNetwork net = deepNetwork();
			pair[0].setData(net, Training.X, Training.D, new TeacherConfig(49, 0, 0, 0, 0));
			// The OpenCL teacher gets a saved-and-loaded copy, so both start from the same weights
			// while each trains its own network object.
			pair[1].setData(Training.saveAndLoad(net.getConfig(), folder.newFile()), Training.X, Training.D, new TeacherConfig(49, 0, 0, 0, 0));
			double[] cpu = Training.run(pair[0], false).getTrainErrorArray();
			double[] cl = Training.run(pair[1], false).getTrainErrorArray();
			// A cap of 49 iterations leaves 50 recorded errors.
			assertEquals(50, cl.length);
			for (int i = 0; i < cpu.length; i++) {
				// The tolerance of 1e-6 leaves room for the OpenCL side working in float while the
				// CPU side uses double.
				assertEquals(pair[1].getClass().getSimpleName() + " " + i, cpu[i], cl[i], 1e-6);
			}
			// The last error must be below the first, so the OpenCL run actually trained.
			assertTrue(cl[49] < cl[0]);
		}
	}

	@Test
	public void ontogenicTrainingAddsNeuronsWithFiniteFallingError() throws Exception {
		MLPNetwork net = Training.network();
		Teacher teacher = new OpenCLGradientTeacher(0.5, XorExample.firstOpenCLDevice());
		// Only finiteness is checked here, since runOntogenic already checks the neuron count and
		// the falling error.
		for (double error : Training.runOntogenic(teacher, net).getTrainErrorArray()) {
			assertTrue(Double.isFinite(error));
		}
	}

	@Test
	public void testSetRecordsErrorPerIterationAndGoalTestErrorStops() throws Exception {
		Training.checkGoalTestErrorStops(new OpenCLGradientTeacher(0.5, XorExample.firstOpenCLDevice()));
		Training.checkGoalTestErrorStops(new OpenCLRPropTeacher(XorExample.firstOpenCLDevice()));
	}

	@Test
	public void forwardPropGradientsSumToTheCpuGradient() {
		MLPNetwork net = deepNetwork();
		SimpleGradientTeacher cpu = new SimpleGradientTeacher(1);
		cpu.setData(net, Training.X, Training.D, new TeacherConfig());
		cpu.calculateGradient();

		// setData flattens the weights and the structure without touching OpenCL.
		OpenCLGradientTeacher teacher = new OpenCLGradientTeacher(1, null);
		teacher.setData(net, Training.X, Training.D, new TeacherConfig());
		int samples = Training.X.length;
		float[] outputs = new float[samples];
		// Each sample gets one slot per weight, so sample v's gradient starts at v * netSize.
		float[] gradient = new float[samples * teacher.netSize];
		// Called here with 2 inputs and 1 output per sample, on a teacher built without a device;
		// it fills outputs and gradient.
		teacher.forwardProp(teacher.inputs, teacher.outputs, samples, 2, 1, teacher.netWeightsVector,
				teacher.netStructVector, teacher.netTypesVector, teacher.netLayersCount, teacher.netSize, outputs, gradient);

		for (int v = 0; v < samples; v++) {
			// The outputs are floats, so they are compared at 1e-5.
			assertEquals(net.countOutput(Training.X[v])[0], outputs[v], 1e-5);
		}
		// netGradient is indexed by layer, input row and neuron, but the flat vector runs neuron
		// by neuron, then row, as the j-then-k loop shows. With 3 rows, indexes 0 to 2 hold neuron
		// 0's bias, x[0] and x[1] weights.
		double[][][] expected = cpu.netGradient;
		int index = 0;
		for (int i = 0; i < expected.length; i++) {
			for (int j = 0; j < expected[i][0].length; j++) {
				for (int k = 0; k < expected[i].length; k++, index++) {
					double sum = 0;
					// The CPU gradient covers all samples at once, so the per-sample slices are
					// summed before comparing.
					for (int v = 0; v < samples; v++) {
						sum += gradient[v * teacher.netSize + index];
					}
					assertEquals(i + " " + k + " " + j, expected[i][k][j], sum, 1e-5);
				}
			}
		}
		// Every flat slot is visited exactly once, so this layout covers the whole weight vector.
		assertEquals(teacher.netSize, index);
	}
}
