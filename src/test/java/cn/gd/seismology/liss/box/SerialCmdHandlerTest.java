package cn.gd.seismology.liss.box;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The control port as Serial2Server.main starts it: SerialCmdHandler on a ServerSocket with the
 * table of the ports that loadCFG read.
 */
public class SerialCmdHandlerTest {

    @Test
    public void useListsThePortsAndSelectsOneByStation() throws Exception {
        PortConnectStation pcs = new PortConnectStation();
        pcs.comPort = "/tmp/ttyS0";
        pcs.stationCode = "TST";
        pcs.chanDis = new String[] {"GD/TST/00/BHZ:BHE:BHN", "GD/TST/01/LHZ:LHE:LHN"};
        Hashtable pcsTable = new Hashtable();
        pcsTable.put(pcs.comPort, pcs);
        ServerSocket ss = new ServerSocket(0, 1);
        SerialCmdHandler cmdHandler = new SerialCmdHandler(ss, pcsTable);
        cmdHandler.setDaemon(true);
        cmdHandler.start();

        Socket s = new Socket("127.0.0.1", ss.getLocalPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        out.print("USE\r\n");
        out.flush();
        assertEquals("200-Begin", in.readLine());
        assertEquals("/tmp/ttyS0\tTST/2", in.readLine());
        assertEquals("200 End", in.readLine());
        out.print("use tst\r\nxyz\r\nquit\r\n");
        out.flush();
        assertEquals("200 USE command successful: use /tmp/ttyS0", in.readLine());
        assertEquals("500 'xyz': command not understood.", in.readLine());
        assertEquals("221 Goodbye.", in.readLine());
        assertNull(in.readLine());
        s.close();
    }
}
