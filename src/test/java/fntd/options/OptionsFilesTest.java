/*
 * Checks the option files in four ways. Options go through saveAsXML and the file constructor and
 * must come back. An old R-style XML file is read together with XLSX sheets written on the fly.
 * Unreadable XML values and a missing file must give defaults. A TIFF stack is saved and opened
 * again. Each check writes into a JUnit temporary folder that is removed afterwards.
 */
package fntd.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Commons.Misc;

import fntd.SyntheticStack;
import fntd.io.ImportOptionsFromR;
import fntd.io.OpenImage;
import fntd.io.ReadXML;
import fntd.io.SaveImage;

import ij.ImagePlus;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OptionsFilesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savedOptionsLoadAgain() throws Exception {
		FNTDoptions o = new FNTDoptions();
		o.sampleID = "sample42";
		o.sampleOptions.surfaceParam_zOffset_um = 12.5;
		o.sampleOptions.surfaceParam_imageOffset_um = -3;
		o.sampleOptions.device = "LSM";
		o.processingOptions.removeFirstSlice = true;
		o.processingOptions.criticalDistance = 4.5;
		o.trackerOptions.absoluteThreshold = true;
		o.trackerOptions.rad = 5;
		o.linkerOptions.linkRange = 4;
		o.linkerOptions.maxDisplacement = 7.5f;
		o.linkerOptions.relink = false;
		o.correctionOptions.correctionFOVuniform = "None";
		o.calibrationOptions.coefficients = new double[] {2, 3, 4};
		File file = folder.newFile("options.xml");
		o.saveAsXML(file.getPath());

		// The assertions expect the saved "sample42" back, not the "other" passed here.
		FNTDoptions r = new FNTDoptions(file.getPath(), "other");
		assertEquals("sample42", r.sampleID);
		assertEquals(12.5, r.sampleOptions.surfaceParam_zOffset_um, 0);
		assertEquals(-3, r.sampleOptions.surfaceParam_imageOffset_um, 0);
		assertEquals("LSM", r.sampleOptions.device);
		assertTrue(r.processingOptions.removeFirstSlice);
		assertEquals(4.5, r.processingOptions.criticalDistance, 0);
		assertTrue(r.trackerOptions.absoluteThreshold);
		assertEquals(5, r.trackerOptions.rad);
		assertEquals(4, r.linkerOptions.linkRange);
		assertEquals(7.5f, r.linkerOptions.maxDisplacement, 0);
		assertFalse(r.linkerOptions.relink);
		assertEquals("None", r.correctionOptions.correctionFOVuniform);
		assertEquals(4, r.calibrationOptions.coefficients[2], 0);
	}

	static void writeSheet(File file, Object[][] rows) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = wb.createSheet();
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(i);
				for (int j = 0; j < rows[i].length; j++) {
					Object v = rows[i][j];
					// Numbers are stored as numeric cells, so ReadXLSX returns them as double text
					// such as "100.0".
					if (v instanceof Number) row.createCell(j).setCellValue(((Number) v).doubleValue());
					else if (v instanceof Boolean) row.createCell(j).setCellValue((Boolean) v);
					else row.createCell(j).setCellValue((String) v);
				}
			}
			wb.write(out);
		}
	}

	@Test
	public void oldRstyleOptionsWithXlsxSheetsAreRead() throws Exception {
		// The copy goes into the temporary folder so the sheets written next sit beside it, and
		// the resource itself stays unchanged.
		File xml = Misc.getFileFromRessources("TestImages/IBCT.Options.TestImages.xml");
		File copy = new File(folder.getRoot(), "options.xml");
		Files.copy(xml.toPath(), copy.toPath());
		// The first row holds the column names. The values for "s2" must come from the row whose
		// id is s2, not from the first data row.
		writeSheet(new File(folder.getRoot(), "meta.data.xlsx"), new Object[][] {
			{"id", "E.MeV.u", "particle.name", "sens.factor"},
			{"s1", 100, "p", 1.0},
			{"s2", 270.55, "C", 1.25}});
		writeSheet(new File(folder.getRoot(), "tracking.parameters.xlsx"), new Object[][] {
			{"id", "radius", "cutoff", "percentile", "link.range", "displacement", "relink", "min.no.slices"},
			{"s1", 3, 3, 0.5, 2, 10, true, 2},
			{"s2", 4, 1.5, 1.0, 3, 6.5, false, 5}});

		// Sample "s2" selects the second data row of both sheets.
		FNTDoptions o = new FNTDoptions(copy.getPath(), "s2");
		assertEquals("s2", o.sampleID);
		// from the XML file
		assertEquals("LSM", o.sampleOptions.device);
		assertTrue(o.processingOptions.removeFirstSlice);
		assertEquals(2, o.correctionOptions.referenceSlice);
		// from the meta data and tracking parameter sheets
		assertEquals(270.55, o.sampleOptions.beamEnergy_MeVu, 0);
		assertEquals("C", o.sampleOptions.beamParticle);
		assertEquals(1.25, o.calibrationOptions.sensitivityFactor, 0);
		assertEquals(4, o.trackerOptions.rad);
		assertEquals(1.5, o.trackerOptions.cut, 0);
		assertEquals(3, o.linkerOptions.linkRange);
		assertEquals(6.5f, o.linkerOptions.maxDisplacement, 0);
		assertFalse(o.linkerOptions.relink);
		assertEquals(5, o.processingOptions.minNoSlices);
		// absent from the sheets: default
		assertEquals(new LinkerOptions().maxAngle, o.linkerOptions.maxAngle, 0);

		// the demo's import of the R-style file alone
		assertTrue(new ImportOptionsFromR(xml).fntdOptions.processingOptions.removeFirstSlice);
	}

	@Test
	public void xmlValuesThatCannotBeReadGiveDefaults() throws Exception {
		File file = folder.newFile("bad.xml");
		// Radius is stored as an attribute that does not parse, and Cut-off as a child element, so
		// both ways of storing a value are exercised.
		Files.write(file.toPath(), "<root><Tracker Radius=\"three\"><Cut-off>2.5</Cut-off></Tracker></root>".getBytes());
		ReadXML xml = new ReadXML(file.getPath());
		// Integer.parseInt fails on "three", so the default 3 comes back.
		assertEquals(3, xml.getValue("Tracker", "Radius", 3));
		// Tracker has no Cut-off attribute, so the child element's text, 2.5, is read.
		assertEquals(2.5, xml.getValue("Tracker", "Cut-off", 1.0), 0);
		// No Linker element exists, so the default is returned.
		assertEquals(7.0, xml.getValue("Linker", "Radius", 7.0), 0);
		// A missing file is only warned about, and every lookup then gives its default. Here the
		// empty element name selects the root element.
		assertEquals("x", new ReadXML(new File(folder.getRoot(), "missing.xml").getPath()).getValue("", "sampleID", "x"));
	}

	@Test
	public void stackIsWrittenAndReadBack() throws Exception {
		// A 2 x 2 grid of tracks over 3 slices with amplitude 500. Pixel (12, 12) is the first
		// track's start at MARGIN 12, so the compared values include a trackspot.
		ImagePlus imp = new SyntheticStack(2, 2, 20, 3, 1, 0, 500).image();
		String path = new File(folder.getRoot(), "stack.tif").getPath();
		// With 3 slices saveTIFF writes a stack file, so reading it gives 3 slices back.
		assertTrue(SaveImage.saveTIFF(imp, path));
		ImagePlus read = OpenImage.open(path);
		assertEquals(3, read.getStackSize());
		for (int s = 1; s <= 3; s++) {
			// TIFF is lossless, so the 16-bit values must match exactly.
			assertEquals(imp.getStack().getProcessor(s).getPixel(12, 12), read.getStack().getProcessor(s).getPixel(12, 12));
		}
	}
}
