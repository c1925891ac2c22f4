/*
 * Holds the linker settings used on top of the base particle-linking options: the weights for
 * intensity, velocity and angle changes, a radius, an angle limit with its history length, and the
 * settings for relinking across temporal gaps. Values come from field defaults, explicit
 * arguments, a copy, ImageJ preferences, a ReadXML source or a GenericDialog, and toPrefs and
 * toXML write them back out. Every reader starts from the current or default value and uses it as
 * the fallback, so a missing key or attribute leaves that setting unchanged.
 */
package fntd.options;

import fntd.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.awt.Font;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LinkerOptions extends mosaic.core.particleLinking.LinkerOptions {
         
      /**
       * The three weights all default to 1.0, so intensity, velocity and angle changes count
       * equally unless they are configured.
       */
      public float l_i = 1.0f; // intensity
      public float l_v = 1.0f; // velocity
      public float l_a = 1.0f; // angle changes
      public float radius = 3;

      public float maxAngle = 20;
      public int angleHistory = 3;
      
      /**
       * When true, trajectories may be reconnected over a temporal gap; relink_cost_factor and
       * relink_distance only matter in that case.
       */
      public boolean relink = true;         // reconnect trajectories over a temporal gap
      public float relink_cost_factor = 0.1f;
      public float relink_distance = 40.f;


   public LinkerOptions() {
      super();
   }
   
   /**
    * constructor for all properties
    * @param linkRange_in
    * @param maxDisplacement_in
    * @param lSpace_in
    * @param l_i_in
    * @param l_v_in
    * @param l_a_in
    * @param radius_in
    * @param max_angle_in
    * @param angle_history_in
    * @param relink_in
    * @param relink_cost_factor_in
    * @param relink_distance_in 
    */
   public LinkerOptions(int linkRange_in,
         float maxDisplacement_in,
        
         float lSpace_in,
         float l_i_in,
         float l_v_in,
         float l_a_in,
         
         float radius_in,
         float max_angle_in,
         int angle_history_in,
         boolean relink_in,
         float relink_cost_factor_in,
         float relink_distance_in) {

       // put parameters into corresponding variables
        linkRange                = linkRange_in;
        // No explicit super call is made, so the parent's no-argument constructor runs first;
        // force, straightLine, lFeature and lDynamic keep the parent's defaults.
        maxDisplacement          = maxDisplacement_in;
         
        lSpace                   = lSpace_in;
        l_i                      = l_i_in;
        l_v                      = l_v_in;
        l_a                      = l_a_in;

        radius                   = radius_in;
        maxAngle                 = max_angle_in;
        angleHistory             = angle_history_in;
        
        relink                   = relink_in;
        relink_cost_factor       = relink_cost_factor_in;
        relink_distance          = relink_distance_in;

    }

   /**
    * copy constsructor
    * @param org
    */
   public LinkerOptions(LinkerOptions org) {
       
      // copy parent parameters
      this.linkRange             = org.linkRange;
      // The inherited fields are copied first so the copy matches the source in both the parent's
      // settings and this class's settings.
      this.maxDisplacement       = org.maxDisplacement;
      
      // Unlike the full-argument constructor, this copies force, straightLine, lFeature and
      // lDynamic, so a copy keeps any changes made to them.
      this.force                 = org.force;
      this.straightLine          = org.straightLine;
      
      this.lSpace                = org.lSpace;
      this.lFeature              = org.lFeature;
      this.lDynamic              = org.lDynamic;
      
      // copy child parameters
      this.l_i                   = org.l_i;
      this.l_v                   = org.l_v;
      this.l_a                   = org.l_a;
      this.radius                = org.radius;
      this.maxAngle              = org.maxAngle;
      this.angleHistory          = org.angleHistory;
      this.relink                = org.relink;
      this.relink_cost_factor    = org.relink_cost_factor;
      this.relink_distance       = org.relink_distance;
    }
   
/**
 * constructor reading from ImageJ preferences
 * @param fromPrefs 
 */
   public LinkerOptions(boolean fromPrefs) {     
      // Defaults are set first so that each Prefs lookup has a fallback; a key never saved returns
      // the field's current value.
      this();
      // The read keys carry a leading dot and toPrefs writes them without one, because ImageJ's
      // Prefs.set adds that dot itself; both must be renamed together. The parent-only fields
      // force, straightLine, lFeature and lDynamic are not persisted here.
      this.linkRange    = Prefs.getInt(".FNTD.linkrange", linkRange); 
      // Prefs stores numbers as double, so float fields are read with getDouble and narrowed back.
      this.maxDisplacement    = (float) Prefs.getDouble(".FNTD.displacement", maxDisplacement);
      this.radius       = (float) Prefs.getDouble(".FNTD.linker.radius", radius);      
      this.lSpace       = (float) Prefs.getDouble(".FNTD.WeightDistance", lSpace);
      this.l_i          = (float) Prefs.getDouble(".FNTD.WeightIntensity", l_i);
      this.l_v          = (float) Prefs.getDouble(".FNTD.WeightVelocity", l_v);
      this.l_a          = (float) Prefs.getDouble(".FNTD.WeightAngle", l_a);
      this.maxAngle     = (float) Prefs.getDouble(".FNTD.max_angle", maxAngle);
      this.angleHistory = Prefs.getInt(".FNTD.angle_history", angleHistory);
      this.relink       = Prefs.getBoolean(".FNTD.relink", relink);
      this.relink_cost_factor = (float)Prefs.getDouble(".FNTD.relink_cost", relink_cost_factor);
      this.relink_distance = (float) Prefs.getDouble(".FNTD.relink_distance", relink_distance);
   }
   
/**
 * save all values in ImageJ preferences
 */
   public void toPrefs() {
         // The keys here must stay in step with the boolean constructor, or saved values will not
         // be read back.
         Prefs.set("FNTD.linkrange", linkRange);  
         Prefs.set("FNTD.displacement", maxDisplacement);  
         Prefs.set("FNTD.linker.radius", radius);      
         Prefs.set("FNTD.WeightDistance", lSpace);
         Prefs.set("FNTD.WeightIntensity", l_i);
         Prefs.set("FNTD.WeightVelocity", l_v);
         Prefs.set("FNTD.WeightAngle", l_a);
         Prefs.set("FNTD.max_angle", maxAngle);
         Prefs.set("FNTD.angle_history", angleHistory);
         Prefs.set("FNTD.relink", relink);
         Prefs.set("FNTD.relink_cost", relink_cost_factor);
         Prefs.set("FNTD.relink_distance", relink_distance);              
   }
   
   
 /**
  * constructor from XML file
  * @param optionXML 
  */
   public LinkerOptions(ReadXML optionXML) {
      // Attributes missing from the XML fall back to the defaults set here.
      this(); // default values first
      
      linkRange         = optionXML.getValue("Linker", "Range", linkRange);
      maxDisplacement   = (float)optionXML.getValue("Linker", "MaxDisplacement", maxDisplacement);
      radius            = (float)optionXML.getValue("Linker", "Radius", radius);
      // MaxAngle and AngleHistory are read from the Linker section, matching where toXML writes
      // them.
      maxAngle          = (float)optionXML.getValue("Linker", "MaxAngle", maxAngle);
      angleHistory      = optionXML.getValue("Linker", "AngleHistory", angleHistory);
      
      lSpace            = (float)optionXML.getValue("Weights", "Distance", lSpace);
      l_i               = (float)optionXML.getValue("Weights", "Intensity", l_i);
      l_v               = (float)optionXML.getValue("Weights", "Velocity", l_v);
      l_a               = (float)optionXML.getValue("Weights", "Angle", l_a);
              
      relink            = optionXML.getValue("Relinking", "Enable", relink);
      relink_cost_factor= (float)optionXML.getValue("Relinking", "CostFactor", relink_cost_factor);    
      // The relink distance is stored under the attribute name MaxDisplacement in the Relinking
      // section, separate from the Linker section's own MaxDisplacement.
      relink_distance   = (float)optionXML.getValue("Relinking", "MaxDisplacement", relink_distance);
   }

/**
 * save options as XML file 
 * @param doc
 * @return 
 */
   public Element toXML(Document doc) {
 
      // Builds a Linker element with Weights and Relinking as child elements; the section names
      // and attribute names must match those read by the ReadXML constructor.
      Element linkerOps = doc.createElement("Linker");
      // Each value is written as text with String.valueOf, so a float such as 40.0f becomes
      // "40.0".
      linkerOps.setAttribute("Range", String.valueOf(linkRange));
      linkerOps.setAttribute("MaxDisplacement", String.valueOf(maxDisplacement));
      linkerOps.setAttribute("Radius", String.valueOf(radius));
      linkerOps.setAttribute("MaxAngle", String.valueOf(maxAngle));
      linkerOps.setAttribute("AngleHistory", String.valueOf(angleHistory));
      
      Element weights = doc.createElement("Weights");
         weights.setAttribute("Distance", String.valueOf(lSpace));
         weights.setAttribute("Intensity", String.valueOf(l_i));
         weights.setAttribute("Velocity", String.valueOf(l_v));
         weights.setAttribute("Angle", String.valueOf(l_a));         
      linkerOps.appendChild(weights);

      Element relOps = doc.createElement("Relinking");
         relOps.setAttribute("Enable", String.valueOf(relink));
         relOps.setAttribute("CostFactor", String.valueOf(relink_cost_factor));
         relOps.setAttribute("MaxDisplacement", String.valueOf(relink_distance));         
      linkerOps.appendChild(relOps);
      
      return linkerOps;
   }   

/**
 * show dialog to get user specified values
 */
   public void getValuesViaDialog() {
      
        GenericDialog gd = new GenericDialog("FNTD Linker Options");        
        gd.addMessage("FNTD Feature Point Linking parameters", new Font("SansSerif", Font.BOLD, 15));
        // The fields are added in a fixed order, and the reads after showDialog must use that same
        // order, because GenericDialog returns the numbers one after another.
        gd.addNumericField("Link range", linkRange, 0);
        gd.addNumericField("Displacement", maxDisplacement, 0);
        gd.addNumericField("Radius", radius, 0);
        gd.addNumericField("Distance weight", lSpace, 2);
        gd.addNumericField("Intensity weight", l_i, 2);
        gd.addNumericField("Velocity weight", l_v, 2);
        gd.addNumericField("Angle weight", l_a, 2);
        gd.addNumericField("Max. angle", maxAngle, 0);
        gd.addNumericField("Angle history", angleHistory, 0);
        // The checkbox sits among the numeric fields, but its value is read with getNextBoolean,
        // so it does not shift the order of the numbers.
        gd.addCheckbox("Trajectory relinking", relink);
        gd.addNumericField("Relink cost factor", relink_cost_factor, 2);
        gd.addNumericField("Relink displacement", relink_distance, 0);
        
        gd.showDialog();
        
        // On cancel nothing is read, so every field keeps its previous value.
        if (gd.wasCanceled()) {
           return;
        } else {
           
           // The int casts truncate, so an entry of 3.7 for link range becomes 3.
           linkRange = (int) gd.getNextNumber();
           maxDisplacement = (float) gd.getNextNumber();
           radius                   = (float) gd.getNextNumber();
        
           lSpace            = (float) gd.getNextNumber();
           l_i               = (float) gd.getNextNumber();
           l_v               = (float) gd.getNextNumber();
           l_a               = (float) gd.getNextNumber();
        
           maxAngle          = (float) gd.getNextNumber();
           angleHistory      = (int) gd.getNextNumber();
        
           // Read in the same place the checkbox was added; relink_cost_factor and relink_distance
           // then continue the numeric sequence.
           relink            = gd.getNextBoolean();
           relink_cost_factor = (float) gd.getNextNumber();
           relink_distance   = (float) gd.getNextNumber();  
        }    
   }

}
