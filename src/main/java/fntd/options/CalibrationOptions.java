/*
 * Holds the calibration settings: a function name, a coefficient array, and LET and sensitivity
 * scale factors. It moves them between ImageJ preferences, two XML layouts and a DOM element.
 * Instances are filled by a constructor (defaults, copy, preferences or new-style XML) or by
 * readOldRstyleXML on an existing object, and toXML and toPrefs write them back out.
 */
package fntd.options;

import fntd.io.ReadXML;

import ij.Prefs;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CalibrationOptions{
  public String function = "empirical.log";
  public double[] coefficients = {1.0,1.0,0.0};
  public double LETfactor = 1.0;
  public double sensitivityFactor = 1.0;

  public CalibrationOptions(){}

  public CalibrationOptions(CalibrationOptions org){
    function = org.function;
    // Copies into this instance's own three-element array, so org.coefficients must hold at most
    // three values or arraycopy throws; a shorter array leaves the remaining defaults in place.
    System.arraycopy(org.coefficients,0,coefficients,0,org.coefficients.length);
    LETfactor = org.LETfactor;
    sensitivityFactor = org.sensitivityFactor;
  }

  public CalibrationOptions(boolean fromPrefs){
    this();
    if (fromPrefs){
      // Keys are read with a leading dot because ImageJ's Prefs.set stores keys under that prefix,
      // while toPrefs passes them without it.
      function = Prefs.getString(".FNTD.calibrationFunction", function);
      LETfactor = Prefs.getDouble(".FNTD.LETCaliberationScale", LETfactor);
      sensitivityFactor = Prefs.getDouble(".FNTD.CaliberationSensitivityScale", sensitivityFactor);
      // Coefficients are never stored in preferences, so here they are reset to all ones.
      coefficients = new double[3];
      Arrays.fill(coefficients, 1.0);
    }
  }

  public void toPrefs(){
    Prefs.set("FNTD.calibrationFunction", function);
    Prefs.set("FNTD.LETCaliberationScale", LETfactor);
    Prefs.set("FNTD.CaliberationSensitivityScale", sensitivityFactor);
    Prefs.savePreferences();    
  }
  
  /** reads the old (R-style) XML options file
   * @param optionXML: the XML file
   */
  public void readOldRstyleXML(ReadXML optionXML){
    function = optionXML.getValue("analyzing","calibration.function",function);
    // A fresh array is used so that a, b or c missing from the file becomes 0.0 instead of keeping
    // an earlier coefficient.
    coefficients = new double[3];
    coefficients[0] = optionXML.getValue("calibration.coefs","a",0.0);
    coefficients[1] = optionXML.getValue("calibration.coefs","b",0.0);
    coefficients[2] = optionXML.getValue("calibration.coefs","c",0.0);
  }

  /** reads the XML options file
   * @param optionXML: the XML file
   */
  public CalibrationOptions(ReadXML optionXML){
    this();
    function = optionXML.getValue("Calibration","Function",function);
    LETfactor = optionXML.getValue("Calibration","LETFactor",LETfactor);
    sensitivityFactor = optionXML.getValue("Calibration","SensitivityFactor",sensitivityFactor);
    coefficients = optionXML.getArrayValue("Coefficients","Coef",coefficients);
  }

  public Element toXML(Document doc){
    Element calOps = doc.createElement("Calibration");
    calOps.setAttribute("Function",function);
    calOps.setAttribute("LETFactor",String.valueOf(LETfactor));
    calOps.setAttribute("SensitivityFactor",String.valueOf(sensitivityFactor));
    Element coefs = doc.createElement("Coefficients");
    for (int i=0;i<coefficients.length;++i){
      // Attribute names are one-based, so a three-element array gives Coef1, Coef2 and Coef3.
      coefs.setAttribute("Coef"+(i+1),String.valueOf(coefficients[i]));
    }
    calOps.appendChild(coefs);
    return calOps;
  }

}
