package Commons.TwoDCurveFitting;

import java.util.Arrays;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;

/**
 * Two-dimensional Gaussian plus constant offset, parameters {volume, x0, y0, sx, sy, offset}; see
 * TwoDGaussianFunction.
 */
public class TwoDGaussianOffsetFunction extends TwoDGaussianFunction {

	public TwoDGaussianOffsetFunction ( double[] x, double[] y ) {
		super(x, y);
	}

	@Override
	public MultivariateVectorFunction retMVF () {
		return new MultivariateVectorFunction() {
			@Override
			public double[] value(double[] v) throws IllegalArgumentException {
				double[] values = new double[x.length];
				for (int i = 0; i < x.length; i++) {
					values[i] = compute( x[i], y[i], v ) + v[5];
				}
				return values;
			}
		};
	}

	@Override
	public MultivariateMatrixFunction retMMF () {
		return new MultivariateMatrixFunction() {
			@Override
			public double[][] value(double[] v) throws IllegalArgumentException {
				double[][] jacobian = new double[x.length][];
				for (int i = 0; i < x.length; i++) {
					jacobian[i] = Arrays.copyOf( gradient( x[i], y[i], v ), 6 );
					jacobian[i][5] = 1;
				}
				return jacobian;
			}
		};
	}
}
