package IxnoLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import org.junit.Test;

public class IxnoLia_2Test {

	@Test
	public void hitStatisticsGiveLengthInsideEachNucleus() throws Exception {
		// 20 slices of 20 x 20 voxels of 1 um: nucleus 1 in slices 5 to 9, nucleus 2 in 12 to 14
		ImageStack stack = new ImageStack(20, 20);
		for (int z = 0; z < 20; z++) {
			ByteProcessor bp = new ByteProcessor(20, 20);
			bp.setValue(z >= 5 && z <= 9 ? 1 : z >= 12 && z <= 14 ? 2 : 0);
			bp.setRoi(4, 4, 8, 8);
			bp.fill();
			stack.addSlice(bp);
		}
		double[] voxel = {1, 1, 1};
		double[] surface = {19, 0, 0};
		// track 7 runs straight down at x = y = 7 from the surface at z = 19
		IxnoLia_2 chs = new IxnoLia_2(new ImagePlus("cells", stack), voxel, new double[][] {{7, 0, 0, 7, 7}}, surface, surface);
		chs.CalculateHitStatistics(1, 1, false);

		double[][] hits = IxnoLia_2.getNucleiStatistics(chs);
		assertEquals(2, hits.length);
		// label, track, length inside, distance from the entry point to the nucleus
		assertArrayEquals(new double[] {1, 7, 5, 10}, hits[0], 1e-12);
		assertArrayEquals(new double[] {2, 7, 3, 5}, hits[1], 1e-12);
	}
}
