/*
 * Groups the spots of one track and keeps summaries over them: the mean m0 and m2, the link
 * components lx and ly, and the slice range. A track is built either whole from a spot vector or
 * empty with a serial number and then filled by addParticle, which updates the summaries after
 * each spot. getTrackNos collects the serial numbers of a list of tracks in list order.
 */
package fntd.tracking;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A new FNTD track.
 *
 */

public class FNTDtrack{
	/**
	 * Defines first touch of surface (or first slice if particle is in the bottom)
	 */
	public int start_slice = Integer.MAX_VALUE;
	
	/**
	 * Defeine last touch of surface (or last slice, if particles does not reach the surface)
	*/
	public int stop_slice = -1;

	/**
	 * All particles that are contained in this track
	 */
	public Vector<FNTDtrackSpot> existing_particles;
	
	/**
	 * In the vector constructor m0 and m2 are averaged over all spots, while lx and ly are summed
	 * and divided by the spot count minus one.
	 */
	public double lx = 0, ly = 0, m0 = 0, m2 = 0;
	
	int length = 0;
	int serial_number;
	
	/**
	 * Creates it with a given vector of particles.
	 * @param particles - particles of the track
	 */
	public FNTDtrack(Vector<FNTDtrackSpot> particles){
		existing_particles = particles;
		// The vector must not be empty, since firstElement and lastElement throw on an empty
		// Vector; start_slice and stop_slice keep their defaults here.
		length = existing_particles.lastElement().slice - existing_particles.firstElement().slice;
		
		for (FNTDtrackSpot p :  particles){
			m0 += p.m0;
			m2 += p.m2;
			lx += p.lx;
			ly += p.ly;
		}
		// With a single spot the sums are left as they are, which avoids dividing lx and ly by
		// zero.
		if (particles.size() > 1){
			m0 /= particles.size();
			m2 /= particles.size();
			lx /= (particles.size() - 1);
			ly /= (particles.size() - 1);
		}
	}

	/**
	 * Creates an empty track with a given ID
	 */
	public FNTDtrack(int serial_number){
		existing_particles = new Vector<FNTDtrackSpot>(); 
		length = 0;	
		this.serial_number = serial_number;		
	}
	
	/**
	 * Adds a particle to the track
	 */
	public void addParticle(FNTDtrackSpot p){
		existing_particles.add(p);
		// Running mean: a previous m0 of 4 from one spot plus a new spot with 6 gives (4*1 + 6) /
		// 2 = 5.
		m0 = (m0 * (existing_particles.size() -1) + p.m0) / existing_particles.size();
		m2 = (m2 * (existing_particles.size() -1) + p.m2) / existing_particles.size();
		if (existing_particles.size() == 1){
			lx = 0;
			ly = 0;
		} else {
			// Mean step: n spots hold n-1 steps, of which n-2 were in the previous mean.
			lx = (lx * (existing_particles.size() - 2) + p.lx) / (existing_particles.size() - 1);
			ly = (ly * (existing_particles.size() - 2) + p.ly) / (existing_particles.size() - 1);
		}
		
		
		// Because start_slice begins at Integer.MAX_VALUE and stop_slice at -1, the first added
		// spot sets both; length then counts slices inclusively, so slices 3 to 7 give 5.
		if (p.slice > stop_slice)
			stop_slice = p.slice;
		if (p.slice < start_slice)
			start_slice = p.slice;
		
		length = stop_slice - start_slice + 1;
		
	}

	/**
	 * Gives the serial number (stack position) of the track.
	 */
	public int getSerialNumber(){
		return serial_number;
	}
	
	public static List<Integer> getTrackNos(Vector<FNTDtrack> trajectories) {
		int nTracks = trajectories.size();
		List<Integer> trackNos = new ArrayList<Integer>();
		
		for (int i = 0; i < nTracks; i++)
			trackNos.add(trajectories.get(i).getSerialNumber());
		
		return trackNos;
	}
}
