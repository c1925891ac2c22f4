/*
 * Scales each track's mean intensity by a factor that depends on its polar angle theta. The factor
 * is also stored in its own column so the correction can be traced. The work runs in the
 * constructor, so getCorrectedResults returns the modified TrackResults.
 */
package fntd.corrections;

import Commons.ArrayCalc;

import fntd.options.FNTDoptions;
import fntd.tracking.TrackResults;

import java.util.Arrays;

public class AngularDependencyCorrector
{
    TrackResults dfTracks;
    FNTDoptions fo;

    public AngularDependencyCorrector(TrackResults dfTracks, FNTDoptions fo)
    {
      this.dfTracks = dfTracks; 
      this.fo = fo;
      doCorrection();
    }
 
    public TrackResults getCorrectedResults() { return dfTracks; }
    
  
    
    private void doCorrection()
    {
        // correction factor
        double[] corrFactor = new double[dfTracks.getNTracks()];
        // Starts every factor at 1, so "none", or any name without a case, leaves intensities
        // unchanged.
        Arrays.fill(corrFactor, 0, corrFactor.length, 1.0);
        
      switch (fo.correctionOptions.correctionAngular.toLowerCase())
      {
          case "bartz2014":
          case "hyperbola":
              double[] theta_deg  = dfTracks.getColumn(TrackResults.THETA_DEG);
              // The "Bartz2014" option fixes the weight at 3.5; the "hyperbola" option takes the
              // weight from the options.
              double weighting    = (
                              fo.correctionOptions.correctionAngular.equalsIgnoreCase("Bartz2014") 
                              ? 3.5
                              : fo.correctionOptions.angularCorrFactor);
              for (int i=0; i< corrFactor.length; i++)
              {
                    double e1 = Math.cos(theta_deg[i]*Math.PI/180);
                    double e2 = Math.sin(theta_deg[i]*Math.PI/180);
                    
                    // The factor is 1/sqrt(cos²θ + w·sin²θ). At θ = 0 it is 1; with w = 3.5, θ =
                    // 60° gives 1/sqrt(0.25 + 2.625) ≈ 0.590, and θ = 90° gives ≈ 0.535.
                    corrFactor[i] = 1 / Math.sqrt((e1*e1) + weighting*(e2*e2));
              }
              break; 
              
          case "none": break;
      }

        double[] intensity = dfTracks.getColumn(TrackResults.MEAN_INT);
        // The product is written back into the intensity array and then stored in MEAN_INT.
        ArrayCalc.multArrays(intensity, corrFactor, intensity);
        dfTracks.setColumn(intensity, TrackResults.MEAN_INT);
        dfTracks.setColumn(corrFactor, TrackResults.ANGULAR_CORR_FACTOR);
    }
}
