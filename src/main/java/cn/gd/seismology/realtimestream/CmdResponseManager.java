/*
 * Static, non-instantiable holder of one process-wide queue of Nodes, each pairing a com port
 * string with a GenericFrame. addCmdResponse appends to the back of that queue. Listeners added or
 * removed through this class are attached to the same queue object, so all callers share one
 * stream of responses.
 */
package cn.gd.seismology.realtimestream;

import cn.gd.seismology.realtimestream.edasframe.GenericFrame;
import cn.gd.util.QueueAddElementEventListener;
import cn.gd.util.SynchronizedFixQueue;

public class CmdResponseManager {

    public final static String cvsid = "$Id: CmdResponseManager.java,v 1.7 2003/07/10 08:18:50 devuser Exp $";

    private CmdResponseManager() {
    }

    private static SynchronizedFixQueue cmdRsp = new SynchronizedFixQueue(64, "cmdRsp");

    public static void addCmdResponse(String comPort, GenericFrame gframe) {
        cmdRsp.addBack(new Node(comPort, gframe));
    }

    public static void addQueueAddElementEventListener(
            QueueAddElementEventListener listener) {
        cmdRsp.addQueueAddElementEventListener(listener);
    }

    public static void removeQueueAddElementEventListener(
            QueueAddElementEventListener listener) {
        cmdRsp.removeQueueAddElementEventListener(listener);
    }


    /**
     * Public mutable fields with no null checks: a null port or frame is stored as given.
     */
    public static class Node {
        public String comPort;
        public GenericFrame gframe;
        public Node(String comPort, GenericFrame gframe) {
            this.comPort = comPort;
            this.gframe = gframe;
        }
    }
}
