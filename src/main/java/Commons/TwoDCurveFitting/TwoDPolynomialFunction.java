/*
 * Supplies the model and its Jacobian for a least-squares fit of a two-dimensional polynomial to
 * values at the points (x[i], y[i]). The function from retMVF takes a coefficient vector v of
 * length (degree + 1)^2 and returns, for each point, the sum of v[k] * x^ix * y^iy. The function
 * from retMMF returns the matching partial derivatives. Both read the same x, y and degree fields
 * and must share one coefficient layout, so getIndex and ixFromIndex/iyFromIndex have to stay
 * inverse to each other.
 */
package Commons.TwoDCurveFitting;

import fntd.display.FNTDprogress;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;

public class TwoDPolynomialFunction {
    
	double[] x;
	double[] y;
	int degree;
	
	// Constructor
	public TwoDPolynomialFunction ( double[] x, double[] y, int degree ) {
		this.x = x;
		this.y = y;
		this.degree = degree;
		
		// The loops below index y with x's indices, so y must be at least as long as x.
		if ( x.length != y.length ) FNTDprogress.error("Different array sizes for x and y --> will fail!");
		
	}
	
	// Multivariate vector function
    public MultivariateVectorFunction retMVF () {

        return new MultivariateVectorFunction() {

        	// Maps 2D index to 1D index based on degree
        	int getIndex ( int ix, int iy ) {        		
        		// Row-major layout with the x power varying fastest, e.g. degree 2, ix = 1, iy = 2
        		// gives 2 * 3 + 1 = 7.
        		return(iy * (degree + 1) + ix);        		
        	}
        	
        	// Compute value
        	double compute ( double x, double y, double[] v ) {
        		double value = 0;
        		for (int iy = 0; iy <= degree; iy++) {
        			for (int ix = 0; ix <= degree; ix++) {
        				// Math.pow(0, 0) is 1, so the constant term v[0] still counts at points
        				// with a zero coordinate.
        				value = value + v[getIndex(ix, iy)] * Math.pow(x, ix) * Math.pow(y, iy);
        			}
        		}
        		return(value);
        	}
        	
        	// The actual function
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
    
    // Multivariate matrix functions
    public MultivariateMatrixFunction retMMF () {

        return new MultivariateMatrixFunction() {

        	int iyFromIndex ( int index ) {
        		// Inverse of getIndex, e.g. degree 2, index 7 gives iy = 7 / 3 = 2 and ix = 7 % 3
        		// = 1.
        		return( index / ( degree + 1 ) );
        	}
        	int ixFromIndex ( int index ) {
        		return( index % ( degree + 1 ) ); // rest ... 
        	}
        	
            @Override
            public double[][] value(double[] point) throws IllegalArgumentException {
                return jacobian(point);
            }

            private double[][] jacobian(double[] v) {

                // One row per data point, one column per coefficient.
                double[][] jacobian = new double[x.length][(degree + 1) * (degree + 1)];

                for (int i = 0; i < jacobian.length; i++) {
                	for (int index = 0; index < jacobian[0].length; index++) {
                		int ix = ixFromIndex( index );
                		int iy = iyFromIndex( index );
                        // The model is linear in its coefficients, so the derivative with respect
                        // to v[index] is just the monomial x^ix * y^iy and v is never read.
                        jacobian[i][index] = Math.pow( x[i], ix ) * Math.pow( y[i], iy );
                    }
                }

                return jacobian;
            }
        };
    }
	
}
