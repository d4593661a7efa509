/*
 * Both normalizers go through checkNormalizer, which computes coefficients from DATA and then
 * checks one hand-worked value. The copying and in-place forms must agree, for whole tables and
 * for single rows, and restoring must give DATA back. The saved coefficients file must hold two
 * lines of two space-separated numbers that equal getNormalizationCoefficients exactly.
 */
package galribex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NormalizerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// Column 0 has mean 2 and deviation 1; column 1 has min 2 and max 6.
	private static final double[][] DATA = { { 1, 2 }, { 3, 6 }, { 1, 5 }, { 3, 3 } };

	/**
	 * Gives new rows on each call, since the in-place forms overwrite their argument and DATA must
	 * stay unchanged.
	 */
	private static double[][] copy() {
		double[][] copy = new double[DATA.length][];
		for (int i = 0; i < DATA.length; i++) {
			copy[i] = DATA[i].clone();
		}
		return copy;
	}

	private static void assertRowsEqual(double[][] expected, double[][] actual) {
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(expected[i], actual[i], 1e-12);
		}
	}

	/** Normalizes DATA and restores it by every form, checks one known value and the saved file. */
	private void checkNormalizer(DataNormalizer normalizer, int row, int col, double expected) throws Exception {
		normalizer.countNormalizationCoefficients(copy());
		// The cast to Object[] passes the table as its rows; the single-row calls below cast to
		// Object instead.
		double[][] normalized = normalizer.makeNormalization((Object[]) copy());
		assertEquals(expected, normalized[row][col], 1e-12);
		assertRowsEqual(normalized, normalizer.makeNormalizationInPlace(copy()));
		// Restoring must undo the normalization and give back DATA within 1e-12.
		assertRowsEqual(DATA, normalizer.restoreData(normalized));
		assertRowsEqual(DATA, normalizer.restoreDataInPlace(normalizer.makeNormalizationInPlace(copy())));

		assertArrayEquals(normalized[row], normalizer.makeNormalization((Object) DATA[row].clone()), 1e-12);
		assertArrayEquals(normalized[row], normalizer.makeNormalizationInPlace(DATA[row].clone()), 1e-12);
		assertArrayEquals(DATA[row], normalizer.restoreData(normalized[row]), 1e-12);
		assertArrayEquals(DATA[row], normalizer.restoreDataInPlace(normalized[row].clone()), 1e-12);

		File file = folder.newFile();
		normalizer.saveNormCoeffs(file.getPath());
		List<String> lines = Files.readAllLines(file.toPath());
		// Each coefficient row is one line in the file, and each line holds two values.
		assertEquals(2, lines.size());
		for (int i = 0; i < 2; i++) {
			// trim drops leading and trailing spaces, so split on a single space yields just the
			// two numbers.
			String[] values = lines.get(i).trim().split(" ");
			assertEquals(2, values.length);
			for (int j = 0; j < 2; j++) {
				assertEquals(normalizer.getNormalizationCoefficients()[i][j], Double.parseDouble(values[j]), 0);
			}
		}
	}

	@Test
	public void gaussNormalizesColumnsToZeroMeanUnitDeviationAndRestores() throws Exception {
		// Row 0, column 0 holds 1, and with mean 2 and deviation 1, (1 - 2) / 1 = -1.
		checkNormalizer(new DataGaussNormalizer(), 0, 0, -1.0);
	}

	@Test
	public void minMaxScalesColumnsIntoUnitRangeAndRestores() throws Exception {
		// Row 2, column 1 holds 5, and with min 2 and max 6, (5 - 2) / (6 - 2) = 0.75.
		checkNormalizer(new DataMinMaxNormalizer(), 2, 1, 0.75);
	}
}
