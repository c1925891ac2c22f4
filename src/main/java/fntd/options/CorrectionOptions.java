/*
 * Holds the image-correction settings: a method name for each of the background, spherical
 * aberration, fluctuation, field-of-view and angular corrections, plus numbers for the sliding
 * window, reference slice, saturation and adjusted count rate. Values start from the field
 * defaults and can be overwritten from ImageJ preferences, a new-style or old R-style XML file, or
 * an ImageJ dialog. toPrefs and toXML write them back. The final string arrays supply the options
 * the dialog offers for each method field.
 */
package fntd.options;

import fntd.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CorrectionOptions{
  public int referenceSlice = 1;
  
  public String correctionBackground = "Mosaic";
  /**
   * Final choice lists shown by getValuesViaDialog; the copy constructor leaves them alone because
   * every instance builds the same arrays in its initialisers.
   */
  public final String[] correctionsBackground = {"None", "Mosaic", "Gauss"};
  public int backgroundWindowSize = 30;
  
  public String correctionSpherAbb = "Bartz2014";
  public final String[] correctionsSpherAbb = {"None", "Bartz2014"};
  
  public String correctionFluctuation = "Bartz2014";
  public final String[] correctionsFluctuation = {"None", "Bartz2014", "Frame-wise tracks"};
  
  public String correctionFOVuniform = "Bartz2014";
  public final String[] correctionsFOVuniform = {"None", "Bartz2014", "Frame-wise tracks", "Sample-wise tracks"};
  
  public String correctionAngular = "Hyperbola";
  public final String[] correctionsAngular = {"None", "Hyperbola"};
  /**
   * Numeric factor stored with the angular method under AngularIntensityCorrection/Factor in XML.
   */
  public double angularCorrFactor = 3.5;
  
  public boolean correctSaturation = false;
  public double saturationCountRate_MHz = 16.2;
  
  public boolean useAdjustedCountRate = false;
  public double laserPowerExponent = 0.165;
  public double laserPower_percent = 100.0;
  public double dwellTime_us = 40;
  
  public CorrectionOptions(){}

  /**
   * Copies every mutable field one by one. A field added to the class must also be added here, or
   * copies silently get its default instead of the source value.
   */
  public CorrectionOptions(CorrectionOptions org){
    this.correctionBackground = org.correctionBackground;
    this.backgroundWindowSize = org.backgroundWindowSize;
    this.correctionSpherAbb = org.correctionSpherAbb;
    this.referenceSlice = org.referenceSlice;
    this.correctionFluctuation = org.correctionFluctuation;
    this.correctionFOVuniform = org.correctionFOVuniform;
    this.correctionAngular = org.correctionAngular;
    this.angularCorrFactor = org.angularCorrFactor;
    this.correctSaturation = org.correctSaturation;
    this.saturationCountRate_MHz = org.saturationCountRate_MHz;
    this.useAdjustedCountRate = org.useAdjustedCountRate;
    this.laserPowerExponent = org.laserPowerExponent;
    this.laserPower_percent = org.laserPower_percent;
    this.dwellTime_us = org.dwellTime_us;
  }
  
  public CorrectionOptions(boolean fromPrefs){
    this();
    if (fromPrefs){
      // Each preference lookup falls back to the current field value when its key is absent, so a
      // first run keeps the field defaults.
      fromPrefs();
    }
  }

  /**
   * Each getValue call passes the field's current value as its default argument, and the group and
   * key names are the ones toXML writes, so a file produced by toXML can be read back here.
   */
  public CorrectionOptions(ReadXML optionXML){
    this();
    correctionBackground = optionXML.getValue("BackgroundSubtraction","Method", correctionBackground);
    backgroundWindowSize = optionXML.getValue("BackgroundSubtraction","SlidingWindowSize", backgroundWindowSize);
    
    correctionSpherAbb = optionXML.getValue("SphericalAbberationCorrection","Method", correctionSpherAbb);
    referenceSlice = optionXML.getValue("SphericalAbberationCorrection","ReferenceSlice", referenceSlice);
    
    correctionFluctuation = optionXML.getValue("FluctuationCorrection","Method", correctionFluctuation);
    
    correctionFOVuniform = optionXML.getValue("FOVnonUniformityCorrection","Method", correctionFOVuniform);
    
    correctionAngular = optionXML.getValue("AngularIntensityCorrection","Method", correctionAngular);
    angularCorrFactor = optionXML.getValue("AngularIntensityCorrection","Factor", angularCorrFactor);
    
    useAdjustedCountRate = optionXML.getValue("AdjustedCountrate","Enabled", useAdjustedCountRate);
    dwellTime_us = optionXML.getValue("AdjustedCountrate","DwellTime_us", dwellTime_us);
    laserPower_percent = optionXML.getValue("AdjustedCountrate","LaserPower_Percent", laserPower_percent);
    laserPowerExponent = optionXML.getValue("AdjustedCountrate","LaserPowerExponent", laserPowerExponent);
    
    correctSaturation = optionXML.getValue("SaturationCorrection","Enabled", correctSaturation);
    saturationCountRate_MHz = optionXML.getValue("SaturationCorrection","SaturationCountRate.MHz", saturationCountRate_MHz);
  }
  
  private void fromPrefs() {
    // The leading dot matches the prefix that Prefs.set adds when toPrefs stores the same keys
    // without it, so a renamed key has to change on both sides together.
    correctionBackground = Prefs.getString(".FNTD.correctionBackground", correctionBackground);
    backgroundWindowSize = Prefs.getInt(".FNTD.backgroundWindowSize", backgroundWindowSize);
    
    correctionSpherAbb = Prefs.getString(".FNTD.correctionSpherAbb", correctionSpherAbb);
    referenceSlice = Prefs.getInt(".FNTD.referenceSlice", referenceSlice);
    
    correctionFluctuation = Prefs.getString(".FNTD.correctionFluctuation", correctionFluctuation);
    correctionFOVuniform = Prefs.getString(".FNTD.correctionFOVuniform", correctionFOVuniform);
    correctionAngular = Prefs.getString(".FNTD.correctionAngular", correctionAngular);
    angularCorrFactor = Prefs.getDouble(".FNTD.angularCorrFactor", angularCorrFactor);
    correctSaturation = Prefs.getBoolean(".FNTD.correctSaturation", correctSaturation);
    saturationCountRate_MHz = Prefs.getDouble(".FNTD.saturationCountRate_MHz", saturationCountRate_MHz);
    
    useAdjustedCountRate = Prefs.getBoolean(".FNTD.useAdjustedCountRate", useAdjustedCountRate);
    laserPowerExponent = Prefs.getDouble(".FNTD.laserPowerExponent", laserPowerExponent);
    laserPower_percent = Prefs.getDouble(".FNTD.laserPowerPercent", laserPower_percent);
    dwellTime_us = Prefs.getDouble(".FNTD.dwellTime_us", dwellTime_us);
  }
  
  /**
   * Writes every field and then saves the preferences file, so the settings survive an ImageJ
   * restart; note the laser-power key is laserPowerPercent, not the field name.
   */
  public void toPrefs(){
    Prefs.set("FNTD.correctionBackground", correctionBackground);
    Prefs.set("FNTD.backgroundWindowSize", backgroundWindowSize);
    
    Prefs.set("FNTD.correctionSpherAbb", correctionSpherAbb);
    Prefs.set("FNTD.referenceSlice", referenceSlice);
    
    Prefs.set("FNTD.correctionFluctuation", correctionFluctuation);
    Prefs.set("FNTD.correctionFOVuniform", correctionFOVuniform);
    Prefs.set("FNTD.correctionAngular", correctionAngular);
    Prefs.set("FNTD.angularCorrFactor", angularCorrFactor);
    Prefs.set("FNTD.correctSaturation", correctSaturation);
    Prefs.set("FNTD.saturationCountRate_MHz", saturationCountRate_MHz);
    
    Prefs.set("FNTD.useAdjustedCountRate", useAdjustedCountRate);
    Prefs.set("FNTD.laserPowerExponent", laserPowerExponent);
    Prefs.set("FNTD.laserPowerExponent", laserPowerExponent);
    Prefs.set("FNTD.laserPowerPercent", laserPower_percent);
    Prefs.set("FNTD.dwellTime_us", dwellTime_us);
    Prefs.savePreferences();    
  }
    
  /** reads the old (R-style) XML options file
   * @param optionXML: the XML file
   */
  public void readOldRstyleXML(ReadXML optionXML){
    // The old layout covers only background, reference slice, spherical aberration, fluctuation
    // and angular settings, with the reference slice under the processing group; FOV, saturation
    // and adjusted count-rate fields keep whatever values the object already had.
    correctionBackground = optionXML.getValue("correction.background","method",correctionBackground);
    backgroundWindowSize = optionXML.getValue("correction.background","window.size",backgroundWindowSize);
    referenceSlice = optionXML.getValue("processing","reference.slice",referenceSlice);
    correctionSpherAbb = optionXML.getValue("correction.spher.abb","method",correctionSpherAbb);
    correctionFluctuation = optionXML.getValue("correction.fluctuation","method",correctionFluctuation);
    correctionAngular = optionXML.getValue("correction.angular","method",correctionAngular);
    angularCorrFactor = optionXML.getValue("correction.angular","factor",angularCorrFactor);
  }

  /**
   * Builds a Corrections element with one child per correction group. The element and attribute
   * names must stay equal to those the ReadXML constructor asks for, such as
   * SaturationCountRate.MHz.
   */
  public Element toXML(Document doc){
    Element corrOps = doc.createElement("Corrections");
    
    Element backgroundOps = doc.createElement("BackgroundSubtraction");
    backgroundOps.setAttribute("Method", correctionBackground);
    backgroundOps.setAttribute("SlidingWindowSize", String.valueOf(backgroundWindowSize));
    corrOps.appendChild(backgroundOps);
    
    Element sphAbbOps = doc.createElement("SphericalAbberationCorrection");
    sphAbbOps.setAttribute("Method", correctionSpherAbb);
    sphAbbOps.setAttribute("ReferenceSlice", String.valueOf(referenceSlice));
    corrOps.appendChild(sphAbbOps);
    
    Element fluctOps = doc.createElement("FluctuationCorrection");
    fluctOps.setAttribute("Method", correctionFluctuation);
    corrOps.appendChild(fluctOps);
    
    Element fovOps = doc.createElement("FOVnonUniformityCorrection");
    fovOps.setAttribute("Method", correctionFOVuniform);
    corrOps.appendChild(fovOps);
    
    Element angOps = doc.createElement("AngularIntensityCorrection");
    angOps.setAttribute("Method", correctionAngular);
    angOps.setAttribute("Factor", String.valueOf(angularCorrFactor));
    corrOps.appendChild(angOps);
    
    Element satOps = doc.createElement("SaturationCorrection");
    // String.valueOf writes the boolean as the text true or false.
    satOps.setAttribute("Enabled", String.valueOf(correctSaturation));
    satOps.setAttribute("SaturationCountRate.MHz", String.valueOf(saturationCountRate_MHz));
    corrOps.appendChild(satOps);
    
    Element adjOps = doc.createElement("AdjustedCountrate");
    adjOps.setAttribute("Enabled", String.valueOf(useAdjustedCountRate));
    adjOps.setAttribute("LaserPower_Percent", String.valueOf(laserPower_percent));
    adjOps.setAttribute("DwellTime_us", String.valueOf(dwellTime_us));
    adjOps.setAttribute("LaserPowerExponent", String.valueOf(laserPowerExponent));
    corrOps.appendChild(adjOps);
    
    return corrOps;
  }


  /**
   * Shows a modal dialog pre-filled with the current values and reads them back unless it is
   * cancelled. GenericDialog returns the values of each kind in the order they were added, so the
   * getNext calls below must follow the add calls exactly.
   */
  public void getValuesViaDialog(){
    GenericDialog gd = new GenericDialog("FNTD Correction Options");
    
    gd.addChoice("Correction Background", correctionsBackground, correctionBackground);
    gd.addNumericField("Sliding window", backgroundWindowSize, 0);
    
    gd.addChoice("Correction Spherical Abberation", correctionsSpherAbb, correctionSpherAbb);
    gd.addNumericField("Reference slice", referenceSlice, 0);
    
    gd.addChoice("Correction Sensitivity Fluctuation", correctionsFluctuation, correctionFluctuation);
    gd.addChoice("Correction FOV non-uniformity", correctionsFOVuniform, correctionFOVuniform);
    gd.addChoice("Correction Angular Intensity-Dependence", correctionsAngular, correctionAngular);
    gd.addNumericField("Angular Correction Factor", angularCorrFactor, 3);
    
    gd.addCheckbox("Use Adjusted Count-Rate", useAdjustedCountRate);
    gd.addNumericField("Dwell Time / us", dwellTime_us, 4);
    gd.addNumericField("Relative Laserpower / %", laserPower_percent, 0);
    gd.addNumericField("Laserpower exponent", laserPowerExponent, 3);
    
    // correctSaturation has no checkbox, so the dialog can change the saturation count rate but
    // never switches saturation correction on or off.
    gd.addNumericField("Saturation countrate / MHz", saturationCountRate_MHz, 3);
    gd.showDialog();
    // Cancelling returns before any value is read, leaving every field unchanged.
    if(gd.wasCanceled())
      return;
    correctionBackground = gd.getNextChoice();
    // The dialog yields a double and the cast truncates toward zero, so an entry of 30.9 becomes a
    // window size of 30.
    backgroundWindowSize = (int)gd.getNextNumber();
    correctionSpherAbb = gd.getNextChoice();
    // The reference slice is truncated the same way, so 2.7 becomes slice 2.
    referenceSlice = (int)gd.getNextNumber();
    correctionFluctuation = gd.getNextChoice();
    correctionFOVuniform = gd.getNextChoice();
    correctionAngular = gd.getNextChoice();
    angularCorrFactor = gd.getNextNumber();
    
    useAdjustedCountRate = gd.getNextBoolean();
    dwellTime_us = gd.getNextNumber();
    laserPower_percent = gd.getNextNumber();
    laserPowerExponent = gd.getNextNumber();
    
    saturationCountRate_MHz = gd.getNextNumber();
  }
}
