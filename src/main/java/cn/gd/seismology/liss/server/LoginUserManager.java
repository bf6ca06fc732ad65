/*
 * Keeps process-wide login bookkeeping in static state. It tracks active sessions keyed by
 * "user@ip:port", a history of finished sessions, and the list of stations currently being
 * uploaded. add puts a session in the active table, and remove moves it to the history with its
 * length in seconds. The other methods flag sessions to quit, update per-session port state, build
 * text reports, and save or reload the history to a serialized log file. Nearly every method is
 * static synchronized on the class, so they serialize against one another. The constructor must
 * run before any method that touches the active table, because it creates that table.
 */
package cn.gd.seismology.liss.server;

import cn.gd.util.FixHashQueue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class LoginUserManager
{
public static final String cvsid="$Id: LoginUserManager.java,v 1.5 2003/07/10 12:00:13 dev Exp $";
    private static LoginUserManager ulmRef=null;
    // active user
    private static FixHashQueue auTbl=null;
    /**
     * Holds finished sessions. load and save persist only this table.
     */
    private static FixHashQueue logoutUserTbl=new FixHashQueue(1024,"LogoutUserQueue");
    private static Vector uploadStations=new Vector(50);
    /**
     * Read from the "System.maxLoginUser" property when an instance is constructed. A non-numeric
     * value falls back to 64.
     */
    private static int maxLoginUser=64;

    LoginUserManager()
    {
        ulmRef=this;
        try{
            maxLoginUser=Integer.parseInt( LissServerProperties.getProperty("System.maxLoginUser", "64") );
        }
        catch(NumberFormatException nfEx)
        {
            System.err.println("Error: System.maxLoginUser should set Integer");
            System.err.println("  set default: 64");
            maxLoginUser=64;
        }
        // Sized 16 above the login limit. With the default of 64, this gives a table of 80.
        auTbl=new FixHashQueue(maxLoginUser+16,"ActiveUserQueue");
    }

    public static int getMaxLoginUser(){ return maxLoginUser; }
    /**
     * Eight below the limit, for example 56 when the limit is 64.
     */
    public static int getAlmostMaxLoginUser(){ return maxLoginUser-8;}
    public static int getLoginUserTotalNumber(){ return auTbl.getSize(); }

    /**
     * An unknown session key answers false, so sessions not in the active table are never told to
     * quit.
     */
    public static synchronized boolean isForceToQuit(String user, String ipAddress, String port)
    {
        String key=user+"@"+ipAddress+":"+port;
        LoginUserInfo info=(LoginUserInfo)auTbl.at(key);
        if( info!=null )
            return info.bForceToQuit;
        else
            return false;
    }

    /**
     * Scans the active table from slot 0 and keeps whichever entry ranks lower under compareTo. A
     * positive compareTo means the kept entry outranks the candidate, so the candidate becomes the
     * new choice. The lowest type and priority entry ends up flagged.
     */
    public static synchronized void forceLowPriorityToQuit()
    {
        LoginUserInfo lowPinfo=(LoginUserInfo)auTbl.at(0);
        int n=auTbl.getSize();
        for(int i=1; i<n; ++i)
        {
            LoginUserInfo info=(LoginUserInfo)auTbl.at(i);
            if( info==null ) continue;
            if( lowPinfo.compareTo(info)>0 )
                lowPinfo=info;
        }
        lowPinfo.bForceToQuit=true;
    }

    public static synchronized void forceAllToQuit(){
        int n=auTbl.getSize();
        for(int i=0; i<n; ++i)
        {
            LoginUserInfo info=(LoginUserInfo)auTbl.at(i);
            if( info!=null )
                info.bForceToQuit=true;
        }
    }

    /**
     * New sessions start with seconds -1, which the report methods read as still logged in. A
     * repeat of the same user, ip and port builds the same key.
     */
    public static synchronized void add(String user, String ipAddress, String port,
        int permission, int priority)
    {
        LoginUserInfo info=new LoginUserInfo();
        info.user=user;
        info.ipAddress=ipAddress;
        info.port=port;
        info.permission=permission;
        info.priority=priority;
        info.loginTime=new Date();
        info.seconds=-1;

        auTbl.addBack(user+"@"+ipAddress+":"+port, info);
    }

    public static synchronized void remove(String user, String ipAddress, String port)
    {
        String key=user+"@"+ipAddress+":"+port;
        LoginUserInfo info=(LoginUserInfo)auTbl.at(key);
        auTbl.remove(key);
        if( info!=null )
        {
            // Length is truncated to whole seconds, measured from login to now.
            info.seconds=(new Date().getTime()-info.loginTime.getTime())/1000;
            logoutUserTbl.addBack(key, info);
        }
    }

    /**
     * Returns copies in an array, so callers cannot alter the shared Vector through the result.
     */
    public static synchronized String[] getAllUploadStation()
    {
        String[] stns=new String[uploadStations.size()];
        for(int i=0; i<stns.length; ++i)
            stns[i]=new String((String)uploadStations.get(i));
        return stns;
    }

    /**
     * Lays stations out ten per line, each line indented four spaces. For example, 23 stations
     * give r=2 full rows and L=3, so the output is two lines of 10 and one of 3. With no stations,
     * a single indented empty line is still appended.
     */
    public static synchronized String printAllUploadStation()
    {
        StringBuffer buf=new StringBuffer();

        int c=10;
        int r=uploadStations.size()/c;
        int L=uploadStations.size()%c;
        for(int i=0; i<r; ++i)
        {
            buf.append("    ");
            for(int j=0; j<c; ++j)
            {
                buf.append(uploadStations.get(i*c+j));
                buf.append(' ');
            }
            buf.append("\r\n");
        }

        buf.append("    ");
        for(int j=0; j<L; ++j)
        {
            buf.append(uploadStations.get(r*c+j));
            buf.append(' ');
        }
        buf.append("\r\n");
        return buf.substring(0);
    }
    /**
     * Lists active sessions and then finished ones, each table from its last slot to its first.
     */
    public static synchronized String getUserLastCommand()
    {
        StringBuffer buf=new StringBuffer(8000);
        int size=auTbl.getSize();
        for(int i=size-1; i>-1; --i)
        {
            LoginUserInfo info=(LoginUserInfo)auTbl.at(i);
            buf.append("    ");
            buf.append(info.printLastCommand());
            buf.append("\r\n");
        }
        size=logoutUserTbl.getSize();
        for(int i=size-1; i>-1; --i)
        {
            LoginUserInfo info=(LoginUserInfo)logoutUserTbl.at(i);
            buf.append("    ");
            buf.append(info.printLastCommand());
            buf.append("\r\n");
        }
        return buf.substring(0);
    }

    public static synchronized String toAllUserString()
    {
        StringBuffer buf=new StringBuffer(8000);
        int size=auTbl.getSize();
        for(int i=size-1; i>-1; --i)
        {
            LoginUserInfo info=(LoginUserInfo)auTbl.at(i);
            buf.append("    ");
            buf.append(info.toString());
            buf.append("\r\n");
        }
        size=logoutUserTbl.getSize();
        for(int i=size-1; i>-1; --i)
        {
            LoginUserInfo info=(LoginUserInfo)logoutUserTbl.at(i);
            buf.append("    ");
            buf.append(info.toString());
            buf.append("\r\n");
        }
        return buf.substring(0);
    }
    /**
     * Active-table entries always carry -1 from add, so this filter keeps each one unless its
     * seconds was changed in place.
     */
    public static synchronized String toActiveUserString()
    {
        StringBuffer buf=new StringBuffer(800);
        int size=auTbl.getSize();
        for(int i=size-1; i>-1; --i)
        {
            LoginUserInfo info=(LoginUserInfo)auTbl.at(i);
            if( info.seconds==-1 )
            {
                buf.append("    ");
                buf.append(info.toString());
                buf.append("\r\n");
            }
        }
        return buf.substring(0);
    }

    /**
     * Returns clones, so the caller works on a snapshot of the scalar fields while this table
     * keeps changing.
     */
    public static synchronized Vector getActiveUserInfo()
    {
        int size=auTbl.getSize();
        Vector vecInfo=new Vector();
        for(int i=size-1; i>-1; --i)
        {
            LoginUserInfo info=(LoginUserInfo)auTbl.at(i);
            if( info.seconds==-1 )
                vecInfo.add(info.clone());
        }
        return vecInfo;
    }

    /**
     * Reads the layout that save writes: an int count, then per entry the user, ip and port as UTF
     * strings, the login Date object and a long second count. Entries are appended to the history
     * table. A missing or short file only prints the exception, and whatever was read before the
     * failure is kept.
     */
    public static synchronized void load()
    {
        String userLogFile=LissServerProperties.getProperty("Log.user", "log/user.log");
        ObjectInputStream ois=null;
        try
        {
            ois=new ObjectInputStream(new FileInputStream(userLogFile));
            int size=ois.readInt();
            for(int i=0; i<size; ++i)
            {
                LoginUserInfo info=new LoginUserInfo();
                // A freshly built info has seconds 0, so this test passes and every counted record
                // is read.
                if( info.seconds!=-1)
                {
                    info.user=ois.readUTF();
                    info.ipAddress=ois.readUTF();
                    info.port=ois.readUTF();
                    info.loginTime=(Date)ois.readObject();
                    info.seconds=ois.readLong();
                    logoutUserTbl.addBack(info.user+"@"+info.ipAddress+":"+info.port, info);
                }
            }
            ois.close();
        }
        catch(ClassNotFoundException cnfEx)
        {
            System.err.println(cnfEx);
        }
        catch(IOException ioEx)
        {
            System.err.println(ioEx);
        }
    }

    public static synchronized void save()
    {
        String userLogFile=LissServerProperties.getProperty("Log.user", "log/user.log");
        ObjectOutputStream oos=null;
        try
        {
            // Overwrites the log file. The count written is the whole history size, matching the
            // per-record loop below.
            oos=new ObjectOutputStream(new FileOutputStream(userLogFile));
            int size=logoutUserTbl.getSize();
            oos.writeInt(size);
            for(int i=0; i<size; ++i)
            {
                LoginUserInfo info=(LoginUserInfo)logoutUserTbl.at(i);
                if( info.seconds!=-1)
                {
                    oos.writeUTF(info.user);
                    oos.writeUTF(info.ipAddress);
                    oos.writeUTF(info.port);
                    oos.writeObject(info.loginTime);
                    oos.writeLong(info.seconds);
                    oos.flush();
                }
            }
            oos.close();
        }
        catch(IOException ioEx)
        {
            System.err.println(ioEx);
        }
    }

    public static synchronized boolean isRTDataPortWorking(String user, String ipAddress, String port)
    {
        LoginUserInfo info=(LoginUserInfo)auTbl.at(user+"@"+ipAddress+":"+port);
        if( info==null )
            return false;
        else
            return info.rtDataPortWorking;
    }

    public static synchronized void setLastCommand(String user, String ipAddress, String port, String lastCommand)
	{
		LoginUserInfo info=(LoginUserInfo)auTbl.at(user+"@"+ipAddress+":"+port);
        if( info==null )
            return;
        else if( lastCommand!=null )
            info.lastCommand=lastCommand;
	}

    public static synchronized void setRTDataPortStatus(String user, String ipAddress,
        String port,boolean bWorking)
    {
        LoginUserInfo info=(LoginUserInfo)auTbl.at(user+"@"+ipAddress+":"+port);
        if( info==null )
            return;
        else
            info.rtDataPortWorking=bWorking;
    }

    public static synchronized Date getRTDataPortBrokenTime(String user, String ipAddress, String port)
    {
        LoginUserInfo info=(LoginUserInfo)auTbl.at(user+"@"+ipAddress+":"+port);
        if( info==null )
            return null;
        else
            return info.rtDataPortBrokenTime;
    }

    public static synchronized void setRTDataPortBrokenTime(String user, String ipAddress,
        String port, Date brokenTime)
    {
        LoginUserInfo info=(LoginUserInfo)auTbl.at(user+"@"+ipAddress+":"+port);
        if( info==null )
            return;
        else
            info.rtDataPortBrokenTime=brokenTime;
    }

    public static synchronized boolean isUploaded(String stnCode)
    {
        return uploadStations.contains(stnCode);
    }

    /**
     * Vector allows duplicates, so adding a code twice keeps two entries.
     */
    public static synchronized void addUploadStation(String[] stnCodes){
		for(int i=0; i<stnCodes.length; ++i)
			uploadStations.add(stnCodes[i]);
	}

	public static synchronized void addUploadStation(String stnCode){
		uploadStations.add(stnCode);
	}

    /**
     * Vector.remove(Object) drops only the first equal entry per call.
     */
    public static synchronized void removeUploadStation(String[] stnCodes){
        for(int i=0; i<stnCodes.length; ++i)
            uploadStations.remove(stnCodes[i]);
    }
    public static synchronized void removeUploadStation(String stnCode){
        uploadStations.remove(stnCode);
    }

	/**
	 * Captures ThreadGroup.list output by pointing System.out at an in-memory stream, because list
	 * prints to standard output. With bAll, it lists the parent of the current thread's group.
	 * Otherwise it lists the two groups Server exposes. Splitting on CR and LF drops blank lines.
	 */
	public static String printTheadInfo(boolean bAll)
	{
        String threadInfo="";
		try{
			ByteArrayOutputStream baos=new ByteArrayOutputStream(2048);
			PrintStream ps=new PrintStream(baos);
			PrintStream stdout=System.out;
			System.setOut(ps);

            if( bAll ){
                Thread thread=Thread.currentThread();
		  ThreadGroup threadGroup=thread.getThreadGroup();
		  threadGroup=threadGroup.getParent();
                threadGroup.list();
            }
            else
            {
                Server.getPIGroup().list();
                Server.getDTPGroup().list();
            }

			ps.close();
			baos.close();

			int n=Thread.activeCount();
			StringTokenizer st=new StringTokenizer(baos.toString(),"\r\n");
			StringBuffer sbuf=new StringBuffer("Estimate Total Active Thread: "+n+"\r\n");
			while( st.hasMoreTokens() )
			{
				sbuf.append(st.nextToken());
				sbuf.append("\r\n");
			}
			threadInfo=sbuf.substring(0);
			// Standard output is restored only on this success path.
			System.setOut(stdout);
		}
		catch(IOException ioEx){}
        return threadInfo;
	}
}
