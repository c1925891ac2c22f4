/*
 * Stand-in for the MOSAIC linker options, which no package registry serves: the public fields that
 * the FNTD linker options extend, with working defaults.
 */
package mosaic.core.particleLinking;

public class LinkerOptions {

	/** number of slices a link may span */
	public int linkRange = 2;

	/** longest step per slice, in pixels */
	public float maxDisplacement = 10.0f;

	public boolean force = false;
	public boolean straightLine = false;

	/** cost weights: space, feature (intensity), dynamics */
	public float lSpace = 1.0f;
	public float lFeature = 1.0f;
	public float lDynamic = 1.0f;
}
