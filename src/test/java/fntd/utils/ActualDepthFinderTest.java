/*
 * Pins the depth rule the asserts imply: depth = f * (slice * 5 - 2 - 1) + 1, where f = 1 for
 * equal refractive indices, giving 3 and 13, and f > 1 for n1 = 1.0, n2 = 1.77.
 */
package fntd.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.options.FNTDoptions;

import org.junit.Test;

public class ActualDepthFinderTest {

	@Test
	public void depthIsScaledByRefractionOnlyBetweenDifferentMedia() {
		FNTDoptions o = new FNTDoptions();
		o.sampleOptions.voxelSize_z_um = 5;
		o.sampleOptions.surfaceParam_imageOffset_um = 2;
		o.sampleOptions.surfaceParam_zOffset_um = 1;
		double[] slices = {1, 3};
		double[] xy = {0, 0};

		o.sampleOptions.opticalParam_n1 = 1.5;
		o.sampleOptions.opticalParam_n2 = 1.5;
		assertArrayEquals(new double[] {3, 13}, ActualDepthFinder.getActualDepths_um(slices, xy, xy, o), 1e-12);

		o.sampleOptions.opticalParam_n1 = 1.0;
		o.sampleOptions.opticalParam_n2 = 1.77;
		double[] depth = ActualDepthFinder.getActualDepths_um(slices, xy, xy, o);
		// Slice 3 lies 3 * 5 - 2 - 1 = 12 µm below the z offset before scaling.
		double f = (depth[1] - 1) / 12;
		assertTrue(f > 1);
		assertEquals(2 * f + 1, depth[0], 1e-12);
	}
}
