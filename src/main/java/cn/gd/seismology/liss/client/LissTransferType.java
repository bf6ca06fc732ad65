package cn.gd.seismology.liss.client;

/**
 * The representation a LissClient asks for with TYPE.
 */
public class LissTransferType {
    /**
     * image type: the data connection carries the bytes as they are (TYPE I).
     */
    public static final LissTransferType BINARY = new LissTransferType('I');

    private char type;

    /**
     * Private: BINARY is the only instance, and only LissClient reads its letter.
     */
    private LissTransferType(char type) {
        this.type = type;
    }

    char getType() {
        return type;
    }
}
