package Commons;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class Misc {

	/**
	 * Pads the text with blanks or cuts it to the given length.
	 */
	public static String fixedLengthString(String text, int length) {
		return String.format("%-" + length + "s", text).substring(0, length);
	}

	/**
	 * A resource on the class path as file, or null when it is not a file.
	 */
	public static File getFileFromRessources(String name) {
		return FileUtils.toFile(Misc.class.getClassLoader().getResource(name));
	}
}
