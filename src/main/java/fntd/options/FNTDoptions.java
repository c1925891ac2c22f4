package fntd.options;

import fntd.display.FNTDprogress;
import fntd.io.ReadXLSX;
import fntd.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class FNTDoptions {

/**
 * version of XML files
 */
   private final String currentXMLfileVersion = "2.0";

/** 
 * public access to all possible options and parameters
 */     
   public String 
      sampleID; // usually set when a specific options file is requested
   
   public SampleOptions       
         sampleOptions = new SampleOptions();
   
   public RunOptions          
         runOptions = new RunOptions();
   
   public ProcessingOptions   
         processingOptions = new ProcessingOptions();
   
   public TrackerOptions      
         trackerOptions = new TrackerOptions();
   
   public LinkerOptions       
         linkerOptions = new LinkerOptions();
   
   public CorrectionOptions   
         correctionOptions = new CorrectionOptions();
   
   public CalibrationOptions  
         calibrationOptions = new CalibrationOptions();
   
   /**
    * default constructor
    */
   public FNTDoptions() {
         setDefaultValues();
   }
   
// ###########################################################
// ###################### default values #####################
// ###########################################################
   
/**
 * set default values for all parameters
 */
   private void setDefaultValues() {
         sampleID                    = "FNTD sample";         

      // defaults for all classes are set by default constructors
   }
   
   
   // ###########################################################
   // #################### constructors #########################
   // ###########################################################

/**
 * copy constructor
 * @param org 
 */
   public FNTDoptions(FNTDoptions org) {  
         this.sampleID               = org.sampleID;         

         this.runOptions   = new RunOptions(org.runOptions);         
         this.sampleOptions   = new SampleOptions(org.sampleOptions);
         this.processingOptions = new ProcessingOptions(org.processingOptions);
         this.trackerOptions = new TrackerOptions(org.trackerOptions);
         this.linkerOptions = new LinkerOptions(org.linkerOptions);
         this.correctionOptions = new CorrectionOptions(org.correctionOptions);
         this.calibrationOptions = new CalibrationOptions(org.calibrationOptions);
              
   }
   
/**
 * constructor that reads from ImageJ preferences if requested
 * @param fromPrefs 
 */
   public FNTDoptions(boolean fromPrefs) {  
      this(); 
      if (fromPrefs) {
         fromPrefs();
      }
   }
   
   /**
    * reads all values from ImageJ preferences
    */
   private void fromPrefs() {
         sampleID                    = Prefs.getString(".FNTD.sampleID", sampleID);                
         runOptions   = new RunOptions(true);          
         sampleOptions   = new SampleOptions(true);
         trackerOptions = new TrackerOptions(true);
         linkerOptions = new LinkerOptions(true);
         processingOptions = new ProcessingOptions(true);
         correctionOptions = new CorrectionOptions(true);
         calibrationOptions = new CalibrationOptions(true);
   }

   /**
    * saves all values in ImageJ preferences
    */
   public void toPrefs() {
      // store all values in preferences
         Prefs.set("FNTD.sampleID", sampleID);
         Prefs.savePreferences();          
         
         runOptions.toPrefs();          
         sampleOptions.toPrefs();
         trackerOptions.toPrefs();
         linkerOptions.toPrefs();
         processingOptions.toPrefs();
         correctionOptions.toPrefs();
         calibrationOptions.toPrefs();
               
   }
   
   
   /**
    * read options from XML file. Check format version of XML file.
    * Formats prior to 2.0 are handled by special readers using either
    * R-style XML
    * or old structure of XLS file.
    * @param xmlFileName
    * @param sampleID
    * @throws IOException
    * @throws InvalidFormatException 
    */
   public FNTDoptions(String xmlFileName, String sampleID) throws IOException, InvalidFormatException {
         this();
         
         ReadXML optionXML = new ReadXML(xmlFileName);
         
         FNTDprogress.startMessage("Reading options for sample " + 
                    sampleID + " from file " + xmlFileName);
                 
         String version = optionXML.getValue("", "FileVersion", "pre2.0");
         this.sampleID = optionXML.getValue("", "sampleID", this.sampleID);     
         
         switch (version)  {
            
            case "2.0":
               fromXML(optionXML);
               break;
            
            default:
               fromOldXMLandXLS(xmlFileName, sampleID);  
               break;
               
         } // switch
   }
   
   
   /**
    * get options from current XML file
    */
   private void fromXML(ReadXML optionXML)  {
      
         this.runOptions             = new RunOptions(optionXML);
         this.sampleOptions          = new SampleOptions(optionXML);
         this.correctionOptions      = new CorrectionOptions(optionXML);
         this.trackerOptions         = new TrackerOptions(optionXML);
         this.linkerOptions          = new LinkerOptions(optionXML); 
         this.processingOptions      = new ProcessingOptions(optionXML);
         this.calibrationOptions     = new CalibrationOptions(optionXML);     
   }
         

/**
 * read options from old R-style files (XML) 
 * and from multiple sheets in an xlsx file
 */   
   private void fromOldXMLandXLS(String xmlFileName, String sampleID) 
                  throws IOException, InvalidFormatException   {
         FNTDprogress.message(" - switching to old R-style xml file "
                                     + xmlFileName);                          
            
            readOldRstyleXML(xmlFileName);
                        
            this.sampleID   = sampleID;                                    
            Path curPath = Paths.get(xmlFileName).
                              toAbsolutePath().getParent();             
            
            String pathMeta = Paths.get(curPath.toString(),
                                  runOptions.metaDataFile).toString();        
            FNTDprogress.message(" - reading meta data for sample " 
                  + sampleID + " from old R-style xls file at \"" + pathMeta + "\"");
            
            readMetaDataXLS(pathMeta, sampleID);
            
            String pathTrack = Paths.get(curPath.toString(),
                                  runOptions.dataPath,
                                  runOptions.trackingParFile).toString();
            FNTDprogress.message(" - reading tracker/linker settings for sample " 
                              + sampleID + " from old R-style xls file " + pathTrack);
            
         readTrackingXLS(pathTrack, sampleID);
            
   }
         
   
   
   
   
   
   // ###########################################################
   // ###################### XML methods ########################
   // ###########################################################
   
/**
 * read from XML file in old "R-style" format. 
 * @param xmlFileName
 * @return true if reading was successful
 */
   public boolean readOldRstyleXML(String xmlFileName) {
         ReadXML optionXML = new ReadXML(xmlFileName);
              
         runOptions.readOldRstyleXML(optionXML);
         sampleOptions.readOldRstyleXML(optionXML);
         // trackerOptions missing in old R-style XML file
         // linkerOptions missing in old R-style XML file
         processingOptions.readOldRstyleXML(optionXML);
         correctionOptions.readOldRstyleXML(optionXML);    
         calibrationOptions.readOldRstyleXML(optionXML);
            
         return true;
   }
  
/**
 * Save the options as XML file
 * @param xmlFileName     name of XML file to be written
 * @throws ParserConfigurationException
 * @throws TransformerConfigurationException
 * @throws TransformerException 
 */
   public void saveAsXML(String xmlFileName) throws 
            ParserConfigurationException, TransformerConfigurationException, TransformerException  {              
   
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
               DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
               Document doc = docBuilder.newDocument();
               Element rootElement = doc.createElement("FNTDoptions");
               rootElement.setAttribute("FileVersion", currentXMLfileVersion);
               doc.appendChild(rootElement);
           
               
         rootElement.setAttribute("sampleID", sampleID);
         
         rootElement.appendChild(runOptions.toXML(doc));
         rootElement.appendChild(sampleOptions.toXML(doc));
         rootElement.appendChild(processingOptions.toXML(doc));
         rootElement.appendChild(correctionOptions.toXML(doc));         
         rootElement.appendChild(trackerOptions.toXML(doc));
         rootElement.appendChild(linkerOptions.toXML(doc));  
         rootElement.appendChild(calibrationOptions.toXML(doc));
               
         TransformerFactory transformerFactory = TransformerFactory.newInstance();
               Transformer transformer = transformerFactory.newTransformer();

         // pretty format output
         transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

         DOMSource source = new DOMSource(doc);
               StreamResult result = new StreamResult(new File(xmlFileName));

               // write to file / stream
               transformer.transform(source, result);
   }  
   
   
   // ###########################################################
   // ###################### XLSX methods #######################
   // ###########################################################
   
/**
 * present a dialog for sample ID selection
 * @param xlsFileName
 * @throws IOException
 * @throws InvalidFormatException 
 */
   public void selectID(String xlsFileName) throws IOException, InvalidFormatException {
                
         ReadXLSX dataXLS = new ReadXLSX(xlsFileName,0);
         int index = dataXLS.getColIndex("id");
         if (index>=0) {            
            GenericDialog gd = new GenericDialog("Select sample ID", null);
            gd.addChoice("Available IDs", dataXLS.getCol("id"), dataXLS.getCol("id")[0]);
            gd.showDialog();
            if (gd.wasOKed()) {                
               this.sampleID = gd.getNextChoice();
            } else System.out.println("Id selection aborted.");
         } else FNTDprogress.error(
                     "No \"id\" column in tracking file");
   }     
   
   
/**
 * read information from meta data sheet in XLSX file
 * @param fileName
 * @param sampleID
 * @return
 * @throws IOException
 * @throws InvalidFormatException 
 */
   public final boolean readMetaDataXLS(String fileName, String sampleID) throws IOException, InvalidFormatException {
         ReadXLSX metaDataXLSX = new ReadXLSX(fileName, 0);      
         
         int index = 0; // use line 0 if "id" does not exist
         // find correct line of values by searching "id" column
         if (Arrays.asList(metaDataXLSX.getColNames()).contains("id")) {
            index = Arrays.asList(metaDataXLSX.getCol("id")).indexOf(sampleID);
            if (index == -1) {
               FNTDprogress.error("Sample \"" + sampleID + 
                     "\" not found in tracking parameter file.");
            }
         } else {
            FNTDprogress.error(
                  "No \"id\" column in tracking file");
         }
         
         // get information
         sampleOptions.beamEnergy_MeVu = metaDataXLSX.getFromXLSX("E.MeV.u", index, sampleOptions.beamEnergy_MeVu);
         sampleOptions.beamParticle    = metaDataXLSX.getFromXLSX("particle.name", index, sampleOptions.beamParticle);
         calibrationOptions.sensitivityFactor = metaDataXLSX.getFromXLSX("sens.factor", index, calibrationOptions.sensitivityFactor);
         calibrationOptions.LETfactor  = metaDataXLSX.getFromXLSX("LET.factor", index, calibrationOptions.LETfactor);
         
         return true; // TODO change if error occurs
   }

/**
 * read information from tracking parameter sheet in XLSX file
 * @param fileName
 * @param sampleID
 * @return
 * @throws IOException
 * @throws InvalidFormatException 
 */
   public final boolean readTrackingXLS(String fileName, String sampleID) throws IOException, InvalidFormatException {
      
         ReadXLSX trackingXLSX = new ReadXLSX(fileName, 0);
         int index = 0; // use line 0 if "id" does not exist
         // find correct line of values by searching "id" column
         // if "id" exists
         if (Arrays.asList(trackingXLSX.getColNames()).contains("id")) {
            index = Arrays.asList(trackingXLSX.getCol("id")).indexOf(sampleID);
            if (index == -1) {
               FNTDprogress.error("Sample \"" + sampleID + 
                     "\" not found in tracking parameter file.");
            }
         // if "id" does not exist
         } else {
           FNTDprogress.error(
                 "No \"id\" column in tracking file");          
         } 
         
         // get information
         trackerOptions.rad = trackingXLSX.getFromXLSX("radius", index, trackerOptions.rad);
         trackerOptions.cut = trackingXLSX.getFromXLSX("cutoff", index, trackerOptions.cut);
         trackerOptions.threshold = trackingXLSX.getFromXLSX("percentile", index, trackerOptions.threshold);
         trackerOptions.absoluteThreshold = false; // old R style tracking parameter file only allows percentile thresholding 
         
         linkerOptions.linkRange = trackingXLSX.getFromXLSX("link.range", index, linkerOptions.linkRange);
         linkerOptions.maxDisplacement = trackingXLSX.getFromXLSX("displacement", index, linkerOptions.maxDisplacement);
         linkerOptions.radius = trackingXLSX.getFromXLSX("radius.link", index, linkerOptions.radius);
         linkerOptions.lSpace = trackingXLSX.getFromXLSX("weight.distance", index, linkerOptions.lSpace);
         linkerOptions.l_i = trackingXLSX.getFromXLSX("weight.intensity", index, linkerOptions.l_i);
         linkerOptions.l_v = trackingXLSX.getFromXLSX("weight.velocity", index, linkerOptions.l_v);
         linkerOptions.l_a = trackingXLSX.getFromXLSX("weight.angle", index, linkerOptions.l_a);
         linkerOptions.maxAngle = trackingXLSX.getFromXLSX("max_angle", index, linkerOptions.maxAngle);
         linkerOptions.angleHistory = trackingXLSX.getFromXLSX("angle_history", index, linkerOptions.angleHistory);
         linkerOptions.relink = trackingXLSX.getFromXLSX("relink", index, linkerOptions.relink);
         linkerOptions.relink_cost_factor = trackingXLSX.getFromXLSX("relink.cost_factor", index, linkerOptions.relink_cost_factor);
         linkerOptions.relink_distance = trackingXLSX.getFromXLSX("relink.distance", index, linkerOptions.relink_distance);
         
         processingOptions.minNoTrackspots = trackingXLSX.getFromXLSX("min.no.trackspots", index, processingOptions.minNoTrackspots);
         processingOptions.minNoSlices = trackingXLSX.getFromXLSX("min.no.slices", index, processingOptions.minNoSlices);
         processingOptions.evaluationRadius = trackingXLSX.getFromXLSX("evaluation.radius", index, processingOptions.evaluationRadius);
         processingOptions.criticalDistance = trackingXLSX.getFromXLSX("critical.distance", index, processingOptions.criticalDistance);
         

         return true; // TODO change if error occurs 
   }
   
   /**
    * set dimensions of data set
    * @param pixelsX
    * @param pixelsY
    * @param slices
    * @param frames
    * @param channels 
    */
   public void setDimensions(int pixelsX, int pixelsY, int slices, int frames, int channels) {
      sampleOptions.setDimensions(pixelsX, pixelsY, slices, frames, channels);
   }
   
   public boolean hasDimensions() {
      return sampleOptions.hasDimensions();
   }
   
   
   
   
}
