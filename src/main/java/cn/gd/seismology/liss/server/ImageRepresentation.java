package cn.gd.seismology.liss.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Image (binary) type of a data connection: the bytes go as they are.
 */
class ImageRepresentation implements Representation {
	public String getName() { return "BINARY"; }

	/**
	 * The socket's streams are returned unwrapped; no byte is changed in either direction.
	 */
	public InputStream getInputStream(Socket s) throws IOException {
		return s.getInputStream();
	}

	public OutputStream getOutputStream(Socket s) throws IOException {
		return s.getOutputStream();
	}
}
