/*
 * Carries the server's real-time data receive and send rates, in KB/s, as two ints. The
 * constructor copies a Result and parses its payload immediately, rejecting any subtype but
 * 0x00020004. The getters and toString then read the stored rates. buildNetworkStatusData writes
 * the matching 8-byte layout, always little-endian.
 */
package cn.gd.seismology.liss.message;

import cn.gd.io.LittleEndianInputStream;
import cn.gd.io.LittleEndianOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

/**
 *  这个类用于将服务器返回的消息解析为网络状态（实时数据接收量和发送量）信息, 以字符串或数字形式输出
 */
public class NetWorkStatus extends Result {

    /**
     *  实时数据接收量(KB/s)
     */
    private int readRateInKperSec;
    /**
     *  实时数据发送量(KB/s)
     */
    private int writeRateInKperSec;

    /**
     * Throws MessageParseException when the subtype or payload is wrong, so a constructed object
     * always holds parsed rates.
     */
    public NetWorkStatus(Result res) throws MessageParseException {
        super(res);
        parse();
    }

    /**
     *  解析服务器返回的数据,提取网络状态信息
     *
     *@exception  MessageParseException  数据解析失败
     */
    private void parse() throws MessageParseException {
        DataInput di = null;

        // check the subtype at first
        if (subType != 0x00020004) {
            throw new MessageParseException("parse Error in MemoryStatus");
        }

        try {
            // ( 服务器返回的数据使用本地方式存储的,所以要根据wordOrder判断字节序 )
            if (wordOrder == 0) // we assume Little-endian
            {
                // wordOrder 0 reads little-endian; other values read big-endian through
                // DataInputStream.
                di = new LittleEndianInputStream(
                    new ByteArrayInputStream(getData()));
            } else {
                // if not, we use Motorola big-endian
                di = new DataInputStream(new ByteArrayInputStream(getData()));
            }

            // The receive rate precedes the send rate. A payload under 8 bytes throws
            // EOFException, reported as MessageParseException, and extra bytes are ignored.
            readRateInKperSec = di.readInt();
            writeRateInKperSec = di.readInt();

        } catch (IOException ioEx) {
            throw new MessageParseException(
                "parse Error in MemoryStatus, throw IOException");
        }
    }

    /**
     *  生成网络状态信息对应的数据
     *
     *@param  readRateInKperSec   接收数据量(KB/s)
     *@param  writeRateInKperSec  发送数据量(KB/s)
     *@return                      网络状态信息数据
     */
    public static byte[] buildNetworkStatusData(int readRateInKperSec, int writeRateInKperSec)
     {
        // Output is always 8 bytes, receive then send, little-endian: rates 100 and 30 give 64 00
        // 00 00 1E 00 00 00.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(8);
        LittleEndianOutputStream los = new LittleEndianOutputStream(bos);

        try {
            los.writeInt(readRateInKperSec);
            los.writeInt(writeRateInKperSec);

            los.close();
            bos.close();
        } catch (IOException ioEx) {
            // The error is only printed; the partly written bytes are still returned.
            ioEx.printStackTrace();
        }

        return bos.toByteArray();
    }

    /**
     *  返回网络接收数据量(KB/s)
     *
     *@return    网络数据接收量(KB/s)
     */
    public int getReadRateInKperSec() {
        return readRateInKperSec;
    }

    /**
     *  返回网络发送数据量(KB/s)
     *
     *@return    网络数据发送量(KB/s)
     */
    public int getWriteRateInKperSec() {
        return writeRateInKperSec;
    }

    /**
     *  输出网络状态的字符串形式.
     *
     *@return    返回网络状态信息的字符串形式.
     */
    public String toString() {
        StringBuffer strBuffer = new StringBuffer(1024);
        strBuffer.append(super.toString());
        // Rates follow the superclass text, one per line.
        strBuffer.append("Receive Rate (KB/s):\t" + readRateInKperSec + "\n");
        strBuffer.append("Send Rate (KB/s):\t" + writeRateInKperSec + "\n");
        return strBuffer.toString();
    }

}
