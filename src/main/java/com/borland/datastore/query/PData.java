package com.borland.datastore.query;

/**
 * <p/>
 * Title: Parameter data container
 * </p>
 * <p/>
 * Description: Keeps track of a collection of parameter info
 * arrays - types, precision, scale and mode.
 * </p>
 */
public final class PData {
    public byte[] types;
    public int[] precision;
    public int[] scales;
    public String[] objectTypenames;
    public byte[] modes;

    /**
     * All five arrays share one length, one slot per parameter. Name slots start null and the
     * numeric slots start at zero.
     */
    public PData(int arraysize) {
        types = new byte[arraysize];
        precision = new int[arraysize];
        scales = new int[arraysize];
        modes = new byte[arraysize];
        objectTypenames = new String[arraysize];
    }
}
