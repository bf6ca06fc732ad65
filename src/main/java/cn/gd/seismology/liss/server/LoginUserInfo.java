/*
 * Holds one login session, covering who, from where, when and how long, plus the session's
 * real-time data port state and a force-quit flag. Sessions are ordered by permission type, then
 * by priority, and are rendered as fixed-width report lines. Instances are filled field by field
 * and shared under the package's user manager.
 */
package cn.gd.seismology.liss.server;

import cn.gd.convert.cs_printf;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginUserInfo implements Comparable, Cloneable
{
public static final String cvsid="$Id: LoginUserInfo.java,v 1.5 2003/07/10 12:00:13 dev Exp $";
    /**
     * Pattern has no year. Output looks like a weekday, month, day and clock time.
     */
    static SimpleDateFormat sdf=new SimpleDateFormat("EEE MMM dd HH:mm:ss");

    String user;
    String ipAddress;
    String port;
    int permission;
    int priority;
    Date loginTime;
    /**
     * Also read as the marker of an active entry by the manager's listing code.
     */
    long seconds;  // session length in seconds, -1 while still logged in
    String lastCommand="";
    boolean rtDataPortWorking=false;
    Date rtDataPortBrokenTime=new Date();
    /**
     * Only set true, by the manager's force-quit methods, never reset here.
     */
    boolean bForceToQuit=false;

    public LoginUserInfo(){}
    public LoginUserInfo(String user, String ipAddress, String port,
        int permission, int priority, Date loginTime, long seconds, String lastCommand,
        boolean rtDataPortWorking, Date rtDataPortBrokenTime)
    {
        this.user=user;
        this.ipAddress=ipAddress;
        this.port=port;
        this.permission=permission;
        this.priority=priority;
        this.loginTime=loginTime;
        this.seconds=seconds;
        this.lastCommand=lastCommand;
        this.rtDataPortWorking=rtDataPortWorking;
        this.rtDataPortBrokenTime=rtDataPortBrokenTime;
    }

    /**
     * Object.clone copies the fields one by one, so the Date fields are shared with the copy. The
     * catch cannot run because the class implements Cloneable.
     */
    public Object clone(){
        try{
            return super.clone();
        }
        catch(CloneNotSupportedException e){
            return null;
        }
    }

    public String getFullUserName(){
        return user+"@"+ipAddress;
    }
    public String getUser(){ return user;}
    public String getIPAddress(){ return ipAddress;}
    public String getPort(){ return port;}
    public int getPermission(){return permission;}
    public int getPriority(){ return priority;}
    public Date getLoginTime(){ return loginTime; }
    public long getSeconds(){ return seconds;}
    public String getLastCommand(){ return lastCommand; }
    public boolean IsRtDataPortWorking(){return rtDataPortWorking;};
    public Date getRtDataPortBrokenTime(){ return rtDataPortBrokenTime; }

    /**
     * A positive result means this entry ranks above the other one: a lower type (0 manager) or,
     * at the same type, a lower priority number.
     */
    public int compareTo(Object o)
    {
        LoginUserInfo obj=(LoginUserInfo)o;
        // Example: permission 0 against 2 gives 1, so the manager entry ranks higher. With equal
        // permissions, priority 3 against 5 also gives 1.
        if( this.permission<obj.permission ) return 1;
        else if( this.permission>obj.permission ) return -1;
        else
        {
            if( this.priority<obj.priority ) return 1;
            else if( this.priority>obj.priority ) return -1;
            return 0;
        }
    }

    /**
     * Uses the same 8- and 24-wide left-aligned user and address:port columns as toString,
     * followed by the whole last command with no width.
     */
    public String printLastCommand(){
        StringBuffer buf=new StringBuffer(60);
        cs_printf cp=new cs_printf(buf);

        cp.printf("%-8s",user);
        cp.printf("%-24s",ipAddress+":"+port);
        cp.printf("%-s",lastCommand);

        return buf.substring(0);
    }
    public String toString()
    {
        StringBuffer buf=new StringBuffer(60);
        cs_printf cp=new cs_printf(buf);

        cp.printf("%-8s",user);
        cp.printf("%-24s",ipAddress+":"+port);
        cp.printf("%-22s",sdf.format(loginTime));
        // Active sessions show a fixed phrase instead of a duration.
        if( this.seconds==-1)
            cp.printf("%-16s","still logged in");
        else
        {
            // Splits seconds into days, hours and minutes, dropping leftover seconds. For example,
            // 90061 s gives day 1, remainder 3661, hour 1, remainder 61, min 1, printed as "1+1:1"
            // with no zero padding.
            int day=(int)(seconds/(3600*24));
            int left=(int)(seconds%(3600*24));
            int hour=left/3600;
            left %= 3600;
            int min=left/60;
            cp.printf("%-16s",""+day+"+"+hour+":"+min);
        }

        return buf.substring(0);
    }

}
