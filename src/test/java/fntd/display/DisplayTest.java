/*
 * Exercises the track display. A two-track, three-slice synthetic sample is tracked and linked,
 * then its overlay is checked as a whole and slice by slice. A hyperstack is flattened to see that
 * each plane keeps its value. A simulated drag on a zoomed canvas checks panning.
 */
package fntd.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import fntd.FNTDimagePlus;
import fntd.SyntheticStack;
import fntd.options.FNTDoptions;
import fntd.tracking.FNTDtracks;
import fntd.workflow.process.TrackAndLink;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import org.junit.Test;

public class DisplayTest {

	/**
	 * Two tracks 20 px apart move 1 px per slice in x over 3 slices, with amplitude 1000 over the
	 * background of 100.
	 */
	static final SyntheticStack SAMPLE = new SyntheticStack(2, 1, 20, 3, 1.0, 0, 1000);

	static FNTDoptions options() {
		FNTDoptions o = new FNTDoptions();
		o.trackerOptions.threshold = 2;
		return o;
	}

	@Test
	public void trajectoriesAreShownWithoutTrackspots() throws Exception {
		ImagePlus imp = SAMPLE.image();
		FNTDoptions o = options();
		FNTDtracks ft = TrackAndLink.getResult(imp, o);
		FNTDdisplay display = new FNTDdisplay(imp, ft, o, false);
		// two lines for each track over three slices, and no trackspot
		assertEquals(2 * SAMPLE.nTracks(), display.getOverlay(0, 0, 0).size());
		assertNotNull(imp.getOverlay());
	}

	@Test
	public void addOverlayKeepsTheOverlayOfEverySlice() throws Exception {
		ImagePlus imp = SAMPLE.image();
		FNTDoptions o = options();
		FNTDimagePlus fimp = new FNTDimagePlus(imp, TrackAndLink.getResult(imp, o));
		FNTDdisplay display = new FNTDdisplay(fimp.theImage, fimp.ft, o);
		Overlay overlay = display.addOverlay(fimp).getOverlay();
		for (int k = 0; k < SAMPLE.slices; k++) {
			int onSlice = 0;
			// Overlay positions are 1-based stack indices, so slice k of getOverlay is position k
			// + 1.
			for (Roi roi : overlay.toArray()) if (roi.getPosition() == k + 1) onSlice++;
			assertEquals(display.getOverlay(k, 0, 0).size(), onSlice);
		}
	}

	@Test
	public void flattenedHyperstackKeepsItsPlanes() throws Exception {
		ImagePlus imp = IJ.createImage("czt", "8-bit black", 20, 20, 8);
		// Plane n holds 10n, so any plane moved or changed by flattening shows up as a different
		// value.
		for (int n = 1; n <= 8; n++) imp.getStack().getProcessor(n).set(10 * n);
		// 2 channels, 2 slices and 2 frames use all 8 planes.
		imp.setDimensions(2, 2, 2);
		FNTDdisplay.flattenImage(imp, new FNTDtracks(), options());
		// The low byte holds the gray value whether the plane stays 8-bit or becomes RGB.
		for (int n = 1; n <= 8; n++) assertEquals(10 * n, imp.getStack().getProcessor(n).getPixel(5, 5) & 0xff);
	}

	static MouseEvent mouse(ImageCanvas ic, int id, int x, int y) {
		// A single click at (x, y) with no modifiers and time 0.
		return new MouseEvent(ic, id, 0, 0, x, y, 1, false);
	}

	@Test
	public void draggingPansAcrossTheWholeZoomedImage() {
		ImageCanvas ic = new ImageCanvas(IJ.createImage("pan", "8-bit black", 400, 400, 1));
		// 50 x 50 image pixels at 4 times on a canvas of 200 x 200
		ic.setDrawingSize(200, 200);
		ic.setMagnification(4);
		ic.setSourceRect(new Rectangle(100, 0, 50, 50));
		FNTDmouseListener ml = new FNTDmouseListener(ic);
		ml.mousePressed(mouse(ic, MouseEvent.MOUSE_PRESSED, 400, 100));
		ml.mouseReleased(mouse(ic, MouseEvent.MOUSE_RELEASED, 0, 96));
		// The drag spans 400 and 4 screen pixels, which at 4 times are 100 and 1 image pixels. The
		// source rectangle therefore moves against the mouse, from (100, 0) to (200, 1).
		assertEquals(200, ic.getSrcRect().x);
		assertEquals(1, ic.getSrcRect().y);
	}
}
