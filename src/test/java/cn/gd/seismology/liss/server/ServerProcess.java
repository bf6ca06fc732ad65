package cn.gd.seismology.liss.server;

import edu.iris.miniseedutils.steim.GenericCompressMiniSeedRecord;
import edu.iris.timeutils.TimeStamp;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import java.util.stream.Stream;

/**
 * The server as the README starts it (java -cp 'target/classes:target/lib/*' ...Server), in a
 * temp copy of run/server whose Server.properties names a free port.
 */
public class ServerProcess {
    public final File dir;
    public final int port;
    public final Process process;

    public ServerProcess(File tmp) throws Exception {
        dir = tmp;
        Path from = new File("run/server").toPath();
        // The walk includes the folder itself. Its empty name resolves to dir, which exists and is
        // skipped.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = from.relativize(p).toString();
                Path to = dir.toPath().resolve(name);
                // what the server makes (buffer/, the files in log/) is not copied
                if (!name.startsWith("buffer") && !(name.startsWith("log" + File.separator) && !name.endsWith(".gitignore"))
                    && !Files.exists(to))
                    Files.copy(p, to, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        // The free port is closed before the server binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File props = new File(dir, "Server.properties");
        Files.writeString(props.toPath(), Files.readString(props.toPath())
            .replaceAll("(?m)^System.control.port=.*$", "System.control.port=" + port));
        process = java("cn.gd.seismology.liss.server.Server");
        File log = new File(dir, "log/server.log");
        // Waits up to 30 s for the ready line. A timeout does not fail here.
        for (int i = 0; i < 300 && !(log.exists() && Files.readString(log.toPath()).contains("ready to accept Client")); i++)
            Thread.sleep(100);
    }

    /** Runs a program of the build in the folder, as its README command does. */
    public Process java(String... mainAndArgs) throws IOException {
        // the test classes stay off the path: their Server.properties would take the folder's place
        String cp = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
            .filter(e -> !e.endsWith("test-classes")).reduce((a, b) -> a + File.pathSeparator + b).get();
        // The command is java, -cp, the path, then the main class and its arguments.
        String[] cmd = new String[mainAndArgs.length + 3];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = cp;
        System.arraycopy(mainAndArgs, 0, cmd, 3, mainAndArgs.length);
        // Errors are merged into the output. Each start overwrites console-<main class>.out in the
        // folder.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "console-" + mainAndArgs[0] + ".out")).start();
    }

    public boolean listening() {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** 100 Hz records of sta.00.BHZ, 512 bytes each (about 3.7 s), numbered from 000001. */
    public static Vector records(String sta, long startMs, int count) throws Exception {
        GenericCompressMiniSeedRecord cmsr = new GenericCompressMiniSeedRecord((short)2, (short)7);
        cmsr.setStartTime(new TimeStamp(startMs));
        cmsr.setSampleRate(100);
        cmsr.setStationInfo("GD", sta, "00", "BHZ");
        int[] samples = new int[count * 350];
        // The samples are values from -100 to 99, about 350 per record.
        for (int i = 0; i < samples.length; i++) samples[i] = (i * 37) % 200 - 100;
        cmsr.encodeMiniSeedRecord(samples, samples.length);
        Vector v = cmsr.getComressFrame();
        // Keeps the first count records, or pads with null if the encoder made fewer.
        v.setSize(count);
        return v;
    }
}
