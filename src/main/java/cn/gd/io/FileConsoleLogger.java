/*
 * Writes log lines to a file and rotates it from a background thread. The constructor opens the
 * file, appending unless the name ends in .gz, in which case a fresh gzip stream is written. It
 * then starts FileMgrThread, which every sleepTime milliseconds asks isNeedToArchive whether the
 * size limit or a change of week has been reached. Rotation shifts the numbered backups up by one,
 * renames the current file to .0 and reopens out, through which addMessage writes.
 */
package cn.gd.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.GZIPOutputStream;

public class FileConsoleLogger extends ConsoleLogger {
    public static final String cvsid = "$Id: FileConsoleLogger.java,v 1.4 2005/01/05 08:24:22 devel Exp $";

    private PrintStream out;

    private int fileCount = 10;
    /**
     * Size limit in kilobytes: isNeedToArchive divides the file length by 1024, so with 1024 a
     * file of 1,049,600 bytes gives 1025 and triggers rotation.
     */
    private int maxFileSize = 1024; //1M;

    private File logFile;

    /**
     * false rotates by size; true rotates when the week of the year changes. setWhen chooses
     * between them.
     */
    private boolean bSizeOrTime = false;

    private int sleepTime = 60000;
    private int week_of_year;

    private static Thread archiveThread;

    public FileConsoleLogger(String file) {
        logFile = new File(file);

        try {
        	if (file.endsWith(".gz")) {
        		out = new PrintStream(new GZIPOutputStream(new FileOutputStream(file)));
        	} else {
        		out = new PrintStream(new FileOutputStream(file, true));
        	}
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }

        archiveThread = new FileMgrThread(this);
        archiveThread.start();
    }

    public void setArchiveFileCount(int archiveFileCount) {
        this.fileCount = archiveFileCount;
    }

    public void setWhen(String when) {
        try {
            // A number sets the size limit. Any other text, such as "weekly", switches to weekly
            // rotation and records the current week as the starting point.
            this.maxFileSize = Integer.parseInt(when);
            bSizeOrTime = false;
        } catch (NumberFormatException nEx) {
            bSizeOrTime = true;
            Calendar cal = new GregorianCalendar();
            cal.setTime(new Date());
            week_of_year = cal.get(Calendar.WEEK_OF_YEAR);
        }
    }

    private boolean isNeedToArchive() {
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
            return logFile.length() / 1024 > maxFileSize;
        }
    }

    private void archiveLoggerFile() {
        // close() interrupts archiveThread, and this method itself runs on that thread: the
        // interrupt is cleared right after, so the checks go on after this rotation.
        close();
        Thread.interrupted();

        // With fileCount 10, .9 is deleted, .8 through .0 move up to .9 through .1, and the live
        // file becomes .0.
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
        	String file = logFile.getAbsolutePath();
        	if (file.endsWith(".gz")) {
        		out = new PrintStream(new GZIPOutputStream(new FileOutputStream(file)));
        	} else {
        		out = new PrintStream(new FileOutputStream(file, true));
        	}
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }

        run();

        System.err.println(new Date() + ":\t"+ logFile +":\t Restart Logger with new LOG file.");
        System.err.println();
    }

    public void addMessage(String newmsg) {
        try {
            if (out != null) {
                out.println(newmsg);
                // Flushing each line keeps the file length current for the size check.
                out.flush();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void close() {
        super.close();

        archiveThread.interrupt();

        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Background thread that periodically checks whether the log file
     * needs to be archived.
     *
     */
    public static class FileMgrThread extends Thread {
        private final FileConsoleLogger logger;

        public FileMgrThread(FileConsoleLogger logger) {
            this.logger = logger;
        }

        public void run() {
            setName("ConsoleLoggerFileMgr-Thread");
            while (true) {
                try {
                    // An interrupt, as sent by close, ends the loop; otherwise each wake-up checks
                    // the rotation rule and may rotate on this thread.
                    sleep(logger.sleepTime);
                } catch (InterruptedException iEx) {
                    break;
                }
                if (logger.isNeedToArchive()) {
                    logger.archiveLoggerFile();
                }
            }
        }
    }
}
