/*
 * Checks the FNTD menu commands end to end through IJ.run, called by name with macro options as a
 * recorded macro would, after a one-time setup maps each command name to its class. Inputs are
 * built in memory, mostly as flat stacks whose slice i holds i everywhere, so each expected output
 * value can be traced by hand. Results are fetched from WindowManager by the title each command
 * gives its output image.
 */
package fntd.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fntd.SyntheticStack;
import fntd.utils.StackOperations;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Menus;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.plugin.HyperStackConverter;
import ij.process.FloatProcessor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the commands of Plugins > FNTD as a recorded macro does: by name, with macro options.
 */
public class PluginCommandsTest {

	/**
	 * Registers the commands as ImageJ does from the plugins.config of the plug-in jar; the images
	 * they show are kept as in a macro in batch mode.
	 */
	@BeforeClass
	public static void registerCommands() throws Exception {
		// With batch mode on, images the commands show are kept by title for
		// WindowManager.getImage instead of each opening a window.
		Interpreter.batchMode = true;
		// Group 1 captures the quoted command label and group 2 the next non-blank token, the
		// class to run; matches() needs the whole line to fit, so lines of other menus are
		// skipped.
		Pattern line = Pattern.compile("Plugins>FNTD, \"(.*)\", (\\S+)");
		for (String s : Files.readAllLines(Paths.get("src/main/resources/plugins.config"))) {
			Matcher m = line.matcher(s);
			// Putting label to class into the Menus command table is what lets IJ.run find each
			// command by its name.
			if (m.matches()) Menus.getCommands().put(m.group(1), m.group(2));
		}
	}

	/** A stack whose slice i holds the value i everywhere. */
	static ImagePlus numberedStack(String title, int size, int n) {
		ImageStack stack = new ImageStack(size, size);
		for (int i = 1; i <= n; i++) {
			FloatProcessor fp = new FloatProcessor(size, size);
			fp.setValue(i);
			// No ROI is set, so fill paints every pixel of the slice.
			fp.fill();
			stack.addSlice(fp);
		}
		return new ImagePlus(title, stack);
	}

	/**
	 * Slices are 1-based, as in ImageJ stacks.
	 */
	static float value(ImagePlus imp, int slice, int x, int y) {
		return imp.getStack().getProcessor(slice).getPixelValue(x, y);
	}

	@Test
	public void tileStackArrangesEachGroupOfSlices() {
		// 8 slices of 10 x 10 in a 2 by 2 grid give 2 slices of 20 x 20; slice 2 holds inputs 5 to
		// 8, read at each tile's centre: (5,5) top left, (15,5) top right, (5,15) bottom left,
		// (15,15) bottom right.
		IJ.run(numberedStack("z", 10, 8), "Tile stack", "number=2 number_0=2");
		ImagePlus res = WindowManager.getImage("z - tiled");
		assertEquals(2, res.getStackSize());
		assertEquals(20, res.getWidth());
		assertArrayEquals(new float[] {5, 6, 7, 8},
				new float[] {value(res, 2, 5, 5), value(res, 2, 15, 5), value(res, 2, 5, 15), value(res, 2, 15, 15)}, 0);

		// 10 slices in a 2 by 2 grid: a third slice with two zero-valued padding tiles
		res = StackOperations.tileXYZ(2, 2, numberedStack("padded", 10, 10));
		// 10 / 4 rounds up to 3 slices; here tileXYZ is called directly rather than through the
		// command.
		assertEquals(3, res.getStackSize());
		assertArrayEquals(new float[] {9, 10, 0, 0},
				new float[] {value(res, 3, 5, 5), value(res, 3, 15, 5), value(res, 3, 5, 15), value(res, 3, 15, 15)}, 0);
	}

	@Test
	public void tileStackKeepsChannelsOfHyperstack() {
		// The 8 slices are read as 2 channels by 4 z-slices, channel before z, so channel 1 gets
		// 1, 3, 5, 7 and channel 2 gets 2, 4, 6, 8.
		ImagePlus hyper = HyperStackConverter.toHyperStack(numberedStack("czt", 10, 8), 2, 4, 1, "xyczt", "grayscale");
		IJ.run(hyper, "Tile stack", "number=2 number_0=2");
		ImagePlus res = WindowManager.getImage("czt - tiled");
		assertEquals(2, res.getNChannels());
		// The 4 z-slices of each channel fill one 2 by 2 grid, leaving a single z-slice.
		assertEquals(1, res.getNSlices());
		// setPosition takes channel, slice, frame; the bottom-right tile of channel 2 is its
		// fourth z-slice.
		res.setPosition(2, 1, 1);
		// channel 2 holds the even slices of the interleaved input
		assertEquals(8, res.getProcessor().getPixelValue(15, 15), 0);
	}

	@Test
	public void untileStackSplitsTiledImageIntoTiles() {
		FloatProcessor fp = new FloatProcessor(20, 20);
		// Quadrant i is filled with i + 1; i % 2 picks the column and i / 2 the row, so the image
		// reads 1 2 over 3 4.
		for (int i = 0; i < 4; i++) {
			fp.setValue(i + 1);
			fp.setRoi(10 * (i % 2), 10 * (i / 2), 10, 10);
			fp.fill();
		}
		IJ.run(new ImagePlus("tiled", fp), "Untile stack", "number=2 number_0=2");
		ImagePlus res = WindowManager.getImage("tiled_stack");
		assertEquals(4, res.getStackSize());
		assertEquals(10, res.getWidth());
		// Tiles must come back in row-major order as slices 1 to 4.
		for (int i = 1; i <= 4; i++) assertEquals(i, value(res, i, 3, 3), 0);
	}

	@Test
	public void normalizeStacksScalesSlicesToReferenceSlice() {
		// Every flat slice is scaled to the level of slice 2: slice 1 doubles, slice 4 halves, and
		// all end at 2.
		IJ.run(numberedStack("norm", 10, 4), "Normalize stacks", "reference=2");
		ImagePlus res = WindowManager.getImage("norm - stackwise normalized");
		for (int i = 1; i <= 4; i++) assertEquals(2, value(res, i, 5, 5), 1e-5);
	}

	@Test
	public void sliceWiseNormalizeDividesBySliceMean() {
		// A flat slice divided by its own mean gives 1; the output title is the input title with
		// SliceWiseNormalized appended directly.
		IJ.run(numberedStack("slices", 10, 3), "Slice-wise normalize", "");
		ImagePlus res = WindowManager.getImage("slicesSliceWiseNormalized");
		for (int i = 1; i <= 3; i++) assertEquals(1, value(res, i, 5, 5), 1e-6);
	}

	@Test
	public void sliceWiseNormalizeKeepsInputAndEveryPlane() {
		ImagePlus hyper = HyperStackConverter.toHyperStack(numberedStack("czn", 10, 6), 2, 3, 1, "xyczt", "grayscale");
		IJ.run(hyper, "Slice-wise normalize", "");
		ImagePlus res = WindowManager.getImage("cznSliceWiseNormalized");
		assertEquals(6, res.getStackSize());
		for (int i = 1; i <= 6; i++) {
			assertEquals(1, value(res, i, 5, 5), 1e-6);
			// The input keeps its values i, so the normalized planes land in a separate image.
			assertEquals(i, value(hyper, i, 5, 5), 0);
		}
	}

	@Test
	public void subtractBackgroundKeepsPlanesOfHyperstack() {
		// the background of a flat plane is the plane itself
		ImagePlus hyper = HyperStackConverter.toHyperStack(numberedStack("cz", 20, 4), 2, 2, 1, "xyczt", "grayscale");
		IJ.run(hyper, "Subtract background", "sliding=10 show");
		ImagePlus background = WindowManager.getImage("Background of cz");
		// Each of the 4 planes keeps its own level, so no plane of the hyperstack is skipped or
		// mixed with another.
		for (int i = 1; i <= 4; i++) assertEquals(i, value(background, i, 10, 10), 1e-3);
	}

	@Test
	public void subtractBackgroundShowsNetAndBackgroundImages() {
		// 3 x 3 spots 20 px apart on 2 slices, with no movement between slices and amplitude 1000.
		ImagePlus imp = new SyntheticStack(3, 3, 20, 2, 0, 0, 1000).image();
		IJ.run(imp, "Subtract background", "sliding=10 show");
		ImagePlus net = WindowManager.getImage("Backgroundsubtracted copy of synthetic");
		ImagePlus background = WindowManager.getImage("Background of synthetic");
		assertNotNull(background);
		assertEquals(2, net.getStackSize());
		// background near 100 between the spots, net signal near 1000 at a spot
		assertEquals(100, value(background, 1, 22, 22), 15);
		// A spot sits at (MARGIN, MARGIN), the first grid position.
		assertEquals(1000, value(net, 1, SyntheticStack.MARGIN, SyntheticStack.MARGIN), 100);
		assertTrue(Math.abs(value(net, 1, 22, 22)) < 30);
	}
}
