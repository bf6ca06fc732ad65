package cn.gd.seismology.config;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XmlLocation - a location result (network, velocity model, source, stations, phases)
 * read from XML. Each field is a child element of the same name:
 * <pre>
 * &lt;Location&gt;
 *   &lt;Network&gt; Code Cname Sname &lt;/Network&gt;
 *   &lt;VelModel&gt; Vp_vs Layer_num, then Layer_num times Thinckness and Vel_p &lt;/VelModel&gt;
 *   &lt;Source&gt; Cata_id Event_id Operator Save_time Eq_type O_Time Lat Lon Depth
 *            Ml Ms Md Mb mmB Mw M Dmin Gap_azi Rms Erh Erz Qloc Qnet Qcom
 *            Sum_stn Used_stn Sum_pha Used_pha bExplosion Epic_id Rgin_id Location_cname &lt;/Source&gt;
 *   &lt;Station&gt; Net Code Cname Sname Sta_type Lat Lon Coordsys Elev MType TransmitType
 *             P_travtime_corr S_travtime_corr Mag_corr [Ondate] [Offdate] [Comment] &lt;/Station&gt; ...
 *   &lt;Phase&gt; Net Sta_code Loc_id Chan_code Rec_type Phase_name Phase_time Amp_type Amp Period
 *           Weight Source_id Clarity Wsign Resi Ml Ms Md Mb mmB Mw &lt;/Phase&gt; ...
 * &lt;/Location&gt;
 * </pre>
 * Times are "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" in the local time
 * zone; bExplosion is true/false (or Y/N). Every field but those in brackets must be there.
 */
public class XmlLocation {

    private Network network;
    private VelModel velModel;
    private SourceParam source;
    private Vector stations = new Vector();
    private Vector phases = new Vector();

    public XmlLocation() {
    }

    /**
     * Reads a location result.
     * @return true if the document is a complete location result; otherwise the reason is
     * printed to System.err and false is returned
     */
    public boolean parseLocation(InputStream in) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External entities, the external DTD and XInclude are not loaded, so parsing reads
            // only the given stream.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setXIncludeAware(false);
            Element root = dbf.newDocumentBuilder().parse(in).getDocumentElement();

            // The result is built in locals and stored only at the end. A failed parse leaves the
            // previous result in place.
            Network nw = new Network();
            fill(nw, child(root, "Network"));
            Element e = child(root, "VelModel");
            VelModel vm = new VelModel();
            fill(vm, e);
            // fill skips the double[] fields, and Layer_num is set by fill above, so these two
            // calls must come after it.
            vm.Thinckness = numbers(e, "Thinckness", vm.Layer_num);
            vm.Vel_p = numbers(e, "Vel_p", vm.Layer_num);
            SourceParam src = new SourceParam();
            fill(src, child(root, "Source"));

            Vector stns = new Vector();
            Vector phas = new Vector();
            // Only direct children count, in document order; other elements are ignored. Text
            // nodes are named "#text", so the casts below only ever see elements.
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeName().equals("Station")) {
                    Station st = new Station();
                    fill(st, (Element) n);
                    stns.add(st);
                } else if (n.getNodeName().equals("Phase")) {
                    Phase ph = new Phase();
                    fill(ph, (Element) n);
                    phas.add(ph);
                }
            }

            network = nw;
            velModel = vm;
            source = src;
            stations = stns;
            phases = phas;
            return true;
        } catch (Exception ex) {
            System.err.println(new Date() + ":\tXmlLocation: not a location result: " + ex);
            return false;
        }
    }

    public Network getNetwork() {
        return network;
    }

    public VelModel getVelModel() {
        return velModel;
    }

    public SourceParam getSource() {
        return source;
    }

    /**
     * @return the Station of each &lt;Station&gt;, in document order
     */
    public Vector getStations() {
        return stations;
    }

    /**
     * @return the Phase of each &lt;Phase&gt;, in document order
     */
    public Vector getPhases() {
        return phases;
    }

    /** fields that a document may leave out; they stay null */
    private static final String OPTIONAL = " Ondate Offdate Comment ";

    /**
     * Sets each public field of o from the child element of the same name, by the field's
     * type; the arrays of VelModel are read apart.
     */
    private static void fill(Object o, Element e) throws Exception {
        // Every field is looked up by name, so the order getFields returns does not matter.
        Field[] fs = o.getClass().getFields();
        for (int i = 0; i < fs.length; i++) {
            Field f = fs[i];
            Class t = f.getType();
            // A missing optional field stays null. Present but empty, it still goes on and fails
            // as a time.
            if (t == double[].class
                || (find(e, f.getName()) == null && OPTIONAL.indexOf(" " + f.getName() + " ") >= 0))
                continue;
            // A required field that is missing throws from child().
            String s = text(e, f.getName());
            if (t == String.class)
                f.set(o, s);
            else if (t == double.class)
                f.setDouble(o, Double.parseDouble(s));
            else if (t == int.class)
                f.setInt(o, Integer.parseInt(s));
            else if (t == boolean.class)
                f.setBoolean(o, s.equalsIgnoreCase("true") || s.equalsIgnoreCase("Y"));
            else
                f.set(o, date(f.getName(), s));
        }
    }

    /** the first child element of that name, or null */
    private static Element find(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
                return (Element) n;
        }
        return null;
    }

    private static Element child(Element parent, String name) throws Exception {
        // Unlike getElementsByTagName, this looks only at direct children.
        Element e = find(parent, name);
        if (e == null)
            throw new Exception("<" + parent.getNodeName() + "> has no <" + name + ">");
        return e;
    }

    private static String text(Element parent, String name) throws Exception {
        return child(parent, name).getTextContent().trim();
    }

    /** the first count child elements of that name, as numbers */
    private static double[] numbers(Element parent, String name, int count) throws Exception {
        NodeList nl = parent.getChildNodes();
        double[] d = new double[count];
        int i = 0;
        // Elements beyond count are ignored; fewer than count throws below.
        for (int k = 0; k < nl.getLength() && i < count; k++) {
            if (nl.item(k).getNodeName().equals(name))
                d[i++] = Double.parseDouble(nl.item(k).getTextContent().trim());
        }
        if (i < count)
            throw new Exception("<" + parent.getNodeName() + "> has " + i + " <" + name + ">, needs " + count);
        return d;
    }

    private static final String[] DATE_FORMATS = {
        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private static Date date(String name, String s) throws Exception {
        for (int i = 0; i < DATE_FORMATS.length; i++) {
            // SimpleDateFormat is not thread-safe, so each call makes its own.
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMATS[i]);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            df.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = df.parse(s, pos);
            // The whole string must be used up. A shorter pattern would otherwise parse only the
            // front of a longer time and drop the rest.
            if (d != null && pos.getIndex() == s.length())
                return d;
        }
        throw new Exception("<" + name + "> " + s + " is not a time");
    }

    /** the network that located the event */
    public static class Network {
        public String Code;
        public String Cname;
        public String Sname;
    }

    /** the layered velocity model: Layer_num layers of thickness and P velocity */
    public static class VelModel {
        public double Vp_vs;
        public int Layer_num;
        public double[] Thinckness;
        public double[] Vel_p;
    }

    /** the source parameters of the event */
    public static class SourceParam {
        public String Cata_id;
        public String Event_id;
        public String Operator;
        public Date Save_time;
        public String Eq_type;
        public Date O_Time;
        public double Lat, Lon, Depth;
        public double Ml, Ms, Md, Mb, mmB, Mw, M;
        public double Dmin, Gap_azi, Rms, Erh, Erz;
        public String Qloc, Qnet, Qcom;
        public int Sum_stn, Used_stn, Sum_pha, Used_pha;
        public boolean bExplosion;
        public String Epic_id;
        public String Rgin_id;
        public String Location_cname;
    }

    /** a station used in the location; Ondate, Offdate and Comment may be null */
    public static class Station {
        public String Net;
        public String Code;
        public String Cname;
        public String Sname;
        public String Sta_type;
        public double Lat, Lon;
        public String Coordsys;
        public double Elev;
        public String MType;
        public String TransmitType;
        public double P_travtime_corr, S_travtime_corr, Mag_corr;
        public Date Ondate, Offdate;
        public String Comment;
    }

    /** a phase reading */
    public static class Phase {
        public String Net;
        public String Sta_code;
        public String Loc_id;
        public String Chan_code;
        public String Rec_type;
        public String Phase_name;
        public Date Phase_time;
        public String Amp_type;
        public double Amp, Period;
        public int Weight;
        public String Source_id;
        public String Clarity;
        public String Wsign;
        public double Resi;
        public double Ml, Ms, Md, Mb, mmB, Mw;
    }
}
