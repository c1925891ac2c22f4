/*
 * Arranges the slices of the active image into an nX by nY grid of tiles through StackOperations
 * and shows the result; the dialog defaults to one column with one row per slice.
 */
package fntd.plugins;

import fntd.utils.StackOperations;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

/**
 * Arranges the slices of the current stack as tiles.
 */
public class TileStack_ implements PlugIn {
	static int nX = 0;
	static int nY = 0;
	
	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
		int nZ = imp.getNSlices();
		nX = 1;
		nY = nZ;
		
		GenericDialog gd = new GenericDialog("Tile stack");
		gd.addNumericField("Number of tiles in x: ", nX, 0);
		gd.addNumericField("Number of tiles in y: ", nY, 0);
		gd.showDialog();
		if (gd.wasCanceled()) {
			return;
		}				
		nX = (int) gd.getNextNumber();
		nY = (int) gd.getNextNumber();
		
		// For example, 10 slices in a 3 by 3 grid leave 10 % 9 = 1, so the user is told about
		// zero-valued padding tiles and the tiling still runs.
		if (nZ % (nX*nY) != 0){
			IJ.showMessage("Stack to tiled stack",
					"The product of " + Integer.toString(nX) + " and " + Integer.toString(nY) + " is not a divider of the number of slices " + Integer.toString(nZ) +
					". Tiles with pixel value zero will be padded.");
		}
		
		ImagePlus resImp = StackOperations.tileXYZ(nX, nY, imp);
		resImp.show();
	}
}
