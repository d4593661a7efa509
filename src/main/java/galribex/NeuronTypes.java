package galribex;

/**
 * Enumerative types of neuron types.
 */
public enum NeuronTypes {
    /**
     * Linear type.
     */
    LINEAR,
    /**
     * Sigmoidal type.
     */
    SIGMOIDAL,
    /**
     * Tangent hyperbolicus type.
     */
    TANSIG
}
