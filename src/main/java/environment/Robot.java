package environment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import environment.shapes.Circle;
import neural.NeuralNetwork;
import utils.RandUtils;

/**
 * A wheeled robot: its body, heading, neural controller and the features the simulator records.
 */
public class Robot implements Serializable {

	public Circle circle;
	/**
	 * Heading, in radians.
	 */
	private double theta;
	private boolean shutdown;
	private double distanceToTarget;
	private ArrayList<Double> viabilityFeatures;
	private ArrayList<Double> mapElitesFeatures;
	private NeuralNetwork neuralNetwork;

	public Robot(Environment environment, int radius, double x, double y) {
		circle = new Circle(environment, x, y, radius);
	}

	/**
	 * Heading 0, not shut down, distance 0 and no features.
	 */
	public void initializeFields() {
		theta = 0;
		shutdown = false;
		distanceToTarget = 0;
		viabilityFeatures = new ArrayList<Double>();
		mapElitesFeatures = new ArrayList<Double>();
	}

	/**
	 * As initializeFields(), with the heading drawn uniformly in [0, 2π).
	 */
	public void initializeFields(RandUtils randUtils) {
		initializeFields();
		theta = randUtils.uniform(0, 2*Math.PI);
	}

	/**
	 * FFNN is the only network type, so networkType chooses nothing.
	 */
	public void initializeNeuralNetwork(NeuralNetwork.NetworkType networkType,
			NeuralNetwork.ActivationType activationType, int nrInputs, int nrHidden, int nrOutputs) {
		neuralNetwork = new NeuralNetwork(activationType, nrInputs, nrHidden, nrOutputs);
	}

	public NeuralNetwork getNeuralNetwork() {
		return neuralNetwork;
	}

	public double getTheta() {
		return theta;
	}

	public void setTheta(double theta) {
		this.theta = theta;
	}

	public boolean isShutdown() {
		return shutdown;
	}

	public void setShutdown(boolean shutdown) {
		this.shutdown = shutdown;
	}

	public double getDistanceToTarget() {
		return distanceToTarget;
	}

	public void setDistanceToTarget(double distanceToTarget) {
		this.distanceToTarget = distanceToTarget;
	}

	public void addViabilityFeatures(double feature) {
		viabilityFeatures.add(feature);
	}

	public ArrayList<Double> getViabilityFeatures() {
		return viabilityFeatures;
	}

	public ArrayList<Double> getMapElitesFeatures() {
		return mapElitesFeatures;
	}

	/**
	 * Zeroes the network's inputs and outputs.
	 */
	public void resetInputsOutputs() {
		Arrays.fill(neuralNetwork.getInputs(), 0);
		Arrays.fill(neuralNetwork.getOutputs(), 0);
	}
}
