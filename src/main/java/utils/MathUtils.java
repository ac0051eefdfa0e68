package utils;

/**
 * Distance and angle helpers used by the simulator. Angles are in radians.
 */
public class MathUtils {

	public static double squaredEuclideanDistance(double x1, double y1, double x2, double y2) {
		double dX = x2 - x1;
		double dY = y2 - y1;
		return dX*dX + dY*dY;
	}

	/**
	 * Wraps an angle into [0, 2π).
	 */
	public static double to360(double angle) {
		double wrapped = angle % (2*Math.PI);
		if (wrapped < 0)
			wrapped += 2*Math.PI;
		// a tiny negative remainder can round up to 2π itself
		return (wrapped >= 2*Math.PI) ? 0 : wrapped;
	}

	/**
	 * Returns a - b wrapped into [-π, π].
	 */
	public static double signedAngleDifference(double a, double b) {
		double difference = to360(a - b);
		if (difference > Math.PI)
			difference -= 2*Math.PI;
		return difference;
	}
}
