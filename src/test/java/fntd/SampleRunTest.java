/*
 * Runs the sample program end to end. It checks for three nonempty TIFF files in the working
 * directory, track and trackspot tables of the expected sizes, and an open results window.
 */
package fntd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;


public class SampleRunTest {

	@org.junit.Test
	public void sampleRunWritesImagesAndTrackTables() throws Exception {
		// Both this class and the JUnit annotation are named Test, hence the full names.
		fntd.Test.main(new String[0]);
		for (String image : new String[] {"Original.tiff", "Background.tiff", "Processed.tiff"}) {
			assertTrue(image, new File(image).length() > 0);
		}
		// the sample stack holds 36 tracks over 8 slices
		List<String> tracks = Files.readAllLines(new File("src/main/resources/RJavaCompatibility/dfTracks.csv").toPath());
		List<String> spots = Files.readAllLines(new File("src/main/resources/RJavaCompatibility/dfTrackspots.csv").toPath());
		// Each table has one header line: 36 tracks give 37 lines, and 36 tracks of 8 spots give
		// 289.
		assertEquals(1 + 36, tracks.size());
		assertEquals(1 + 36 * 8, spots.size());
		assertNotNull(WindowManager.getWindow("Track Results"));
	}
}
