/*
 * Replays a multi-station event data file one second at a time, as if it were a real-time stream.
 * setInteractEventFile opens the file, parses the header through the inherited getEvtHeadInfo and
 * derives the header and frame sizes. Each readDataFrame call then decodes one frame into
 * per-channel DataFrames. A daemon ticker thread notifies this object at each wall-clock second,
 * which paces the reader. On the writing side, InteractiveWriteEvtFile opens a stream,
 * writeOneDataFrame writes frames in the same layout, and WriteTotalRecordLength patches the
 * record length into the header.
 */
package cn.gd.seismology.evtformat;

import cn.gd.io.LittleEndianInputStream;
import cn.gd.io.LittleEndianOutputStream;
import cn.gd.seismology.ChannelLocator;
import cn.gd.seismology.realtimestream.DataFrame;
import cn.gd.seismology.realtimestream.DataFrameInput;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

public class InteractEvent extends GeoDevEvent implements DataFrameInput, Runnable{
	public static final String cvsid = "$Id: InteractEvent.java,v 1.7 2003/06/30 10:23:22 devel Exp $";
	 boolean bOrginalTime = true;
	/**
	 * Epoch seconds at construction; used as the time base when bOrginalTime is false.
	 */
	long evtStartTime = new java.util.Date().getTime()/1000;

	 int evtHeadInfoSize, dataFrameSize;
	 /**
	  * Frames read or skipped since the file was opened; it is added to every frame timestamp.
	  */
	 int currentReadingSec = 0;

	LittleEndianInputStream interactDatIn=null;//GeoDev格式文件输入流

	/**
	 * Replay count raised by increaseLoop; each replay shifts timestamps by one record length
	 * (getTRL seconds).
	 */
	private int nLoop = 0;
	private static int updateMs = 2000;//simulated data frame period in milliseconds
	private Thread ticker;
	public InteractEvent() {
		// Daemon, so the ticker never keeps the JVM alive; close() interrupts it.
		ticker = new Thread(this);
		ticker.setDaemon(true);
		ticker.start();
	}

	public void setUpdatePeriod(int ms){
		this.updateMs = ms;
	}

	public void setLogLost(boolean bLogLost){

	}

	/**
	 * Polls every 50 ms and notifies a reader blocked in readDataFrame each time the epoch second
	 * advances by one; it exits on interruption.
	 */
	public void run(){
		long ms = 0;
		 long csec = System.currentTimeMillis()/1000;
		 while (!Thread.currentThread().isInterrupted()) {
		   // wake up a waiting reader once per second
		   if (csec + 1 == System.currentTimeMillis()/1000) {
			 csec ++;
			  synchronized (this) {
			   notify();
			  }
			 }
			 else{
			   try{
			   Thread.sleep(50);
			  }
			  catch(InterruptedException ex){ return; };
			  }
		 }
	}


	public void increaseLoop() {
		++nLoop;
	}

	public int getTRL(){
		return  evt_head.rec_length;

	}

	public boolean readEvtFile(String fileName) {
		 try{
				 throw new NotImplementException("Reading GeoDev Format from a File Not Implement");
		   }
		   catch(NotImplementException ex){
			 ex.printStackTrace();
			 return false;
		   }
	}

	public boolean writeEvtFile(String fileName) {
		   try{
				 throw new NotImplementException("Writing Old GeoDev Format to a File Not Implement");
		   }
		   catch(NotImplementException ex){
			 ex.printStackTrace();
			 return false;
		   }
	}

	/**
	 * 设置dataframe time标签是否为原始数据的标签( 在EvtData类中称为OrigninalTime)
	 * @param bOrginalTime boolean
	 */
	public void userOrginalTime(boolean bOrginalTime){
		  this.bOrginalTime = bOrginalTime;
	}

	/**
	 * 设置交互事件文件并读取文件头
	 * @param newEvtFile String
	 */
	public void setInteractEventFile(String newEvtFile){
		try{
			 if (interactDatIn!=null){
				interactDatIn.close();
				interactDatIn = null;
			 }
		 FileInputStream FileIn = new FileInputStream(newEvtFile);
		 BufferedInputStream BufferedIn = new BufferedInputStream(FileIn, 512*8);
		 interactDatIn = new LittleEndianInputStream(BufferedIn);
		 getEvtHeadInfo(interactDatIn);
		 convertToTimeSeries();
		  // Fixed header of 276 bytes, plus per station 120 + comp*(48*256+24). For example, one
		  // station with comp=3 gives 276+120+36936 = 37332 bytes.
		  evtHeadInfoSize = 276;

		 for (int i=0; i<TSN; i++){
		  evtHeadInfoSize = evtHeadInfoSize + 120 + SI[i].stn_par.comp*(48*256+24);
		 }
		  dataFrameSize = 0;
		 for (int i=0; i<TSN; i++){
			// One frame holds, for each station, a 4-byte flag plus samp*comp samples of 4 bytes
			// (2 bytes where the word length is 16). For example, samp=100 and comp=3 gives
			// 4+300*4 = 1204 bytes.
			dataFrameSize += 4+SI[i].stn_par.samp*SI[i].stn_par.comp*(SI[i].stn_par.wlen == 16 ? 2 : 4);
		}
	 currentReadingSec =0;
	}
	catch(IOException ex){
	   ex.printStackTrace();
	}
	 }

	/**
	 * 返回DataFrame的大小
	 * @return int
	 */
	public int getDataFrameSize(){
		  return dataFrameSize;
	}

	public int getAvailableSecs(){
	    int AvailableSecs=0;
		try{
			// Counts whole frames readable without blocking; dataFrameSize must already be set by
			// setInteractEventFile, since zero throws ArithmeticException. On IOException the
			// result is 0.
			AvailableSecs = interactDatIn.available()/dataFrameSize;
		}
		catch (IOException ioEx) {}
		return AvailableSecs;
	}

	public void skipAvailableSecs(){
		long availableBytes = 0;
		  try{
			availableBytes = interactDatIn.available ();
			currentReadingSec += availableBytes/dataFrameSize;
			// Only whole frames are skipped, so the stream stays aligned on a frame boundary; skip
			// may move less than asked, hence the loop.
			long toSkip = availableBytes/dataFrameSize*dataFrameSize;
			while (toSkip > 0) {
				long n = interactDatIn.skip (toSkip);
				if (n <= 0) break;
				toSkip -= n;
			}
		  }
		  catch(IOException ioEx){};
		 }

	public int getCurrentReadingSec(){
		  return currentReadingSec;
	}

	 public DataFrame[] readDataFrame() throws EOFException, IOException {
			// 具体读各台站该秒的dataframe, 存入dataFrame并返回

		// 		安照台站序号,道序号依次读数据
		DataFrame[] dataFrame = new DataFrame[TCN];
		for (int i = 0; i < TCN; i++) {
			dataFrame[i] = new DataFrame();
			dataFrame[i].data = new int[SI[toStn(i)].stn_par.samp];
			if (bOrginalTime) {
				// For example, with data_begin=T, nLoop=1, TRL=600 and 5 seconds already read, the
				// stamp is T+605.
				dataFrame[i].time = evt_head.data_begin + nLoop * getTRL() +
					currentReadingSec;
			}
			else {
				dataFrame[i].time = evtStartTime + nLoop * getTRL() +
					currentReadingSec;
			}
			dataFrame[i].chanOrder = i;
			ChannelLocator cl = new ChannelLocator();
			cl.setChannelLocator("GD", getStationCode(i), "00",
								 getChannelCode(i));
			dataFrame[i].setChannelLocator(cl);
		}

		for (int k = 0; k < TSN; k++) {
			// One flag per station is shared by all its components; flag 1 makes every sample of
			// the station read as 0, though the bytes are still consumed.
			int flag = interactDatIn.readInt(); //flag
			for (int j = 0; j < SI[k].stn_par.comp;
				 j++) {
				dataFrame[getCN(k) + j].stnOrder = k;
				dataFrame[getCN(k) + j].flag = flag;
				for (int i = 0; i < SI[k].stn_par.samp; i++) {
					if (SI[k].stn_par.wlen != 16) {
						int dat = interactDatIn.readInt();
						if (flag != 1) {
							dataFrame[getCN(k) + j].data[i] = dat;
						}
						else {
							dataFrame[getCN(k) + j].data[i] = 0;
						}
					}
					else {
						int dat = interactDatIn.readShort();
						if (flag != 1) {
							dataFrame[getCN(k) + j].data[i] = dat;
						}
						else {
							dataFrame[getCN(k) + j].data[i] = 0;
						}
					}
				}
			}
		}
		//改变读dat文件的秒数量，记录读的秒数，所有读dat文件的操作都应同步
		currentReadingSec++;
		synchronized (this) {
			try {
				// Returns at the ticker's next one-second notify or after updateMs, whichever
				// comes first.
				wait(updateMs);
			}
			catch (InterruptedException iex) {}
		}
	 System.err.println(new java.util.Date(dataFrame[0].time*1000L));
		return dataFrame;
	}

	  public LittleEndianOutputStream InteractiveWriteEvtFile(String fileName) throws IOException{
   		LittleEndianOutputStream leOut = new LittleEndianOutputStream(new BufferedOutputStream(new FileOutputStream(fileName), 512*8));
   		return leOut;
	  }



	  public static boolean WriteTotalRecordLength(String fname, int trl){
		try{
			RandomAccessFile raFile = new RandomAccessFile(fname, "rw");
			// Patches the four little-endian bytes at offsets 272–275, the end of the 276-byte
			// fixed header counted in setInteractEventFile.
			raFile.seek(272);
			raFile.writeByte (trl & 0xff);
			raFile.writeByte (trl >>> 8 & 0xff);
			raFile.writeByte (trl >>> 16 & 0xff);
			raFile.writeByte (trl >>> 24 & 0xff);
			raFile.close();
			return true;
		}
		catch (IOException ioEx) {
			ioEx.printStackTrace();
			return false;
		}
	  }

	  public void writeOneDataFrame(
	   LittleEndianOutputStream leOut, DataFrame[] dataFrame) throws IOException {
		  // 按照台站序号，道序号记录一秒的全部数据
		  for (int k=0; k<TSN; k++){
			// The station flag is taken from its first channel, getCN(k), mirroring the read
			// layout.
			leOut.writeInt (dataFrame[getCN(k)].flag);
			for (int j=0; j<SI[k].stn_par.comp; j++){
			  for (int i=0; i<SI[k].stn_par.samp; i++){
				if (SI[k].stn_par.wlen!=16) leOut.writeInt (dataFrame[getCN(k)+j].data[i]);
				else leOut.writeShort (dataFrame[getCN(k)+j].data[i]);
			  }
			}
		  }
	  }


	public int getEvtHeadInfoSize(){
		return evtHeadInfoSize;
	}

	public LittleEndianInputStream readEvtSimulateRT(String FileName){
		LittleEndianInputStream DatIn = null;
		try{
			FileInputStream FileIn = new FileInputStream(FileName);
			BufferedInputStream BufferedIn = new BufferedInputStream(FileIn, 512*8);
			DatIn = new LittleEndianInputStream(BufferedIn);
			// header size = bytes consumed while reading the header
			evtHeadInfoSize = DatIn.available();
			getEvtHeadInfo(DatIn);
			evtHeadInfoSize -= DatIn.available();
		}
		catch(IOException ex){
			ex.printStackTrace();
		}
		// Null if opening failed; otherwise positioned at the first data frame. interactDatIn is
		// not changed.
		return DatIn;
	}

	public int get_origenal_site_id() {
			return -1;
	}


	public void close() {
		   // Stops the ticker before closing the input stream.
		   ticker.interrupt();
		   try{
		interactDatIn.close();
		   }catch(IOException ioEx){
			   ioEx.printStackTrace();
		   }
	}


  // 测试函数
	public static void main(String[] args) {
		new InteractEvent();
	}

}
