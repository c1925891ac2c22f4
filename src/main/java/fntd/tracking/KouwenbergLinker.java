package fntd.tracking;

import fntd.options.LinkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Links the trackspots of consecutive slices into tracks.
 * <p>
 * linkParticles works slice by slice from the first. A spot p in slice s with no successor may link
 * to a spot q with no predecessor in slice s+g, 1 &lt;= g &lt;= linkRange, when the step
 * v = (q - p)/g is no longer than maxDisplacement. When p already has a predecessor, and so a
 * history h = (lxh, lyh), q must also lie within radius*g of p + g*h, and the angle between v and h
 * must not exceed maxAngle (degrees). The cost is
 * g * (lSpace*|v|^2 + l_i*((q.m0 - p.m0)/p.m0)^2 + l_v*(|v| - |h|)^2 + l_a*(angle/maxAngle)^2),
 * the last two terms only where there is a history. Pairs are taken in order of increasing cost,
 * each spot getting at most one successor and one predecessor.
 * <p>
 * A link sets p.next_slice/next_index and q.prev_slice/prev_index (slice and list position),
 * q.lx/q.ly = v, q.cost, and q.lxh/q.lyh = the mean of the last angleHistory steps of the track
 * that ends in q.
 * <p>
 * reLinkTrajectories joins the end of one track (last spot a, slice e) to the start of another
 * (first spot b, slice s &gt; e) when b lies within relink_distance of a + (s - e)*(the first
 * track's mean step lx, ly) and, where both tracks have a direction, their mean steps differ by no
 * more than maxAngle. The cost is that distance * (1 + relink_cost_factor*(s - e - 1)); pairs are
 * taken in order of increasing cost, each end and each start used once, and joined by a link from
 * a to b as above.
 */
public class KouwenbergLinker {

	/** A possible link from spot p (slice sp, position ip) to spot q (slice sq, position iq). */
	private static class Candidate {
		final int sp, ip, sq, iq;
		final float cost;

		Candidate(int sp, int ip, int sq, int iq, float cost) {
			this.sp = sp;
			this.ip = ip;
			this.sq = sq;
			this.iq = iq;
			this.cost = cost;
		}
	}

	private static final Comparator<Candidate> BY_COST = new Comparator<Candidate>() {
		@Override
		public int compare(Candidate a, Candidate b) {
			return Float.compare(a.cost, b.cost);
		}
	};

	public void linkParticles(Vector<FNTDtrackSpot>[] spotsPerSlice, LinkerOptions o) {
		for (int s = 0; s < spotsPerSlice.length - 1; s++) {
			List<Candidate> candidates = new ArrayList<Candidate>();
			for (int ip = 0; ip < spotsPerSlice[s].size(); ip++) {
				FNTDtrackSpot p = spotsPerSlice[s].get(ip);
				if (p.next_index > -1) continue;
				boolean history = p.prev_index > -1;
				for (int g = 1; g <= o.linkRange && s + g < spotsPerSlice.length; g++) {
					for (int iq = 0; iq < spotsPerSlice[s + g].size(); iq++) {
						FNTDtrackSpot q = spotsPerSlice[s + g].get(iq);
						if (q.prev_index > -1) continue;
						float vx = (q.iX - p.iX) / g;
						float vy = (q.iY - p.iY) / g;
						double v = Math.hypot(vx, vy);
						if (v > o.maxDisplacement) continue;
						double intensity = (q.m0 - p.m0) / p.m0;
						double cost = o.lSpace * v * v + o.l_i * intensity * intensity;
						if (history) {
							double dx = q.iX - (p.iX + g * p.lxh);
							double dy = q.iY - (p.iY + g * p.lyh);
							if (Math.hypot(dx, dy) > o.radius * g) continue;
							double angle = angle(vx, vy, p.lxh, p.lyh);
							if (angle > o.maxAngle) continue;
							double dv = v - p.linkModuleH();
							cost += o.l_v * dv * dv + o.l_a * Math.pow(angle / o.maxAngle, 2);
						}
						candidates.add(new Candidate(s, ip, s + g, iq, (float) (g * cost)));
					}
				}
			}
			takeByCost(candidates, spotsPerSlice, o);
		}
	}

	public static void reLinkTrajectories(Vector<FNTDtrack> tracks, Vector<FNTDtrackSpot>[] spotsPerSlice, LinkerOptions o) {
		List<Candidate> candidates = new ArrayList<Candidate>();
		for (FNTDtrack ta : tracks) {
			FNTDtrackSpot a = ta.existing_particles.lastElement();
			for (FNTDtrack tb : tracks) {
				FNTDtrackSpot b = tb.existing_particles.firstElement();
				int gap = b.slice - a.slice;
				if (gap <= 0) continue;
				double distance = Math.hypot(b.iX - (a.iX + gap * ta.lx), b.iY - (a.iY + gap * ta.ly));
				if (distance > o.relink_distance) continue;
				boolean directions = (ta.lx != 0 || ta.ly != 0) && (tb.lx != 0 || tb.ly != 0);
				if (directions && angle(ta.lx, ta.ly, tb.lx, tb.ly) > o.maxAngle) continue;
				candidates.add(new Candidate(a.slice, spotsPerSlice[a.slice].indexOf(a), b.slice, spotsPerSlice[b.slice].indexOf(b),
						(float) (distance * (1 + o.relink_cost_factor * (gap - 1)))));
			}
		}
		takeByCost(candidates, spotsPerSlice, o);
	}

	// Links the candidates in order of increasing cost while both ends are free.
	private static void takeByCost(List<Candidate> candidates, Vector<FNTDtrackSpot>[] spotsPerSlice, LinkerOptions o) {
		Collections.sort(candidates, BY_COST);
		for (Candidate c : candidates) {
			FNTDtrackSpot p = spotsPerSlice[c.sp].get(c.ip);
			FNTDtrackSpot q = spotsPerSlice[c.sq].get(c.iq);
			if (p.next_index > -1 || q.prev_index > -1) continue;
			p.next_slice = c.sq;
			p.next_index = c.iq;
			q.prev_slice = c.sp;
			q.prev_index = c.ip;
			int g = c.sq - c.sp;
			q.lx = (q.iX - p.iX) / g;
			q.ly = (q.iY - p.iY) / g;
			q.cost = c.cost;
			setHistory(q, spotsPerSlice, o.angleHistory);
		}
	}

	// Mean of the last n steps of the track that ends in q.
	private static void setHistory(FNTDtrackSpot q, Vector<FNTDtrackSpot>[] spotsPerSlice, int n) {
		float sx = 0, sy = 0;
		int steps = 0;
		for (FNTDtrackSpot t = q; t.prev_index > -1 && steps < Math.max(1, n); t = spotsPerSlice[t.prev_slice].get(t.prev_index)) {
			sx += t.lx;
			sy += t.ly;
			steps++;
		}
		q.lxh = sx / steps;
		q.lyh = sy / steps;
	}

	// Angle between two vectors in degrees, 0 where one of them has no length.
	private static double angle(double ux, double uy, double vx, double vy) {
		double norm = Math.hypot(ux, uy) * Math.hypot(vx, vy);
		if (norm == 0) return 0;
		return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, (ux * vx + uy * vy) / norm))));
	}
}
