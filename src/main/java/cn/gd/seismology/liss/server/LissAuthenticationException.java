/*
 * Checked exception with an optional message; it adds nothing beyond Exception.
 */
package cn.gd.seismology.liss.server;

public class LissAuthenticationException extends Exception {
	public static final String cvsid="$Id: LissAuthenticationException.java,v 1.4 2002/12/11 14:55:40 devuser Exp $";
    public LissAuthenticationException() { }
    public LissAuthenticationException(String msg) { super(msg); }
}
