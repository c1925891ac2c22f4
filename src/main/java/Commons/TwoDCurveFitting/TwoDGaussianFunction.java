/*
 * Builds the two functions that an Apache Commons Math least-squares fitter can take. retMVF maps
 * a parameter vector to the model value at every stored point. retMMF maps it to one gradient row
 * per point. Both walk the same x and y arrays, which are kept by reference, so values and
 * Jacobian rows share the point order. withOffset is fixed at construction and adds a sixth
 * parameter throughout.
 */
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
	// a sixth parameter, the offset, is added to the Gaussian
	final boolean withOffset;

	public TwoDGaussianFunction ( double[] x, double[] y ) {
		this(x, y, false);
	}

	TwoDGaussianFunction ( double[] x, double[] y, boolean withOffset ) {
		this.x = x;
		this.y = y;
		this.withOffset = withOffset;
		// The mismatch is reported, but the object is still built.
		if ( x.length != y.length ) FNTDprogress.error("Different array sizes for x and y --> will fail!");
	}

	// Value at one point
	double compute ( double x, double y, double[] v ) {
		double dx = x - v[1];
		double dy = y - v[2];
		return v[0] / (2 * Math.PI * v[3] * v[4]) * Math.exp(-dx * dx / (2 * v[3] * v[3]) - dy * dy / (2 * v[4] * v[4]))
				+ (withOffset ? v[5] : 0);
	}

	// Derivatives by volume, x0, y0, sx, sy (and offset) at one point
	double[] gradient ( double x, double y, double[] v ) {
		double dx = x - v[1];
		double dy = y - v[2];
		// g is the Gaussian term alone, with the offset taken off, because every derivative except
		// the offset's is g times a factor.
		double g = compute(x, y, v) - (withOffset ? v[5] : 0);
		double[] d = new double[withOffset ? 6 : 5];
		// g is linear in volume, so d/dvolume = g/volume. d[1] and d[2] come from the exponent.
		// d[3] and d[4] come from both the exponent and the 1/sx or 1/sy prefactor, hence the
		// -1/sx and -1/sy terms.
		d[0] = g / v[0];
		d[1] = g * dx / (v[3] * v[3]);
		d[2] = g * dy / (v[4] * v[4]);
		d[3] = g * (dx * dx / (v[3] * v[3] * v[3]) - 1 / v[3]);
		d[4] = g * (dy * dy / (v[4] * v[4] * v[4]) - 1 / v[4]);
		// The offset enters linearly, so its derivative is 1 at every point.
		if (withOffset) d[5] = 1;
		return d;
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
				// One row per point, 5 or 6 columns wide by the parameter count.
				double[][] jacobian = new double[x.length][];
				for (int i = 0; i < x.length; i++) {
					jacobian[i] = gradient( x[i], y[i], v );
				}
				return jacobian;
			}
		};
	}
}
