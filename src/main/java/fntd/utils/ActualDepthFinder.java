package fntd.utils;

import fntd.options.FNTDoptions;

/**
 * Depth of points below the surface. The nominal depth of a slice, (sliceNo - 1) * z voxel size
 * plus the image offset, is scaled by the refraction factor f = tan(asin(NA/n1)) / tan(asin(NA/n2))
 * and shifted by the z offset. f is 1 where n1 = n2. The surface is taken as flat, so x and y do
 * not change the depth yet.
 */
public class ActualDepthFinder {

	public static double[] getActualDepths_um(double[] sliceNo, double[] x_um, double[] y_um, FNTDoptions o) {
		double na = o.sampleOptions.opticalParam_NumAp;
		double f = Math.tan(Math.asin(na / o.sampleOptions.opticalParam_n1)) / Math.tan(Math.asin(na / o.sampleOptions.opticalParam_n2));
		double[] depths = new double[sliceNo.length];
		for (int i = 0; i < depths.length; i++) {
			depths[i] = ((sliceNo[i] - 1) * o.sampleOptions.voxelSize_z_um + o.sampleOptions.surfaceParam_imageOffset_um) * f
					+ o.sampleOptions.surfaceParam_zOffset_um;
		}
		return depths;
	}
}
