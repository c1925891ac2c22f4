/*
 * Stand-in for the MOSAIC feature point detector, which no package registry serves; own code
 * written from the FNTD callers. It finds bright spots in one slice:
 * - intensities are normalised to [0, 1] with the global minimum and maximum;
 * - the threshold is the normalised value above which the given percentile of the slice's pixels
 *   lie (0.005 keeps the brightest 0.5 %), or, when absolute, the given normalised value;
 * - candidates are pixels above the threshold that are the maximum within radius;
 * - each candidate is moved to its intensity centroid within radius; m0 is the summed normalised
 *   intensity there and m1 to m4 the intensity-weighted mean distance to the power 1 to 4;
 * - the non-particle discrimination score is the mean intensity within radius less the mean of the
 *   ring from radius to 2 * radius, divided by the ring's standard deviation, and never below 0;
 *   a candidate whose score is below the cut-off is dropped, so cut-off 0 keeps all.
 */
package mosaic.core.detection;

import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.Arrays;
import java.util.Vector;

public class FeaturePointDetector {

	private final float globalMax;
	private final float globalMin;

	private float cutoff = 3;
	private float percentile = 0.001f;
	private int radius = 3;
	private float absIntensityThreshold = 0;
	private boolean absolute = false;

	public FeaturePointDetector(float globalMax, float globalMin) {
		this.globalMax = globalMax;
		this.globalMin = globalMin;
	}

	public void setDetectionParameters(float cutoff, float percentile, int radius, float absIntensityThreshold, boolean absolute) {
		this.cutoff = cutoff;
		this.percentile = percentile;
		this.radius = radius;
		this.absIntensityThreshold = absIntensityThreshold;
		this.absolute = absolute;
	}

	public Vector<Particle> featurePointDetection(ImageStack stack) {
		Vector<Particle> particles = new Vector<Particle>();
		for (int s = 1; s <= stack.getSize(); s++) {
			for (Particle p : detect(stack.getProcessor(s))) {
				p.iZ = s - 1;
				particles.add(p);
			}
		}
		return particles;
	}

	private Vector<Particle> detect(ImageProcessor ip) {
		int w = ip.getWidth();
		int h = ip.getHeight();
		float range = globalMax - globalMin;
		if (range == 0) range = 1;
		float[] v = new float[w * h];
		for (int i = 0; i < v.length; i++) {
			v[i] = (ip.getf(i) - globalMin) / range;
		}

		float threshold;
		if (absolute) {
			threshold = absIntensityThreshold;
		} else {
			float[] sorted = v.clone();
			Arrays.sort(sorted);
			int index = (int) Math.floor((1 - percentile) * sorted.length);
			threshold = sorted[Math.max(0, Math.min(sorted.length - 1, index))];
		}

		Vector<Particle> particles = new Vector<Particle>();
		int r2 = radius * radius;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float c = v[y * w + x];
				if (c <= threshold || !isMaximum(v, w, h, x, y, c, r2)) continue;
				Particle p = new Particle();
				p.iX = x;
				p.iY = y;
				refine(p, v, w, h);
				if (p.nonParticleDiscriminationScore >= cutoff) particles.add(p);
			}
		}
		return particles;
	}

	// Ties go to the first pixel in scan order, so a plateau gives one candidate.
	private boolean isMaximum(float[] v, int w, int h, int x, int y, float c, int r2) {
		for (int dy = -radius; dy <= radius; dy++) {
			for (int dx = -radius; dx <= radius; dx++) {
				int xx = x + dx, yy = y + dy;
				if ((dx == 0 && dy == 0) || dx * dx + dy * dy > r2 || xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
				float n = v[yy * w + xx];
				boolean before = dy < 0 || (dy == 0 && dx < 0);
				if (n > c || (before && n == c)) return false;
			}
		}
		return true;
	}

	private void refine(Particle p, float[] v, int w, int h) {
		int r2 = radius * radius;
		for (int iteration = 0; iteration < 10; iteration++) {
			int cx = Math.round(p.iX), cy = Math.round(p.iY);
			double sum = 0, sx = 0, sy = 0;
			for (int dy = -radius; dy <= radius; dy++) {
				for (int dx = -radius; dx <= radius; dx++) {
					int xx = cx + dx, yy = cy + dy;
					if (dx * dx + dy * dy > r2 || xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
					float value = v[yy * w + xx];
					sum += value;
					sx += value * xx;
					sy += value * yy;
				}
			}
			if (sum <= 0) break;
			float nx = (float) (sx / sum), ny = (float) (sy / sum);
			boolean moved = Math.abs(nx - p.iX) > 0.05 || Math.abs(ny - p.iY) > 0.05;
			p.iX = Math.max(0, Math.min(w - 1, nx));
			p.iY = Math.max(0, Math.min(h - 1, ny));
			if (!moved) break;
		}
		moments(p, v, w, h);
	}

	private void moments(Particle p, float[] v, int w, int h) {
		int cx = Math.round(p.iX), cy = Math.round(p.iY);
		double[] m = new double[5];
		double inner = 0, ringSum = 0, ringSq = 0;
		int nInner = 0, nRing = 0;
		double r = radius, r2 = r * r, outer2 = 4 * r2;
		for (int dy = -2 * radius; dy <= 2 * radius; dy++) {
			for (int dx = -2 * radius; dx <= 2 * radius; dx++) {
				int xx = cx + dx, yy = cy + dy;
				double d2 = dx * dx + dy * dy;
				if (d2 > outer2 || xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
				float value = v[yy * w + xx];
				if (d2 <= r2) {
					double d = Math.hypot(xx - p.iX, yy - p.iY);
					for (int k = 0; k < 5; k++) m[k] += value * Math.pow(d, k);
					inner += value;
					nInner++;
				} else {
					ringSum += value;
					ringSq += value * value;
					nRing++;
				}
			}
		}
		p.m0 = (float) m[0];
		if (m[0] != 0) {
			p.m1 = (float) (m[1] / m[0]);
			p.m2 = (float) (m[2] / m[0]);
			p.m3 = (float) (m[3] / m[0]);
			p.m4 = (float) (m[4] / m[0]);
		}
		double ringMean = nRing > 0 ? ringSum / nRing : 0;
		double ringSD = nRing > 1 ? Math.sqrt(Math.max(0, (ringSq - nRing * ringMean * ringMean) / (nRing - 1))) : 0;
		double contrast = inner / Math.max(1, nInner) - ringMean;
		double score = contrast / Math.max(ringSD, 1e-6);
		p.nonParticleDiscriminationScore = (float) Math.max(0, Math.min(Float.MAX_VALUE, score));
	}
}
