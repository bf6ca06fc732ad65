/*
 * Runs the data-connection side of a command server that moves seismic miniSEED records, result
 * messages and files. Each transfer method gets one data socket, either by accepting on a listener
 * opened by enterPassiveMode or enterRTPassiveMode, or by connecting out to the host and port
 * given by setDataPort or setRTDataPort. It then sends a 150 reply through the ServerPI, moves the
 * data, and for one-shot transfers sends 226 and closes the socket in finally. The real-time
 * stream and message methods instead hand the socket to a new thread in the Server's DTP group and
 * keep that stream object so later commands can extend or stop it. Buffered records are read from
 * LissBufferManager by station and index or sequence number, and received results go to MsgManager
 * and, for location messages, into the GShare database.
 */
package cn.gd.seismology.liss.server;

import cn.gd.convert.DateToString;
import cn.gd.io.Logger;
import cn.gd.seismology.config.XmlLocation;
import cn.gd.seismology.liss.message.Result;
import cn.gd.seismology.liss.server.db.GShareDataModule;

import edu.iris.miniseedutils.steim.ChannelMask;
import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.timeutils.TimeStamp;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Holds the data-channel state for the ServerPI passed to the constructor: the active or passive
 * settings for the ordinary and real-time channels, the current handlers, and the running stream
 * objects.
 */
public class ServerDTP {
  public static final String cvsid = "$Id: ServerDTP.java,v 1.32.2.2 2005/04/15 00:12:49 devuser Exp $";
  // server PI instance
  private ServerPI serverPI;

  /**
   * This one host serves both channels, so whichever of setDataPort and setRTDataPort ran last
   * decides where active-mode connections go for both.
   */
  private String dataHost;
  /**
   * Used as the target port for active-mode connects; enterPassiveMode overwrites it with the
   * listener's local port, and setDataPort replaces it.
   */
  private int dataPort = 4010;
  private int rtDataPort = 4020;

  /**
   * True after enterRTPassiveMode and false after setRTDataPort; in passive mode the real-time
   * methods accept on rtDataServerSocket instead of connecting out.
   */
  private boolean bRTPassiveMode = false;
  private ServerSocket rtDataServerSocket = null;

  /**
   * True after enterPassiveMode and false after setDataPort; it decides, for every one-shot
   * transfer, whether to accept on dataServerSocket or connect to dataHost:dataPort.
   */
  private boolean bPassiveMode = false;
  private ServerSocket dataServerSocket = null;

  /**
   * Stream objects are kept after their threads start so addDataTransport, abortDataTransport,
   * abortMsgTransport and sendBufferUsingRT can reach the running stream; a new stream command
   * stops the old one before replacing it.
   */
  private ReceiveMiniSeedStream receiveMiniSeedStream = null;
  private SendMiniSeedStream sendMiniSeedStream = null;
  private SendMsgStream sendMsgStream = null;

  /* current handlers */
  private TransmissionHandler transmissionHandler = TransmissionHandlerFactory.
      getHandler('S');
  /**
   * Most transfer methods overwrite this field with 'A' for text lines or 'I' for raw bytes, so a
   * value from setType lasts only until the next transfer. The transmissionHandler above is chosen
   * by setMode and passed only to receiveMiniSeedRecord, receiveFile and sendFile.
   */
  private Representation representation = RepresentationFactory.getRepresentation(
      'I');

  public ServerDTP(ServerPI serverPI) {
    this.serverPI = serverPI;
  }

  //////////// DTP Property Accessor /////////////////////////////////////////////

  public void setMode(char mode) {
    // Takes effect on the next receiveMiniSeedRecord, receiveFile or sendFile call.
    transmissionHandler = TransmissionHandlerFactory.getHandler(mode);
  }

  public void setType(char type) {
    representation = RepresentationFactory.getRepresentation(type);
  }

  /**
   * Switches the ordinary channel back to active mode; a listener left open by an earlier
   * enterPassiveMode is not closed here.
   */
  public void setDataPort(String host, int port) {
    this.dataHost = host;
    this.dataPort = port;
    this.bPassiveMode = false;
  }

  public void setRTDataPort(String host, int rtPort) {
    this.dataHost = host;
    this.rtDataPort = rtPort;
    this.bRTPassiveMode = false;
  }

  /**
   * Opens a fresh listener for the real-time channel and returns its address in PASV form: the
   * local address with dots replaced by commas, then the port as high byte and low byte. Any
   * IOException becomes a 552 CommandException.
   */
  public String enterRTPassiveMode() throws CommandException {
    this.bRTPassiveMode = true;

    StringBuffer host_port = new StringBuffer();
    try {
      // Closing the previous listener first frees its port, so at most one real-time listener is
      // pending per session.
      if (rtDataServerSocket != null) {
        rtDataServerSocket.close();
      }

      // Port 0 lets the operating system choose a free port, and a backlog of 1 allows a single
      // pending connection.
      rtDataServerSocket = new ServerSocket(0, 1);
      // accept waits at most 60 seconds; after that it throws SocketTimeoutException, an
      // IOException, which each transfer method maps to its own error reply.
      rtDataServerSocket.setSoTimeout(60000);
      rtDataPort = rtDataServerSocket.getLocalPort();

      String host = serverPI.getLocalHostAddress();
      host_port.append(host.replace('.', ','));
      host_port.append(',');
      // Port split example: 50000 / 256 = 195 and 50000 % 256 = 80, so the reply ends in
      // ",195,80", and the client rebuilds 195 * 256 + 80 = 50000.
      host_port.append(rtDataPort / 256);
      host_port.append(',');
      host_port.append(rtDataPort % 256);
    }
    catch (IOException ioEx) {
      throw new CommandException(552,
                                 "Requested action aborted, Unexpected Exception");
    }
    return host_port.toString();
  }

  /**
   * Same steps as enterRTPassiveMode for the ordinary data channel; the two listeners, ports and
   * flags are separate, so one can be passive while the other is active.
   */
  public String enterPassiveMode() throws CommandException {
    this.bPassiveMode = true;

    StringBuffer host_port = new StringBuffer();
    try {
      if (dataServerSocket != null) {
        dataServerSocket.close();
      }

      dataServerSocket = new ServerSocket(0, 1);
      dataServerSocket.setSoTimeout(60000);
      dataPort = dataServerSocket.getLocalPort();

      String host = serverPI.getLocalHostAddress();
      host_port.append(host.replace('.', ','));
      host_port.append(',');
      host_port.append(dataPort / 256);
      host_port.append(',');
      host_port.append(dataPort % 256);
    }
    catch (IOException ioEx) {
      throw new CommandException(552,
                                 "Requested action aborted, Unexpected Exception");
    }
    return host_port.toString();
  }

  /**
   * Send StationCode List in Buffer
   * @return int
   * @throws CommandException
   */
  public int sendStationCodeList() throws CommandException {
    // Writes every station code from LissBufferManager on its own line over an 'A' connection; the
    // codes are fetched before the data connection is opened.
    String msgID = "(Send Stn List)";
    int reply = 0;
    Socket dataSocket = null;
    PrintWriter writer = null;
    try {
      String[] stationCode = LissBufferManager.getAllStationCode();
      //"get StnList"
      if (bPassiveMode) { //if in passive mode
        // The listener is closed right after its one accept, so each passive-mode transfer needs
        // its own enterPassiveMode call first.
        dataSocket = dataServerSocket.accept();
        dataServerSocket.close();
      }
      else { //if in positive mode
        dataSocket = new Socket(dataHost, dataPort);
      }
      // With SO_LINGER on for 5 seconds, close blocks up to that long to deliver unsent data
      // instead of returning at once.
      dataSocket.setSoLinger(true, 5); // set time-outs
      representation = RepresentationFactory.getRepresentation('A');
      writer = new PrintWriter(representation.getOutputStream(dataSocket));
      // The 150 reply goes out on the command channel once the data socket exists and before any
      // data, and 226 follows after the last line.
      serverPI.reply(150, serverPI.getDetailHeader() + "Opening " +
                     representation.getName() + " mode data connection.");

      for (int i = 0; i < stationCode.length; i++) {
        writer.print(stationCode[i]);
        writer.print("\n");
        writer.flush();
      }
      reply = serverPI.reply(226, serverPI.getDetailHeader() +
                             " Transfer complete." + msgID);
    }
    catch (ConnectException e) {
      // ConnectException is caught before the general handler because it is a subclass; only
      // refused outbound connects give 425, while accept timeouts and other errors give 552.
      throw new CommandException(425,
                                 serverPI.getDetailHeader() +
                                 " Can't open data connection." + msgID);
    }
    catch (Exception e) {
      throw new CommandException(552,
                                 serverPI.getDetailHeader() +
                                 " unexpected Exception" + msgID);
    }
    finally {
      // Runs on success and failure; close errors are swallowed so they cannot replace the reply
      // code or CommandException already chosen.
      try {
        if (writer != null) {
          writer.close();
        }
        if (dataSocket != null) {
          dataSocket.close();
        }
      }
      catch (IOException e) {}
    }
    return reply;
  }

  /**
   * Send Buffer missed SeqNumber content
   * @param stationCode String
   * @throws CommandException
   * @return int
   */
  public int sendLostBufferInfo(String stationCode) throws CommandException {
   // Lists sequence numbers that have no record in the station's buffer. getSize returns -1 for an
   // unknown station (550) and 0 for an empty buffer (455); both are checked before any connection
   // is made, so a passive listener stays open for the next command.
   String msgID = "(GETL)";
   int size = LissBufferManager.getSize(stationCode);
   if (size == -1) { //if there are no buffer for the station
     throw new CommandException(550,
         serverPI.getDetailHeader() + " Buffer for " + stationCode +
         " not Found" + msgID);
   }
    if (size == 0) {
      throw new CommandException(455,
          serverPI.getDetailHeader() + " Buffer for " + stationCode +
          " is empty" + msgID);
    }
    Socket dataSocket = null;
    PrintWriter writer = null;
    int reply = 0;
    try {
      if (bPassiveMode) { //if in passive mode
        dataSocket = dataServerSocket.accept();
        dataServerSocket.close();
      }
      else { //if in positive mode
        dataSocket = new Socket(dataHost, dataPort);
      }
      dataSocket.setSoLinger(true, 5); // set time-outs
      representation = RepresentationFactory.getRepresentation('A');
      writer = new PrintWriter(representation.getOutputStream(dataSocket));
      serverPI.reply(150, serverPI.getDetailHeader() + " Opening " +
                     representation.getName() + " mode data connection." + msgID);
      // The record at index size - 1 gives the starting upper bound; if its sequence number does
      // not parse as an integer, seqNum stays 0.
      GenericMiniSeedRecord gmsr = LissBufferManager.getMiniSeedRecord(
          stationCode, size - 1);
       int seqNum = 0;
       String seqStr = null;
       try {
         seqNum = Integer.parseInt(gmsr.getSequenceNumber());
       }
       catch (NumberFormatException nfEx) {}
       // Six-digit zero padding gives the same string form used for lookups by sequence number,
       // e.g. 42 becomes "000042".
       DecimalFormat fmt = new DecimalFormat("000000");
       //<TODO> To resolve Sequence Number Overleaping
       //check the SeqNumber Continual via buffer itself
       int minSeqNum = 0;
       // Walks indexes from the second-newest down to size / 64, leaving the lowest 1/64 of the
       // indexes unchecked. Example: size 128 checks indexes 126 down to 2; size 1 runs no
       // iterations.
       for (int i = size - 2; i >= size / 64; i--) {
         gmsr = LissBufferManager.getMiniSeedRecord(stationCode, i);
         // A null entry is skipped without updating seqNum, so the next gap is measured from the
         // last non-null record.
         if (gmsr == null) { //Since buffer might be Fake!, there might return NULL
           continue;
         }
         try {
           // If the sequence number does not parse, minSeqNum keeps its previous value.
           minSeqNum = Integer.parseInt(gmsr.getSequenceNumber());
         }
         catch (NumberFormatException nfEx) {}
         // Counts down from seqNum - 1 to minSeqNum + 1 modulo 1000000, so 000000 wraps to 999999.
         // Example: seqNum 105 and minSeqNum 100 probe 104, 103, 102 and 101; seqNum 2 and
         // minSeqNum 999998 probe 1, 0 and 999999. Each probe with no record is written as one
         // line.
         for (int j = (seqNum - 1 + 1000000) % 1000000; j > minSeqNum; j = (j - 1 + 1000000) % 1000000) {
           seqStr = fmt.format(j);
           gmsr = LissBufferManager.getMiniSeedRecord(stationCode, seqStr);
           if (gmsr == null) {
             writer.print(seqStr + "\n");
             writer.flush();
           }
         }
         // The older record becomes the upper bound of the next gap, so adjacent gaps share their
         // endpoints and no number is probed twice.
         seqNum = minSeqNum;
       }
       reply = serverPI.reply(226,
           serverPI.getDetailHeader() + " Transfer complete." + msgID);
     }
     catch (ConnectException e) {
       throw new CommandException(425,
           serverPI.getDetailHeader() + " Can't open data connection." + msgID);
     }
     catch (Exception e) {
       // Any other failure is printed to stderr with the logger header and a stack trace, then
       // reported as 550.
       System.err.println(serverPI.getLoggerHeader() + ":");
       e.printStackTrace();
       throw new CommandException(550,
           serverPI.getDetailHeader() + " unexception" + msgID);
     }finally {
       try {
         if (writer != null) {
           writer.close();
         }
         if (dataSocket != null) {
           dataSocket.close();
         }
       }
       catch (IOException e) {}
     }
    return reply;
  }

  /**
   * Send BufferInfo of every Buffer of the Station
   * @param stationCode String
   * @throws CommandException
   * @return int
   */
  public int sendBufferInfo(String stationCode) throws CommandException {
    // Writes one tab-separated line per non-null record, in index order 0 to size - 1: sequence
    // number, channel, start time, sample count and sample rate. Only an unknown station (-1) is
    // rejected; an empty buffer still opens the connection, writes nothing and replies 226.
    String msgID = "(GETI)";
    int size = LissBufferManager.getSize(stationCode);
    if (size == -1) { //if there are no buffer for the station
      throw new CommandException(550,
                                 serverPI.getDetailHeader() + " Buffer for " +
                                 stationCode
                                 + " not Found" + msgID);
    }
    Socket dataSocket = null;
    PrintWriter writer = null;
    int reply = 0;
    try {
      if (bPassiveMode) { //if in passive mode
        dataSocket = dataServerSocket.accept();
        dataServerSocket.close();
      }
      else { //if in positive mode
        dataSocket = new Socket(dataHost, dataPort);
      }
      dataSocket.setSoLinger(true, 5); // set time-outs
      representation = RepresentationFactory.getRepresentation('A');
      writer = new PrintWriter(representation.getOutputStream(dataSocket));
      serverPI.reply(150, serverPI.getDetailHeader() + " Opening " +
                     representation.getName() + " mode data connection." + msgID);
      //write one info line per record into data stream

      GenericMiniSeedRecord gmsr = null;

      for (int i = 0; i < size; i++) {
        gmsr = LissBufferManager.getMiniSeedRecord(stationCode, i);
        if (gmsr != null) { //Since buffer might be Fake!, there might return NULL
          writer.print(gmsr.getSequenceNumber() + "\t");
          writer.print(gmsr.getChannel() + "\t");
          writer.print(gmsr.getStartTime().toString() + "\t");
          writer.print(gmsr.getNumSamples() + "\t");
          writer.print(gmsr.getSampleRate());

          writer.print("\n");
          writer.flush();
        }
      }
      reply = serverPI.reply(226,
                             serverPI.getDetailHeader() + " Transfer complete." +
                             msgID);
    }
    catch (ConnectException e) {
      throw new CommandException(425,
                                 serverPI.getDetailHeader() +
                                 " Can't open data connection." + msgID);
    }
    catch (Exception e) {
      System.err.println(serverPI.getLoggerHeader() + ":");
      e.printStackTrace();
      throw new CommandException(550,
                                 serverPI.getDetailHeader() + " unexception" +
                                 msgID);
    }finally {
      try {
        if (writer != null) {
          writer.close();
        }
        if (dataSocket != null) {
          dataSocket.close();
        }
      }
      catch (IOException e) {}
    }
    return reply;
  }

  /**
   * Send BufferInfo of newest or oldest Buffer of the Each Station
   * @param stns String[]
   * @param bNew boolean		true if send newest Buffer
   * @throws CommandException
   * @return int
   */
  public int sendBufferInfo(String[] stns, boolean bNew) throws CommandException {
    // Writes one line per requested station, "STN:seq" for its newest or oldest record, or "STN:"
    // when that record is null.
    String msgID = "(GETN)";
    Socket dataSocket = null;
    PrintWriter writer = null;
    int reply = 0;
    try {
      if (bPassiveMode) { //if in passive mode
        dataSocket = dataServerSocket.accept();
        dataServerSocket.close();
      }
      else { //if in positive mode
        dataSocket = new Socket(dataHost, dataPort);
      }
      dataSocket.setSoLinger(true, 5); // set time-outs
      representation = RepresentationFactory.getRepresentation('A');
      writer = new PrintWriter(representation.getOutputStream(dataSocket));
      serverPI.reply(150, serverPI.getDetailHeader() + " Opening " +
                     representation.getName() + " mode data connection." + msgID);
      //write Sequence Number into data stream
      GenericMiniSeedRecord gmsr = null;
      for (int i = 0; i < stns.length; i++) { //write buffer info
        int size = LissBufferManager.getSize(stns[i]);
        // An unknown station ends the transfer after the 150 reply, with lines for earlier
        // stations already written.
        if (size == -1) { //if there are no buffer for the station
          throw new CommandException(550,
                                     serverPI.getDetailHeader() + " Buffer for " +
                                     stns[i] + " not Found" + msgID);
        }
        // bNew selects the newest record, otherwise the oldest.
        if (bNew) { //if get newest buffer
          gmsr = LissBufferManager.getNewest(stns[i]);
        }
        else {
          gmsr = LissBufferManager.getOldest(stns[i]);
        }
        if (gmsr != null) { //Since buffer might be Fake!, there might return NULL
          writer.print(stns[i] + ":" + gmsr.getSequenceNumber());
        }
        else {
          writer.print(stns[i] + ":");
        }
        writer.print("\n");
        writer.flush();
      }
      reply = serverPI.reply(226,
                             serverPI.getDetailHeader() + " Transfer complete." +
                             msgID);
    }
    catch (ConnectException e) {
      throw new CommandException(425,
                                 serverPI.getDetailHeader() +
                                 " Can't open data connection." + msgID);
    }
    catch (Exception e) {
      System.err.println(serverPI.getLoggerHeader() + ":");
      e.printStackTrace();
      throw new CommandException(550,
                                 serverPI.getDetailHeader() + " unexception" +
                                 msgID);
    }finally {
      try {
        if (writer != null) {
          writer.close();
        }
        if (dataSocket != null) {
          dataSocket.close();
        }
      }
      catch (IOException e) {}
    }
    return reply;
  }

  /**
   * Send the Station Buffer beginning for startTime in second second
   * @param stns String[]		set stations
   * @param startTime TimeStamp	startTime
   * @param second int		second
   * @param bRTsend boolean	if or not send via RT
   * @throws CommandException
   * @return int
   */
  public int sendBuffer(String[] stns, TimeStamp startTime, int second,
                        boolean bRTsend) throws CommandException {
    // Only stns[0] is read. The start sequence number comes from getSeqNumber for startTime; a
    // null result gives 455 before any connection. With bRTsend the request is handed to
    // sendBufferUsingRT and no data connection is opened.
    String msgID = "(GETB NRT)";
    if (bRTsend) {
      return sendBufferUsingRT(stns, startTime, second);
    }
    int reply = 0;
    Socket dataSocket = null;
    OutputStream writer = null;
    try {
      String seqNumber = LissBufferManager.getSeqNumber(stns[0], startTime);

      if (seqNumber == null) {
        throw new CommandException(455,
                                   serverPI.getDetailHeader() +
                                   " your request buffer " +
                                   stns[0] + " is empty." + msgID);
      }

      if (bPassiveMode) { //if in passive mode
        dataSocket = dataServerSocket.accept();
        dataServerSocket.close();
      }
      else { //if in positive mode
        dataSocket = new Socket(dataHost, dataPort);
      }

      dataSocket.setSoLinger(true, 5); // set time-outs
      representation = RepresentationFactory.getRepresentation('I');
      writer = representation.getOutputStream(dataSocket);
      serverPI.reply(150, serverPI.getDetailHeader() + " Opening " +
                     representation.getName() + " mode data connection." + msgID);

      //write the records into data stream
      GenericMiniSeedRecord gmsr = null;
      // gmsr0 marks the start of the time window, and the newest record's sequence number marks
      // where the walk stops.
      GenericMiniSeedRecord gmsr0 = LissBufferManager.getMiniSeedRecord(stns[0],
          seqNumber);
      GenericMiniSeedRecord gmsr1 = LissBufferManager.getNewest(stns[0]);
      String seqNumber1 = gmsr1.getSequenceNumber();

      // Advances by getNextSeqNumber until a record starts more than second * 1000 after gmsr0's
      // start time, or until the newest sequence number has been handled. Example: second = 30
      // sends records until one starts 30000 or more units of getTime past the first; absent
      // sequence numbers are skipped but still advance the walk.
      while (true) {
        gmsr = LissBufferManager.getMiniSeedRecord(stns[0], seqNumber);
        if (gmsr != null) { //Since buffer might be Fake!, there might return NULL
          if (gmsr.getStartTime().getTime() >
              second * 1000 + gmsr0.getStartTime().getTime()) {
            break;
          }
          // Raw record bytes go out over the 'I' stream and are flushed per record, so the client
          // gets each record as it is read.
          writer.write(gmsr.getBytes());
          writer.flush();
        }
        if (seqNumber.equals(seqNumber1)) {
          break;
        }
        seqNumber = GenericMiniSeedRecord.getNextSeqNumber(seqNumber);
      }
      reply = serverPI.reply(226,
                             serverPI.getDetailHeader() + " Transfer complete." +
                             msgID);
      // Returning inside try still runs finally, which closes the writer and socket.
      return reply;
    }
    catch (ConnectException e) {
      throw new CommandException(425,
                                 serverPI.getDetailHeader() +
                                 " Can't open data connection." + msgID);
    }
    catch (IOException ioEx) {
      // Here only ConnectException (425) and other IOException (552) are mapped; other exception
      // types are not caught by this method.
      System.err.println(serverPI.getLoggerHeader() + ":");
      ioEx.printStackTrace();
      throw new CommandException(552,
                                 serverPI.getDetailHeader() +
                                 " unexpected Exception" + msgID);
    }finally {
      try {
        if (writer != null) {
          writer.close();
        }
        if (dataSocket != null) {
          dataSocket.close();
        }
      }
      catch (IOException e) {}
    }
  }

  /**
   * Send the requested Buffer using Real time stream
   * @param stns String[]
   * @param startTime TimeStamp
   * @param second int
   * @throws CommandException
   * @return int
   */
  private int sendBufferUsingRT(String[] stns, TimeStamp startTime, int second) throws
      CommandException {
    // Queues the same time window as sendBuffer onto the running real-time send stream rather than
    // a new connection, so sendRealTimeMiniSeedStream must have started that stream first, else
    // 456. The reply is 200 because no separate transfer is opened or completed.
    String msgID = "(GETB RT)";
    int reply = 0;
    if (sendMiniSeedStream == null) {
      throw new CommandException(456,
                                 serverPI.getDetailHeader() +
                                 " RT stream socket has not open yet." + msgID);

    }
    String seqNumber = LissBufferManager.getSeqNumber(stns[0], startTime);
    if (seqNumber == null) {
      throw new CommandException(455,
          serverPI.getDetailHeader() + " your request buffer " + stns[0] +
          " is empty." + msgID);
    }
    //queue the records on the RT stream
    GenericMiniSeedRecord gmsr = null;
    GenericMiniSeedRecord gmsr0 = LissBufferManager.getMiniSeedRecord(stns[0],
        seqNumber);
    GenericMiniSeedRecord gmsr1 = LissBufferManager.getNewest(stns[0]);
    String seqNumber1 = gmsr1.getSequenceNumber();

    while (true) {
      gmsr = LissBufferManager.getMiniSeedRecord(stns[0], seqNumber);
      if (gmsr != null) { //Since buffer might be Fake!, there might return NULL

        if (gmsr.getStartTime().getTime() >
            second * 1000 + gmsr0.getStartTime().getTime()) {
          break;
        }
        // Records are handed to the stream thread's queue; sending happens later on that thread's
        // socket.
        sendMiniSeedStream.addOneMiniSeedRecord(gmsr);
      }
      if (seqNumber.equals(seqNumber1)) {
        break;
      }
      seqNumber = GenericMiniSeedRecord.getNextSeqNumber(seqNumber);
    }
    reply = serverPI.reply(200,
                           serverPI.getDetailHeader() +
                           " You requested buffer was send to" +
                           " RT stream port" + msgID);
    return reply;
  }

  /**
   * Receive One MiniSeedRecord from other Server Only
   * @throws CommandException
   * @return int
   */
  public int receiveMiniSeedRecord() throws CommandException {
    // Receives a miniSEED record from a peer server, leaving the reading to the current
    // transmissionHandler.
    String msgID = "(SETM)";
    int reply = 0;
    Socket dataSocket = null;
    try {
      if (bPassiveMode) { //if in passive mode
        dataSocket = dataServerSocket.accept();
        dataServerSocket.close();
      }
      else { //if in positive mode
        dataSocket = new Socket(dataHost, dataPort);
      }
      // A 60-second read timeout makes a stalled peer raise SocketTimeoutException, which the
      // IOException handler reports as 550.
      dataSocket.setSoTimeout(60 * 1000);

      representation = RepresentationFactory.getRepresentation('I');
      serverPI.reply(150, serverPI.getDetailHeader() + " Opening " +
                     representation.getName() + " mode data connection." + msgID);
      transmissionHandler.receiveNRTminiSeedRecord(dataSocket, representation);
      reply = serverPI.reply(226,
                             serverPI.getDetailHeader() + " Transfer complete." +
                             msgID);
    }
    catch (ConnectException e) {
      throw new CommandException(425,
                                 serverPI.getDetailHeader() +
                                 " Can't open data connection." + msgID);
    }
    catch (IOException e) {
      throw new CommandException(550,
                                 serverPI.getDetailHeader() +
                                 " Can't receive data because IOException." +
                                 msgID);
    }finally {
      try {
        if (dataSocket != null) {
          dataSocket.close();
        }
      }
      catch (IOException e) {}
    }
    return reply;
  }

  /**
   * Send MiniSeed Buffer content by MiniSeed Records' Sequence Number
   * One MiniSeed Record a time
   * @param stnCode String[]	The Station Codes
   * @param bufferID String[]	The Buffer IDs
   * @throws CommandException
   * @return int
   */
  public int sendOneMiniSeedRecord(String[] stnCode, String[] bufferID) throws
      CommandException {
    // stnCode and bufferID are parallel arrays: record i is looked up with stnCode[i] and
    // bufferID[i], so bufferID must be at least as long as stnCode. Unknown pairs are skipped, and
    // the found records are written back to back.
    String msgID = "(GETM)";

    int reply = 0;
    Socket dataSocket = null;
    OutputStream writer = null;
    GenericMiniSeedRecord gmsr = null;
    byte[] seedRecord = null;

    try {
      if (bPassiveMode) { //if in passive mode
        dataSocket = dataServerSocket.accept();
        dataServerSocket.close();
      }
      else { //if in positive mode
        dataSocket = new Socket(dataHost, dataPort);
      }
      dataSocket.setSoLinger(true, 5); // set time-outs
      representation = RepresentationFactory.getRepresentation('I');
      writer = representation.getOutputStream(dataSocket);
      serverPI.reply(150, serverPI.getDetailHeader() + " Opening " +
                     representation.getName() + " mode data connection." + msgID);

      for (int i = 0; i < stnCode.length; i++) { //send out buffer
        gmsr = LissBufferManager.getMiniSeedRecord(stnCode[i], bufferID[i]);
        if (gmsr != null) { //Since buffer might be Fake!, there might return NULL
          seedRecord = gmsr.getBytes();
          writer.write(seedRecord);
        }
      }
      // A single flush after the loop sends every record together before the 226 reply.
      writer.flush();
      reply = serverPI.reply(226,
                             serverPI.getDetailHeader() + " Transfer complete." +
                             msgID);
    }
    catch (ConnectException e) {
      throw new CommandException(425,
                                 serverPI.getDetailHeader() +
                                 " Can't open data connection." + msgID);
    }
    catch (IOException ioEx) {
      System.err.println(serverPI.getLoggerHeader() + ":");
      ioEx.printStackTrace();
      throw new CommandException(552,
                                 serverPI.getDetailHeader() +
                                 " unexpected Exception" + msgID);
    }finally {
      try {
        if (writer != null) {
          writer.close();
        }
        if (dataSocket != null) {
          dataSocket.close();
        }
      }
      catch (IOException e) {}
    }
    return reply;
  }

  /**
   * Adds the stations to whichever real-time streams are running: the upload set of the receiving
   * stream and, with the channel mask, the download set of the sending stream. A stream that was
   * never started is skipped.
   */
  public void addDataTransport(String[] stnCodes, ChannelMask cm) {
    if (receiveMiniSeedStream != null) {
      for (int i = 0; i < stnCodes.length; i++) {
        receiveMiniSeedStream.addUploadStation(stnCodes[i]);
      }
    }
    if (sendMiniSeedStream != null) {
      for (int i = 0; i < stnCodes.length; i++) {
        sendMiniSeedStream.addDownloadStation(stnCodes[i], cm);
      }
    }
  }

  /**
   * Each permission check runs before that stream's stations are removed, so a check that throws
   * leaves that stream's set unchanged; a failure on the receive side stops before the send side
   * is touched.
   */
  public void abortDataTransport(String[] stnCodes) throws CommandException {
    if (receiveMiniSeedStream != null) {
      serverPI.checkCanUpload(stnCodes);
      for (int i = 0; i < stnCodes.length; i++) {
        receiveMiniSeedStream.removeUploadStation(stnCodes[i]);
      }
    }
    if (sendMiniSeedStream != null) {
      serverPI.checkCanDownload(stnCodes);
      for (int i = 0; i < stnCodes.length; i++) {
        sendMiniSeedStream.removeDownloadStation(stnCodes[i]);
      }
    }
  }

  /**
   * Stops both real-time streams; the real-time listener is closed only in real-time passive mode,
   * and close errors are printed rather than thrown.
   */
  public void abortDataTransport() {
    if (receiveMiniSeedStream != null) {
      receiveMiniSeedStream.stop();
    }
    if (sendMiniSeedStream != null) {
      sendMiniSeedStream.stop();
    }
    if (bRTPassiveMode && rtDataServerSocket != null) {
      try {
        rtDataServerSocket.close();
      }
      catch (IOException ioEx) {
        System.err.println(serverPI.getLoggerHeader() + ":");
        ioEx.printStackTrace();
      }
    }
  }

  /**
   * Stops the message thread started by sendResult, if any.
   */
  public void abortMsgTransport() {
    if (sendMsgStream != null) {
      sendMsgStream.stop();
    }
  }

  /**
   * Opens the real-time channel and starts a thread that receives a miniSEED stream for the given
   * stations. It returns 0 without a 226 reply, because the transfer continues on that thread,
   * which then owns the socket.
   */
  public int receiveRealTimeMiniSeedStream(String[] stationCode) throws
      CommandException {
    String msgID = "(STOR)";

    int reply = 0;
    Socket dataSocket = null;

    try {
      if (bRTPassiveMode) { //if in passive mode
        dataSocket = rtDataServerSocket.accept();
        rtDataServerSocket.close();
      }
      else { //if in positive mode
        dataSocket = new Socket(dataHost, rtDataPort);
      }
      dataSocket.setSoTimeout(60 * 1000); // set time-outs

      representation = RepresentationFactory.getRepresentation('I');
      serverPI.reply(150, serverPI.getDetailHeader() + " Opening " +
                     representation.getName() + " mode data connection." + msgID);
      // The previous receiver is stopped before the new one replaces it, so one session never
      // keeps two receivers.
      if (receiveMiniSeedStream != null) {
        receiveMiniSeedStream.stop();
      }
      receiveMiniSeedStream = new ReceiveMiniSeedStream(serverPI, dataSocket,
          stationCode);
      // The thread joins the Server's DTP thread group and is named after the remote host and port
      // so it can be told apart from other sessions' streams.
      Thread receiveMiniSeedStreamThread = new Thread(Server.getDTPGroup(),
          receiveMiniSeedStream,
          "retrRTStream-" + serverPI.getRemoteHostName() + ":" +
          serverPI.getRemoteHostPort());
      receiveMiniSeedStreamThread.start();

      return reply;
    }
    catch (ConnectException e) {
      // No thread has taken the socket yet, so the error paths close it here.
      try {
        if (dataSocket != null) {
          dataSocket.close();
        }
      }
      catch (IOException ioEx) {}

      throw new CommandException(425,
                                 serverPI.getDetailHeader() +
                                 " Can't open data connection." + msgID);
    }
    catch (IOException e) {
      try {
        if (dataSocket != null) {
          dataSocket.close();
        }
      }
      catch (IOException IoEx) {}

      throw new CommandException(550,
                                 serverPI.getDetailHeader() + " Station NOT found" +
                                 msgID);
    }
  }

  /**
   * Send Real-Time MiniSeed Stream to the Client
   * With the Filler of Channel Mask
   * @param stationCode String[]
   * @param ids String[]
   * @param cm ChannelMask
   * @throws CommandException
   * @return int
   */
  public int sendRealTimeMiniSeedStream(String[] stationCode, String[] ids,
                                        ChannelMask cm) throws CommandException {
    // Opens the real-time channel and starts a thread that sends the stations' records to the
    // client, filtered by the channel mask and starting from the given ids. Like the receive side,
    // it returns 0 and leaves the socket to the thread.
    String msgID = "(RETR)";
    int reply = 0;
    Socket dataSocket = null;

    try {
      if (bRTPassiveMode) { //if in passive mode
        dataSocket = rtDataServerSocket.accept();
        rtDataServerSocket.close();
      }
      else { //if in positive mode
        dataSocket = new Socket(dataHost, rtDataPort);
      }
      dataSocket.setSoLinger(true, 5); // set time-outs

      // keep-alive is only available on newer runtimes
      if (canInvocationSetKeepAlive()) {
        // Keep-alive is turned on only when canInvocationSetKeepAlive accepts the runtime version
        // string.
        dataSocket.setKeepAlive(true);
      }

      representation = RepresentationFactory.getRepresentation('I');

      serverPI.reply(150, serverPI.getDetailHeader() + " Opening " +
                     representation.getName() + " mode data connection." + msgID);

      //stop the containing miniseed thread
      if (sendMiniSeedStream != null) {
        sendMiniSeedStream.stop();
      }

      // Server.sendStreamHistory maps each short user name to one Hashtable, created empty on
      // first use. The same table object is passed to every send stream started for that user
      // name, across sessions.
      String sname = serverPI.getLissUser().getShortUserName();
      Hashtable stn2id = (Hashtable) Server.sendStreamHistory.get(sname);
      if (stn2id == null) {
        Server.sendStreamHistory.put(sname, new Hashtable());
      }
      stn2id = (Hashtable) Server.sendStreamHistory.get(sname);

      sendMiniSeedStream = new SendMiniSeedStream(serverPI, dataSocket,
                                                  stationCode, ids, cm, stn2id);
      Thread sendMiniSeedStreamThread = new Thread(Server.getDTPGroup(),
          sendMiniSeedStream,
          "sendRTStream-" + serverPI.getRemoteHostName() + ":" +
          serverPI.getRemoteHostPort());
      sendMiniSeedStreamThread.start();

      return reply;
    }
    catch (ConnectException e) {
      try {
        if (dataSocket != null) {
          dataSocket.close();
        }
      }
      catch (IOException ioEx) {}

      // Unlike the other methods, this 425 message has no detail header.
      throw new CommandException(425,
                                 "Can't open data connection." + msgID);
    }
    catch (IOException e) {
      try {
        if (dataSocket != null) {
          dataSocket.close();
        }
      }
      catch (IOException ioEx) {}

      // Other IOExceptions are logged at debug level and reported as 553.
      Logger.log(Logger.LOG_DEBUG, "need detail: " + e);
      throw new CommandException(553,
                                 serverPI.getDetailHeader() +
                                 " abor current rt stream and pasv first. " +
                                 "need detail." + msgID);
    }
  }

  /**
   * Starts a thread that sends result messages of type rtype over an 'I' connection and returns 0,
   * leaving the socket to that thread.
   */
  public int sendResult(int rtype) throws CommandException {
    String msgID = "(RCVR)";
    int reply = 0;
    Socket dataSocket = null;

    try {
      if (bPassiveMode) { //if in passive mode
        dataSocket = dataServerSocket.accept();
        dataServerSocket.close();
      }
      else { //if in positive mode
        dataSocket = new Socket(dataHost, dataPort);
      }
      dataSocket.setSoLinger(true, 5); // set time-outs
      // Nagle's algorithm stays on and a 256-byte send buffer is requested; the operating system
      // may adjust that size, so the value actually applied is printed to stderr.
      dataSocket.setTcpNoDelay(false);
      dataSocket.setSendBufferSize(256);
      System.err.println("SendBufferSize= " + dataSocket.getSendBufferSize());
      representation = RepresentationFactory.getRepresentation('I');

      serverPI.reply(150, serverPI.getDetailHeader() + " Opening " +
                     representation.getName() + " mode data connection." + msgID);

      //stop the containing sendmsg thread
      if (sendMsgStream != null) {
        sendMsgStream.stop();
      }

      sendMsgStream = new SendMsgStream(serverPI, dataSocket, rtype);
      Thread sendMsgStreamThread = new Thread(Server.getDTPGroup(), sendMsgStream,
          "sendMsgStream-" + serverPI.getRemoteHostName() +
          ":" + serverPI.getRemoteHostPort());
      sendMsgStreamThread.start();

      return reply;
    }
    catch (ConnectException e) {
      throw new CommandException(425,
                                 serverPI.getDetailHeader() +
                                 " Can't open data connection." + msgID);
    }
    catch (IOException e) {
      throw new CommandException(550,
                                 serverPI.getDetailHeader() +
                                 " Can't receive data because IOException." +
                                 msgID);
    }
  }

  /**
   * Reads Result objects from the peer, passes each one to MsgManager after an upload permission
   * check, and stores location results in the database. The reply is sent only after the stream
   * ends and the socket is closed.
   */
  public int receiveResult(int type) throws CommandException {
    String msgID = "(SNDR)";
    int reply = 0;
    Socket dataSocket = null;
    InputStream in = null;
    boolean dbWrite = true;

    try {
      if (bPassiveMode) { //if in passive mode
        dataSocket = dataServerSocket.accept();
        dataServerSocket.close();
      }
      else { //if in positive mode
        dataSocket = new Socket(dataHost, dataPort);
      }
      // A 60-second read timeout ends the read loop with InterruptedIOException if the peer goes
      // silent.
      dataSocket.setSoTimeout(60000); // set time-outs (60 seconds)
      representation = RepresentationFactory.getRepresentation('I');
      serverPI.reply(150, serverPI.getDetailHeader() + " Opening " +
                     representation.getName() + " mode data connection." + msgID);

      in = dataSocket.getInputStream();
      // The loop has no normal exit; it ends with an EOFException when the peer closes, or with
      // any other exception. A null result is skipped and reading continues.
      while (true) {
        Result res = Result.buildResult(in);
        if (res != null) {
          //check if upload
          String networkID = res.getNetworkID();
          // A permission failure here propagates out and ends the transfer.
          serverPI.checkCanUploadNetworkResult(networkID);
          //把接收到的信息发送到MsgManager

          MsgManager.addResult(res);

          //对于地震定位结果写入数据库
          if ( (res.getType() & 0x10020) == 65568
              && Server.
              bGShare) { //MsgType.bgspacket/MsgType.earthquake
            //读XML
            XmlLocation xl = new XmlLocation();
            // Reached only when both bits of 0x10020 are set in the type (65568 equals 0x10020)
            // and Server.bGShare is true. The payload is then parsed as an XML location.
            ByteArrayInputStream baIn = new ByteArrayInputStream(res.getData());
            if (xl.parseLocation(baIn)) { //只对定位结果进行存储
              //写数据库
              String cata_id = res.getNetworkID() +
                  DateToString.getFullTime(res.getMsgTime());

              // cata_id, the network ID plus the full message time, identifies the database entry
              // and names the fallback file; an exception from the database module is printed and
              // counted as a failed write.
              boolean bSuccess = false;
              try {
                bSuccess = GShareDataModule.getDataModule().
                    add(xl, cata_id, res);
              }
              catch (Exception ex) {
                ex.printStackTrace();
              }
              // One failed write clears dbWrite for the whole transfer, which changes the final
              // reply text; the raw payload is kept in the log directory under cata_id.
              if (!bSuccess) {
                dbWrite = false;
                System.err.println(new Date() +
                                   ":\tWARNING Can't save xml location to DB!");
                MsgManager.sendLogInfo(4,
                                       "但用户 " + serverPI.getPILoggerHeader() +
                                       "的信息： " + cata_id +
                                       " 不能存入数据库,具体错误可在log中找到");
                // logFile throws IOException for a name that resolves outside the log directory,
                // which ends the loop and is reported as 550.
                FileOutputStream fos = new FileOutputStream(logFile(cata_id));
                fos.write(res.getData());
                fos.close();
              }
              else {
                MsgManager.sendLogInfo(5,
                                       "用户 " + serverPI.getPILoggerHeader() +
                                       "成功发送了信息： " + cata_id +
                                       " , 并且服务器已存储");
              }
            }
            else {
              // An unparsable location is not stored; its raw payload is saved under the message
              // time plus ".xml".
              System.err.println(new Date() +
                                 ":\tWARNING FAILT to PARSE xml file");
              MsgManager.sendLogInfo(4,
                                     "用户 " + serverPI.getPILoggerHeader() +
                                     "发送的定位结果不合法，具体错误可在log/server.log中找到");

              FileOutputStream fos = new FileOutputStream(logFile(
                  DateToString.getFullTime(res.getMsgTime()) + ".xml"));
              fos.write(res.getData());
              fos.close();
            }

          }
        }
      }
    }
    catch (ConnectException e) {
      throw new CommandException(425,
                                 serverPI.getDetailHeader() +
                                 " Can't open data connection." + msgID);
    }
    catch (EOFException eofEx) {}
    catch (InterruptedIOException ioEx) {
      // An EOFException falls through to the reply below as the normal end of the stream. A read
      // timeout is an InterruptedIOException and is caught here before the general IOException
      // handler.
      throw new CommandException(550,
                                 serverPI.getDetailHeader() +
                                 " Can't receive data because InterruptedIOException." +
                                 msgID);
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new CommandException(550,
                                 serverPI.getDetailHeader() +
                                 " Can't receive data because IOException." +
                                 msgID);
    }
    finally {
      try {
        if (in != null) {
          in.close();
        }
        if (dataSocket != null) {
          dataSocket.close();
        }
      }
      catch (IOException e) {}
    }
    // dbWrite is still true when no location result arrived or when every database write
    // succeeded.
    if (dbWrite) {
      reply = serverPI.reply(226,
                             serverPI.getDetailHeader() +
                             " Transfer AND dbsUcEss complete." + msgID);
    }
    else {
      reply = serverPI.reply(226,
                             serverPI.getDetailHeader() + " Transfer  complete." +
                             msgID);
    }
    return reply;
  }

  /**
   * Receives a file into path, refusing with 550 if it already exists. The file is created only
   * after the data connection is up, so a failed connect leaves no file behind.
   */
  public int receiveFile(String path) throws CommandException {
    int reply = 0;
    FileOutputStream fos = null;
    Socket dataSocket = null;
    try {
      File file = new File(path);

      // If file already exists, send message.
      if (file.exists()) {
        throw new CommandException(550, "File exists in that location.");
      }

      if (bPassiveMode) { // connect from client if in passive mode
        dataSocket = dataServerSocket.accept();
        dataServerSocket.close();
      }
      else { // connect to client if in positive mode
        dataSocket = new Socket(dataHost, dataPort);
      }
      // The 60-second read timeout turns a stalled upload into an IOException, reported as "Can't
      // write to file".
      dataSocket.setSoTimeout(60 * 1000); // set time-outs (60 seconds)
      fos = new FileOutputStream(file);
      representation = RepresentationFactory.getRepresentation('I');
      // Write file.
      serverPI.reply(150, "Opening " + representation.getName() +
                     " mode data connection.");
      transmissionHandler.receiveFile(dataSocket, fos, representation);
      reply = serverPI.reply(226, "Transfer complete.");
    }
    catch (ConnectException e) {
      throw new CommandException(425, "Can't open data connection.");
    }
    catch (IOException e) {
      throw new CommandException(550, "Can't write to file");
    }
    finally {
      try {
        if (fos != null) {
          fos.close();
        }
        if (dataSocket != null) {
          dataSocket.close();
        }
      }
      catch (IOException e) {}
    }
    return reply;
  }

  /**
   * Sends the file at path. It is checked and opened before the data connection, so a missing path
   * or a directory is rejected without connecting.
   */
  public int sendFile(String path) throws CommandException {
    int reply = 0;
    FileInputStream fis = null;
    Socket dataSocket = null;
    try {
      File file = new File(path);

      // File must exist and not be a directory.
      if (!file.isFile()) {
        throw new CommandException(550, "Not a plain file.");
      }

      fis = new FileInputStream(file);

      if (bPassiveMode) { // connect from client if in passive mode
        dataSocket = dataServerSocket.accept();
        dataServerSocket.close();
      }
      else { // connect to client if in positive mode
        dataSocket = new Socket(dataHost, dataPort);
      }
      dataSocket.setSoLinger(true, 5); // set time-outs
      representation = RepresentationFactory.getRepresentation('I');
      // Write file.
      serverPI.reply(150, "Opening " + representation.getName() +
                     " mode data connection.");
      transmissionHandler.sendFile(fis, dataSocket, representation);
      reply = serverPI.reply(226, "Transfer complete.");
    }
    catch (FileNotFoundException e) {
      Logger.log(Logger.LOG_DEBUG, "No such file: " + e);
      throw new CommandException(550, "No such file.");
    }
    catch (ConnectException e) {
      throw new CommandException(425, "Can't open data connection.");
    }
    catch (IOException e) {
      Logger.log(Logger.LOG_DEBUG, "Not a regular file: " + e);
      throw new CommandException(553, "Not a regular file.");
    }
    finally {
      try {
        if (fis != null) {
          fis.close();
        }
        if (dataSocket != null) {
          dataSocket.close();
        }
      }
      catch (IOException e) {}
    }
    return reply;
  }

  /**
   * Writes bare names, one per line, in the order File.list returns them. If path is not a
   * directory, list() returns null and reading its length throws after the 150 reply, which is
   * reported as 550.
   */
  public int sendNameList(String path) throws CommandException {
    int reply = 0;
    Socket dataSocket = null;
    try {
      File dir = new File(path);
      String[] fileNames = dir.list();

      if (bPassiveMode) { // connect from client if in passive mode
        dataSocket = dataServerSocket.accept();
        dataServerSocket.close();
      }
      else { // connect to client if in positive mode
        dataSocket = new Socket(dataHost, dataPort);
      }
      dataSocket.setSoLinger(true, 5); // set time-outs
      // This local variable hides the field, so unlike the other methods sendNameList leaves the
      // stored representation unchanged.
      Representation representation = RepresentationFactory.getRepresentation(
          'A');
      PrintWriter writer = new PrintWriter(representation.getOutputStream(
          dataSocket));

      serverPI.reply(150, "Opening " + representation.getName() +
                     " mode data connection.");
      // Write out file names.
      for (int i = 0; i < fileNames.length; i++) {
        writer.print(fileNames[i]);
        writer.print("\n");
        writer.flush();
      }
      reply = serverPI.reply(226, "Transfer complete.");
    }
    catch (ConnectException e) {
      throw new CommandException(425, "Can't open data connection.");
    }
    catch (Exception e) {
      throw new CommandException(550, "No such directory.");
    }
    finally {
      try {
        if (dataSocket != null) {
          dataSocket.close();
        }
      }
      catch (IOException e) {}
    }
    return reply;
  }

  /**
   * Writes a directory listing in the style of "ls -l". A null list from a missing directory is
   * treated as zero entries.
   */
  public int sendList(String path) throws CommandException {
    int reply = 0;
    Socket dataSocket = null;
    try {
      File dir = new File(path);
      String[] fileNames = dir.list();
      int numFiles = fileNames != null ? fileNames.length : 0;

      if (bPassiveMode) { // connect from client if in passive mode
        dataSocket = dataServerSocket.accept();
        dataServerSocket.close();
      }
      else { // connect to client if in positive mode
        dataSocket = new Socket(dataHost, dataPort);
      }
      dataSocket.setSoLinger(true, 5); // set time-outs
      representation = RepresentationFactory.getRepresentation('A');
      PrintWriter writer = new PrintWriter(representation.getOutputStream(
          dataSocket));

      serverPI.reply(150, "Opening " + representation.getName() +
                     " mode data connection.");
      // Write out file names.
      writer.print("total " + (numFiles + 2) + "\n");
      // The "." and ".." lines describe the process working directory and its parent, not path;
      // fixed lines are written when they do not exist.
      final File thisDir = new File(".");
      if (thisDir.exists()) {
        listFile(thisDir, writer);
      }
      else {
        writer.print(
            "drwxrwxr-x  19 root     ftp          1024 Oct  8 00:58 .\n");
      }
      final File parentDir = new File("..");
      if (parentDir.exists()) {
        listFile(parentDir, writer);
      }
      else {
        writer.print(
            "drwxr-xr-x   4 root     ftp          1024 Sep  5 16:08 ..\n");
      }
      for (int i = 0; i < numFiles; i++) {
        final String fileName = fileNames[i];
        final File file = new File(dir, fileName);
        listFile(file, writer);
      }
      writer.flush();
      reply = serverPI.reply(226, "Transfer complete.");
    }
    catch (ConnectException e) {
      throw new CommandException(425, "Can't open data connection.");
    }
    catch (Exception e) {
      System.err.println(serverPI.getLoggerHeader() + ":");
      e.printStackTrace();
      throw new CommandException(550, "No such directory.");
    }
    finally {
      try {
        if (dataSocket != null) {
          dataSocket.close();
        }
      }
      catch (IOException e) {}
    }
    return reply;
  }

  /**
   * Writes one listing line. Only the type flag, size, modification time and name vary; the
   * permission, link count, owner and group fields are fixed text.
   */
  private void listFile(File file, PrintWriter writer) {
    Date date = new Date(file.lastModified());
    // "hh" is the 12-hour clock and the month name follows the default locale: a file changed at
    // 14:05 on 3 March shows as "Mar 3 02:05".
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d hh:mm");
    String dateStr = dateFormat.format(date);
    writer.print(file.isDirectory() ? 'd' : '-');
    writer.print("rwxrwxr-x");
    writer.print("   1 ftp      ftp");
    writer.print("          " + file.length());
    writer.print(" " + dateStr);
    writer.print(" " + file.getName());
    writer.print("\n");
    writer.flush();
  }

  /**
   * Resolves name inside the "log" directory under the working directory. Canonical paths resolve
   * ".." and links, and the file's parent must equal that directory: "a.xml" is accepted, while
   * "../a.xml" or "sub/a.xml" throws IOException.
   */
  private static File logFile(String name) throws IOException {
    File dir = new File("log").getCanonicalFile();
    File file = new File(dir, name).getCanonicalFile();
    if (!dir.equals(file.getParentFile())) {
      throw new IOException("Invalid log file name: " + name);
    }
    return file;
  }

  /**
   * Decides from the "java.version" property whether setKeepAlive may be called: "1.4.2" reads as
   * 1.4 (true), "1.2.2" as 1.2 (false), "11.0.2" as 11.0 (true). A string that does not parse as a
   * number also returns true.
   */
  private boolean canInvocationSetKeepAlive() {
    String jversion = System.getProperty("java.version");
    try {
      // version strings may be shorter than three characters (e.g. "17")
      float version = Float.parseFloat(jversion.substring(0, Math.min(3, jversion.length())));
      // The threshold is 1.2999 rather than 1.3 because the float parsed from "1.3" is about
      // 1.29999995, which is below the double 1.3; with 1.2999, version 1.3 counts as supported.
      if (!(version > 1.2999)) {
        return false;
      }
      return true;
    }
    catch (NumberFormatException nfEx) {
      return true;
    }
  }
}
