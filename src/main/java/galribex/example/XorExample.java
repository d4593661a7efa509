/*
 * main gets a teacher from createTeacher and prints the choices if none matches. It then builds
 * the data and network and hands both to the teacher with a config. It waits on a latch that a
 * listener releases in trainingFinished, and only then reads the results and the trained network's
 * outputs. The tests also use firstOpenCLDevice to pick an OpenCL platform and device.
 */
package galribex.example;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.jocl.CL;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;

import galribex.MLPConfig;
import galribex.MLPNetwork;
import galribex.MultithreadedGradientTeacher;
import galribex.MultithreadedRPropTeacher;
import galribex.NeuronTypes;
import galribex.OpenCLGradientTeacher;
import galribex.OpenCLRPropTeacher;
import galribex.SimpleGradientTeacher;
import galribex.SimpleRPropTeacher;
import galribex.Teacher;
import galribex.TeacherConfig;
import galribex.TeacherListener;
import galribex.TrainingResults;
import galribex.opencl.OpenCLParams;

/**
 * Trains a 2-5-1 sigmoid network on XOR with the teacher named by the first argument.
 */
public class XorExample {

	private static final String CHOICES = "gradient, rprop, multithreaded, multithreadedrprop, opencl, openclrprop";

	public static void main(String[] args) throws InterruptedException {
		// With no argument, the name matches no case, so createTeacher returns null and main stops
		// after printing CHOICES.
		Teacher teacher = createTeacher(args.length > 0 ? args[0] : "");
		if (teacher == null) {
			System.out.println("Name a teacher: " + CHOICES);
			return;
		}
		double[][] x = { { 0, 0 }, { 0, 1 }, { 1, 0 }, { 1, 1 } };
		double[][] d = { { 0 }, { 1 }, { 1 }, { 0 } };
		MLPNetwork net = new MLPNetwork(new MLPConfig(2, new int[] { 5, 1 },
				new NeuronTypes[] { NeuronTypes.SIGMOIDAL, NeuronTypes.SIGMOIDAL }, true));
		// Caps training at 3000 iterations and sets a training-error goal of 0.0001; the other
		// three goals stay at zero.
		teacher.setData(net, x, d, new TeacherConfig(3000, 0.0001, 0, 0, 0));

		// The latch lets main block until the teacher reports trainingFinished, which may come
		// from another thread; reading results before then could see a run still in progress.
		CountDownLatch finished = new CountDownLatch(1);
		teacher.addListener(new TeacherListener() {
			public void iterationFinished(TrainingResults results) {
			}

			public void trainingFinished(TrainingResults results) {
				finished.countDown();
			}
		});
		teacher.startTraining();
		finished.await();

		TrainingResults results = teacher.getResults();
		System.out.println("iterations: " + results.getCurrentIteration());
		System.out.println("first training error: " + results.getTrainErrorList().get(0));
		System.out.println("final training error: " + results.getTrainError());
		for (int i = 0; i < x.length; i++) {
			// countOutput takes one input row and returns the output layer's values; the single
			// output neuron is element 0.
			System.out.println(Arrays.toString(x[i]) + " -> " + net.countOutput(x[i])[0]);
		}
	}

	/**
	 * Maps each name in CHOICES to a new teacher. The gradient teachers all get 2.0 as their first
	 * argument, and the two multithreaded ones get 2. Any other name falls to the default case and
	 * yields null.
	 */
	private static Teacher createTeacher(String name) {
		switch (name) {
		case "gradient":
			return new SimpleGradientTeacher(2.0);
		case "rprop":
			return new SimpleRPropTeacher();
		case "multithreaded":
			return new MultithreadedGradientTeacher(2.0, 2);
		case "multithreadedrprop":
			return new MultithreadedRPropTeacher(2);
		case "opencl":
			return new OpenCLGradientTeacher(2.0, firstOpenCLDevice());
		case "openclrprop":
			return new OpenCLRPropTeacher(firstOpenCLDevice());
		default:
			return null;
		}
	}

	/**
	 * Asks OpenCL for one platform and then one device of any type on it. The result is the first
	 * of each that the platform and device queries list.
	 */
	public static OpenCLParams firstOpenCLDevice() {
		OpenCLParams params = new OpenCLParams();
		params.enableCLExceptions(true);
		cl_platform_id[] platforms = new cl_platform_id[1];
		CL.clGetPlatformIDs(1, platforms, null);
		cl_device_id[] devices = new cl_device_id[1];
		CL.clGetDeviceIDs(platforms[0], CL.CL_DEVICE_TYPE_ALL, 1, devices, null);
		params.setPlatform(platforms[0]);
		params.setDevice(devices[0]);
		return params;
	}
}
