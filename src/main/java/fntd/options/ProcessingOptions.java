/*
 * Holds the image, trackspot and track settings used in processing and moves them between ImageJ
 * preferences, an XML element, an older lowercase-keyed XML layout and a dialog. Every new object
 * starts from setDefaultValues. The preference and XML constructors call this() first and then
 * override each field they find. toXML writes the same child element and attribute names that the
 * ReadXML constructor looks up.
 */
package fntd.options;

import fntd.io.ReadXML;

import ij.IJ;
import ij.Prefs;
import ij.gui.GenericDialog;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Panel;
import java.awt.TextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProcessingOptions {
	//Image
	public boolean removeFirstSlice; 
	
	//Trackspots
	public double criticalDistance;
	public int evaluationRadius;
	
	/**
	 * The dialog offers only these entries, but values loaded from preferences or XML are not
	 * checked against this list.
	 */
	final String[] amplitudeMethods = { "maximum", "sum", "Gauss.amplitude", "Gauss.volume" };
	public String amplitudeMethod;
	final String[] widthMethods = { "average", "x", "y", "min" };
	public String widthMethod;
	
	final boolean useSliceThicknessForTracks = true;
	
	//Tracks
	public int minNoSlices;
	public int minNoTrackspots;
	
	public ProcessingOptions() {
		setDefaultValues();
	}
	
	/**
	 * The dialog's reset button builds a fresh object to read these values, so changing a default
	 * here also changes what reset shows.
	 */
	private void setDefaultValues() {
		removeFirstSlice = false;

		criticalDistance = 7;
		evaluationRadius = 3;
		minNoSlices = 0;
		minNoTrackspots = 0;

		amplitudeMethod = "maximum";
		widthMethod = "average";
	}
	
	/**
	 * When a key is absent, Prefs returns the default passed in, which is the value this() just
	 * set. The keys have a leading dot because Prefs.set in toPrefs stores "FNTD.x" as ".FNTD.x".
	 */
	public ProcessingOptions(boolean fromPrefs) {
		this();
		
		if (fromPrefs) {
			this.removeFirstSlice = Prefs.getBoolean(".FNTD.removeFirstSlice", this.removeFirstSlice);
			this.criticalDistance = Prefs.getDouble(".FNTD.criticalDistance", this.criticalDistance);
			this.evaluationRadius = Prefs.getInt(".FNTD.evaluationRadius", this.evaluationRadius);
			this.minNoSlices = Prefs.getInt(".FNTD.min_slices", this.minNoSlices);
			this.minNoTrackspots = Prefs.getInt(".FNTD.min_particles", this.minNoTrackspots);
			
			this.amplitudeMethod = Prefs.getString(".FNTD.amplitudeMethod", this.amplitudeMethod);
			this.widthMethod = Prefs.getString(".FNTD.widthMethod", this.widthMethod);
		}
	}
	
	/**
	 * The key names differ from the field names: min_slices holds minNoSlices and min_particles
	 * holds minNoTrackspots. This method does not call Prefs.savePreferences itself.
	 */
	public void toPrefs() {
		Prefs.set("FNTD.removeFirstSlice", this.removeFirstSlice);
		
		Prefs.set("FNTD.criticalDistance", this.criticalDistance);
		Prefs.set("FNTD.evaluationRadius", this.evaluationRadius);
		Prefs.set("FNTD.min_slices", this.minNoSlices);
		Prefs.set("FNTD.min_particles", this.minNoTrackspots);
		
		Prefs.set("FNTD.amplitudeMethod", this.amplitudeMethod);
		Prefs.set("FNTD.widthMethod", this.widthMethod);
	}
	
	/**
	 * Copies every instance field without calling this(), and the String fields share the same
	 * objects.
	 */
	public ProcessingOptions(ProcessingOptions org) {
		this.removeFirstSlice = org.removeFirstSlice;
		
		this.criticalDistance = org.criticalDistance;
		this.evaluationRadius = org.evaluationRadius;
		this.minNoSlices = org.minNoSlices;
		this.minNoTrackspots = org.minNoTrackspots;
		
		this.amplitudeMethod = org.amplitudeMethod;
		this.widthMethod = org.widthMethod;
	}
	
	/**
	 * Updates only removeFirstSlice and the two method names, so the distance, radius and track
	 * thresholds keep whatever the object already holds.
	 */
	public void readOldRstyleXML(ReadXML optionXML) {
		this.removeFirstSlice = optionXML.getValue("processing", "remove.first.slice", this.removeFirstSlice);
		
		this.amplitudeMethod = optionXML.getValue("processing", "amplitude.method", this.amplitudeMethod);
		this.widthMethod = optionXML.getValue("processing", "width.method", this.widthMethod);
	}
	
	/**
	 * The getNext* calls must follow the order in which each kind of field was added. Numbers are
	 * shown with 0 decimals, so a critical distance of 7.6 is displayed as "8" and becomes 8 when
	 * OK is pressed unchanged. The int casts truncate, so 3.9 gives 3. Cancel changes nothing.
	 */
	public void getValuesViaDialog() {
		GenericDialog gd = new GenericDialog("FNTD Processing Options");
		gd.addCheckbox("Remove first slice?", this.removeFirstSlice);
		gd.addMessage("Closest distance of two trackspots to be included in analyses (in px)");
		gd.addNumericField("Critical distance", this.criticalDistance, 0);
		gd.addMessage("Evaluation radius around trackspot (in px)");
		gd.addNumericField("Evaluation Radius", this.evaluationRadius, 0);
		gd.addMessage("Minimal number of slices a track has to cross to be included into analysis");
		gd.addNumericField("Min. no. of slices", this.minNoSlices, 0);
		gd.addMessage("Minimal number of trackspots a track has to have to be included into analysis");
		gd.addNumericField("Min. no. of trackspots", this.minNoTrackspots, 0);
		gd.addChoice("Amplitude method", this.amplitudeMethods, this.amplitudeMethod);
		gd.addChoice("Width method", this.widthMethods, this.widthMethod);
		
		Panel p = new Panel();
		Button resetButton = new Button("Reset all to default");
		p.add(resetButton);
		// shows the defaults in the dialog: OK takes them, Cancel keeps the options
		resetButton.addActionListener(a -> {
			ProcessingOptions d = new ProcessingOptions();
			((Checkbox) gd.getCheckboxes().get(0)).setState(d.removeFirstSlice);
			// The entries follow the order in which the numeric fields were added, so index i
			// matches getNumericFields().get(i). Reordering the dialog means updating this array
			// and the checkbox and choice indices.
			double[] numbers = {d.criticalDistance, d.evaluationRadius, d.minNoSlices, d.minNoTrackspots};
			for (int i = 0; i < numbers.length; i++) ((TextField) gd.getNumericFields().get(i)).setText(IJ.d2s(numbers[i], 0));
			((Choice) gd.getChoices().get(0)).select(d.amplitudeMethod);
			((Choice) gd.getChoices().get(1)).select(d.widthMethod);
		});
		gd.addPanel(p);
		
		gd.showDialog();
		if (gd.wasCanceled())
			return;
		
		this.removeFirstSlice = gd.getNextBoolean();
		this.criticalDistance = gd.getNextNumber();
		this.evaluationRadius = (int)gd.getNextNumber();
		this.minNoSlices = (int)gd.getNextNumber();
		this.minNoTrackspots = (int)gd.getNextNumber();
		this.amplitudeMethod = gd.getNextChoice();
		this.widthMethod = gd.getNextChoice();
	}
	
	/**
	 * The XML attribute MinimalDistance fills criticalDistance. Each lookup receives the default
	 * from this() as its last argument.
	 */
	public ProcessingOptions(ReadXML optionXML) {
		this();
		
		this.removeFirstSlice = optionXML.getValue("Image", "RemoveFirstSlice", this.removeFirstSlice);
		
		this.amplitudeMethod = optionXML.getValue("Trackspots", "AmplitudeMethod", this.amplitudeMethod);
		this.widthMethod = optionXML.getValue("Trackspots", "WidthMethod", this.widthMethod);
		this.criticalDistance = optionXML.getValue("Trackspots", "MinimalDistance", this.criticalDistance);
		this.evaluationRadius = optionXML.getValue("Trackspots", "EvaluationRadius", this.evaluationRadius);
		
		this.minNoSlices = optionXML.getValue("Tracks", "MinimumNumberOfSlices", this.minNoSlices);
		this.minNoTrackspots = optionXML.getValue("Tracks", "MinimumNumberOfTrackspots", this.minNoTrackspots);
	}
	
	/**
	 * Values are written with String.valueOf, so a criticalDistance of 7 is stored as "7.0" while
	 * an evaluationRadius of 3 is stored as "3".
	 */
	public Element toXML(Document doc) {
		Element procOps = doc.createElement("Processing");
		
		Element rmPar = doc.createElement("Image");
		rmPar.setAttribute("RemoveFirstSlice", String.valueOf(this.removeFirstSlice));
		procOps.appendChild(rmPar);

		Element tsPar = doc.createElement("Trackspots");
		tsPar.setAttribute("AmplitudeMethod", this.amplitudeMethod);
		tsPar.setAttribute("WidthMethod", this.widthMethod);
		tsPar.setAttribute("MinimalDistance", String.valueOf(this.criticalDistance));
		tsPar.setAttribute("EvaluationRadius", String.valueOf(this.evaluationRadius));
		procOps.appendChild(tsPar);
		
		Element trPar = doc.createElement("Tracks");
		trPar.setAttribute("MinimumNumberOfSlices", String.valueOf(this.minNoSlices));
		trPar.setAttribute("MinimumNumberOfTrackspots", String.valueOf(this.minNoTrackspots));
		procOps.appendChild(trPar);
		
		return procOps;
	}
}
