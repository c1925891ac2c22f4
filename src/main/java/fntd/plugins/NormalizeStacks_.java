/*
 * Asks for a reference slice of the active image and shows a new image normalized stack-wise
 * against it by StackOperations; cancelling the dialog leaves everything unchanged.
 */
package fntd.plugins;

import fntd.utils.StackOperations;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

/**
 * Based on selected slice, normalize all of the other. 
 */
public class NormalizeStacks_ implements PlugIn {

	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
		int refSliceIndex = 0;

		
		GenericDialog gd = new GenericDialog("Normalize stacks");
		gd.addMessage("Compensates inensity variation with depth by normalization.");
		gd.addNumericField("Reference slice (0 for none)", refSliceIndex, 0);
		
		gd.showDialog();
		if (gd.wasCanceled()) {
			return;
		}				
		// The entry is truncated to int, and the field label offers 0 for no reference slice.
		refSliceIndex = (int) gd.getNextNumber();
		
		ImagePlus resImp = StackOperations.stackWiseNormalization(imp, refSliceIndex);
		resImp.show();
	}
}
