package fntd.utils;

import ij.ImagePlus;
import ij.plugin.ZProjector;

/**
 * The mean over the slices, for each channel and frame.
 */
public class AverageIntensityImage {

	public static ImagePlus getImage(ImagePlus imp) {
		return ZProjector.run(imp, "avg");
	}
}
