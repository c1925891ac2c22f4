package fntd;

/**
 * Exception thrown by the FNTD plug-ins when a computation cannot go on.
 */
public class FNTDexception extends Exception {

	private static final long serialVersionUID = 1L;

	public FNTDexception(String message) {
		super(message);
	}
}
