package cn.gd.seismology.liss.io;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.miniseedutils.steim.MiniseedFormatException;
import edu.iris.miniseedutils.steim.UnrecognizedBlocketteException;
import edu.iris.miniseedutils.steim.UnrecognizedFormatException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  This class is used to read miniseed records one at a time from the given inputStream.
 */
public class MiniSeedInputStream extends FilterInputStream {

    /**
     *  cvs 的版本号
     */
    public static final String cvsid = "$Id: MiniSeedInputStream.java,v 1.4 2002/12/11 14:55:34 devuser Exp $";

    /**
     *  读取数据的缓冲区.
     */
    private byte[] buf = new byte[8192];

    /**
     *  缓冲区中已读取的数据长度.
     */
    private int trIdx = 0;




    /**
     *  构造函数，设置数据来源
     *
     *@param  in  处理的数据来源.
     */
    public MiniSeedInputStream(InputStream in){
        super(in);
    }

    /**
     * A convenience method for retrieving a miniSeed record.
     *
     * It first reads a 512 byte block from the input stream to determine the length of
     * the data record. Then the rest of the record is read and a miniseed record is
     * created and returned. Bytes read beyond the record are kept for the next call.
     * If the end of the stream is reached or the record is not recognized, it returns null.
     *
     * @return	      a GenericMiniSeedRecord containing a miniSeed record from the
     * input stream.
     *
     * @exception IOException                if there is any problem reading the data input
     * stream.
     **/
    public final GenericMiniSeedRecord readGenericMiniSeedRecord() throws IOException {
		// Records are read in 512-byte steps; the first block holds the header from which the full
		// record length is taken.
		int blkSize = 512;
		int recLen = blkSize;
        int realRecSize = 0;
        GenericMiniSeedRecord gmsr = null;

		/* read the first data block */
		while( trIdx <  blkSize ){
			// The count passed is always blkSize, so a short read leaves trIdx under 512 and a
			// later pass can fill bytes past 512; leftover bytes from the previous call already
			// count toward trIdx.
			realRecSize = in.read( buf, trIdx, blkSize );
			if( realRecSize == -1 ){
				trIdx = 0;
				return null;
			}
			else{
				trIdx += realRecSize;
			}
		}

		try{
		    // Only the first 512 bytes of buf are guaranteed filled here, so the length must be
		    // decodable from the header block alone.
		    recLen = GenericMiniSeedRecord.getRecordLength( buf);
		} catch ( MiniseedFormatException mfEx ){
			// 忽略格式错误的数据包
			trIdx -= recLen;
			System.arraycopy( buf, recLen, buf, 0, trIdx );
			return null;
		}catch ( UnrecognizedBlocketteException ubEx ){
			// 忽略格式错误的数据包
			trIdx -= recLen;
			System.arraycopy( buf, recLen, buf, 0, trIdx );
			return null;
		}catch ( UnrecognizedFormatException ufEx ){
			// 忽略格式错误的数据包
			trIdx -= recLen;
			System.arraycopy( buf, recLen, buf, 0, trIdx );
			return null;
		}

		// A record longer than the 8192-byte buffer cannot be held, so it is dropped and any
		// buffered bytes are discarded with it.
		if( recLen <= 0 || recLen > buf.length ){
			// 忽略记录长度超出缓冲区的数据包
			trIdx = 0;
			return null;
		}

		while( trIdx < recLen ){
			// Each read is capped by the space left in buf, so it can run past recLen but never
			// past the buffer end; any surplus is kept for the next record.
			realRecSize = in.read( buf, trIdx, Math.min( blkSize, buf.length - trIdx ) );
			if( realRecSize == -1 ){
				trIdx = 0;
				return null;
			}
			else{
				trIdx += realRecSize;
			}
		}
		/* generate the real miniseed packet */

		gmsr = GenericMiniSeedRecord.buildMiniSeedRecord( buf );
		/* 将缓冲区中记录之后剩余的数据移到开头 */
		trIdx -= recLen;
		// Shifts the bytes after this record to the front, e.g. trIdx 1536 and recLen 1024 leaves
		// 512 bytes at buf[0..511].
		System.arraycopy( buf, recLen, buf, 0, trIdx );




        return gmsr;
    }

}
