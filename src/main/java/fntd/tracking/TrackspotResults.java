package fntd.tracking;

import Commons.ArrayCalc;
import Commons.ArrayIndexing;
import Commons.Arrays;

import fntd.display.FNTDprogress;
import fntd.options.FNTDoptions;
import fntd.utils.FirstSliceRemover;

import ij.ImagePlus;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This is a class for saving trackspot results in a convenient way.
 */ 
public class TrackspotResults {
	
    ImagePlus img;
    ImagePlus bimg;
    ImagePlus nimg;
    FNTDtracks ft;
    FNTDoptions fo;
    
    /*Variables of processed trackspot measurements*/
	public static final int CHANNEL_NO		= 0;
	public static final int FRAME_NO 		= 1;
	public static final int SLICE_NO 		= 2;
    public static final int TRACK_NO 		= 3;
	public static final int TRACKSPOT_NO	= 4;
	public static final int BELOW_DIST		= 5;
	public static final int X 				= 6;
	public static final int Y 				= 7;
	public static final int AREA			= 8;
    public static final int AMPLITUDE       = 9;
    public static final int AMPLITUDE_TOTAL = 10; //Amplitude of total signal (without background correction)
    public static final int BACKGROUND      = 11;
    public static final int WIDTH           = 12;
    public static final int NCOLS           = 13; // Total number of columns for processed results
    double processedProperties[][]  = null;
    
    //Measurements for raw, background and net-signal images
    public static final int IMG_TOTAL       = 0;
    public static final int IMG_NET         = 1;
    public static final int IMG_BKG         = 2;
    TrackspotProperties imgProperties;
    TrackspotProperties bimgProperties;
    TrackspotProperties nimgProperties;

    /**
     * Returns the number of trackspots in the properties object.
     * @return Number of trackspots.
     */
    public int getNTrackspots() {
        if(processedProperties!=null)return processedProperties[0].length;
        else return 0;
    }

    /**
     * Returns the highest track number.
     * @return Number of tracks.
     */
    public int getNTracks(){
    	return getNTrackspots()==0 ? 0 : (int)Arrays.getMaxValue(processedProperties[TRACK_NO]);
    }
    
    /**
     * Returns the number of channels in a multi color image.
     * @return 
     */
    public int getNChannels(){
    	return getNTrackspots()==0 ? 0 : (int)processedProperties[CHANNEL_NO][getNTrackspots()-1];
    }
    
    /**
     * Returns the number of time frames in a multi color image.
     * @return 
     */
    public int getNFrames(){
    	return getNTrackspots()==0 ? 0 : (int)processedProperties[FRAME_NO][this.getNTrackspots()-1];
    }
    
    /**
     * Returns the lowest slice number.
     * @return 
     */
    public int getFirstSliceNo(){
    	return (int)Arrays.getMinValue(processedProperties[SLICE_NO]);
    }
    public int getLastSliceNo(){
    	return (int)Arrays.getMaxValue(processedProperties[SLICE_NO]);
    }
    public int getNSlices(){
    	return this.getLastSliceNo() - this.getFirstSliceNo() + 1;
    }
    
    /**
     * Gives all measurements of the processed properties for a track number.
     * 
     * @param trackNo Track number.
     * @return All measurements for the track.
     */
    public double[][] getPropertiesForTrackNo(int trackNo){
        int[] indices = ArrayIndexing.getIndices(trackNo,processedProperties[TRACK_NO]);
        return ArrayIndexing.get2DSubArray(processedProperties, indices);
    }
    
    /**
     * Gives all measurements of one measurement column.
     * 
     * @param colIndex Number of measurement column.
     * @return Column of measurements on trackspots.
     */
    public double[] getColumn(int colIndex){
        return processedProperties[colIndex];
    }
    
    /**
     * 
     * @param colIndex
     * @param sliceNo 
     */
    public double[] getColumnForSlice(int colIndex, int sliceNo){
        int[] indices = ArrayIndexing.getIndices(sliceNo+1,processedProperties[SLICE_NO]);
        return ArrayIndexing.getSubArray(processedProperties[colIndex], indices);
    }
    
    /**
     * 
     * @param colIndex
     * @param channelNo
     * @param frameNo
     * @param sliceNo 
     */
    public double[] getColumnForChannelFrameSlice(int colIndex, int channelNo, int frameNo, int sliceNo){
    	int[] indices = ArrayIndexing.get3Indices(channelNo+1, processedProperties[CHANNEL_NO], 
    								frameNo+1,    processedProperties[FRAME_NO], 
    								sliceNo+1, 	processedProperties[SLICE_NO]);
    	return ArrayIndexing.getSubArray(processedProperties[colIndex], indices);
    }
    
    public boolean setColumn(int colIndex, double[] values){
    	if(values.length!=processedProperties[colIndex].length) return false;
    	System.arraycopy(values, 0, processedProperties[colIndex], 0, values.length);
    	return true;
    }
    
    public void setColumnForSlice(int colIndex, int sliceNo, double[] values){
        int[] indices = ArrayIndexing.getIndices(sliceNo+1,processedProperties[SLICE_NO]);
		ArrayIndexing.setSubColumn(processedProperties, colIndex, indices, values);
    }
    
    
    /*
    * Gives all measurements for one type of image.
    * 
    * For getTrackspotProperties, specify imageType that can be one of the following:
    * <ul>
        * <li>properties.IMG_TOTAL  -  Use amplitude, width, etc. measured in img.
        * <li>properties.IMG_NET  -  Use amplitude, width, etc. measured in nimg (background subtracted).
        * <li>properties.IMG_BKG  -  Use amplitude, width, etc. measured in bimg (background).
    * </ul> 
    * 
    * @param imageType Type of images: either IMG_TOTAL, IMG_NET or IMG_BKG.
    */
    public TrackspotProperties getTrackspotProperties(int imageType){
        switch (imageType) {
            case TrackspotResults.IMG_TOTAL:
                return this.imgProperties;
            case TrackspotResults.IMG_NET:
                return this.nimgProperties;
            case TrackspotResults.IMG_BKG:
                return this.bimgProperties;
            default:
                FNTDprogress.error("No valid image type given.");
                return null;
        }
    }
    
    /**
     * Merges results of primary properties of processed images and secondary properties of total, net-signal and background-signal images
     * into one single 2D double array.
     * @return Array2D double with one row per result column and one column per trackspot.
     */
    public double[][] getAllResults(){
        int nColsPrimary    = TrackspotResults.NCOLS;
        int nColsSecondary  = 17; // all secondary columns starting at column 9
        double[][] allResults = new double [nColsPrimary+3*nColsSecondary][this.imgProperties.getNTrackspots()];
        // all primary properties
        ArrayCalc.copy2DArray(processedProperties, 0, nColsPrimary, allResults, 0);
        // all secondary properties of img
        ArrayCalc.copy2DArray(imgProperties.getArray(), TrackspotProperties.SUM, TrackspotProperties.SUM+nColsSecondary, allResults, nColsPrimary);
        // all secondary properties of nimg
        ArrayCalc.copy2DArray(nimgProperties.getArray(), TrackspotProperties.SUM, TrackspotProperties.SUM+nColsSecondary, allResults, nColsPrimary+nColsSecondary);
        // all secondary properties of bimg
        ArrayCalc.copy2DArray(bimgProperties.getArray(), TrackspotProperties.SUM, TrackspotProperties.SUM+nColsSecondary, allResults, nColsPrimary+2*nColsSecondary);
        return allResults;
    }
    
    /**
     * Saves all processed results and properties to a *.csv-file.
     * @param filename Filename of saved *.csv-file.
     * @throws IOException
     */
    public void saveToCSV(String filename)throws IOException{
        //Get all results (measure columns)
        double[][] allResults = this.getAllResults();
        
        //Convert double array to String 
        StringBuilder builder = new StringBuilder();
        //Create column names
        String colNames = "channel.no, frame.no, slice.no, track.no, trackspot.no, below.dist, x, y, area, amplitude, amplitude.total, background, width, "
                       + "sum.total, max.total, center.total, min.total, x0.total, y0.total,"
                       + "wx.total, wy.total, covxy.total, Gauss.vol.total, Gauss.x0.total, "
                       + "Gauss.y0.total, Gauss.wx.total, Gauss.wy.total, Gauss.offset.total, Gauss.amp.total, Gauss.voloff.total, "
                       + "sum.net, max.net, center.net, min.net, x0.net, y0.net, wx.net, wy.net, covxy.net, Gauss.vol.net, "
                       + "Gauss.x0.net, Gauss.y0.net, Gauss.wx.net, Gauss.wy.net, Gauss.offset.net, Gauss.amp.net, Gauss.voloff.net, "
                       + "sum.bkg, max.bkg, center.bkg, min.bkg, x0.bkg, y0.bkg, wx.bkg, wy.bkg, covxy.bkg, Gauss.vol.bkg, "
                       + "Gauss.x0.bkg, Gauss.y0.bkg, Gauss.wx.bkg, Gauss.wy.bkg, Gauss.offset.bkg, Gauss.amp.bkg, Gauss.voloff\n";
        builder.append(colNames);
        
        //Convert results to a string
        for (int j = 0; j < allResults[0].length; j++) {
            for (int i = 0; i < allResults.length; i ++) {
                builder.append(allResults[i][j]).append(" ");
                if (i < allResults.length-1) {
                    builder.append(", ");
                }
            }
            builder.append("\n");
        }
        
        /* using try-with-resources. BufferedWriter will be closed. 
        * On failure, an exception from closing is added as suppressed
        * to the exception that is thrown.
        */
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) { 
            writer.write(builder.toString());
		}
    }

    /**
     * Constructor: creates a trackspot results object to process measured trackspot properties (results) for a measured image.
     * The object contains trackspotProperties of the total, net-signal and background images and the processed results,
     * which are selected according to the chosen background correction, amplitude and width methods.
     * 
     * <p> The processed result columns can be accessed through the static column indices (TrackspotResults.COLUMN).
     * The processed results can be accessed with getAllResults(), getPropertiesForTrackNo, getColumn,... .
     * 
     * @param img Total-signal image.
     * @param bimg Background-signal image.
     * @param nimg Net-signal image.
     * @param ft Tracks of interest.
     * @param fo Options.
     */
    public TrackspotResults(ImagePlus img, ImagePlus bimg, ImagePlus nimg, FNTDtracks ft, FNTDoptions fo){
    	// net and background images have lost the first slice when it is to be removed
    	this.img = fo.processingOptions.removeFirstSlice ? FirstSliceRemover.remove(img) : img;
    	this.bimg = bimg;
    	this.nimg = nimg;
        this.ft = ft;
        this.fo = fo;
        
        if(ft.getTotalNumberOfParticles()==0){
        }
        
        //Measure trackspot properties in the total, net-signal and background images.
        FNTDprogress.startMessage("Calculating trackspot properties...");
        
        this.imgProperties  = new TrackspotProperties(this.img, ft, fo);
        this.nimgProperties = new TrackspotProperties(nimg, ft, fo);
        this.bimgProperties = new TrackspotProperties(bimg, ft, fo);
        
        FNTDprogress.finishMessage("Done.", false);
        
        /* Create results as: (results columns) x (trackspot number) array for all processed results.
        */
        int nTrackspots         = this.imgProperties.getNTrackspots();
        processedProperties     = new double[TrackspotResults.NCOLS][nTrackspots];
        //Copy columns without processing
        ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.CHANNEL_NO), this.processedProperties[TrackspotResults.CHANNEL_NO]);
        ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.FRAME_NO), this.processedProperties[TrackspotResults.FRAME_NO]);
        ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.SLICE_NO), this.processedProperties[TrackspotResults.SLICE_NO]);
        ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.TRACK_NO), this.processedProperties[TrackspotResults.TRACK_NO]);
        ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.TRACKSPOT_NO), this.processedProperties[TrackspotResults.TRACKSPOT_NO]);
        ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.BELOW_DIST), this.processedProperties[TrackspotResults.BELOW_DIST]);
        ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.X), this.processedProperties[TrackspotResults.X]); // x-center
        ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.Y), this.processedProperties[TrackspotResults.Y]); // y-center
        ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.AREA), this.processedProperties[TrackspotResults.AREA]);
        
        //Process amplitude, background and width columns according to the chosen
        //background correction method and amplitude method.
        
        double[] wx = new double[nTrackspots]; // width in x-direction
        double[] wy = new double[nTrackspots]; // width in y-direction
        switch(fo.correctionOptions.correctionBackground.toLowerCase()){
         	case "none": //Use only uncorrected background signal. 
         		//Amplitudes of total
                switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
                    case "maximum":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.MAX), this.processedProperties[TrackspotResults.AMPLITUDE_TOTAL]);
                        break;
                    case "sum":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.SUM), this.processedProperties[TrackspotResults.AMPLITUDE_TOTAL]);
                    	break;
                    case "gauss.amplitude":
                    	//Gaussian amplitude plus fitted offset
                    	ArrayCalc.addArrays(this.imgProperties.getColumn(TrackspotProperties.GAUSS_AMP), this.imgProperties.getColumn(TrackspotProperties.GAUSS_OFFSET), this.processedProperties[TrackspotResults.AMPLITUDE_TOTAL]);
                    	break;
                    case "gauss.volume":
                    	//Gaussian volume plus volume offset
                    	ArrayCalc.addArrays(this.imgProperties.getColumn(TrackspotProperties.GAUSS_VOL), this.imgProperties.getColumn(TrackspotProperties.GAUSS_VOLOFF), this.processedProperties[TrackspotResults.AMPLITUDE_TOTAL]);
                        break;
                    default:
                        FNTDprogress.error("Please choose correct amplitude method.");
                        break;
                }
                ArrayCalc.copyArray(this.processedProperties[TrackspotResults.AMPLITUDE_TOTAL], this.processedProperties[TrackspotResults.AMPLITUDE]);
                java.util.Arrays.fill(this.processedProperties[TrackspotResults.BACKGROUND], 0d);
                //Width
                switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
                    case "maximum":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.WX), wx);
                        break;
                    case "sum":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.WX), wx);
                    	break;
                    case "gauss.amplitude":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.GAUSS_WX), wx);
                    	break;
                    case "gauss.volume":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.GAUSS_WX), wx);
                        break;
                    default:
                        break;
                }
                
                switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
                    case "maximum":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.WY), wy);
                        break;
                    case "sum":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.WY), wy);
                    	break;
                    case "gauss.amplitude":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.GAUSS_WY), wy);
                    	break;
                    case "gauss.volume":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.GAUSS_WY), wy);
                        break;
                    default:
                        break;
                }
                break; 
                 
            case "mosaic": //MOSAIC => Use amplitude, background and width results of bimg and nimg. 
                //Amplitudes of total
                switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
                    case "maximum":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.MAX), this.processedProperties[TrackspotResults.AMPLITUDE_TOTAL]);
                        break;
                    case "sum":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.SUM), this.processedProperties[TrackspotResults.AMPLITUDE_TOTAL]);
                    	break;
                    case "gauss.amplitude":
                    	ArrayCalc.addArrays(this.nimgProperties.getColumn(TrackspotProperties.GAUSS_AMP), this.nimgProperties.getColumn(TrackspotProperties.GAUSS_OFFSET), this.processedProperties[TrackspotResults.AMPLITUDE_TOTAL]);
                    	break;
                    case "gauss.volume":
                    	ArrayCalc.addArrays(this.nimgProperties.getColumn(TrackspotProperties.GAUSS_VOL), this.nimgProperties.getColumn(TrackspotProperties.GAUSS_VOLOFF), this.processedProperties[TrackspotResults.AMPLITUDE_TOTAL]);
                    	break;
                    default:
                        FNTDprogress.error("Please choose correct amplitude method.");
                        break;
                }
                //Amplitudes of net
                switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
                    case "maximum":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.MAX), this.processedProperties[TrackspotResults.AMPLITUDE]);
                        break;
                    case "sum":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.SUM), this.processedProperties[TrackspotResults.AMPLITUDE]);
                    	break;
                    case "gauss.amplitude":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.GAUSS_AMP), this.processedProperties[TrackspotResults.AMPLITUDE]);
                    	break;
                    case "gauss.volume":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.GAUSS_VOL), this.processedProperties[TrackspotResults.AMPLITUDE]);
                        break;
                    default:
                        FNTDprogress.error("Please choose correct amplitude method.");
                        break;
                }
                //Background amplitudes
                switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
                    case "maximum":
                    	ArrayCalc.copyArray(this.bimgProperties.getColumn(TrackspotProperties.MAX), this.processedProperties[TrackspotResults.BACKGROUND]);
                        break;
                    case "sum":
                    	ArrayCalc.copyArray(this.bimgProperties.getColumn(TrackspotProperties.SUM), this.processedProperties[TrackspotResults.BACKGROUND]);
                    	break;
                    case "gauss.amplitude":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.GAUSS_OFFSET), this.processedProperties[TrackspotResults.BACKGROUND]);
                    	break;
                    case "gauss.volume":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.GAUSS_VOLOFF), this.processedProperties[TrackspotResults.BACKGROUND]);
                    	break;
                    default:
                        FNTDprogress.error("Please choose correct amplitude method.");
                        break;
                }
                //Width
                switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
                    case "maximum":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.WX), wx);
                        break;
                    case "sum":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.WX), wx);
                    	break;
                    case "gauss.amplitude":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.GAUSS_WX), wx);
                    	break;
                    case "gauss.volume":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.GAUSS_WX), wx);
                        break;
                    default:
                        break;
                }
                switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
                    case "maximum":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.WY), wy);
                        break;
                    case "sum":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.WY), wy);
                    	break;
                    case "gauss.amplitude":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.GAUSS_WY), wy);
                    	break;
                    case "gauss.volume":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.GAUSS_WY), wy);
                        break;
                    default:
                        break;
                }
                break; 
                
            case "gauss": //Use only gauss-fitted values of total, net-signal and background. 
                //Amplitudes total
                switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
                	case "gauss.amplitude":
                    	//Gaussian amplitude plus fitted offset
                    	ArrayCalc.addArrays(this.imgProperties.getColumn(TrackspotProperties.GAUSS_AMP), this.imgProperties.getColumn(TrackspotProperties.GAUSS_OFFSET), this.processedProperties[TrackspotResults.AMPLITUDE_TOTAL]);
                        break;
                    case "gauss.volume":
                    	ArrayCalc.addArrays(this.imgProperties.getColumn(TrackspotProperties.GAUSS_VOL), this.imgProperties.getColumn(TrackspotProperties.GAUSS_VOLOFF), this.processedProperties[TrackspotResults.AMPLITUDE_TOTAL]);
                        break;
                    default:
                        FNTDprogress.error("Please choose suitable amplitude method for the chose background correction.");
                        break;
                }
                //Amplitudes of net
                switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
                    case "gauss.amplitude":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.GAUSS_AMP), this.processedProperties[TrackspotResults.AMPLITUDE]);
                        break;
                    case "gauss.volume":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.GAUSS_VOL), this.processedProperties[TrackspotResults.AMPLITUDE]);
                    	break;
                    default:
                        FNTDprogress.error("Please choose suitable amplitude method for the chose background correction.");
                        break;
                }
                //Background amplitudes
                switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
                    case "gauss.amplitude":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.GAUSS_OFFSET), this.processedProperties[TrackspotResults.BACKGROUND]);
                        break;
                    case "gauss.volume":
                    	ArrayCalc.copyArray(this.imgProperties.getColumn(TrackspotProperties.GAUSS_VOLOFF), this.processedProperties[TrackspotResults.BACKGROUND]);
                    	break;
                    default:
                        FNTDprogress.error("Please choose suitable amplitude method for the chose background correction.");
                        break;
                }
                //Width
                switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
                    case "gauss.amplitude":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.GAUSS_WX), wx);
                        break;
                    case "gauss.volume":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.GAUSS_WX), wx);
                        break;
                    default:
                        FNTDprogress.error("Please choose suitable amplitude method for the chose background correction.");
                        break;
                }
                switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
                    case "gauss.amplitude":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.GAUSS_WY), wy);
                        break;
                    case "gauss.volume":
                    	ArrayCalc.copyArray(this.nimgProperties.getColumn(TrackspotProperties.GAUSS_WY), wy);
                        break;
                    default:
                        FNTDprogress.error("Please choose suitable amplitude method for the chose background correction.");
                        break;
                }
                break; 
                
            default:
                FNTDprogress.error("Please choose correct background method.");
                break;
        }
        fo.processingOptions.widthMethod.toLowerCase();
        //Width measurement (same for all)
        switch (fo.processingOptions.widthMethod.toLowerCase()){
            case "average":
            	ArrayCalc.avgArray(wx, wy, this.processedProperties[TrackspotResults.WIDTH]);
                break;
            case "x":
            	ArrayCalc.copyArray(wx, this.processedProperties[TrackspotResults.WIDTH]);
                break;
            case "y":
            	ArrayCalc.copyArray(wy, this.processedProperties[TrackspotResults.WIDTH]);
                break;
            case "min":
            	ArrayCalc.minArray(wx, wy, this.processedProperties[TrackspotResults.WIDTH]);
                break;
            default:
                FNTDprogress.error("Please choose correct width method.");
                break;
        }
    }
}
