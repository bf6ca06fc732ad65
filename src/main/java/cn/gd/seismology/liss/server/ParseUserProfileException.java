/*
 * Checked exception type carrying an optional detail message; it adds no fields or behaviour
 * beyond Exception.
 */
package cn.gd.seismology.liss.server;

public class ParseUserProfileException extends java.lang.Exception {
	public static final String cvsid = "$Id: ParseUserProfileException.java,v 1.4 2002/12/11 14:55:40 hwh Exp $";

	public ParseUserProfileException() {
	}

	public ParseUserProfileException(String msg) {
		super(msg);
	}
}
