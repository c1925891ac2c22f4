package fntd.io;

import fntd.options.FNTDoptions;

import java.io.File;

/**
 * Imports the options of an old R-style XML options file.
 */
public class ImportOptionsFromR {

	public FNTDoptions fntdOptions = new FNTDoptions();

	public ImportOptionsFromR(File optionsFile) {
		fntdOptions.readOldRstyleXML(optionsFile.getPath());
	}
}
