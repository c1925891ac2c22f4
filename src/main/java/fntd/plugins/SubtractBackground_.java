/*
 * Asks for the background subtraction settings of the active image, a sliding window length and a
 * show-background flag, then subtracts the background slice by slice from a 32-bit copy with
 * FNTDbackgroundSubtractor and shows the result, and the background image when asked; cancelling
 * the dialog leaves everything unchanged.
 */
package fntd.plugins;

import fntd.background.FNTDbackgroundSubtractor;
import fntd.options.FNTDoptions;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.ImageConverter;

/**
 * Subtracts the background of the current stack.
 */
public class SubtractBackground_ implements PlugIn {

	public void run(String arg) {
		// Lets ImageJ report a missing image before the dialog is shown.
		ImagePlus imp = IJ.getImage();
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

		FNTDoptions options = new FNTDoptions();
		options.correctionOptions.backgroundWindowSize = slidingWindowLength;
		ImagePlus copy = imp.duplicate();
		copy.setTitle(imp.getTitle());
		new ImageConverter(copy).convertToGray32();
		try {
			FNTDbackgroundSubtractor subtractor = new FNTDbackgroundSubtractor(copy, options);
			subtractor.getProcessedImage().show();
			if (showBackground) {
				subtractor.getBackgroundImage().show();
			}
		} catch (InterruptedException e) {
			IJ.error("Background subtraction", "Background subtraction interrupted.");
		}
	}
}
