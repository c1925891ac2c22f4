/*
 * Traces straight particle tracks through a 3D label image of cell nuclei and records, for each
 * labelled nucleus a track crosses, how far the track runs inside it and how far it travelled
 * before reaching it. The constructor sizes one result list per label from the largest label in
 * the stack. CalculateHitStatistics then moves each track from the detector surface plane onto a
 * cell surface plane, clips it to the stack's x/y extent, turns it into voxels with Bresenham3D
 * and reads the labels along that voxel path. getNucleiStatistics flattens the per-label lists
 * once the calculation has run.
 */
package IxnoLia;

import fntd.FNTDexception;
import fntd.FNTDimagePlus;
import fntd.display.FNTDprogress;
import fntd.tracking.FNTDtracks;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.StackStatistics;

import java.awt.Color;
import java.util.Vector;

public class IxnoLia_2 {

	FNTDtracks ft;
	/**
	 * Holds one list per nucleus label, at index label-1; each entry is {label, track[0], length
	 * inside the nucleus, distance from the path start to where the nucleus began}.
	 */
	public Vector<double[]>[] nuclei_info;
	private FNTDimagePlus cell_stack;
	/**
	 * Physical size of one voxel along x, y and z; it divides coordinates into voxel indices and
	 * scales voxel steps back into distances.
	 */
	private final double[] voxel_dim;
	/**
	 * Each row is read as {id, x slope per unit z, y slope per unit z, x at z=0, y at z=0}.
	 */
	private final double[][] tracks;
	/**
	 * Plane coefficients are read as z = [0] + [1]*x + [2]*y; FNTD_cell_surface uses the same
	 * layout.
	 */
	private final double[] FNTD_surface;
	private final double[] FNTD_cell_surface;
	/**
	 * Physical span from the first voxel to the last along each axis, hence the size-1 factors; it
	 * is the upper clip bound for track exit points.
	 */
	private final double[] stack_dim;
	/**
	 * The largest label value in the stack is taken as the number of nuclei, so labels are
	 * expected to run from 1 to this value.
	 */
	private final int stack_max;
	
	/**
	 * Returns 0 for an empty array, which cannot be told apart from a real minimum of 0; getMax
	 * behaves the same way.
	 */
	public static int getMin(int[] a) {
	    if (a.length == 0) {
	        return 0;
	    }
	    else {
	    	int b = a[0];
	    	for (int i=1; i<a.length; i++) {
	    		b = Math.min(b, a[i]);
	    	}
	    	return b;
	    }
	}
	
    /**
     * Expects a rectangular, non-empty matrix, because the row length is taken from the first row.
     */
    public static double[][] transposeMatrix(double [][] m){
        double[][] temp = new double[m[0].length][m.length];
        for (int i = 0; i < m.length; i++)
            for (int j = 0; j < m[0].length; j++)
                temp[j][i] = m[i][j];
        return temp;
    }
    public static int getMax(int[] a) {
	    if (a.length == 0) {
	        return 0;
	    }
	    else {
	    	int b = a[0];
	    	for (int i=1; i<a.length; i++) {
	    		b = Math.max(b, a[i]);
	    	}
	    	return b;
	    }
	}
	
	public IxnoLia_2(
			ImagePlus cell_stack,
			double[] voxel_dim,
			double[][] tracks,
			double[] FNTD_surface,
			double[] FNTD_cell_surface
			) throws FNTDexception {

			this.cell_stack = new FNTDimagePlus(cell_stack);
			this.voxel_dim = voxel_dim;
			this.tracks = tracks;
			this.FNTD_surface = FNTD_surface;
			this.FNTD_cell_surface = FNTD_cell_surface;
			this.cell_stack = new FNTDimagePlus(cell_stack);
			
			stack_dim = new double[] {
					(this.cell_stack.theImage.getWidth()-1)*this.voxel_dim[0],
					(this.cell_stack.theImage.getHeight()-1)*this.voxel_dim[1],
					(this.cell_stack.theImage.getNSlices()-1)*this.voxel_dim[2]
			};
			
			stack_max = (int) (new StackStatistics(cell_stack)).max;
			// A maximum of zero or less means no voxel carries a label, and the per-label array
			// below would have no slots.
			if(stack_max<1) throw new FNTDexception("No cell nuclei found: lowest id "+stack_max);
			
			// Java cannot create generic arrays directly, so a raw Vector array is created and
			// cast unchecked.
			nuclei_info = (Vector<double[]>[]) new Vector[stack_max];
			for(int k=0; k<stack_max; k++) {
				nuclei_info[k] = new Vector<double[]>();
			}
	}

	private IxnoLia_2 calculate(ImagePlus stack,
			double[][] locations,
			double[] voxel_dim,
			double[] FNTD_surface,
			double[] FNTD_cell_surface,
			int channel,
			int frame,
			boolean Draw) throws FNTDexception {
		
		// The banner is printed only when IJ.getInstance() reports no ImageJ instance.
		if (IJ.getInstance()==null) System.out.println("CELL HIT STATISTICS");
		IxnoLia_2 chs  = new IxnoLia_2(stack, voxel_dim, locations, FNTD_surface, FNTD_cell_surface);
		chs.CalculateHitStatistics(channel, frame, Draw);
		return chs;
	}

	public void CalculateHitStatistics(int channel, int frame, boolean Draw) {
		Roi drawRoi;
		int n = 0;
		int c = 0;
		for(double[] track: tracks) {
			// Finds the height where the track meets the detector surface plane. Substituting x =
			// track[1]*z + track[3] and y = track[2]*z + track[4] into the plane equation and
			// collecting the z terms gives this quotient. For example, a flat plane {5, 0, 0}
			// gives zF = 5 for every track.
			double zF = (FNTD_surface[1]*track[3] + FNTD_surface[2]*track[4] + FNTD_surface[0])/(1-FNTD_surface[1]*track[1] - FNTD_surface[2]*track[2]);
			double xF = track[1]*zF + track[3];
			double yF = track[2]*zF + track[4];
			
			// Height of the cell surface plane at the same x/y; it becomes the start of the path
			// through the cells.
			double zC = FNTD_cell_surface[1]*xF + FNTD_cell_surface[2]*yF + FNTD_cell_surface[0];
			
			// The track slope is shifted by the difference in tilt between the two planes before
			// the track is followed down through the cell layer.
			double xC_slope = (track[1] - FNTD_surface[1] + FNTD_cell_surface[1]);
			double yC_slope = (track[2] - FNTD_surface[2] + FNTD_cell_surface[2]);
			
			// The path runs down to z = 0 unless it leaves the stack sideways first.
			double zE = 0;
			
			double xE = xC_slope * (zE-zC) + xF;
			// If the line leaves the x range before z = 0, the exit is moved onto the boundary and
			// zE is recomputed where the line crosses it. For example, xF = 10, zC = 20 and slope
			// 1 give xE = -10, so xE becomes 0 and zE = (0-10)/1 + 20 = 10.
			if (xE<0) {
				xE = 0;
				zE = (xE-xF)/xC_slope + zC;
			} else if (xE> stack_dim[0]) {
				xE = stack_dim[0];
				zE = (xE-xF)/xC_slope + zC;
			}
			
			// This uses the zE that the x clip may already have raised, so the y clip can only
			// shorten the path further.
			double yE = yC_slope * (zE-zC) + yF;
			if (yE<0) {
				yE = 0;
				zE = (yE-yF)/yC_slope + zC;
			} else if (yE> stack_dim[1]) {
				yE = stack_dim[1];
				zE = (yE-yF)/yC_slope + zC;
			}
			
			if (zE>zF) {
				// Tracks whose exit point lies above the detector surface are skipped
				continue;
			}
			
			// Truncating casts turn the physical start and end points into voxel indices.
			int x1 = (int) (xF/voxel_dim[0]);
			int y1 = (int) (yF/voxel_dim[1]);
			int z1 = (int) (zC/voxel_dim[2]);
			
			int x2 = (int) (xE/voxel_dim[0]);
			int y2 = (int) (yE/voxel_dim[1]);
			int z2 = (int) (zE/voxel_dim[2]);
			
			Vector<int[]> voxels = Bresenham3D(x1, y1, z1, x2, y2, z2);
			int[] prev_border = new int[3];
			int prev_value = 0, voxel_value = 0;
						
			c=0;
			// Each colour component lies in [0.25, 1), which keeps the colour away from black.
			Color trajColor = new Color((float) (0.25 + 0.75*Math.random()), (float) (0.25 + 0.75*Math.random()), (float) (0.25 + 0.75*Math.random()));
			for(int[] voxel:voxels) {
				c++;
				// ImageJ slices are 1-based, while voxel z indices start at 0.
				cell_stack.theImage.setPosition(channel,voxel[2]+1,frame);
				voxel_value = (int) cell_stack.theImage.getProcessor().getPixelValue(voxel[0], voxel[1]);
				// A change of label closes the previous run. The last voxel also closes it, so a
				// nucleus that reaches the end of the path is still recorded. For example, with
				// unit voxels and labels 0,0,3,3,3,0 along x, label 3 is recorded at the sixth
				// voxel with length 3, measured from the third voxel where label 3 began.
				if((prev_value!=voxel_value)||c==voxels.size()) {
					if (prev_value>0) {
						// Contains an entry for every cell hit
						// nuclei_info[][0] cell number
						// nuclei_info[][1] fntd_number
						// nuclei_info[][2] length of cell traversed in um
						// nuclei_info[][3] distance from the track entry point to the cell border in um
						nuclei_info[prev_value-1].add(new double[] {prev_value, track[0],
								Math.sqrt(Math.pow(voxel_dim[0]*(voxel[0]-prev_border[0]), 2) + Math.pow(voxel_dim[1]*(voxel[1]-prev_border[1]), 2) + Math.pow(voxel_dim[2]*(voxel[2]-prev_border[2]), 2)),
								Math.sqrt(Math.pow(voxel_dim[0]*(x1-prev_border[0]), 2) + Math.pow(voxel_dim[1]*(y1-prev_border[1]), 2) + Math.pow(voxel_dim[2]*(z1-prev_border[2]), 2))});
					}
					// prev_border marks the first voxel of the current run; runs of label 0 are
					// tracked but never recorded.
					prev_border = voxel;
					prev_value = voxel_value;
				}
				if (Draw) {
					drawRoi = new Roi(voxel[0],voxel[1],1,1);
					drawRoi.setFillColor(trajColor);
				}
			}
			
			// Text progress, as the fraction of tracks handled so far, is reported only when there
			// is no ImageJ instance.
			if (IJ.getInstance()==null) {FNTDprogress.updateTextProgress((float)(n+1)/(float) tracks.length);}
			n++;
		}

		if (IJ.getInstance()==null) {FNTDprogress.updateTextProgress(1);}
	}
	
	public static void drawStack(IxnoLia_2 CHS) throws FNTDexception {
	}

	/**
	 * Delegates to the instance method; the result holds entries only after CalculateHitStatistics
	 * has run.
	 */
	public static double[][] getNucleiStatistics(IxnoLia_2 CHS) {
		return CHS.getNucleiStatistics();
	}

	
	/**
	 * Works in two passes: first it counts all entries to size the result, then it copies
	 * references ordered by label and, within a label, by track order. The rows are the same
	 * arrays held in nuclei_info.
	 */
	private double[][] getNucleiStatistics() {
		int total = 0;
		int count = 0;
		for(int k=0; k<stack_max; k++) {
			total += nuclei_info[k].size();
		}
		double[][] nuclei = new double[total][4];
		for(int k=0; k<stack_max; k++) {
			for (double[] vec: nuclei_info[k]) {
				nuclei[count] = vec;
				count++;
			}
		}
		return nuclei;
	}
	
	
	
	
	/**
	 * Integer 3D Bresenham line. The axis with the largest step count drives the loop, and the
	 * other two axes advance when their error terms turn positive. It returns
	 * max(|dx|,|dy|,|dz|)+1 voxels including both endpoints, or one voxel if they coincide. For
	 * example, (0,0,0) to (4,2,0) yields (0,0,0),(1,0,0),(2,1,0),(3,1,0),(4,2,0).
	 */
	private Vector<int[]> Bresenham3D(int x1, int y1, int z1, int x2, int y2, int z2) {
		// Return vector
		Vector<int[]> voxels = new Vector<int[]>();
		
		// current voxel, starting at the first end point
		int[] pixel = new int[3];
		pixel[0] = x1;
		pixel[1] = y1;
		pixel[2] = z1;
		
		int dx = x2-x1;
		int dy = y2-y1;
		int dz = z2-z1;
		int x_inc, y_inc, z_inc, err_1, err_2, dx2, dy2, dz2;
		
		// direction of line
		x_inc = (dx < 0) ? -1 : 1;
		int l = Math.abs(dx);
		y_inc = (dy < 0) ? -1 : 1;
		int m = Math.abs(dy);
		z_inc = (dz < 0) ? -1 : 1;
		int n = Math.abs(dz);
		// Doubling the deltas keeps the error arithmetic in integers.
		dx2 = l << 1;
		dy2 = m << 1;
		dz2 = n << 1;
		
		if ((l >= m) && (l >= n)) {
			err_1 = dy2 - l;
			err_2 = dz2 - l;
			for (int i = 0; i<l ; i++ ) {
				voxels.add(new int[] {pixel[0], pixel[1], pixel[2]});
				if (err_1 > 0) {
					pixel[1] += y_inc;
					err_1 -= dx2;
				}
				if (err_2 > 0) {
					pixel[2] += z_inc;
					err_2 -= dx2;
				}
				err_1 += dy2;
				err_2 += dz2;
				pixel[0] += x_inc;
			}
		} else if ((m >= l) && (m >= n)) {
			err_1 = dx2 - m;
			err_2 = dz2 - m;
			for (int i = 0; i<m ; i++ ) {
				voxels.add(new int[] {pixel[0], pixel[1], pixel[2]});
				if (err_1 > 0) {
					pixel[0] += x_inc;
					err_1 -= dy2;
				}
				if (err_2 > 0) {
					pixel[2] += z_inc;
					err_2 -= dy2;
				}
				err_1 += dx2;
				err_2 += dz2;
				pixel[1] += y_inc;
			}
		} else {
			err_1 = dy2 - n;
			err_2 = dx2 - n;
			for (int i = 0; i<n ; i++ ) {
				voxels.add(new int[] {pixel[0], pixel[1], pixel[2]});
				if (err_1 > 0) {
					pixel[1] += y_inc;
					err_1 -= dz2;
				}
				if (err_2 > 0) {
					pixel[0] += x_inc;
					err_2 -= dz2;
				}
				err_1 += dy2;
				err_2 += dx2;
				pixel[2] += z_inc;
			}
		}
		// Each loop adds a point before stepping, so the end point is added only here.
		voxels.add(new int[] {pixel[0], pixel[1], pixel[2]});
		
		return voxels;
	}
}
