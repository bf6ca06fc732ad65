package cn.gd.seismology.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * StationProfile - the network/station/channel description of a network, read from XML:
 * <pre>
 * &lt;network clat="23.1" clon="113.3" calt="0.02"&gt;            (calt in km)
 *   &lt;station net="GD" sta="GZH" staType="..." coordsys="..." mtype="..."
 *            lat="23.1" lon="113.3" elev="11.0"&gt;
 *     &lt;channel locID="00" cha="BHZ" sampleRate="100" hang="0" vang="-90"&gt;
 *       &lt;tranFun sensitivity="..." calper="..." sfactor="..." iunits="um/s"
 *                nzero="2" npole="2"&gt;
 *         &lt;zero&gt;re im re im&lt;/zero&gt;
 *         &lt;pole&gt;re im re im&lt;/pole&gt;
 *       &lt;/tranFun&gt;
 *     &lt;/channel&gt;
 *   &lt;/station&gt;
 * &lt;/network&gt;
 * </pre>
 * Stations are looked up by their station code.
 */
public class StationProfile {

    private double clat;
    private double clon;
    private double calt;
    private Vector stationList = new Vector();     // station codes in file order
    private Hashtable stations = new Hashtable();  // station code -> Station

    public StationProfile() {
    }

    /**
     * Reads the network description; a document that is not well formed or a number
     * attribute that is missing or not a number throws IOException.
     */
    public void parseNetwork(InputStream in) throws IOException {
        Element net;
        try {
            // A parse failure is rethrown as IOException, so callers handle a single exception
            // type.
            net = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (SAXException ex) {
            throw new IOException("station profile: " + ex.getMessage());
        } catch (ParserConfigurationException ex) {
            throw new IOException("station profile: " + ex.getMessage());
        }
        // A missing attribute reads as "", which fails to parse and throws IOException, so all
        // three are required.
        clat = number(net, "clat");
        clon = number(net, "clon");
        calt = number(net, "calt");

        // getElementsByTagName finds stations at any depth, in document order.
        NodeList nl = net.getElementsByTagName("station");
        for (int i = 0; i < nl.getLength(); i++) {
            // A station that fails to parse throws, and the stations added before it stay in the
            // profile. Calling parseNetwork again adds to the stations already there.
            Station st = new Station((Element) nl.item(i));
            // A repeated station code is listed twice here, while the later station replaces the
            // earlier one in the table.
            stationList.add(st.sta);
            stations.put(st.sta, st);
        }
    }

    public double getClat() {
        return clat;
    }

    public double getClon() {
        return clon;
    }

    public double getCalt() {
        return calt;
    }

    public int getNStation() {
        return stationList.size();
    }

    /**
     * @return the station codes, in file order
     */
    public Vector getStationList() {
        // This is the profile's own Vector: a caller that changes it changes the profile.
        return stationList;
    }

    /**
     * @return the station, or null if the profile has none of that code
     */
    public Station getStation(String sta) {
        return (Station) stations.get(sta);
    }

    /**
     * @return all channels of a station, none for an unknown station
     */
    public Channel[] getAllChannel(String sta) {
        Station st = getStation(sta);
        if (st == null)
            return new Channel[0];
        Channel[] chns = new Channel[st.channels.size()];
        st.channels.toArray(chns);
        return chns;
    }

    /**
     * @return the channels of a station that have this location id
     */
    public Channel[] getAllChannel(String sta, String locID) {
        Channel[] all = getAllChannel(sta);
        Vector v = new Vector();
        for (int i = 0; i < all.length; i++) {
            // A channel without a locID attribute has "", so it matches only locID "".
            if (all[i].locID.equals(locID))
                v.add(all[i]);
        }
        Channel[] chns = new Channel[v.size()];
        v.toArray(chns);
        return chns;
    }

    /**
     * @return the channel, or null if the station has no such location id and channel
     */
    public Channel getChannel(String sta, String locID, String cha) {
        Channel[] chns = getAllChannel(sta, locID);
        for (int i = 0; i < chns.length; i++) {
            if (chns[i].cha.equals(cha))
                return chns[i];
        }
        return null;
    }

    private static double number(Element e, String name) throws IOException {
        try {
            // getAttribute gives "" for a missing attribute, so a missing attribute and a bad
            // number throw the same IOException.
            return Double.parseDouble(e.getAttribute(name).trim());
        } catch (NumberFormatException ex) {
            throw new IOException("station profile: <" + e.getTagName() + "> " + name + "=\""
                                  + e.getAttribute(name) + "\" is not a number");
        }
    }

    private static int integer(Element e, String name) throws IOException {
        try {
            return Integer.parseInt(e.getAttribute(name).trim());
        } catch (NumberFormatException ex) {
            throw new IOException("station profile: <" + e.getTagName() + "> " + name + "=\""
                                  + e.getAttribute(name) + "\" is not an integer");
        }
    }

    /** the text of the first child element of that name, "" if there is none */
    private static String text(Element e, String name) {
        NodeList nl = e.getElementsByTagName(name);
        // getTextContent joins the text of any nested elements too.
        return nl.getLength() == 0 ? "" : nl.item(0).getTextContent();
    }

    /** a station and its channels */
    public static class Station {
        private String net;
        private String sta;
        private String staType;
        private String coordsys;
        private String mtype;
        private double lat;
        private double lon;
        private double elev;
        private Vector channels = new Vector();

        Station(Element e) throws IOException {
            // Missing string attributes read as "", never null.
            net = e.getAttribute("net");
            sta = e.getAttribute("sta");
            staType = e.getAttribute("staType");
            coordsys = e.getAttribute("coordsys");
            mtype = e.getAttribute("mtype");
            lat = number(e, "lat");
            lon = number(e, "lon");
            elev = number(e, "elev");
            NodeList nl = e.getElementsByTagName("channel");
            for (int i = 0; i < nl.getLength(); i++)
                channels.add(new Channel((Element) nl.item(i)));
        }

        public String getNet() {
            return net;
        }

        public String getSta() {
            return sta;
        }

        public String getStaType() {
            return staType;
        }

        public String getCoordsys() {
            return coordsys;
        }

        public String getMtype() {
            return mtype;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public double getElev() {
            return elev;
        }
    }

    /** one channel of a station */
    public static class Channel {
        private String locID;
        private String cha;
        private double sampleRate;
        private double hang;
        private double vang;
        private TranFun tranFun;

        Channel(Element e) throws IOException {
            locID = e.getAttribute("locID");
            cha = e.getAttribute("cha");
            sampleRate = number(e, "sampleRate");
            hang = number(e, "hang");
            vang = number(e, "vang");
            // Every channel needs a tranFun; only the first is read.
            NodeList nl = e.getElementsByTagName("tranFun");
            if (nl.getLength() == 0)
                throw new IOException("station profile: channel " + cha + " has no <tranFun>");
            tranFun = new TranFun((Element) nl.item(0));
        }

        public String getLocID() {
            return locID;
        }

        public String getCha() {
            return cha;
        }

        public double getSampleRate() {
            return sampleRate;
        }

        public double getHang() {
            return hang;
        }

        public double getVang() {
            return vang;
        }

        public TranFun getTranFun() {
            return tranFun;
        }
    }

    /**
     * The transfer function of a channel: zeros and poles are whitespace-separated
     * real and imaginary pairs, nzero and npole of them.
     */
    public static class TranFun {
        private double sensitivity;
        private double calper;
        private double sfactor;
        private String iunits;
        private int nzero;
        private int npole;
        private String zero;
        private String pole;

        TranFun(Element e) throws IOException {
            sensitivity = number(e, "sensitivity");
            calper = number(e, "calper");
            sfactor = number(e, "sfactor");
            iunits = e.getAttribute("iunits");
            nzero = integer(e, "nzero");
            npole = integer(e, "npole");
            // The zero and pole texts are kept as written; they are neither split nor counted
            // against nzero and npole.
            zero = text(e, "zero");
            pole = text(e, "pole");
        }

        public double getSensitivity() {
            return sensitivity;
        }

        public double getCalper() {
            return calper;
        }

        public double getSfactor() {
            return sfactor;
        }

        public String getIunits() {
            return iunits;
        }

        public int getNzero() {
            return nzero;
        }

        public int getNpole() {
            return npole;
        }

        public String getZero() {
            return zero;
        }

        public String getPole() {
            return pole;
        }
    }
}
