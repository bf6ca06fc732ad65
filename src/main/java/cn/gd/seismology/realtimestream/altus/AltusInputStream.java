package cn.gd.seismology.realtimestream.altus;

import cn.gd.seismology.ChannelLocator;
import cn.gd.seismology.realtimestream.DataFrame;
import cn.gd.seismology.realtimestream.DataFrameInput;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Reads Altus data packets, delimited by 0xC0 bytes, from an input stream
 * and converts them to DataFrame objects.
 */
public class AltusInputStream implements DataFrameInput {
	public static final String cvsid = "$Id: AltusInputStream.java,v 1.10 2003/07/10 08:18:54 jdoe Exp $";
	

	/**
	 * Index is the channel byte of a packet and also the position of a channel in a site
	 * description: 0 is E, 1 is N, 2 is Z.
	 */
	private static final String[] compCode={"E", "N", "Z"};
	
	InputStream in;
	String comPort;
	private int samps;
	private int sampRate;
	private int chns;

	/**
	 * These are the bytes that open a packet. findFrameHead matches them in arrival order.
	 */
	private static final int[] frameHead={0xC0};
	private int headLen=frameHead.length;
	private int totalFrameLength;

    private int commonHeaderLength=8;
    private int headChecksumOffset=8+1;
	private int[] head=new int[headLen];
	private int siteID;
	private int cmd, packetSER;
	private int sourceID, destID;
	private int length, headChecksum;
	// message header
	private int SN; //message header	
	private int chan; //message header, only low byte is valid
	private int dStatus; //message header, only low byte is valid
	private int dataSER; //message header
	private int sec80;
	private int ns;
	private short _unsed;
	private int[] data;
	private int CRC, packetChecksum;	
	private byte[] buffer;
	private SiteInfo siteInfo = null;
	private int origenal_site_id = 0x00;
	/**
	 * This field is static, so every constructor rewrites it, always with the same value.
	 */
	private static int dsec_70_80;
	private boolean blogLost = false;
	
	
	/**
	 * Constructor
	 * @param in InputStream from which the packets are read
	 */
	public AltusInputStream(InputStream in, String comPort, String[] chanDiscription) {
		this.in=in;
		this.comPort=comPort;
		samps=100;
		sampRate=100; //default 100sps
		// parse always fills exactly 100 entries, so samps must not go below 100.
		data=new int[samps];
		chns=3; //default 3 comps
		
		totalFrameLength=300;
		buffer=new byte[4096];
		
		siteInfo = new SiteInfo(chanDiscription);
		// The calendar is built in UTC so the offset doesn't depend on the local zone.
		// Milliseconds left over from the current time are cut off by the division. The result is
		// 315532800 s (3652 days of 86400 s).
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.set(1980, 0, 1, 0, 0, 0);
		// seconds between 1970-01-01 and 1980-01-01 (UTC)
		dsec_70_80 = (int)(cal.getTime().getTime()/1000);
	}

	public int get_origenal_site_id( )
	{
		return origenal_site_id;
	}
	
     /**
     * Gets the total number of channels
     * @return total number of channels
     */
    public int getTotalChannels() {
    	// Counts the configured channels, which need not equal chns.
    	return siteInfo.getChannalSize();
    }
    
	/**
	 * Closes the stream and releases any system resources associated with it.
	 */
	public void close() {
		try {
            // A failure on close is ignored.
            in.close();
        } catch (IOException ioEx) {}
	}

    public void setLogLost( boolean bLogLost ) {
    	this.blogLost = bLogLost;
    }
    
	/**
     * Reads one packet. This method finds the frame head (0xC0) in the
     * input stream, reads the packet, removes the escape sequences,
     * verifies the checksums and constructs the DataFrame object for it.
     * 
     * @return DataFrame object, or null if no valid data packet was read
     * @throws IOException
     * @see DataFrame
     */
    public final DataFrame[] readDataFrame() throws IOException{
        //check is there enough data available from input stream
    	if(!hasEnoughData()){
    		return null;
    	}
    
        //find frame head 
        if(!findFrameHead()){
            return null;
        }
        
        //read the rest data of this packet
        int n = readOnePacket();
        // -1 means the packet filled the 4096-byte buffer or wasn't followed by a second 0xC0. Its
        // bytes are dropped.
        if( n == -1 )	return null;
        // Unescaping shrinks the packet, so every offset below uses the returned length.
        n = removeEsc(n);
        // Bytes 0-7 are the common header, and byte 8 holds the low byte of their sum.
        if( !checksum(buffer, 0, 8, 1) )
        	return null;
        // Bytes 9 to n-3 are covered by a 16-bit big-endian sum stored in the last two bytes.
        if( !checksum(buffer, 9, n-2-9, 2) )
        	return null;
        if( !checkCRC(buffer, 25, n-2-9-16) )
        	return null;
        // parse runs before the command check, so data and the header fields are overwritten even
        // by packets that are then dropped.
        parse(n);
        // Only packets with command 0x8A become frames.
        if( cmd != 0x8A )
          return null;
        // Only channel bytes 0-2 map to a component letter.
        if( chan < 0 || chan >= compCode.length )
          return null;
        
        DataFrame[] dFrame=new DataFrame[1];
        dFrame[0]=new DataFrame();
        //Get data samples from buffer and convert to samples
        dFrame[0].data=new int[data.length];
        // The data array is copied because data is reused by the next parse.
        System.arraycopy(data, 0, dFrame[0].data, 0, data.length);
        dFrame[0].flag = 0;
        dFrame[0].siteID=SN;
        // sec80 counts from 1980, so for example sec80 0 gives 315532800, which is 1980-01-01 UTC
        // in seconds since 1970.
        dFrame[0].time=sec80+dsec_70_80;
        dFrame[0].ns=ns;
        dFrame[0].sampRate=sampRate;
        // The key is the component letter plus the configured siteID. An unmatched key gives an
        // empty ChannelLocator, not null.
        dFrame[0].setChannelLocator( 
        		siteInfo.getChannelLocator(siteID, compCode[chan]) );
        return dFrame;
    }

    private boolean findFrameHead() throws IOException {
    	//Init head variable,
        for(int i=0;i<headLen;i++){
            head[i]=0;
        }
        //find frame head in the inputstream.
        int firstIdx=0;
        boolean found = false;
        int ret;
        while( (ret=forceRead(in)) != -1){
            // This is a ring of the last headLen bytes. The oldest byte sits at firstIdx+1, so
            // comparing from there matches frameHead in arrival order. The loop ends without a
            // match only when a read returns -1.
            head[firstIdx%headLen]=ret;
            for(int i=firstIdx;i<firstIdx+headLen;i++){
                if(head[(i+1)%headLen]!=frameHead[i-firstIdx]){ 
                    found=false; 
                    break;
                }
                found=true;
            }
            if(found){
                break;
            }
            firstIdx++;
            firstIdx %= headLen;
        }
        if( !found ) {
        	System.err.println(new Date() +":\t" 
        			+ siteInfo.getChannelLocator(siteID,"Z").getStationCode() 
        			+" has enough data to read, but I can't found Frame Header \"0xC0\".");              	 
        }
        return found;                 
    }

	/**
     * Checks, does the input stream has some data available.
     * @return true if input stream has data
     * @throws IOException
     */
    private boolean hasEnoughData() throws IOException {
    	//check is there enough data available from input stream
        int delay=3000;
        int count=0;
    	// Polls in 1 ms steps for up to 3000 steps. Returns true early once 512 bytes are
    	// buffered, and false if nothing at all is buffered after about 1000 steps. Otherwise it
    	// returns true after the full wait, even with fewer than 512 bytes.
    	for(;delay!=0;delay--){
	        try {
				Thread.sleep(1);
			} catch (InterruptedException ex) {}
            if(in.available()>=512){
                break;
            }
            if(count++ > 998 && in.available()==0){
                return false;
            }
        }
    	delay = 3000 - delay;

		// Returns available
        return true;
    }
    /**
     * Called right after a 0xC0 was consumed. Up to two further leading 0xC0 bytes are skipped,
     * then bytes are stored up to and including the next 0xC0. The packet counts only if another
     * 0xC0 follows, and the returned length excludes the stored delimiter.
     */
    private int readOnePacket()throws IOException {
    	int i = 0;
    	int c = forceRead(in);
    	if( c != 0xC0)
    		buffer[i++] = (byte)c;
    	c = forceRead(in);
    	if( c != 0xC0)
    		buffer[i++] = (byte)c;
    	do{ 
    		buffer[i++] = (byte)forceRead(in);
    	}while( buffer[i-1]!=(byte)0xC0 && i < buffer.length );
        if(i>=buffer.length){
        	return -1;
        }
        if( forceRead(in) != 0xC0)
        	return -1;
        return i-1;
    }
    /**
     * wait for a byte
     * @return the byte read. 
     * @throws IOException
     */
    private int forceRead(InputStream input) throws IOException {
    	int c=-1;
    	// Busy-waits in 1 ms sleeps with no timeout, so it blocks for as long as the stream stays
    	// empty.
    	while((c=input.available())<1) {
    		try{
    			Thread.sleep(1);
    		}catch(InterruptedException ex){
    		}
    	}
    	return input.read();
    }
    // 0x5C 0xDD -> 0xC0, 0x5C 0xDC -> 0x5C
    private int removeEsc(int Offset) {
    	int n = Offset;
    	// Works in place: each pair collapses to one byte and the tail shifts left, e.g. 5C DD 01
    	// becomes C0 01 and n drops by 1. Because i then moves past the decoded byte, a 0x5C
    	// produced by 5C DC never starts another escape.
    	for( int i = 0; i < n-1; i ++) {
    		if(buffer[i] == 0x5C&&buffer[i+1] == (byte)0xDD||
    				buffer[i] == 0x5C&&buffer[i+1] == (byte)0xDC) {
    			if( buffer[i+1] == (byte)0xDD)
    				buffer[i] = (byte)0xC0;
    			else
    				buffer[i] = (byte)0x5C;
    			for( int j = i+2; j < n; j ++)
    				buffer[j-1] = buffer[j];
    			n--;
    		}
    	}
    	return n;
    }
    private void parse(int len) throws IOException {
        DataInputStream dIn = new DataInputStream(
        		new ByteArrayInputStream(buffer, 0, len));
        // Big-endian layout: cmd(1), packetSER(1), sourceID(2), destID(2), length(2), header
        // checksum(1). The message header starts at offset 9: SN(2), chan(1), status(1),
        // dataSER(4), sec80(4), a 2-byte value scaled into ns, then 2 unused bytes. Samples start
        // at offset 25.
        cmd = dIn.read();
        packetSER = dIn.read();
        sourceID = dIn.readUnsignedShort();
        destID = dIn.readUnsignedShort();
        length = dIn.readUnsignedShort();
        headChecksum = dIn.read();

        SN = dIn.readUnsignedShort();
        chan = dIn.readUnsignedByte();
        dStatus = dIn.readUnsignedByte();
        dataSER = dIn.readInt();
        sec80 = dIn.readInt();
        // For example, 250 becomes 250000.
        ns = dIn.readUnsignedShort() * 1000;

        dIn.readUnsignedShort();
        // read all compressed 24/16 adcount record.
        for( int i = 0; i < 100; i ++) {
            int b1 = dIn.read( );
            if( (b1 & 0x80) == 0x80 ) {	// 24bit data
                int b2 = dIn.read( );
                int b3 = dIn.read( );
                int b = ((b1&0x7f)<<16) + (b2<<8) + b3;
                // Sign-extends 23 bits: FF FF FF gives 0x7FFFFF, and subtracting 0x800000 leaves
                // -1.
                if( (b & 0x400000) == 0x400000 )
                b -= 0x800000;
                data[i] = b; 
            } else {	// 16bit difference to the previous sample
                int b2 = dIn.read( );
                int b = ((b1&0x7f)<<8) + b2;
                // Sign-extends 15 bits: 7F FF gives -1, which is added to the previous sample.
                if( (b & 0x4000) == 0x4000 )
                    b -= 0x8000;
                data[i] = data[i-1] + b;
            }
        }
        dIn.close( );
    }
    private boolean checkCRC(byte[] buf, int off, int dlen) throws IOException {
    	return true;
    }
    private boolean checksum(byte[] buf, int off, int dlen, int clen) throws IOException {
    	// Adds dlen bytes starting at off, then compares the low 8 or 16 bits with the next byte
    	// or big-endian short. For example, 0x80 + 0x90 = 0x110 matches a checksum byte of 0x10.
    	boolean retValue = false;
        DataInputStream dIn = new DataInputStream(
        		new ByteArrayInputStream(buffer, off, dlen+clen));
        int c_checksum = 0;
        for(int i = 0; i < dlen; i ++ )
        	c_checksum += dIn.read();
        if( clen == 2) {
        	try {
	        	if( (c_checksum&0xffff) == dIn.readUnsignedShort())
	        		retValue = true;
        	}catch (Exception ex) {
        		ex.printStackTrace( );
        	}
        }else {
        	if( (c_checksum&0xff) == dIn.readUnsignedByte())
        		retValue = true;
        }
        dIn.close( );
    	return retValue;
    }
    
    /**
     * 台站通道信息类
     * 根据通道描述字符串建立分量代码加台站号到通道定位器的映射。
     */
    class SiteInfo{
        /**
         * Keys are the component letter plus the location as an integer, e.g. "Z3" for location
         * "03".
         */
        Hashtable chanTable=new Hashtable();
        
        public SiteInfo(String[] chanDiscription){
            for(int i=0;i<chanDiscription.length;i++){
                try {
                    parseSiteInfo(chanDiscription[i]);
                } catch (NoSuchElementException nseEx) {
                    nseEx.printStackTrace();
                }
            }
        }
        
        public void parseSiteInfo(String chanDiscription)
            throws NoSuchElementException {        
            // Expects a description such as net/station/loc:c1:c2:c3, where '/' and ':' are
            // interchangeable. Fewer than three tokens throws NoSuchElementException, which the
            // constructor prints and skips.
            StringTokenizer sToken=new StringTokenizer(chanDiscription, "/:");

            //读取台站的网络代码、台站代码和位置代码
            String netCode=sToken.nextToken();
            String stationCode=sToken.nextToken();
            String locID=sToken.nextToken();
            // Overwrites the enclosing stream's siteID, so after construction it holds the
            // location of the last description.
            siteID = Integer.parseInt(locID);
            
            //依次读取后面的内容，每个内容表示一个通道。
            int i = 0;
            while(sToken.hasMoreTokens()){
                ChannelLocator chanLocator=new ChannelLocator();
                String chanCode=sToken.nextToken();
                chanLocator.setChannelLocator(netCode, stationCode,locID, chanCode);
                // Channel codes map in order to E, N, Z.
                chanTable.put(compCode[i++]+Integer.parseInt(locID), chanLocator);
            }
        }
        
        public ChannelLocator getChannelLocator(int siteID, String newCompCode) {
        	ChannelLocator chanLocator=(ChannelLocator)
            	chanTable.get(newCompCode+siteID);
        	// Never returns null.
        	return (chanLocator==null)? new ChannelLocator():chanLocator;
        }
        
        /**
         * 返回已配置的通道数。
         *      
         * @return 通道数
         */
        public int getChannalSize(){
            return chanTable.size();
        }        
    }
}
