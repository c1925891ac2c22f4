package Commons;

/**
 * Mean and sample standard deviation of an array, by Welford's running update.
 */
public class WelfordAlgorithm {

	private double mean = 0;
	private double m2 = 0;
	private int n = 0;

	public WelfordAlgorithm(double[] values) {
		for (double value : values) {
			n++;
			double delta = value - mean;
			mean += delta / n;
			m2 += delta * (value - mean);
		}
	}

	public double getMean() {
		return n > 0 ? mean : Double.NaN;
	}

	public double getSD() {
		return n > 1 ? Math.sqrt(m2 / (n - 1)) : Double.NaN;
	}
}
