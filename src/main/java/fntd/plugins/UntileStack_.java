/*
 * Splits the active image, read as an nX by nY grid, back into a stack through StackOperations;
 * the static grid size makes the last entries the next defaults.
 */
package fntd.plugins;

import fntd.utils.StackOperations;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

/**
 * Splits a tiled image of the given tile grid back into a stack.
 */
public class UntileStack_ implements PlugIn {
	
	static int nX = 10;
	static int nY = 10;
	
	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
		
		GenericDialog gd = new GenericDialog("Untile stack");
		gd.addNumericField("Number of tiles in x: ", nX, 0);
		gd.addNumericField("Number of tiles in y: ", nY, 0);
		gd.showDialog();
		if (gd.wasCanceled()) {
			return;
		}				
		nX = (int) gd.getNextNumber();
		nY = (int) gd.getNextNumber();
		
		// Tile size comes from integer division: a 1000 by 500 image in a 10 by 10 grid gives 100
		// by 50 pixel tiles.
		int dX = imp.getWidth() / nX;
		int dY = imp.getHeight() / nY;
		
		ImagePlus resImp = StackOperations.untile(nX, nY, dX, dY, imp);
		resImp.show();
	}
}
