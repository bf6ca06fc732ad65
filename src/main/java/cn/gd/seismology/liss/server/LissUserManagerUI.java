/*
 * Provides a command-line tool that adds, removes or re-passwords users in a LISS password file
 * through a LissUserManager. ui parses the options with GNU Getopt. Each recognised option
 * immediately runs one helper, and every helper changes the in-memory user set and then rewrites
 * the whole password file. The path of that file is held in a static field, so it is shared by
 * every instance. Help or bad input prints usage and ends the JVM with status -1.
 */
package cn.gd.seismology.liss.server;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

public class LissUserManagerUI
{
public static final String cvsid="$Id: LissUserManagerUI.java,v 1.8 2004/02/24 15:26:54 dev Exp $";
	/**
	 * Static, so the one-argument constructor changes the path for every instance and for all
	 * later writes.
	 */
	private static String passwdFile="etc/passwd";
	/**
	 * Instance initializers run before a constructor body, so this manager is always first built
	 * on the current static path. The one-argument constructor then replaces it.
	 */
	private LissUserManager LUM=new LissUserManager(passwdFile);
	private String userProfile=null;
	private String netUser=null;
	private String password=null;
	
	public LissUserManagerUI(){
		
	}
	
	public LissUserManagerUI(String passwordFile){
		LissUserManagerUI.passwdFile=passwordFile;
		LUM=new LissUserManager(passwordFile);
	}
	
	/**
	 * Options are acted on in the order given, so one run may add, remove and change passwords in
	 * sequence. Each action writes the file before the next option is read.
	 */
	public void ui(String [] args) throws Exception
	{
		LongOpt[] longopts={
			new LongOpt("help",		LongOpt.NO_ARGUMENT,	null, 0),
			new LongOpt("add",		LongOpt.REQUIRED_ARGUMENT, null, 1),
			new LongOpt("remove",	LongOpt.REQUIRED_ARGUMENT, null, 2),
			new LongOpt("passwd",	LongOpt.REQUIRED_ARGUMENT, null, 3)
		};
		
		Getopt g=new Getopt("LissUserManagerUI", args, "ha:r:p:",longopts);
		int c;
		
		while( (c=g.getopt())!=-1)
		{
			switch (c)
			{
				case 0:// help 
				case 'h':
					usage();
					// Help always ends the process, so no later option is handled.
					System.exit(-1);
					break;
				case 1: // --add
				case 'a':
					userProfile=g.getOptarg();
					addLissUser();
					System.out.println("Succeed to add one user");
					break;
				case 2: // --remove
				case 'r':
					netUser=g.getOptarg();
					removeLissUser();
					System.out.println("Succeed to remove "+netUser);
					break;
				case 3: // --passwd
				case 'p':
					netUser=g.getOptarg();
					int ind=g.getOptind();
					if( ind==args.length-1 ) password=args[ind];
					else
					{
						usage();
						System.exit(-1);
					}
					if( netUser==null || password==null)
					{
						usage();
						System.exit(-1);
					}
					changePassword();
					System.out.println("Success to changed password for "+netUser);
					break;
			}
		}
		// Reached only after all options are consumed. If no add, remove or passwd option set a
		// field, nothing was done, so usage is shown.
		if (userProfile==null && netUser==null)
		{
			usage();
			System.exit(-1);
		}
	}
	
	void addLissUser() throws Exception
	{
		// The boolean argument is passed to LissUser.lissUserFactory together with the quoted
		// profile text that usage describes.
		LissUser lissUser=LissUser.lissUserFactory(userProfile,true);
		LUM.addLocalLissUser(lissUser);
		LUM.writePasswordFile(LissUserManagerUI.passwdFile);
	}
	
	void removeLissUser() throws Exception
	{
		LUM.removeLocalLissUser(netUser);
		LUM.writePasswordFile(LissUserManagerUI.passwdFile);
	}
	
	void changePassword() throws Exception
	{
		LUM.changePasswod(netUser,password);
		LUM.writePasswordFile(LissUserManagerUI.passwdFile);
	}
	
	public void usage()
	{
		System.out.println("Usage: java cn.gd.seismology.liss.server.LissUserManagerUI command [args]");
		System.out.println();
		System.err.println("command are:");
		System.out.println("  -h, --help                            ---- help messages");
		System.out.println("  -a, --add LissUserProfile             ---- add Liss User");
		System.out.println("  -r, --remove user@ipAddress           ---- remove user");
		System.out.println("  -p, --passwd user@ipAddress password  ---- change password");
		System.err.println();
		System.out.println("  The LissUserProfile is enclosed by \". ");
		System.out.println("    format is: \"userName:IpAddress:full username:password:allowUploadNetwork:allowDownloadNetwork:userType:priority");
		System.out.println("    isAllowLocation:isAllowDynatics:isAllowMonitor:allowStations$channelMask_pairs\"");
		System.out.println("  allowStations$channelMask_pairs seperated by ;");
		System.out.println("  channelMask_pairs is 32bit HEX integer, pls ref manual.");
		System.out.println("  allowStation may be use * for all station, but not implement.");
		System.out.println("  ipAddress may be use * for all ip address");
		System.out.println("  usrType should be: 0,1,2");
		System.out.println("    0: super user ");
		System.err.println("    1: upload user");
		System.out.println("    2: download user");
		System.out.println("  priority should be: 0 ~ 9");
		System.err.println("  isAllowLocation and isAllowDynatics and isAllowMonitor can ");
		System.out.println("  only be 0 or 1.");
	}
	
	/**
	 * Uses the default path. Any failure from parsing or the file write is reduced to its message
	 * on standard output, and main then returns normally.
	 */
	public static void main(String[] args)
	{
		LissUserManagerUI LUMui=new LissUserManagerUI();
		
		try
		{
			LUMui.ui(args);
		}
		catch(Exception ex)
		{
			System.out.println(ex.getMessage());
		}
	}
}
