package cn.gd.seismology.liss.message;

import cn.gd.convert.CStringToJava;
import cn.gd.io.LittleEndianInputStream;
import cn.gd.io.LittleEndianOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 *  服务器的消息帧: 消息的类型, 优先级, 来源和时间, 以及消息数据.
 *  The server queues, stores, sends and receives its messages in this form; the
 *  message classes (MemoryStatus, SystemLog, ...) read the data of it.
 *
 *  <p>getBytes() gives, and buildResult(InputStream) reads, one frame of 76 + n bytes;
 *  the numbers of the frame are little-endian:
 *  <pre>
 *  offset size
 *     0    4  wordOrder  byte order of the data block: 0 little-endian, 1 big-endian
 *     4    4  priority
 *     8    4  type       e.g. 0x00020003 memory status, 0x00010020 location
 *    12   16  networkID  text, filled up with zero bytes
 *    28   32  nodeID     text, filled up with zero bytes
 *    60    4  netFlag    source of the message (uploaded / downloaded)
 *    64    8  msgTime    milliseconds since 1970-01-01 00:00 UTC
 *    72    4  n          length of the data block
 *    76    n  data
 *  </pre>
 *  Frames follow one another on a data connection with nothing between them.
 */
public class Result {

    /**
     * 4 + 4 + 4 + 16 + 32 + 4 + 8 + 4 = 76 bytes ahead of the data block.
     */
    private static final int HEADER_LENGTH = 76;

    /**
     *  字节序: 0 表示数据为 little-endian, 1 表示 big-endian
     */
    protected int wordOrder;
    /**
     *  消息类型, getType() 返回它
     */
    protected int subType;
    private int priority;
    private String networkID = "";
    private String nodeID = "";
    private int netFlag;
    private Date msgTime;
    private byte[] data = new byte[0];

    protected Result() {
    }

    /**
     *  构造函数, 取 res 的全部内容 (数据不复制)
     *
     *@param  res  消息
     */
    protected Result(Result res) {
        wordOrder = res.wordOrder;
        subType = res.subType;
        priority = res.priority;
        networkID = res.networkID;
        nodeID = res.nodeID;
        netFlag = res.netFlag;
        msgTime = res.msgTime;
        // The data array and the Date are shared with res, not copied.
        data = res.data;
    }

    /**
     *  生成一个消息
     *
     *@param  bLittleEndian  数据是否为 little-endian
     *@param  priority       优先级
     *@param  type           消息类型
     *@param  networkID      台网代码 (至多16字节)
     *@param  nodeID         节点名称 (至多32字节)
     *@param  netFlag        消息的来源
     *@param  msgTime        消息生成的时间
     *@param  data           消息数据
     *@return                消息
     */
    public static Result buildResult(boolean bLittleEndian, int priority, int type,
                                     String networkID, String nodeID, int netFlag,
                                     Date msgTime, byte[] data) {
        Result res = new Result();
        // wordOrder describes only the data block; the header is always little-endian.
        res.wordOrder = bLittleEndian ? 0 : 1;
        res.priority = priority;
        res.subType = type;
        res.networkID = networkID;
        res.nodeID = nodeID;
        res.netFlag = netFlag;
        res.msgTime = msgTime;
        res.data = data;
        return res;
    }

    /**
     *  从输入流读出一个消息帧
     *
     *@param  in  输入流, 只读出这一帧的字节
     *@return     消息, 从不为 null
     *@exception  java.io.EOFException  流在帧前或帧中结束
     *@exception  IOException           读错误, 或帧的数据长度为负
     */
    public static Result buildResult(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] head = new byte[HEADER_LENGTH];
        // Blocks until all 76 bytes are in; an end of stream before then throws EOFException.
        din.readFully(head);

        // The header is parsed from a copy, so din reads nothing past this frame.
        LittleEndianInputStream lin =
            new LittleEndianInputStream(new ByteArrayInputStream(head));
        Result res = new Result();
        res.wordOrder = lin.readInt();
        res.priority = lin.readInt();
        res.subType = lin.readInt();
        res.networkID = readText(lin, 16);
        res.nodeID = readText(lin, 32);
        res.netFlag = lin.readInt();
        res.msgTime = new Date(lin.readLong());
        int n = lin.readInt();
        // A negative length is refused before allocating; a positive one is allocated as given.
        if (n < 0) {
            throw new IOException("invalid result data length: " + n);
        }
        res.data = new byte[n];
        din.readFully(res.data);
        return res;
    }

    private static String readText(LittleEndianInputStream lin, int len) throws IOException {
        byte[] b = new byte[len];
        lin.readFully(b);
        CStringToJava.tailToZero(b, len);
        // trim also removes zero bytes, which are below U+0020; the bytes are decoded with the
        // default charset.
        return new String(b).trim();
    }

    /**
     *  返回消息帧的字节形式
     *
     *@return    消息帧, 见类的说明
     */
    public byte[] getBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(HEADER_LENGTH + data.length);
        LittleEndianOutputStream los = new LittleEndianOutputStream(bos);
        try {
            los.writeInt(wordOrder);
            los.writeInt(priority);
            los.writeInt(subType);
            los.writeBytes(networkID, 16);
            los.writeBytes(nodeID, 32);
            los.writeInt(netFlag);
            // msgTime must be set; a null one throws NullPointerException here.
            los.writeLong(msgTime.getTime());
            los.writeInt(data.length);
            los.write(data);
            // close flushes the little-endian stream into bos before its bytes are taken.
            los.close();
        } catch (IOException ioEx) {
            // a ByteArrayOutputStream throws none
            ioEx.printStackTrace();
        }
        return bos.toByteArray();
    }

    public int getType() {
        return subType;
    }

    public int getPriority() {
        return priority;
    }

    public String getNetworkID() {
        return networkID;
    }

    public String getNodeID() {
        return nodeID;
    }

    public int getNetFlag() {
        return netFlag;
    }

    public Date getMsgTime() {
        return msgTime;
    }

    public byte[] getData() {
        return data;
    }

    /**
     *  输出消息头的字符串形式, 一行
     */
    public String toString() {
        // toHexString drops leading zeros: type 0x00020003 prints as 0x20003.
        return "Result type: 0x" + Integer.toHexString(subType) + "\tpriority: " + priority
            + "\tnetwork: " + networkID + "\tnode: " + nodeID + "\tnetFlag: " + netFlag
            + "\ttime: " + msgTime + "\n";
    }
}
