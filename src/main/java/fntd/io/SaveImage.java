package fntd.io;

import ij.ImagePlus;
import ij.io.FileSaver;

/**
 * Saves an image with all its slices as TIFF file.
 */
public class SaveImage {

	public static boolean saveTIFF(ImagePlus imp, String path) {
		FileSaver fs = new FileSaver(imp);
		return imp.getStackSize() > 1 ? fs.saveAsTiffStack(path) : fs.saveAsTiff(path);
	}
}
