/*
 * Stand-in for the TurboReg image registration plug-in, which no package registry serves. It does
 * no registration: run only reports that it is a stand-in, so that its callers run to their end.
 */
package Commons;

import ij.IJ;

public class TurboReg_ {

	public void run(String arg) {
		IJ.log("TurboReg_ stand-in: no registration done for \"" + arg + "\"");
	}
}
