/*
 * Reads an unescaped packet as a message with a type, a serial number, data and a trailing
 * checksum. The range of the type byte decides the message class. isValid recomputes a CRC-16 over
 * every byte except the last two, using the table-driven calMessageBlockFCS, and compares the
 * result with the big-endian FCS. calMessageBlockFCS0 is a bitwise form of the checksum that no
 * method here calls.
 */
package cn.gd.seismology.realtimestream.geotech;

public class MessagePacket extends GeoTechPacket {
    public static final String cvsid = "$Id: MessagePacket.java,v 1.3 2003/07/04 08:22:19 jdoe Exp $";

// Message layout: TYPE (1 byte), SER (2 bytes, little-endian), DATA, FCS (2 bytes, big-endian)

    public MessagePacket(byte[] frame) {
        super(frame);
    }

    public MessagePacket(GeoTechPacket gPacket) {
        super(gPacket);
    }

    public int getType() {
        return ((int)frame[0]&0xff);
    }

    public int getSER() {
        // Example: bytes 1 and 2 of 0x34 and 0x12 give 0x1234.
        return ((((int)frame[2]&0xff) << 8) + ((int)frame[1]&0xff));
    }

    public int getFCS() {
        int ch1 = ((int)frame[ frame.length-2 ]&0xff);
        int ch2 = ((int)frame[ frame.length-1 ]&0xff);
        return ((ch1<<8)+ch2);
    }

    // Type
    // 00h - 1Fh - Data Frames
    public boolean isDataFramePacket() {
        return(getType() < 0x20);
    }
    // 20h - 5Fh - Command Response
    public boolean isResponsePacket() {
        return(getType() >= 0x20 && getType() < 0x60);
    }
    // 60h - 7Fh - Unsolicited Messages
    public boolean isUnsolicitedPacket() {
        return(getType() >= 0x60 && getType() < 0x80);
    }
    // above 80h - Commands
    public boolean isCommandPacket() {
        // Type 0x80 itself matches none of the four range tests.
        return(getType() > 0x80);
    }

    // Bitwise CRC-16 (polynomial 0x1021) over the message block
    public int calMessageBlockFCS0() {
        int value = 0;

        for (int n=0; n<frame.length - 2; n++) {
            byte aByte = frame[n];
            // The byte is sign-extended, but only bit 8 is read after each shift, so the loop
            // takes the message bits from most to least significant.
            int a = aByte;
            for (int count = 7; count >=0; count--) {
                a <<= 1;
                int b = (a >>> 8) & 1;
                if ( (value & 0x8000) != 0 )
                    value = ( (value << 1) + b ^ 0x1021);
                else
                    value = ( (value<<1) + b);

                value &= 0xffff;
            }
        }
        return value;
    }

    /*
     * poly = 0x1021
     */
    static final int[] crc16tab = new int [256];

    static {
        for (int i = 0; i < crc16tab.length; i++) {
            // Each entry is the CRC of one byte with polynomial 0x1021, zero start and most
            // significant bit first; for example, entry 1 works out to 0x1021. Bits above 16 are
            // masked off when the entry is stored.
            int crc = i << 8;
            for (int j = 0; j < 8; j++)
                crc = ( (crc << 1) ^ ( (crc & 0x8000) != 0 ? 0x1021 : 0));

            crc16tab[i] = crc & 0xffff;
        }
    }

    public int calMessageBlockFCS() {
        int val = 0;

        for (int n=0; n<frame.length-2; n++) {
            // The index is the high byte of the running CRC XOR the next message byte. val then
            // becomes (val << 8) XOR the table entry, kept to 16 bits, starting from 0 with no
            // final XOR.
            int b = crc16tab[( (val >>> 8) ^ (int) frame[n]) & 0xff];
            val = ( ( ((b >>> 8) ^ (val & 0xff)) << 8) + (b & 0xff) );
            val &= 0xffff;
        }
        return (val);
    }

    public boolean isValid() {
        // The checksum covers everything before the last two bytes, including the TYPE and SER
        // fields.
        return calMessageBlockFCS() == getFCS();
    }
}
