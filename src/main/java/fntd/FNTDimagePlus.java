package fntd;

import fntd.options.FNTDoptions;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;

/*
 * This class was created to provide an ImagePlus object including related object such as FNTDoptions or FNTDtracks.
 * It's the object you normally get from the user including all relevant information.
 */

public class FNTDimagePlus {

	// ImagePlus
	public ImagePlus theImage = null;
	
	// FNTDtracks (found tracks)
	public FNTDtracks ft = null;
	
	// Attached FNTDoptions
	public FNTDoptions fo = null;
	
	boolean preprocessed = false;
	
	/*
	 * Object creators
	 */
	
	// Copy constructor with FNTDtracks and FNTDoptions
	public FNTDimagePlus ( FNTDimagePlus org ) throws FNTDexception {
		this ( org.theImage, org.ft, org.fo );				
	}
	
	public FNTDimagePlus ( ImagePlus orgImp, FNTDtracks orgFt, FNTDoptions orgFo ) throws FNTDexception {
		this ( orgImp, orgFt );
		fo = new FNTDoptions ( orgFo );
	}
	
	public FNTDimagePlus ( ImagePlus orgImp, FNTDtracks orgFt ) throws FNTDexception {
		theImage = orgImp.duplicate();
		if (orgFt != null) ft = new FNTDtracks(orgFt);
	}
	
	// Default constructor with ImagePlus only
	public FNTDimagePlus ( ImagePlus orgImp ) throws FNTDexception {
		theImage = orgImp.duplicate();
	}
		
}
