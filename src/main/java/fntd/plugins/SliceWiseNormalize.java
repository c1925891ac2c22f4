/*
 * Normalizes the active image slice by slice through StackOperations and shows the result as a new
 * image.
 */
package fntd.plugins;

import fntd.utils.StackOperations;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;

/**
 * Normalizes the current stack slice by slice.
 */
public class SliceWiseNormalize implements PlugIn {

	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
		
		ImagePlus resImp = StackOperations.sliceWiseNormalization(imp);
		resImp.show();
	}
}
