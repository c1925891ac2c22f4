/*
 * Runs the full FNTDworkflow on synthetic stacks and checks its two result tables, one row per
 * trackspot and one per track. Most tests build the workflow on SAMPLE.image(), call process(),
 * then read the tables; each test changes processing or correction options to cover first-slice
 * removal, amplitude methods, input without spots, sparse slices and the sensitivity and FOV
 * correction factors. The last two tests drive ProcessDialog by clicking its buttons and answering
 * the modal dialogs it opens.
 */
package fntd.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fntd.Dialogs;
import fntd.SyntheticStack;
import fntd.options.FNTDoptions;
import fntd.tracking.TrackResults;
import fntd.tracking.TrackspotResults;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.YesNoCancelDialog;

import java.awt.FileDialog;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkflowTest {

	// 36 straight tracks over 8 slices, 1 px in x and 0.5 px in y per slice
	static final SyntheticStack SAMPLE = new SyntheticStack(6, 6, 20, 8, 1.0, 0.5, 1000);

	/**
	 * TemporaryFolder gives each test a fresh folder for its CSV files and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static FNTDoptions options() {
		FNTDoptions o = new FNTDoptions();
		// Every test that starts from options() shares this tracker threshold and 10 px background
		// window.
		o.trackerOptions.threshold = 2;
		o.correctionOptions.backgroundWindowSize = 10;
		return o;
	}

	static FNTDworkflow run(FNTDoptions o) throws Exception {
		FNTDworkflow wf = new FNTDworkflow(SAMPLE.image(), o);
		wf.process();
		return wf;
	}

	/** Asserts one row per synthetic track, each starting at its track's start. */
	static void assertSyntheticTracks(TrackResults tracks, int firstSlice) {
		assertEquals(SAMPLE.nTracks(), tracks.getNTracks());
		for (int i = 0; i < tracks.getNTracks(); i++) {
			double sliceStart = tracks.getColumn(TrackResults.SLICE_START)[i];
			assertEquals(firstSlice, sliceStart, 0);
			assertEquals(SAMPLE.slices, tracks.getColumn(TrackResults.SLICE_END)[i], 0);
			// Removing the drift up to the start slice and the margin leaves a multiple of the
			// spacing; for a spot in the second column starting at slice 2, x = MARGIN + 20 + 1
			// gives 20, remainder 0.
			double x = tracks.getColumn(TrackResults.X_START_PX)[i] - (sliceStart - 1) * SAMPLE.dx - SyntheticStack.MARGIN;
			double y = tracks.getColumn(TrackResults.Y_START_PX)[i] - (sliceStart - 1) * SAMPLE.dy - SyntheticStack.MARGIN;
			assertEquals(0, Math.IEEEremainder(x, SAMPLE.spacing), 0.3);
			assertEquals(0, Math.IEEEremainder(y, SAMPLE.spacing), 0.3);
			assertTrue(Double.isFinite(tracks.getColumn(TrackResults.MEAN_INT)[i]));
		}
	}

	@Test
	public void batchWorkflowMeasuresEveryTrackAndWritesCSV() throws Exception {
		FNTDoptions o = options();
		FNTDworkflow wf = run(o);
		TrackResults tracks = wf.getTrackResults();
		assertSyntheticTracks(tracks, 1);

		// x moves by 1 voxel per slice, depth by the z voxel size times the refraction factor
		double f = Math.tan(Math.asin(0.95)) / Math.tan(Math.asin(0.95 / 1.77));
		// y moves half as far as x per slice, so the YZ slope is half the XZ slope; both allow 3 %
		// of the XZ slope.
		double xzSlope = SAMPLE.dx * o.sampleOptions.voxelSize_x_um / (o.sampleOptions.voxelSize_z_um * f);
		for (int i = 0; i < tracks.getNTracks(); i++) {
			assertEquals(xzSlope, tracks.getColumn(TrackResults.XZ_SLOPE)[i], 0.03 * xzSlope);
			assertEquals(xzSlope / 2, tracks.getColumn(TrackResults.YZ_SLOPE)[i], 0.03 * xzSlope);
		}

		File spots = folder.newFile("trackspots.csv");
		File trackFile = folder.newFile("tracks.csv");
		wf.getTrackspotResults().saveToCSV(spots.getPath());
		tracks.saveToCSV(trackFile.getPath());
		// One header line plus one row per spot: 36 tracks by 8 slices give 289 lines, and the
		// track file 37.
		assertEquals(1 + SAMPLE.nTracks() * SAMPLE.slices, Files.readAllLines(spots.toPath()).size());
		assertEquals(1 + SAMPLE.nTracks(), Files.readAllLines(trackFile.toPath()).size());
	}

	@Test
	public void batchWorkflowWithoutFirstSliceMeasuresTheSameSlices() throws Exception {
		FNTDoptions o = options();
		// Without the first slice, tracks are expected to start at slice 2 of the original
		// numbering.
		o.processingOptions.removeFirstSlice = true;
		o.processingOptions.amplitudeMethod = "sum";
		o.correctionOptions.correctionSpherAbb = "None";
		FNTDworkflow wf = run(o);
		assertSyntheticTracks(wf.getTrackResults(), 2);
		// on the same slices, the total signal is the sum of net signal and background
		TrackspotResults spots = wf.getTrackspotResults();
		double[] total = spots.getColumn(TrackspotResults.AMPLITUDE_TOTAL);
		double[] net = spots.getColumn(TrackspotResults.AMPLITUDE);
		double[] background = spots.getColumn(TrackspotResults.BACKGROUND);
		for (int i = 0; i < spots.getNTrackspots(); i++) assertEquals(total[i], net[i] + background[i], 1e-4 * total[i]);
	}

	@Test
	public void gaussAmplitudeFitsTheSpotAmplitude() throws Exception {
		FNTDoptions o = options();
		o.processingOptions.amplitudeMethod = "Gauss.amplitude";
		o.correctionOptions.correctionSpherAbb = "None";
		TrackspotResults spots = run(o).getTrackspotResults();
		double[] amplitude = spots.getColumn(TrackspotResults.AMPLITUDE);
		// Every fitted amplitude is within 10 % of the 1000 used to draw the spots.
		for (int i = 0; i < spots.getNTrackspots(); i++) assertEquals(SAMPLE.amplitude, amplitude[i], 0.1 * SAMPLE.amplitude);
	}

	/**
	 * fail() throws an AssertionError, which is not an IOException, so it escapes the catch; the
	 * test passes only on an IOException naming the correction.
	 */
	static void assertFitFails(FNTDoptions o, String correction) throws Exception {
		try {
			run(o);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(correction));
		}
	}

	@Test
	public void stackWithoutTrackspotsGivesEmptyTables() throws Exception {
		FNTDoptions o = options();
		// an absolute threshold above every pixel
		o.trackerOptions.absoluteThreshold = true;
		o.trackerOptions.threshold = 1e9;
		// no track to fit the sensitivity and FOV corrections to
		assertFitFails(o, "sensitivity fluctuation");
		// Each correction is switched off in turn, until no fit is left to fail.
		o.correctionOptions.correctionFluctuation = "None";
		assertFitFails(o, "FOV non-uniformity");
		o.correctionOptions.correctionFOVuniform = "None";
		FNTDworkflow wf = run(o);
		assertEquals(0, wf.getTrackspotResults().getNTrackspots());
		assertEquals(0, wf.getTrackspotResults().getNChannels());
		assertEquals(0, wf.getTrackspotResults().getNFrames());
		// With no spots, the tables have no rows, channels or frames.
		assertEquals(0, wf.getTrackResults().getNTracks());
	}

	@Test
	public void sphericalCorrectionOfSparseSlicesLeavesAmplitudesFinite() throws Exception {
		FNTDoptions o = options();
		o.correctionOptions.correctionFluctuation = "None";
		o.correctionOptions.correctionFOVuniform = "None";
		// a single track: one trackspot a slice, whose spread is undefined
		FNTDworkflow wf = new FNTDworkflow(new SyntheticStack(1, 1, 20, 8, 1.0, 0.5, 1000).image(), o);
		wf.process();
		assertEquals(8, wf.getTrackspotResults().getNTrackspots());
		for (double amplitude : wf.getTrackspotResults().getColumn(TrackspotResults.AMPLITUDE)) assertTrue(Double.isFinite(amplitude));
		// no trackspot in the reference slice
		ImagePlus imp = SAMPLE.image();
		// Filling slice 3 with 100 leaves no spot there, so 36 * 7 = 252 trackspots remain.
		imp.getStack().getProcessor(3).set(100);
		o.correctionOptions.referenceSlice = 3;
		wf = new FNTDworkflow(imp, o);
		wf.process();
		assertEquals(SAMPLE.nTracks() * (SAMPLE.slices - 1), wf.getTrackspotResults().getNTrackspots());
		for (double amplitude : wf.getTrackspotResults().getColumn(TrackspotResults.AMPLITUDE)) assertTrue(Double.isFinite(amplitude));
	}

	@Test
	public void fovCorrectionFollowsItsOwnOption() throws Exception {
		FNTDoptions o = options();
		o.correctionOptions.correctionFOVuniform = "None";
		double[] fov = run(o).getTrackResults().getColumn(TrackResults.FOV_CORR_FACTOR);
		// With FOV correction off, every factor is exactly 1.
		for (double factor : fov) assertEquals(1, factor, 0);

		o = options();
		o.correctionOptions.correctionFluctuation = "None";
		TrackResults tracks = run(o).getTrackResults();
		for (double factor : tracks.getColumn(TrackResults.SENSFLUC_CORR_FACTOR)) assertEquals(1, factor, 0);
		fov = tracks.getColumn(TrackResults.FOV_CORR_FACTOR);
		// With it on, the factor is fitted: not exactly 1 for the first track, yet within 0.1 of 1
		// for all.
		assertNotEquals(1, fov[0], 1e-12);
		for (double factor : fov) assertEquals(1, factor, 0.1);
	}

	@Test
	public void processDialogButtonsEndInTrackResults() throws Exception {
		ImagePlus imp = SAMPLE.image();
		FNTDworkflow wf = new FNTDworkflow(imp, options());
		ProcessDialog dialog = new ProcessDialog("FNTD Processing Main Dialog", wf);
		Dialogs.click(dialog.preprocessButton);
		Dialogs.click(dialog.trackButton);
		// Only after preprocessing and tracking is the evaluate button expected to be enabled.
		assertTrue(dialog.evaluateButton.isEnabled());
		Dialogs.click(dialog.evaluateButton);
		assertEquals(SAMPLE.nTracks(), dialog.tracksResults.size());
		// The first row's spot count equals the 8 slices of a full track.
		assertEquals(SAMPLE.slices, dialog.tracksResults.getValue("no.trackspots", 0), 0);
		assertNotNull(WindowManager.getWindow("Track Results"));
		dialog.dispose();
	}

	/**
	 * The test fails instead of hanging if a modal dialog stays open beyond 60 s.
	 */
	@Test(timeout = 60000)
	public void cancelledImageLoadingKeepsTheLoadButton() throws Exception {
		ProcessDialog dialog = new ProcessDialog("FNTD Processing Main Dialog", new FNTDworkflow(SAMPLE.image(), options()));
		// Cancel in the question how to load the image
		Dialogs.answer(YesNoCancelDialog.class, d -> d.keyPressed(new KeyEvent(d, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
		// Each answer is set up before the click that opens its dialog.
		Dialogs.click(dialog.loadImageButton);
		assertTrue(dialog.loadImageButton.isEnabled());
		// No, then Cancel in the file chooser
		Dialogs.answer(YesNoCancelDialog.class, d -> {
			d.keyPressed(new KeyEvent(d, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_N, 'n'));
			// The file dialog opens only after No, so its answer is set up inside the first one.
			Dialogs.answer(FileDialog.class, FileDialog::dispose);
		});
		Dialogs.click(dialog.loadImageButton);
		assertTrue(dialog.loadImageButton.isEnabled());
		dialog.dispose();
	}
}
