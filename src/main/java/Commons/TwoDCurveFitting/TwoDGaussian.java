package Commons.TwoDCurveFitting;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;

public class TwoDGaussian {
	
	private double[] x;
	private double[] y;
	private double[] data;
	private double[] newStart;
	private int[] optim_param;
	private LeastSquaresProblem lsp;
	
	private boolean haveOffset;
	
	// Initiate
	public TwoDGaussian ( double[] x, double[] y, double[] data, double[] newStart, int[] optim_param, boolean haveOffset ) {
		this.x = x;
		this.y = y;
		this.data = data;
		this.newStart = newStart;
		this.optim_param = optim_param;
		this.haveOffset = haveOffset;
		buildlsb();
	}
	
	// Set up the lsb
	private void buildlsb ( ) {
		
		// Create the builder
		LeastSquaresBuilder lsb = new LeastSquaresBuilder();
		
		// Get an instance of the correct function class
        if ( haveOffset ) { 
			TwoDGaussianOffsetFunction tdgf = new TwoDGaussianOffsetFunction(x, y);
	        lsb.model(tdgf.retMVF(), tdgf.retMMF());
		} else {
			TwoDGaussianFunction tdgf = new TwoDGaussianFunction(x, y);
			lsb.model(tdgf.retMVF(), tdgf.retMMF());
		}
        
        // Set target
        lsb.target(data);
        
        // Set starting values
        lsb.start(newStart);
        
        // Maximal function evaluations
        lsb.maxEvaluations(optim_param[0]);
        
        // Set maximum number of iterations
        lsb.maxIterations(optim_param[1]);
        
        // Build
        lsp = lsb.build();
		
	}
	
	// Do the fitting
	public LeastSquaresOptimizer.Optimum doFit() {
		
		// Initialize Optimizer
        LevenbergMarquardtOptimizer lmo = new LevenbergMarquardtOptimizer();
		
		// Optimize
        return lmo.optimize(lsp);
		
	}
	
}
