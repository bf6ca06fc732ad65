/*
 * Turns a byte stream of escaped packets into DataFrame objects, one packet per call.
 * readDataFrame waits for buffered input, scans for the SYNC byte and reads up to the EOF byte
 * into a shared 4 KB buffer. It then removes escapes, checks the message type and checksum, and
 * maps the samples, time and rate into a DataFrame. Channel locators come from SiteInfo, which is
 * built from the description strings given to the constructor; its parser also sets siteID, and
 * every lookup uses that value. A failed step logs to standard error and returns null, while I/O
 * errors propagate.
 */
package cn.gd.seismology.realtimestream.geotech;

import cn.gd.seismology.ChannelLocator;
import cn.gd.seismology.realtimestream.DataFrame;
import cn.gd.seismology.realtimestream.DataFrameInput;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class GeoTechInputStream implements DataFrameInput {
    public static final String cvsid = "$Id: GeoTechInputStream.java,v 1.6 2004/06/16 13:58:00 jdoe Exp $";

    private static final String[] compCode = { "Z", "N", "E"};

    private static final int[] frameHead = {GeoTechPacket.SYNC};   // SYNC byte

    private int headLen = frameHead.length;
    /**
     * head is a ring of the last headLen bytes read; with a single SYNC byte it holds one byte.
     */
    private int[] head; // SYNC

    InputStream in;
    String comPort;

    private byte[] buffer;

    /**
     * Assigned by SiteInfo.parseSiteInfo from each description's location ID, so it keeps the last
     * one parsed; all locator lookups use it, not the packet's SER.
     */
    private int siteID;

    private SiteInfo siteInfo = null;

    private int origenal_site_id = 0;

    private boolean blogLost = false;


    public GeoTechInputStream(InputStream in, String comPort, String[] chanDiscription) {
        head = new int[headLen];
        this.in = in;
        this.comPort = comPort;

        buffer = new byte[ 1024*4 ];

        siteInfo = new SiteInfo(chanDiscription);
    }

    public int get_origenal_site_id() {
        return origenal_site_id;
    }

    public int getTotalChannels() {
        return siteInfo.getChannalSize();
    }


    public void close() {

        try {
            in.close();
        } catch (IOException ioEx) {}

    }

    public void setLogLost(boolean bLogLost) {
        blogLost = bLogLost;
    }

    /**
     * Once the wait succeeds, each call consumes one packet from the stream whether or not it
     * yields a frame. Control packets, non-data messages and bad checksums are dropped with a null
     * result.
     */
    public final DataFrame[] readDataFrame() throws IOException {
        if (!hasEnoughData()) {
            System.err.println(new Date() +":\t"+siteInfo.getChannelLocator(siteID, "Z").getStationCode()+" could not read enough data!");
            return null;
        }

        // read Frame Header:
        if (! findFrameHead()) {
            System.err.println(new Date() +":\t"+siteInfo.getChannelLocator(siteID, "Z").getStationCode()+" could not find Frame Head!");
            return null;
        }

        int n = readOnePacket();

        if (n == -1) {
            System.err.println(new Date() +":\t"+siteInfo.getChannelLocator(siteID, "Z").getStationCode()+" read One Packet return -1");
            return null;
        }

        // findFrameHead has already consumed the SYNC byte, so buffer starts at the TYPE byte.
        // Escapes are removed inside buffer itself, so the packet can be shorter than n.
        GeoTechPacket gpacket = new GeoTechPacket(buffer, 0, n);

        if (gpacket.isControlPacket()) {
            System.err.println(new Date() +":\t"+siteInfo.getChannelLocator(siteID, "Z").getStationCode()+" the data is ControlPacket");
            return null;
        }

        // The copy constructor shares the same frame array, so no bytes are copied.
        MessagePacket msgPacket = new MessagePacket(gpacket);
        if (! msgPacket.isDataFramePacket()) {
           System.err.println(new Date() +":\t"+siteInfo.getChannelLocator(siteID, "Z").getStationCode()+" the data is not DataFramePacket");
           return null;
        }
        if ( !msgPacket.isValid() ) {
            System.err.println(new Date() +":\t"+siteInfo.getChannelLocator(siteID, "Z").getStationCode()+" the DataFramePacket is not valid");
            return null;
        }

        DataFramePacket dfPacket = new DataFramePacket(gpacket);

        DataFrame[] dFrame = new DataFrame[1];
        dFrame[0] = new DataFrame();
        dFrame[0].data = dfPacket.getSamples();
        dFrame[0].flag = 0;
        // Only types 9 and 10 set flag 1; the other sample-carrying types (8 and 11 to 13) leave
        // it 0.
        if (dfPacket.getType() == 9 || dfPacket.getType() == 10) {
            dFrame[0].flag = 1;
        }
        dFrame[0].siteID = dfPacket.getSER();

        // Seconds since the epoch; ns stays 0 because the time tag has one-second resolution.
        dFrame[0].time = dfPacket.getDataTimeTag().getTime() / 1000;
        dFrame[0].ns = 0;
        dFrame[0].sampRate = dfPacket.getSampleRate();

        int chan = dfPacket.getChan();
        // Channels 0, 1 and 2 map to Z, N and E. Higher channel numbers give an empty component,
        // whose lookup returns a blank ChannelLocator.
        String comp = chan < compCode.length ? compCode[chan] : "";
        dFrame[0].setChannelLocator(siteInfo.getChannelLocator(siteID, comp));

        return dFrame;
    }

    /**
     * Reads one byte at a time through forceRead until the ring matches frameHead, discarding
     * every byte before it; it returns false only when a read yields -1.
     */
    private boolean findFrameHead() throws IOException {
        for(int i=0; i<headLen; i++) head[i]=0;

        int firstIdx = 0;
        int ret;
        boolean found = false;
        while ((ret=forceRead(in)) != -1) {
            head[firstIdx%headLen] = ret;

            for (int i=firstIdx; i<firstIdx+headLen; i++) {
                // Walks the ring from the slot after the newest, that is from oldest to newest,
                // against frameHead in order; with headLen 1 this tests only the byte just read.
                if (head[(i+1)%headLen] != frameHead[i-firstIdx]) {
                    found = false;
                    break;
                } else
                    found = true;
            }
            if (found) break;
            else {
                firstIdx++;
                firstIdx %= headLen; // reset index
            }
        }

        if (!found) {
            System.err.println(new Date() +":\t"+siteInfo.getChannelLocator(siteID, "Z").getStationCode()+" has enough data to read, but I can't found Frame Header \"0xC0\".");
            return false;
        } else
            return true;
    }

    /**
     * Polls available() once per millisecond for up to 3000 tries and returns true as soon as 512
     * bytes are buffered. From the 1000th short poll on, it returns false if nothing is buffered
     * at all. If the tries run out, it returns true even with fewer than 512 bytes.
     */
    private boolean hasEnoughData() throws IOException {
        int delay = 3000;
        int count = 0;

        while (delay != 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {}
            delay --;

            if (in.available() < 512) {
                if (count++ >998 && in.available() == 0) {
                    return false;
                }
            } else
                break;
        }

        delay = 3000 - delay;

        return true;
    }

    // Reads up to and including the EOF byte; returns the packet length without it
    private int readOnePacket() throws IOException {
        // Stores bytes from index 0 up to and including EOF. If the buffer fills before an EOF
        // arrives, it returns -1 and the bytes read so far are left unused.
        int i=0;
        while ((buffer[i++] = (byte) forceRead(in)) != (byte) GeoTechPacket.EOF && i < buffer.length) {}

        if (i>=buffer.length)
            return -1;
        else
            return i-1;
    }

    /**
     * Sleeps in 1 ms steps until available() reports at least one byte, then returns read(), which
     * gives 0 to 255 or -1.
     */
    private int forceRead(InputStream input) throws IOException {
        int c=-1;
        while ( (c=input.available()) < 1 ) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {}
        }
        return input.read();
    }

    /**
     * Maps keys made of a component letter plus a location ID, such as "Z0", to ChannelLocator
     * objects.
     */
    class SiteInfo {
        Hashtable chanTable;

        public SiteInfo(String[] chanDiscription) {
            chanTable = new Hashtable();

            for (int i=0; i<chanDiscription.length; i++)
                try {
                    parseSiteInfo(chanDiscription[i]);
                } catch (NoSuchElementException nseEx) {
                    nseEx.printStackTrace();
                }
        }

        /**
         * Tokens are separated by '/' or ':': network, station and location, then channel codes.
         * For example, "XX/ABC/00:BHZ:BHN:BHE" stores three locators under "Z0", "N0" and "E0".
         * Missing leading tokens throw NoSuchElementException, which the constructor catches and
         * prints.
         */
        public void parseSiteInfo(String chanDiscription) throws NoSuchElementException {
            StringTokenizer sToken = new StringTokenizer(chanDiscription, "/:");

            String netCode = sToken.nextToken();
            String stationCode = sToken.nextToken();
            String locID = sToken.nextToken();
            // Sets the outer siteID on every call, so after construction it holds the last
            // description's location.
            siteID = Integer.parseInt(locID);

            int i=0;
            while (sToken.hasMoreTokens()) {
                ChannelLocator chanLocator = new ChannelLocator();
                String chanCode = sToken.nextToken();
                chanLocator.setChannelLocator(netCode, stationCode, locID, chanCode);
                // Channel codes are paired with Z, N and E in the order they appear; the key uses
                // the parsed integer, so "00" and "0" produce the same key.
                chanTable.put(compCode[i++] + Integer.parseInt(locID), chanLocator);
            }
        }

        /**
         * A missing key yields a new empty ChannelLocator rather than null, so the log messages in
         * readDataFrame can call getStationCode on the result.
         */
        public ChannelLocator getChannelLocator(int siteID, String compCode) {
            ChannelLocator chanLocator = (ChannelLocator)chanTable.get(compCode + siteID);

            if (chanLocator == null)
                chanLocator = new ChannelLocator();

            return chanLocator;
        }

        /**
         * Counts stored locators across all descriptions; a repeated key counts once.
         */
        public int getChannalSize() {
            return chanTable.size();
        }
    }
}
