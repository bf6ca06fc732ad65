/*
 * Wraps a socket's streams for the ASCII data type: reads drop every CR byte and writes put a CR
 * before each LF.
 */
package cn.gd.seismology.liss.server;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * ASCII type of a data connection: lines go out ended by CR LF, and the CRs that come in are
 * dropped.
 */
class AsciiRepresentation implements Representation {
	public String getName() { return "ASCII"; }

	public InputStream getInputStream(Socket s) throws IOException {
		return new FilterInputStream(s.getInputStream()) {
			public int read() throws IOException {
				int c;
				while ((c = in.read()) == '\r');
				return c;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int n;
				// Loops while a chunk held only CRs, since returning 0 would not mean end of
				// stream; e.g. "a\r\nb" compacts to "a\nb", n going from 4 to 3.
				do {
					n = in.read(b, off, len);
					if (n <= 0) return n;
					int k = off;
					for (int i = off; i < off + n; i++)
						if (b[i] != '\r') b[k++] = b[i];
					n = k - off;
				} while (n == 0);
				return n;
			}
		};
	}

	public OutputStream getOutputStream(Socket s) throws IOException {
		return new FilterOutputStream(s.getOutputStream()) {
			// FilterOutputStream sends array writes here a byte at a time, so every LF gets its
			// CR.
			public void write(int b) throws IOException {
				if (b == '\n') out.write('\r');
				out.write(b);
			}
		};
	}
}
