package cn.gd.seismology.liss.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * What the server sends on one data connection: miniSEED records one after another for RETR,
 * Results one after another for RCVR. Closing it closes the data connection.
 */
public class LissInputStream extends FilterInputStream {
    /**
     * Closing a socket's input stream closes the socket, so closing this ends the data connection.
     */
    LissInputStream(Socket dataSocket) throws IOException {
        super(dataSocket.getInputStream());
    }
}
