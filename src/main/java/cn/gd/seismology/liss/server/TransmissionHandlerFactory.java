package cn.gd.seismology.liss.server;

/**
 * Class TransmissionHandlerFactory is responsible for getting a class instance for
 * sending or receiving data that implements the TransmissionHandler interface.
 * The class instance for sending/receiving data is selected based on transmission
 * data flow (e.g., GETting 1 sample files, GETting many small mini-seed files, GETting a big file)
 */

public abstract class TransmissionHandlerFactory
{
    public static final String cvsid="$Id: TransmissionHandlerFactory.java,v 1.4 2002/12/11 14:55:41 builder Exp $";

    /**
     * A single shared instance serves every caller, so StreamTransmissionHandler must keep no
     * per-connection state in fields.
     */
    private static TransmissionHandler streamTransmissionHandler=
            new StreamTransmissionHandler();

    private TransmissionHandlerFactory() {}

    /**
     * @param mode  'S' for stream, ...
     * @return an instance of class that implements the TransmissionHandler interface
     */
    public static TransmissionHandler getHandler(char mode)
    {
        // Only 'S' is recognised; any other mode returns null, which callers must check.
        switch(mode)
        {
            case 'S':
                return streamTransmissionHandler;
            default:
                return null;
        }
    }
}
