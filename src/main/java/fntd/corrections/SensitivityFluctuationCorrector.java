/*
 * Corrects track mean intensities for sensitivity changes across a sample that was imaged as a
 * square grid of tiles. Frame numbers are mapped to tile columns and rows, which turns each
 * track's in-frame position into an absolute position. One third-degree 2D polynomial of intensity
 * is fitted over those absolute positions, and each intensity is divided by its prediction
 * relative to the mean prediction. The absolute positions and the factor are stored as columns.
 * The constructor does all the work, and the getter returns the same, modified TrackResults.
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

public class SensitivityFluctuationCorrector
{
    TrackResults dfTracks;
    FNTDoptions fo;

    public SensitivityFluctuationCorrector(TrackResults dfTracks, FNTDoptions fo) throws IOException
    {
      this.dfTracks = dfTracks; 
      this.fo = fo;
      doCorrection();
    }
 
    public TrackResults getCorrectedResults() { return dfTracks; }
    
  
    
    private void doCorrection() throws IOException
    {
              
      switch (fo.correctionOptions.correctionFluctuation.toLowerCase())
      {
          case "bartz2014":
              Bartz2014sensCorrection();
              break;

          // "none" still writes a column of ones, so SENSFLUC_CORR_FACTOR exists whichever known
          // method is chosen.
          case "none":
              // nothing to do, fill up with ones
              double[] corrFactor = new double[dfTracks.getNTracks()];
              Arrays.fill(corrFactor, 0, corrFactor.length, 1.0);
              dfTracks.setColumn(corrFactor, TrackResults.SENSFLUC_CORR_FACTOR);
              break;
              
          default:
              // Unknown method names are reported through FNTDprogress.error and leave the factor
              // column unwritten.
              FNTDprogress.error("Sensitivity fluctuation method chosen is not yet implemented. Exiting...");
      }
    }
    
    
    private void Bartz2014sensCorrection() throws IOException
    {
 
        double[] meanX  = dfTracks.getColumn(TrackResults.X_MEAN_PX);
        double[] meanY  = dfTracks.getColumn(TrackResults.Y_MEAN_PX);
        double[] frameNo= dfTracks.getColumn(TrackResults.FRAME_NO);
        
        // The highest frame number is taken as the tile count, and the grid is assumed square: 9
        // frames give 3 × 3 tiles.
        double nFrames = Commons.Arrays.getMaxValue(frameNo);
        double nFramesX = Math.sqrt(nFrames);
        double nFramesY = nFramesX;
        
        double[] frameNoX           = new double[frameNo.length];
        double[] frameNoY           = new double[frameNo.length];
        double[] absX               = new double[frameNo.length];
        double[] absY               = new double[frameNo.length];
        
        
        // With a single frame, sqrt(1) = 1 fails this test, and positions remain relative to the
        // frame.
        if( (nFramesX > 1) || (nFramesY > 1) ) 
        {
            // Tiling through sample using square tile arrangement
            for (int i=0; i<frameNo.length;i++)
            {
                // assuming both x and y are equal
                frameNoY[i] = Math.ceil(frameNo[i]/nFramesX) ;
                // This mapping assumes 1-based frame numbers. With 3 tiles per row, frame 5 gives
                // row ceil(5/3) = 2 and column 5 − 1·3 = 2.
                frameNoX[i] = frameNo[i]-(frameNoY[i] - 1)*nFramesX;

                // Each tile is offset by dimensions[0] times its zero-based column, or its row for
                // Y. The same first dimension serves as the tile pitch in both directions.
                absX[i] = fo.sampleOptions.dimensions[0]*(frameNoX[i] - 1) + meanX[i];
                absY[i] = fo.sampleOptions.dimensions[0]*(frameNoY[i] - 1) + meanY[i];
            }
        }
        else
        {
            for (int i=0; i<frameNo.length;i++)
            {
                frameNoY[i]=1;
                frameNoX[i]=1;

                absX[i]=meanX[i];
                absY[i]=meanY[i];
            }
        }
        // The absolute positions are stored so the coordinates used for the fit can be traced.
        dfTracks.setColumn(absX,TrackResults.SENSFLUC_X_MEAN_ABS_PX);
        dfTracks.setColumn(absY,TrackResults.SENSFLUC_Y_MEAN_ABS_PX);
        double[] meanIntensities    = dfTracks.getColumn(TrackResults.MEAN_INT);
        WelfordAlgorithm wa         = new WelfordAlgorithm(meanIntensities);
        double meanI    = wa.getMean();
        double sdI      = wa.getSD();
        double intWidthFactor = 2;        
        
        // As in the FOV correction, only tracks within mean ± 2 SD of the mean intensity take part
        // in the fit.
        ArrayList idx=new ArrayList();
        for (int i=0; i<dfTracks.getNTracks();i++)
            {
                if ( meanIntensities[i]>=(meanI-(intWidthFactor*sdI))
                     && meanIntensities[i]<=(meanI+(intWidthFactor*sdI))
                  )
                idx.add(i);
            }

        int[] indices   = new int[idx.size()];
        for (int i=0; i<idx.size(); i++)
            indices[i]=(int) idx.get(i);

        // The sixteen starting coefficients for the degree-3 polynomial are all 1.
        double[] start = {1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1};
        double[] optimalValues=null;
        TwoDPolynomial tdp=new TwoDPolynomial(ArrayIndexing.getSubArray(absX, indices), 
                          ArrayIndexing.getSubArray(absY, indices), 
                          ArrayIndexing.getSubArray(meanIntensities, indices), 3, 
                          start, new int[]{100,1000});

        try
        {
            LeastSquaresOptimizer.Optimum opt=tdp.doFit();
            optimalValues=opt.getPoint().toArray();
        }
        catch (Exception e) { throw new IOException("Fit for the sensitivity fluctuation correction failed: " + e, e); }

        // The surface is evaluated at all tracks, so tracks left out of the fit are corrected too.
        TwoDPolynomialFunction tdpf=new TwoDPolynomialFunction(absX,absY,3);
        double[] predict=tdpf.retMVF().value(optimalValues);
        double meanPredict=Commons.Arrays.getMeanValue(predict);

        double[] corrFactor         = new double[predict.length];
        for (int i=0; i<predict.length;i++)
            {
                // This is a single pass, unlike the FOV correction. A track predicted at 90 when
                // the mean is 100 is scaled by about 1.11.
                corrFactor[i]= 1 / (predict[i]/meanPredict);
            }

        // The factor is stored before the multiplication, which writes only into meanIntensities
        // and leaves corrFactor as it was.
        dfTracks.setColumn(corrFactor, TrackResults.SENSFLUC_CORR_FACTOR);
        ArrayCalc.multArrays(corrFactor, meanIntensities, meanIntensities);
        dfTracks.setColumn(meanIntensities, TrackResults.MEAN_INT);
    }
}
