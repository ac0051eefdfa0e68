package utils;

import java.io.Serializable;
import java.util.Random;

/**
 * Seeded random draws: one seed gives one sequence of draws.
 */
public class RandUtils implements Serializable {

	private Random random;

	public RandUtils(long seed) {
		random = new Random(seed);
	}

	/**
	 * Uniform draw in [min, max).
	 */
	public double uniform(double min, double max) {
		return min + (max - min) * random.nextDouble();
	}

	public double gaussian(double mean, double sd) {
		return mean + sd * random.nextGaussian();
	}
}
