/*
 * Detects trackspots in every channel, frame and slice plane of an image and links them into
 * tracks. The constructor runs detection and then linking, and both work on the same FNTDtracks
 * field that getResult returns; the static getResult does both in one call. Detection runs one
 * TrackUnit per plane on a thread pool and waits on a shared latch. It then gathers the results in
 * the same channel, frame, slice order used to create the units. Linking numbers each spot as its
 * own track for single-slice data, or else links spots across slices per channel and frame,
 * optionally relinking afterwards.
 */
package fntd.workflow.process;

import fntd.FNTDexception;
import fntd.display.FNTDprogress;
import fntd.options.FNTDoptions;
import fntd.tracking.FNTDtrackSpot;
import fntd.tracking.FNTDtracks;
import fntd.tracking.KouwenbergLinker;

import ij.ImagePlus;
import ij.ImageStack;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mosaic.core.detection.FeaturePointDetector;
import mosaic.core.detection.MyFrame;

public class TrackAndLink {

	ImagePlus img;
	FNTDoptions options;
	FNTDtracks ft;

	public TrackAndLink(ImagePlus img, FNTDoptions options) throws FNTDexception, InterruptedException {
		this.img = img;
		this.options = options;
		// This empty instance is replaced inside track() by one built from the detected frames.
		ft = new FNTDtracks();

		track();
		link();
	}

	public FNTDtracks getResult() {
		return ft;
	}

	public static FNTDtracks getResult(ImagePlus img, FNTDoptions options) throws FNTDexception, InterruptedException {
		TrackAndLink tl = new TrackAndLink(img, options);
		return tl.getResult();
	}

	/**
	 * Detects the trackspots of every slice in parallel, one task per slice.
	 * 
	 * @throws InterruptedException
	 */
	private void track() throws InterruptedException {
		int nFrames = img.getNFrames();
		int nChannels = img.getNChannels();
		int nSlices = img.getNSlices();
		int totalSlices = nFrames * nChannels * nSlices;

		FNTDprogress.startMessage("Finding trackspots...");
		
		// The pool gets one thread per plane and the latch counts every plane, for example 2
		// channels x 3 frames x 4 slices = 24, so await returns only after each unit has counted
		// down.
		ExecutorService exec = Executors.newFixedThreadPool(totalSlices);
		final CountDownLatch latch = new CountDownLatch(totalSlices);
		TrackUnit[] runnables = new TrackUnit[totalSlices];

		// Units are created in channel, frame, slice order, and the gather loop below walks the
		// same order, so runnables[rIndex] lands back in its own myFrames cell.
		int rIndex = 0;
		for (int i = 0; i < nChannels; i++) {
			for (int j = 0; j < nFrames; j++) {
				for (int k = 0; k < nSlices; k++) {
					runnables[rIndex++] = new TrackUnit(i, j, k, img, options);
				}

			}
		}

		FNTDprogress fp = new FNTDprogress();
		// The progress thread is handed the same latch and total, so it can report completion as
		// units count down.
		fp.startProgressThread(latch, totalSlices);

		for (TrackUnit unit : runnables) {
			unit.setLatch(latch);
			exec.execute(unit);
		}
		latch.await();
		exec.shutdown();
		
		fp.stopProgressThread();

		MyFrame[][][] myFrames = new MyFrame[nChannels][nFrames][nSlices];

		rIndex = 0;
		for (int i = 0; i < nChannels; i++) {
			for (int j = 0; j < nFrames; j++) {
				for (int k = 0; k < nSlices; k++) {
					myFrames[i][j][k] = runnables[rIndex++].getResultingTracks();
				}
			}
		}
		ft = new FNTDtracks(myFrames, options);
		ft.updateTracks();
		FNTDprogress.finishMessage("Trackspots found: " + ft.getTotalNumberOfParticles(), true);
	}

	/**
	 * A unit captures its plane's processor in the constructor, on the calling thread, because
	 * setPosition changes the shared image's current position; run only reads the captured
	 * single-plane stack.
	 */
	public class TrackUnit implements Runnable {

		private int sliceNo, channelNo, frameNo;
		private CountDownLatch latch;
		private ImageStack curSlice;
		private FNTDoptions fo;
		private MyFrame resultingFrame;

		public TrackUnit(int channelNo, int frameNo, int sliceNo, ImagePlus theImage,
				FNTDoptions fo) {
			this.channelNo = channelNo;
			this.frameNo = frameNo;
			this.sliceNo = frameNo;
			this.fo = fo;

			// ImagePlus positions are 1-based while the loop indices are 0-based.
			theImage.setPosition(channelNo + 1, sliceNo + 1, frameNo + 1);
			curSlice = new ImageStack(theImage.getWidth(), theImage.getHeight());

			curSlice.addSlice(theImage.getProcessor());

		}
		
		public MyFrame getResultingTracks() {
			return resultingFrame;
		}

		public void setLatch(CountDownLatch latch) {
			this.latch = latch;
		}

		@Override
		public void run() {
			float imageMin = (float) curSlice.getProcessor(1).getMin();
			float imageMax = (float) curSlice.getProcessor(1).getMax();

			FeaturePointDetector fpd = new FeaturePointDetector(imageMax, imageMin);
			
			// In absolute mode the threshold is divided by the plane's maximum, for example 500
			// with a maximum of 2000 gives 0.25. Otherwise the threshold is read as a percentage,
			// so 5 becomes 0.05.
			if (fo.trackerOptions.absoluteThreshold)
				fpd.setDetectionParameters((float) fo.trackerOptions.cut, 0f, fo.trackerOptions.rad, (float) (fo.trackerOptions.threshold / imageMax), true);
			else
				fpd.setDetectionParameters((float) fo.trackerOptions.cut, (float) fo.trackerOptions.threshold / 100f, fo.trackerOptions.rad, 0f, false);
			 
			resultingFrame = new MyFrame(1);

			resultingFrame.setParticles(fpd.featurePointDetection(curSlice));
			// countDown comes after resultingFrame is set, and the latch ensures that a thread
			// returning from await sees that assignment.
			latch.countDown();
		}

	}

	private void link() {
		FNTDprogress.startMessage("Linking trackspots...");
		
		int nChannels = ft.getNChannels();
		int nFrames = ft.getNFrames();
		int nSlices = ft.getNSlices();
		int trackNo = 1; // trackNo is NOT 0-index based

		// With one slice there is nothing to link across, so spots are numbered consecutively
		// across all channels and frames, for example 3 spots in channel 0 and 2 in channel 1
		// become tracks 1 to 5.
		if (nSlices == 1) {
			System.out.println("\n Single slice data found - interpreting all trackspots as tracks.\n");
			for (int i=0; i<nChannels; i++) {
				for (int j=0; j<nFrames; j++) {
					for (int k=0; k<nSlices; k++) {
						for (FNTDtrackSpot trackSpot : ft.trackspots[i][j][k]) {
							trackSpot.trackNo = trackNo++;
						}
					}
				}
			}
		} else {
			// The linker gets one frame's array of per-slice spot vectors at a time, so links only
			// ever join spots within a single channel and frame.
			for (Vector<FNTDtrackSpot>[][] channelSpots : ft.trackspots) {
				for (Vector<FNTDtrackSpot>[] frameSpots : channelSpots) {
					(new KouwenbergLinker()).linkParticles(frameSpots, options.linkerOptions);
				}
			}

			ft.updateTracks();

			FNTDprogress.finishMessage("Total tracks found: "+ft.getTotalNumberOfTracks(),false);

			if (options.linkerOptions.relink) {
				FNTDprogress.startMessage("Relinking tracks...");

				// The count is taken before relinking so the difference reports how many tracks
				// were merged, for example 120 before and 112 after reports 8.
				int old_length = ft.getNTracks();
				for (int i=0; i<nChannels; i++) {
					for (int j=0; j<nFrames; j++) {
					KouwenbergLinker.reLinkTrajectories(ft.toTracks(i,j),ft.trackspots[i][j],options.linkerOptions);
					}
				}
				ft.updateTracks();
				FNTDprogress.finishMessage("Tracks combined: "+(old_length - ft.getNTracks()),false);
			}
		}
	}
}
