package cn.gd.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileConsoleLoggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** Waits until the rotation to archive is done: the new log file tells of it. */
    private static void waitForRotation(File log, File archive) throws Exception {
        // 200 tries of 10 ms, about 2 s. On timeout it returns silently and the assertions that
        // follow fail.
        for (int i = 0; i < 200; i++) {
            // The archive exists and the new log already holds the restart notice, so the rotation
            // is complete.
            if (archive.exists() && log.exists() && read(log).contains("Restart Logger")) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** Set up as Server.configure does it: what the program prints goes to the file, which is rotated. */
    @Test
    public void printedLinesGoToTheLogFileWhichRotates() throws Exception {
        File log = new File(tmp.getRoot(), "server.log");
        FileConsoleLogger flog = new FileConsoleLogger(log.getPath());
        try {
            flog.setArchiveFileCount(3);
            flog.setWhen("0"); // rotate once the file holds 1 KiB
            System.out.println("out line");
            System.err.println("err line");
            // Both streams land in the one file, in the order they were written.
            assertEquals("out line\nerr line\n", read(log));

            // reflection: the checker waits 60 s (sleepTime, no setting) and a rotation interrupts the
            // static archiveThread, so a checker of every 10 ms must take that field's place
            Field sleepTime = FileConsoleLogger.class.getDeclaredField("sleepTime");
            sleepTime.setAccessible(true);
            // 10 ms, so the checker sees the oversized file within the wait.
            sleepTime.setInt(flog, 10);
            Field archiveThread = FileConsoleLogger.class.getDeclaredField("archiveThread");
            archiveThread.setAccessible(true);
            ((Thread) archiveThread.get(null)).interrupt();
            Thread checker = new FileConsoleLogger.FileMgrThread(flog);
            archiveThread.set(null, checker);
            checker.start();

            // 1100 characters is over the 1 KiB threshold, so this one line forces a rotation.
            char[] big = new char[1100];
            java.util.Arrays.fill(big, 'a');
            System.out.println(new String(big));
            // The first rotation archives to .0.
            waitForRotation(log, new File(log.getPath() + ".0"));
            System.out.println("after first");
            System.out.println(new String(big).replace('a', 'b'));
            // On the second rotation the older archive moves to .1 and the newer one takes .0, as
            // the assertions below expect.
            waitForRotation(log, new File(log.getPath() + ".1"));
            System.out.println("after second");
        } finally {
            // Stopped in finally. Afterwards printing no longer reaches the file, which the last
            // assertion checks.
            flog.stop();
        }
        System.out.println("back on the console");

        String first = read(new File(log.getPath() + ".1"));
        assertTrue(first.startsWith("out line\nerr line\naaa"));
        String second = read(new File(log.getPath() + ".0"));
        assertTrue(second.contains("Restart Logger with new LOG file."));
        assertTrue(second.contains("after first\nbbb"));
        String current = read(log);
        assertTrue(current.contains("Restart Logger with new LOG file."));
        assertTrue(current.endsWith("after second\n"));
        assertFalse(current.contains("back on the console"));
    }

    /** The server's shutdown stops the session log also when it goes to stderr (Log.pi.logFile=stderr: no file was set). */
    @Test
    public void sessionLogStopsWithoutAFile() {
        // Passes as long as logging and stopping without a file throw nothing.
        Logger.log(Logger.LOG_ERR, "to stderr");
        Logger.stop();
    }
}
