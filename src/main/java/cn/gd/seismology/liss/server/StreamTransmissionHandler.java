/*
 * Moves data over a client socket in stream mode. sendFile and receiveFile copy bytes in 1024-byte
 * chunks through the stream the Representation supplies for the socket, and receiveResult parses
 * one Result from the raw input. receiveNRTminiSeedRecord reads a continuous stream of miniSEED
 * records, using a per-call Buffer to carry bytes that belong to the next record. Each record not
 * already held under its station and sequence number is stored in LissBufferManager and queued on
 * Server's database write thread.
 */
package cn.gd.seismology.liss.server;

import cn.gd.seismology.liss.message.Result;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class StreamTransmissionHandler implements TransmissionHandler {
  public static final String cvsid="$Id: StreamTransmissionHandler.java,v 1.6 2003/08/06 03:31:10 builder Exp $";

  private static final int BUFSIZ=1024;

  /**
   * Copies until read returns 0 or -1, then closes the Representation's output stream; in is left
   * for the caller to close.
   */
  public void sendFile(InputStream in, Socket s, Representation representation) throws IOException {
      OutputStream out = representation.getOutputStream(s);
      byte [] buf = new byte[BUFSIZ];
      int nread;
      while((nread=in.read(buf))>0)
      {
          out.write(buf, 0, nread);
      }

      out.close();
  }

  /**
   * Closing a socket's input stream also closes the socket, so no more can be exchanged on s
   * afterwards.
   */
  public Result receiveResult(Socket s) throws IOException {
      InputStream in = s.getInputStream();
      Result res=Result.buildResult(in);
      in.close();
    return res;
  }

  public void receiveFile(Socket s, OutputStream out, Representation representation) throws IOException {
      InputStream in = representation.getInputStream(s);
      byte [] buf = new byte[BUFSIZ];
      int numRead;
      while((numRead=in.read(buf,0,BUFSIZ))>0)
        out.write(buf,0,numRead);
      in.close();
    }

    public void receiveNRTminiSeedRecord(Socket s, Representation representation) throws IOException, CommandException
    {
        BufferedInputStream mseedIS=new BufferedInputStream(s.getInputStream());

        // A fresh Buffer per call keeps read-ahead bytes from mixing between connections.
        Buffer buffer=new Buffer();
        try
        {
            GenericMiniSeedRecord gmsr;
            for(;;)
            {
                // Loops until end of stream yields null; a record whose station and sequence
                // number are already buffered is dropped silently.
                gmsr=getMiniSeedData(mseedIS,buffer);
                    if(gmsr==null) break;
                    String stnCode=gmsr.getStation();
		    String seq = gmsr.getSequenceNumber();
                    GenericMiniSeedRecord gmsr1=LissBufferManager.getMiniSeedRecord(stnCode, seq);
                    if(gmsr1==null)
                    {   
			LissBufferManager.insertMiniSeedRecord(gmsr);
                        // storing is handed to the db write thread
                        Server.getAddWFThread().add(gmsr);
                    }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // Any failure, including an invalid record length, becomes CommandException 553 after
            // the trace is printed.
            throw new CommandException(553, "unexpected Exception");
        }
    }

    /**
     * Returns one record per call, or null at end of stream even when a partial record is still
     * buffered.
     */
    GenericMiniSeedRecord getMiniSeedData(BufferedInputStream mseedIS,Buffer buffer)
        throws SocketException, Exception
    {
        // read buffer
        int blkSize=512;
        int recLen=blkSize;
        int realRecSize=0;
        GenericMiniSeedRecord gmsr=null;

        //fill up 1 block size of data
        while(buffer.trIdx < blkSize)
        {
            realRecSize=mseedIS.read(buffer.buf, buffer.trIdx,blkSize);
            if(realRecSize==-1) return null;
            buffer.trIdx+=realRecSize;
        }

        // check timeseries record size
        recLen=GenericMiniSeedRecord.getRecordLength(buffer.buf);
        // The whole record must fit in the 8192-byte buffer, so longer or non-positive lengths are
        // rejected.
        if(recLen<=0 || recLen>buffer.buf.length)
            throw new IOException("invalid record length: "+recLen);

        // read real timeseriesrecord to buffer's head;
        while(buffer.trIdx< recLen)
        {
            // Reads at most 512 bytes at a time and never past the buffer's end; a 4096-byte
            // record with 512 already buffered needs at least seven more reads.
            realRecSize=mseedIS.read(buffer.buf, buffer.trIdx,
                Math.min(blkSize, buffer.buf.length-buffer.trIdx));
            if(realRecSize==-1) return null;
            buffer.trIdx+=realRecSize;
        }

        gmsr=GenericMiniSeedRecord.buildMiniSeedRecord(buffer.buf);

        // save remainder data to head of buffer
        buffer.trIdx-=recLen;

        // E.g. 600 bytes buffered for a 512-byte record leaves trIdx at 88, and those 88 bytes
        // move to the front to start the next record.
        System.arraycopy(buffer.buf,recLen,buffer.buf,0,buffer.trIdx);
        return gmsr;
    }

    /**
     * buf holds the current record plus any read-ahead, and trIdx counts the valid bytes from
     * index 0.
     */
    class Buffer
    {
        public byte [] buf=new byte[8192];
        public int trIdx=0;
    }
}
