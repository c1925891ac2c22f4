/*
 * Keeps one ImageJ overlay per channel, frame and slice of an image and fills these overlays from
 * tracking results. Trackspot markers go into the overlay of their own slice, while track lines
 * are added to every slice of their channel and frame. updateAndDrawOverlay rebuilds the whole
 * array, setOverlay shows the entry for the image's current position, and show attaches listeners
 * that call setOverlay when the position changes. flattenImage burns each overlay into its plane,
 * and addOverlay merges all entries into one overlay whose rois carry their own positions.
 */
package fntd.display;

import fntd.FNTDexception;
import fntd.FNTDimagePlus;
import fntd.options.FNTDoptions;
import fntd.tracking.FNTDtrack;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.ScrollbarWithLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import mosaic.core.detection.Particle;

import vib.segment.CustomCanvas;

public final class FNTDdisplay {
	ImagePlus image;
	FNTDtracks ft;
	FNTDoptions fo;
	/**
	 * Serves as the diameter of circles for untracked spots and, plus 2, as the side of squares
	 * for tracked spots.
	 */
	int trackOverlayRadius = 8;
	/**
	 * Indexed [channel][frame][slice] from zero. Entries stay null when no tracks are given.
	 */
	public Overlay[][][] overlays;
	/**
	 * When false, only track lines are drawn and spot markers are left out.
	 */
	boolean showTrackspots = true;
	public CustomCanvas cc;
	
	public FNTDdisplay(ImagePlus image) {
		this(image, null);
	}
	
	public FNTDdisplay(ImagePlus image, FNTDtracks ft) {
		this(image, ft, null, true);
	}
	
	public FNTDdisplay(FNTDimagePlus fimage) {
		this(fimage.theImage, fimage.ft, fimage.fo, true);
	}
	
	public FNTDdisplay(ImagePlus image, FNTDtracks ft, FNTDoptions fo) {
		this(image, ft, fo, true);
	}
	
	public FNTDdisplay(ImagePlus image, FNTDtracks ft, FNTDoptions fo, boolean showTrackspots) {
		this.image = image;
		this.ft = ft;
		this.fo = fo;
		this.showTrackspots = showTrackspots;
		overlays = new Overlay[this.image.getNChannels()][this.image.getNFrames()][this.image.getNSlices()];

		// Without options, the minimum counts and the critical distance are set to zero so that
		// the validity tests in the generate methods can still run.
		if(this.fo == null) {
			this.fo = new FNTDoptions();
			this.fo.processingOptions.criticalDistance = 0;
			this.fo.processingOptions.minNoTrackspots = 0;
			this.fo.processingOptions.minNoSlices = 0;			
		}
		// The overlays are built at once. Without tracks this returns early and the image keeps
		// its own overlay.
		updateAndDrawOverlay();
		
	}
	
	/**
	 * Each track gets one random colour. Valid tracks have red 0, green 0.75 to 1 and blue 0.5 to
	 * 1; invalid tracks have green 0, red 0.25 to 1 and blue 0.5 to 1. validTracks is read with
	 * the same index m as the track list, so both must come in the same order.
	 */
	private void generateOverlayForTrajectories(int channelNo, int frameNo) {
		Vector<FNTDtrack> trajectories = ft.toTracks(channelNo, frameNo);
		boolean[] validTracks;
		if(fo != null) {
			 validTracks = ft.isValidTrack(channelNo, frameNo, fo.processingOptions.minNoTrackspots, fo.processingOptions.minNoSlices);
		} else {
			 validTracks = new boolean[trajectories.size()];
			 Arrays.fill(validTracks, 0, validTracks.length, true);
		}
		if(overlays == null || trajectories.size() <= 0) return;
		for(int m=0; m<trajectories.size(); m++) {
			Color validTrajColor = new Color(0,(float) (0.75+0.25*Math.random()),(float) (0.5+0.5*Math.random()));
		    Color invalidTrajColor = new Color((float) (0.25+0.75*Math.random()),0,(float) (0.5+0.5*Math.random()));
			FNTDtrack t = trajectories.elementAt(m);
			if(t.existing_particles == null) continue;
			// A track of k particles gives k−1 line segments joining consecutive particles, so a
			// track with fewer than two particles draws nothing.
			for(int n=0; n<t.existing_particles.size()-1; n++) {
				Particle p1 = t.existing_particles.elementAt(n);
				Particle p2 = t.existing_particles.elementAt(n+1);
				Roi curRoi=new Line(p1.iX, p1.iY, p2.iX, p2.iY);
				if(validTracks[m]) {
					curRoi.setStrokeWidth(2.0f);		
					curRoi.setStrokeColor(validTrajColor);
				} else {
					curRoi.setStrokeWidth(1.5);		
					curRoi.setStrokeColor(invalidTrajColor);
				}
				
				// track lines are drawn on every slice of this channel/frame
				for(Overlay overlay : overlays[channelNo][frameNo]) {
					// The same Roi object is shared by all slice overlays of this channel and
					// frame, and null entries are skipped.
					if(overlay != null) overlay.add(curRoi);
				}

			}
		}
		
	}

    /**
     * Marker shape shows track membership, and colour combines track validity with the
     * critical-distance test. Valid and below gives red, valid and not below gives green, invalid
     * and below gives dark red, and invalid and not below gives dark green. Spots without a track
     * are never valid, so they only get the dark colours.
     */
    private void generateOverlayForTrackspots(int sliceNo, int frameNo, int channelNo) {		
    	double[] x = ft.getX(sliceNo, frameNo, channelNo);
    	double[] y = ft.getY(sliceNo, frameNo, channelNo);
    	int[] trackNoParticles = ft.getTrackNo(sliceNo, frameNo, channelNo);
    	boolean[] belowCriticalDistance = ft.isBelowCriticalDistance(sliceNo, frameNo, channelNo, fo.processingOptions.criticalDistance);
    	List trackNoTracks = FNTDtrack.getTrackNos(ft.toTracks(channelNo, frameNo));  
    	boolean[] isValidTrack = ft.isValidTrack(channelNo, frameNo, fo.processingOptions.minNoTrackspots, fo.processingOptions.minNoSlices);
   		Color darkred = new Color(127,0,0);
   		Color darkgreen = new Color(0,127,0);
        if(x != null) {
        	for(int j=0; j<x.length; j++) {
        		boolean validTrack = false;
        		Roi curRoi;
        		// spots without a track are circles, spots belonging to a track are squares
        		if(trackNoParticles[j] == 0) {
        			// With trackOverlayRadius 8, integer division gives 4, so a circle of diameter
        			// 8 is centred on the spot.
        			curRoi = new OvalRoi(x[j]-trackOverlayRadius/2, y[j]-trackOverlayRadius/2, trackOverlayRadius, trackOverlayRadius);	        			
        		} else {
        			// The square is 10 wide and shifted by 5, so it is centred as well and lies
        			// just outside where a circle would be.
        			curRoi = new Roi(x[j]-trackOverlayRadius/2-1, y[j]-trackOverlayRadius/2-1, trackOverlayRadius+2, trackOverlayRadius+2);	
    				// The spot's track number is looked up among the track numbers of this channel
    				// and frame, and its position indexes isValidTrack. A number that is not
    				// found, or an index out of range, leaves the spot invalid.
    				int trackIdx = trackNoTracks.indexOf(trackNoParticles[j]);
    				if(trackIdx >= 0 && trackIdx < isValidTrack.length) 
    					validTrack = isValidTrack[trackIdx];
        		}

				curRoi.setStrokeWidth(1.5);		
				curRoi.setStrokeColor(Color.GREEN);
				if(validTrack &&  belowCriticalDistance[j]) curRoi.setStrokeColor(Color.RED);
				if(!validTrack && !belowCriticalDistance[j]) curRoi.setStrokeColor(darkgreen);
				if(!validTrack &&  belowCriticalDistance[j]) curRoi.setStrokeColor(darkred);

				overlays[channelNo][frameNo][sliceNo].add(curRoi);
        	}
        }  

        
    }

    /**
     * Gathers the rois of all positions into one overlay on the image itself. Each roi is cloned
     * before its position is set, because track lines are shared between slice overlays and
     * setting the position on the shared object would leave it at the last slice only.
     */
    public ImagePlus addOverlay(FNTDimagePlus fntDimagePlus) {
    	ImagePlus resImp = fntDimagePlus.theImage;
    	// one overlay for the image, each roi shown at its own position
    	Overlay overlay = new Overlay();
	   	for(int i = 0; i < fntDimagePlus.theImage.getNChannels(); i++) {
	   		for(int j = 0; j < fntDimagePlus.theImage.getNFrames(); j++) {
	   			for(int k = 0; k < fntDimagePlus.theImage.getNSlices(); k++) {
	   	   			// ImageJ setPosition takes channel, slice and frame, one-based, and each
	   	   			// cloned roi takes over this position below.
	   	   			resImp.setPosition(i+1,k+1,j+1);
					for(Roi roi : getOverlay(k,j, i).toArray()) {
						Roi positioned = (Roi) roi.clone();
						positioned.setPosition(resImp);
						overlay.add(positioned);
					}
	   			}	   			
	   		}	   			
	   	}
	   	resImp.setOverlay(overlay);
	   	return resImp;
    }


    public void setOverlay() {
    	// ImageJ positions are one-based, while the overlays array is zero-based.
    	int iSlice = image.getSlice() - 1;
    	int iFrame = image.getFrame() - 1;
    	int iChannel = image.getChannel() - 1;
    	
    	// A null entry leaves whatever overlay the image already had.
    	if(overlays != null && overlays[iChannel][iFrame][iSlice] != null) {
    		image.setOverlay(overlays[iChannel][iFrame][iSlice]);
    	}    	
    	
    }
    
	public Overlay getOverlay(int sliceNo, int frameNo, int channelNo) {
		// Only upper bounds are checked. A position beyond the array gets a fresh empty overlay
		// instead of an exception.
		if(overlays == null || (channelNo >= overlays.length) || (frameNo >= overlays[0].length) || (sliceNo >= overlays[0][0].length) ) return new Overlay();
		return overlays[channelNo][frameNo][sliceNo];
	}
	
	/**
	 * Discards all earlier overlays and rebuilds them. Trajectory lines for a channel and frame
	 * are added only after all its slice overlays exist, so they reach every slice.
	 */
	public void updateAndDrawOverlay() {
		if(ft == null) return;
		for(int i = 0; i < image.getNChannels(); i++) {
			for(int j = 0; j < image.getNFrames(); j++) {
				for(int k = 0; k < image.getNSlices(); k++) {
					overlays[i][j][k]  = new Overlay();
					if(showTrackspots) generateOverlayForTrackspots(k,j,i);
				}
				generateOverlayForTrajectories(i,j);
			}
		}
		setOverlay();
		image.updateAndDraw();
	}

	
    /**
     * Shows the window and attaches the key listener to window and canvas, the zoom and pan mouse
     * listener and the wheel listener to the canvas, and an adjustment listener to each scrollbar.
     * The wheel and scrollbar listeners redraw the overlay for the new position.
     */
    public void show() {
    	image.show();
    	ImageWindow iw = image.getWindow();
    	iw.removeKeyListener(null);

    	FNTDkeyListener kl = new FNTDkeyListener(this);
    	iw.addKeyListener(kl);

        for (Component c : iw.getComponents() ){
            if (c instanceof ImageCanvas) {
                ImageCanvas ic = (ImageCanvas) c;
                ic.removeKeyListener(null);
                ic.addKeyListener(kl);
                ic.removeMouseListener(null);
                FNTDmouseListener ml = new FNTDmouseListener(ic);
                ic.addMouseListener(ml);
                ic.removeMouseMotionListener(null);
                ic.removeMouseWheelListener(null);
                FNTDmouseWheelListener mwl = new FNTDmouseWheelListener(this);
                ic.addMouseWheelListener(mwl);
            }
            if (c instanceof ScrollbarWithLabel) {
                ScrollbarWithLabel sl = (ScrollbarWithLabel) c;
                FNTDadjustmentListener al = new FNTDadjustmentListener(this);
                sl.addAdjustmentListener(al);
            }            
        }        
        
        // Applies the overlay of the starting position at once rather than waiting for the first
        // scroll.
        setOverlay();
        image.updateAndDraw();
    }
    
    public void hide() {
    	image.hide();
    }

    public void close() {
    	image.close();
    }


	/**
	 * Builds a temporary display for the given image, tracks and options and flattens it. The
	 * returned ImagePlus is the object passed in, now with its stack replaced.
	 */
	public static ImagePlus flattenImage(ImagePlus orgImp, FNTDtracks orgFt, FNTDoptions orgFo) throws FNTDexception {
		FNTDdisplay dis = new FNTDdisplay(orgImp, orgFt, orgFo);
		dis.flattenImage();
        return dis.image;
	}
	
	public void flattenImage() {
    	ImageStack is = new ImageStack(image.getWidth(),image.getHeight());
    	// planes in the hyperstack order, channel fastest
    	for(int j = 0; j < image.getNFrames(); j++) {
    		for(int k = 0; k < image.getNSlices(); k++) {
    			for(int i = 0; i < image.getNChannels(); i++) {
    				image.setPosition(i+1,k+1,j+1);
    				
    				// Each plane is wrapped on its own so that flatten draws only this position's
    				// overlay into an RGB copy.
    				ImagePlus tmpImp = new ImagePlus("",image.getProcessor());
    				tmpImp.setOverlay(getOverlay(k,j,i));

    				tmpImp = tmpImp.flatten();

    				is.addSlice(tmpImp.getProcessor());
    			}
    			
    		}
    		
    	}
    	image.setTitle(image.getTitle()+"_flattened");
    	// Replacing the stack drops the original pixel data of the image.
    	image.setStack(is);
	}
	
	public void setFo(FNTDoptions fo) {
		this.fo = fo;
	}

	/**
	 * Repaints the canvas at once through its update method, and does nothing for an image that
	 * has no canvas.
	 */
	public static void refreshImage(ImagePlus imp) {
		ImageCanvas cc = imp.getCanvas();
		if (cc!=null) {
			Graphics g = cc.getGraphics();
			cc.update(g);
		}

	}
    
}
