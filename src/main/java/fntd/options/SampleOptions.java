/*
 * Holds the sample and acquisition settings of an FNTD analysis (descriptions, device, data type,
 * beam, voxel size, optical and surface parameters, optional image dimensions). It moves them
 * between ImageJ preferences, two XML layouts and a dialog. Most constructors first apply
 * setDefaultValues and then override whatever the chosen source provides, passing the current
 * value as each read's fallback. The copy constructor instead copies every field from another
 * instance. toPrefs and toXML write the state back, while dimensions are set only through
 * setDimensions or the copy constructor.
 */
package fntd.options;

import fntd.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SampleOptions {
	
	public String shortDescription;
	public String description;
	public String device;
	/**
	 * The dialog offers exactly these entries; setDefaultValues picks the first one.
	 */
	final String[] deviceChoices = { "FXR", "LSM", "Other" };
	public String dataType;
	/**
	 * As with deviceChoices, the first entry is the default and the dialog offers only these.
	 */
	final String[] dataTypeChoices = { "Regular", "Calibration" };
	public String beamParticle;
	public double beamEnergy_MeVu;
	public double beamLET_Al2O3_keVum;
	public double voxelSize_x_um;
	public double voxelSize_y_um;
	public double voxelSize_z_um;
	
	// Optical parameters (refractive indices n1 and n2, numerical aperture)
	public double opticalParam_n1;
	public double opticalParam_n2;
	public double opticalParam_NumAp;
	
	// Surface parameters (offsets, slopes and tilt correction)
	public double surfaceParam_zOffset_um;
	public double surfaceParam_imageOffset_um;
	public double surfaceParam_xzSlopeOffset;
	public double surfaceParam_yzSlopeOffset;
	public boolean surfaceParam_tiltCorrection;
	
	// Data dimensions
	public int[] dimensions;
	
	/**
	 * Every public field starts from setDefaultValues, so later readers only need to override what
	 * they find.
	 */
	public SampleOptions() {
		setDefaultValues();
	}
	
	/**
	 * x and y share one lateral voxel size and z is 5 um. dimensions stays null, meaning unknown,
	 * until setDimensions is called.
	 */
	private void setDefaultValues() {
		shortDescription       = "default_options";
		description            = "Default option set for IBCT FNTD analyses, adopt to your needs";
		device                 = deviceChoices[0];
		dataType               = dataTypeChoices[0];
		beamParticle           = "FNTDino";
		beamEnergy_MeVu        = 0.0;
		beamLET_Al2O3_keVum    = 0.0;
		voxelSize_x_um         = 0.1984126984126984;
		voxelSize_y_um         = 0.1984126984126984;
		voxelSize_z_um         = 5.0;
		opticalParam_n1        = 1.0;
		opticalParam_n2        = 1.77;
		opticalParam_NumAp     = 0.95;
		surfaceParam_zOffset_um              = 0;
		surfaceParam_imageOffset_um          = 0;
		surfaceParam_xzSlopeOffset           = 0;
		surfaceParam_yzSlopeOffset           = 0;
		surfaceParam_tiltCorrection          = false;
		dimensions             = null;
	}
	
	/**
	 * Copy constructor
	 * @param org
	 */
	public SampleOptions(SampleOptions org) {
		// This constructor skips setDefaultValues, so every field must be assigned here; a field
		// added to the class but not here keeps its Java default in copies.
		description            = org.description;
		shortDescription       = org.shortDescription;
		device                 = org.device;
		dataType               = org.dataType;
		beamParticle           = org.beamParticle;
		beamEnergy_MeVu        = org.beamEnergy_MeVu;
		beamLET_Al2O3_keVum    = org.beamLET_Al2O3_keVum;
		voxelSize_x_um         = org.voxelSize_x_um;
		voxelSize_y_um         = org.voxelSize_y_um;
		voxelSize_z_um         = org.voxelSize_z_um;
		opticalParam_n1        = org.opticalParam_n1;
		opticalParam_n2        = org.opticalParam_n2;
		opticalParam_NumAp     = org.opticalParam_NumAp;
		surfaceParam_zOffset_um              = org.surfaceParam_zOffset_um;
		surfaceParam_imageOffset_um          = org.surfaceParam_imageOffset_um;
		surfaceParam_xzSlopeOffset           = org.surfaceParam_xzSlopeOffset;
		surfaceParam_yzSlopeOffset           = org.surfaceParam_yzSlopeOffset;
		surfaceParam_tiltCorrection          = org.surfaceParam_tiltCorrection;
		// A null source leaves dimensions at its field default of null. Otherwise the array is
		// copied, so writing into org.dimensions later does not change this copy.
		if ( org.dimensions != null )
			dimensions = Arrays.copyOf( org.dimensions, org.dimensions.length );
	}
	
	/**
	 * ImageJ's Prefs.set stores keys with a leading dot, which is why these reads use ".FNTD."
	 * while toPrefs writes "FNTD.". A key never saved keeps the default, since the current value
	 * is the fallback.
	 */
	public SampleOptions( boolean fromPrefs ) {
		this();
		if ( fromPrefs ) {
			description            = Prefs.getString( ".FNTD.description", description );
			shortDescription       = Prefs.getString( ".FNTD.shortDescription", shortDescription );
			device                 = Prefs.getString( ".FNTD.device", device );
			dataType               = Prefs.getString( ".FNTD.dataType", dataType );
			beamParticle           = Prefs.getString( ".FNTD.beamParticle", beamParticle );
			beamEnergy_MeVu        = Prefs.getDouble( ".FNTD.beamEnergy_MeVu", beamEnergy_MeVu );
			beamLET_Al2O3_keVum    = Prefs.getDouble( ".FNTD.beamLET_Al2O3_keVum", beamLET_Al2O3_keVum );
			voxelSize_x_um         = Prefs.getDouble( ".FNTD.voxelSize_x_um", voxelSize_x_um );
			voxelSize_y_um         = Prefs.getDouble( ".FNTD.voxelSize_y_um", voxelSize_y_um );
			voxelSize_z_um         = Prefs.getDouble( ".FNTD.voxelSize_z_um", voxelSize_z_um );
			opticalParam_n1        = Prefs.getDouble( ".FNTD.opticalParam_n1", opticalParam_n1 );
			opticalParam_n2        = Prefs.getDouble( ".FNTD.opticalParam_n2", opticalParam_n2 );
			opticalParam_NumAp     = Prefs.getDouble( ".FNTD.opticalParam_NumAp", opticalParam_NumAp );
			surfaceParam_zOffset_um              = Prefs.getDouble( ".FNTD.surfaceParam_zOffset_um", surfaceParam_zOffset_um );
			surfaceParam_imageOffset_um          = Prefs.getDouble( ".FNTD.surfaceParam_imageOffset_um", surfaceParam_imageOffset_um );
			// The slope keys carry an "_um" suffix that the field names lack; toPrefs uses the
			// same spelling, so both must be changed together.
			surfaceParam_xzSlopeOffset           = Prefs.getDouble( ".FNTD.surfaceParam_xzSlopeOffset_um", surfaceParam_xzSlopeOffset );
			surfaceParam_yzSlopeOffset           = Prefs.getDouble( ".FNTD.surfaceParam_yzSlopeOffset_um", surfaceParam_yzSlopeOffset );
			surfaceParam_tiltCorrection          = Prefs.getBoolean( ".FNTD.surfaceParam_tiltCorrection", surfaceParam_tiltCorrection );
		}
	}
	
	/**
	 * Writes the same keys the preferences constructor reads, then savePreferences persists them.
	 * dimensions are not stored, so a preference-built instance always starts without them.
	 */
	public void toPrefs() {
		Prefs.set( "FNTD.description", description );
		Prefs.set( "FNTD.shortDescription", shortDescription );
		Prefs.set( "FNTD.device", device );
		Prefs.set( "FNTD.dataType", dataType );
		Prefs.set( "FNTD.beamParticle", beamParticle );
		Prefs.set( "FNTD.beamEnergy_MeVu", beamEnergy_MeVu );
		Prefs.set( "FNTD.beamLET_Al2O3_keVum", beamLET_Al2O3_keVum );
		Prefs.set( "FNTD.voxelSize_x_um", voxelSize_x_um );
		Prefs.set( "FNTD.voxelSize_y_um", voxelSize_y_um );
		Prefs.set( "FNTD.voxelSize_z_um", voxelSize_z_um );
		Prefs.set( "FNTD.opticalParam_n1", opticalParam_n1 );
		Prefs.set( "FNTD.opticalParam_n2", opticalParam_n2 );
		Prefs.set( "FNTD.opticalParam_NumAp", opticalParam_NumAp );
		Prefs.set( "FNTD.surfaceParam_zOffset_um", surfaceParam_zOffset_um );
		Prefs.set( "FNTD.surfaceParam_imageOffset_um", surfaceParam_imageOffset_um );
		Prefs.set( "FNTD.surfaceParam_xzSlopeOffset_um", surfaceParam_xzSlopeOffset );
		Prefs.set( "FNTD.surfaceParam_yzSlopeOffset_um", surfaceParam_yzSlopeOffset );
		Prefs.set( "FNTD.surfaceParam_tiltCorrection", surfaceParam_tiltCorrection );
		Prefs.savePreferences();
	}
	
	/**
	 * Overrides fields in place from an older XML layout with lowercase dotted group names. Beam
	 * particle, energy, LET and dimensions are not read and keep their current values. Call it on
	 * an already initialised instance so missing keys fall back to sensible values.
	 */
	public void readOldRstyleXML(ReadXML optionXML) {
        description = optionXML.getValue("FNTD.Processing.Options", "description", description);
        shortDescription = optionXML.getValue("FNTD.Processing.Options", "short.description", shortDescription);
        device = optionXML.getValue("samples", "device", device);
        dataType = optionXML.getValue("samples", "data.type", dataType);
        voxelSize_x_um = optionXML.getValue("voxel.size", "x.um", voxelSize_x_um);
        voxelSize_y_um = optionXML.getValue("voxel.size", "y.um", voxelSize_y_um);
        voxelSize_z_um = optionXML.getValue("voxel.size", "z.um", voxelSize_z_um);
        
        opticalParam_n1 = optionXML.getValue("optical.param", "n1", opticalParam_n1);
        opticalParam_n2 = optionXML.getValue("optical.param", "n2", opticalParam_n2);
        opticalParam_NumAp = optionXML.getValue("optical.param", "NumAp", opticalParam_NumAp);
        
        surfaceParam_zOffset_um = optionXML.getValue("surface.param", "z.offset.um", surfaceParam_zOffset_um);
        surfaceParam_imageOffset_um = optionXML.getValue("surface.param", "image.offset.um", surfaceParam_imageOffset_um);
        surfaceParam_xzSlopeOffset = optionXML.getValue("surface.param", "xz.slope.offset", surfaceParam_xzSlopeOffset);
        surfaceParam_yzSlopeOffset = optionXML.getValue("surface.param", "yz.slope.offset", surfaceParam_yzSlopeOffset);
        surfaceParam_tiltCorrection = optionXML.getValue("surface.param", "tilt.correction", surfaceParam_tiltCorrection);
	}
	
	/**
	 * Reads the layout that toXML writes: group and attribute names here must match the element
	 * and attribute names there. The Dimensions element written by toXML is not read, so
	 * dimensions stay null after a round trip.
	 */
	public SampleOptions( ReadXML optionXML ) {
        this();
        
        shortDescription = optionXML.getValue( "Sample", "ShortDescription", shortDescription );
        description = optionXML.getValue( "Sample", "description", description );
        beamEnergy_MeVu = optionXML.getValue( "Sample", "BeamEnergy_MeVu", beamEnergy_MeVu );
        beamParticle = optionXML.getValue( "Sample", "BeamParticle", beamParticle );
        beamLET_Al2O3_keVum = optionXML.getValue( "Sample", "beamLET_Al2O3_keVum", beamLET_Al2O3_keVum );
        
        dataType = optionXML.getValue("Data", "Type", dataType);
        device = optionXML.getValue("Data", "Device", device);
        
        voxelSize_x_um = optionXML.getValue("VoxelSize", "x.um", voxelSize_x_um);
        voxelSize_y_um = optionXML.getValue("VoxelSize", "y.um", voxelSize_y_um);
        voxelSize_z_um = optionXML.getValue("VoxelSize", "z.um", voxelSize_z_um);
        
        opticalParam_n1 = optionXML.getValue("OpticalParameters", "n1", opticalParam_n1);
        opticalParam_n2 = optionXML.getValue("OpticalParameters", "n2", opticalParam_n2);
        opticalParam_NumAp = optionXML.getValue("OpticalParameters", "NumAp", opticalParam_NumAp);
        
        surfaceParam_zOffset_um = optionXML.getValue("SurfaceParameters", "zOffset.um", surfaceParam_zOffset_um);
        surfaceParam_imageOffset_um = optionXML.getValue("SurfaceParameters", "ImageOffset.um", surfaceParam_imageOffset_um);
        surfaceParam_xzSlopeOffset = optionXML.getValue("SurfaceParameters", "xzSlopeOffset", surfaceParam_xzSlopeOffset);
        surfaceParam_yzSlopeOffset = optionXML.getValue("SurfaceParameters", "yzSlopeOffset", surfaceParam_yzSlopeOffset);
        surfaceParam_tiltCorrection = optionXML.getValue("SurfaceParameters", "tiltCorrection", surfaceParam_tiltCorrection);
    }
	
	/**
	 * Builds a detached "Sample" element with child elements Data, VoxelSize, OpticalParameters,
	 * SurfaceParameters and, if set, Dimensions. The caller must append it to the document.
	 * Numbers are written with String.valueOf, e.g. the default z size becomes "5.0".
	 */
	public Element toXML(Document doc) {
		Element sampleOps = doc.createElement("Sample");
		sampleOps.setAttribute("ShortDescription", shortDescription);
		sampleOps.setAttribute("description", description);
		sampleOps.setAttribute("BeamEnergy_MeVu", String.valueOf(beamEnergy_MeVu));
		sampleOps.setAttribute("BeamParticle", beamParticle);
		sampleOps.setAttribute("beamLET_Al2O3_keVum", String.valueOf(beamLET_Al2O3_keVum));
		
		Element daPar = doc.createElement("Data");
		daPar.setAttribute("Type", dataType);
		daPar.setAttribute("Device", device);
		sampleOps.appendChild(daPar);
		
		Element voPar = doc.createElement("VoxelSize");
		voPar.setAttribute("x.um", String.valueOf(voxelSize_x_um));
		voPar.setAttribute("y.um", String.valueOf(voxelSize_y_um));
		voPar.setAttribute("z.um", String.valueOf(voxelSize_z_um));
		sampleOps.appendChild(voPar);
		
		Element opPar = doc.createElement("OpticalParameters");
		opPar.setAttribute("n1", String.valueOf(opticalParam_n1));
		opPar.setAttribute("n2", String.valueOf(opticalParam_n2));
		opPar.setAttribute("NumAp", String.valueOf(opticalParam_NumAp));
		sampleOps.appendChild(opPar);
		
		Element suPar = doc.createElement("SurfaceParameters");
		suPar.setAttribute("zOffset.um", String.valueOf(surfaceParam_zOffset_um));
		suPar.setAttribute("ImageOffset.um", String.valueOf(surfaceParam_imageOffset_um));
		suPar.setAttribute("xzSlopeOffset", String.valueOf(surfaceParam_xzSlopeOffset));
		suPar.setAttribute("yzSlopeOffset", String.valueOf(surfaceParam_yzSlopeOffset));
		suPar.setAttribute("tiltCorrection", String.valueOf(surfaceParam_tiltCorrection));
		sampleOps.appendChild(suPar);
		
		// The five entries are written in setDimensions order: x pixels, y pixels, slices, frames,
		// channels.
		if ( dimensions != null ) {
			Element dimPar = doc.createElement("Dimensions");
			dimPar.setAttribute("x.pixels", String.valueOf(dimensions[0]));
			dimPar.setAttribute("y.pixels", String.valueOf(dimensions[1]));
			dimPar.setAttribute("slices", String.valueOf(dimensions[2]));
			dimPar.setAttribute("frames", String.valueOf(dimensions[3]));
			dimPar.setAttribute("channels", String.valueOf(dimensions[4]));
			sampleOps.appendChild(dimPar);
		}
		
		return sampleOps;
	}
	
	// A generic Dialog to setup the sample values
	public void getValuesViaDialog() {
		// Only descriptions, device, data type and voxel size are editable here; beam, optical and
		// surface values keep their current settings.
		GenericDialog gd = new GenericDialog( "Sample Options" );
		gd.addStringField( "Sample description", description, 0 );
		gd.addStringField( "Short description", shortDescription, 0 );
		gd.addChoice( "Device", deviceChoices, device );
		gd.addChoice( "Data type", dataTypeChoices, dataType );
		
		gd.addMessage( "Voxel size" );
		gd.addNumericField("x / um", voxelSize_x_um, 5);
		gd.addNumericField("y / um", voxelSize_y_um, 5);
		gd.addNumericField("z / um", voxelSize_z_um, 5);
		
		gd.showDialog();
		
		// On cancel every field keeps its previous value.
		if ( gd.wasCanceled() )
			return;
		
		// GenericDialog returns values in the order the fields were added, so these reads must
		// stay in the same order as the add calls above.
		description = gd.getNextString();
		shortDescription = gd.getNextString();
		device = gd.getNextChoice();
		dataType = gd.getNextChoice();
		voxelSize_x_um = gd.getNextNumber();
		voxelSize_y_um = gd.getNextNumber();
		voxelSize_z_um = gd.getNextNumber();
	}
	
	/**
	 * dimensions is non-null only after setDimensions or after copying an instance that had them.
	 */
	public boolean hasDimensions() {
		return dimensions != null;
	}
	
	/**
	 * Each count getter returns 0 when no dimensions are set, e.g. getNslices on a fresh instance
	 * gives 0.
	 */
	public int getNpixelsX() {
		return hasDimensions() ? dimensions[0] : 0;
	}
	
	public int getNpixelsY() {
		return hasDimensions() ? dimensions[1] : 0;
	}
	
	public int getNslices() {
		return hasDimensions() ? dimensions[2] : 0;
	}
	
	public int getNframes() {
		return hasDimensions() ? dimensions[3] : 0;
	}
	
	public int getNchannels() {
		return hasDimensions() ? dimensions[4] : 0;
	}
	
	/**
	 * Each call allocates a new five-element array, so arrays handed out earlier are not changed.
	 */
	public void setDimensions(
		final int pixelsX,
		final int pixelsY,
		final int slices,
		final int frames,
		final int channels ) {
		dimensions = new int[5];
		dimensions[0] = pixelsX;
		dimensions[1] = pixelsY;
		dimensions[2] = slices;
		dimensions[3] = frames;
		dimensions[4] = channels;
	}
}
