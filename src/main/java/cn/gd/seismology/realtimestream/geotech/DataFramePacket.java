/*
 * Reads the fields of a data-frame message whose escapes are already removed. Byte 3 packs GPS
 * flags and the channel number, and byte 4 holds a sample-rate code. Bytes 5 to 8 hold a
 * little-endian time tag in seconds, bytes 9 and 10 a state-of-health reading, and samples start
 * at byte 12. getSamples sizes its result from getSampleRate, so the array length equals the
 * decoded rate. The nested SOH class turns the two health bytes into a type code and a scaled
 * value.
 */
package cn.gd.seismology.realtimestream.geotech;

import java.util.Date;

public class DataFramePacket extends MessagePacket {
    public static final String cvsid = "$Id: DataFramePacket.java,v 1.3 2003/07/04 08:40:24 jdoe Exp $";

    public DataFramePacket(byte[] frame) {
        super(frame);
    }

    public DataFramePacket(GeoTechPacket gPacket) {
        super(gPacket);
    }

    /**
     * Bits 6, 5 and 4 of byte 3 are independent flags; the low nibble, read by getChan, is the
     * channel number.
     */
    public boolean isGpsPowerOn() {
        return (frame[3]&0x40) == 0x40;
    }

    public boolean isGpsEnable() {
        return (frame[3]&0x20) == 0x20;
    }

    public boolean isGpsTimeLock() {
        return (frame[3]&0x10) == 0x10;
    }

    public int getChan() {
        return (frame[3] & 0x0f);
    }

    // Sample rate indicator codes and the matching sample rates
    private static final int[] SRI = {20,21,22,23,24,25,30,31,32,33,34,35,40};
    private static final int[] RATE = {10,20,40,50,60,80,100,120,125,200,250,500,1000};

    /**
     * Searches SRI linearly, and the matching index picks the entry in RATE. For example, code 30
     * sits at index 6 and gives 100. A code missing from the table returns -1.
     */
    public int getSampleRate() {
        int sri = (int)frame[4]&0xff;
        int idx = -1;
        for (int i=0; i<SRI.length; i++)
            if (SRI[i] == sri) {
                idx = i;
                break;
            }
        if (idx != -1)
            return RATE[idx];
        return -1;
    }

    public Date getDataTimeTag() {
        // Byte 8 is the most significant and byte 5 the least; multiplying the seconds by 1000
        // gives the milliseconds that Date expects.
        long sec = (((int)frame[8]&0xff) << 24) + ( ((int)frame[7]&0xff) << 16)
            + ( ((int)frame[6]&0xff) << 8 ) + ((int)frame[5]&0xff);
        return new Date(sec*1000);
    }

    public SOH getSOH() {
        return new SOH(frame[9], frame[10]);
    }

    private static final int MASK24 = (1<<24) - 1;
    // Types 8 to 13 carry 24 bit little-endian signed samples
    public int[] getSamples() {
        // Math.max turns an unknown rate (-1) into a zero-length array instead of a negative size,
        // so such frames yield no samples.
        int[] samps = new int[Math.max(getSampleRate(), 0)];
        int type = getType();
        if (type >= 8 && type <= 13) {
            int idx = 12;
            // samples end before the two trailing FCS bytes
            for (int i=0; i < samps.length && idx + 2 < frame.length - 2; i++) {
                samps[i] = ( ((int)frame[idx+2]&0xff) << 16) + ( ((int)frame[idx+1]&0xff) <<8) + ( ((int)frame[idx]&0xff));
                if ( (samps[i]&0x00800000) == 0x00800000) {
                    // Sign-extends the 24-bit value. For example, raw 0xFFFFFE gives -(0xFFFFFF -
                    // 0xFFFFFE + 1) = -2.
                    samps[i] = - (MASK24 - samps[i] + 1);
                }
                idx+=3;
            }
        }
        return samps;
    }

    /**
     * Holds the type code taken from the high nibble (0 to 15) and a value scaled for that type;
     * types 10 to 15 fall to the default case and get value 0.
     */
    public static class SOH {
        public int type;
        public double value;

        public static final int TYPE_SPARE_SOH_INPUT = 0; // 0x00
        public static final int TYPE_INTERNAL_TEMPERATURE = 1; // 0x10
        public static final int TYPE_VPP_FLASH_SUPPLY = 2; // 0x20
        public static final int TYPE_N_15V_SUPPLY = 3; // 0x30
        public static final int TYPE_P_15V_SUPPLY = 4; // 0x40
        public static final int TYPE_N_5V_SUPPLY = 5; // 0x50
        public static final int TYPE_P_5V_SUPPLY = 6; // 0x60
        public static final int TYPE_DC_INPUT_VOLTAGE = 7; // 0x70
        public static final int TYPE_DIGITAL_INPUT = 8; // 0x80
        public static final int TYPE_EXPANSION_TEMPERATURE = 9; // 0x90

        /**
         * The high nibble of hi selects the type. The 12-bit raw value is built as the low nibble
         * of hi shifted left 8 plus lo.
         */
        public SOH(byte lo, byte hi) {
            // Example: hi 0x1A and lo 0x34 give type 1 and v = 0xA34 = 2612, so value = -50 +
            // 0.030525 * 2612, about 29.73.
            type = ((int)hi&0xff) >> 4;

            int v = ( ((int)hi&0x0f)<<8) + ((int)lo&0xff);
            switch (type) {
                case TYPE_SPARE_SOH_INPUT:
                    value = -4.884*v + 10.0;
                    break;
                case TYPE_INTERNAL_TEMPERATURE:
                    value = -50 + 0.030525 * v;
                    break;
                case TYPE_VPP_FLASH_SUPPLY:
                    value = 6.166 * v;
                    break;
                case TYPE_N_15V_SUPPLY:
                    value = -6.105 * v;
                    break;
                case TYPE_P_15V_SUPPLY:
                    value = 6.166 * v;
                    break;
                case TYPE_N_5V_SUPPLY:
                    value = -1.832 * v;
                    break;
                case TYPE_P_5V_SUPPLY:
                    value = 1.832 * v;
                    break;
                case TYPE_DC_INPUT_VOLTAGE:
                    value = 6.166 * v;
                    break;
                case TYPE_DIGITAL_INPUT:
                    value = v;
                    break;
                case TYPE_EXPANSION_TEMPERATURE:
                    v = ( ((int)hi&0x0f)<<8) + ((int)lo&0xff);
                    // Only the expansion temperature reads the 12 bits as signed. For example,
                    // 0xFFE becomes -(0xFFF - 0xFFE + 1) = -2, which gives a value of -1.0.
                    if ((v&0x00000800) == 0x00000800) {
                        v = - (0x00000FFF - v + 1);
                    }
                    value = v / 2.0;
                    break;
                default:
                    value = 0;
                    break;
            }
        }
        
    }
}
