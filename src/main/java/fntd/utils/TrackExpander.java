package fntd.utils;

import fntd.FNTDexception;
import fntd.tracking.FNTDtrack;
import fntd.tracking.FNTDtrackSpot;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.Vector;

/**
 * The Class TrackExpander expands FNTD trajectories
 * by further spots along their direction.
 * 
 */
public class TrackExpander
{
	ImagePlus imp;
	double radius;
	FNTDtracks ft;
	
	/**
	 * Instantiates a new track expander.
	 *
	 * @param imp The imp containing the particles
	 * @param ft The tracks to be expanded.
	 * @param radius The half size of the box used to compute the moments.
	 */
	public TrackExpander(ImagePlus imp, FNTDtracks ft, double radius)
	{
		this.imp = imp;
		this.ft = ft;
		this.radius = radius;
	}
	
	private void run()
	{
		int nChannels = imp.getNChannels();
		int nFrames = imp.getNFrames();
		
		for(int i=0;i<nChannels;i++)
		{
			for(int j=0;j<nFrames;j++)
			{
				int l0=0;
				for(Vector<FNTDtrackSpot> fntdParticle: ft.trackspots[i][j])
					l0+=fntdParticle.size();
				
				expandTrackLengths(imp,ft.toTracks(i,j),ft.trackspots[i][j],(int)radius);
				
				int l1=0;
				for(Vector<FNTDtrackSpot> fntdParticle: ft.trackspots[i][j])
					l1+=fntdParticle.size();
				
				System.out.println("Particles added: "+(l1-l0));
			}
		}
	}
	
	/**
	 * Test that the last particle in a track still is bright enough.
	 * If yes, add another particle to the set and set the pointers.
	 * 
	 * @param imp the current stack
	 * @param trajectories the found trajectories
	 * @param particles the results set.
	 */
	public void expandTrackLengths(ImagePlus imp,Vector<FNTDtrack> trajectories,Vector<FNTDtrackSpot>[] particles,int radius)
	{
		
		for(FNTDtrack t: trajectories)
		{
			if(t.existing_particles.lastElement().m0>0.25*t.m0
					&& t.existing_particles.lastElement().slice+1<imp.getNSlices())
			{
				FNTDtrackSpot p_last = t.existing_particles.lastElement();
				imp.setPosition(p_last.channel+1, p_last.slice+2, p_last.frame+1);
				ImageProcessor ipc = imp.getProcessor();
				
				int px = (int)Math.round(p_last.iX+t.lx);
				int py = (int)Math.round(p_last.iY+t.ly);
				
				double m4 = 0;
				double m3 = 0;
				double m2 = 0;
				double m1 = 0;
				double m0 = 0;
				
				for(int x = px-radius;x<px+radius;x++)
				{
					if(x>=0 && x<imp.getWidth())
						for(int y=py-radius;y<py+radius;y++)
						{
							if(y>=0 && y<imp.getHeight())
							{
								double pixel = ipc.getPixelValue(x, y);
								m0 += pixel;
								m1 += (x-px+(y-py))*pixel;
								m2 += (Math.pow(x-px, 2)+Math.pow(y-py, 2))*pixel;
								m3 += (Math.pow(x-px, 3)+Math.pow(y-py, 3))*pixel;
								m4 += (Math.pow(x-px, 4)+Math.pow(y-py, 4))*pixel;
							}
						}
				}
				
				FNTDtrackSpot p_new = new FNTDtrackSpot(	p_last.particleNo,p_last.trackNo, 
												   			px, py,
												   			p_last.lx,p_last.ly,
												   			m0,m1,m2,m3,m4,
												   			p_last.nonParticleDiscriminationScore);
				
				p_new.setIndex(p_last.channel,p_last.frame,p_last.slice+1,particles[p_last.slice+1].size());
				p_new.prev_index = p_last.index;
				p_new.prev_slice = p_last.slice;
				
				p_last.next_index = p_new.index;
				p_last.next_slice = p_new.slice;
				
				particles[p_last.slice+1].addElement(p_new);
			}
		}

	}
	
	/**
	 * Return the expanded trajectories
	 * 
	 * @return the expanded trajectories
	 */
	public FNTDtracks getExpandedTracks()
	{
		return ft;
	}
	
	
	/**
	 * Expand the trajectories.
	 * 
	 * @param imp the image stack
	 * @param ft the tracks to be expanded
	 * @param radius the half size of the box used to compute the moments
	 * @return the expanded tracks
	 * @throws FNTDexception
	 */
	public static FNTDtracks expandTrackLength(ImagePlus imp,FNTDtracks ft,double radius) throws FNTDexception 
	{
		TrackExpander te = new TrackExpander(imp,ft,radius);
		te.run();
		
		return te.getExpandedTracks();
	}
}
