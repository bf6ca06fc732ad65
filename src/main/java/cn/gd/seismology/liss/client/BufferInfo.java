package cn.gd.seismology.liss.client;

import java.util.StringTokenizer;

/**
 * The buffer of one station as GETI lists it: one line per record,
 * sequence number, channel, start time, sample count and sample rate, split by tabs.
 */
public class BufferInfo {
    private String[] lines;

    BufferInfo(String[] lines) {
        this.lines = lines;
    }

    /**
     * @return the sequence numbers of the records in the buffer, oldest first
     */
    public String[] getAllSeqNumber() {
        String[] seqNumbers = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Only the first tab-separated field, the sequence number, is kept; retrieveLines has
            // already dropped the empty lines.
            seqNumbers[i] = new StringTokenizer(lines[i], "\t").nextToken();
        }
        return seqNumbers;
    }
}
