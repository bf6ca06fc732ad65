// Stand-in for edu.iris.miniseedutils.steim.MiniseedFormatException, which no registry serves: a data record's fixed header is malformed.
package edu.iris.miniseedutils.steim;

/**
 * Thrown when the fixed section of a data record header is malformed: a bad
 * sequence number or quality indicator, a start time that is no time, or
 * blockette or data offsets outside the record.
 */
public class MiniseedFormatException extends Exception {
	public MiniseedFormatException(String msg) {
		super(msg);
	}
}
