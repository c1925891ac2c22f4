package fntd.io;

import ij.IJ;
import ij.ImagePlus;

/**
 * Opens an image file, or gives null when it cannot be opened.
 */
public class OpenImage {

	public static ImagePlus open(String path) {
		return IJ.openImage(path);
	}
}
