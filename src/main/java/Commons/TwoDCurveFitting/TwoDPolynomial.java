package Commons.TwoDCurveFitting;

import fntd.display.FNTDprogress;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;

public class TwoDPolynomial {
	
	private double[] x;
	private double[] y;
	private double[] data;
	private int degree;
	private double[] newStart;
	private int[] optim_param;
	private LeastSquaresProblem lsp;
	
	// Initiate
	public TwoDPolynomial ( double[] x, double[] y, double[] data, int degree, double newStart[], int[] optim_param ) {
		this.x = x;
		this.y = y;
		this.data = data;
		this.degree = degree;
		this.newStart = newStart;
		if (newStart.length != (degree + 1) * (degree + 1) ) FNTDprogress.error("Start value array does not match degree!");
		this.optim_param = optim_param;
		buildlsb();
	}
	
	// Set up the lsb
	private void buildlsb ( ) {
		
		// Create the builder
		LeastSquaresBuilder lsb = new LeastSquaresBuilder();
		
		// Get an instance of the polynomial class
        TwoDPolynomialFunction tdpf = new TwoDPolynomialFunction(x, y, degree);
        lsb.model(tdpf.retMVF(), tdpf.retMMF());
        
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
