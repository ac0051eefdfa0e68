package neural;

import java.io.Serializable;

/**
 * A feed-forward network: inputs, an optional hidden layer and outputs, with a bias and the
 * activation function on every hidden and output node.
 */
public class NeuralNetwork implements Serializable {

	public enum NetworkType { FFNN }

	public enum ActivationType { TANH, SIGMOID, CLIPPED_LINEAR_01 }

	private ActivationType activationType;
	private int nrHidden;
	private double[] inputs;
	private double[] hidden;
	private double[] outputs;
	/**
	 * Node by node, hidden nodes first: one weight per incoming value, then the node's bias.
	 */
	private double[] weights;

	/**
	 * With nrHidden 0 the inputs feed the outputs directly.
	 */
	public NeuralNetwork(ActivationType activationType, int nrInputs, int nrHidden, int nrOutputs) {
		this.activationType = activationType;
		this.nrHidden = nrHidden;
		inputs = new double[nrInputs];
		hidden = new double[nrHidden];
		outputs = new double[nrOutputs];
		if (nrHidden == 0)
			weights = new double[(nrInputs + 1) * nrOutputs];
		else
			weights = new double[(nrInputs + 1) * nrHidden + (nrHidden + 1) * nrOutputs];
	}

	public double[] getInputs() {
		return inputs;
	}

	public double[] getOutputs() {
		return outputs;
	}

	public int getNrWeights() {
		return weights.length;
	}

	/**
	 * Takes the weights in the order described at the weights field.
	 */
	public void setRealWeights(double[] weights) {
		System.arraycopy(weights, 0, this.weights, 0, this.weights.length);
	}

	/**
	 * Computes, keeps and returns the outputs.
	 */
	public double[] computeOutput(double[] inputs) {
		if (nrHidden == 0) {
			computeLayer(inputs, outputs, 0);
		} else {
			int offset = computeLayer(inputs, hidden, 0);
			computeLayer(hidden, outputs, offset);
		}
		return outputs;
	}

	/**
	 * Fills layer from values using the weights from offset on; returns the next offset.
	 */
	private int computeLayer(double[] values, double[] layer, int offset) {
		for (int node=0; node<layer.length; node++) {
			double sum = 0;
			for (double value : values)
				sum += weights[offset++] * value;
			sum += weights[offset++];
			layer[node] = activate(sum);
		}
		return offset;
	}

	private double activate(double x) {
		switch (activationType) {
		case SIGMOID:
			return 1 / (1 + Math.exp(-x));
		case CLIPPED_LINEAR_01:
			return Math.max(0, Math.min(1, x));
		default:
			return Math.tanh(x);
		}
	}
}
