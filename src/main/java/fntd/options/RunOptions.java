/*
 * Holds the run settings: input and output paths, sample id length, debug and parallel-run
 * settings, and which plots go into the report. Each object starts from setDefaultValues and can
 * then be filled from ImageJ preferences, a new-style XML layout, an older lowercase-keyed layout
 * or a dialog. It can be written back to preferences or to XML. Preferences and the dialog cover
 * all sixteen fields, while the new-style XML covers only the paths and report groups, so the run
 * settings keep their defaults when loaded from it and toXML does not write them.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RunOptions {
	//Paths
	public String dataPath;
	public String savePath;
	public String trackingParFile;
	public String distributionParFile;
	public String metaDataFile;
	
	//Samples
	public int idLength;
	
	//Run
	public boolean debugMode;

	/**
	 * The dialog stores the selected label itself, so after a dialog run useCluster holds one of
	 * these strings.
	 */
	final String[] useClusterChoices = { "Sample-wise", "Frame-wise", "No" };
	public String useCluster;
	
	public int maxNCores;
	
	public String processHeapSpaceArg;
	public boolean useTrackingResults;
	
	//Report
	boolean plotImagesForReport;
	/**
	 * The report fields have no access modifier, so only classes in package fntd.options can read
	 * them directly.
	 */
	boolean distributionPlots;
	
	/**
	 * After the dialog, distributionPlotsLog holds one of these labels, but XML or preferences may
	 * supply any string.
	 */
	final String[] distributionPlotsLogChoices = { "none", "xz" };
	String distributionPlotsLog;
	
	boolean correctionPlots;
	boolean stragglingPlots;
	
	public RunOptions() {
		setDefaultValues();
	}
	
	/**
	 * The reset button in getValuesViaDialog builds a new RunOptions to read these values, so they
	 * are also what reset shows. distributionParFile defaults to an empty string, while the other
	 * two file names have defaults.
	 */
	private void setDefaultValues() {
		this.dataPath = ".";
		this.savePath = ".";
		this.trackingParFile = "tracking.parameters.xlsx";
		this.distributionParFile = "";
		this.metaDataFile = "meta.data.xlsx";
		
		this.idLength = 6;
		
		this.debugMode = false;
		this.useCluster = "Sample-wise";
		this.maxNCores = 10000;
		this.processHeapSpaceArg = "-Xmx1g";
		this.useTrackingResults = false;
		
		this.plotImagesForReport = false;
		this.distributionPlots = true;
		this.distributionPlotsLog = "none";
		this.correctionPlots = false;
		this.stragglingPlots= false;
	}
	
	/**
	 * Copies all sixteen fields without calling this(), and the String fields share the same
	 * objects.
	 */
	public RunOptions(RunOptions org) {
		this.dataPath = org.dataPath;
		this.savePath = org.savePath;
		this.trackingParFile = org.trackingParFile;
		this.distributionParFile = org.distributionParFile;
		this.metaDataFile = org.metaDataFile;
		
		this.idLength = org.idLength;
		
		this.debugMode = org.debugMode;
		this.useCluster = org.useCluster;
		this.maxNCores = org.maxNCores;
		this.processHeapSpaceArg = org.processHeapSpaceArg;
		this.useTrackingResults = org.useTrackingResults;
		
		this.plotImagesForReport = org.plotImagesForReport;
		this.distributionPlots = org.distributionPlots;
		this.distributionPlotsLog = org.distributionPlotsLog;
		this.correctionPlots = org.correctionPlots;
		this.stragglingPlots = org.stragglingPlots;
	}
	
	/**
	 * Any key that is absent yields the value already in the field, which is the default set by
	 * this(). Keys carry a leading dot because Prefs.set in toPrefs stores "FNTD.x" as ".FNTD.x".
	 */
	public RunOptions(boolean fromPrefs) {
		this();
		
		if (fromPrefs) {
			this.dataPath = Prefs.getString(".FNTD.dataPath", this.dataPath);
			this.savePath = Prefs.getString(".FNTD.savePath", this.savePath);
			this.trackingParFile = Prefs.getString(".FNTD.trackingParFile", this.trackingParFile);
			this.distributionParFile = Prefs.getString(".FNTD.distributionParFile", this.distributionParFile);
			this.metaDataFile = Prefs.getString(".FNTD.metaDataFile", this.metaDataFile);
			
			this.idLength = Prefs.getInt(".FNTD.idLength", this.idLength);
			
			this.debugMode = Prefs.getBoolean(".FNTD.debugMode", this.debugMode);
			this.useCluster = Prefs.getString(".FNTD.useCluster", this.useCluster);
			this.maxNCores = Prefs.getInt(".FNTD.maxNCores", this.maxNCores);
			this.processHeapSpaceArg = Prefs.getString(".FNTD.processHeapSpaceArg", this.processHeapSpaceArg);
			this.useTrackingResults = Prefs.getBoolean(".FNTD.useTrackingResults", this.useTrackingResults);

			this.plotImagesForReport = Prefs.getBoolean(".FNTD.plotImagesForReport", this.plotImagesForReport);
			this.distributionPlots = Prefs.getBoolean(".FNTD.distributionPlots", this.distributionPlots);
			this.distributionPlotsLog = Prefs.getString(".FNTD.distributionPlotsLog", this.distributionPlotsLog);
			this.correctionPlots = Prefs.getBoolean(".FNTD.correctionPlots", this.correctionPlots);
			this.stragglingPlots = Prefs.getBoolean(".FNTD.stragglingPlots", this.stragglingPlots);
		}
	}
	
	/**
	 * Prefs.savePreferences at the end writes the whole preference table to disk right away,
	 * including entries set elsewhere.
	 */
	public void toPrefs() {
		Prefs.set("FNTD.dataPath", this.dataPath);
		Prefs.set("FNTD.savePath", this.savePath);
		Prefs.set("FNTD.trackingParFile", this.trackingParFile);
		Prefs.set("FNTD.distributionParFile", this.distributionParFile);
		Prefs.set("FNTD.metaDataFile", this.metaDataFile);
		
		Prefs.set("FNTD.idLength", this.idLength);
		
		Prefs.set("FNTD.debugMode", this.debugMode);
		Prefs.set("FNTD.useCluster", this.useCluster);
		Prefs.set("FNTD.maxNCores", this.maxNCores);
		Prefs.set("FNTD.processHeapSpaceArg", this.processHeapSpaceArg);
		Prefs.set("FNTD.useTrackingResults", this.useTrackingResults);

		Prefs.set("FNTD.plotImagesForReport", this.plotImagesForReport);
		Prefs.set("FNTD.distributionPlots", this.distributionPlots);
		Prefs.set("FNTD.distributionPlotsLog", this.distributionPlotsLog);
		Prefs.set("FNTD.correctionPlots", this.correctionPlots);
		Prefs.set("FNTD.stragglingPlots", this.stragglingPlots);
		
		Prefs.savePreferences();
	}
	
	/**
	 * Reads only the Paths and Report groups. debugMode, useCluster, maxNCores,
	 * processHeapSpaceArg and useTrackingResults keep their defaults.
	 */
	public RunOptions(ReadXML optionXML) {
		this();
		
		this.dataPath = optionXML.getValue("Paths", "DataPath", this.dataPath);
		this.savePath = optionXML.getValue("Paths", "SavePath", this.savePath);
		this.trackingParFile = optionXML.getValue("Paths", "TrackingParFile", this.trackingParFile);
		this.distributionParFile = optionXML.getValue("Paths", "DistributionParFile", this.distributionParFile);
		this.metaDataFile = optionXML.getValue("Paths", "MetaDataFile", this.metaDataFile);
		
		// The id length is not read from this layout. Every object loaded this way gets -1 in
		// place of the default 6, and toXML writes no id length either.
		this.idLength = -1;
		
		this.plotImagesForReport = optionXML.getValue("Report", "SampleImages", this.plotImagesForReport);
		this.distributionPlots = optionXML.getValue("Report", "DistributionPlots", this.distributionPlots);
		this.distributionPlotsLog = optionXML.getValue("Report", "DistributionPlotLogAxes", this.distributionPlotsLog);
		this.correctionPlots = optionXML.getValue("Report", "CorrectionPlots", this.correctionPlots);
		this.stragglingPlots = optionXML.getValue("Report", "StragglingPlots", this.stragglingPlots);
	}
	
	/**
	 * Reads the sections "paths", "samples" and "analyzing", with the report flags coming from
	 * "analyzing". Unlike the ReadXML constructor it reads idLength. It overwrites only the fields
	 * it names and leaves the rest of the object as it is.
	 */
	public void readOldRstyleXML(ReadXML optionXML) {
		this.dataPath = optionXML.getValue("paths", "data.path", this.dataPath);
		this.savePath = optionXML.getValue("paths", "save.path", this.savePath);
		this.trackingParFile = optionXML.getValue("paths", "tracking.par.file", this.trackingParFile);
		this.distributionParFile = optionXML.getValue("paths", "distribution.par.file", this.distributionParFile);
		this.metaDataFile = optionXML.getValue("paths", "meta.data.file", this.metaDataFile);
		
		this.idLength = optionXML.getValue("samples", "id.length", this.idLength);
		
		this.plotImagesForReport = optionXML.getValue("analyzing", "plot.images.for.report", this.plotImagesForReport);
		this.distributionPlots = optionXML.getValue("analyzing", "distribution.plots", this.distributionPlots);
		this.distributionPlotsLog = optionXML.getValue("analyzing", "distribution.plots.log", this.distributionPlotsLog);
		this.correctionPlots = optionXML.getValue("analyzing", "correction.plots", this.correctionPlots);
		this.stragglingPlots = optionXML.getValue("analyzing", "straggling.plots", this.stragglingPlots);
	}
	
	/**
	 * Loading the result back through the ReadXML constructor gives idLength -1 and default run
	 * settings, because neither is written here. Booleans are written as "true" or "false".
	 */
	public Element toXML(Document doc) {
		Element batchOptionsElement = doc.createElement("Run");
		
		Element pathsElement = doc.createElement("Paths");
		pathsElement.setAttribute("DataPath", this.dataPath);
		pathsElement.setAttribute("SavePath", this.savePath);
		pathsElement.setAttribute("TrackingParFile", this.trackingParFile);
		pathsElement.setAttribute("DistributionParFile", this.distributionParFile);
		pathsElement.setAttribute("MetaDataFile", this.metaDataFile);
		batchOptionsElement.appendChild(pathsElement);
		
		
		Element reportElement = doc.createElement("Report");
		reportElement.setAttribute("SampleImages", String.valueOf(this.plotImagesForReport));
		reportElement.setAttribute("CorrectionPlots", String.valueOf(this.correctionPlots));
		reportElement.setAttribute("StragglingPlots", String.valueOf(this.stragglingPlots));
		reportElement.setAttribute("DistributionPlots", String.valueOf(this.distributionPlots));
		reportElement.setAttribute("DistributionPlotLogAxes", this.distributionPlotsLog);
		batchOptionsElement.appendChild(reportElement);

		return batchOptionsElement;
	}
	
	/**
	 * GenericDialog keeps a separate read position for each kind of field, so the getNext* calls
	 * below must follow the add order within each kind. The string fields are dataPath, savePath,
	 * metaDataFile, trackingParFile, distributionParFile and, sixth, processHeapSpaceArg. The
	 * numeric fields are idLength and then maxNCores. There are six checkboxes and two choices.
	 * Cancel leaves every field unchanged.
	 */
	public void getValuesViaDialog() {
		GenericDialog gd = new GenericDialog("FNTD Batch Options");
		gd.addStringField("Path to data", this.dataPath);
		gd.addStringField("Path to save results", this.savePath);
		gd.addStringField("Sample meta data xls file", this.metaDataFile);
		gd.addStringField("Tracking parameter xls file", this.trackingParFile);
		gd.addStringField("Distribution parameter xls file", this.distributionParFile);
		gd.addNumericField("Id length", this.idLength, 0);
		gd.addCheckbox("Run in debug mode", this.debugMode);
		gd.addChoice("Run parallel", this.useClusterChoices, this.useCluster);
		gd.addNumericField("Max. no. of cores to use", this.maxNCores, 0);
		gd.addStringField("Heap space argument", this.processHeapSpaceArg);
		gd.addCheckbox("Use results from previous tracking", this.useTrackingResults);
		gd.addCheckbox("Save tracking images for report", this.plotImagesForReport);
		gd.addCheckbox("Distribution plots in report", this.distributionPlots);
		gd.addChoice("Log axes in distribution plot", this.distributionPlotsLogChoices, this.distributionPlotsLog);
		gd.addCheckbox("Correction plots in report", this.correctionPlots);
		gd.addCheckbox("Straggling plots in report", this.stragglingPlots);
		
		Panel p = new Panel();
		Button resetButton = new Button("Reset all to default");
		p.add(resetButton);
		resetButton.addActionListener(new ActionListener() {
            // shows the defaults in the dialog: OK takes them, Cancel keeps the options
            @Override
            public void actionPerformed(ActionEvent arg0) {
            	RunOptions d = new RunOptions();
            	// The entries follow the string fields' add order, so index i matches
            	// getStringFields().get(i). processHeapSpaceArg comes last because its field was
            	// added after the first five.
            	String[] strings = {d.dataPath, d.savePath, d.metaDataFile, d.trackingParFile, d.distributionParFile, d.processHeapSpaceArg};
            	for (int i = 0; i < strings.length; i++) ((TextField) gd.getStringFields().get(i)).setText(strings[i]);
            	((TextField) gd.getNumericFields().get(0)).setText(IJ.d2s(d.idLength, 0));
            	((TextField) gd.getNumericFields().get(1)).setText(IJ.d2s(d.maxNCores, 0));
            	// The entries follow the checkbox add order: debug, tracking results, report
            	// images, distribution, correction and straggling plots.
            	boolean[] states = {d.debugMode, d.useTrackingResults, d.plotImagesForReport, d.distributionPlots, d.correctionPlots, d.stragglingPlots};
            	for (int i = 0; i < states.length; i++) ((Checkbox) gd.getCheckboxes().get(i)).setState(states[i]);
            	((Choice) gd.getChoices().get(0)).select(d.useCluster);
            	((Choice) gd.getChoices().get(1)).select(d.distributionPlotsLog);
            }
		});
		
		gd.addPanel(p);
		
		gd.showDialog();
		if (gd.wasCanceled())
			return;
		
		this.dataPath = gd.getNextString();
		this.savePath = gd.getNextString();
		this.metaDataFile = gd.getNextString();
		this.trackingParFile = gd.getNextString();
		this.distributionParFile = gd.getNextString();
		// The cast truncates, so an entry of 6.8 gives 6.
		this.idLength = (int)gd.getNextNumber();
		this.debugMode = gd.getNextBoolean();
		this.useCluster = gd.getNextChoice();
		// The same truncation applies, and no bound is applied, so 0 or a negative count is stored
		// as entered.
		this.maxNCores = (int)gd.getNextNumber();
		this.processHeapSpaceArg = gd.getNextString();
		this.useTrackingResults = gd.getNextBoolean();
		this.plotImagesForReport = gd.getNextBoolean();
		this.distributionPlots = gd.getNextBoolean();
		this.distributionPlotsLog = gd.getNextChoice();
		this.correctionPlots = gd.getNextBoolean();
		this.stragglingPlots = gd.getNextBoolean();
	}
}
