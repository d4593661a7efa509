/*
 * Trains a multilayer network by batch gradient descent, with the per-sample outputs and weight
 * gradients computed by an OpenCL kernel loaded from a classpath resource. setData flattens the
 * training samples into float arrays, and init flattens the weights, layer sizes and neuron type
 * codes into the one-dimensional vectors the kernel reads; init must run again whenever the
 * network's shape changes. A training thread builds the OpenCL context and buffers, then repeats
 * performIteration until the stop condition holds or a stop is forced, and then releases
 * everything. Each iteration uploads the weights, runs the kernel, averages the gradients into a
 * step and subtracts it. The ontogenic variant keeps adding a neuron to the first layer while the
 * error falls and, unless stopped by the user, then restores the network from before the last
 * neuron. forwardProp takes the kernel's arguments in the same order and computes outputs and
 * gradients on the host.
 */
package galribex;

import galribex.opencl.OpenCLParams;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;
import org.jocl.cl_program;

/** Implementation of a gradient backpropagation teacher - OpenCL simulation */
public class OpenCLGradientTeacher implements Teacher {
  
  /**
   * Training inputs flattened row by row: value p of sample v sits at v*trainInputVectorLength +
   * p.
   */
  protected float[] inputs;    
  /**
   * Training targets flattened the same way, with trainOutputVectorLength values per sample;
   * calculateGradient compares them with netOutputsVector index by index.
   */
  protected float[] outputs;  
  /** Inputs and outputs of the testing set */
  protected double[][] inputsTest;
  /**
   * Filled row by row in setDataWithTestSet and only read while inputsTest is not null.
   */
  protected double[][] outputsTest;
	
  /** Parameters of OpenCL */
  protected OpenCLParams clParams;
	
  /** Activation functions. */
  protected ActivationFunction actFun[];
  /** Weights of the network. */
  protected double netWeights[][][];  
  /** Gradient error function of weights for one neuron. */
  protected double netGradient[][][]; 
  /** Weights of the network for last stage of training. */
  protected double netOldWeights[][][];
  /** The network to be trained. */
  protected MLPNetwork net; 
  /** The teacher's configuration (stop conditions). */
  protected TeacherConfig conf; 
  /** Training results. */
  protected TrainingResults results;
  
  /** Coefficient of training rate (gradient step). */
  protected double trainingRate; 
  /** Current training error*/
  protected double currentTrainError;
  /** Current testing error */
  protected double currentTestError;
  /** User forces stop of the training */
  protected volatile boolean forcedStop;
  
  /** Number of training vectors. */
  protected int trainInputVectorsCount; 
  /** Number of inputs. */
  protected int trainInputVectorLength;
  /** Number of outputs. */
  protected int trainOutputVectorLength; 
	
  /** One-dimensional vector representing network weights */
  protected int netSize;
  /**
   * Weights flattened layer by layer, and within a layer column by column, with all rows of a
   * column next to each other; it holds netSize entries. A layer array of 3 rows by 2 columns is
   * written as [0][0], [1][0], [2][0], [0][1], [1][1], [2][1].
   */
  protected float netWeightsVector[];
  /**
   * The input count followed by the neuron count of each layer, so entry l+1 is the size of layer
   * l and entry l is the size of what feeds it.
   */
  protected int netStructVector[];
  /**
   * One code per entry of the configured neuron types: 1 for linear, 2 for sigmoidal, 3 for tansig
   * and 0 for any other type.
   */
  protected int netTypesVector[];
  protected int netLayersCount;
  /**
   * Network outputs for every sample, read back from the kernel and laid out like outputs.
   */
  protected float netOutputsVector[];
  /**
   * Per-sample gradients read back from the kernel, netSize values per sample in
   * netWeightsVector's order; forwardProp also uses each sample's block to cache neuron
   * activations before overwriting them with gradients.
   */
  protected float netGradientVector[];
  
  /** List of listeners */
  protected ArrayList<TeacherListener> listeners;		
	
  /** OpenCL objects */
  private cl_mem memObjects[]; //x, d, samples, sample_len, output_len, nw, nl, lp, lc, nw_len, output, gradient
  private cl_program program;
  private cl_kernel kernel;
  private cl_command_queue commandQueue;		
  private cl_context context;
		
  /**
   * Wrap netOutputsVector and netGradientVector so that calculateGradient can read the device
   * results straight into those host arrays.
   */
  private Pointer pnetOutputs, pnetGradient;
	
	
  /** 
   * Creates a new teacher with GPU
   * @param trainingRate coefficient of the training rate
   * @param clParams parameters of OpenCL
   */
  public OpenCLGradientTeacher(double trainingRate, OpenCLParams clParams) {
    // Set inputs
    this.clParams = clParams;		
    this.trainingRate = trainingRate;
    listeners = new ArrayList<TeacherListener>();
    forcedStop = false;
  }
  
  /** Last operations before starting the training */
  protected void init() {
    
    // Create one-dim vector of weights and structure - order is important
    netSize = 0;
    // Counts every weight in all layers; the total sizes netWeightsVector and each sample's block
    // of netGradientVector.
    for(int i = 0; i < net.getMLPNet().length; i++) {
      for(int j = 0; j < net.getMLPNet()[i].length; j++) {
        for(int k = 0; k < net.getMLPNet()[i][j].length; k++) {
          netSize++; 
	} 
      }
    }
    
    netWeightsVector = new float[netSize];  
    int index = 0;
    
    // Column first, then row, so the rows of a column end up adjacent; performIteration uses the
    // same order to refresh this vector and to sum the gradients back, and both orders must stay
    // in step.
    for(int i = 0; i < net.getMLPNet().length; i++) {
      for(int j = 0; j < net.getMLPNet()[i][0].length; j++) {
        for(int k = 0; k < net.getMLPNet()[i].length; k++) {
          netWeightsVector[index++] = (float) net.getMLPNet()[i][k][j];		
	}
      }
    }
		
    // Taken from the network as it is now, so it follows neurons added by addNeuron.
    netStructVector = new int[net.getLayersCount() + 1];
    netStructVector[0] = net.getInputsCount();
    for(int i = 0; i < net.getLayersCount(); i++) {
      netStructVector[i + 1] = net.getNeuronsCount(i);
    }
		
    netTypesVector = new int[net.getConfig().getNeuronTypes().length];
    netLayersCount = net.getLayersCount();

    // Codes are picked by comparing against the enum constants; forwardProp applies a sigmoid only
    // for code 2.
    for(int i = 0; i < net.getConfig().getNeuronTypes().length; i++) {
      if(net.getConfig().getNeuronTypes()[i] == NeuronTypes.LINEAR) {
        netTypesVector[i] = 1;
      } else if(net.getConfig().getNeuronTypes()[i] == NeuronTypes.SIGMOIDAL) {
        netTypesVector[i] = 2;
      } else if(net.getConfig().getNeuronTypes()[i] == NeuronTypes.TANSIG) {
        netTypesVector[i] = 3;
      }
    }    
    
    // Sized for all samples at once: 100 samples with 2 outputs give 200 floats, and with a
    // netSize of 13 the gradient vector holds 1300.
    netOutputsVector = new float[trainInputVectorsCount*trainOutputVectorLength];
    netGradientVector = new float[trainInputVectorsCount*netSize];
    
    // Step matrix with the same jagged shape as netWeights; performIteration adds into it after
    // clearGradient has zeroed it.
    netGradient = new double[netWeights.length][][];
    for (int i = 0; i < netWeights.length; i++) {
      netGradient[i] = new double[netWeights[i].length][];
      for (int j = 0; j < netWeights[i].length; j++)
        netGradient[i][j] = new double[netWeights[i][j].length];
    }    
  }
  
  @Override
  public void setData(MLPNetwork net, double[][] x, double[][] d, TeacherConfig conf) {
    this.conf = conf;
    // Each call starts a fresh results record and drops any test set; setDataWithTestSet sets the
    // test set again after this call returns.
    results = new TrainingResults();
    inputsTest = null;
    
    actFun = net.getActivationFunctions();
    netWeights = net.getMLPNet();
    this.net = net;
    
    trainInputVectorsCount = x.length;
    // Lengths come from the first rows, so x and d must be non-empty and every row is expected to
    // have these lengths.
    trainInputVectorLength = x[0].length;
    trainOutputVectorLength = d[0].length;
    
    inputs = new float[trainInputVectorsCount*trainInputVectorLength];
    outputs = new float[trainInputVectorsCount*trainOutputVectorLength];
    
    int indexX = 0;
    int indexD = 0;
    
    for(int i = 0; i < x.length; i++) {
      for(int j = 0; j < x[i].length; j++) {
        inputs[indexX++] = (float)x[i][j];
      }
      for(int j = 0; j < d[i].length; j++) {
        outputs[indexD++] = (float)d[i][j];
      }
    }
    
    init(); // weights coversion to 1-dim vector, etc.
  }
	
  /** {@inheritDoc} */
  @Override
  public void setDataWithTestSet(MLPNetwork net, double[][] xTrain, 
      double[][] dTrain, double[][] xTest, double[][] dTest, TeacherConfig conf) {
    setData(net, xTrain, dTrain, conf);     
    // Test rows are copied, while the training rows go to setData, which converts them to floats.
    // Both test arrays are walked by xTest's length, so dTest needs at least that many rows.
    this.inputsTest = new double[xTest.length][];
    this.outputsTest = new double[dTest.length][];
    for (int i = 0; i < inputsTest.length; i++) {
      this.inputsTest[i] = Arrays.copyOf(xTest[i], xTest[i].length);
      this.outputsTest[i] = Arrays.copyOf(dTest[i], dTest[i].length);
    }    
  }  
  
  /** {@inheritDoc} */
  @Override
  public void setDataWithTestSet(MLPNetwork net, double[][] x, 
      double[][]d, double testPart, TeacherConfig conf) {
    Random rnd = new Random();
    // A fixed seed makes the split repeat from run to run.
    if (net.getConfig().isFixedRandom())
      rnd.setSeed(1000L);
    // Truncates: 10 samples with testPart 0.25 give a testSize of 2 and a trainSize of 8.
    int testSize = (int)(x.length*testPart);
    int trainSize = x.length-testSize;
    double xTrain[][] = new double[trainSize][];
    double xTest[][] = new double[testSize][];
    double dTrain[][] = new double[trainSize][];
    double dTest[][] = new double[testSize][];
    ArrayList<Integer> indexes = new ArrayList<Integer>(x.length);
    for (int i = 0; i < x.length; i++)
      indexes.add(i);
    
    // Each pick removes the chosen index from the pool, so no sample enters the test set twice,
    // and the indexes left over, still in their original order, form the training set.
    for (int i = 0; i < testSize; i++) {
      int index = (int)(rnd.nextDouble()*indexes.size());
      xTest[i] = x[indexes.get(index)];
      dTest[i] = d[indexes.get(index)];
      indexes.remove(index);
    }
    for (int i = 0; i < indexes.size(); i++) {
      xTrain[i] = x[indexes.get(i)];
      dTrain[i] = d[indexes.get(i)];
    }    
    setDataWithTestSet(net, xTrain, dTrain, xTest, dTest, conf);
  }  
	
  /* (non-Javadoc)
  * @see galribex.Teacher#startTraining()
  */
  @Override
  public void startTraining() {
	
    // Training runs on a new thread and this method returns at once; progress and the finish are
    // reported only through the listeners.
    DoTrainingThread runT = new DoTrainingThread();
    Thread t = new Thread(runT);
    t.start();
  }
	
  @Override
  public void startOntogenicTraining() {
	
    // Same as startTraining, but runs the variant that grows the network.
    DoOntogenicTrainingThread runT = new DoOntogenicTrainingThread();
    Thread t = new Thread(runT);
    t.start();
  }
	
  /**
   * Grows the given layer by one neuron: that layer's arrays each gain a column and the next
   * layer's array gains a row. The new weights are drawn from -0.001 up to 0.001, and all other
   * weights are copied. The old arrays stay in netOldWeights so the ontogenic loop can return to
   * them. Buffer sizes change, so the OpenCL objects must be released before this call and
   * prepared again after it.
   */
  protected void addNeuron(int layer) {	
    Random rnd = new Random();
    // With a fixed seed, every call restarts the same sequence, so the new weights repeat between
    // runs.
    if (net.getConfig().isFixedRandom())
      rnd.setSeed(1000L);	
    netOldWeights = netWeights;
    netWeights = new double[netOldWeights.length][][];
    for (int i = 0; i < netWeights.length; i++) {
      if (i == layer) {
        // New neuron here.
        netWeights[i] = new double[netOldWeights[i].length][netOldWeights[i][0].length+1];
        for (int j = 0; j < netWeights[i].length; j++) {
          // Copy old weights.
          for (int k = 0; k < netWeights[i][j].length-1; k++) 
            netWeights[i][j][k] = netOldWeights[i][j][k];
          // Add weight of the new neuron.
          netWeights[i][j][netWeights[i][j].length-1] = (rnd.nextDouble()-0.5)*0.002;
        }
      } else if (i == layer+1) {
        netWeights[i] = new double[netOldWeights[i].length+1][netOldWeights[i][0].length];
        for (int j = 0; j < netWeights[i].length - 1; j++) {
          // Copy old "output" weights.
          for (int k = 0; k < netWeights[i][j].length; k++)
            netWeights[i][j][k] = netOldWeights[i][j][k];
        }
        // Weights from the new neuron.
        for (int k = 0; k < netWeights[i][netWeights[i].length-1].length; k++) { 
          netWeights[i][netWeights[i].length-1][k] = (rnd.nextDouble()-0.5)*0.002;
        }
      } else {
        netWeights[i] = new double[netOldWeights[i].length][netOldWeights[i][0].length];
        // Copy unchanged weights.
        for (int j = 0; j < netWeights[i].length; j++) {
          for (int k = 0; k < netWeights[i][j].length; k++)
            netWeights[i][j][k] = netOldWeights[i][j][k];
        }
      }
    }
    net.setMLPNet(netWeights);			
    // Rebuilds the flat vectors and the step matrix for the new shape.
    init();		
  }
	
  /* (non-Javadoc)
  * @see galribex.Teacher#addListener(galribex.TeacherListener)
   */
  @Override
  public void addListener(TeacherListener listener) {
    listeners.add(listener);
  }
	
  /* (non-Javadoc)
  * @see galribex.Teacher#removeListener(galribex.TeacherListener)
  */
  @Override
  public void removeListener(TeacherListener listener) {
    listeners.remove(listener);
  }
	
  /** Notify listeners on current iteration */
  protected void notifyListenersIteration() {
    // Runs on the training thread, right after each iteration.
    for (int i = 0; i < listeners.size(); i++)
      listeners.get(i).iterationFinished(results);
  }
	
  /** Notify listeners on training finish */
  protected void notifyListenersFinish() {
    for (int i = 0; i < listeners.size(); i++)
      listeners.get(i).trainingFinished(results);
  }
	
  /** {@inheritDoc} */
  @Override
  public TrainingResults getResults() {
    // Returns the same object that the training thread keeps updating.
    return results;
  }
	
  /** Training iteration */
  protected void performIteration() {
    // Zeroing first matters because the summing loop below adds into netGradient.
    clearGradient();
		
    // Map weights to one-dim vector.
    int index = 0;
    // Same order as in init, but the values come from netWeights, which holds the weights updated
    // by earlier iterations.
    for(int i = 0; i < net.getMLPNet().length; i++) {
      for(int j = 0; j < net.getMLPNet()[i][0].length; j++) {
        for(int k = 0; k < net.getMLPNet()[i].length; k++) {
          netWeightsVector[index++] = (float) netWeights[i][k][j];		
	}
      }
    }
		
    // Fills the outputs and gradients of every sample and sets currentTrainError, all from the
    // weights before this iteration's update.
    calculateGradient();
		
    index = 0;
    // Sum gradients of all training vectors.
    while(index < netGradientVector.length ) {
      // Each pass of the outer while walks one sample's netSize gradients in the flattening order
      // and adds its share of the mean, so netGradient ends as trainingRate times the averaged
      // gradient. With 4 samples, a rate of 0.1 and per-sample values 0.2, 0.4, 0 and 0.2, the
      // step is 0.1*0.8/4 = 0.02.
      for (int i = 0; i < netWeights.length; i++) {
        for (int j = 0; j < netWeights[i][0].length; j++) {
          for (int k = 0; k < netWeights[i].length; k++) {
            // Calculate the new correction coefficient.
            netGradient[i][k][j] += trainingRate*netGradientVector[index]/trainInputVectorsCount; 
            index++;
          }
        }
      }
    }
		
    // Update weight and results
    results.updateGradient(netGradient);		
    results.updateStepVector(netGradient);

    // Gradient descent: the step is subtracted from every weight.
    for (int i = 0; i < netWeights.length; i++)
      for (int j = 0; j < netWeights[i].length; j++)
        for (int k = 0; k < netWeights[i][j].length; k++)
          netWeights[i][j][k] -= netGradient[i][j][k];
					
    results.incrementIteration();
    // The training error was measured before the weights changed, whereas the test error below
    // uses the updated weights.
    results.addTrainError(currentTrainError);
    if (inputsTest != null) {
      currentTestError = countMSError(inputsTest, outputsTest);
      results.addTestError(currentTestError);
    }
  }

  /** {@inheritDoc} */
  @Override
  public double countMSError(double[][] x, double[][] d) {
    // Sums the squared differences over all outputs but divides only by the sample count: 2
    // samples with one output and errors of 0.1 and 0.3 give (0.01 + 0.09) / 2 = 0.05. d must have
    // at least one row.
    double MSE = 0.0d;
    double[][] netOutputs = net.countOutput(x);
    int row = d.length;
    int col = d[0].length;
    for (int i = 0; i < row; i++)
      for (int j = 0; j < col; j++)
        MSE += (netOutputs[i][j]-d[i][j])*(netOutputs[i][j]-d[i][j]);
    return MSE/row;
  }	
	
  /** Clear gradient matrix and output vector */
  protected void clearGradient() {
    // Host arrays only; the blocking reads in calculateGradient overwrite them in full again.
    for(int i = 0; i < netGradientVector.length; i++) {
      netGradientVector[i] = 0.0f;
    }
    
    for(int i = 0; i < netOutputsVector.length; i++) {
      netOutputsVector[i] = 0.0f;
    }
		
    // Clear gradient of weights.
    for (int i = 0; i < netWeights.length; i++)
      for (int j = 0; j < netWeights[i][0].length; j++)
        for (int k = 0; k < netWeights[i].length; k++)
          netGradient[i][k][j] = 0.0d;
  }
	
  /**
   * Sets up the OpenCL side for the current vectors: it reads the kernel source, creates the
   * context, the queue and twelve buffers, builds the program and binds each buffer to the kernel
   * argument with the same index. It must follow init, since the buffers copy and size the arrays
   * init allocates, and it is paired with one clearKernel.
   */
  protected void prepareKernel() {
			
    String kernelSource = "";
    InputStream inStream = OpenCLGradientTeacher.class.getClassLoader()
      .getResourceAsStream("galribex/opencl/OpenCLGradientKernelCode.c");
    BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
    String line = null;
    // A read error is only printed, leaving the source empty or partial for the build below.
    try {
      while ((line = reader.readLine()) != null) {
        kernelSource += line + "\n";
      }
      reader.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
		
    // Input arguments      
    Pointer px = Pointer.to(inputs);                         
    Pointer pd = Pointer.to(outputs);              
    // Scalars travel as one-element int buffers rather than as kernel value arguments.
    Pointer psamples = Pointer.to(new int[] { trainInputVectorsCount });
    Pointer psampleLen = Pointer.to(new int[] { trainInputVectorLength });
    Pointer poutputLen = Pointer.to(new int[] { trainOutputVectorLength });
    Pointer pnetWeights = Pointer.to(netWeightsVector);    
    Pointer pnetStruct = Pointer.to(netStructVector);    
    Pointer pnetTypes = Pointer.to(netTypesVector);
    Pointer pnetLayersCount = Pointer.to(new int[] { netLayersCount });
    Pointer pnetSize = Pointer.to(new int[] { netSize });
		
    // Output arguments
    pnetOutputs = Pointer.to(netOutputsVector);    
    pnetGradient = Pointer.to(netGradientVector);    
		
    // Initialize the context properties
    cl_context_properties contextProperties = new cl_context_properties();
    contextProperties.addProperty(CL.CL_CONTEXT_PLATFORM, clParams.getPlatform());
			
    // Create the context from the selected device
    context = CL.clCreateContext(contextProperties, 1,
      new cl_device_id[] { clParams.getDevice() },
      null, null, null);
			
    // Create the queue from the context and device
    commandQueue = CL.clCreateCommandQueue(context, clParams.getDevice(), 0, null);    
			
    // Create the memory objects
    memObjects = new cl_mem[12];
    // COPY_HOST_PTR copies the host data when the buffer is created, so later host changes reach
    // the device only through a new buffer, as calculateGradient does for the weights.
    memObjects[0] = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR, 
        inputs.length*Sizeof.cl_float, px, null);
    memObjects[1] = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR, 
        outputs.length*Sizeof.cl_float, pd, null);
    memObjects[2] = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
        Sizeof.cl_int, psamples, null);
    memObjects[3] = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
        Sizeof.cl_int, psampleLen, null);
    memObjects[4] = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
        Sizeof.cl_int, poutputLen, null);
    memObjects[5] = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
    	netWeightsVector.length*Sizeof.cl_float, pnetWeights, null);
    memObjects[6] = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
    	netStructVector.length*Sizeof.cl_int, pnetStruct, null);
    memObjects[7] = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
        netTypesVector.length*Sizeof.cl_int, pnetTypes, null);
    memObjects[8] = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
        Sizeof.cl_int, pnetLayersCount, null);
    memObjects[9] = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
        Sizeof.cl_int, pnetSize, null);
    // Only the output and gradient buffers are writable by the kernel; they are read back after
    // each run.
    memObjects[10] = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
        netOutputsVector.length*Sizeof.cl_float, pnetOutputs, null);
    memObjects[11] = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
        netGradientVector.length*Sizeof.cl_float, pnetGradient, null);
    
    // Create the program from the source code, 
    // compile it and link it
    program = CL.clCreateProgramWithSource(context,
      1, new String[] { kernelSource }, null, null);
    
    CL.clBuildProgram(program, 0, null, null, null, null);
			
    // Create the kernel		    
    kernel = CL.clCreateKernel(program, "gradientKernel", null);
		
    // Argument indexes follow the order of memObjects, which is also the order of forwardProp's
    // parameters.
    CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(memObjects[0]));
    CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(memObjects[1]));
    CL.clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(memObjects[2]));
    CL.clSetKernelArg(kernel, 3, Sizeof.cl_mem, Pointer.to(memObjects[3]));
    CL.clSetKernelArg(kernel, 4, Sizeof.cl_mem, Pointer.to(memObjects[4]));
    CL.clSetKernelArg(kernel, 5, Sizeof.cl_mem, Pointer.to(memObjects[5]));
    CL.clSetKernelArg(kernel, 6, Sizeof.cl_mem, Pointer.to(memObjects[6]));
    CL.clSetKernelArg(kernel, 7, Sizeof.cl_mem, Pointer.to(memObjects[7]));
    CL.clSetKernelArg(kernel, 8, Sizeof.cl_mem, Pointer.to(memObjects[8]));
    CL.clSetKernelArg(kernel, 9, Sizeof.cl_mem, Pointer.to(memObjects[9]));
    CL.clSetKernelArg(kernel, 10, Sizeof.cl_mem, Pointer.to(memObjects[10]));
    CL.clSetKernelArg(kernel, 11, Sizeof.cl_mem, Pointer.to(memObjects[11]));  		    							
  }
  
	
  /**
   * Releases the twelve buffers, the kernel, the program, the queue and the context made by
   * prepareKernel; it runs once per prepareKernel, before buffers are resized and when training
   * ends.
   */
  protected void clearKernel() {    
    CL.clReleaseMemObject(memObjects[0]);
    CL.clReleaseMemObject(memObjects[1]);
    CL.clReleaseMemObject(memObjects[2]);
    CL.clReleaseMemObject(memObjects[3]);
    CL.clReleaseMemObject(memObjects[4]);
    CL.clReleaseMemObject(memObjects[5]);
    CL.clReleaseMemObject(memObjects[6]);
    CL.clReleaseMemObject(memObjects[7]);
    CL.clReleaseMemObject(memObjects[8]);
    CL.clReleaseMemObject(memObjects[9]);
    CL.clReleaseMemObject(memObjects[10]);
    CL.clReleaseMemObject(memObjects[11]);
    CL.clReleaseKernel(kernel);
    CL.clReleaseProgram(program);
    CL.clReleaseCommandQueue(commandQueue);
    CL.clReleaseContext(context);
  }
	
  /** Performs the calculation of gradient and counts total error */
  protected void calculateGradient() {
    // Call the kernel function.		
    currentTrainError = 0.0d;
    // The weight buffer holds a copy taken when it was made, so each call replaces it with one
    // holding the current netWeightsVector and rebinds argument 5.
    CL.clReleaseMemObject(memObjects[5]);
    Pointer pnetWeights = Pointer.to(netWeightsVector);          
    memObjects[5] = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
    	netWeightsVector.length*Sizeof.cl_float, pnetWeights, null);
		CL.clSetKernelArg(kernel, 5, Sizeof.cl_mem, Pointer.to(memObjects[5]));     
    
    // Global work size
    int size = (trainInputVectorsCount / 256) * 256 + 256;
    // The sample count is rounded down to whole groups of 256 and one more group is added: 1000
    // samples give 1024 work items and 512 give 768, so the work items can outnumber the samples.
    long global_work_size[] = new long[]{size};
		long local_work_size[] = new long[]{256L};
    
    CL.clEnqueueNDRangeKernel(commandQueue, kernel, 1, null,
    	global_work_size, local_work_size, 0, null, null);
    
    // The blocking reads (CL_TRUE) wait for the kernel, so both host arrays are complete before
    // the error loop runs.
    CL.clEnqueueReadBuffer(commandQueue,
        memObjects[10], CL.CL_TRUE, 0, netOutputsVector.length
        *Sizeof.cl_float, pnetOutputs, 0, null, null);
    CL.clEnqueueReadBuffer(commandQueue,
    	  memObjects[11], CL.CL_TRUE, 0, netGradientVector.length
    	  *Sizeof.cl_float, pnetGradient, 0, null, null);
		    
    // Squared error summed over every output of every sample, then divided by the sample count, as
    // countMSError does.
    for(int i = 0; i < netOutputsVector.length; i++) {
      double err = (netOutputsVector[i] - outputs[i]);
      currentTrainError += err*err;
    }
    
    currentTrainError /= trainInputVectorsCount;
  }

  /* (non-Javadoc)
   * @see galribex.Teacher#forceStopTraining()
   */
  @Override
  public void forceStopTraining() {
    // The training loops check this volatile flag after each iteration, so the current iteration
    // still finishes.
    forcedStop = true;
  }
  
  
  /** Class run by learning thread. */
  class DoTrainingThread implements Runnable {
		
    /** Default constructor. */
    public DoTrainingThread() {
    }
		
    /* (non-Javadoc)
    * @see java.lang.Runnable#run()
    */
    @Override
    public void run() {
      // Reset at the start so that a stop from a previous run does not end this run at once.
      forcedStop = false;
      // Rebuilds the vectors from the network as it is when training starts.
      init();
			
      prepareKernel();
			      
      // A do-while, so at least one iteration runs even if the stop condition already holds.
      do {
        performIteration();
        notifyListenersIteration();
      } while(!(conf.checkStopCondition(results)) && !forcedStop);
			
      clearKernel();
			
      notifyListenersFinish();
    }
  }
	
  /** Class run by ontogenic teacher. */
  class DoOntogenicTrainingThread implements Runnable {
		
    /** Default constructor. */
    public DoOntogenicTrainingThread() {
    }
		
    /* (non-Javadoc)
    * @see java.lang.Runnable#run()
    */
    @Override
    public void run() {
      double currentError = 0.0d;
      double previousError = 0.0d;
      forcedStop = false;
      init();
      prepareKernel();
			
      do {
        performIteration();
        notifyListenersIteration();
      } while(!(conf.checkStopCondition(results)) && !forcedStop);
			
      // Each round raises the goal by this original count, because the results' iteration counter
      // keeps running across rounds: a goal of 100 becomes 200, then 300.
      int stopIter = conf.getGoalIteration();
			
      // Each round adds a neuron to layer 0 and trains again. Rounds continue while the error
      // keeps falling, using the test error when a test set exists, and the network from before
      // the neuron that did not lower it is kept.
      do {
        if (forcedStop)
          break;
        if (inputsTest != null)
          previousError = currentTestError;
        else
          previousError = currentTrainError;
        // Buffer sizes change with the new neuron.
        clearKernel();
        // addNeuron also rebuilds the flat vectors, which prepareKernel then uploads at their new
        // sizes.
        addNeuron(0);
        init();
        prepareKernel();
				
        conf.setGoalIteration(stopIter+conf.getGoalIteration());
				
        do {
          performIteration();
          notifyListenersIteration();
        } while(!(conf.checkStopCondition(results)) && !forcedStop);
				
        if (inputsTest != null)
          currentError = currentTestError;
        else
          currentError = currentTrainError;
      } while ((currentError < previousError) && !forcedStop);
      // The error stopped falling, so the network from before the last neuron, saved by addNeuron,
      // is restored; after a forced stop the latest network is kept.
      if (!forcedStop) {
        netWeights = netOldWeights;
        net.setMLPNet(netWeights);
      }
			
      // The last round's OpenCL objects are still live here, including after a forced stop.
      clearKernel();
      notifyListenersFinish();
			
    }
  }
  
  /**
   * Host version of the per-sample computation, with parameters in the kernel's argument order. A
   * forward pass writes each neuron's activation into every slot of that neuron's weight block in
   * netGradient and fills netOutputs from the last layer. A backward pass then walks netGradient
   * from the end, replacing activations with each weight's gradient. Only code 2 gets the sigmoid
   * and its derivative a*(1-a); any other code is treated as linear.
   */
  public void forwardProp(float[] x, float[] d, 
      int samples, int sampleLen, int outputLen,
      float[] netWeights, int[] netStruct, int[] netTypes,
      int netLayersCount, int netSize, float[] netOutputs,
      float[] netGradient) {
    
    int l = 0;
    int n = 0;
    int p = 0;
    int w = 0;
    int v = 0;
    int i = 0;
    int offset = 0;
    float sum = 0.0f;	  	   
    
    for(v = 0; v < samples; v++) {
      offset = 0;
      w = 0;    							
      for(l = 0; l < netLayersCount; l++) {
        for(n = 0; n < netStruct[l+1]; n++) {
          // A block starts with a value added without any input, followed by one weight per input.
          sum = netWeights[w];
          w++;			  	   
          for(p = 0; p < netStruct[l]; p++) {      					
            if(l == 0) {
              sum += netWeights[w] *
                  x[v*sampleLen + p];			  	   	
            } else {
              // Hidden layers read the previous layer's cached activations: offset is where that
              // layer's block starts and each of its neurons spans netStruct[l-1]+1 slots, so
              // neuron p's value sits at offset + p*(netStruct[l-1]+1).
              sum += netWeights[w] *
                  netGradient[v*netSize + offset + p*(netStruct[l-1]+1)];					  	   							
            }
            w++;     					
          }
          
          if(netTypes[l] == 2) { // sigmoidal neuron
            sum = (float)(1.0/(1.0 + Math.exp( -1.0f*sum )));
          }
          
          // cache					  	   	
          for(i = w-1-netStruct[l]; i < w; i++) {
            // Stores the activation in all netStruct[l]+1 slots of this neuron's block, the first
            // slot included.
            netGradient[v*netSize + i] = sum;
          }
          
          if(l == netLayersCount-1) {
            netOutputs[v*outputLen + n] = sum;
          }
        }
        // offset stays 0 through layers 0 and 1 and then moves past one layer block per layer;
        // with 2 inputs and 3 first-layer neurons it becomes 9 after layer 1.
        if(l > 0) {
          offset += (netStruct[l-1]+1)*netStruct[l];
        }
      }
    }  
	  	 
    
    // Single-layer case: every input comes straight from x, so no earlier block is read.
    if(netLayersCount == 1) {
      for(v = 0; v < samples; v++) {
        
        l = netLayersCount-1;
        // w starts at the last slot and counts down, covering each block's inputs from last to
        // first and then its first slot, which mirrors the forward layout.
        w = netSize-1;
        for(n = netStruct[l+1]-1; n >= 0; n--) {
          // Output error: network output minus target.
          sum = netOutputs[v*outputLen + n] - d[v*outputLen + n];
          
          for(p = netStruct[l]-1; p >= 0; p--) {
            if(netTypes[l] == 2) {// sigmoidal neron
              // The slot still holds this neuron's activation a, which gives the sigmoid
              // derivative a*(1-a) before the slot is overwritten.
              netGradient[v*netSize + w] = x[v*sampleLen + p]*sum *
                  1.0f*(1.0f-netGradient[v*netSize + w])*netGradient[v*netSize + w];	
            } else {
              netGradient[v*netSize + w] = x[v*sampleLen + p] *
                  sum;		
            }  
            w--;
          }
          
          // The block's first slot takes the delta alone, without any input factor.
          if(netTypes[l] == 2) {    // sigmoidal neuron
            netGradient[v*netSize + w] = sum*1.0f*
                (1.0f - netGradient[v*netSize + w])
                    *netGradient[v*netSize + w];  								
          } else {
            netGradient[v*netSize + w] = sum;  								
          }
          w--;
        }
      }
      
      return;
    }
	     
    // Multi-layer case, output layer first; working down from the end leaves the earlier layers'
    // cached activations intact until their own gradients are written.
    for(v = 0; v < samples; v++) {    	
      l = netLayersCount-1;
      w = netSize - 1;    
      for(n = 1; n <= netStruct[l+1]; n++) {
        sum = netOutputs[v*outputLen + netStruct[l+1] - n] -
            d[v*outputLen + netStruct[l+1] - n];
				
        for(p = 1; p <= netStruct[l]; p++) {
	  	   
          if(netTypes[l] == 2) {// sigmoidal neuron
            // (v+1)*netSize minus the last layer's size is the end of the previous layer's block;
            // stepping back p blocks from there reaches that layer's neurons from last to first,
            // which matches the falling w.
            netGradient[v*netSize + w] = netGradient[(v+1)*netSize - netStruct[l+1]*(netStruct[l]+1)-(netStruct[l-1]+1)*p] 
                *sum*1.0f*(1.0f-netGradient[v*netSize + w])*netGradient[v*netSize + w];	
          } else {
            netGradient[v*netSize + w] = netGradient[(v+1)*netSize - netStruct[l+1]*(netStruct[l]+1)-(netStruct[l-1]+1)*p]
                *sum;		
          }  
          w--;
        }
        
        // This first slot now holds the neuron's delta, which the hidden-layer loop reads back.
        if(netTypes[l] == 2) {// sigmoidal neuron
          netGradient[v*netSize + w] = sum*1.0f*(1.0f-netGradient[v*netSize + w])
			    *netGradient[v*netSize + w];  	 								
        } else {
          netGradient[v*netSize + w] = sum;  
        }
        w--;
      }
        
      offset = 0;
		  	   	
      // offset is the total size of the layer blocks already handled, counted from the end, so
      // netSize - offset is the end of layer l's block.
      for(l = netLayersCount-1; l > 0; l--) {
        // i runs over the neurons of layer l-1 from last to first, counting from 1.
        for(i = netStruct[l]; i > 0; i--) {
          sum = 0.0f;
			  	   		
          // Backpropagated error: each delta of layer l, taken from the first slot of its block,
          // times that neuron's weight for input i; the +i skips the first slot, which is why i
          // counts from 1.
          for(n = 1; n <= netStruct[l+1]; n++) {
            sum += netGradient[(v+1)*netSize-offset-n*(netStruct[l]+1)]*
                netWeights[netSize-offset-n*(netStruct[l]+1)+i];	  	   				
          }	  	   					
			  	   		
          // Layer 0 takes its inputs from x; deeper layers read the cached activations of layer
          // l-2, whose block has not been overwritten yet.
          if(l-1 == 0) {
            for(p = netStruct[l-1]-1; p >= 0; p--) {
              if(netTypes[l-1] == 2) {// sigmoidal neuron
				    netGradient[v*netSize + w] = sum*1.0f*(1.0f - netGradient[v*netSize + w])
                    *netGradient[v*netSize+w] * x[v*sampleLen+p];	
              } else {
                netGradient[v*netSize+w] = sum*x[v*sampleLen+p];
              }  
              w--;					  	   
            }			  	   		
          } else {
            for(p = 1; p <= netStruct[l-1]; p++) {
              if(netTypes[l-1] == 2) {// sigmoidal neuron
                // The end of layer l-2's block is (v+1)*netSize minus offset and the sizes of
                // layers l and l-1; stepping back p blocks of netStruct[l-2]+1 reaches its neurons
                // from last to first.
                netGradient[v*netSize+w] = netGradient[(v+1)*netSize - (offset+netStruct[l+1]*(netStruct[l]+1)) -
                    netStruct[l]*(netStruct[l-1]+1) - (netStruct[l-2]+1)*p] 
                        *sum*1.0f*(1.0f - netGradient[v*netSize+w])*netGradient[v*netSize+w];
              } else {
                netGradient[v*netSize+w] = netGradient[(v+1)*netSize - (offset+netStruct[l+1]*(netStruct[l]+1)) -
                    netStruct[l]*(netStruct[l-1]+1) - (netStruct[l-2]+1)*p] 
                        *sum;
              }              
              w--;
            }
          }	  	   	
				
          if(netTypes[l-1] == 2) {// sigmoidal neuron
            netGradient[v*netSize+w] = sum*1.0f*(1.0f - netGradient[v*netSize+w])*netGradient[v*netSize+w];
          } else {
            netGradient[v*netSize+w] = sum;
          }          
          w--;	  	   		
        }  	   					
        // Adds layer l's block size before moving one layer down.
        offset += netStruct[l+1]*(netStruct[l]+1);
      }
    }	  	   	 
  }  
  
}
