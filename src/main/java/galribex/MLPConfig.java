/*
 * Holds a multilayer network's shape, per-layer neuron types and weights. It builds them either
 * from sizes, with Nguyen-Widrow initialization, or from the two text lines that
 * saveNetWeightsToFile writes. weights[l][r][n] is the weight from row r into neuron n of layer l.
 * Row 0 is the bias and rows 1 onward match the layer's inputs. The string constructor sets
 * neither struct nor fixedRnd, leaving getStruct returning null and seeding off.
 */
package galribex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class MLPConfig {
	private int[] struct;
	private NeuronTypes[] neuronTypes;
	private double[][][] weights;
	private boolean fixedRnd;

	public MLPConfig(int _inputs, int[] _neurons, NeuronTypes[] _neuronTypes,boolean withFixedRnd) {
		fixedRnd = withFixedRnd;
		// Example: 3 inputs and neurons {4, 2} give struct {3, 4, 2}. weights[0] is then 4 rows by
		// 4 columns, and weights[1] is 5 rows by 2.
		struct = new int[_neurons.length + 1];
		struct[0] = _inputs;
		for (int i = 0; i < _neurons.length; i++) {
			struct[i + 1] = _neurons[i];
		}
		neuronTypes = Arrays.copyOf(_neuronTypes, _neuronTypes.length);
		weights = new double[struct.length - 1][][];
		for (int i = 0; i < weights.length; i++) {
			weights[i] = new double[struct[i] + 1][struct[i + 1]];
		}
		initWeightsNW();
	}
	
	public MLPConfig(String netString,String typesString){
		createWeightsFromString(netString);
		createTypesFromString(typesString);
	}
	
	

	public void initWeightsRandom(double min, double max) {
		Random rnd = new Random();
		// With fixedRnd, every call restarts the same sequence, so repeated initialization gives
		// identical weights.
		if (fixedRnd) {
			rnd.setSeed(1000);
		}
		for (int i = 0; i < weights.length; i++) {// por warstawa
			for (int j = 0; j < weights[i].length; j++) {// por wej
				for (int k = 0; k < weights[i][j].length; k++) {// por neuron
					weights[i][j][k] = rnd.nextDouble() * (max - min) + min;
				}
			}
		}
	}

	public void initWeightsNW(){
		Random rnd = new Random();//inicjuj generator liczb losowych
		if (fixedRnd){
			rnd.setSeed(1000);//ewentualnie z ziarnelm
		}
		
		//inicjuj wagi wg algorytmu Nguyen-Windrow
		int layers = weights.length;
		for (int l=0;l<layers;l++){//przejdz po kolejnych warstwach
			int neurons = weights[l][0].length;//licz liczbe neronow w warstwie
			int weightsCount = this.weights[l].length;//licz liczbe wag w neuronie
			// weightsCount-1 is the input count. Example: 4 neurons and 3 inputs give 0.7*4^(1/3),
			// about 1.11.
			double beta = 0.7*Math.pow(neurons, 1.0/(weightsCount-1));
			for (int n=0;n<neurons;n++){//przejdz po neuronach
				double norm = 0.0;
				
				//inicjuj kolejne wagi neuronu (po indeksie 0 wagi "bezinputowe"
				for (int w=0;w<weightsCount;w++){//przejdz po wagach neuronu
					// Every weight, bias row included, is drawn uniformly from [-1, 1), and the
					// norm covers the bias too.
					this.weights[l][w][n] = (rnd.nextDouble()*2)-1;
					norm+=this.weights[l][w][n]*this.weights[l][w][n];//licz norme
				}
				norm = Math.sqrt(norm);//wylicz norme euklidesowa neuronu
				// Only input rows are rescaled, starting at w = 1. Because the norm also counted
				// the bias, their resulting length is at most beta.
				for (int w=1;w<weightsCount;w++){//przeskaluj wagi dodajace do sumy wazonej
					this.weights[l][w][n] = this.weights[l][w][n]*beta/norm;
				}
				if (neurons == 1){//inicjuj bias - dla pojedynczego neuronu 0, dla pozostalych b = beta*signum(w1)
					this.weights[l][0][n] = 0.0;
				} else {
					// If the first input weight is exactly zero, Math.signum makes the bias zero.
					this.weights[l][0][n] = beta*Math.signum(this.weights[l][1][n]);
				}
				
			}
		}

	}
	
	/**
	 * Expects Arrays.toString form such as "[SIGMOIDAL, LINEAR]". Spaces and the outer brackets
	 * are dropped, and each name goes to valueOf, which throws IllegalArgumentException for an
	 * unknown name.
	 */
	private void createTypesFromString(String typesString){
		typesString = typesString.replaceAll(" ", "");
		typesString = typesString.substring(1, typesString.length()-1);
		String[] typesTab = typesString.split(",");
		neuronTypes = new NeuronTypes[typesTab.length];
		for (int i=0;i<typesTab.length;i++){
			neuronTypes[i] = NeuronTypes.valueOf(typesTab[i]);
		}
	}
	
	
	/**
	 * Parses Arrays.deepToString output. Example: "[[[1, 2], [3, 4]], [[5], [6]]]" becomes
	 * "[[1,2][3,4]][[5][6]]" once spaces, the "]," separators and the outer brackets are gone.
	 * Each "[[ ... ]]" span is one layer and each inner "[...]" is one row, giving
	 * {{{1,2},{3,4}},{{5},{6}}}.
	 */
	private void createWeightsFromString(String weightsString){
		weightsString = weightsString.replaceAll(" ", "");//usun spacje
		weightsString = weightsString.replaceAll("],", "]");//usun przecinki oddzielajace kolejni neuron
		weightsString = weightsString.substring(1, weightsString.length()-1);//usun zewnetrzne nawiasy
		
		int beginIndex = 0;
		ArrayList<Integer> netStruct = new ArrayList<Integer>();
		ArrayList<String> stringStruct = new ArrayList<String>();
		// Adding 2 steps past the closing "]]" to the start of the next layer.
		for (int endIndex=0;endIndex<weightsString.length();endIndex+=2){
			beginIndex = weightsString.indexOf("[[", endIndex);
			endIndex = weightsString.indexOf("]]", beginIndex);
			String layerString = weightsString.substring(beginIndex+1, endIndex+1);//wez podciag odpowiadajacy poszczegolnej warstwie
			netStruct.add(0);
			int innerBeginIndex = 0;
			for (int innerEndIndex=0;innerEndIndex<layerString.length();innerEndIndex++){
				// Counts one row per pass; the loop increment then moves past that row's closing
				// bracket.
				netStruct.set(netStruct.size()-1, netStruct.get(netStruct.size()-1)+1);
				innerBeginIndex = layerString.indexOf("[",innerEndIndex);
				innerEndIndex = layerString.indexOf("]",innerBeginIndex);
				String rowString = layerString.substring(innerBeginIndex, innerEndIndex+1);
				stringStruct.add(rowString);
			}
		}
		
		weights = new double[netStruct.size()][][];
		for (int i=0;i<weights.length;i++){
			weights[i] = new double[netStruct.get(i)][];
		}
		
		// Row strings were collected in layer-then-row order, so one running index pairs them with
		// the array slots.
		int index = 0;
		for (int i=0;i<weights.length;i++){
			for (int j=0;j<weights[i].length;j++){
				String rowString = stringStruct.get(index);
				rowString = rowString.substring(1, rowString.length()-1);
				String[] values = rowString.split(",");
				weights[i][j] = new double[values.length];
				for (int k=0;k<values.length;k++){
					weights[i][j][k] = Double.parseDouble(values[k]);
				}
				index++;
			}
		}
		
	}

	public double[][][] getWeights() {
		return weights;
	}

	public void setWeights(double[][][] _weights) {
		weights = _weights;
	}

	public NeuronTypes[] getNeuronTypes() {
		return neuronTypes;
	}

	public int[] getStruct(){
		return struct;
	}
	
	public void saveNetWeightsToFile(String fileName) throws IOException{
		File f = new File(fileName);
		f.createNewFile();
		FileWriter fw = new FileWriter(f);
		// The first line uses the format createWeightsFromString reads, and the second the format
		// createTypesFromString reads.
		fw.write(Arrays.deepToString(weights));
		fw.write("\n");
		fw.write(Arrays.toString(neuronTypes));
		fw.write("\n");
		fw.close();
	}
	
	public boolean isFixedRandom(){
		return fixedRnd;
	}
}
