/*
 * Checks spot tracking and linking on two kinds of input: synthetic image stacks run through
 * TrackAndLink, and hand-made FNTDtracks whose spots sit at chosen coordinates, so that one linker
 * rule is tested at a time. Spots live in trackspots vectors indexed [channel][frame][slice]; each
 * test calls updateTracks after linking or editing links, before reading tracks with toTracks or
 * getTotalNumberOfTracks. The last tests check that the mask and spot properties use the image
 * plane of each spot's own channel, frame and slice.
 */
package fntd.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.SyntheticStack;
import fntd.options.FNTDoptions;
import fntd.options.LinkerOptions;
import fntd.utils.TrackExpander;
import fntd.workflow.process.TrackAndLink;

import ij.IJ;
import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;

import java.util.Vector;

import org.junit.Test;

public class TrackingTest {

	/**
	 * 4 x 3 = 12 tracks 20 px apart over 8 slices, moving 1 px in x and -0.5 px in y per slice,
	 * amplitude 1000.
	 */
	static final SyntheticStack SAMPLE = new SyntheticStack(4, 3, 20, 8, 1.0, -0.5, 1000);

	static FNTDoptions options() {
		FNTDoptions o = new FNTDoptions();
		// Only the tracker threshold differs from the defaults.
		o.trackerOptions.threshold = 2;
		return o;
	}

	/** Spots of one channel and frame, given per slice as {x, y} pairs; null for an empty slice. */
	@SuppressWarnings("unchecked")
	static FNTDtracks spots(float[][][] slices) {
		FNTDtracks ft = new FNTDtracks();
		// One channel, one frame and one vector per slice; a generic array can only be created
		// raw, hence the suppressed unchecked warning.
		ft.trackspots = new Vector[1][1][slices.length];
		for (int k = 0; k < slices.length; k++) {
			ft.trackspots[0][0][k] = new Vector<FNTDtrackSpot>();
			for (float[] xy : slices[k] == null ? new float[0][] : slices[k]) {
				FNTDtrackSpot p = new FNTDtrackSpot(0, 0, xy[0], xy[1], 0, 0, 100, 0, 0, 0, 0, 0);
				// The in-slice index is the vector size before add, so it matches the spot's
				// position in its vector, as prev_index and next_index expect.
				p.setIndex(0, 0, k, ft.trackspots[0][0][k].size());
				ft.trackspots[0][0][k].add(p);
			}
		}
		return ft;
	}

	static Vector<FNTDtrack> link(FNTDtracks ft, LinkerOptions o) {
		// Only channel 0, frame 0 is linked; linkParticles sets links on the spots and
		// updateTracks rebuilds the track list from them.
		new KouwenbergLinker().linkParticles(ft.trackspots[0][0], o);
		ft.updateTracks();
		return ft.toTracks(0, 0);
	}

	/** x of the spots of a track, in slice order. */
	static float[] xs(FNTDtrack t) {
		float[] x = new float[t.existing_particles.size()];
		for (int i = 0; i < x.length; i++) x[i] = t.existing_particles.get(i).iX;
		return x;
	}

	@Test
	public void trackAndLinkFindsEverySyntheticTrack() throws Exception {
		FNTDtracks ft = TrackAndLink.getResult(SAMPLE.image(), options());
		assertEquals(SAMPLE.nTracks(), ft.getTotalNumberOfTracks());
		for (FNTDtrack t : ft.toTracks(0, 0)) {
			assertEquals(SAMPLE.slices, t.existing_particles.size());
			FNTDtrackSpot first = t.existing_particles.firstElement();
			for (FNTDtrackSpot p : t.existing_particles) {
				// p.slice serves as the offset from the first spot, which holds because every
				// track spans all slices from slice 0.
				assertEquals(first.iX + p.slice * SAMPLE.dx, p.iX, 0.3);
				assertEquals(first.iY + p.slice * SAMPLE.dy, p.iY, 0.3);
			}
		}
	}

	@Test
	public void stepLongerThanMaxDisplacementIsNotLinked() {
		LinkerOptions o = new LinkerOptions();
		o.maxDisplacement = 10;
		// The spot at 10 moves 9 px, within maxDisplacement 10; the one at 100 moves 11 px, so
		// only one two-spot track forms and it starts at x = 10.
		Vector<FNTDtrack> tracks = link(spots(new float[][][] {
			{{10, 10}, {100, 10}},
			{{19, 10}, {111, 10}}}), o);
		assertEquals(1, tracks.size());
		assertEquals(10, tracks.get(0).existing_particles.firstElement().iX, 0);
	}

	@Test
	public void turnBeyondMaxAngleIsNotLinked() {
		LinkerOptions o = new LinkerOptions();
		o.maxAngle = 20;
		double a = Math.toRadians(10), b = Math.toRadians(45);
		// Both tracks step 2 px along x for three slices; in the fourth slice each still steps 2
		// px, the first turned by 10 and the second by 45 degrees, so with maxAngle 20 the second
		// stops at 3 spots.
		Vector<FNTDtrack> tracks = link(spots(new float[][][] {
			{{10, 10}, {100, 10}},
			{{12, 10}, {102, 10}},
			{{14, 10}, {104, 10}},
			{{14 + 2 * (float) Math.cos(a), 10 + 2 * (float) Math.sin(a)}, {104 + 2 * (float) Math.cos(b), 10 + 2 * (float) Math.sin(b)}}}), o);
		assertEquals(2, tracks.size());
		assertEquals(4, tracks.get(0).existing_particles.size());
		assertEquals(3, tracks.get(1).existing_particles.size());
	}

	@Test
	public void missingSliceIsBridgedWithinLinkRange() {
		// Slice 2 is empty, so the step from x = 12 to 16 spans two slices.
		float[][][] slices = {{{10, 10}}, {{12, 10}}, null, {{16, 10}}};
		LinkerOptions o = new LinkerOptions();
		o.linkRange = 2;
		// linkRange 2 lets a link skip one slice, giving 3 spots ending at x = 16.
		Vector<FNTDtrack> tracks = link(spots(slices), o);
		assertEquals(1, tracks.size());
		assertEquals(3, tracks.get(0).existing_particles.size());
		assertEquals(16, tracks.get(0).existing_particles.lastElement().iX, 0);

		o.linkRange = 1;
		// With linkRange 1 the gap cannot be crossed and the first track keeps only its 2 spots.
		assertEquals(2, link(spots(slices), o).get(0).existing_particles.size());
	}

	@Test
	public void relinkingJoinsPiecesOfOneTrackButNotOfTwoDirections() {
		// two tracks over slices 0 to 3 and 7 to 10; the second turns by 90 degrees in the gap
		float[][][] slices = new float[11][][];
		for (int k = 0; k < 11; k++) {
			if (k >= 4 && k < 7) continue;
			// Upper track: x = 10 + 2k at y = 10. Lower track: x = 100 + 2k at y = 100 up to k =
			// 3, then x stays at 114 and y = 100 + 2(k - 7), so it moves along y after the gap.
			float lower = k < 4 ? 100 : 100 + 2 * (k - 7);
			slices[k] = new float[][] {{10 + 2 * k, 10}, {100 + (k < 4 ? 2 * k : 14), k < 4 ? 100 : lower}};
		}
		LinkerOptions o = new LinkerOptions();
		o.relink_distance = 2;
		FNTDtracks ft = spots(slices);
		// Slices 4 to 6 are empty, so plain linking gives 4 pieces, two per track.
		assertEquals(4, link(ft, o).size());
		// Both gaps line up with a straight continuation (16 + 4 * 2 = 24; 106 + 4 * 2 = 114 at y
		// = 100), so only the 90 degree turn is expected to keep the lower pieces apart: 3 tracks,
		// the first with 8 spots ending at 10 + 2 * 10 = 30.
		KouwenbergLinker.reLinkTrajectories(ft.toTracks(0, 0), ft.trackspots[0][0], o);
		ft.updateTracks();
		Vector<FNTDtrack> tracks = ft.toTracks(0, 0);
		assertEquals(3, tracks.size());
		assertEquals(8, tracks.get(0).existing_particles.size());
		assertEquals(30, xs(tracks.get(0))[7], 0);
	}

	@Test
	public void trackExpanderAddsSpotWhereTrackGoesOn() throws Exception {
		ImagePlus imp = SAMPLE.image();
		// Conversion to 32-bit float is done in place before tracking, so tracking and expansion
		// see the same pixels.
		new ImageConverter(imp).convertToGray32();
		FNTDtracks ft = TrackAndLink.getResult(imp, options());
		// forget the spots of the last three slices
		Vector<FNTDtrackSpot>[] slices = ft.trackspots[0][0];
		for (int k = 5; k < 8; k++) slices[k].clear();
		// Clearing slices 5 to 7 and cutting the forward links of slice 4 makes every track end at
		// slice 4.
		for (FNTDtrackSpot p : slices[4]) p.next_index = p.next_slice = -1;
		ft.updateTracks();

		TrackExpander.expandTrackLength(imp, ft, 3);
		// Every track must gain a spot in slice 5.
		assertEquals(SAMPLE.nTracks(), slices[5].size());
		for (FNTDtrackSpot p : slices[5]) {
			// prev_slice and prev_index lead back to the linked spot in slice 4.
			FNTDtrackSpot prev = slices[p.prev_slice].get(p.prev_index);
			// placed on the pixel nearest to the step along the track
			assertEquals(prev.iX + SAMPLE.dx, p.iX, 0.6);
			assertEquals(prev.iY + SAMPLE.dy, p.iY, 0.6);
			// intensity sum of the 6 x 6 box: background plus most of the spot
			assertTrue(p.m0 > 6 * 6 * 100 + 5000 && p.m0 < 6 * 6 * 100 + 20000);
		}
		ft.updateTracks();
		// The added spots must extend their tracks rather than start new ones, so the count stays
		// 12.
		assertEquals(SAMPLE.nTracks(), ft.getTotalNumberOfTracks());
	}

	@Test
	public void maskMarksTheSpots() throws Exception {
		ImagePlus imp = SAMPLE.image();
		FNTDtracks ft = TrackAndLink.getResult(imp, options());
		ImagePlus mask = FNTDtracks.toMask(imp, ft, 3, 0);
		assertEquals(SAMPLE.slices, mask.getStackSize());
		for (int k = 0; k < SAMPLE.slices; k++) {
			for (FNTDtrackSpot p : ft.trackspots[0][0][k]) {
				assertEquals(255, mask.getStack().getProcessor(k + 1).getPixel(Math.round(p.iX), Math.round(p.iY)));
			}
			// (MARGIN + 10, MARGIN + 10) lies half the 20 px spacing from the nearest spots in
			// both x and y, so it stays 0.
			assertEquals(0, mask.getStack().getProcessor(k + 1).getPixel(SyntheticStack.MARGIN + 10, SyntheticStack.MARGIN + 10));
		}
	}

	/** One spot in every cell of a 2 x 2 x 2 [channel][frame][slice] grid, each at its own x. */
	@SuppressWarnings("unchecked")
	static FNTDtracks spotPerCell() {
		FNTDtracks ft = new FNTDtracks();
		ft.trackspots = new Vector[2][2][2];
		for (int c = 0; c < 2; c++) {
			for (int t = 0; t < 2; t++) {
				for (int z = 0; z < 2; z++) {
					ft.trackspots[c][t][z] = new Vector<FNTDtrackSpot>();
					// Cell index 4c + 2t + z runs from 0 to 7, putting the spots at x = 10, 22,
					// ..., 94, 12 px apart.
					ft.trackspots[c][t][z].add(new FNTDtrackSpot(0, 0, 10 + 12 * (4 * c + 2 * t + z), 10, 0, 0, 100, 0, 0, 0, 0, 0));
				}
			}
		}
		return ft;
	}

	@Test
	public void maskKeepsEachChannelAndFrameOnItsOwnPlane() throws Exception {
		FNTDtracks ft = spotPerCell();
		// 110 x 20 pixels with 2 channels, 2 slices and 2 frames at 8 bits.
		ImagePlus mask = FNTDtracks.toMask(IJ.createHyperStack("czt", 110, 20, 2, 2, 2, 8), ft, 3, 0);
		for (int c = 0; c < 2; c++) {
			for (int t = 0; t < 2; t++) {
				for (int z = 0; z < 2; z++) {
					// getStackIndex takes channel, slice, frame, so z and t swap places against
					// the [c][t][z] spot order.
					int plane = mask.getStackIndex(c + 1, z + 1, t + 1);
					for (int cell = 0; cell < 8; cell++) {
						// Each plane holds 255 only at its own cell's x and 0 at the other seven.
						int expected = cell == 4 * c + 2 * t + z ? 255 : 0;
						assertEquals(expected, mask.getStack().getProcessor(plane).getPixel(10 + 12 * cell, 10));
					}
				}
			}
		}
	}

	@Test
	public void trackspotPropertiesAreMeasuredOnTheSpotsOwnPlane() {
		// plane n of the stack holds the value n everywhere
		ImagePlus imp = IJ.createHyperStack("czt", 110, 20, 2, 2, 2, 32);
		// Plane n is filled with n, so a spot's MAX equals the stack index of the plane it was
		// measured on.
		for (int n = 1; n <= 8; n++) imp.getStack().getProcessor(n).set(n);
		TrackspotProperties p = new TrackspotProperties(imp, spotPerCell(), options());
		double[] expected = new double[8];
		for (int c = 0; c < 2; c++) {
			for (int t = 0; t < 2; t++) {
				// For example c = 1, t = 0, z = 1 is cell 5, and getStackIndex(2, 2, 1) is 4.
				for (int z = 0; z < 2; z++) expected[4 * c + 2 * t + z] = imp.getStackIndex(c + 1, z + 1, t + 1);
			}
		}
		assertArrayEquals(expected, p.getColumn(TrackspotProperties.MAX), 0);
	}

	@Test
	public void spotTiltedAgainstTheAxesHasNegativeCovariance() {
		// a spot stretched along the line x + y = 40
		FloatProcessor fp = new FloatProcessor(40, 40);
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 40; x++) {
				// u runs along the line's direction (1, -1) and v across it; dividing u² by 8
				// makes the spot much longer along the line than across it.
				double u = (x - y) / Math.sqrt(2), v = (x + y - 40) / Math.sqrt(2);
				fp.setf(x, y, (float) (1000 * Math.exp(-u * u / 8 - v * v)));
			}
		}
		TrackspotProperties p = new TrackspotProperties(new ImagePlus("tilted", fp), spots(new float[][][] {{{20, 20}}}), options());
		// Along the spot x rises as y falls, so the x-y covariance is negative.
		assertTrue(p.getColumn(TrackspotProperties.COVXY)[0] < 0);
	}
}
