package cn.gd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.gd.seismology.realtimestream.CmdResponseManager;
import cn.gd.seismology.realtimestream.edasframe.GenericFrame;

import java.util.Vector;

import org.junit.Test;

public class FixQueueTest {

    /** CmdResponseManager's queue tells its listeners of each response added. */
    @Test
    public void listenersHearEachAddedResponse() throws Exception {
        final Vector heard = new Vector();
        QueueAddElementEventListener l = new QueueAddElementEventListener() {
            public void QueueAddElementHandler(QueueAddElementEvent e) {
                heard.add(e.getQueueID() + " " + ((CmdResponseManager.Node) e.getValue()).comPort);
            }
        };
        byte[] frame = GenericFrame.build_1015_Frame(7);
        CmdResponseManager.addQueueAddElementEventListener(l);
        CmdResponseManager.addCmdResponse("COM1", GenericFrame.buildGenericFrame(frame, 4));
        CmdResponseManager.removeQueueAddElementEventListener(l);
        CmdResponseManager.addCmdResponse("COM2", GenericFrame.buildGenericFrame(frame, 4));
        assertEquals("[cmdRsp COM1]", heard.toString());
    }

    /** Beyond its max size the queue drops its oldest elements. */
    @Test
    public void fullQueueDropsFromTheFront() {
        FixQueue q = new SynchronizedFixQueue(2, "q");
        q.addBack("a");
        q.addBack("b");
        q.addBack("c");
        assertEquals(2, q.getSize());
        assertEquals("b", q.getFront());
        assertEquals("c", q.at(1));
        assertNull(q.at(2));
        q.setMaxQueueSize(1);
        q.addBack("d");
        assertEquals(1, q.getSize());
        assertEquals("d", q.getFront());
    }
}
