package cn.gd.seismology.liss.server;

/**
 * Thrown when a setting of the server's properties cannot be parsed.
 */
public class ParseException extends Exception {

	/**
	 * @param offset   where in the value the parse failed
	 * @param property the name of the setting
	 * @param value    the value that failed, null for a missing one
	 */
	public ParseException(int offset, String property, String value) {
		// Offset 3, property "port" and value "80x" give "port=80x can't be parsed at 3".
		super(property + "=" + value + " can't be parsed at " + offset);
	}
}
