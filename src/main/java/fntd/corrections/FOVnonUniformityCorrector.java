/*
 * Removes slow intensity changes across the field of view from the track mean intensities. The
 * method fits a second-degree 2D polynomial of intensity over track position, then divides each
 * intensity by its prediction relative to the mean prediction. The fit and rescaling are repeated
 * a fixed number of times, each time on the already corrected intensities. The combined factor is
 * kept in FOV_CORR_FACTOR. The constructor does all the work, and the getter returns the same,
 * modified TrackResults.
 */
package fntd.corrections;

import Commons.ArrayCalc;
import Commons.ArrayIndexing;
import Commons.TwoDCurveFitting.TwoDPolynomial;
import Commons.TwoDCurveFitting.TwoDPolynomialFunction;
import Commons.WelfordAlgorithm;

import fntd.display.FNTDprogress;
import fntd.options.FNTDoptions;
import fntd.tracking.TrackResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;

public class FOVnonUniformityCorrector
{
    TrackResults dfTracks;
    FNTDoptions fo;

    public FOVnonUniformityCorrector(TrackResults dfTracks, FNTDoptions fo) throws IOException
    {
      this.dfTracks = dfTracks; 
      this.fo = fo;
      doCorrection();
    }
 
    public TrackResults getCorrectedResults() { return dfTracks; }
    
  
    
    private void doCorrection() throws IOException
    {
        // correction factor
        double[] corrFactor = new double[dfTracks.getNTracks()];
        Arrays.fill(corrFactor, 0, corrFactor.length, 1.0);
        // The factor column starts at ones, so "none" leaves it neutral and each Bartz2014
        // iteration can multiply its own factor into it.
        dfTracks.setColumn(corrFactor, TrackResults.FOV_CORR_FACTOR);
                
      switch (fo.correctionOptions.correctionFOVuniform.toLowerCase())
      {
          case "bartz2014":
              Bartz2014FOVCorrection();
              break;

          case "none":
              // nothing to do
              break;
              
          default:
              // Unknown method names are reported through FNTDprogress.error and change nothing
              // here.
              FNTDprogress.error("FOV non-uniformity method chosen is not yet implemented. Exiting...");
      }
    }
    
    
    private void Bartz2014FOVCorrection() throws IOException
    {
 
        double[] meanX  = dfTracks.getColumn(TrackResults.X_MEAN_PX);
        double[] meanY  = dfTracks.getColumn(TrackResults.Y_MEAN_PX);
        
        // Five passes. Each pass refits on intensities that the previous pass has already
        // corrected, so the stored factor is the product of five per-pass factors.
        int FOViterations=5;
          // iterative fit to intensities
        for (int nIter=0; nIter<FOViterations; nIter++)
        {
            double[] meanIntensities    = dfTracks.getColumn(TrackResults.MEAN_INT);
            WelfordAlgorithm wa         = new WelfordAlgorithm(meanIntensities);
            double meanI    = wa.getMean();
            double sdI      = wa.getSD();
            double intWidthFactor = 2;        
            
                ArrayList idx=new ArrayList();
                for (int i=0; i<dfTracks.getNTracks();i++)
                    {
                        // Only tracks within mean ± 2 SD are used for the fit, which keeps extreme
                        // intensities from pulling the surface. With a mean of 1000 and an SD of
                        // 100, that means 800 to 1200 inclusive.
                        if ( meanIntensities[i]>=(meanI-(intWidthFactor*sdI))
                             && meanIntensities[i]<=(meanI+(intWidthFactor*sdI))
                          )
                        idx.add(i);
                    }

                int[] indices   = new int[idx.size()];
                for (int i=0; i<idx.size(); i++)
                    indices[i]=(int) idx.get(i);

                // The nine starting coefficients for the degree-2 polynomial are all 1.
                double[] start = {1,1,1,1,1,1,1,1,1};
                double[] optimalValues=null;
                TwoDPolynomial tdp=new TwoDPolynomial(ArrayIndexing.getSubArray(meanX, indices), 
                                  ArrayIndexing.getSubArray(meanY, indices), 
                                  ArrayIndexing.getSubArray(meanIntensities, indices), 2, 
                                  start, new int[]{100,1000});

                try
                {
                    LeastSquaresOptimizer.Optimum opt=tdp.doFit();
                    optimalValues=opt.getPoint().toArray();
                }
                catch (Exception e) { throw new IOException("Fit for the FOV non-uniformity correction failed: " + e, e); }


                // The fitted surface is evaluated at every track, not only at the tracks used for
                // the fit, so every track gets a factor.
                TwoDPolynomialFunction tdpf=new TwoDPolynomialFunction(meanX,meanY,2);
                double[] predict=tdpf.retMVF().value(optimalValues);
                double meanPredict=Commons.Arrays.getMeanValue(predict);
                
                double[] corrFactor         = new double[predict.length];
                for (int i=0; i<predict.length;i++)
                    {
                        // The factor is meanPredict / predict. A track predicted at 110 when the
                        // mean prediction is 100 is scaled by about 0.909.
                        corrFactor[i]= 1 / (predict[i]/meanPredict);
                    }

                ArrayCalc.multArrays(corrFactor, meanIntensities, meanIntensities);
                dfTracks.setColumn(meanIntensities, TrackResults.MEAN_INT);
                
                double[] preCorrFactor = dfTracks.getColumn(TrackResults.FOV_CORR_FACTOR);
                // The factor from earlier passes is multiplied into this pass's factor, so the
                // column holds the running product.
                ArrayCalc.multArrays(preCorrFactor, corrFactor, corrFactor); 
                dfTracks.setColumn(corrFactor, TrackResults.FOV_CORR_FACTOR);
        }
    }
}
