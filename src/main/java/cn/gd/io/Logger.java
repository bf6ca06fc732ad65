package cn.gd.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Logger {

    public static final String cvsid = "$Id: Logger.java,v 1.2 2001/12/19 06:45:14 devel Exp $";

    /**
     * System is unusable.
     */
    public static final int LOG_EMERG        = 0;
    /**
     * Immediate action is needed.
     */
    public static final int LOG_ALERT        = 1;
    /**
     * Critical conditions.
     */
    public static final int LOG_CRIT         = 2;
    /**
     * Error conditions.
     */
    public static final int LOG_ERR          = 3;
    /**
     * Warning conditions.
     */
    public static final int LOG_WARNING      = 4;
    /**
     * Normal, but significant condition.
     */
    public static final int LOG_NOTICE       = 5;
    /**
     * Informational conditions.
     */
    public static final int LOG_INFO         = 6;
    /**
     * Debug-level messages.
     */
    public static final int LOG_DEBUG        = 7;
    /**
     * Turn logging off
     */
    public static final int LOG_OFF          = -1;


    public static final String[] priorityNames =
    {
        "EMERG", "ALERT", "CRIT", "ERR",
        "WARNING", "NOTICE", "INFO", "DEBUG"
    };


    /**
     * Defaults to stderr with auto-flush. Since priority starts at LOG_OFF (-1), nothing is
     * written until setPriority is called.
     */
    private static PrintWriter writer = new PrintWriter(new OutputStreamWriter(System.err), true);
    private static int priority = LOG_OFF;

    private static int fileCount = 10;
    private static int maxFileSize = 1024; //1M;


    private static File logFile;

    private static boolean bSizeOrTime = false;

    private static int sleepTime = 60000;
    private static int week_of_year;

    private static boolean bStop = false;

    private static Thread archiveThread;

    /**
     * Constructor is not publicly available.
     */
    private Logger() {
    }

    /**
     * Set an alternate PrintWriter.
     *
     * <p>This is the target for log output.
     *
     * @param writer the PrintWriter target for log output
     */
    public static void setWriter(PrintWriter writer) {
        Logger.writer = writer;
    }

    /**
     * Appends to the file and starts a new archive thread on every call. Earlier threads keep
     * running, and only the latest is held for stop().
     */
    public static void setFile(File logFile) {
        Logger.logFile = logFile;
        try {
            OutputStream outputStream   = new FileOutputStream(Logger.logFile.getPath(), true);
            writer = new PrintWriter(new OutputStreamWriter(outputStream), true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        archiveThread = new FileMgrThread();
        archiveThread.start();
    }

    /**
     * Set the logging priority.
     *
     * <p>Specify the priority by using the
     * <code>LOG_*</code> class constants.
     */
    public static void setPriority(int priority) {
        Logger.priority = priority;
    }

     /**
     * Provide logging services.
     * @param priority the corresponding binary priority for the message
     * @param message  the message text
     */
    public static void log(int priority
                     , String message
                     ) {

        // Lower numbers are more severe; a message is written when its priority is at or above the
        // configured severity. priority must be 0..7 to index priorityNames; LOG_OFF or other
        // values passed here would throw ArrayIndexOutOfBoundsException.
        if (priority <= Logger.priority && writer != null) {
            writer.println(new Date() + "\t" + priorityNames[priority] + "\t" + message);
        }
    }

    public static void setArchiveFileCount(int archiveFileCount) {
        Logger.fileCount = archiveFileCount;
    }

    public static void setWhen(String when) {
        try {
            Logger.maxFileSize = Integer.parseInt(when);
            bSizeOrTime = false;
        } catch (NumberFormatException nEx) {
            bSizeOrTime = true;
            Calendar cal = new GregorianCalendar();
            cal.setTime(new Date());
            week_of_year = cal.get(Calendar.WEEK_OF_YEAR);
        }
    }

    private static boolean isNeedToArchive() {
        if (bSizeOrTime) {
            Calendar cal = new GregorianCalendar();
            cal.setTime(new Date());
            if (week_of_year != cal.get(Calendar.WEEK_OF_YEAR)) {
                week_of_year = cal.get(Calendar.WEEK_OF_YEAR);
                return true;
            } else {
                return false;
            }
        } else {
            // maxFileSize is in KiB; with the default 1024, rotation happens past 1 MiB. logFile
            // must have been set through setFile.
            return logFile.length() / 1024 > maxFileSize;
        }
    }

    /**
     * Rotates like FileConsoleLogger: drops .(fileCount-1), shifts the rest up from the top, and
     * renames the live file to .0. Then it reopens a writer in append mode on the original path.
     * Messages logged during the rotation are dropped because writer is null.
     */
    private static void archiveLoggerFile() {
        close();

        File oldFile = new File(logFile.getPath() + "." + (fileCount - 1));
        if (oldFile.exists()) {
            oldFile.delete();
        }

        for (int i = fileCount - 2; i >= 0; i--) {
            oldFile = new File(logFile.getPath() + "." + i);
            if (oldFile.exists()) {
                oldFile.renameTo(new File(logFile.getPath() + "." + (i + 1)));
            }
        }
        logFile.renameTo(new File(logFile.getPath() + ".0"));

        try {
            OutputStream outputStream   = new FileOutputStream(logFile.getPath(), true);
            writer = new PrintWriter(new OutputStreamWriter(outputStream), true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.err.println(new Date() + ":\t"+ logFile +":\tRestart Logger with new LOG file.");
        System.err.println();
    }

    /**
     * Sets writer to null so log() becomes a no-op until a new writer or file is set.
     */
    public static void close() {
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * bStop only stops the loop at its next check; the interrupt wakes it from sleep right away.
     * archiveThread is null if setFile was never called, and then there is nothing to interrupt.
     */
    public static void stop() {
        bStop = true;
        if (archiveThread != null) {
            archiveThread.interrupt();
        }
        close();
    }

    /**
     * Background thread that periodically checks whether the log file
     * needs to be archived.
     *
     */
    public static class FileMgrThread extends Thread {
        public void run() {
            setName("LoggerFileMgr-Thread");
            // bStop is read without synchronization. The interrupt from stop() is what reliably
            // ends this loop.
            while (true && !bStop) {
                try {
                    sleep(sleepTime);
                } catch (InterruptedException iEx) {
                    break;
                }
                if (isNeedToArchive()) {
                    archiveLoggerFile();
                }
            }
        }
    }
}
