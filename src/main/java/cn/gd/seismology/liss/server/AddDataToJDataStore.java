/*
 * Holds incoming waveform records and result messages in two bounded queues and drains them to the
 * database from a polling thread. Producers call add, which also counts each item's bytes as
 * received traffic. run wakes every 500 ms, writes waveforms once more than one per station is
 * queued, and writes messages once more than 100 wait. Interrupting the thread flushes pending
 * messages and ends run.
 */
package cn.gd.seismology.liss.server;

import cn.gd.seismology.liss.message.Result;
import cn.gd.seismology.liss.server.db.LissDataModule;
import cn.gd.util.SynchronizedFixQueue;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.util.Date;

/** This class is runner and insert MiniSeedRecord into Database.
 */
public class AddDataToJDataStore implements Runnable {
	public static final String cvsid="$Id: AddDataToJDataStore.java,v 1.11 2004/06/09 01:47:04 devuser Exp $";
	private SynchronizedFixQueue queue=null;
	private SynchronizedFixQueue msgQueue=null;
	/**
	 * Computed from the station list when the object is created, but always replaced by the
	 * constructor argument.
	 */
	private int maxSize=LissBufferManager.getAllStationCode().length * 6 * 100;

	public AddDataToJDataStore(int maxSize){
		this.maxSize=maxSize;
		// Both queues are given the same capacity.
		queue=new SynchronizedFixQueue(maxSize,"wfWriteQueue");
		msgQueue=new SynchronizedFixQueue(maxSize,"msgWriteQueue");
	}

	public void add(GenericMiniSeedRecord gmsr){
		if(gmsr!=null){
			NetworkTrafficManager.getNetworkTrafficManager().addReceiveBytes(gmsr.getBytes().length);
			queue.addBack(gmsr);
		}
	}
	public void add(Result res){
		if(res!=null){
			NetworkTrafficManager.getNetworkTrafficManager().addReceiveBytes(res.getBytes().length);
			msgQueue.addBack(res);
		}
	}
	public void run(){
		// Fixed at thread start: with 20 stations, waveforms are written once more than 20 are
		// queued.
		int level=LissBufferManager.getAllStationCode().length * 1;
		while(true){
			try{
				Thread.sleep(500);
			}catch(InterruptedException ex){
				// flush pending messages before stopping
				LissDataModule.getDataModule().addResultMsg(msgQueue);
				return;
			}
			// With maxSize 100 this warns at sizes 99 and 100.
			if(queue.getSize()>maxSize-2){
				System.err.println(new Date()+":\tWARNING!!! The WaveFormToDB queue overflows!" );
			}
			if(queue.getSize()>level){
				// while queue size > level,write back to database
				// if failt,redone once
					if(!LissDataModule.getDataModule().addWaveFormRecord(queue)){
						System.err.println("Try transaction again."+"--"+new Date());
						if( LissDataModule.getDataModule().addWaveFormRecord(queue))
							System.err.println("Transaction OK.");
						else
							System.err.println("Transaction Still failt, ABORT.");
					}
			}
			if(msgQueue.getSize()>100){
				LissDataModule.getDataModule().addResultMsg(msgQueue);
			}
		}
	}
}
