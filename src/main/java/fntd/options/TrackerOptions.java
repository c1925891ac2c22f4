/*
 * Holds the spot-detection settings for the FNTD tracker: radius in pixels, cut-off score,
 * threshold, and whether the threshold is absolute or a percentile. The settings move between
 * ImageJ preferences, XML and two kinds of dialog. The modal dialog updates the fields once on OK.
 * The non-blocking TrackingDialog writes into the same TrackerOptions every time Apply is pressed
 * while it stays open.
 */
package fntd.options;

import fntd.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.NonBlockingGenericDialog;

import java.awt.Font;
import java.awt.event.ActionEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TrackerOptions {

	public int rad = 3;         //Particle radius (in pixel)
	public double cut = 3;        //Cut-off score for non-particle discrimination
	public boolean absoluteThreshold = false;
	public double threshold = 0.5; //Upper limit for trackspot acceptance (percentile unless absoluteThreshold is set)
	public TrackingDialog dialog = null;
	
	final String dialogTitle = "FNTD Tracker Options";
	
	/**
	 * Basic constructor setting default values for tracking parameters
	 */
	public TrackerOptions() {
		
	}
	
	/**
	 * Keys are read with a leading dot because ImageJ's Prefs.set adds one to the "FNTD." keys
	 * written by toPrefs.
	 */
	public TrackerOptions( boolean fromPrefs ) {
		this();
		if ( fromPrefs ) {
			rad       = Prefs.getInt( ".FNTD.rad", rad );
			cut       = Prefs.getDouble( ".FNTD.cut", cut );
			absoluteThreshold = Prefs.getBoolean( ".FNTD.absolute", absoluteThreshold );
			threshold = Prefs.getDouble( ".FNTD.threshold", threshold );
		}
	}

	public void toPrefs() {
		Prefs.set( "FNTD.rad", rad );
		Prefs.set( "FNTD.cut", cut );
		Prefs.set( "FNTD.absolute", absoluteThreshold );
		Prefs.set( "FNTD.threshold", threshold );
		Prefs.savePreferences();
	}

	/**
	 * Constructor including the tracking parameters.
	 * @param rad_in
	 * @param cut_in
	 * @param absoluteThreshold_in
	 * @param threshold_in
	 * @param criticalDistance_in not used
	 */
	public TrackerOptions(int rad_in,
		double cut_in,
		boolean absoluteThreshold_in,
		double threshold_in, 
		int criticalDistance_in
		){

		// criticalDistance_in is accepted but never stored.
		rad = rad_in;
		cut = cut_in;
		absoluteThreshold = absoluteThreshold_in;
		threshold = threshold_in;
	}
	
	public TrackerOptions( TrackerOptions org ) {
		rad = org.rad;
		cut = org.cut;
		absoluteThreshold = org.absoluteThreshold;
		threshold = org.threshold;
	}
	
	public TrackerOptions( ReadXML optionXML ) {
        this();
        
        // Attribute names must match those written by toXML; each read falls back to the field's
        // initial value.
        rad = optionXML.getValue("Tracker", "Radius", rad);
        cut = optionXML.getValue("Tracker", "Cut-off", cut);
        threshold = optionXML.getValue("Tracker", "Threshold", threshold);
        absoluteThreshold = optionXML.getValue("Tracker", "AbsoluteThreshold", absoluteThreshold);
    }
	
	public void getValuesViaDialog() {
		GenericDialog gd = new GenericDialog( dialogTitle );
		initDialog( gd );
		gd.showDialog();
		if ( gd.wasCanceled() )
			return;
		
		// The radius is truncated to an int, e.g. an entry of 3.9 becomes 3.
		rad = ( int )gd.getNextNumber();
		cut = gd.getNextNumber();
		absoluteThreshold = gd.getNextBoolean();
		threshold = gd.getNextNumber();
	}
	
	/**
	 * Shared by both dialogs, so the field order here fixes the read order in getValuesViaDialog
	 * and TrackingDialog.actionPerformed.
	 */
	private void initDialog( GenericDialog gd ) {
		gd.addMessage( "MOSAIC Feature Point Detection parameters", new Font("SansSerif",Font.BOLD,15) );
		gd.addMessage( "Approx. radius of trackspots (in px)" );
		gd.addNumericField( "Particle radius", rad, 0 );
		
		gd.addMessage( "Cut-off score for non-trackspot discrimination" );
		gd.addNumericField( "Cut-off", cut, 2 );
		
		gd.addMessage( "Upper limit for trackspot acceptance" );
		gd.addCheckbox( "Use absolute intensity value instead of percentile", absoluteThreshold );
		gd.addNumericField( "Threshold", threshold, 2 );
	}
	
	public void startNonBlockingDialog() {
		dialog = new TrackingDialog( dialogTitle, this );
		initDialog( dialog );
		dialog.showDialog();
	}

	/**
	 * Valid only after startNonBlockingDialog, since dialog is null until then.
	 */
	public void stopNonBlockingDialog() {
		dialog.dispose();
	}
	
	public Element toXML(Document doc) {
        Element trackerOps = doc.createElement("Tracker");
        trackerOps.setAttribute("Radius", String.valueOf(rad));
        trackerOps.setAttribute("Cut-off", String.valueOf(cut));
        trackerOps.setAttribute("Threshold", String.valueOf(threshold));
        trackerOps.setAttribute("AbsoluteThreshold", String.valueOf(absoluteThreshold));

        return trackerOps;
    }
	
	public class TrackingDialog extends NonBlockingGenericDialog {
		
		TrackerOptions parent = null;
		
		public TrackingDialog( String title, TrackerOptions parent ) {
			super( title );
			this.parent = parent;
			setCancelLabel( "Close" );
			setOKLabel( "Apply" );
		}
		
		/**
		 * The superclass handles the button first, so wasOKed reflects an Apply press before the
		 * values are copied into parent.
		 */
		public void actionPerformed( ActionEvent e ) {
			super.actionPerformed(  e );
			if ( wasOKed() ) {
				parent.rad = ( int )getNextNumber();
				parent.cut = getNextNumber();
				parent.absoluteThreshold = getNextBoolean();
				parent.threshold = getNextNumber();
			}
		}
	}
}
