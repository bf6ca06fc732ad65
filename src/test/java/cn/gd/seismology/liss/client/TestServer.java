package cn.gd.seismology.liss.client;

import cn.gd.seismology.liss.server.LissUserManagerUI;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * A NetSeis/IP Server run as a process of its own in a working folder of its own, with the
 * stations STA1 and STA2 and the manager root (password "secret") on 127.0.0.1.
 */
class TestServer {
    static final String PASSWORD = "secret";

    final int port;
    final Process process;

    TestServer(File dir) throws Exception {
        // Port 0 has the OS pick a free port, which the server then uses as its control port.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        // No append: any Server.properties already in dir is replaced.
        FileWriter props = new FileWriter(new File(dir, "Server.properties"));
        props.write("NetworkID=GD\nSystem.station=STA1:STA2\nSystem.control.port=" + port + "\n"
            + "JDBCDriver=com.borland.datastore.jdbc.DataStoreDriver\n"
            + "JDBCConnectionURL=jdbc:borland:dslocal:buffer/liss.jds\n"
            + "User=JavaUser\nPassword=\nPoolName=LISS\n");
        props.close();
        new File(dir, "etc").mkdir();
        new File(dir, "log").mkdir();
        new LissUserManagerUI(new File(dir, "etc/passwd").getPath()).ui(new String[] {
            "--add", "root:127.0.0.1:Root:" + PASSWORD + ": GD : GD :0:0:1:1:1:*"});

        process = java(dir, "server.out", "cn.gd.seismology.liss.server.Server", new String[0]);
        // The server counts as started once a client can connect and quit; up to 300 tries 100 ms
        // apart, with an early stop if the process dies.
        for (int i = 0; ; i++) {
            try {
                new LissClient("127.0.0.1", port).quit();
                return;
            }
            catch (IOException ioEx) {
                if (i == 300 || !process.isAlive()) {
                    throw new IllegalStateException("Server did not start, see " + dir + "/server.out");
                }
                Thread.sleep(100);
            }
        }
    }

    /** Runs a main class of the build in dir, its output going to the file out there. */
    static Process java(File dir, String out, String mainClass, String[] args) throws IOException {
        String[] cmd = new String[args.length + 4];
        // The same Java installation that runs the tests.
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        // the test classes stay off the path: their Server.properties would take the folder's place
        cmd[2] = System.getProperty("java.class.path").replaceAll("[^" + File.pathSeparator + "]*test-classes", "");
        cmd[3] = mainClass;
        System.arraycopy(args, 0, cmd, 4, args.length);
        // stderr is merged into the out file, so one file holds everything the process prints.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, out)).start();
    }

    LissClient login() throws Exception {
        LissClient client = new LissClient("127.0.0.1", port);
        client.setTimeOut(20000);
        client.login("root", PASSWORD);
        client.setType(LissTransferType.BINARY);
        return client;
    }

    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
