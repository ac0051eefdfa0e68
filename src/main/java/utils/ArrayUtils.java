package utils;

/**
 * Conversions between double arrays and space-separated strings.
 */
public class ArrayUtils {

	/**
	 * Parses whitespace-separated numbers: "0 90" gives {0, 90}.
	 */
	public static double[] parse(String value) {
		String[] tokens = value.trim().split("\\s+");
		double[] array = new double[tokens.length];
		for (int i=0; i<tokens.length; i++)
			array[i] = Double.parseDouble(tokens[i]);
		return array;
	}

	public static String toString(double[] array) {
		return toString(array, "%f");
	}

	/**
	 * Formats each value with format and joins them with single spaces; null gives "null".
	 */
	public static String toString(double[] array, String format) {
		if (array == null)
			return "null";

		StringBuilder builder = new StringBuilder();
		for (int i=0; i<array.length; i++) {
			if (i > 0)
				builder.append(' ');
			builder.append(String.format(format, array[i]));
		}
		return builder.toString();
	}
}
