package cn.gd.seismology.liss.message;

import java.io.DataInput;

/**
 *  该类用来处理服务器端发回的系统日志信息
 *
 *@see        cn.gd.seismology.liss.message.Result
 */
public class SystemLog extends Result {

    String log = "";

    public SystemLog(Result res) throws MessageParseException {
        super(res);
        parse();
    }

    /**
     *  解析从服务器传回的数据,将数据从二进制形式转化到对象形式.
     *
     *@exception  MessageParseException  消息解析异常.
     */
    private void parse() throws MessageParseException {
        DataInput di = null;
        // check the subtype at first
        if (subType != 0x00020100) {
            throw new MessageParseException("parse Error in MemoryStatus");
        }

        // The whole data block becomes the log text and is decoded with the platform default
        // charset.
        log = new String(this.getData());
    }

    /**
     *  建立系统日志信息的数据包
     *
     *@param  log  日志内容
     *@return      日志信息数据包
     */
    public static byte[] buildSystemLogInfo(String log) {
        // Encoded with the platform default charset; both sides need the same default for the text
        // to round-trip.
        return log.getBytes();
    }

    /**
     *  获取日志信息
     *
     *@return    日志内容.
     */
    public String getLog() {
        return log;
    }

    /**
     *  以字符串形式输出系统日志信息.
     *
     *@return    系统日志内容.
     */
    public String toString() {
        String subStr = super.toString();
        return subStr + log + "\n";
    }

}
