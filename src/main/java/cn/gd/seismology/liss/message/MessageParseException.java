/*
 * Checked exception carrying a text message, thrown by the status parsers when decoding fails.
 */
package cn.gd.seismology.liss.message;

/**
 *  该类用来声明消息解析异常
 */
public class MessageParseException extends Exception {

    /**
     *  构造函数,产生一个给定错误信息的构造函数类
     *
     *@param  msg  要输出的过程出错信息.
     */
    public MessageParseException(String msg) {
        super(msg);
    }

}
