/*
 * Reads miniSEED records from a data socket and forwards those from registered upload stations.
 * Each accepted record goes to LissBufferManager, the waveform-add thread and the status monitor.
 * run loops over getCurrentMiniSeedData until bFinish is set. It then reports the stop, closes the
 * stream and socket, unregisters every station from LoginUserManager and marks the data port as
 * broken. Finally it calls pi.quit unless the stop came from stop(). Adding or removing a station
 * keeps LoginUserManager and the local vector in step.
 */
package cn.gd.seismology.liss.server;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniseedFormatException;
import edu.iris.miniseedutils.steim.UnrecognizedBlocketteException;
import edu.iris.miniseedutils.steim.UnrecognizedFormatException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.Vector;

class ReceiveMiniSeedStream implements Runnable {
	private ServerPI pi;
	/**
	 * Holds at most one 8192-byte record. trIdx counts the valid bytes at the start of the buffer
	 * and carries leftover bytes from one read call to the next.
	 */
	private byte[] buf = new byte[8192];
	private int trIdx = 0;
	java.net.Socket dataSocket = null;
	boolean bFinish = false;
	BufferedInputStream mseedIS = null;
	Vector stnVec = null;
	
	/**
	 * Set only by stop(); it tells run not to call pi.quit, unlike a stop caused by a broken
	 * connection.
	 */
	private boolean bAbort = false;
	
	public ReceiveMiniSeedStream(ServerPI pi, Socket dataSocket, String[] stationCode) {
		this.pi = pi;
		this.dataSocket = dataSocket;
		stnVec = new Vector(stationCode.length, 2);
		for (int i = 0; i < stationCode.length; i++) {
			addUploadStation(stationCode[i]);
		}
		bAbort = false;
	}
	
	/**
	 * The loop sees bFinish only after the current read returns.
	 */
	public void stop() {
		bAbort = true;
		bFinish = true;
	}

	public synchronized void removeUploadStation(String stnCode) {
		LoginUserManager.removeUploadStation(stnCode);
		stnVec.remove(stnCode);
	}
	public synchronized void addUploadStation(String stnCode) {
		LoginUserManager.addUploadStation(stnCode);
		stnVec.add(stnCode);
	}

	/**
	 * Startup reporting failures are only logged, so reception still starts.
	 */
	public void run() {
		GenericMiniSeedRecord gmsr = null;
		int unexpectLine = 0;
		
		try {
			System.err.println(pi.getLoggerHeader() + ":\tRcvDataPortClient-" + dataSocket.getInetAddress().getHostAddress()
					 + ":" + dataSocket.getPort() + " start");
			pi.sendSMS(5,
					pi.getLoggerHeader() + ":\tRcvDataPortClient-" + dataSocket.getInetAddress().getHostAddress() 
					+ ":" + dataSocket.getPort() + " start");
			pi.setRTDataPortStatus(true);					
		} catch (Exception ex) {
			System.err.println(pi.getLoggerHeader() + ":\tAh, I found you --Unexpected Exception 1. ");
			ex.printStackTrace();
		}
		try {
			mseedIS = new BufferedInputStream(dataSocket.getInputStream());
		} catch (IOException ioEx) {
			System.err.println(pi.getLoggerHeader() + ":");
			ioEx.printStackTrace();
			bFinish = true;
		}

		try {
			while (!bFinish) {
				gmsr = this.getCurrentMiniSeedData();
				// Progress marker printed by the outer catch to show how far the last record got.
				unexpectLine = 10;
				// A null result means a skipped bad record or a broken connection; the loop
				// re-checks bFinish before reading again.
				if (gmsr == null) continue;
				unexpectLine = 20;
					// Records from stations not in the list are still read from the stream but
					// dropped.
					if (stnVec.contains(gmsr.getStation())) {
						unexpectLine = 30;
						try {						
							// A NullPointerException is caught here so the record still reaches
							// the waveform thread and the status monitor.
							LissBufferManager.addMiniSeedRecord(gmsr);
						} catch (NullPointerException npEx) {
							System.err.println(pi.getLoggerHeader() + ":\tAh, I found you --Unexpected Exception 3. ");
							System.err.println(pi.getLoggerHeader() + ":\tstn = " + gmsr.getStation());
						}
						unexpectLine = 40;
						Server.getAddWFThread().add(gmsr);
						unexpectLine = 50;
						Server.getWaveFormStatusMonitor().setStatus(gmsr.getStation(), true);
						unexpectLine = 60;
					}
				}
		} catch (Exception ex) {
			System.err.println(pi.getLoggerHeader() + ":\tAh, I found you --Unexpected Exception 2. ");
			System.err.println("\t\tUnexpected line = " + unexpectLine);
			ex.printStackTrace();
		}
		try {
			if (mseedIS != null) {
				mseedIS.close();
			}
			if (dataSocket != null) {
				dataSocket.close();
			}
		} catch (IOException ioEx) {
		}

		System.err.println(pi.getLoggerHeader() + ":\tRcvDataPortClient-" + dataSocket.getInetAddress().getHostAddress()
				 + ":" + dataSocket.getPort() + " stop");
		pi.sendSMS(4,
				pi.getLoggerHeader() + ":\tRcvDataPortClient-" + dataSocket.getInetAddress().getHostAddress() 
				+ ":" + dataSocket.getPort() + " stop");
		// Copies the list first because removeUploadStation removes entries from stnVec.
		String[] tmpStn = new String[stnVec.size()];
		for (int i = 0; i < stnVec.size(); i++) {
			tmpStn[i] = (String) stnVec.get(i);
		}
		for (int i = 0; i < tmpStn.length; i++) {
			removeUploadStation(tmpStn[i]);
		}
		pi.setRTDataPortStatus(false);
		pi.setRTDataPortBrokenTime(new java.util.Date());
		if (!bAbort) {
			pi.quit();
		}
	}

	/**
	 * 
	 * @return MiniSeedRecord, the result maybe null.
	 */
	public GenericMiniSeedRecord getCurrentMiniSeedData() {
		// Reads at least the first 512 bytes and takes the record length from that header. It then
		// reads until the whole record is buffered, parses it and shifts any extra bytes to the
		// front. Example: with recLen 4096 and 4100 bytes read, 4 bytes move to the front and
		// trIdx becomes 4.
		int blkSize = 512;
		int recLen = blkSize;
		int realRecSize = 0;
		GenericMiniSeedRecord gmsr = null;
		try {
			// read the first block to learn the record length, then the rest of the record
			while (trIdx < blkSize) {
				realRecSize = mseedIS.read(buf, trIdx, blkSize);
				if (realRecSize == -1) {
					System.err.println(pi.getLoggerHeader() + ":\tGod, reach the end of Stream");
					throw new SocketException("God, reach the end of Stream");
				}
				trIdx += realRecSize;
			}
			recLen = GenericMiniSeedRecord.getRecordLength(buf);
			// Accepted lengths are 1 to 8192, so the record always fits in buf.
			if (recLen <= 0 || recLen > buf.length) {
				System.err.println(pi.getLoggerHeader() + ":\tRecord length out of range: " + recLen);
				throw new IOException("Record length out of range: " + recLen);
			}
			while (trIdx < recLen) {
				// The read size is capped so a read never writes past the end of the buffer.
				realRecSize = mseedIS.read(buf, trIdx, Math.min(blkSize, buf.length - trIdx));
				if (realRecSize == -1) {
					System.err.println(pi.getLoggerHeader() + ":\tGod, reach the end of Stream");
					throw new SocketException("God, reach the end of Stream");
				}
				trIdx += realRecSize;
			}
			gmsr = GenericMiniSeedRecord.buildMiniSeedRecord(buf);
			// keep the bytes read beyond this record at the start of the buffer
			trIdx -= recLen;
			System.arraycopy(buf, recLen, buf, 0, trIdx);
		} catch (SocketException sEx) {
			System.err.println(pi.getLoggerHeader() + ":\tRcvDataPortClient-" + dataSocket.getInetAddress().getHostAddress()
					 + ":" + dataSocket.getPort() + " connection Broken.");
			System.err.println("\tSocketException");
			bFinish = true;
			try {
				Thread.sleep(5000);
			} catch (InterruptedException iEx) {
			}
			return null;
		} catch (InterruptedIOException iioEx) {
			bFinish = true;
			System.err.println(pi.getLoggerHeader() + ":\tRcvDataPortClient-" + dataSocket.getInetAddress().getHostAddress()
					 + ":" + dataSocket.getPort() + " connection Broken.");
			System.err.println("\tInterruptedIOException");
			try {
				Thread.sleep(5000);
			} catch (InterruptedException iEx) {
			}
			return null;
		} catch (IOException ioEx) {
			// Also reached for an out-of-range length. This path closes the stream and socket
			// itself and then returns null through the final return.
			bFinish = true;
			gmsr = null;
			System.err.println(pi.getLoggerHeader() + ":\tRcvDataPortClient-" + dataSocket.getInetAddress().getHostAddress()
					 + ":" + dataSocket.getPort() + " connection Broken.");
			System.err.println("\tIOException");
			ioEx.printStackTrace();
			try {
				if (mseedIS != null) {
					mseedIS.close();
				}
				if (dataSocket != null) {
					dataSocket.close();
				}
			} catch (IOException e) {
			}
		} catch (MiniseedFormatException msfEx) {
			// 数据包有误
			System.err.println(pi.getLoggerHeader() + ":\tMiniseedFormatException");
			msfEx.printStackTrace();
			// A malformed record is skipped with the same shift as a good one. Bytes that follow
			// it are kept and the connection stays open.
			trIdx -= recLen;
			System.arraycopy(buf, recLen, buf, 0, trIdx);
			return null;
		} catch (UnrecognizedBlocketteException ubEx) {
			System.err.println(pi.getLoggerHeader() + ":\tUnrecognizedBlocketteException");
			ubEx.printStackTrace();
			trIdx -= recLen;
			System.arraycopy(buf, recLen, buf, 0, trIdx);
			return null;
		} catch (UnrecognizedFormatException ufEx) {
			System.err.println(pi.getLoggerHeader() + ":\tUnrecognizedFormatException");
			ufEx.printStackTrace();
			trIdx -= recLen;
			System.arraycopy(buf, recLen, buf, 0, trIdx);
			return null;
		} catch (Exception ex) {
			System.err.println(pi.getLoggerHeader() + ":\tUnknown Exception");
			ex.printStackTrace();
			// Any other failure discards all buffered bytes, so the next call starts a fresh
			// record.
			trIdx = 0;
			return null;
		}
		return gmsr;
	}

}
