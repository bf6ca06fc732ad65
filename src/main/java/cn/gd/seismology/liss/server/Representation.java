/*
 * Contract for a named representation that supplies the input and output streams used on a socket;
 * RepresentationFactory hands out implementations by type letter.
 */
package cn.gd.seismology.liss.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A Representation encapsulates data type/structure representation
 */

public interface Representation {
	public static final String cvsid = "$Id: Representation.java,v 1.4 2002/12/11 14:55:40 hwh Exp $";

	public String getName();

	public InputStream getInputStream(Socket s) throws IOException;
	public OutputStream getOutputStream(Socket s) throws IOException;
}
