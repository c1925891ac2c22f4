/*
 * Stand-in for the MOSAIC particle class, which no package registry serves: only the fields and
 * methods the FNTD code reads and writes. Positions and link vectors are in pixels, m0 to m4 are
 * the intensity moments set by FeaturePointDetector.
 */
package mosaic.core.detection;

public class Particle {

	/** position */
	public float iX, iY, iZ;

	/** link vector to the next particle, and its average */
	public float lx, ly, lz;
	public float lxa, lya, lza;

	/** intensity moments: m0 the summed intensity, m1 to m4 weighted mean distances */
	public float m0, m1, m2, m3, m4;

	public float nonParticleDiscriminationScore;
	public float distance;
	public boolean special;
	public int frame;

	public Particle() {
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}
}
