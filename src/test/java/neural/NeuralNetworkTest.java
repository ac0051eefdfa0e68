/*
 * Checks the weight order and forward pass against hand-computed values, with and without a hidden
 * layer.
 */
package neural;

import static org.junit.Assert.*;

import org.junit.Test;

import neural.NeuralNetwork.ActivationType;

public class NeuralNetworkTest {

	@Test
	public void hiddenLayerFeedsOutputs() {
		// 2 inputs, 1 hidden node and 1 output take (2+1)*1 + (1+1)*1 = 5 weights.
		NeuralNetwork network = new NeuralNetwork(ActivationType.TANH, 2, 1, 1);
		// hidden: 0.5*x0 - 1*x1 + 0.25; output: 2*hidden - 0.5
		network.setRealWeights(new double[] {0.5, -1, 0.25, 2, -0.5});

		double hidden = Math.tanh(0.5*0.4 - 1*0.3 + 0.25);
		assertEquals(Math.tanh(2*hidden - 0.5), network.computeOutput(new double[] {0.4, 0.3})[0], 1e-12);
		// The returned array is the network's own outputs array, so each call overwrites what
		// earlier callers hold.
		assertSame(network.getOutputs(), network.computeOutput(new double[] {0.4, 0.3}));
	}

	@Test
	public void activationsKeepTheirRange() {
		NeuralNetwork sigmoid = new NeuralNetwork(ActivationType.SIGMOID, 1, 0, 1);
		// Weight 1 and bias 0 make the output the activation of the input itself.
		sigmoid.setRealWeights(new double[] {1, 0});
		assertEquals(0.5, sigmoid.computeOutput(new double[] {0})[0], 1e-12);

		NeuralNetwork clipped = new NeuralNetwork(ActivationType.CLIPPED_LINEAR_01, 1, 0, 1);
		clipped.setRealWeights(new double[] {1, 0});
		assertEquals(0.3, clipped.computeOutput(new double[] {0.3})[0], 1e-12);
		// Inputs outside [0, 1] are clipped: 2 gives 1, and -1 gives 0.
		assertEquals(1, clipped.computeOutput(new double[] {2})[0], 0);
		assertEquals(0, clipped.computeOutput(new double[] {-1})[0], 0);
	}
}
