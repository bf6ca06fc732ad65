/*
 * Holds one packet's bytes with the framing escapes undone. The bytes 0xE0 to 0xE5 are reserved
 * framing codes. On the wire, each one travels as FLAG followed by the code XOR 0xA0; removeEsc
 * reverses this on construction, and toEscPacket reapplies it and adds the SYNC and EOF bytes.
 */
package cn.gd.seismology.realtimestream.geotech;

public class GeoTechPacket {
    public static final String cvsid = "$Id: GeoTechPacket.java,v 1.3 2003/07/04 08:40:24 jdoe Exp $";

    public static final int FLAG = 0xe0;
    public static final int ACK  = 0xe1;
    public static final int NAK  = 0xe2;
    public static final int SYNC = 0xe3;
    public static final int CAN  = 0xe4;
    public static final int EOF  = 0xe5;

    static int syncByte = 0xe3;
    byte[] frame;
    static int eofByte = 0xe5;


    public GeoTechPacket(byte[] frame) {
        // Escapes are removed inside the caller's array; the stored frame is a new array of the
        // unescaped length.
        this.frame = removeEsc(frame, 0, frame.length);
    }

    public GeoTechPacket(byte[] frame, int off, int len) {
        this.frame = removeEsc(frame, off, len);
    }

    public GeoTechPacket(GeoTechPacket gPacket) {
        this.frame = gPacket.frame;
    }

    public byte[] getFrame() {
        return this.frame;
    }

    public boolean isControlPacket() {
        // A one-byte packet is treated as a control packet.
        return (frame.length == 1);
    }


    byte[] removeEsc(byte[] buffer,int off,int len) {
        int n = len;

        for (int i=off; i<off+n-1; i++) {
            // Example: the pair E0 43 becomes E0 | 43 = E3, the following bytes shift down one
            // place, and n drops by one.
            if (buffer[i] == (byte) (FLAG & 0xff) && (buffer[i + 1] >= 0x40 && buffer[i + 1] <= 0x45)) {
                // merge the escape pair into one byte and shift the rest down
                buffer[i] |= buffer[i+1];

                // The shift runs up to off+n, the end of the data in the buffer.
                for (int j=i+2; j<off+n; j++)
                    buffer[j-1] = buffer[j];

                n--;
            }
        }

        byte[] ret = new byte[n];
        System.arraycopy(buffer, off, ret, 0, n);

        return ret;
    }

    public byte[] toEscPacket() {
        byte[] buf = new byte[frame.length * 2];
        int n = 0;

        for (int i=0; i<frame.length; i++) {
            if ( ((int)frame[i]&0xff) >= GeoTechPacket.FLAG &&
                 ((int)frame[i]&0xff) <= GeoTechPacket.EOF ) {
                buf[n++] = (byte)(GeoTechPacket.FLAG & 0xff);
                // XOR with 0xA0 maps E0 to E5 onto 40 to 45, the range removeEsc accepts; for
                // example, E5 becomes 45.
                buf[n++] = (byte) ( frame[i] ^ (byte)0xa0);
            } else
                buf[n++] = frame[i];
        }

        // buf is sized for the worst case in which every byte is escaped; the result adds SYNC in
        // front and EOF at the end, n + 2 bytes in all.
        byte[] ret = new byte[n+2];
        ret[0] = (byte)(GeoTechPacket.SYNC & 0xff);
        System.arraycopy(buf, 0, ret, 1, n);
        ret[n+1] = (byte)(GeoTechPacket.EOF & 0xff);

        return ret;
    }
}
