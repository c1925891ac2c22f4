/*
 * Opens a dialog for the background subtraction settings of the active image, a sliding window
 * length and a show-background flag, and reads them back unless the dialog is cancelled.
 */
package fntd.plugins;

import ij.IJ;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

/**
 * Asks for the background subtraction parameters of the current stack.
 */
public class SubtractBackground_ implements PlugIn {

	public void run(String arg) {
		// Lets ImageJ report a missing image before the dialog is shown.
		IJ.getImage();
		int slidingWindowLength = 50;
		boolean showBackground = false;
		
		GenericDialog gd = new GenericDialog("Background subtraction");
		gd.addMessage("Applies MOSAIC background subtractor stackwise (but allows negative values).");
		gd.addNumericField("Sliding window legth", slidingWindowLength, 0);
		gd.addCheckbox("Show background image", showBackground);
					
		gd.showDialog();
		if (gd.wasCanceled()) {
			return;
		}				
		slidingWindowLength = (int) gd.getNextNumber();
		showBackground = gd.getNextBoolean();
	}
}
