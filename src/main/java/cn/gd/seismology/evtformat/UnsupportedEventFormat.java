/*
 * Unchecked exception thrown when data of a given event format cannot be read.
 */
package cn.gd.seismology.evtformat;

/**
 * 此异常说明不支持读取此类型数据。
 */
public class UnsupportedEventFormat extends java.lang.RuntimeException {

    public static final String cvsid = "$Id: UnsupportedEventFormat.java,v 1.2 2001/12/19 07:33:18 devel Exp $";

    public UnsupportedEventFormat(String s) {
        super(s);
    }

    public UnsupportedEventFormat() {
        super();
    }
}
