package cn.gd.seismology.liss.client;

import cn.gd.seismology.liss.message.Result;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * NetSeis/IP client: the control connection to one server.
 * Commands go out as lines, the server answers each with a numbered reply
 * ("code text", or "code-Begin" ... "code End" over several lines).
 * Every transfer runs on a data connection of its own: the real-time streams (STOR, RETR)
 * on an RT one, the rest on an NRT one. In passive mode the client connects to the port
 * that PASV names, otherwise it listens and names its port with PORT.
 */
public class LissClient {
    private Socket controlSocket;
    private BufferedReader reader;
    private PrintWriter writer;

    private String user = null;
    private float version = 0;
    private int timeout = 0;

    private boolean bPassiveMode = false;
    private boolean bRTPassiveMode = false;

    /* the real-time data connections opened, closed by ABOR and QUIT */
    private Vector rtDataSockets = new Vector();

    /**
     * Connects to the server and reads its greeting.
     * @param host String
     * @param port int
     * @throws IOException
     * @throws LissException  if the server turns the connection away
     */
    public LissClient(String host, int port) throws IOException, LissException {
        controlSocket = new Socket(host, port);
        reader = new BufferedReader(new InputStreamReader(controlSocket.getInputStream()));
        writer = new PrintWriter(new OutputStreamWriter(controlSocket.getOutputStream()), true);
        // The greeting comes before any command; a reply other than 220 closes the socket and
        // nothing more is sent.
        String reply = readReply();
        if (!reply.startsWith("220")) {
            controlSocket.close();
            throw new LissException(reply);
        }
        // "220 host NetSeis IP Server (Version 1.4R-p040609) ready."
        int idx = reply.indexOf("Version ");
        if (idx != -1) {
            // idx + 8 skips "Version "; digits and dots are then taken, so "Version 1.4R-p040609"
            // stops at 'R' and gives 1.4.
            int end = idx + 8;
            while (end < reply.length()
                   && (Character.isDigit(reply.charAt(end)) || reply.charAt(end) == '.')) {
                end++;
            }
            // A version with no digits (empty or "." alone) fails to parse and version stays 0.
            try {
                version = Float.parseFloat(reply.substring(idx + 8, end));
            }
            catch (NumberFormatException nfEx) {}
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Session
    //////////////////////////////////////////////////////////////////////////////

    /**
     * USER, then PASS.
     */
    public void login(String user, String password) throws IOException, LissException {
        // USER needs a 3xx reply (more needed) and PASS a 2xx; user is kept before PASS, so
        // getDetailHeader names it even when PASS is refused.
        command("USER " + user, '3');
        this.user = user;
        command("PASS " + password, '2');
    }

    /**
     * TYPE: the representation of the data connections.
     */
    public void setType(LissTransferType type) throws IOException, LissException {
        command("TYPE " + type.getType(), '2');
    }

    /**
     * @param ms  read time-out of the control and data connections, 0 for none
     */
    public void setTimeOut(int ms) throws SocketException {
        timeout = ms;
        // The control socket takes it at once; data connections take it only when opened, so it
        // reaches just the ones opened later.
        controlSocket.setSoTimeout(ms);
    }

    /**
     * @param bPassive  true: NRT data connections go to the port the server names with PASV NRT
     */
    public void setServerPassiveMode(boolean bPassive) {
        bPassiveMode = bPassive;
    }

    /**
     * @param bPassive  true: RT data connections go to the port the server names with PASV RT
     */
    public void setRTServerPassiveMode(boolean bPassive) {
        bRTPassiveMode = bPassive;
    }

    public void noop() throws IOException, LissException {
        command("NOOP", '2');
    }

    /**
     * @return the version number the server gave in its greeting, 0 if it gave none
     */
    public float getVersion() {
        return version;
    }

    /**
     * @return the address of this end of the control connection
     */
    public String getLocalHostAddress() {
        return controlSocket.getLocalAddress().getHostAddress();
    }

    /**
     * @return localAddress:port/user@serverAddress:port
     */
    public String getDetailHeader() {
        return getLocalHostAddress() + ":" + controlSocket.getLocalPort() + "/"
            + (user == null ? "" : user + "@")
            + controlSocket.getInetAddress().getHostAddress() + ":" + controlSocket.getPort();
    }

    /**
     * ABOR: the server stops the real-time streams of this session; the client closes its end.
     */
    public void abortRealTimeStreamTransport() throws IOException, LissException {
        try {
            command("ABOR", '2');
        }
        finally {
            // Runs even when ABOR is refused or the control connection fails, so the client's RT
            // sockets are always closed.
            closeRTDataSocket();
        }
    }

    public void quit() throws IOException, LissException {
        endSession("QUIT");
    }

    /**
     * SHUT: the server stops; needs a manager's account.
     */
    public void shutdown() throws IOException, LissException {
        endSession("SHUT");
    }

    /**
     * REBT: the server stops with exit code 1; needs a manager's account.
     */
    public void reboot() throws IOException, LissException {
        endSession("REBT");
    }

    //////////////////////////////////////////////////////////////////////////////
    // Data connection set-up
    //////////////////////////////////////////////////////////////////////////////

    /**
     * PASV RT | NRT: the server listens for the next data connection of that kind.
     * @return the address and port it listens on, "h1,h2,h3,h4,p1,p2"
     */
    public String pasv(String dataType) throws IOException, LissException {
        String reply = command("PASV " + dataType, '2');
        int begin = reply.indexOf('(');
        // Only the text between the first '(' and the next ')' is returned, e.g. "(10,0,0,1,4,1)"
        // gives "10,0,0,1,4,1".
        int end = reply.indexOf(')', begin + 1);
        if (begin == -1 || end == -1) {
            throw new LissException(reply);
        }
        return reply.substring(begin + 1, end);
    }

    /**
     * PORT RT | NRT: the server connects to host:port for the next data connection of that kind.
     */
    public void port(String dataType, String host, int port) throws IOException, LissException {
        // The port is split into high and low byte: 1025 goes as "4,1". Replacing dots by commas
        // fits only dotted IPv4 addresses.
        command("PORT " + dataType + " " + host.replace('.', ',') + ","
                + (port >> 8) + "," + (port & 0xff), '2');
    }

    //////////////////////////////////////////////////////////////////////////////
    // Real-time streams
    //////////////////////////////////////////////////////////////////////////////

    /**
     * STOR: sends the stations' real-time stream to the server.
     * @return the stream to write the stations' miniSEED records to
     */
    public LissOutputStream storeRealTimeStream(String[] stnCodes) throws IOException,
        LissException {
        // join puts a space before every code, so the line reads "STOR A B"; an empty array sends
        // a bare "STOR".
        return new LissOutputStream(openRTDataConnection("STOR" + join(stnCodes)));
    }

    /**
     * RETR: receives the stations' real-time stream from the server.
     * @return the stream the stations' miniSEED records come in on
     */
    public LissInputStream retrieveRealTimeStream(String[] stnCodes) throws IOException,
        LissException {
        return new LissInputStream(openRTDataConnection("RETR" + join(stnCodes)));
    }

    /**
     * STOR on a data connection that another server opens (see pasv and port).
     * @param stns  the station codes, each after a space
     */
    public void sendSTOR(StringBuffer stns) throws IOException, LissException {
        // trim drops the leading space that precedes each station code.
        command("STOR " + stns.toString().trim(), '1');
    }

    /**
     * RETR on a data connection that another server opens (see pasv and port).
     * @param stns  the station codes (or STA:sequence number), each after a space
     */
    public void sendRETR(StringBuffer stns) throws IOException, LissException {
        command("RETR " + stns.toString().trim(), '1');
    }

    //////////////////////////////////////////////////////////////////////////////
    // Buffers
    //////////////////////////////////////////////////////////////////////////////

    /**
     * GETN (newest) or GETO (oldest).
     * @return "STA:sequence number" per station, "STA:" for an empty buffer
     */
    public String[] getBufferInfo(String[] stnCodes, boolean bNew) throws IOException,
        LissException {
        return retrieveLines((bNew ? "GETN" : "GETO") + join(stnCodes));
    }

    /**
     * GETI: the records in the station's buffer.
     */
    public BufferInfo getBufferInfo(String stnCode) throws IOException, LissException {
        return new BufferInfo(retrieveLines("GETI " + stnCode));
    }

    /**
     * GETL: the sequence numbers missing from the station's buffer.
     */
    public String[] getLostIDInfo(String stnCode) throws IOException, LissException {
        return retrieveLines("GETL " + stnCode);
    }

    /**
     * GETM: the records stns[i]/seqNumbers[i] out of the server's buffers.
     * @return the records one after another, null if the server had none of them
     */
    public byte[] getOneMiniSeedRecord(String[] stns, String[] seqNumbers) throws IOException,
        LissException {
        StringBuffer cmd = new StringBuffer("GETM");
        // seqNumbers must hold at least as many entries as stns, or this throws
        // ArrayIndexOutOfBoundsException before anything is sent.
        for (int i = 0; i < stns.length; i++) {
            cmd.append(' ').append(stns[i]).append(' ').append(seqNumbers[i]);
        }
        Socket dataSocket = openDataConnection(cmd.toString(), false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream in = dataSocket.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            // The records end where the server closes the data connection; no count or marker is
            // sent.
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
        }
        finally {
            dataSocket.close();
        }
        // The closing 2xx is read only after the data is drained; null sends no command and just
        // reads the reply.
        command(null, '2');
        // No bytes at all, i.e. none of the asked records, gives null rather than an empty array.
        return bytes.size() == 0 ? null : bytes.toByteArray();
    }

    /**
     * SETM: puts miniSEED records into the server's buffers.
     */
    public void setOneMiniSeedRecord(byte[] records) throws IOException, LissException {
        sendBytes("SETM", records);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Results
    //////////////////////////////////////////////////////////////////////////////

    /**
     * SNDR: sends Results of the type (LOC, KINETICS, INTENSITY, MONITOR).
     * @return the server's closing reply
     */
    public String sendResult(String type, Result[] results) throws IOException, LissException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < results.length; i++) {
            // Frames are written one after another with nothing between them, as
            // buildResult(InputStream) reads them.
            bytes.write(results[i].getBytes());
        }
        return sendBytes("SNDR " + type, bytes.toByteArray());
    }

    /**
     * SNDR: sends Results of the type given as their bytes.
     * @return the server's closing reply
     */
    public String sendResult(String type, byte[] results) throws IOException, LissException {
        return sendBytes("SNDR " + type, results);
    }

    /**
     * RCVR: receives the Results of the type as the server gets them.
     * @return the stream the Results come in on
     */
    public LissInputStream retrieveResult(String type) throws IOException, LissException {
        return new LissInputStream(openDataConnection("RCVR " + type, false));
    }

    //////////////////////////////////////////////////////////////////////////////
    // Utility methods
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Sends the command line (none if null) and reads the reply.
     * @param expect  the first digit of a reply that means success
     * @return the reply
     * @throws LissException  with the reply, if it starts otherwise
     */
    String command(String cmd, char expect) throws IOException, LissException {
        if (cmd != null) {
            // CR LF is written explicitly; println would use the platform's line separator.
            writer.print(cmd);
            writer.print("\r\n");
            writer.flush();
        }
        String reply = readReply();
        // An empty reply is refused here rather than failing on charAt.
        if (reply.length() == 0 || reply.charAt(0) != expect) {
            throw new LissException(reply);
        }
        return reply;
    }

    /**
     * Reads one reply; the lines of a multi-line reply are joined by CRLF.
     */
    private String readReply() throws IOException {
        String line = readLine();
        // "code-" opens a multi-line reply, which ends at the line starting with the same code and
        // a space, e.g. "211-Begin" ... "211 End".
        if (line.length() > 3 && line.charAt(3) == '-') {
            String last = line.substring(0, 3) + " ";
            StringBuffer reply = new StringBuffer(line);
            do {
                line = readLine();
                reply.append("\r\n").append(line);
            } while (!line.startsWith(last));
            return reply.toString();
        }
        return line;
    }

    private String readLine() throws IOException {
        String line = reader.readLine();
        // End of stream on the control connection becomes a SocketException naming both ends, so
        // callers never see a null reply.
        if (line == null) {
            throw new SocketException("Connection closed by " + getDetailHeader());
        }
        return line;
    }

    /**
     * Opens the data connection for the command and sends it; the server answers 150 once the
     * connection is up.
     * @param bRT  true for a real-time stream (PASV/PORT RT), false otherwise (NRT)
     */
    private Socket openDataConnection(String cmd, boolean bRT) throws IOException, LissException {
        String dataType = bRT ? "RT" : "NRT";
        Socket dataSocket = null;
        if (bRT ? bRTPassiveMode : bPassiveMode) {
            StringTokenizer st = new StringTokenizer(pasv(dataType), ",");
            try {
                String host = st.nextToken() + "." + st.nextToken() + "."
                    + st.nextToken() + "." + st.nextToken();
                int port = (Integer.parseInt(st.nextToken()) << 8)
                    | Integer.parseInt(st.nextToken());
                // the server accepts it while it runs the command
                dataSocket = new Socket(host, port);
            }
            catch (RuntimeException rEx) {
                throw new LissException("Malformed PASV reply: " + rEx);
            }
            // The data socket is closed if the command is refused or the control connection fails,
            // so no half-open connection is left.
            boolean bOK = false;
            try {
                command(cmd, '1');
                bOK = true;
            }
            finally {
                if (!bOK) {
                    dataSocket.close();
                }
            }
        }
        else {
            // Port 0 takes any free port; the backlog of 1 holds the server's connection until
            // accept, and binding to the control socket's local address names a reachable address
            // in PORT.
            ServerSocket dataServerSocket = new ServerSocket(0, 1, controlSocket.getLocalAddress());
            try {
                // accept waits at most 60 s and then throws SocketTimeoutException.
                dataServerSocket.setSoTimeout(60000);
                port(dataType, getLocalHostAddress(), dataServerSocket.getLocalPort());
                // the server connects before it answers
                command(cmd, '1');
                // The server connects before it answers 1xx, so the connection is already queued
                // when accept runs.
                dataSocket = dataServerSocket.accept();
            }
            finally {
                // The listening socket is closed on every path; only the accepted connection is
                // kept.
                dataServerSocket.close();
            }
        }
        // 0 means reads wait with no limit.
        dataSocket.setSoTimeout(timeout);
        return dataSocket;
    }

    /**
     * Runs a command whose data connection carries lines of text, one item a line.
     */
    private String[] retrieveLines(String cmd) throws IOException, LissException {
        Socket dataSocket = openDataConnection(cmd, false);
        Vector lines = new Vector();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                dataSocket.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // Empty lines are dropped, so an empty result is an empty array.
                if (line.length() > 0) {
                    lines.add(line);
                }
            }
        }
        finally {
            dataSocket.close();
        }
        // The closing 2xx is read only after the server has closed the data connection.
        command(null, '2');
        String[] strs = new String[lines.size()];
        lines.copyInto(strs);
        return strs;
    }

    /**
     * Runs a command whose data connection carries the bytes to the server; the server answers
     * once it has read them to the end.
     * @return the server's closing reply
     */
    private String sendBytes(String cmd, byte[] bytes) throws IOException, LissException {
        Socket dataSocket = openDataConnection(cmd, false);
        try {
            dataSocket.getOutputStream().write(bytes);
        }
        finally {
            // Closing the data socket marks the end of the bytes; the server answers only then, so
            // this must precede reading the reply.
            dataSocket.close();
        }
        return command(null, '2');
    }

    private void endSession(String cmd) throws IOException, LissException {
        try {
            command(cmd, '2');
        }
        finally {
            // Runs even when the command fails, so the session's sockets are always closed.
            closeRTDataSocket();
            controlSocket.close();
        }
    }

    private Socket openRTDataConnection(String cmd) throws IOException, LissException {
        Socket dataSocket = openDataConnection(cmd, true);
        // Kept so ABOR and the session's end can close it.
        rtDataSockets.add(dataSocket);
        return dataSocket;
    }

    private void closeRTDataSocket() {
        // Each close is tried on its own; an exception from one doesn't stop the rest.
        for (int i = 0; i < rtDataSockets.size(); i++) {
            try {
                ((Socket) rtDataSockets.get(i)).close();
            }
            catch (IOException ioEx) {}
        }
        rtDataSockets.clear();
    }

    private static String join(String[] stnCodes) {
        StringBuffer sbuf = new StringBuffer();
        for (int i = 0; i < stnCodes.length; i++) {
            sbuf.append(' ').append(stnCodes[i]);
        }
        return sbuf.toString();
    }
}
