/*
 * Keeps the inherited gradient pass but moves each weight by its own adaptive step, using only the
 * sign of its summed gradient. init adds per-weight step sizes and previous gradients next to the
 * base buffer, and performIteration grows, halves or keeps each step by comparing gradient signs.
 */
package galribex;

public class MultithreadedRPropTeacher extends MultithreadedGradientTeacher {

    private double[][][] netPreviousGradient;
    private double[][][] netPreviousStep;
    private double[][][] netStep;

    public MultithreadedRPropTeacher(final int threads) {
        // The rate is 0 because the overridden performIteration never reads it.
        super(0.0d, threads);
    }

    @Override
    public void setData(final MLPNetwork net, final double[][] x, final double[][] d, final TeacherConfig conf) {
        super.setData(net, x, d, conf);
        init();
    }

    @Override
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
                    // Every step starts at 0.07; previous gradients are zero, so the first
                    // iteration uses it unchanged.
                    netPreviousStep[i][j][k] = 0.07d;
                }
            }
        }
    }

    @Override
    protected void performIteration() {
        calculateGradientParallel();
        results.updateGradient(netGradient);
        for (int i = 0; i < netWeights.length; i++) {
            for (int j = 0; j < netWeights[i].length; j++) {
                for (int k = 0; k < netWeights[i][j].length; k++) {
                    // Same sign grows the step by 1.2 up to 50, a sign change halves it, a zero
                    // product keeps it: 0.07 becomes 0.084, then 0.1008, and a flip gives 0.0504.
                    if (netGradient[i][j][k] * netPreviousGradient[i][j][k] > 0) {
                        netStep[i][j][k] = Math.min(1.2d * netPreviousStep[i][j][k], 50.0d);
                    } else if (netGradient[i][j][k] * netPreviousGradient[i][j][k] < 0) {
                        netStep[i][j][k] = 0.5d * netPreviousStep[i][j][k];
                    } else {
                        netStep[i][j][k] = netPreviousStep[i][j][k];
                    }
                    // The size is saved before the sign is applied, so the next comparison scales
                    // a positive value.
                    netPreviousStep[i][j][k] = netStep[i][j][k];
                    // A zero gradient gives a zero step, leaving that weight in place while its
                    // size is kept.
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
    }

}
