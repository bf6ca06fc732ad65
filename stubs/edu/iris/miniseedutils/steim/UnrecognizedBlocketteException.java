// Stand-in for edu.iris.miniseedutils.steim.UnrecognizedBlocketteException, which no registry serves: a data record holds a blockette that no data record has.
package edu.iris.miniseedutils.steim;

/**
 * Thrown when the blockette chain of a data record holds a blockette type
 * that is not one of the SEED data record blockettes.
 */
public class UnrecognizedBlocketteException extends Exception {
	public UnrecognizedBlocketteException(String msg) {
		super(msg);
	}
}
