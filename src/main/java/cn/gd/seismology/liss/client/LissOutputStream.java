package cn.gd.seismology.liss.client;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The data connection of STOR: the miniSEED records written to it go to the server one after
 * another. Closing it closes the data connection.
 */
public class LissOutputStream extends FilterOutputStream {
    /**
     * Closing a socket's output stream closes the socket, so closing this ends the STOR data
     * connection.
     */
    LissOutputStream(Socket dataSocket) throws IOException {
        super(dataSocket.getOutputStream());
    }

    /**
     * Hands the bytes on in one write, not byte by byte as FilterOutputStream does.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        // Goes straight to the socket stream without passing through write(int).
        out.write(b, off, len);
    }
}
