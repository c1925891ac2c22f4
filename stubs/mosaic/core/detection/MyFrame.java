/*
 * Stand-in for the MOSAIC frame class, which no package registry serves: a numbered frame that
 * holds the particles detected in it.
 */
package mosaic.core.detection;

import java.util.Vector;

public class MyFrame {

	private final int frameNumber;
	private Vector<Particle> particles = new Vector<Particle>();

	public MyFrame(int frameNumber) {
		this.frameNumber = frameNumber;
	}

	public void setParticles(Vector<Particle> particles) {
		this.particles = particles;
	}

	public Vector<Particle> getParticles() {
		return particles;
	}
}
