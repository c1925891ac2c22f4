/*
 * Manual driver for the FNTD processing chain. main opens a test image, loads its options from
 * XML, saves and reloads them in the new-style XML, runs an FNTDworkflow, writes the original,
 * background and processed images as TIFF, writes trackspot and track results as CSV and shows the
 * track properties in an ImageJ results table. The other static methods are independent helpers: a
 * fixed status message, a TurboReg alignment call with fixed file paths, loading options through
 * ImportOptionsFromR, and a converter that stacks lsm files sharing an id into one TIFF.
 */
package fntd;

import Commons.Misc;
import Commons.TurboReg_;

import fntd.io.ImportOptionsFromR;
import fntd.io.OpenImage;
import fntd.io.SaveImage;
import fntd.options.FNTDoptions;
import fntd.tracking.TrackResults;
import fntd.tracking.TrackspotResults;
import fntd.workflow.FNTDworkflow;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.measure.ResultsTable;
import ij.plugin.HyperStackConverter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.xml.sax.SAXException;

public class Test {
	
	public static String message() {
		return("Connection to FNTD java package established.");
	}
	
	public static void main ( final String[] args ) throws ParserConfigurationException, SAXException, IOException, InvalidFormatException, FNTDexception, TransformerException, InterruptedException {
		
		System.out.println("Hallo, test run!");
		
		// Open image
		ImagePlus imp = OpenImage.open("./src/main/resources/RJavaCompatibility/lu0512px100s.tif");
		
		// Load options from options XML file
		FNTDoptions options = new FNTDoptions("./src/main/resources/RJavaCompatibility/lu0512px100s.xml", "lu0512px100s");
		
		// Save as XML, so that all other functions can check for an XML version
		options.saveAsXML("./src/main/resources/RJavaCompatibility/lu0512px100s.NewStyle.xml");
		
		// Load that again
		FNTDoptions options2 = new FNTDoptions("./src/main/resources/RJavaCompatibility/lu0512px100s.NewStyle.xml", "lu0512px100s");
		
		// Create workflow
		FNTDworkflow wf = new FNTDworkflow(imp, options);
		
		// Run workflow
		wf.process();
		
		// Get results (images)
		ImagePlus resImg = wf.getResultingImage();
		ImagePlus bkgImg = wf.getBackgroundImage();
		ImagePlus orgImg = wf.getOriginalImage();
		
		// Save images to disk
		FileSaver fs = new FileSaver (orgImg);
		fs.saveAsTiff("Original.tiff");
		
		fs = new FileSaver (bkgImg);
		fs.saveAsTiff("Background.tiff");
		
		fs = new FileSaver (resImg);
		fs.saveAsTiff("Processed.tiff");
		
		// Get results (trackspot, track level)
		wf.getResultingTracks();
		TrackspotResults dfTrackspots = wf.getTrackspotResults();
		
		// Save to csv
		dfTrackspots.saveToCSV("./src/main/resources/RJavaCompatibility/dfTrackspots.csv");
		
		// Save to csv
		TrackResults dfTracks = wf.getTrackResults();
		dfTracks.saveToCSV("./src/main/resources/RJavaCompatibility/dfTracks.csv");
		
		// Create results table and display
        ResultsTable tracksResults = new ResultsTable();
        
        // The array is indexed [column][row], as the loops below read it: dfTracksTable.length
        // columns and dfTracksTable[0].length tracks.
        double[][] dfTracksTable = dfTracks.getProperties();
        
        // Fill table
        for (int i = 0; i < dfTracksTable[0].length; i++) {
        	tracksResults.incrementCounter();
        	for (int j = 0; j < dfTracksTable.length; j++) {
        		tracksResults.addValue(
        				dfTracks.getColumnName(j),
        				String.format(Locale.ROOT, dfTracks.getColumnFormat(j), dfTracksTable[j][i])
        				);
            }
        }
        
        tracksResults.show("Track Results");

		System.out.println("Tschuess, test run!");
		
	}
	
	
	// IBCT: Register images to check for xshift, yshift, ...
	public static void registerMrBurns() {
		TurboReg_ tr = new TurboReg_();
		// TurboReg command-line call that aligns the second file to the first using a
		// translation-only transformation and shows the result.
		tr.run("-align -file D:\\temp\\sg82020d.FLUKA.image.tif 0 0 20 17 -file D:\\temp\\sg82020d.Giraffe.image.tif 0 0 20 17 -translation 10 10 10 10 -showOutput");
	}
	
	// Run demo for IBCT group
	public static void demo() throws ParserConfigurationException, SAXException, IOException, InvalidFormatException {
		File optionsFile = Misc.getFileFromRessources("TestImages/IBCT.Options.TestImages.xml");
		ImportOptionsFromR Roptions = new ImportOptionsFromR (optionsFile);
		FNTDoptions myOptions = Roptions.fntdOptions;		
		
		System.out.println("Option file loaded.");
	}
	
	public static void someCode() throws FNTDexception {
	}
	
	// Usefull code tidbits
	public static void FileConverter() {
		// Get folder content names
		File folder = new File("D:/workspaces/LSM/LET/");
		// listFiles returns null if the folder does not exist, so the loop below requires the
		// folder to be present.
		File[] listOfFiles = folder.listFiles();
		ArrayList<String> ids = new ArrayList<>();
		ArrayList<String> fullnames = new ArrayList<>();
		ArrayList<String> basenames = new ArrayList<>();
		// j is the index of the last entry added to the parallel lists, because i also counts
		// files that were skipped.
		int j = -1;
		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].isFile() && listOfFiles[i].getName().contains("lsm")) {
				fullnames.add( listOfFiles[i].getAbsolutePath() );
				j++;
				basenames.add( FilenameUtils.getBaseName( fullnames.get( j ) ) );
				// The base name must be at least six characters long, or substring throws.
				ids.add( basenames.get( j ).substring( 0, 6 ) ); // first 6 letters form the id
			}
		}
		// Get path
		String thePath = FilenameUtils.getFullPath( fullnames.get(0) );
		// Get unique ids
		Set<String> uniqueIds = new HashSet<String>( ids );
		// For each ID
		for (String curId : uniqueIds) {
			// Search position in list
			ArrayList<Integer> indexList = new ArrayList<>();
			// Collects every list position whose id matches, in directory listing order.
			for (int i = 0; i < ids.size(); i++) {
				if ( curId.equals( ids.get( i ) ) ) {
					indexList.add( i );
				}
			}
			// Stack all images sharing this id
			ImagePlus img = OpenImage.open( fullnames.get( indexList.get( 0 ) ) );
			// The stack takes its size from the first image, so every image added to it must have
			// the same width and height.
			ImageStack is = new ImageStack( img.getWidth(), img.getHeight() );
			
			for (int i = 0; i < indexList.size(); i++) {
				img = OpenImage.open( fullnames.get( indexList.get( i ) ) );
				// Selects the first channel, slice and frame, so getProcessor returns that plane.
				img.setPosition( 1, 1, 1 );
				is.addSlice( img.getProcessor() );
			}
			ImagePlus resImg = new ImagePlus( curId, is );
			// With one channel, one slice and indexList.size() frames, each source image becomes
			// one time point.
			resImg = HyperStackConverter.toHyperStack( resImg, 1, 1, indexList.size(), "xyztc", "grayscale");
			// For example, id abc123 with three files is written as abc123_3snaps.tif in the
			// folder of the first file.
			SaveImage.saveTIFF( resImg, thePath + curId + "_" + indexList.size() + "snaps.tif");
		}
		
	}

}
