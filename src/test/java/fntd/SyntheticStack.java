package fntd;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ShortProcessor;

import java.util.Random;

/**
 * Test data: a 16-bit stack with straight tracks on a grid. Track i starts at (startX(i), startY(i))
 * in slice 1 and moves by (dx, dy) per slice; each trackspot is a Gaussian of width 1.5 px and the
 * given amplitude over a background of 100 with noise of standard deviation 5.
 */
public class SyntheticStack {

	public static final double SIGMA = 1.5;
	public static final int MARGIN = 12;

	public final int nx, ny, spacing, slices;
	public final double dx, dy, amplitude;

	public SyntheticStack(int nx, int ny, int spacing, int slices, double dx, double dy, double amplitude) {
		this.nx = nx;
		this.ny = ny;
		this.spacing = spacing;
		this.slices = slices;
		this.dx = dx;
		this.dy = dy;
		this.amplitude = amplitude;
	}

	public int nTracks() {
		return nx * ny;
	}

	public double startX(int track) {
		return MARGIN + (track % nx) * spacing;
	}

	public double startY(int track) {
		return MARGIN + (track / nx) * spacing;
	}

	public ImagePlus image() {
		int width = 2 * MARGIN + (nx - 1) * spacing + (int) Math.ceil(Math.abs(dx) * slices);
		int height = 2 * MARGIN + (ny - 1) * spacing + (int) Math.ceil(Math.abs(dy) * slices);
		Random random = new Random(42);
		ImageStack stack = new ImageStack(width, height);
		for (int s = 0; s < slices; s++) {
			ShortProcessor ip = new ShortProcessor(width, height);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					double value = 100 + 5 * random.nextGaussian();
					for (int t = 0; t < nTracks(); t++) {
						double rx = x - (startX(t) + s * dx), ry = y - (startY(t) + s * dy);
						value += amplitude * Math.exp(-(rx * rx + ry * ry) / (2 * SIGMA * SIGMA));
					}
					ip.set(x, y, (int) Math.round(value));
				}
			}
			stack.addSlice(ip);
		}
		return new ImagePlus("synthetic", stack);
	}
}
