package cn.gd.seismology.realtimestream;

import cn.gd.seismology.realtimestream.altus.AltusInputStream;
import cn.gd.seismology.realtimestream.geotech.GeoTechInputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.TooManyListenersException;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.CommPortOwnershipListener;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * This class manages a serial port connection to a data logger. It provides methods
 * to read data frames or MiniSEED records and a method to close the connection.
 * 
 * @see SerialParameters
 */
public class SerialConnection implements CommPortOwnershipListener, DataFrameInput
{
	
	public static final String cvsid="$Id: SerialConnection.java,v 1.15 2003/07/17 06:26:02 dev Exp $";

	public static final int DATA_TYPE_EDAS=0;
	public static final int DATA_TYPE_ALTUS=1;
	public static final int DATA_TYPE_DR24=2;
	public static final int DATA_TYPE_EDAS_REQ=3;

	private SerialParameters parameters;

	private OutputStream os;
	private DataFrameInput dFrameIn;
	private MiniSeedInputStream msis;
	private CommPortIdentifier portId;
	private SerialPort sPort;

	private boolean open;

	private int receiveThreshold = -1;

	private int receiveTimeout = 10;

	private int receiveFramingByte = 0x00;

	private int inputBufferSize = 1024;
	private int outputBufferSize = 0;
	// channel descriptions, e.g. "GD/TST/00/BHZ:BHE:BHN"
	private String [] chanDis;
	private boolean bLogLost=false;
	// channel order in buffer
	private int[] chanOrder={0,1,2};
	// site order in buffer
	private int stnOrder=0;

	private int origenal_site_id=-1;

	private int data_type=0;
	/**
	 * Constructor for <code>SerialConnection</code>.
	 * 
	 * @param parameters
	 *            The <code>SerialParameters</code> to use to establish a connection.
	 */
	public SerialConnection(SerialParameters parameters,int stnOrder,int [] chanOrder)
	{
		this.parameters = parameters;
		this.chanOrder=chanOrder;
		this.stnOrder=stnOrder;
		open = false;
	}
	public OutputStream getOutputStream()
	{
		return os;
	}
	/**
	 * Retrieves the <code>SerialParameters</code> in use by the <code>SerialConnection</code>.
	 * 
	 * @return The <code>SerialParameters</code> in use by the <code>SerialConnection</code>.
	 */
	public SerialParameters getSerialParameters()
	{
		return parameters;
	}
	public int get_origenal_site_id()
	{
		return origenal_site_id;
	}
	public void setLogLost(boolean bLogLost)
	{
		this.bLogLost=bLogLost;
	}
	public void setDataType(int data_type)
	{
		this.data_type=data_type;
	}
	/**
	 * Constructor for <code>SerialConnection</code>.
	 * 
	 * @param parameters
	 *            The <code>SerialParameters</code> to use to establish a connection.
	 */
	public SerialConnection(SerialParameters parameters)
	{
		this.parameters = parameters;
		open = false;
	}
	public String [] getChannelDiscription(){return chanDis;}
	public void setChannelDiscription(String[] chanDis){this.chanDis=chanDis;}
	/**
	 * msis exists only after openConnection, so calling this before the port is open throws a
	 * NullPointerException.
	 */
	public void setMaxCompressSamples(int maxSamples)
	{
		msis.setMaxSamplesInMiniSeed(maxSamples);
	}
	/**
	 * Attempt to open a connection to the given <code>SerialParameters</code>.
	 * 
	 * @throws <code>SerialConnectionException</code> if the connection could not be
	 *            established.
	 */
	public void openConnection() throws SerialConnectionException
	{
		// Obtain a CommPortIdentifier object for the port
		// you want to open
		try
		{
			portId = CommPortIdentifier.getPortIdentifier(parameters.getPortName());
		}
		catch (NoSuchPortException e)
		{
			throw new SerialConnectionException(e.getMessage());
		}

		// Open the port represented by the CommPortIdentifier object.
		// Give the open call a relatively long timeout of 30 seconds
		// to allow a different application to reliquish the port.
		try
		{
			// Waits up to 30000 ms for another owner to release the port before
			// PortInUseException.
			sPort = (SerialPort) portId.open("RTS", 30000);
		}
		catch (PortInUseException e)
		{
			throw new SerialConnectionException(e.getMessage());
		}

		// Set the parameters of the connection. If they won't set, close the
		// port before throwing an exception.
		try
		{
			// On failure the port was already opened, so it is closed here so it is not left
			// owned.
			setConnectionParameters();
		}
		catch (SerialConnectionException e)
		{
			sPort.close();
			throw e;
		}

		// Open the input and output streams for the connection. If they won't
		// open, close the port before throwing an exception.
		try
		{
			os = sPort.getOutputStream();
			// Only the four DATA_TYPE values create a reader; any other data_type leaves dFrameIn
			// unset, and the next line then fails with a NullPointerException.
			if (data_type==DATA_TYPE_EDAS)
				dFrameIn = new DataFrameInputStream(sPort.getInputStream(),parameters.getPortName(),chanDis);			
			else if(data_type==DATA_TYPE_EDAS_REQ)
			{
				// The request variant writes to the same port's output stream as well as reading,
				// which is why it gets its own OutputStream.
				DataFrameInputStream dFrameIn1 = new DataFrameInputStream(sPort.getInputStream(),parameters.getPortName(),chanDis);
				dFrameIn1.setRequest(sPort.getOutputStream());
				dFrameIn=dFrameIn1;				
			}
			else if(data_type==DATA_TYPE_ALTUS)
				dFrameIn = new AltusInputStream(sPort.getInputStream(),parameters.getPortName(),chanDis);			
			else if(data_type==DATA_TYPE_DR24)
				dFrameIn = new GeoTechInputStream(sPort.getInputStream(),parameters.getPortName(),chanDis);
			dFrameIn.setLogLost(bLogLost);
			// The MiniSEED stream wraps dFrameIn, so both read the same byte stream; one
			// connection should use readDataFrame or readMiniSeedFrame, not both together.
			msis = new MiniSeedInputStream(dFrameIn);
		}
		catch (IOException e)
		{
			sPort.close();
			throw new SerialConnectionException("Error opening I/O streams");
		}

		// Set receive timeout, to allow breaking out of polling loop while
		// input handler running, and the input buffer size.
		try
		{
			// An unsupported timeout or buffer size is ignored on purpose; the connection still
			// opens with the driver defaults.
			sPort.enableReceiveTimeout(receiveTimeout);
			sPort.setInputBufferSize(inputBufferSize);
		}
		catch (UnsupportedCommOperationException e)
		{
		}

		// Add ownership listener to allow ownership event handling.
		portId.addPortOwnershipListener(this);

		// Set only after every step has succeeded; close() does nothing while this is false.
		open = true;
	}

	public void setConnectionParameters() 
	throws SerialConnectionException
	{
		// Save state of parameters before trying a set.
		int oldBaudRate = sPort.getBaudRate();
		int oldDatabits = sPort.getDataBits();
		int oldStopbits = sPort.getStopBits();
		int oldParity = sPort.getParity();
		int oldFlowControl = sPort.getFlowControlMode();

		// Set connection parameters, if set fails return parameters to
		// previous state in the SerialParameters object.
		try
		{
			// On failure the old port values are written back into parameters, so the object again
			// describes the port's real state.
			sPort.setSerialPortParams(parameters.getBaudRate(), parameters.getDatabits(),
					parameters.getStopbits(), parameters.getParity());
		}
		catch (UnsupportedCommOperationException e)
		{
			parameters.setBaudRate(oldBaudRate);
			parameters.setDatabits(oldDatabits);
			parameters.setStopbits(oldStopbits);
			parameters.setParity(oldParity);
			throw new SerialConnectionException("Unsupported parameter");
		}

		// Set flow control.
		try
		{
			// Input and output flow-control flags are combined with OR into the single mode the
			// port takes.
			sPort.setFlowControlMode(parameters.getFlowControlIn() | parameters.getFlowControlOut());
		}
		catch (UnsupportedCommOperationException e)
		{
			throw new SerialConnectionException("Unsupported flow control");
		}
	}

	/**
	 * Closes the <code>SerialConnection</code>. Removes the event listener from the serial port,
	 * closes the serial port, closes the output stream and the MiniSEED input stream, and
	 * removes the ownership event listener from the port ID.
	 */
	public void close()
	{
		// Makes repeated calls harmless; only the first close after a successful open releases
		// anything.
		if (open == false) 
			return;

		if (sPort != null)
		{
			sPort.removeEventListener();
			sPort.close();
			try
			{
				// An IOException from os stops msis from being closed too; the error is only
				// logged.
				os.close();
				msis.close();
			}
			catch (IOException e)
			{
				System.err.println(new Date() + ":\tIn closeConnection: " + e);
			}
			portId.removePortOwnershipListener(this);
		}
		open = false;
	}

	public boolean isOpen()
	{
		return open;
	}
	/**
	 * Reads the data frames of one packet from the <code>SerialConnection</code>.
	 * 
	 * @return The data frames read, or <code>null</code> if the packet was lost or a
	 *         read error occurred.
	 */

	public DataFrame[] readDataFrame() throws IOException
	{

		// Returns null both for a lost packet and for a read error, so callers cannot tell the two
		// apart.
		DataFrame adFrame[] = null;
		try {
		    adFrame=dFrameIn.readDataFrame();
		    if(adFrame==null){//Lost
			System.out.println(new Date()+":\tfrom "+sPort.getName()+" Get It NULL");
			return null;
		    }
		    // Change chanOrder id to the order in buffer
		    for(int i=0;i<adFrame.length;i++)
		    {
			// chanOrder must have at least as many entries as the packet has frames, or this
			// throws ArrayIndexOutOfBoundsException; the two-argument constructor leaves the
			// default {0,1,2}.
			adFrame[i].chanOrder=chanOrder[i];
			adFrame[i].stnOrder=stnOrder;
		    }


		    // Updated only after a packet is read successfully, so it keeps the last good value
		    // after a loss.
		    origenal_site_id=dFrameIn.get_origenal_site_id();
		    System.out.println("from "+sPort.getName()+" Get It!");
		}
		catch (IOException ex) {
		    ex.printStackTrace();
		    return null;
		}

		return adFrame;
	}

	/**
	 * Reads a completed MiniSEED record from the <code>SerialConnection</code>.
	 * 
	 * @return The MiniSEED record, or <code>null</code> if a read error occurred.
	 */


	public byte[] readMiniSeedFrame()
	{
		try
		{
			byte [] msRec = msis.readMiniSeedRecord();
			// Overwrites the site id set by readDataFrame; whichever read ran last decides it.
			origenal_site_id=msis.get_origenal_site_id();
			return msRec;
		}
		catch (IOException ex)
		{
			System.err.println(new Date()+":\tRead "+sPort.getName()+" Error");
			ex.printStackTrace();

			return null;
		}
	}

	public void ownershipChange(int type)
	{
		// Ownership changes are ignored.
	}

	/**
	 * Adds an event listener to the <code>SerialConnection</code>. Adds <code>listener</code> to the <code>SerialPort</code>
	 * object using the <code>SerialPort.addEventListener()</code> method.
	 * 
	 * @param listener
	 *            The <code>SerialPortEventListener</code> to add as a listener.
	 * @see SerialConnection#removeEventListener
	 */
	public void addEventListener(SerialPortEventListener listener)
	throws SerialConnectionException
	{
		try
		{
			sPort.addEventListener(listener);
		}
		catch (TooManyListenersException e)
		{
			// The failure closes the whole port, not just the listener registration, yet open
			// stays true.
			sPort.close();
			throw new SerialConnectionException("too many listeners added");
		}

		// Notifiy when data is received.
		sPort.notifyOnDataAvailable(true);
	}

	/**
	 * Removes the current event listener from the <code>SerialConnection</code>. Removes an
	 * event listener previously added using
	 * <code>SerialConnection.addEventListener()</code> from the <code>SerialPort</code>
	 * object using the <code>SerialPort.removeEventListener()</code> method.
	 * 
	 * @see SerialConnection#addEventListener
	 */
	public void removeEventListener()
	{
		sPort.removeEventListener();
	}

	public static void main0(String[] args) throws IOException
	{
		SerialParameters sp=new SerialParameters();
		SerialConnection sCon;
		sCon=new SerialConnection(sp);
		String [] cDis={"IC/SHT/-1/BHZ:BHE:BHN","IC/LCH/04/SHZ:SHE:SHN"};
		// One argument uses the built-in channel list; with more, channel descriptions start at
		// index 2.
		if(args.length<1)
		{
			System.out.println("Usage:\n java cn.gd.seismology.realtimestream comport speed");
			System.exit(-1);
		}
		else if (args.length == 1)
		{			
			sp.setPortName(args[0]);
			sCon.setChannelDiscription(cDis);			
		}
		else
		{
			sp.setPortName(args[0]);
			sp.setBaudRate(Integer.parseInt(args[1]));
			cDis=new String[args.length-2];
			for(int i=2;i<args.length;i++)
				cDis[i-2]=args[i];
			sCon.setChannelDiscription(cDis);
		}

		try
		{
			sCon.openConnection();
		}
		catch (SerialConnectionException e2)
		{
		}

		try
		{
			Thread.sleep(1000);
		}
		catch (java.lang.InterruptedException ex)
		{
		}
		System.err.println("sleep done");
		DataFrame [] dfs=null;
		while (true)
		{
			dfs = sCon.readDataFrame();
			if(dfs!=null)
			{
				System.err.println(dfs[0]);
			}
			else
				System.err.println("lost at least one second packet");
		}
	}
	public static void main(String[] args) throws IOException
	{
		SerialParameters sp=new SerialParameters();
		sp.setBaudRate(9600);
                sp.setPortName("/dev/cuaa0");
		SerialConnection sCon;
		sCon=new SerialConnection(sp);
		String [] cDis={"GD/TST/00/BHZ:BHE:BHN"};
		// With exactly two arguments args[2] does not exist and this throws; give a data type as
		// well. An unknown type name leaves EDAS, the default.
		if(args.length<1)
		{
			System.out.println("Usage:\n java cn.gd.seismology.realtimestream comport speed data_type");
			System.exit(-1);
		}
		else if (args.length == 1)
		{			
			sp.setPortName(args[0]);
			sCon.setChannelDiscription(cDis);			
		}
		else
		{

			sp.setPortName(args[0]);
			sp.setBaudRate(Integer.parseInt(args[1]));
			if (args[2].equalsIgnoreCase("EDAS"))
			{
				sCon.setDataType(SerialConnection.DATA_TYPE_EDAS);
				System.err.println(args[0]+" data type is: EDAS");
			}
			else if (args[2].equalsIgnoreCase("EDAS_REQ"))
			{
				sCon.setDataType(SerialConnection.DATA_TYPE_EDAS_REQ);
				System.err.println(args[0]+" data type is: EDAS_REQ");
			}
			else if (args[2].equalsIgnoreCase("ALTUS"))
			{
				sCon.setDataType(SerialConnection.DATA_TYPE_ALTUS);
				System.err.println(args[0]+" data type is: ALTUS");
			}
			else if (args[2].equalsIgnoreCase("DR24"))
			{
				sCon.setDataType(SerialConnection.DATA_TYPE_DR24);
				System.err.println(args[0]+" data type is: DR24");
			}
								
			// Channel descriptions start after port, speed and data type.
			cDis=new String[args.length-3];
			for(int i=3;i<args.length;i++)
				cDis[i-3]=args[i];
			sCon.setChannelDiscription(cDis);
		}

		try
		{
			// The error is only printed, so the read loop below then runs on a connection that
			// never opened.
			sCon.openConnection();
		}
		catch (SerialConnectionException e2)
		{
			e2.printStackTrace();
		}

		try
		{
			Thread.sleep(1000);
		}
		catch (java.lang.InterruptedException ex)
		{
		}
		System.err.println("sleep done");
		DataFrame [] dfs=null;
		// Never ends; a null result is reported as a lost packet and reading goes on.
		while (true)
		{
			dfs = sCon.readDataFrame();
			if(dfs!=null)
			{
				System.err.println(dfs[0]);
			}
			else
				System.err.println("lost at least one second packet");
		}
	}

}
