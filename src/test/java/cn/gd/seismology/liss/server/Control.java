package cn.gd.seismology.liss.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A control connection typed by hand, for the commands LissClient does not wrap. A data
 * connection is the one the server opens to the port given by PORT.
 */
class Control {
    private final Socket socket;
    private final BufferedReader reader;
    private final PrintWriter writer;
    /** the last reply of open or data */
    String last;

    Control(int port, String user, String password) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // Each read gives up after 20 seconds instead of hanging the test.
        socket.setSoTimeout(20000);
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        writer = new PrintWriter(socket.getOutputStream(), true);
        // Reads the server's greeting before any command is sent.
        reply();
        if (user != null) {
            cmd("USER " + user);
            cmd("PASS " + password);
        }
    }

    /** @return the reply, the lines of a multi-line one joined by "\n" */
    String cmd(String line) throws IOException {
        // Commands end in "\r\n" whatever the platform's line ending is.
        writer.print(line + "\r\n");
        writer.flush();
        return reply();
    }

    String reply() throws IOException {
        String line = reader.readLine();
        String reply = line;
        // A reply such as "211-..." goes on until a line starts "211 "; a closed connection gives
        // null.
        if (line != null && line.length() > 3 && line.charAt(3) == '-') {
            do {
                line = reader.readLine();
                reply += "\n" + line;
            } while (!line.startsWith(reply.substring(0, 3) + " "));
        }
        return reply;
    }

    /**
     * PORT type, then the command; the server connects to us for the data.
     * @return the data connection, null if the command was refused (its reply in last)
     */
    Socket open(String type, String line) throws IOException {
        // Backlog 1: only the server's one data connection is expected.
        try (ServerSocket listen = new ServerSocket(0, 1)) {
            listen.setSoTimeout(20000);
            int p = listen.getLocalPort();
            // The port goes as high and low byte; 50000 is sent as 195,80, since 195 * 256 + 80 =
            // 50000.
            cmd("PORT " + type + " 127,0,0,1," + (p >> 8) + "," + (p & 0xff));
            last = cmd(line);
            // Only a 150 reply means the server will connect; any other reply means no data
            // connection.
            if (!last.startsWith("150")) return null;
            Socket data = listen.accept();
            data.setSoTimeout(20000);
            return data;
        }
    }

    /**
     * A command of a data connection that ends with the transfer; last holds the final reply.
     * @param send  the bytes to send the server, null to read what it sends
     * @return the bytes the server sent
     */
    byte[] data(String line, byte[] send) throws IOException {
        Socket data = open("NRT", line);
        if (data == null) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (send != null) data.getOutputStream().write(send);
        else data.getInputStream().transferTo(bytes);
        // Closing the data connection ends the transfer, and only then does the final reply come.
        data.close();
        last = reply();
        return bytes.toByteArray();
    }

    void close() throws IOException {
        socket.close();
    }
}
