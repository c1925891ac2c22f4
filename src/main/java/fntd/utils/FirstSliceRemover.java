package fntd.utils;

import ij.ImagePlus;
import ij.plugin.Duplicator;

/**
 * Removes the first slice of every channel and frame.
 */
public class FirstSliceRemover {

	public static ImagePlus remove(ImagePlus imp) {
		ImagePlus res = new Duplicator().run(imp, 1, imp.getNChannels(), 2, imp.getNSlices(), 1, imp.getNFrames());
		res.setTitle(imp.getTitle());
		return res;
	}
}
