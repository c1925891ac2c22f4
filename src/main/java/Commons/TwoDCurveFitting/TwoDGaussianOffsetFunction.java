package Commons.TwoDCurveFitting;

/**
 * Two-dimensional Gaussian plus constant offset, parameters {volume, x0, y0, sx, sy, offset}; see
 * TwoDGaussianFunction.
 */
public class TwoDGaussianOffsetFunction extends TwoDGaussianFunction {

	public TwoDGaussianOffsetFunction ( double[] x, double[] y ) {
		super(x, y, true);
	}
}
