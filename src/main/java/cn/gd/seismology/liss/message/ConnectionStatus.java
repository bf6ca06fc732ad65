/*
 * Decodes and encodes the server's list of connected users. The constructor copies a Result and
 * immediately parses its payload into LoginUserInfo objects held in conn. getConnectionStatus and
 * toString then read that list. buildConnectionStatus produces the payload on the sending side,
 * always little-endian, in the fixed-width layout parse reads, so the two must change together.
 */
package cn.gd.seismology.liss.message;

import cn.gd.io.LittleEndianInputStream;
import cn.gd.io.LittleEndianOutputStream;
import cn.gd.seismology.liss.server.LoginUserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 *  这个类用于返回连接到服务器的所有用户信息
 *
 *@see        cn.gd.seismology.liss.server.LoginUserInfo
 */
public class ConnectionStatus extends Result {


    /**
     * Parsed users in payload order; filled only by parse during construction, and every element
     * is a LoginUserInfo.
     */
    Vector conn = new Vector();


    /**
     *  构造函数
     *
     *@param  res  由此参数构造ConnectionStatus
     *@see        Result
     */
    public ConnectionStatus(Result res)
        throws MessageParseException {
        super(res);
        parse();
    }

    /**
     *  解析服务器返回的数据,提取用户连接信息
     *
     *@exception  MessageParseException  该异常表示数据解析失败.
     */
    private void parse() throws MessageParseException {
        // The subtype is checked before any reader is built, so a reply of the wrong kind fails
        // without touching the payload.
        DataInput di = null;

        // check the subtype at first

        if (subType != 0x00020005) {
            throw new MessageParseException(
                "parse Error in ConnectionStatus");
        }

        try {
            // ( 服务器返回的数据使用本地方式存储的,所以要根据wordOrder判断字节序 )
            if (wordOrder == 0) // we assume Little-endian
            {
                // wordOrder 0 means the payload's numbers are little-endian; any other value is
                // read big-endian, the order DataInputStream uses.
                di = new LittleEndianInputStream(
                    new ByteArrayInputStream(getData()));
            } else {
                // if not, we use Motorola big-endian
                di = new DataInputStream(
                    new ByteArrayInputStream(getData()));
            }

            // Each user record is 4200 bytes: 16, 32 and 16 text bytes, two ints, two longs, 4096
            // text bytes, then two longs. For example, nUser 2 needs 4 + 8400 = 8404 bytes, and a
            // shorter payload makes a read throw EOFException. A zero or negative count leaves the
            // list empty.
            int nUser = di.readInt();

            for (int i = 0; i < nUser; i++) {
                byte[] userb = new byte[16];
                di.readFully(userb, 0, 16);
                // Text fields are fixed width, and trim drops the padding because it removes every
                // leading and trailing char at or below a space, NUL included; bytes decode with
                // the platform default charset.
                String user = (new String(userb)).trim();

                byte[] ipb = new byte[32];
                di.readFully(ipb, 0, 32);
                String ipAddress = (new String(ipb)).trim();

                byte[] portb = new byte[16];
                di.readFully(portb, 0, 16);
                String port = (new String(portb)).trim();

                int permission = di.readInt();
                int priority = di.readInt();
                // Times are milliseconds since the epoch, matching getTime in
                // buildConnectionStatus.
                Date loginTime = new Date(di.readLong());
                long seconds = di.readLong();

                byte[] lastb = new byte[4096];
                di.readFully(lastb, 0, 4096);
                String lastCommand = (new String(lastb)).trim();

                // Any non-zero value counts as working.
                boolean rtDataPortWorking = (di.readLong() != 0) ? true : false;
                Date rtDataPortBrokenTime = new Date(di.readLong());

                LoginUserInfo info = new LoginUserInfo(user, ipAddress, port,
                    permission, priority, loginTime,
                    seconds, lastCommand, rtDataPortWorking, rtDataPortBrokenTime);

                conn.add(info);
            }

        } catch (IOException ioEx) {
            // Because of this wrapping, a short or unreadable payload makes the constructor fail,
            // so no half-filled object is returned.
            throw new MessageParseException(
                "parse Error in ConnectionStatus, throw IOException");
        }
    }

    /**
     *  根据交给的参数生成连接用户信息数据
     *
     *@param  conn  当前所有连接用户参数
     *@return        返回用户连接信息的数据形式
     */
    public static byte[] buildConnectionStatus(Vector conn) {
        // The capacity is only a starting size, and the stream grows as the 4200-byte records are
        // written; an empty list yields just the 4-byte count.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(conn.size() * 4096);
        LittleEndianOutputStream los = new LittleEndianOutputStream(bos);

        try {
            int nUser = conn.size();
            los.writeInt(nUser);

            for (int i = 0; i < nUser; i++) {
                // Each element must be a LoginUserInfo or the cast throws; field order and widths
                // here must mirror parse exactly.
                LoginUserInfo info = (LoginUserInfo) conn.elementAt(i);
                los.writeBytes(info.getUser(), 16);
                los.writeBytes(info.getIPAddress(), 32);
                los.writeBytes(info.getPort(), 16);
                los.writeInt(info.getPermission());
                los.writeInt(info.getPriority());
                los.writeLong(info.getLoginTime().getTime());
                los.writeLong(info.getSeconds());
                los.writeBytes(info.getLastCommand(), 4096);
                // Written as 1 or 0, which parse reads back as non-zero for true.
                los.writeLong(info.IsRtDataPortWorking() ? 1 : 0);
                los.writeLong(info.getRtDataPortBrokenTime().getTime());
            }

            los.close();
            bos.close();
        } catch (IOException ioEx) {
            // The error is only printed; whatever bytes were already written are still returned.
            ioEx.printStackTrace();
        }

        // Closing a ByteArrayOutputStream has no effect, so its bytes remain readable here.
        return bos.toByteArray();
    }

    /**
     *  返回包含服务器端用户信息的对象数组
     *
     *@return    返回的服务器所连接的用户信息
     */
    public LoginUserInfo[] getConnectionStatus() {
        int count = conn.size();
        LoginUserInfo[] info = new LoginUserInfo[count];
        for (int i = 0; i < count; i++) {
            // A new array is built on each call, holding the same LoginUserInfo objects in parse
            // order.
            info[i] = (LoginUserInfo) conn.elementAt(i);
        }

        return info;
    }


    /**
     *  输出连接用户数据到字符串中,一般用于打印
     *
     *@return    字符串形式的用户连接信息.
     */
    public String toString() {
        StringBuffer strBuffer = new StringBuffer(4096);
        strBuffer.append(super.toString());
        // The superclass text comes first, then one line per user.
        for (int i = 0; i < conn.size(); i++) {
            LoginUserInfo info = (LoginUserInfo) conn.elementAt(i);
            strBuffer.append(info.toString() + "\n");
        }
        return strBuffer.toString();
    }

}
