/*
 * Runs the FNTD analysis chain on one image. Preprocessing yields a net image and a background
 * image, and the net image is tracked and linked. Trackspot results are built from the original,
 * background and net images together with the tracks, then corrected for spherical aberration.
 * They are then aggregated into track results that pass through angular, sensitivity and
 * field-of-view corrections in turn. The constructor writes the image dimensions into the shared
 * options object, and the result getters return null until process has run.
 */
package fntd.workflow;

import fntd.FNTDexception;
import fntd.corrections.AngularDependencyCorrector;
import fntd.corrections.FOVnonUniformityCorrector;
import fntd.corrections.SensitivityFluctuationCorrector;
import fntd.corrections.SphericalAbberationCorrector;
import fntd.options.FNTDoptions;
import fntd.tracking.FNTDtracks;
import fntd.tracking.TrackResults;
import fntd.tracking.TrackspotResults;
import fntd.workflow.process.ImagePreProcessor;
import fntd.workflow.process.TrackAndLink;

import ij.ImagePlus;

import java.io.IOException;

public class FNTDworkflow
{
	ImagePlus img, bimg, nimg;
	FNTDtracks ft;
	FNTDoptions options;
	TrackspotResults dfTrackspots;
	TrackResults dfTracks;
	
	/**
	 * The options object is modified in place, so any other holder of the same FNTDoptions sees
	 * these dimensions too.
	 */
	public FNTDworkflow(ImagePlus img, FNTDoptions options) {
		this.img = img;
		this.options = options;
		this.options.setDimensions(img.getWidth(), img.getHeight(), img.getNSlices(), img.getNFrames(), img.getNChannels());
	}
	
	public FNTDoptions getOptions() {
		return options;
	}

	public ImagePlus getOriginalImage() {
		return img;
	}
	
	public ImagePlus getResultingImage() {
		return nimg;
	}
	
	public ImagePlus getBackgroundImage() {
		return bimg;
	}
	
	public FNTDtracks getResultingTracks() {
		return ft;
	}
	
	public TrackspotResults getTrackspotResults() {
		return dfTrackspots;
	}

	public TrackResults getTrackResults() {
		return dfTracks;
	}
	
	/**
	 * Each step consumes the previous step's output, so the order matters: track results can only
	 * be built after the spherical aberration correction, and each corrector replaces dfTracks
	 * with its corrected copy.
	 */
	public void process() throws FNTDexception, IOException, InterruptedException {
		
		ImagePreProcessor ipp = new ImagePreProcessor(img, options);
		nimg = ipp.getProcessedNetImage();
		bimg = ipp.getBackgroundImage();
		
		ft = TrackAndLink.getResult(nimg, options);

		dfTrackspots = new TrackspotResults(img, bimg, nimg, ft, options);

		SphericalAbberationCorrector sac = new SphericalAbberationCorrector(dfTrackspots, options);
		dfTrackspots = sac.getCorrectedResults();
		
		dfTracks = new TrackResults(dfTrackspots, options);

		AngularDependencyCorrector adc = new AngularDependencyCorrector(dfTracks, options);
		dfTracks = adc.getCorrectedResults();
		
		SensitivityFluctuationCorrector sfc = new SensitivityFluctuationCorrector(dfTracks, options);
		dfTracks = sfc.getCorrectedResults();
		
		FOVnonUniformityCorrector fnc = new FOVnonUniformityCorrector(dfTracks, options);
		dfTracks = fnc.getCorrectedResults();	
	}
	
	/**
	 * Once the dialog returns, the original, background and net images are closed, so ImagePlus
	 * references taken earlier from the getters refer to closed images.
	 */
	public void processInteractively() throws FNTDexception {
		ProcessDialog mainDialog = new ProcessDialog("FNTD Processing Main Dialog", this);
		mainDialog.showDialog();
		if (img != null) img.close();
		if (bimg != null) bimg.close();
		if (nimg != null) nimg.close();
		if (mainDialog.avgImg != null) mainDialog.avgImg.close();
		mainDialog.tracksResults = null;
	}

}
