/*
 * Scales trackspot amplitudes slice by slice so that every slice matches the level of one
 * reference slice. The constructor runs the correction at once and writes into the given
 * TrackspotResults, and getCorrectedResults hands back that same object. The Bartz method makes
 * three passes over the amplitude column. The first finds a mean and SD for each slice, the second
 * finds a mean restricted to a band around that mean, and the third scales each slice to the band
 * mean of the reference slice.
 */
package fntd.corrections;

import Commons.WelfordAlgorithm;

import fntd.display.FNTDprogress;
import fntd.options.FNTDoptions;
import fntd.tracking.TrackspotResults;

import java.util.ArrayList;

public class SphericalAbberationCorrector {

	TrackspotResults dfTrackspots;
	FNTDoptions fo;

	/**
	 * The correction runs inside the constructor, so a newly built instance already holds
	 * corrected data.
	 */
	public SphericalAbberationCorrector(TrackspotResults dfTrackspots, FNTDoptions fo) {
		this.dfTrackspots = dfTrackspots;
		this.fo = fo;
		doCorrection();
	}

	public TrackspotResults getCorrectedResults() {
		return dfTrackspots;
	}

	private void doCorrection() {
		// The option is matched case-insensitively. Any value other than none or bartz2014 reports
		// an error, which ends the program when ImageJ is not running and otherwise leaves the
		// amplitudes unchanged.
		switch(fo.correctionOptions.correctionSpherAbb.toLowerCase()) {
		case "none":
			break;
		case "bartz2014":
			BartzCorrector(TrackspotResults.AMPLITUDE);
			break;
		case "frame-wise tracks":
		case "frame-wise total":
		case "sample-wise tracks":
		case "sample-wise total":
		default:
			FNTDprogress.error("Chosen correction for spherical abberation not yet implemented. Exiting.");
		}
	}
	
	private void BartzCorrector(int colIndex) {
		int nChannels = dfTrackspots.getNChannels();
		int nFrames = dfTrackspots.getNFrames();
		int nSlices = dfTrackspots.getNSlices();
		// Slice loops use a zero-based k, while stored slices are addressed as k+firstSliceNo-1,
		// so k=0 reaches the first slice number held in the results.
		int firstSliceNo = dfTrackspots.getFirstSliceNo();

		double[] meanAmp = new double[nSlices];
		double[] sdAmp = new double[nSlices];
		
		// first iteration to determine mean+sd for each slice
		for(int k = 0; k < nSlices; k++) {
			ArrayList<Double> allIntensitiesForSlice = new ArrayList<Double>();
			for(int i = 0; i < nChannels; i++) {
				for(int j = 0; j < nFrames; j++) {
					double[] amplitude = dfTrackspots.getColumnForChannelFrameSlice(colIndex, i, j, k+firstSliceNo-1);
					for(int l = 0; l < amplitude.length; l++) allIntensitiesForSlice.add( amplitude[l] );						
				}
			}

		double[] intensities = new double[allIntensitiesForSlice.size()];
		for(int i = 0; i < intensities.length; i++)	intensities[i] = allIntensitiesForSlice.get(i).doubleValue(); 
		// Mean and SD are taken over every trackspot of the slice, across all channels and frames.
		WelfordAlgorithm wa = new WelfordAlgorithm( intensities );
		
		sdAmp[k] = wa.getSD();
		meanAmp[k] = wa.getMean();
		}
	
		// second iteration to determine mean intensity (corrMeanAmp) for each slice
		double[] corrMeanAmp = new double[nSlices];
		// Only amplitudes within mean ± 2 SD count. For a mean of 100 and an SD of 10 the band is
		// 80 to 120, so a spot of 130 is ignored here but still scaled in the third pass.
		double intWidthFactor = 2.0;
	
		for(int k = 0; k < nSlices; k++) {
			double n = 0;
			corrMeanAmp[k] = 0;
			for(int i = 0; i < nChannels; i++) {
				for(int j = 0; j < nFrames; j++) {
					double[] amplitude = dfTrackspots.getColumnForChannelFrameSlice(colIndex, i, j, k+firstSliceNo-1);
					for(int l = 0; l < amplitude.length; l++) {
						if ( amplitude[l] >= (meanAmp[k] - intWidthFactor*sdAmp[k]) 
						     && amplitude[l] <= (meanAmp[k] + intWidthFactor*sdAmp[k])  ) {
							corrMeanAmp[k] += amplitude[l];
							n++;
					    }
					}
				}
			}
		// a slice with no trackspot in the band (a single one has no sd) keeps the mean of its trackspots
		corrMeanAmp[k] = n > 0 ? corrMeanAmp[k] / n : meanAmp[k];
		}


		// third iteration to normalize amplitude according to corrMeanAmp
		int refSlice = fo.processingOptions.removeFirstSlice ? fo.correctionOptions.referenceSlice-1 :  fo.correctionOptions.referenceSlice;

		// The reference option is one-based and is lowered by one when the first slice is removed,
		// so a reference of 3 then reads corrMeanAmp[1]. A result of 0 would point before the kept
		// slices, hence index 0 is used instead.
		if (refSlice == 0) {
			System.out.println("WARNING: You selected to the first slice as reference slice and to remove it at the same time!");
			System.out.println("         Shifting reference to slice 2.");
			refSlice = 1;
		}
		double normAmp = corrMeanAmp[refSlice-1];
		if (Double.isNaN(normAmp)) {
			System.out.println("WARNING: The reference slice holds no trackspots, amplitudes are not corrected.");
			return;
		}

		for(int k = 0; k < nSlices; k++) {
			double[] amplitude = dfTrackspots.getColumnForSlice(colIndex, k + firstSliceNo - 1);
			// Dividing by corrMeanAmp[k]/normAmp brings each slice to the reference level. With
			// normAmp 200 and a slice band mean of 100 the ratio is 0.5, so an amplitude of 150
			// becomes 300. The reference slice itself is left unchanged.
			for(int i = 0; i < amplitude.length; i++) amplitude[i] /= (corrMeanAmp[k]/normAmp);

			// The scaled values are written back into the results under the same slice number.
			dfTrackspots.setColumnForSlice(colIndex, k + firstSliceNo - 1, amplitude);
		}

		// results were directly written into dfTrackspots
	}
	
	
}
