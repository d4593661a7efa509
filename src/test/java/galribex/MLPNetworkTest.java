/*
 * Checks a 2-2-2-1 network on fixed weights against a hand-written forward pass, for single rows
 * and for a batch. A saved and reloaded copy must give exactly the same outputs and counts. Saving
 * into a folder that does not exist must throw IOException.
 */
package galribex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MLPNetworkTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final double[][] ROWS = { { 0.7, -1.2 }, { -0.3, 0.4 } };

	/** A 2-2-2-1 network with sigmoid, tansig and linear layers on set weights. */
	private static MLPConfig config() {
		MLPConfig config = new MLPConfig(2, new int[] { 2, 2, 1 },
				new NeuronTypes[] { NeuronTypes.SIGMOIDAL, NeuronTypes.TANSIG, NeuronTypes.LINEAR }, true);
		double[][][] w = config.getWeights();
		// Row 0 of each matrix is the bias and rows 1 and 2 the inputs; columns are neurons. So
		// w[0][1][0] = 0.5 multiplies x[0] into neuron 0, as expected() uses it.
		w[0] = new double[][] { { 0.1, -0.2 }, { 0.5, 0.3 }, { -0.4, 0.8 } };
		w[1] = new double[][] { { 0.05, -0.1 }, { 1.0, -0.6 }, { 0.7, 0.9 } };
		w[2] = new double[][] { { 0.3 }, { -1.5 }, { 2.0 } };
		return config;
	}

	/**
	 * For row {0.7, -1.2}, neuron h0 gets 0.1 + 0.35 + 0.48 = 0.93 before the sigmoid.
	 */
	private static double expected(double[] x) {
		double h0 = 1 / (1 + Math.exp(-(0.1 + 0.5 * x[0] - 0.4 * x[1])));
		double h1 = 1 / (1 + Math.exp(-(-0.2 + 0.3 * x[0] + 0.8 * x[1])));
		double t0 = Math.tanh(0.05 + 1.0 * h0 + 0.7 * h1);
		double t1 = Math.tanh(-0.1 - 0.6 * h0 + 0.9 * h1);
		return 0.3 - 1.5 * t0 + 2.0 * t1;
	}

	@Test
	public void countOutputMatchesHandComputationForRowAndBatch() {
		MLPNetwork net = new MLPNetwork(config());
		double[][] batch = net.countOutput(ROWS);
		for (int i = 0; i < ROWS.length; i++) {
			assertEquals(expected(ROWS[i]), net.countOutput(ROWS[i])[0], 1e-12);
			assertEquals(expected(ROWS[i]), batch[i][0], 1e-12);
		}
	}

	@Test
	public void savedNetworkLoadsWithSameOutputs() throws Exception {
		MLPConfig config = config();
		MLPNetwork loaded = Training.saveAndLoad(config, folder.newFile());
		double[][] expected = new MLPNetwork(config).countOutput(ROWS);
		double[][] actual = loaded.countOutput(ROWS);
		for (int i = 0; i < ROWS.length; i++) {
			// The tolerance of 0 demands that the saved text keep every weight exactly.
			assertArrayEquals(expected[i], actual[i], 0);
		}
		assertEquals(2, loaded.getInputsCount());
		// The counts exclude the input layer, leaving three layers, and layer 1 is the tansig
		// layer of 2 neurons.
		assertEquals(3, loaded.getLayersCount());
		assertEquals(2, loaded.getNeuronsCount(1));
		// The parent folder does not exist, so the write must fail with IOException.
		assertThrows(IOException.class,
				() -> config.saveNetWeightsToFile(new File(folder.getRoot(), "missing/net.txt").getPath()));
	}
}
