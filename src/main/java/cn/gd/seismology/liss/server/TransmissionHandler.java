package cn.gd.seismology.liss.server;

import cn.gd.seismology.liss.message.Result;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Interface TransmissionHandler defines a framework for sending and
 * receiving data.  Different kinds of data flows (e.g., GETting 1
 * write sample files, GETting many small mini-seed files, GETting a big file)
 * are implemented by different classes that implement this interface.
 * TransmissionHandlerFactory is used to get an appropriate class
 * instance to send or receive data for a particular control command.
 */

public interface TransmissionHandler
{
    public static final String cvsid="$Id: TransmissionHandler.java,v 1.4 2002/12/11 14:55:41 builder Exp $";

    /**
     * Streams the input to the socket through the given representation.
     */
    public void sendFile(InputStream in, Socket s, Representation representation)
        throws IOException;

    public void receiveFile(Socket s, OutputStream out, Representation representation)
        throws IOException;

    /**
     * Builds one Result message from the socket's input.
     */
    public Result receiveResult(Socket s) throws IOException;

    /**
     * Consumes miniSEED records from the socket until the stream ends; failures surface as
     * CommandException.
     */
    public void receiveNRTminiSeedRecord(Socket s, Representation representation)
        throws IOException, CommandException;
}
