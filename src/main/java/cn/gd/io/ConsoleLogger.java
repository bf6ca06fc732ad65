package cn.gd.io;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Takes over the console: from its creation on, each line that the program
 * prints to System.out or System.err is handed to addMessage, which a
 * subclass writes where it keeps its log (FileConsoleLogger: a rotating
 * log file). close() gives the console back; run() takes it over again.
 */
public abstract class ConsoleLogger {

    private PrintStream consoleOut;
    private PrintStream consoleErr;

    /**
     * Creates the logger and takes over System.out and System.err.
     */
    public ConsoleLogger() {
        run();
    }

    /**
     * Writes one line that the program printed, without its line end.
     * @param newmsg the line
     */
    public abstract void addMessage(String newmsg);

    /**
     * Takes over System.out and System.err, keeping the streams they had,
     * which close() gives back.
     */
    public synchronized void run() {
        // Only the first run() after a close() saves the console. A second run() would otherwise
        // save this logger's own stream, and close() could never give the console back.
        if (consoleOut == null) {
            consoleOut = System.out;
            consoleErr = System.err;
        }
        // System.out and System.err share this one stream, so their lines reach addMessage in the
        // order they were printed. Autoflush does not pass on a line that has no '\n' yet.
        PrintStream ps = new PrintStream(new LineOutputStream(), true);
        System.setOut(ps);
        System.setErr(ps);
    }

    /**
     * Gives System.out and System.err back to the streams they had before.
     */
    public synchronized void close() {
        if (consoleOut != null) {
            System.setOut(consoleOut);
            System.setErr(consoleErr);
            consoleOut = null;
            consoleErr = null;
        }
    }

    /**
     * Stops logging: the console is given back and the log closed.
     */
    public void stop() {
        close();
    }

    /**
     * Collects the bytes printed until a line end, then hands the line to addMessage.
     */
    private class LineOutputStream extends OutputStream {
        private ByteArrayOutputStream line = new ByteArrayOutputStream(256);

        public synchronized void write(int b) {
            if (b == '\n') {
                // Decodes with the default charset. Bytes of an unfinished line stay in the buffer
                // until a '\n' comes.
                String msg = line.toString();
                line.reset();
                // A "\r\n" line end leaves the '\r' in the buffer; it is cut so that addMessage
                // gets the same line on every platform.
                if (msg.endsWith("\r")) {
                    msg = msg.substring(0, msg.length() - 1);
                }
                addMessage(msg);
            } else {
                line.write(b);
            }
        }
    }
}
