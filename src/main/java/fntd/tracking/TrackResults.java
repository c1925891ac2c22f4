/*
 * Summarises trackspot results per track into a table of 51 properties. Construction gathers each
 * track's channel, frame, slice extent, endpoint pixels and amplitude and width statistics, fits
 * straight lines of x and y against actual depth, then derives µm endpoints, nominal and actual
 * depths, raw, mean and tilt-corrected angles, lengths, and sample area and volumes. All values
 * sit in one properties array indexed by the column constants and shared by every stage; later
 * stages read rows that earlier ones wrote, so the constructor's call order matters. Callers then
 * read or overwrite rows through getColumn and setColumn, or export the table with saveToCSV.
 */
package fntd.tracking;

import Commons.ArrayCalc;
import Commons.ArrayIndexing;
import Commons.WelfordAlgorithm;

import fntd.options.FNTDoptions;
import fntd.utils.ActualDepthFinder;

import ij.measure.CurveFitter;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Container for results information across all tracks, one parameter per row.
 *
 */
public final class TrackResults {
    /**
     * Queried by track number in both gatherFromTrackspots and fitTracks, with track numbers taken
     * to run from 1 to getNTracks().
     */
    TrackspotResults dfTrackspots;
    /**
     * Supplies voxel sizes, image dimensions, optical parameters for depth conversion, and the
     * tilt-correction switch and slope offsets read in getDerivedProperties.
     */
    FNTDoptions options;
    
    // Full list of column names
    final String[] columnNames = {
            "channel.no", "frame.no", "track.no", 
            "x.start.px", "y.start.px", "x.end.px", "y.end.px", "slice.start", "slice.end",
            "no.trackspots", "mean.int", "sd.int", "mean.width", "sd.width", "xz.slope", "xz.intercept", "yz.slope", "yz.intercept",
            "n.slices", "x.mean.px", "y.mean.px", "rel.sd.int", "rel.sd.width", 
            "x.start.um", "x.end.um", "y.start.um", "y.end.um", "z.start.nom.um", "z.end.nom.um", "z.start.act.um", "z.end.act.um",
            "phi.deg", "theta.deg",
            "mean.xz.slope", "mean.yz.slope", "mean.phi.deg", "mean.theta.deg", "corr.xz.slope", "corr.yz.slope", "corr.phi.deg", "corr.theta.deg",
            "l.um", "l.act.um", "a.um2", "v.um3", "v.act.um3",
            "angular.corr.factor", "sens.corr.factor", "sens.corr.x.abs.px", "sens.corr.y.abs.px", "fov.corr.factor"
    };    
    
    // Column formatting
    final String CF_INT = "%4.0f";
    final String CF_FLOAT = "%7.3f";    
    final String CF_EXP = "%5.4e";    
    
    /**
     * Holds one printf-style pattern per entry of columnNames, in the same order. Both arrays and
     * the index constants below must change together, since getColumnFormat and getColumnName use
     * the same index. saveToCSV does not use these patterns.
     */
    final String[] columnFormats = {
            CF_INT, CF_INT, CF_INT,  
            CF_FLOAT, CF_FLOAT, CF_FLOAT, CF_FLOAT, CF_INT, CF_INT, 
            CF_INT, CF_EXP, CF_EXP, CF_EXP, CF_EXP, CF_EXP, CF_EXP, CF_EXP, CF_EXP,
            CF_INT, CF_FLOAT, CF_FLOAT, CF_EXP, CF_EXP,
            CF_EXP, CF_EXP, CF_EXP, CF_EXP, CF_EXP, CF_EXP, CF_EXP, CF_EXP,
            CF_FLOAT, CF_FLOAT,
            CF_FLOAT, CF_FLOAT, CF_FLOAT, CF_FLOAT, CF_FLOAT, CF_FLOAT, CF_FLOAT, CF_FLOAT,
            CF_EXP, CF_EXP, CF_EXP, CF_EXP, CF_EXP,
            CF_EXP, CF_EXP, CF_FLOAT, CF_FLOAT, CF_EXP 
    }; 
    
    // Constants providing column indices in the properties array
    // Acquisition columns (passed on from dfTrackspots)
    public static final int CHANNEL_NO 		=  0;
    public static final int FRAME_NO 		=  1;
    public static final int TRACK_NO 		=  2;
    public static final int X_START_PX 		=  3;
    public static final int Y_START_PX 		=  4;
    public static final int X_END_PX 		=  5;
    public static final int Y_END_PX 		=  6;
    public static final int SLICE_START 	=  7;
    public static final int SLICE_END 		=  8;
    // Trackspot aggregate columns
    public static final int NO_TRACKSPOTS 	=  9;
    public static final int MEAN_INT 		= 10;
    public static final int SD_INT 			= 11;
    public static final int MEAN_WIDTH 		= 12;
    public static final int SD_WIDTH 		= 13;
    public static final int XZ_SLOPE 		= 14;
    public static final int XZ_INTERCEPT	= 15;
    public static final int YZ_SLOPE 		= 16;
    public static final int YZ_INTERCEPT 	= 17;    
    /**
     * Count of rows filled by gatherFromTrackspots and fitTracks: 18, at indices 0 to 17. Derived
     * indices start right after it.
     */
    public static final int NCOLS_PRIMARY 	= YZ_INTERCEPT + 1;
    
    // Derived columns
    public static final int N_SLICES 		= NCOLS_PRIMARY + 0;
    public static final int X_MEAN_PX 		= NCOLS_PRIMARY + 1;
    public static final int Y_MEAN_PX 		= NCOLS_PRIMARY + 2;
    public static final int REL_SD_INT 		= NCOLS_PRIMARY + 3;
    public static final int REL_SD_WIDTH 	= NCOLS_PRIMARY + 4;
    public static final int X_START_UM 		= NCOLS_PRIMARY + 5;
    public static final int X_END_UM 		= NCOLS_PRIMARY + 6;
    public static final int Y_START_UM 		= NCOLS_PRIMARY + 7;
    public static final int Y_END_UM 		= NCOLS_PRIMARY + 8;
    public static final int Z_START_NOM_UM 	= NCOLS_PRIMARY + 9;
    public static final int Z_END_NOM_UM 	= NCOLS_PRIMARY + 10;
    public static final int Z_START_ACT_UM 	= NCOLS_PRIMARY + 11;
    public static final int Z_END_ACT_UM 	= NCOLS_PRIMARY + 12;
    public static final int PHI_DEG 		= NCOLS_PRIMARY + 13;
    public static final int THETA_DEG 		= NCOLS_PRIMARY + 14;
    public static final int MEAN_XZ_SLOPE   = NCOLS_PRIMARY + 15;
    public static final int MEAN_YZ_SLOPE   = NCOLS_PRIMARY + 16;
    public static final int MEAN_PHI_DEG 	= NCOLS_PRIMARY + 17;
    public static final int MEAN_THETA_DEG  = NCOLS_PRIMARY + 18;
    public static final int CORR_XZ_SLOPE   = NCOLS_PRIMARY + 19;
    public static final int CORR_YZ_SLOPE   = NCOLS_PRIMARY + 20;
    public static final int CORR_PHI_DEG 	= NCOLS_PRIMARY + 21;
    public static final int CORR_THETA_DEG  = NCOLS_PRIMARY + 22;
    public static final int L_UM 			= NCOLS_PRIMARY + 23;
    public static final int L_ACT_UM 		= NCOLS_PRIMARY + 24;
    public static final int A_UM2 			= NCOLS_PRIMARY + 25;
    public static final int V_UM3 			= NCOLS_PRIMARY + 26;
    public static final int V_ACT_UM3 		= NCOLS_PRIMARY + 27;
    /**
     * V_ACT_UM3 is 18 + 27 = 45, so this gives 45 - 18 + 1 = 28 derived rows, at indices 18 to 45.
     */
    public static final int NCOLS_DERIVED 	= V_ACT_UM3 - NCOLS_PRIMARY + 1;
    
    // Corrections
    public static final int ANGULAR_CORR_FACTOR		= NCOLS_PRIMARY + NCOLS_DERIVED + 0;
    public static final int SENSFLUC_CORR_FACTOR 	= NCOLS_PRIMARY + NCOLS_DERIVED + 1;
    public static final int SENSFLUC_X_MEAN_ABS_PX 	= NCOLS_PRIMARY + NCOLS_DERIVED + 2;
    public static final int SENSFLUC_Y_MEAN_ABS_PX 	= NCOLS_PRIMARY + NCOLS_DERIVED + 3;
    public static final int FOV_CORR_FACTOR			= NCOLS_PRIMARY + NCOLS_DERIVED + 4;
    
    /**
     * Must match the five correction indices above, which sit at 46 to 50; together with 18
     * primary and 28 derived rows the array has 51 rows, the same count as columnNames. Nothing in
     * this class assigns the correction rows, so they hold 0.0 from allocation until a caller
     * fills them through setColumn.
     */
    public static final int NCOLS_RESERVED			= 5; // Number of correction columns
    
    
    // Property data
    private double[][] properties; // [nTrackProperties x nTracks]
    /**
     * properties is laid out as properties[column][track], so each row is one column of the output
     * table and index i holds track number i + 1. Both fields are set once, in
     * gatherFromTrackspots.
     */
    private int nTracks;
    
    // Methods ================================================================
    
    // Constructor: 
    public TrackResults(TrackspotResults dfTrackspots, FNTDoptions options) {
        this.dfTrackspots = dfTrackspots;
        this.options = options;
        // The order is required: gatherFromTrackspots sets nTracks and allocates properties,
        // fitTracks fills the slope and intercept rows, and getDerivedProperties reads both.
        gatherFromTrackspots();
        fitTracks();
        this.getDerivedProperties();
    }
    
    // Properties: getters and setters
    public int getNTracks() {
        return nTracks;
    }
    
    /**
     * Returns the internal array itself, so writes by the caller change this object's columns.
     */
    public double[][] getProperties() {
        return properties;
    }
    
    public String[] getColumnFormats() {return columnFormats;}
    
    /**
     * Bounds are checked against columnNames, which has the same 51 entries as columnFormats; an
     * out-of-range index falls back to the exponential format instead of throwing.
     */
    public String getColumnFormat(int colIndex) {
        if (colIndex < 0 || colIndex >= columnNames.length) return CF_EXP;
        return columnFormats[colIndex];
    }
    
    public String[] getColumnNames() {return columnNames;}
    
    /**
     * Returns an empty string for any index outside 0 to 50.
     */
    public String getColumnName(int colIndex) {
        if (colIndex < 0 || colIndex >= columnNames.length) return "";
        return columnNames[colIndex];
    }
    
    /**
     * No bounds check here: an invalid index throws ArrayIndexOutOfBoundsException, and the
     * returned row is the live internal array.
     */
    public double[] getColumn(int colIndex) {
        return properties[colIndex];
    }
    
    /**
     * Copies the first getNTracks() values into the existing row instead of replacing it, so rows
     * obtained earlier from getColumn see the new values. A shorter values array throws, and extra
     * values are ignored.
     */
    public void setColumn(double[] values, int colIndex) {
        for (int i = 0; i < this.getNTracks(); i++) {
            properties[colIndex][i] = values[i];
        }
    }
    
    /**
     * Transposes the layout on output: one header line of the 51 names, then one line per track
     * with its value for every property row. Values go through StringBuilder's double conversion,
     * not columnFormats. With no tracks, properties[0] is empty and only the header is written.
     */
    public void saveToCSV(String filename) throws IOException {
    	
    	StringBuilder builder = new StringBuilder();
    	String colNames = "";
    	for (int i = 0; i < columnNames.length - 1; i++) {
    		colNames = colNames + columnNames[i] + ", ";
    	}
    	colNames = colNames + columnNames[columnNames.length - 1] + "\n";
    	builder.append(colNames);
    	for (int j = 0; j < properties[0].length; j++) {
    		for (int i = 0; i < properties.length; i++) {
    			builder.append(properties[i][j]).append(" ");
    			if (i < properties.length - 1) {
    				builder.append(", ");
    			}
    		}
    		builder.append("\n");
    	}
    	// try-with-resources closes the writer even if write fails; the IOException still
    	// propagates to the caller.
    	try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {    		
    		writer.write(builder.toString());
    	}    	
    	
    }
    
    private void gatherFromTrackspots() {
        
        nTracks = dfTrackspots.getNTracks();
        // All 51 rows are allocated here, so derived and correction rows start at 0.0; with zero
        // tracks every row is empty.
        properties = new double[NCOLS_PRIMARY + NCOLS_DERIVED + NCOLS_RESERVED][this.getNTracks()];
        
        for (int i = 0; i < nTracks; i++) {
            double[][] curTrackspots = dfTrackspots.getPropertiesForTrackNo(i + 1);
            // Channel number and frame number
            properties[CHANNEL_NO][i] = curTrackspots[TrackspotResults.CHANNEL_NO][0];
            // Channel and frame are read from the first trackspot of the track only.
            properties[FRAME_NO][i] = curTrackspots[TrackspotResults.FRAME_NO][0];
            
            // Track number
            properties[TRACK_NO][i] = i + 1;
            
            // Slice extent
            Double[] sliceArray = ArrayUtils.toObject(curTrackspots[TrackspotResults.SLICE_NO]);
            // Boxing lets Collections.min and max work on the slice numbers; for slices 3, 4 and 7
            // the start is 3 and the end is 7.
            List slices = Arrays.asList(sliceArray);
            properties[SLICE_START][i] = (double) Collections.min(slices);
            properties[SLICE_END][i] = (double) Collections.max(slices);
            
            // indexOf compares the boxed start and end values and returns the first trackspot on
            // that slice, so when several spots share an extreme slice the earliest one in the row
            // supplies the start or end pixel position.
            int startSliceIdx = slices.indexOf(properties[SLICE_START][i]);
            int endSliceIdx = slices.indexOf(properties[SLICE_END][i]);
            
            properties[X_START_PX][i] = curTrackspots[TrackspotResults.X]
                    [startSliceIdx];
            properties[Y_START_PX][i] = curTrackspots[TrackspotResults.Y]
                    [startSliceIdx];
            properties[X_END_PX][i] = curTrackspots[TrackspotResults.X]
                    [endSliceIdx];
            properties[Y_END_PX][i] = curTrackspots[TrackspotResults.Y]
                    [endSliceIdx];
            
            // Trackspot metrics
            properties[NO_TRACKSPOTS][i] = curTrackspots[0].length; 
            
            // NO_TRACKSPOTS counts every entry of row 0. Mean and SD of amplitude and width use
            // only the entries that ArrayIndexing.getIndices selects from 0.0 and the BELOW_DIST
            // row, so these statistics may rest on fewer spots than NO_TRACKSPOTS.
            double[] intensities = ArrayIndexing.getSubArray(curTrackspots[TrackspotResults.AMPLITUDE], ArrayIndexing.getIndices(
                    0.0, curTrackspots[TrackspotResults.BELOW_DIST]));
            WelfordAlgorithm wa = new WelfordAlgorithm(intensities);            
            properties[MEAN_INT][i] = wa.getMean(); 
            properties[SD_INT][i] = wa.getSD();            
            
            double[] widths = ArrayIndexing.getSubArray(curTrackspots[TrackspotResults.WIDTH], ArrayIndexing.getIndices(
                    0.0, curTrackspots[TrackspotResults.BELOW_DIST]));
            wa = new WelfordAlgorithm(widths);
            properties[MEAN_WIDTH][i] = wa.getMean();
            properties[SD_WIDTH][i] = wa.getSD();
            
        }
        
        
    }
    
    /**
     * Fits x and y versus actual z with a straight line for each track
     * to obtain the slopes and intercepts.
     * 
     */
    private void fitTracks() {
        
        // Positions are scaled to µm, and each spot's depth is computed from its slice number and
        // lateral position before fitting.
        for (int i = 0; i < nTracks; i++) {
            double[][] curTrackspots = dfTrackspots.getPropertiesForTrackNo(i + 1);
            double[] x_um = getX_um(curTrackspots[TrackspotResults.X]);
            double[] y_um = getY_um(curTrackspots[TrackspotResults.Y]);
            double[] z_act_um = getActualZ_um(curTrackspots[TrackspotResults.SLICE_NO], x_um, y_um);
            
            // x and y are fitted as functions of actual depth, x = intercept + slope * z, so the
            // slope is lateral shift in µm per µm of depth. With one spot no fit is possible: the
            // slope rows keep 0.0 from allocation and the intercepts are the spot's own position,
            // giving a vertical track.
            if(curTrackspots[0].length > 1) {
                CurveFitter cfx = new CurveFitter(z_act_um, x_um);
                cfx.doFit(CurveFitter.STRAIGHT_LINE);
                double[] xParam = cfx.getParams(); // a = 0, b = 1, y = a + b*x
                properties[XZ_INTERCEPT][i] = xParam[0];
                properties[XZ_SLOPE][i] = xParam[1];
                CurveFitter cfy = new CurveFitter(z_act_um, y_um);
                cfy.doFit(CurveFitter.STRAIGHT_LINE);
                double[] yParam = cfy.getParams(); // a = 0, b = 1, y = a + b*x
                properties[YZ_INTERCEPT][i] = yParam[0];
                properties[YZ_SLOPE][i] = yParam[1];
            } else {
                // a single trackspot: a track straight down through the spot
                properties[XZ_INTERCEPT][i] = x_um[0];
                properties[YZ_INTERCEPT][i] = y_um[0];
            }
            
        }
        
    }
    
    /**
     * Derived and corrected properties. 
     * 
     * @return the properties array
     */
    private double[][] getDerivedProperties() {
        
        // N_SLICES is the inclusive slice span, not a spot count; see getNSlices.
        properties[N_SLICES] = this.getNSlices(); // In case some slices are missing
        properties[X_MEAN_PX] = this.getXMean(); 
        properties[Y_MEAN_PX] = this.getYMean();
        properties[REL_SD_INT] = this.getRelSdIntensity();
        properties[REL_SD_WIDTH] = this.getRelSdWidth();
        
        // Start and end depths below are evaluated at lateral position x = 0, y = 0 for every
        // track.
        double[] zeroes = new double[this.getNTracks()];
        Arrays.fill(zeroes, 0);
        
        // Slice center to slice edge
        double[] zStart = new double[this.getNTracks()];
        // Moves from slice centres to the outer slice edges: a track on slices 3 to 7 spans 2.5 to
        // 7.5, passed as fractional slice numbers to the depth conversions.
        ArrayCalc.addToArray(properties[SLICE_START], -0.5, zStart);
        double[] zEnd = new double[this.getNTracks()];
        ArrayCalc.addToArray(properties[SLICE_END], 0.5, zEnd);
        
        // Nominal depths use the depth finder with refraction parameters set to 1, while actual
        // depths use the configured options. Both are kept because L_UM uses nominal and L_ACT_UM
        // actual depth differences.
        properties[Z_START_NOM_UM] = getNominalZ_um(zStart, zeroes, zeroes);
        properties[Z_START_ACT_UM] = getActualZ_um(zStart, zeroes, zeroes);
        properties[Z_END_NOM_UM] = getNominalZ_um(zEnd, zeroes, zeroes);
        properties[Z_END_ACT_UM] = getActualZ_um(zEnd, zeroes, zeroes);
        
        // Endpoint positions in µm come from each track's fitted slope and intercept at its actual
        // start and end depth, via ArrayCalc.linEqArray, rather than from the raw start and end
        // pixels; this needs fitTracks to have run.
        ArrayCalc.linEqArray(properties[XZ_SLOPE], properties[Z_START_ACT_UM], 
                properties[XZ_INTERCEPT], properties[X_START_UM]);
        
        ArrayCalc.linEqArray(properties[YZ_SLOPE], properties[Z_START_ACT_UM], 
                properties[YZ_INTERCEPT], properties[Y_START_UM]);
        
        ArrayCalc.linEqArray(properties[XZ_SLOPE], properties[Z_END_ACT_UM], 
                properties[XZ_INTERCEPT], properties[X_END_UM]);
        
        ArrayCalc.linEqArray(properties[YZ_SLOPE], properties[Z_END_ACT_UM], 
                properties[YZ_INTERCEPT], properties[Y_END_UM]);
        
        // Per-track angles from the uncorrected fitted slopes.
        properties[PHI_DEG] = getAzimuth_deg(properties[XZ_SLOPE], properties[YZ_SLOPE]);
        properties[THETA_DEG] = getPolar_deg(properties[XZ_SLOPE], properties[YZ_SLOPE]);
        
        // Mean slopes and angles
        double mean_xzSlope = Commons.Arrays.getMeanValue(properties[XZ_SLOPE]);
        // Means run over all tracks and are filled into every entry, so each MEAN_* row holds one
        // value repeated per track.
        double mean_yzSlope = Commons.Arrays.getMeanValue(properties[YZ_SLOPE]);
        Arrays.fill(properties[MEAN_XZ_SLOPE], mean_xzSlope);
        Arrays.fill(properties[MEAN_YZ_SLOPE], mean_yzSlope);
        properties[MEAN_PHI_DEG] = getAzimuth_deg(properties[MEAN_XZ_SLOPE], properties[MEAN_YZ_SLOPE]);
        properties[MEAN_THETA_DEG] = getPolar_deg(properties[MEAN_XZ_SLOPE], properties[MEAN_YZ_SLOPE]);
        
        // With tilt correction on, the mean slope is subtracted from each track's slope; otherwise
        // the raw slopes are copied. Example: slope 0.12 with mean 0.02 gives 0.10.
        if (this.options.sampleOptions.surfaceParam_tiltCorrection) {
            ArrayCalc.addToArray(properties[XZ_SLOPE], -1 * mean_xzSlope, properties[CORR_XZ_SLOPE]);
            ArrayCalc.addToArray(properties[YZ_SLOPE], -1 * mean_yzSlope, properties[CORR_YZ_SLOPE]);
        }
        else {
            System.arraycopy(properties[XZ_SLOPE], 0, properties[CORR_XZ_SLOPE], 0, this.getNTracks());
            System.arraycopy(properties[YZ_SLOPE], 0, properties[CORR_YZ_SLOPE], 0, this.getNTracks());
        }
        
        // Apply offset slopes (if any)
        ArrayCalc.addToArray(properties[CORR_XZ_SLOPE], -1 * options.sampleOptions.surfaceParam_xzSlopeOffset, properties[CORR_XZ_SLOPE]);
        // The configured offsets are subtracted in place in both branches: with xz offset 0.01 the
        // example slope of 0.10 becomes 0.09, and offsets of 0 leave the rows unchanged.
        ArrayCalc.addToArray(properties[CORR_YZ_SLOPE], -1 * options.sampleOptions.surfaceParam_yzSlopeOffset, properties[CORR_YZ_SLOPE]);
        
        // Same angle formulas as PHI_DEG and THETA_DEG, applied to the corrected slopes.
        properties[CORR_PHI_DEG] = getAzimuth_deg(properties[CORR_XZ_SLOPE], properties[CORR_YZ_SLOPE]);
        properties[CORR_THETA_DEG] = getPolar_deg(properties[CORR_XZ_SLOPE], properties[CORR_YZ_SLOPE]);
        
        // l = euclidian distance between the end points of a track (start- and end-most trackspot)
        double[] tmp = new double[this.getNTracks()];
        // tmp is reused for each axis: the first multArrays initialises L_UM with dx², and later
        // steps add dy² and dz² before the square root. Example: dx 3, dy 4, dz 12 µm gives 13 µm.
        // Here only z uses nominal depths; x and y are the fitted endpoints.
        ArrayCalc.subArrays(properties[X_END_UM], properties[X_START_UM], tmp); // x
        ArrayCalc.multArrays(tmp, tmp, properties[L_UM]);
        ArrayCalc.subArrays(properties[Y_END_UM], properties[Y_START_UM], tmp); // y
        ArrayCalc.multArrays(tmp, tmp, tmp);
        ArrayCalc.addArrays(tmp, properties[L_UM], properties[L_UM]);
        ArrayCalc.subArrays(properties[Z_END_NOM_UM], properties[Z_START_NOM_UM], tmp); // z
        ArrayCalc.multArrays(tmp, tmp, tmp);
        ArrayCalc.addArrays(tmp, properties[L_UM], properties[L_UM]);
        ArrayCalc.sqrtArray(properties[L_UM], properties[L_UM]);
        
        // Same sum of squares as L_UM, but the z difference uses actual depths; the x and y terms
        // are identical in both lengths.
        ArrayCalc.subArrays(properties[X_END_UM], properties[X_START_UM], tmp); // x
        ArrayCalc.multArrays(tmp, tmp, properties[L_ACT_UM]);
        ArrayCalc.subArrays(properties[Y_END_UM], properties[Y_START_UM], tmp); // y
        ArrayCalc.multArrays(tmp, tmp, tmp);
        ArrayCalc.addArrays(tmp, properties[L_ACT_UM], properties[L_ACT_UM]);
        ArrayCalc.subArrays(properties[Z_END_ACT_UM], properties[Z_START_ACT_UM], tmp); // z
        ArrayCalc.multArrays(tmp, tmp, tmp);
        ArrayCalc.addArrays(tmp, properties[L_ACT_UM], properties[L_ACT_UM]);
        ArrayCalc.sqrtArray(properties[L_ACT_UM], properties[L_ACT_UM]);
        
        
        // Surface area of the sample
        double a_um2 = options.sampleOptions.voxelSize_x_um*options.sampleOptions.getNpixelsX() 
                * options.sampleOptions.voxelSize_y_um*options.sampleOptions.getNpixelsY();
        // Area is the full field, voxel size times pixel count in x and in y: 0.5 µm and 512
        // pixels on both axes give 256 × 256 = 65536 µm². V_UM3 multiplies it by the z voxel size
        // times (slices − 1), the centre distance from first to last slice. V_ACT_UM3 uses the
        // range from the smallest actual start depth to the largest actual end depth over all
        // tracks. Each value is repeated for every track.
        Arrays.fill(properties[A_UM2], a_um2);
        // Nominal volume
        Arrays.fill(properties[V_UM3], a_um2 * options.sampleOptions.voxelSize_z_um*(options.sampleOptions.getNslices() - 1.0));
        // Actual volume
        Arrays.fill(properties[V_ACT_UM3], a_um2 * (Commons.Arrays.getMaxValue(properties[Z_END_ACT_UM]) 
                - Commons.Arrays.getMinValue(properties[Z_START_ACT_UM])));
        
        
        // The returned array is the same one held in the field; the constructor ignores the return
        // value.
        return properties;
    }
    
    // Calculate various derived parameters
    private double[] getX_um(double[] x_px) {
        // Pixel to µm by the x voxel size; pixel 100 at 0.5 µm per voxel gives 50 µm.
        return ArrayCalc.multArray(x_px, options.sampleOptions.voxelSize_x_um);
    }
    
    private double[] getY_um(double[] y_px) {
        return ArrayCalc.multArray(y_px, options.sampleOptions.voxelSize_y_um);
    }
    
    /**
     * Builds a separate FNTDoptions from the current options, sets numerical aperture and both
     * refractive indices to 1 on it, and passes it to the same depth finder that getActualZ_um
     * uses.
     */
    private double[] getNominalZ_um(double[] slice_no, double[] x_um, double[] y_um) {
        // No refraction index correction: set numerical aperture, medium and objective index to 1
        FNTDoptions noRefractionOptions = new FNTDoptions(options);
        noRefractionOptions.sampleOptions.opticalParam_NumAp = 1;
        noRefractionOptions.sampleOptions.opticalParam_n1 = 1;
        noRefractionOptions.sampleOptions.opticalParam_n2 = 1;
        return ActualDepthFinder.getActualDepths_um(slice_no, x_um, y_um, noRefractionOptions);
    }
    
    /**
     * Uses the configured optical parameters; x_um and y_um are lateral positions in µm, or zeros
     * when called from getDerivedProperties.
     */
    private double[] getActualZ_um(double[] slice_no, double[] x_um, double[] y_um) {
        return ActualDepthFinder.getActualDepths_um(slice_no, x_um, y_um, options);
    }
    
    /**
     * Azimuth from atan2(yz, xz), scaled from radians to degrees, so it lies in −180 to 180.
     * Example: slopes 1 and 1 give 45, and xz −1 with yz 0 gives 180. Both slopes exactly 0, as
     * for single-spot tracks, are set to 0 explicitly.
     */
    private double[] getAzimuth_deg(double[] xzSlope, double[] yzSlope) {
        double[] phi_deg = new double[this.getNTracks()];
        for (int i = 0; i < phi_deg.length; i++) {
            if (xzSlope[i] == 0 && yzSlope[i] == 0) {
                // No track, so no angle...
                phi_deg[i] = 0;
            }
            else {
                phi_deg[i] = 57.29577951308232 
                        * (Math.atan2(yzSlope[i], xzSlope[i]));
            }
        }
        
        return phi_deg;
    }    
    
    /**
     * Polar angle from vertical: r = sqrt(xz² + yz²), theta = 90 − degrees(atan(1 / r)), which
     * equals degrees(atan(r)). Slopes 1 and 0 give r = 1 and theta 45. Both slopes 0 give 1 / 0 =
     * Infinity, whose atan is 90, so theta is 0 without a special case.
     */
    private double[] getPolar_deg(double[] xzSlope, double[] yzSlope) {
        double[] theta_deg = new double[this.getNTracks()];
        for (int i = 0; i < theta_deg.length; i++) {
            theta_deg[i] = 90 - 57.29577951308232 
                    * (Math.atan(1/Math.sqrt(xzSlope[i]*xzSlope[i] + 
                            yzSlope[i]*yzSlope[i])));
        }
        
        return theta_deg;
    }    
    
    /**
     * Example: slices 3 to 7 give 7 − 3 + 1 = 5, even if a slice in between has no spot.
     */
    private double[] getNSlices() {
    	double[] nSlices = new double[this.getNTracks()];
        ArrayCalc.subArrays(properties[SLICE_END], properties[SLICE_START], nSlices);
        ArrayCalc.addToArray(nSlices, 1, nSlices); // Inclusive count
        return nSlices;
    }
    
    /**
     * Midpoint of the start and end pixel positions via ArrayCalc.avgArray, not the mean over all
     * spots; start x 10 and end x 20 give 15.
     */
    private double[] getXMean() {
    	double[] xMean = new double[this.getNTracks()];
        ArrayCalc.avgArray(properties[X_START_PX], properties[X_END_PX], xMean);
        return xMean;
    }
    
    private double[] getYMean() {
    	double[] yMean = new double[this.getNTracks()];
        ArrayCalc.avgArray(properties[Y_START_PX], properties[Y_END_PX], yMean);
        return yMean;
    }
    
    /**
     * Relative spread per track, SD divided by mean: 20 over 200 gives 0.1.
     */
    private double[] getRelSdIntensity() {
    	double[] relSdIntensity = new double[this.getNTracks()];
        ArrayCalc.divArrays(properties[SD_INT], properties[MEAN_INT], relSdIntensity);
        return relSdIntensity;
    }
    
    /**
     * Same ratio for the spot widths.
     */
    private double[] getRelSdWidth() {
    	double[] relSdWidth = new double[this.getNTracks()];
        ArrayCalc.divArrays(properties[SD_WIDTH], properties[MEAN_WIDTH], relSdWidth);
        return relSdWidth;
    }
    
}
