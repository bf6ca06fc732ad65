package cn.gd.seismology.liss.client;

/**
 * Raised when the NetSeis/IP server refuses a command; the message is the server's reply
 * (code and text), or what the client found wrong in it.
 */
public class LissException extends Exception {
    /**
     * The message is the whole reply, lines of a multi-line one joined by CR LF.
     */
    public LissException(String reply) { super(reply); }
}
