package cn.gd.seismology.liss.message;

import java.io.DataInput;

/**
 *  This class is used to parse the message from the Server to transform it
 * into something meaningful.
 *
 *@see        cn.gd.seismology.liss.message.Result
 */
public class SystemSMS extends Result {

    String sms = "";

    public SystemSMS(Result res) throws MessageParseException {
        super(res);
        parse();
    }


    /**
     *  Parse the system short message given by the Result.
     *
     */
    private void parse() throws MessageParseException {
        DataInput di = null;

        // check the subtype at first
        if (subType != 0x00020006) {
            throw new MessageParseException("parse Error in MemoryStatus");
        }
        
       
        // The whole payload becomes the message and is decoded with the platform default charset,
        // with no length prefix or trimming.
        sms = new String(this.getData());
         
    }

    /**
     *  Build Byte data containing the system short message
     *
     *@return    byte array.
     */
    public static byte[] buildSystemSMSData( String sms ) {
                                           
           // Encoded with the platform default charset, which has to match the receiver's decoding
           // for the text to come back unchanged.
           return sms.getBytes();
    }

    /**
     *  Get the system short message.
     *
     *@return   short message.
     */
    public String getSMS() {
        return sms;
    }


    /**
     *  Get the system short message as a String.
     *
     *@return    system short message in String
     */
    public String toString() {
        String subStr = super.toString();
       
        return subStr + sms + "\n";
    }
  
}
