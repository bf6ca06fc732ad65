package cn.gd.seismology.liss.box;

import cn.gd.seismology.liss.client.LissClient;
import cn.gd.seismology.liss.client.LissTransferType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

/**
 * A box program's folder under run/, copied into the server's temp folder with its settings
 * pointed there, and what the box programs' tests read back from the server.
 */
public class Boxes {

    /**
     * Copies the files of run/folder into dir, with keyValues ("key", "value", ...) set in the
     * properties file.
     */
    public static void folder(String folder, File dir, String... keyValues) throws Exception {
        File from = new File("run", folder);
        for (File f : from.listFiles()) {
            File to = new File(dir, f.getName());
            if (f.isDirectory()) {
                to.mkdirs();
                for (File g : f.listFiles()) Files.copy(g.toPath(), new File(to, g.getName()).toPath());
            } else if (f.getName().endsWith(".properties")) {
                String props = Files.readString(f.toPath());
                for (int i = 0; i < keyValues.length; i += 2)
                    props = props.replaceAll("(?m)^" + keyValues[i] + "=.*$", keyValues[i] + "=" + keyValues[i + 1]);
                Files.writeString(to.toPath(), props);
            } else {
                Files.copy(f.toPath(), to.toPath());
            }
        }
    }

    public static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /**
     * Waits up to seconds for the server on port to hold count records of the station.
     * @return the records (byte[]) it holds, oldest first, as GETI lists and GETM sends them
     */
    public static Vector held(int port, String sta, int count, int seconds) throws Exception {
        Vector recs = new Vector();
        for (int t = 0; t < seconds * 2 && recs.size() < count; t++) {
            Thread.sleep(500);
            LissClient client = new LissClient("127.0.0.1", port);
            client.login("root", "netseis");
            client.setType(LissTransferType.BINARY);
            client.setServerPassiveMode(true);
            String[] seqs = client.getBufferInfo(sta).getAllSeqNumber();
            recs.clear();
            for (int i = 0; i < seqs.length; i++)
                recs.add(client.getOneMiniSeedRecord(new String[] {sta}, new String[] {seqs[i]}));
            client.quit();
        }
        return recs;
    }

    /** What a program started with ServerProcess.java printed. */
    public static String console(File dir, String main) throws Exception {
        return Files.readString(new File(dir, "console-" + main + ".out").toPath());
    }

    /** Connects to a port that may not listen yet, waiting up to 15 s. */
    public static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                s.setSoTimeout(20000);
                return s;
            } catch (IOException ex) {
                if (i == 150) throw ex;
                Thread.sleep(100);
            }
        }
    }

    /** Streams records of a station into the server (STOR), one every 300 ms, until stopped. */
    public static class Sender extends Thread {
        public final Vector records;
        /** records sent so far */
        public volatile int sent = 0;
        private final OutputStream out;

        public Sender(int port, String sta, int count) throws Exception {
            records = cn.gd.seismology.liss.server.ServerProcess.records(sta, 1700000000000L, count);
            LissClient client = new LissClient("127.0.0.1", port);
            client.login("root", "netseis");
            client.setType(LissTransferType.BINARY);
            client.setRTServerPassiveMode(true);
            out = client.storeRealTimeStream(new String[] {sta});
            setDaemon(true);
            start();
        }

        public void run() {
            try {
                for (int i = 0; i < records.size(); i++) {
                    // counted before the write, as the record can come out of a box before flush returns
                    sent = i + 1;
                    out.write((byte[]) records.get(i));
                    out.flush();
                    Thread.sleep(300);
                }
            } catch (Exception stopped) {
            }
        }
    }
}
