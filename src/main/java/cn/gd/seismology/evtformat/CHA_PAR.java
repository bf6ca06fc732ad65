package cn.gd.seismology.evtformat;

import java.io.Serializable;

/**
*
* <p>Title: </p>
*<p>Description: channel parameter</p>
*
*/
class CHA_PAR implements Serializable {
    public static final String cvsid = "$Id: CHA_PAR.java,v 1.3 2002/01/14 08:20:21 dev Exp $";
    static final long serialVersionUID = 8560827091422677397L;

    public String name;    // :STATION NAME
    public int no;         // :CHANNEL No
    public float factor;   // :DIGIT VALUE TO MV VALUE FACTOR
    public int respstep;   // :RESPONSE STEP NUMBER
    /**
     * Every instance allocates the full 12288-byte response buffer, and the buffer is serialized
     * along with the other fields.
     */
    public byte[] resp = new byte[12288];  //:RESPONSE DATA
    public CHA_PAR(){
        name = "";
    }
}
