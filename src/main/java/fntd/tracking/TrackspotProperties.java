/*
 * Builds a table of measurements for every tracked spot in an image stack: the first index is a
 * column constant below and the second is the spot. For each channel, frame and slice, the ROIs
 * from the tracks are measured one by one for basic statistics and intensity-weighted moments.
 * Where enabled, a 2D Gaussian is also fitted to each ROI. Each slice's block of results is
 * appended to every column, so all columns keep the same length and position l refers to the same
 * spot everywhere. The main constructor runs this at once, and the getters only read the finished
 * table.
 */
package fntd.tracking;

import Commons.ArrayCalc;
import Commons.ArrayIndexing;
import Commons.TwoDCurveFitting.TwoDGaussian;

import fntd.options.FNTDoptions;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;

public class TrackspotProperties
{
	/**
	 * Source image, tracks and options; only the three-argument constructor sets them, and compute
	 * reads img and ft.
	 */
	ImagePlus img;
	FNTDtracks ft;
	FNTDoptions fo;
	
	
	/**
	 * Column indices into the first dimension of the table; each constant names one measured
	 * quantity per trackspot.
	 */
	public static final int CHANNEL_NO	= 0;		public static final int FRAME_NO	= 1;		public static final int SLICE_NO	= 2;		public static final int TRACK_NO	= 3;
	public static final int TRACKSPOT_NO	= 4;		public static final int BELOW_DIST  = 5;		public static final int X			= 6;		public static final int Y			= 7;
	public static final int AREA			= 8;		public static final int SUM			= 9;		public static final int MAX			= 10;		public static final int CENTER		= 11;
	public static final int MIN		= 12;		
	// additional data from non-Gaussian evaluation that is not common with the additional data for TrackFitResults
	public static final int X0			= 13;		public static final int Y0			= 14;
	public static final int WX			= 15;		public static final int WY			= 16;	public static final int COVXY		= 17;
	
	// additional Gaussian Fit data that is not common with the additional data for TrackFitResults
	public static final int GAUSS_VOL	= 18;
	public static final int GAUSS_X0	= 19;		public static final int GAUSS_Y0	= 20;
	public static final int GAUSS_WX	= 21;		public static final int GAUSS_WY	= 22;
	public static final int GAUSS_OFFSET= 23;		public static final int GAUSS_AMP	= 24;		public static final int GAUSS_VOLOFF= 25;	
	
	
	/**
	 * Number of columns: one more than the highest index, GAUSS_VOLOFF = 25, because every result
	 * array is sized by it.
	 */
	public static final int NCOLS		= 26;
	
	
	// first index column, second index trackspot data point
	double[][] properties = null;
	
	public TrackspotProperties(ImagePlus img, FNTDtracks ft, FNTDoptions fo)
	{
		this.img = img;
		this.ft = ft;
		this.fo = fo;
		// The Gaussian fit runs only when the amplitude method starts with "Gauss"; the fit always
		// includes a constant offset when it runs.
		properties = compute(fo.processingOptions.evaluationRadius, fo.processingOptions.amplitudeMethod.startsWith("Gauss") ? false : true, true,
				fo.processingOptions.minNoTrackspots, fo.processingOptions.minNoSlices, fo.processingOptions.criticalDistance);
	}
	
	public TrackspotProperties(TrackspotProperties p)
	{
		// Copies all NCOLS columns at the source's trackspot count; the source image, tracks and
		// options are not carried over.
		properties = new double[NCOLS][p.getNTrackspots()];
		ArrayCalc.copy2DArray(p.getArray(), 0, NCOLS, properties, 0);
	}
	
	public double[] getColumn(int index0)
	{
		return properties[index0];
	}
	
	public int getNTrackspots()
	{
		// Column 0 gives the count because all columns grow together; an empty result has
		// zero-length columns, so this returns 0.
		return properties[0].length;
	}
	
	private double[][] compute(double radius, boolean noGauss, boolean gaussWithOffset,
							   int min_particles, int min_slices, double min_distance)
	{
		int nX = img.getWidth();
		int nY = img.getHeight();
		int nSlices = img.getNSlices();
		int nFrames = img.getNFrames();
		int nChannels = img.getNChannels();
		int firstSliceNo = ft.getFirstSliceNo();

		// Works on a duplicate, so the setRoi calls below change the copy's processors and not
		// those of the caller's image.
		ImageStack is = img.duplicate().getImageStack();
		// ROIs are indexed [channel][frame][slice], one per trackspot, and the per-slice arrays
		// from ft are read with the same index l.
		Vector[][][] rois = ft.toROIs(radius);
		
		// Evaluation
		int nData = NCOLS;
		double[][] allResults = new double[nData][];
		double[][] tmpResults = new double[nData][];
		
		
		for (int i = 0; i < nChannels; ++i)			// loop through channels
		{
			for (int j = 0; j < nFrames; ++j)		// loop through frames
			{
				for (int k = 0; k < nSlices; ++k)	// loop through slices
				{	
					// Skips index combinations past the ROI array; the bounds are taken from the
					// first channel and frame only.
					if (!(i < rois.length && j < rois[0].length && k < rois[0][0].length)) continue;
					int nFits = 0;
					int nFitFails = 0;
					
					if (!rois[i][j][k].isEmpty())
					{
						// ImageJ stack indices are 1-based and take channel, slice, frame in that
						// order, while the loops use channel i, frame j, slice k.
						int sliceIndex = img.getStackIndex(i + 1, k + 1, j + 1);
						ImageProcessor ip = is.getProcessor(sliceIndex);
						
						double x[] = ft.getX(k, j, i);
						double y[] = ft.getY(k, j, i);
						int trackNo[] = ft.getTrackNo(k, j, i);
						int particleNo[]    = ft.getParticleNo(k, j, i);
						double belowCriticalDistance[] = ft.isBelowCriticalDistanceAsDouble(k, j, i, min_distance);

						double[][] newResults = new double[nData][rois[i][j][k].size()];
						
						
						for (int l = 0; l < rois[i][j][k].size(); ++l)
						{
							newResults[CHANNEL_NO][l] = i + 1;
							newResults[FRAME_NO][l] = j + 1;
							// Channel and frame are stored 1-based, while the slice is offset by
							// the tracks' first slice number.
							newResults[SLICE_NO][l] = k + firstSliceNo;
							newResults[TRACK_NO][l] = trackNo[l];
							newResults[TRACKSPOT_NO][l] = particleNo[l];
							newResults[BELOW_DIST][l] = belowCriticalDistance[l];
							newResults[X][l] = x[l];
							newResults[Y][l] = y[l];
							
							ip.setRoi((Roi) rois[i][j][k].get(l));
							ImageStatistics imageStatistics = ip.getStatistics();	
							// check if Min/Max works for that
							newResults[SUM][l] = imageStatistics.mean; // mean is multiplied by the area later to give the sum
							newResults[MAX][l] = imageStatistics.max;
							newResults[MIN][l] = imageStatistics.min;
							
							// determine central pixel
							Rectangle r = ((Roi) rois[i][j][k].get(l)).getBounds();
							// Center pixel is the rounded bounding-box center, e.g. x = 10 and
							// width 5 give centerX 12.5, rounded to 13.
							int[] center = {(int)Math.round(r.getCenterX()), (int)Math.round(r.getCenterY())};
							newResults[CENTER][l] = ip.getPixelValue(center[0], center[1]);
							
							// Intensity/Shape parameter calc and pixel list generation
							newResults[AREA][l] = imageStatistics.area;
							newResults[SUM][l] *= newResults[AREA][l];
							ImageProcessor mask = ((Roi) rois[i][j][k].get(l)).getMask();
							// position values
							double[] xFit = new double[r.height * r.width];
							double[] yFit = new double[r.height * r.width];
							// amplitude values
							double[] valueFit = new double[r.height * r.width];
							int nValues = 0;
							double M00		= 0;
							double M10		= 0;	double M01 = 0;
							double	m11		= 0;	
							double	m20		= 0;	double	m02	= 0;
							// Center relative to the box origin; with the + 0.5 below, a width of
							// 5 gives rel_center_x 2.5, so pixel m = 2 maps to 0.
							double rel_center_x = r.getCenterX() - r.x;
							double rel_center_y = r.getCenterY() - r.y;
							for (int m = 0; m < r.height; ++m)
								for (int n = 0; n < r.width; ++n)
								{
									// Only masked pixels whose image coordinates fall inside the
									// image are counted, so ROIs reaching past an edge are
									// clipped.
									if (mask.getPixel(m,n) != 0 && m + r.x >= 0  && m + r.x < nX && n + r.y >= 0 && n + r.y < nY)
									{
										xFit[nValues]= m - rel_center_x + 0.5; // + 0.5 pushes the values to integer
										yFit[nValues]= n - rel_center_y + 0.5; // i.e. center of pixel values would be around 0
										valueFit[nValues] = ip.getPixelValue(m + r.x, n + r.y);
										// perform numerical 2D moment integration
										M00 += valueFit[nValues];
										M10 += xFit[nValues] * valueFit[nValues];
										M01 += yFit[nValues] * valueFit[nValues];
										++nValues;
									}
								}
							// make moments dimensionless
							M10 /= M00;		newResults[X0][l] = M10;
							M01 /= M00;		newResults[Y0][l] = M01;
							// Second moments are taken about the centroid found above, weighted by
							// pixel value, and then normalised by M00.
							for (int m = 0; m < nValues; ++m)
							{
								m11 += (xFit[m]-M10) * (yFit[m]-M01) * valueFit[m];
								m20 += (xFit[m]-M10) * (xFit[m]-M10) * valueFit[m];
								m02 += (yFit[m]-M01) * (yFit[m]-M01) * valueFit[m];
							}
							m20 /= M00;	m02 /= M00;	m11 /= M00; // variance in x and y
							newResults[WX][l]	= Math.sqrt(m20);		// sigma in x and y
							newResults[WY][l]	= Math.sqrt(m02);
							// Keeps the covariance's sign while giving it the units of a width,
							// e.g. m11 = -4 gives -2.
							newResults[COVXY][l]= Math.signum(m11) * Math.sqrt(Math.abs(m11));		// sigma in xy, with the sign of the covariance

							// Fits only with at least six in-mask pixels, the parameter count of
							// the model with offset; otherwise all Gaussian columns are 0.
							if (nValues >= 6 && !noGauss)
							{
								// start parameter for Gauss fit should be around this size
								double start_I		= newResults[SUM][l];
								double start_shift_x	= newResults[X0][l];
								double start_shift_y	= newResults[Y0][l];
								double start_s_x		= newResults[WX][l];
								double start_s_y		= newResults[WY][l];
								double start_offset	= newResults[MIN][l];
								double[] start;
								if (gaussWithOffset)
								{
									start = new double[] {start_I, start_shift_x, start_shift_y, start_s_x, start_s_y, start_offset};
								}
								else
								{
									start = new double[] {start_I, start_shift_x, start_shift_y, start_s_x, start_s_y};
								}
								
								// only the first nValues points lie within the roi
								TwoDGaussian tdgp = new TwoDGaussian(Arrays.copyOf(xFit, nValues), Arrays.copyOf(yFit, nValues), Arrays.copyOf(valueFit, nValues),
										start, new int[] {100, 1000}, gaussWithOffset);

								try 
								{
									// execute fit
									++nFits;
									// Any exception from the fit counts as a failure and zeroes
									// the Gaussian columns, so 0 there means no usable fit.
									LeastSquaresOptimizer.Optimum opt = tdgp.doFit();
									double[] optimalValues = opt.getPoint().toArray();
									
									newResults[GAUSS_VOL][l]     = optimalValues[0];
									newResults[GAUSS_X0][l]      = optimalValues[1];
									newResults[GAUSS_Y0][l]      = optimalValues[2];
									// Absolute values are taken so that negative widths returned
									// by the fit are stored as positive.
									newResults[GAUSS_WX][l]      = Math.abs(optimalValues[3]);
									newResults[GAUSS_WY][l]      = Math.abs(optimalValues[4]);
									newResults[GAUSS_OFFSET][l]  = gaussWithOffset ? optimalValues[5] : 0;
									// Peak height from volume V = 2π·A·wx·wy, e.g. volume 100 with
									// both widths 1 gives about 15.92.
									newResults[GAUSS_AMP][l]     = newResults[GAUSS_VOL][l] / (2 * Math.PI * newResults[GAUSS_WX][l] * newResults[GAUSS_WY][l]);
									// Background share of the volume: the fitted offset times the
									// ROI area.
									newResults[GAUSS_VOLOFF][l]  = newResults[GAUSS_OFFSET][l] * newResults[AREA][l];
								}
								catch (Exception e)
								{
									++nFitFails;
									newResults[GAUSS_VOL][l]     = 0;
									newResults[GAUSS_X0][l]      = 0;
									newResults[GAUSS_Y0][l]      = 0;
									newResults[GAUSS_WX][l]      = 0;
									newResults[GAUSS_WY][l]      = 0;
									newResults[GAUSS_OFFSET][l]  = 0;
									newResults[GAUSS_AMP][l]	 = 0;
									newResults[GAUSS_VOLOFF][l]  = 0;								
								}
							}
							else
							{
								newResults[GAUSS_VOL][l]     = 0;
								newResults[GAUSS_X0][l]      = 0;
								newResults[GAUSS_Y0][l]      = 0;
								newResults[GAUSS_WX][l]      = 0;
								newResults[GAUSS_WY][l]      = 0;
								newResults[GAUSS_OFFSET][l]  = 0;
								newResults[GAUSS_AMP][l]	 = 0;
								newResults[GAUSS_VOLOFF][l]  = 0;
							}
						} // end l loop through tracks
					////////////////
					// Add result
					if (nFits > 0 && nFitFails > 0) System.out.println("Warning: " + nFitFails + " out of " + nFits + " Gaussian fit failed for frame.");

					// Appends this slice's block by reallocating each column at the combined
					// length; this costs a full copy for every non-empty slice.
					for (int l = 0; l < nData; ++l)
					{
						if (allResults[l] != null)
						{
							tmpResults[l] = new double[allResults[l].length + newResults[l].length];
							System.arraycopy(allResults[l], 0, tmpResults[l], 0, allResults[l].length);
							System.arraycopy(newResults[l], 0, tmpResults[l], allResults[l].length, newResults[l].length);
							allResults[l] = tmpResults[l];
						}
						else allResults[l] = newResults[l];
					}
					// end results
					////////////////
					} // end non-empty slice
				} // k
			} // j
		} // i
		
		// empty columns where there is no trackspot
		return allResults[0] == null ? new double[nData][0] : allResults;
	}
	/*
	 * Computes the trackspot properties, first index column, second index trackspot.
	 */
	public static double[][] getProperties(ImagePlus imp, FNTDtracks ft, double radius, boolean noGauss, boolean gaussWithOffset,
			   int min_particles, int min_slices, double min_distance)
	{
		// Building the object already runs compute with default options; the returned table comes
		// from the second compute call with the given arguments.
		TrackspotProperties tsp = new TrackspotProperties(imp, ft, new FNTDoptions());
		
		if (ft.getTotalNumberOfParticles() == 0) 
		{
			System.out.println("No tracks left...");
			// With no particles this returns sixteen one-element columns, each holding 0, instead
			// of an NCOLS table.
			return new double[][] {{0},{0},{0},{0},{0},{0},{0},{0},{0},{0},{0},{0},{0},{0},{0},{0}};
		}
		
		return tsp.compute(radius, noGauss, gaussWithOffset,
											min_particles, min_slices, min_distance);
	}
	
	public double[][] getArray()
	{
		// Returns the internal array itself, so changes by the caller alter this object's table.
		return properties;
	}
	
	/*
	 * Returns the entries of the given column that belong to the given channel, frame and slice.
	 */
	public double[] getColumn(int colIndex, int channelNo, int frameNo, int sliceNo, TrackspotResults trackspotResults)
	{
		// sliceNo is matched against the SLICE_NO column, which holds k + firstSliceNo and not the
		// zero-based slice index.
		int[] indices = ArrayIndexing.get3Indices(channelNo, properties[CHANNEL_NO],
									frameNo,   properties[FRAME_NO],
									sliceNo,   properties[SLICE_NO]);
		return ArrayIndexing.getSubArray(properties[colIndex], indices);
	}
	
}
