package Commons.TwoDCurveFitting;

import fntd.display.FNTDprogress;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;

/**
 * Two-dimensional Gaussian with parameters {volume, x0, y0, sx, sy}:
 * volume / (2*pi*sx*sy) * exp(-(x-x0)^2/(2*sx^2) - (y-y0)^2/(2*sy^2)), with its Jacobian.
 */
public class TwoDGaussianFunction {

	double[] x;
	double[] y;

	public TwoDGaussianFunction ( double[] x, double[] y ) {
		this.x = x;
		this.y = y;
		if ( x.length != y.length ) FNTDprogress.error("Different array sizes for x and y --> will fail!");
	}

	// Value of the Gaussian at point i
	static double compute ( double x, double y, double[] v ) {
		double dx = x - v[1];
		double dy = y - v[2];
		return v[0] / (2 * Math.PI * v[3] * v[4]) * Math.exp(-dx * dx / (2 * v[3] * v[3]) - dy * dy / (2 * v[4] * v[4]));
	}

	// Derivatives by volume, x0, y0, sx and sy
	static double[] gradient ( double x, double y, double[] v ) {
		double g = compute(x, y, v);
		double dx = x - v[1];
		double dy = y - v[2];
		return new double[] {
				g / v[0],
				g * dx / (v[3] * v[3]),
				g * dy / (v[4] * v[4]),
				g * (dx * dx / (v[3] * v[3] * v[3]) - 1 / v[3]),
				g * (dy * dy / (v[4] * v[4] * v[4]) - 1 / v[4]) };
	}

	public MultivariateVectorFunction retMVF () {
		return new MultivariateVectorFunction() {
			@Override
			public double[] value(double[] v) throws IllegalArgumentException {
				double[] values = new double[x.length];
				for (int i = 0; i < x.length; i++) {
					values[i] = compute( x[i], y[i], v );
				}
				return values;
			}
		};
	}

	public MultivariateMatrixFunction retMMF () {
		return new MultivariateMatrixFunction() {
			@Override
			public double[][] value(double[] v) throws IllegalArgumentException {
				double[][] jacobian = new double[x.length][];
				for (int i = 0; i < x.length; i++) {
					jacobian[i] = gradient( x[i], y[i], v );
				}
				return jacobian;
			}
		};
	}
}
