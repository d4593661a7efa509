/*
 * Gradient of the squared error for one training sample per work item. Its CPU twin is
 * OpenCLGradientTeacher.forwardProp: the same arguments, flat layouts and results. Each
 * neuron's weights are contiguous, bias first; the sample's slice of netGradient first caches
 * the neuron outputs and then receives the raw gradients.
 */

/* Derivative of the activation from its output y: sigmoid (code 2) or pass-through. */
float derivative(int type, float y) {
  return type == 2 ? (1.0f - y) * y : 1.0f;
}

__kernel void gradientKernel(__global const float *x, __global const float *d,
    __global const int *samples, __global const int *sampleLen, __global const int *outputLen,
    __global const float *netWeights, __global const int *netStruct,
    __global const int *netTypes, __global const int *netLayersCount,
    __global const int *netSize, __global float *netOutputs, __global float *netGradient) {

  int v = get_global_id(0);
  // The global size is rounded up to a multiple of 256.
  if (v >= *samples)
    return;

  int layers = *netLayersCount;
  int size = *netSize;
  __global const float *xv = x + v * (*sampleLen);
  __global const float *dv = d + v * (*outputLen);
  __global float *out = netOutputs + v * (*outputLen);
  __global float *g = netGradient + v * size;
  int l, n, p, i;
  int w = 0;
  int offset = 0;
  float sum;

  for (l = 0; l < layers; l++) {
    for (n = 0; n < netStruct[l+1]; n++) {
      sum = netWeights[w++];
      for (p = 0; p < netStruct[l]; p++) {
        if (l == 0)
          sum += netWeights[w] * xv[p];
        else
          sum += netWeights[w] * g[offset + p*(netStruct[l-1]+1)];
        w++;
      }
      if (netTypes[l] == 2)
        sum = 1.0f / (1.0f + exp(-sum));
      // cache the output in every slot of the neuron's weights
      for (i = w-1-netStruct[l]; i < w; i++)
        g[i] = sum;
      if (l == layers-1)
        out[n] = sum;
    }
    if (l > 0)
      offset += (netStruct[l-1]+1)*netStruct[l];
  }

  if (layers == 1) {
    w = size - 1;
    for (n = netStruct[1]-1; n >= 0; n--) {
      sum = out[n] - dv[n];
      for (p = netStruct[0]-1; p >= 0; p--) {
        g[w] = xv[p] * sum * derivative(netTypes[0], g[w]);
        w--;
      }
      g[w] = sum * derivative(netTypes[0], g[w]);
      w--;
    }
    return;
  }

  // Output layer: the inputs are the previous layer's outputs, cached in their bias slots.
  l = layers - 1;
  w = size - 1;
  for (n = 1; n <= netStruct[l+1]; n++) {
    sum = out[netStruct[l+1]-n] - dv[netStruct[l+1]-n];
    for (p = 1; p <= netStruct[l]; p++) {
      g[w] = g[size - netStruct[l+1]*(netStruct[l]+1) - (netStruct[l-1]+1)*p]
          * sum * derivative(netTypes[l], g[w]);
      w--;
    }
    g[w] = sum * derivative(netTypes[l], g[w]);
    w--;
  }

  // Hidden layers: each neuron's error is the next layer's deltas, held in their bias slots,
  // times the weights from this neuron.
  offset = 0;
  for (l = layers-1; l > 0; l--) {
    for (i = netStruct[l]; i > 0; i--) {
      sum = 0.0f;
      for (n = 1; n <= netStruct[l+1]; n++)
        sum += g[size-offset-n*(netStruct[l]+1)] * netWeights[size-offset-n*(netStruct[l]+1)+i];

      if (l-1 == 0) {
        for (p = netStruct[l-1]-1; p >= 0; p--) {
          g[w] = sum * derivative(netTypes[l-1], g[w]) * xv[p];
          w--;
        }
      } else {
        for (p = 1; p <= netStruct[l-1]; p++) {
          g[w] = g[size - (offset+netStruct[l+1]*(netStruct[l]+1)) - netStruct[l]*(netStruct[l-1]+1)
              - (netStruct[l-2]+1)*p] * sum * derivative(netTypes[l-1], g[w]);
          w--;
        }
      }
      g[w] = sum * derivative(netTypes[l-1], g[w]);
      w--;
    }
    offset += netStruct[l+1]*(netStruct[l]+1);
  }
}
