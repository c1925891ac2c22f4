/*
 * Runs the interactive FNTD workflow on the active image: it seeds fresh options with the image's
 * dimensions, lets the workflow drive its dialogs, then stores the options the workflow ends with
 * as preferences.
 */
package fntd.plugins;

import fntd.FNTDexception;
import fntd.display.FNTDprogress;
import fntd.options.FNTDoptions;
import fntd.workflow.FNTDworkflow;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;

/**
 * Executes interactivly the FNTD recognition.
 */
public class Process_ implements PlugIn {
	
	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
			
		FNTDoptions options = new FNTDoptions(true);
		options.sampleOptions.dimensions = imp.getDimensions();
		FNTDworkflow wf = new FNTDworkflow(imp, options);
		try {
			wf.processInteractively();
		} catch (FNTDexception ex){
			FNTDprogress.error("Problem while starting dialog: " + ex.getClass().getCanonicalName());
		}
		// This is reached even after processInteractively throws, so the options are saved after
		// an error too.
		options = wf.getOptions();
		options.toPrefs();
	}

}
