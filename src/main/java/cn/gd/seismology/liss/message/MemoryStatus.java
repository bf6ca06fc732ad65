/*
 * Carries the server's memory totals as two ints in megabytes. The constructor copies a Result and
 * parses its payload at once, rejecting any subtype but 0x00020003. The getters and toString then
 * read the stored values. buildMemoryStatusData writes the same 8-byte layout on the sending side,
 * always little-endian.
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
 *  这个类用于将服务器返回的消息解析为内存状态信息，以字符串或数字形式输出
 */
public class MemoryStatus extends Result {


    /**
     *  内存总量(MB)
     */
    private int totalInM;
    /**
     *  空闲内存量（MB）
     */
    private int freeInM;


    /**
     *  构造函数,由此参数构造MemoryStatus
     *
     *@param  res  服务器返回的消息
     */
    public MemoryStatus(Result res)
        throws MessageParseException {
        super(res);
        parse();
    }

    /**
     *  解析服务器返回的数据,提取内存空间数量
     *
     *@exception  MessageParseException  该异常表示数据解析失败.
     */
    private void parse() throws MessageParseException {
        DataInput di = null;

        // check the subtype at first
        if (subType != 0x00020003) {
            throw new MessageParseException("parse Error in MemoryStatus");
        }

        try {
            // ( 服务器返回的数据使用本地方式存储的,所以要根据wordOrder判断字节序 )
            if (wordOrder == 0) // we assume Little-endian
            {
                // wordOrder 0 selects little-endian reading; any other value falls back to
                // DataInputStream's big-endian order.
                di = new LittleEndianInputStream(
                    new ByteArrayInputStream(getData()));
            } else {
                // if not, we use Motorola big-endian
                di = new DataInputStream(new ByteArrayInputStream(getData()));
            }

            // Total comes before free. Fewer than 8 bytes makes readInt throw, which surfaces as
            // MessageParseException, and bytes after the eighth are ignored.
            totalInM = di.readInt();
            freeInM = di.readInt();

        } catch (IOException ioEx) {
            throw new MessageParseException(
                "parse Error in MemoryStatus, throw IOException");
        }
    }

    /**
     *  根据内存的总量和空闲量生成一个字节数组,包含处理得到的数据.
     *
     *@param  totalInM  内存总量(MB)
     *@param  freeInM   空闲内存量(MB)
     *@return           包含有内存数据的数组.
     */
    public static byte[] buildMemoryStatusData(int totalInM, int freeInM) {
        // Output is always 8 bytes, total then free, little-endian: total 2048 and free 512 give
        // 00 08 00 00 00 02 00 00.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(8);
        LittleEndianOutputStream los = new LittleEndianOutputStream(bos);

        try {
            los.writeInt(totalInM);
            los.writeInt(freeInM);

            los.close();
            bos.close();
        } catch (IOException ioEx) {
            // The error is only printed; the bytes written so far are still returned.
            ioEx.printStackTrace();
        }

        return bos.toByteArray();
    }

    /**
     *  返回内存总量(MB)
     *
     *@return    内存总量(MB)
     */
    public int getTotalInM() {
        return totalInM;
    }

    /**
     *  返回空闲内存总量(MB)
     *
     *@return    空闲内存量
     */
    public int getFreeInM() {
        return freeInM;
    }

    /**
     *  输出内存数量的字符串形式.
     *
     *@return    返回内存数量信息的字符串形式.
     */
    public String toString() {
        StringBuffer strBuffer = new StringBuffer(1024);
        strBuffer.append(super.toString());
        // Values follow the superclass text, one per line.
        strBuffer.append("Total memory( MB ) :\t" + totalInM + "\n");
        strBuffer.append("Free memory( MB ) :\t" + freeInM + "\n");
        return strBuffer.toString();
    }

}
