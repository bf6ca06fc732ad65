package cn.gd.convert;

import java.util.Enumeration;

/**
* cs_objenum - Wraps an Object array so that it can be walked through
* as an Enumeration. It is normally unseen.
*/
	

class cs_objenum implements Enumeration {

    int Index = 0;
    Object [] Array;

    /**
     * Walks the wrapped array in place from index zero; each nextElement call moves forward one
     * step.
     */
    public boolean hasMoreElements() {
	return Index < Array.length;
    }

    public Object nextElement() {
	return Array[Index++];
    }

    cs_objenum(Object [] Array) {
	this.Array = Array;
    }
}
