/*
 * Extends the detection Particle with track bookkeeping: particle and track numbers, a position
 * given as channel, slice, frame and index, links to the previous and next spot, a link cost and
 * averaged link vectors. A spot can be made from a Particle, copied field by field or built from
 * explicit values, and toDefault clears the linking results so the spot can be linked again.
 * Serialization writes the inherited fields explicitly after the default fields and reads them
 * back in the same order. Distance and link-length helpers work in the image plane only.
 */
package fntd.tracking;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import mosaic.core.detection.Particle;

/**
 * This is a spot that keeps information about the track it belongs to.
 * 
 *
 */
public class FNTDtrackSpot extends Particle implements Serializable
{
    /** particle serial number*/
    public int particleNo = 0;
	
    /** track serial number*/
    public int trackNo = 0;    
	
	/** mean track linking vector: image orientation*/
	public float lxh = 0;	
	
	/** mean track linking vector: image orientation*/
	public float lyh = 0;
	
	/** mean track linking vector: along trajectory orientation*/
	public float lzh = 0;

	/**
	 * The cost starts at Float.MAX_VALUE and toDefault resets it there, so any computed cost
	 * compares lower.
	 */
	public float cost = Float.MAX_VALUE;
	
	/** internal coordinates : channel */
	public int channel = 0;
	
	/** internal coordinates : slice */
	public int slice = 0;
	
	/** internal coordinates : frame */
	public int frame = 0;
	
	/** internal indexes : index*/
	public int index = 0;

	/** internal indexes : previous slice*/
	public int prev_slice = -1;
	
	/** internal indexes : previous index*/
	public int prev_index = -1;

	/** internal indexes : next slice*/
	public int next_slice = -1;
	
	/** internal indexes : next index*/
	public int next_index = -1;	

	/**
	 * Takes position, link vector, moments and score from the detection result with particle and
	 * track numbers 0, then copies its frame; the fields declared in this class keep their
	 * defaults.
	 */
	public FNTDtrackSpot(Particle p){
		this(0, 0, p.iX, p.iY, p.lx, p.ly, 
        		p.m0, p.m1, p.m2, p.m3, p.m4, 
        		p.nonParticleDiscriminationScore);
		setFrame(p.getFrame());
	}
	
	/**
	 * next_slice, next_index and distance are not copied, so the copy starts with no next link.
	 */
	public FNTDtrackSpot(FNTDtrackSpot orgTrackSpot){
		
		particleNo = orgTrackSpot.particleNo;
		trackNo = orgTrackSpot.trackNo;
	    
		iX = orgTrackSpot.iX;
		iY = orgTrackSpot.iY;
		iZ = orgTrackSpot.iZ;
	    
		lx = orgTrackSpot.lx;
		ly = orgTrackSpot.ly;
    lz = orgTrackSpot.lz;
    
    m0 = orgTrackSpot.m0;
    m1 = orgTrackSpot.m1;
    m2 = orgTrackSpot.m2;
    m3 = orgTrackSpot.m3;
    m4 = orgTrackSpot.m4;
    nonParticleDiscriminationScore = orgTrackSpot.nonParticleDiscriminationScore;
    
    lxa = orgTrackSpot.lxa;
    lya = orgTrackSpot.lya;
    lza = orgTrackSpot.lza;
    
	lxh = orgTrackSpot.lxh;
	lyh = orgTrackSpot.lyh;
	lzh = orgTrackSpot.lzh;
		
	cost = orgTrackSpot.cost;
		
	channel = orgTrackSpot.channel;
	slice = orgTrackSpot.slice;
	frame = orgTrackSpot.frame;
	
	index = orgTrackSpot.index;

	prev_slice = orgTrackSpot.prev_slice;
	prev_index = orgTrackSpot.prev_index;
	
	special = orgTrackSpot.special;
	}
	
	/**
	 * Special FNTD Particle
	 * @param particleNo
	 * @param trackNo
	 * @param x
	 * @param y
	 * @param lx
	 * @param ly
	 * @param m0
	 * @param m1
	 * @param m2
	 * @param m3
	 * @param m4
	 * @param nonParticleDiscriminationScore
	 */
    public FNTDtrackSpot(int particleNo, int trackNo, double x, double y, 
    		double lx, double ly, double m0, double m1, double m2, double m3, double m4, double nonParticleDiscriminationScore)
    {
        this.particleNo = particleNo;
        this.trackNo = trackNo;
        // Every value is cast to float, so double inputs lose precision here.
        this.iX = (float) x;
        this.iY = (float) y;
        this.lx = (float) lx;
        this.ly = (float) ly;
        this.m0 = (float) m0;
        this.m1 = (float) m1;
        this.m2 = (float) m2;
        this.m3 = (float) m3;
        this.m4 = (float) m4;
        this.nonParticleDiscriminationScore = (float) nonParticleDiscriminationScore;                        
    }
    
    /**
     * The inherited fields are written explicitly after defaultWriteObject, and readObject reads
     * the same sequence, so a field added here must be added there at the same position.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
	out.defaultWriteObject();
	out.writeFloat(iX);
	out.writeFloat(iY);
	out.writeFloat(iZ);
	out.writeFloat(m0);
	out.writeFloat(m1);
	out.writeFloat(m2);
	out.writeFloat(m3);
	out.writeFloat(m4);
	out.writeFloat(nonParticleDiscriminationScore);
	out.writeFloat(distance);
	out.writeBoolean(special);
	out.writeInt(frame);
	
	out.writeFloat(lx);
	out.writeFloat(ly);
	out.writeFloat(lz);
	
	out.writeFloat(lxa);
	out.writeFloat(lya);
	out.writeFloat(lza);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	
	in.defaultReadObject();
	iX = in.readFloat();
	iY = in.readFloat();
	iZ = in.readFloat();
	m0 = in.readFloat();
	m1 = in.readFloat();
	m2 = in.readFloat();
	m3 = in.readFloat();
	m4 = in.readFloat();
	nonParticleDiscriminationScore = in.readFloat();
	distance = in.readFloat();
	special = in.readBoolean();
	frame = in.readInt();
	
	lx = in.readFloat();
	ly = in.readFloat();
  lz = in.readFloat();
  
  lxa = in.readFloat();
  lya = in.readFloat();
  lza = in.readFloat();
    }
	
	/**
	 * Sets the four position values together; slice is the value FNTDtrack uses for its slice
	 * range.
	 */
	public void setIndex(int channel, int frame, int slice, int index){
		this.channel = channel;
		this.frame = frame;
		this.slice = slice;
		this.index = index;
	}
	
	
	/**
	 * regenerates result default values
	 */
	public void toDefault(){
		// particleNo, channel, slice, frame and index are kept, so the spot keeps its place in the
		// stack while its linking results are cleared.
		trackNo = 0;
		
		cost = Float.MAX_VALUE;
		
		prev_index = -1;
		
		prev_slice = -1;
		next_index = -1;
		
		next_slice = -1;
		
		lxh = 0;
		lyh = 0;
		lzh = 0;
		
		lx = 0;
		ly = 0;
    lz = 0;
	}
	
	public float distance(FNTDtrackSpot p){
		return (float) Math.sqrt(distanceSq(p));
	}
	
	public float distanceSq(FNTDtrackSpot p){
    // Only x and y count and iZ is ignored: spots at (0,0) and (3,4) give 25 here and 5 from
    // distance.
    return (float) (Math.pow(p.iX - iX, 2) + Math.pow(p.iY - iY, 2));
  }
	
	/**
	 * Computes length of a particle link vector.
	 * @return length of the link vector
	 */	
	public float linkModule(){
		return (float) Math.sqrt(linkModuleSq());
    }
	
	/**
	 * Squared length of the lx, ly link vector; linkModuleHSq does the same for lxh and lyh.
	 */
	public float linkModuleSq(){
		return (lx * lx + ly * ly);
	}
    
    public float linkModuleH(){
	    return (float) Math.sqrt(linkModuleHSq());
	  }
	  
	  public float linkModuleHSq(){
	    return (lxh * lxh + lyh * lyh);
	  }
	
	/**
	 * Compares position and the moments m0 to m4 with exact float equality; score, link vectors
	 * and index fields are left out, so spots that differ only there still match.
	 */
	public boolean match(Particle aParticle) {
		if (iX != aParticle.iX ||
			iY != aParticle.iY ||
			iZ != aParticle.iZ ||
			m0 != aParticle.m0 ||
			m1 != aParticle.m1 ||
			m2 != aParticle.m2 ||
			m3 != aParticle.m3 ||
			m4 != aParticle.m4    
		   )
			return false;
		return true;
	}	
}
