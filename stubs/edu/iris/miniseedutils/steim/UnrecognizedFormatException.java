// Stand-in for edu.iris.miniseedutils.steim.UnrecognizedFormatException, which no registry serves: a data record's format is unknown.
package edu.iris.miniseedutils.steim;

/**
 * Thrown when a data record has no blockette 1000, or its blockette 1000
 * names an encoding format or a word order that SEED does not define.
 */
public class UnrecognizedFormatException extends Exception {
	public UnrecognizedFormatException(String msg) {
		super(msg);
	}
}
