/*
 * Holds particle spots from a channel × frame × slice grid and links them into numbered tracks
 * across slices. The MyFrame constructor fills each cell with one spot per detected particle and
 * records each spot's own position. updateTracks then reads each spot's prev/next links to give it
 * a particle number and a track number. The other methods read those numbers back as per-cell
 * arrays, a 15-row table, oval ROIs, a filled byte mask or per-track groups. All three-index
 * accessors take (slice, frame, channel), which is the reverse of the array's
 * [channel][frame][slice] order.
 */
package fntd.tracking;

import fntd.options.FNTDoptions;

import ij.ImagePlus;
import ij.gui.NewImage;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.plugin.Duplicator;
import ij.process.ImageProcessor;

import java.util.Vector;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

public final class FNTDtracks {
	
	/**
	 * Indexed [channel][frame][slice]; each cell lists its spots in detection order, and a spot's
	 * index in that list is what prev_index and next_index refer to.
	 */
	public Vector<FNTDtrackSpot>[][][] trackspots; //trackspots
	
	/**
	 * After the MyFrame constructor this counts every particle; after updateTracks it holds the
	 * next unused track number.
	 */
	private int nTracks; //number of tracks
	/**
	 * Added to the zero-based slice index in toArray, so slice 0 is reported as 2 when the first
	 * slice was removed and as 1 otherwise.
	 */
	private int firstSliceNo; //first slice number (for numbering in TS)
		
	//constructors
	public FNTDtracks(){trackspots = null; nTracks= 0; firstSliceNo = 0;};
	
	//copy constructor
	public FNTDtracks(FNTDtracks ft){
		this.firstSliceNo = ft.firstSliceNo;
		this.nTracks = ft.nTracks;
		// The cell vectors are new, but the loop below adds the same spot objects, so both
		// instances share them. An empty source gives an empty copy, whose array stays null.
		this.trackspots = ft.trackspots == null ? null : new Vector[ft.getNChannels()][ft.getNFrames()][ft.getNSlices()];
		for(int i = 0; i<ft.getNChannels(); i++){
			for(int j = 0; j<ft.getNFrames(); j++){
				for(int k = 0; k < ft.getNSlices(); k++){					
					this.trackspots[i][j][k] = new Vector<FNTDtrackSpot>();
					for(int l = 0; l<ft.trackspots[i][j][k].size(); l++){
						this.trackspots[i][j][k].add(ft.trackspots[i][j][k].get(l));
					}
				}
			}
		}
	}
	
	public FNTDtracks(MyFrame[][][] myFrames, FNTDoptions options){		
		int nChannels= myFrames.length;
		// The frame and slice counts come from the first channel and first frame, so every channel
		// needs as many frames, and every frame as many slices.
		int nFrames = myFrames[0].length;
		int nSlices = myFrames[0][0].length;

		this.firstSliceNo = options.processingOptions.removeFirstSlice?2:1;

		this.nTracks = 0;
		
		trackspots = new Vector[nChannels][nFrames][nSlices];
		for(int i = 0; i<nChannels; i++){
			for(int j = 0; j<nFrames; j++){
				for(int k = 0; k < nSlices; k++){					
					trackspots[i][j][k] = new Vector<FNTDtrackSpot>();
					for (Particle p : myFrames[i][j][k].getParticles()) {
						trackspots[i][j][k].add(new FNTDtrackSpot(p));
						// Stores the spot's own channel, frame, slice and list position; a spot's
						// link fields point at other spots through the same slice and position
						// indices.
						this.trackspots[i][j][k].lastElement().setIndex(i, j, k, trackspots[i][j][k].size()-1);
						nTracks++;
					}
				}
			}
		}	
	}

	//create the track numbers for particles in frames
	public void updateTracks(){
		int nChannels= getNChannels();
		int nFrames = getNFrames();
		int nSlices = getNSlices();
		
		//reset tracknos and particlenos
		for(int i = 0; i<nChannels; i++){
			for(int j = 0; j<nFrames; j++){
				for(int k = 0; k < nSlices; k++){					
					for(FNTDtrackSpot p : trackspots[i][j][k]){						
						p.trackNo = 0;
						p.particleNo = 0;
					}						
				}
			}
		}			
		// Track numbers start at 1 because 0 marks a spot that belongs to no track.
		nTracks = 1;
		int index = 1;
		for(int i = 0; i<nChannels; i++){
			for(int j = 0; j<nFrames; j++){
				for(int k = 0; k < nSlices; k++){					
					for(FNTDtrackSpot p : trackspots[i][j][k]){
						p.particleNo = index++;
						
						// A spot with a predecessor copies the predecessor's track number. The
						// predecessor must sit in an earlier slice of the same channel and frame,
						// so that it is already numbered; if it sat in a later slice it would
						// still hold the 0 set by the reset pass above.
						if( p.prev_index>-1 && p.prev_slice > -1){
							p.trackNo = trackspots[i][j][p.prev_slice].elementAt(p.prev_index).trackNo;
						} else {
							// A spot with no predecessor but with a successor starts a new track.
							// For example, a chain across slices 0, 1 and 2 gets track 1 at slice
							// 0, nTracks becomes 2, and slices 1 and 2 inherit track 1.
							if((p.next_index>-1)&&(p.next_slice > -1)){
								p.trackNo = nTracks;
								nTracks++;
							} else {
								p.trackNo = 0;
							}							
						}							
					}
				}
			}
		}	
	}
	
	public void resetTracks(){
		int nChannels= getNChannels();
		int nFrames = getNFrames();
		int nSlices = getNSlices();		
		
		for(int i = 0; i<nChannels; i++){
			for(int j = 0; j<nFrames; j++){
				for(int k = 0; k < nSlices; k++){					
					for(FNTDtrackSpot p : trackspots[i][j][k]){						
						p.toDefault();						
					}
				}
			}
		}
	}
	
	private boolean arrayInitilized(){return (trackspots!=null);}
	
	private boolean memberInitilized(int iSlice, int jFrame, int kChannel){
		// The bounds are checked before indexing, so out-of-range arguments give false instead of
		// an exception.
		if(withinBounds(iSlice, jFrame, kChannel))
			return (trackspots[kChannel][jFrame][iSlice]!=null);
		else return false;
	}
	
	private boolean withinBounds(int iSlice, int jFrame, int kChannel){
		int nSlices = getNSlices();
		int nFrames = getNFrames();
		int nChannels = getNChannels();
		
		return (iSlice>=0 && iSlice<nSlices)&&(jFrame>=0 && jFrame<nFrames)&&(kChannel>=0 && kChannel<nChannels);		
	}
	
	
	//get trackspots in iSlices-th slice, jFrame-th frame and kChannel-th channel
	public Vector<FNTDtrackSpot> getTracks(int iSlice, int jFrame, int kChannel){
		// Returns the live cell vector, not a copy, so changes a caller makes to it change this
		// object.
		if( arrayInitilized() && memberInitilized(iSlice, jFrame, kChannel) && withinBounds(iSlice, jFrame, kChannel))
			return trackspots[kChannel][jFrame][iSlice];
		else return null;
	}
	
	//get track numbers in iSlices-th slice, jFrame-th frame and kChannel-th channel
	public int[] getTrackNo(int iSlice, int jFrame, int kChannel){
		if((arrayInitilized()) && (memberInitilized(iSlice, jFrame, kChannel)) && (withinBounds(iSlice, jFrame, kChannel)) ){
			int[] res = new int[trackspots[kChannel][jFrame][iSlice].size()];
			for(int i = 0; i<trackspots[kChannel][jFrame][iSlice].size(); i++){
				res[i] = (trackspots[kChannel][jFrame][iSlice].elementAt(i)).trackNo;
			}			
			return res;
		}
		else return null;
	}
	
	//get particle numbers in iSlices-th slice, jFrame-th frame and kChannel-th channel
	public int[] getParticleNo(int iSlice, int jFrame, int kChannel){
		if((arrayInitilized()) && (memberInitilized(iSlice, jFrame, kChannel)) && (withinBounds(iSlice, jFrame, kChannel)) ){
			int[] res = new int[trackspots[kChannel][jFrame][iSlice].size()];
			for(int i = 0; i<trackspots[kChannel][jFrame][iSlice].size(); i++){
				res[i] = (trackspots[kChannel][jFrame][iSlice].elementAt(i)).particleNo;
			}			
			return res;
		}
		else return null;
	}
	
	//get particle x coords in iSlices-th slice, jFrame-th frame and kChannel-th channel
	public double[] getX(int iSlice, int jFrame, int kChannel){
		if((arrayInitilized()) && (memberInitilized(iSlice, jFrame, kChannel)) && (withinBounds(iSlice, jFrame, kChannel)) ){
			double[] res = new double[trackspots[kChannel][jFrame][iSlice].size()];
			for(int i = 0; i<trackspots[kChannel][jFrame][iSlice].size(); i++){
				res[i] = (trackspots[kChannel][jFrame][iSlice].elementAt(i)).iX;
			}			
			return res;
		}
		else return null;
	}
	
	//get particle y coords in iSlices-th slice, jFrame-th frame and kChannel-th channel
	public double[] getY(int iSlice, int jFrame, int kChannel){
		if((arrayInitilized()) && (memberInitilized(iSlice, jFrame, kChannel)) && (withinBounds(iSlice, jFrame, kChannel)) ){
			double[] res = new double[trackspots[kChannel][jFrame][iSlice].size()];
			for(int i = 0; i<trackspots[kChannel][jFrame][iSlice].size(); i++){
				res[i] = (trackspots[kChannel][jFrame][iSlice].elementAt(i)).iY;
			}			
			return res;
		}
		else return null;
	}
	
	//get if particle below critical distance in iSlices-th slice, jFrame-th frame and kChannel-th channel
	public boolean[] isBelowCriticalDistance(int iSlice, int jFrame, int kChannel, double minDistance){
		if((arrayInitilized()) && 
		   (memberInitilized(iSlice, jFrame, kChannel)) && 
		   (withinBounds(iSlice, jFrame, kChannel)) ){
			Vector<FNTDtrackSpot> p = trackspots[kChannel][jFrame][iSlice];
			
			boolean[] res = new boolean[p.size()];
			
			double minDistanceSq = minDistance*minDistance;

			// Each unordered pair is compared once (j < i), and both spots of a close pair are
			// flagged. A cell with zero or one spot returns all false.
			for(int i=1; i<p.size(); i++){
				final FNTDtrackSpot pp = p.get(i);
				for(int j = 0; j<i; j++){
					// The comparison uses squares to avoid a square root, and it is strict. With
					// minDistance 6 the limit is 36, so a distanceSq of 25 flags both spots and a
					// distanceSq of 36 flags neither.
					final boolean below = pp.distanceSq(p.get(j))<minDistanceSq;
					res[j] = res[j]||below;
					res[i] = res[i]||below;
				}
			}
			return res;
		} else{
			return null;
		}
	}

	//get if particle below critical distance in iSlices-th slice, jFrame-th frame and kChannel-th channel
	public double[] isBelowCriticalDistanceAsDouble(int iSlice, int jFrame, int kChannel, double minDistance){
		boolean[] res = isBelowCriticalDistance(iSlice, jFrame, kChannel, minDistance);
		
		double[] resDouble = new double[res.length];
		
		for(int i = 0; i < res.length; i++){
			// Maps true to 1.0 and false to 0.0, index for index.
			resDouble[i] = res[i]?1.0:0.0;
		}

		return resDouble;
	}
	
	//getters
	public int getNTracks(){return nTracks;}	
	public int getNSlices(){ if(arrayInitilized()) return trackspots[0][0].length; else return 0;}
	public int getFirstSliceNo(){return firstSliceNo;}
	public int getNFrames(){ if(arrayInitilized()) return trackspots[0].length; else return 0;}
	public int getNChannels(){ if(arrayInitilized()) return trackspots.length; else return 0;}	
	
	//get number of particles in iSlices-th slice, jFrame-th frame and kChannel-th channel
	public int getNumberOfParticles(int iSlice, int jFrame, int kChannel){
		if((arrayInitilized()) && (memberInitilized(iSlice, jFrame, kChannel)) && (withinBounds(iSlice, jFrame, kChannel)) ){
			return trackspots[kChannel][jFrame][iSlice].size();
		}
		else return 0;
	}
	
	//get total number of particles
	public int getTotalNumberOfParticles(){
		if(arrayInitilized()){		
			int totalNumberOfTracks = 0;
			for(int i=0; i<getNSlices(); i++){
				for(int j=0; j<getNFrames(); j++){
					for(int k = 0; k < getNChannels(); k++){
						totalNumberOfTracks+= trackspots[k][j][i].size();
					}
				}
			}
			
			return totalNumberOfTracks;
		} else return 0;
	}
	
	//get total number of particles not fulfilling the critical minimal distance
	public int getTotalNumberBelowCriticalDistance(int min_distance){
		if(arrayInitilized()){		
			int totalNumberBelowCriticalDistance = 0;
			for(int i=0; i<getNSlices(); i++){
				for(int j=0; j<getNFrames(); j++){
					for(int k = 0; k < getNChannels(); k++){
						// The int argument is widened to double; each spot flagged in its cell
						// adds one.
						boolean[] bb = isBelowCriticalDistance(i, j, k, min_distance);
						for(boolean b:bb) if(b) totalNumberBelowCriticalDistance++;						
					}
				}
			}
			
			return totalNumberBelowCriticalDistance;
		} else return 0;
	}
	
	
	
	//is it single slice?
	public boolean isSingleSlice(){return (getNSlices()==1);}
	
	public static double[][] toArray(FNTDtracks ft){
		return ft.toArray();
	}
	
	public double[][] toArray(){
		
		int nSlices = getNSlices();
		int nFrames = getNFrames();
		int nChannels = getNChannels();
		
		// One column per particle; it is sized by getTotalNumberOfParticles, so every spot fills
		// exactly one column.
		double[][] array = new double[15][getTotalNumberOfParticles()];
		
		//0 - slice No
		//1 - frame No
		//2 - channel No
		//3 - track No
		//4 - particle No
		//5 - x coordinate of particle
		//6 - y coordinate of particle
		//7 - length in x
		//8 - length in y
		//9 - 0th moment
		//10 - 1st moment
		//11 - 2nd moment
		//12 - 3rd moment
		//13 - 4th moment
		//14 - nonParticleDiscriminationScore

		int index = 0;
		// The walk goes channel, frame, slice, then list order, the same as updateTracks, so after
		// that call the particleNo of each column equals its column index + 1.
		for(int i = 0; i<nChannels; i++){
			for(int j = 0; j<nFrames; j++){
				for(int k = 0; k < nSlices; k++){					
					for(FNTDtrackSpot p : trackspots[i][j][k]){
						array[0][index] = k + firstSliceNo;
						// Frame and channel numbers are 1-based.
						array[1][index] = j + 1.0;
						array[2][index] = i + 1.0;
						array[3][index] = p.trackNo;
						array[4][index] = p.particleNo;
						array[5][index] = p.iX;
						array[6][index] = p.iY;
						array[7][index] = p.lx;
						array[8][index] = p.ly;
						array[9][index] = p.m0;
						array[10][index] = p.m1;
						array[11][index] = p.m2;
						array[12][index] = p.m3;
						array[13][index] = p.m4;
						array[14][index] = p.nonParticleDiscriminationScore;							
						index++;
					}
				}
			}
		}
		
		return array;
	}
	
	
	//convert to rois
	public Vector[][][] toROIs(double radius){
		if(!arrayInitilized()) return null;
		
		int nSlices = getNSlices();		
		int nFrames = getNFrames();
		int nChannels = getNChannels();
		
		Vector[][][] rois = new Vector[nChannels][nFrames][nSlices];
		
		for(int i = 0; i<nChannels; i++){
			for(int j = 0; j<nFrames; j++){
				for(int k = 0; k < nSlices; k++){
					rois[i][j][k] = new Vector<Roi>();
					double[] x = getX(k, j, i);
					double[] y = getY(k, j, i);
					if(x!=null){
						for(int l = 0; l<x.length;l++){
							// A spot with x or y exactly 0 gets a zero-size oval at the origin.
							// This keeps the ROI list the same length as the spot list, so ROI l
							// still belongs to spot l.
							if((x[l]!=0)&&(y[l]!=0))
								rois[i][j][k].add(new OvalRoi(x[l]-radius, y[l]-radius, 2*radius, 2*radius));						
							else
								rois[i][j][k].add(new OvalRoi(0, 0, 0, 0));								
						}						
					}					
				}
			}
		}		
		
		return rois;
	}
	
	//convert to tracks
	public Vector<FNTDtrack> toTracks(int channelNo, int frameNo){
		Vector<FNTDtrack> trajectories = new Vector<FNTDtrack>();
		Vector<Integer> trackNos = new Vector<Integer>();		
		
		for(int i = 0; i<getNSlices(); i++){
			// No bounds check: channelNo and frameNo must be valid indices into trackspots.
			for(FNTDtrackSpot p : trackspots[channelNo][frameNo][i]){
				if(p.trackNo>0){					
					// trackNos runs parallel to trajectories, so indexOf turns a track number into
					// the position of its FNTDtrack. Tracks appear in order of first sighting, and
					// each track's spots are added in slice order.
					if(!trackNos.contains(p.trackNo)){						
						trackNos.add(p.trackNo);
						trajectories.add(new FNTDtrack(p.trackNo));
					}
					trajectories.elementAt(trackNos.indexOf(p.trackNo)).addParticle(p);						
				}				
			}		
		}
		
		return trajectories;
	}
	
	//convert to Mask
	public static ImagePlus toMask(ImagePlus imp, FNTDtracks ft, double radius, double criticalDistance){
		ImagePlus tmpImp = ft.toMask(imp, radius, criticalDistance);
		//duplicate the temporary mask (plain duplication)
		Duplicator dp = new Duplicator();
		// Returns a duplicate of the mask built by the private method, not that mask itself.
		return dp.run(tmpImp);
	}
	
	private ImagePlus toMask(ImagePlus imp, double radius, double criticalDistance){
		Vector[][][] rois = this.toROIs(radius);
		
		// The mask has the input image's width, height and dimensions and starts all black,
		// whatever the input's pixel values.
		ImagePlus resImp = NewImage.createByteImage("Mask", imp.getWidth(), imp.getHeight(), imp.getImageStackSize(), NewImage.FILL_BLACK);
		resImp.setDimensions(imp.getNChannels(), imp.getNSlices(), imp.getNFrames());
						
		for(int i = 0; i<rois.length; i++){
			for(int j = 0; j<rois[0].length; j++){
				for(int k = 0; k<rois[0][0].length; k++){					
					if(rois[i][j][k].size()!=0){
						// Selects the plane for this slice, frame and channel before getProcessor,
						// so the fills go to that plane.
						resImp.setPosition(i+1, k+1, j+1);
						ImageProcessor ip;
						ip = resImp.getProcessor();
						ip.setValue(255.0);						
						for(int l = 0; l < rois[i][j][k].size(); l++){
							Roi curRoi = (Roi)rois[i][j][k].get(l);
							// A fresh OvalRoi is built from the stored ROI's bounding box, so only
							// its position and size are used.
							OvalRoi or = new OvalRoi(curRoi.getBounds().x, curRoi.getBounds().y, curRoi.getBounds().width, curRoi.getBounds().height);
							ip.setRoi(or);
							ip.fill(or);
						}
						resImp.setProcessor(ip);
					}
					
					// This prints for every cell, including cells with no ROIs.
					System.out.println("Did slice "+Integer.toString(k+1)+", frame "+Integer.toString(j+1)+", channel "+Integer.toString(i+1)+".");					
				}
			}
		}
		
		return resImp;
	}
	
	//number of distinct nonzero track numbers
	public int getTotalNumberOfTracks(){
		int nSlices = getNSlices();
		int nFrames = getNFrames();
		int nChannels = getNChannels();
			
		Vector<Integer> trackNos = new Vector<Integer>();
		
		for(int i = 0; i<nChannels; i++){
			for(int j = 0; j<nFrames; j++){
				for(int k = 0; k < nSlices; k++){					
					for(FNTDtrackSpot p : trackspots[i][j][k]){						
						// Track number 0 is left out. Vector.contains is a linear search, so this
						// is quadratic in the number of distinct tracks.
						if((p.trackNo!=0)&&(!trackNos.contains(p.trackNo))){
							trackNos.add(p.trackNo);
						}	
					}
				}
			}
		}

		return trackNos.size();
	}
	
	public int getMaxTracksNo(){
		int nSlices = getNSlices();
		int nFrames = getNFrames();
		int nChannels = getNChannels();
	
		int maxTrackNo = 0;
		for(int i = 0; i<nChannels; i++){
			for(int j = 0; j<nFrames; j++){
				for(int k = 0; k < nSlices; k++){
					for(FNTDtrackSpot p : trackspots[i][j][k]){
						// Returns 0 when there are no spots or every spot is unassigned.
						maxTrackNo = Math.max(maxTrackNo, p.trackNo);
					}
				}
			}
		}
		
		return maxTrackNo;
	}
	
    //get number of tracks for some channel- and framenumber	
	public int getNumberOfTracks(int channelNo, int frameNo){		
		return toTracks(channelNo, frameNo).size();
	}
	
	//mark tracks spanning enough slices and holding enough particles
	public boolean[] isValidTrack(int channelNo, int frameNo, int minParticles, int minSlices){
		// The result indices line up with the order of toTracks for the same channel and frame.
		Vector<FNTDtrack> tracks = toTracks(channelNo, frameNo);
		
		boolean[] res = new boolean[tracks.size()];
		
		for(int i = 0; i<tracks.size(); i++){
			// Both thresholds are inclusive; a track must meet both of them to be marked true.
			if((tracks.get(i).length>=minSlices) && 
			   (tracks.get(i).existing_particles.size()>=minParticles)){
				res[i] = true;
			}else{
				res[i] = false;
			}
		}
		
		return res;
	}
}
