/*
 * Runs a forward pass through an MLPConfig's weights, with one activation function per layer
 * chosen from that layer's neuron type. For each layer, the input goes through
 * matrix.MatrixFun.matrixPartMultiply with offset 1 against the layer's weights. Row 0 is then
 * added as a bias vector, and the activation is applied before the result feeds the next layer.
 * The matrix overload does the same for many input rows at once, adding the bias to each. The
 * remaining methods report sizes read from the weight array.
 */
package galribex;

public class MLPNetwork {
	private int layersCount;
	private ActivationFunction[] actFun;
	private double[][][] mlpNet;
	private MLPConfig conf;
	
	public MLPNetwork(MLPConfig _conf) {
		conf = _conf;
		// Shares the config's weight array, and setMLPNet hands new arrays to conf too, so any
		// change to mlpNet also shows in conf and in what it saves.
		mlpNet = _conf.getWeights();
		layersCount = mlpNet.length;
		actFun = new ActivationFunction[layersCount];
		// Types other than these three leave that layer's function null.
		for (int i = 0; i < layersCount; i++) {
			if (conf.getNeuronTypes()[i] == NeuronTypes.SIGMOIDAL) {
				actFun[i] = new SigmoidActivationFunction(1.0);
			} else if (conf.getNeuronTypes()[i] == NeuronTypes.LINEAR) {
				actFun[i] = new LinearActivationFunction();
			} else if (conf.getNeuronTypes()[i] == NeuronTypes.TANSIG){
				actFun[i] = new TansigActivationFunction();
			}
		}
	}

	public double[] countOutput(double[] input) {
		double[] x = matrix.MatrixFun.matrixPartMultiply(input, mlpNet[0], 1);
		matrix.MatrixFun.vectorAddInPlace(x, mlpNet[0][0]);
		x = actFun[0].getValue(x);
		for (int i = 1; i < layersCount; i++) {
			x = matrix.MatrixFun.matrixPartMultiply(x, mlpNet[i], 1);
			matrix.MatrixFun.vectorAddInPlace(x, mlpNet[i][0]);
			x = actFun[i].getValue(x);
		}
		return x;
	}
	
	public double[][] countOutput(double[][] input) {
		double[][] x = matrix.MatrixFun.matrixPartMultiply(input, mlpNet[0], 1);
		matrix.MatrixFun.matrixAddVecorToRowsInPlace(x, mlpNet[0][0]);
		x = actFun[0].getValue(x);
		for (int i = 1; i < layersCount; i++) {
			x = matrix.MatrixFun.matrixPartMultiply(x, mlpNet[i], 1);
			matrix.MatrixFun.matrixAddVecorToRowsInPlace(x,mlpNet[i][0]);
			x = actFun[i].getValue(x);
		}
		return x;
	}

	public double[][][] getMLPNet() {
		return mlpNet;
	}
	
	/**
	 * actFun is not rebuilt, so the new array must have no more layers than the one given at
	 * construction.
	 */
	public void setMLPNet(double[][][] newNet){
		mlpNet = newNet;
		conf.setWeights(newNet);
		layersCount = mlpNet.length;
	}

	public ActivationFunction[] getActivationFunctions() {
		return actFun;
	}
	
	public MLPConfig getConfig(){
		return conf;
	}
	
	public int getLayersCount(){
		return mlpNet.length;
	}
	
	/**
	 * Counts neurons as the columns of row 0; layers past the end give 0.
	 */
	public int getNeuronsCount(int layer){
		if (layer>=mlpNet.length){
			return 0;
		} else {
			return mlpNet[layer][0].length;//to dlatego ze weights zawiera rowniez bias
		}
	}
	
	public int getWeightsCount(int layer){
		if (layer>=mlpNet.length){
			return 0;
		} else {
			return mlpNet[layer].length;
		}
	}
	
	public int getInputsCount(){
		// Layer 0 has the bias row plus one row per input.
		return mlpNet[0].length - 1;
	}
	
	/**
	 * Layers past the end give null.
	 */
	public NeuronTypes getNeuronsType(int layer){
		if (layer>=mlpNet.length){
			return null;
		} else {
			return conf.getNeuronTypes()[layer];
		}
	}

}
