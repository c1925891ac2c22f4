/*
 * Three independent single-pass reductions over a double array.
 */
package Commons;

/**
 * Maximum, minimum and mean of a double array.
 */
public class Arrays {

	public static double getMaxValue(double[] array) {
		// An empty array leaves the start value: negative infinity here, positive infinity for the
		// minimum.
		double max = Double.NEGATIVE_INFINITY;
		for (double value : array) max = Math.max(max, value);
		return max;
	}

	public static double getMinValue(double[] array) {
		double min = Double.POSITIVE_INFINITY;
		for (double value : array) min = Math.min(min, value);
		return min;
	}

	public static double getMeanValue(double[] array) {
		double sum = 0;
		for (double value : array) sum += value;
		// An empty array gives 0/0, which is NaN.
		return sum / array.length;
	}
}
