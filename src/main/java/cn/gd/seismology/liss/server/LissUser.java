/*
 * Represents one account parsed from a colon-separated profile line: identity keyed as name@ip, a
 * salted hashed password, a permission level of 0, 1 or 2, a priority, three boolean rights,
 * upload and download network lists, and per-station channel masks. lissUserFactory reads the
 * fields in a fixed order, normalises the IP through toStdString and fills a new instance via
 * setProfile; toUserProfile writes the same order back out. The access checks grant everything to
 * SUPER, and otherwise consult the network vectors (where "*" matches any id) or the station
 * tables. checkPassword expects password to hold a three-character salt followed by a Base64 MD5
 * digest, which is the form setPassword produces.
 */
package cn.gd.seismology.liss.server;

import cn.gd.security.Base64;
import cn.gd.security.MD5;

import edu.iris.miniseedutils.steim.ChannelMask;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class LissUser{

  public static final String cvsid = 
   "$Id: LissUser.java,v 1.7 2004/02/24 15:26:51 dev Exp $";

  /**
   * Permission levels; lissUserFactory rejects any value outside 0..2.
   */
  public static final int SUPER    = 0;
  public static final int UPLOAD   = 1;
  public static final int DOWNLOAD = 2;

  /**
   * Salt characters come from here; setPassword indexes it with nextInt(64), so it must have at
   * least 64 entries.
   */
  private static char[] alphabet= Base64.alphabet;

  private static final SecureRandom saltRandom = new SecureRandom();

  /**
   * Together with ipAddress this forms the table key name@ip; ipAddress stays loopback until
   * setProfile or setIpAddress replaces it.
   */
  private String userName=null;
  private String ipAddress="127.0.0.1";
  

  /**
   * Holds the salt plus digest, or whatever string setProfile was given until setPassword
   * overwrites it.
   */
  private String password=null;


  private String fullUserName=null;
  /**
   * Stays -1 until setProfile; -1 matches no level, so getChannelMask returns null and the isAllow
   * checks fail on the null collections.
   */
  private int permission=-1;
  private int priority=0;


  private boolean bLocationRight = false;
  private boolean bDynamicsRight = false;
  private boolean bMonitorRight = false;

  /**
   * Station name mapped to ChannelMask; the factory fills only the table matching the permission
   * and leaves the other null.
   */
  private Hashtable allowUploadStation=null;
  private Hashtable allowDownloadStation=null;

  /**
   * Network ids; an entry "*" admits every id.
   */
  private Vector allowUploadNetwork=null;
  private Vector allowDownloadNetwork=null;

  public String getPassword(){
    return password;
  }

  public String getUserName(){
    return new StringBuffer().append(userName).append("@").append(ipAddress).toString();
  }

  public String getShortUserName(){
    return userName;
  }

  public String getFullUserName(){
    return fullUserName;
  }

  public int  getPermission(){
    return permission;
  }

  public int  getPriority(){
    return priority;
  }

  public boolean isAllowAccessLocation(){
    return bLocationRight;
  }

  public boolean isAllowAccessDynamics(){
    return bDynamicsRight;
  }

  public boolean isAllowAccessMonitor(){
    return bMonitorRight;
  }

  /**
   * SUPER passes, a null list denies, and a "*" entry admits any netid; the permission being
   * UPLOAD or DOWNLOAD is not consulted here.
   */
  public boolean isAllowUpLoadNetwork(String netid){
    if(permission==SUPER)return true;

    boolean allow=false;
    if(allowUploadNetwork==null)return allow;

    if(allowUploadNetwork.contains("*"))return true;
    return allowUploadNetwork.contains(netid);
  }

  public boolean isAllowDownLoadNetwork(String netid){
    if(permission==SUPER)return true;

    boolean allow=false;
    if(allowDownloadNetwork==null)return allow;

    if(allowDownloadNetwork.contains("*"))return true;
    return allowDownloadNetwork.contains(netid);
  }


  /**
   * Having a key for the station is enough; the mask's content is not examined.
   */
  public boolean isAllowUpload(String stationName){
    if(permission==SUPER)return true;

    boolean allow=false;
    if(allowUploadStation==null)return allow;

    ChannelMask chanMask=(ChannelMask)allowUploadStation.get(stationName);
    if(chanMask!=null)allow=true;

    return allow;
  }

  public boolean isAllowDownLoad(String stationName){
    if(permission==SUPER)return true;

    boolean allow=false;
    if(allowDownloadStation==null)return allow;

    ChannelMask chanMask=(ChannelMask)allowDownloadStation.get(stationName);
    if(chanMask!=null)allow=true;

    return allow;
  }
  

  /**
   * SUPER gets a fresh mask after set(); other users get the stored mask from the table matching
   * their permission, or null when the station is absent or the permission is -1.
   */
  public ChannelMask getChannelMask(String stationName){
    ChannelMask cm = null;
    if(permission==SUPER){
      cm = new ChannelMask();
      cm.set();
    }else if(permission==UPLOAD && isAllowUpload(stationName)){  
      cm = (ChannelMask)allowUploadStation.get(stationName);
    }else if(permission==DOWNLOAD && isAllowDownLoad(stationName)){  
      cm=(ChannelMask)allowDownloadStation.get(stationName);
    }
    return cm;
  }


  /**
   * Precondition: password is non-null and at least three characters long, otherwise substring
   * throws.
   */
  public boolean checkPassword(String plainPassword){

    if(userName==null || userName.length()==0)return false;

    // stored password: 3-char salt followed by Base64 MD5 of salt+user+password
    MD5 md5 = new MD5();
    char [] cbuf= 
        new StringBuffer().append(password.substring(0,3)).append(userName)
                          .append(plainPassword).toString().toCharArray();

    // Each char is cut to its low byte exactly as in setPassword, so both methods hash the same
    // bytes for the same text.
    byte[] bbuf = new byte[cbuf.length];
    for(int i=0;i<bbuf.length;i++){
      bbuf[i] = (byte)(cbuf[i]&0xff);
    }

    byte[] mdBytes = md5.digest(bbuf);
    String mdString = new String(Base64.encode(mdBytes));
    // The salt is the first three characters, so only the digest after it is compared.
    return (mdString.equals(password.substring(3)))?true:false;
  }

  /**
   * Returns false and leaves password unchanged when there is no userName, since the user name is
   * part of the hashed input.
   */
  public boolean setPassword(String plainPassword){
    if(userName==null || userName.length()==0)return false;

    MD5 md5 = new MD5();

    int indx=0;
    char[] rChar=new char[3];
    // Three independent draws from 64 characters give 262144 possible salts.
    indx=saltRandom.nextInt(64);
    rChar[0]=alphabet[indx];
    indx=saltRandom.nextInt(64);
    rChar[1]=alphabet[indx];
    indx=saltRandom.nextInt(64);
    rChar[2]=alphabet[indx];


    char[] cbuf = 
       new StringBuffer().append(new String(rChar)).append(userName)
                         .append(plainPassword).toString().toCharArray();

    byte[] bbuf = new byte[cbuf.length];
    for(int i=0;i<bbuf.length;i++){
      bbuf[i]=(byte)(cbuf[i]&0xff);
    }

    byte[] mdBytes = md5.digest(bbuf);
    // The result is salt followed by digest, e.g. salt "aB3" prefixes the Base64 MD5 of "aB3" +
    // userName + plainPassword.
    password =
      new StringBuffer().append(new String(rChar)).append(new String(Base64.encode(mdBytes)))
                        .toString();
    return true;
  }
  

   /**
    * Stores the given vectors and tables by reference; the permission and flags are taken as
    * given, with none of the checks lissUserFactory applies.
    */
   void setProfile(String usr, String ipAddress, String fullUsrName, 
                String passwd,   int permission,        
                int priority,    boolean bLocationRight, boolean bDynamicsRight,
                boolean bMonitorRight,  Vector  uploadNetwork, Vector  downNetwork, 
                Hashtable   uploadStn, Hashtable downloadStn) {
    this.userName=usr;
    this.ipAddress=ipAddress;
    this.fullUserName=fullUsrName;
    this.password=passwd;
    this.permission=permission;
    this.priority=priority;
    this.bLocationRight=bLocationRight;
    this.bDynamicsRight=bDynamicsRight;
    this.bMonitorRight=bMonitorRight;
    this.allowUploadNetwork=uploadNetwork;
    this.allowDownloadNetwork=downNetwork;
    this.allowUploadStation=uploadStn;
    this.allowDownloadStation=downloadStn;
  }

  static String toStdString(String IP) throws ParseUserProfileException{
    if(IP.equals("*")||IP.equals("0.0.0.0"))return "0.0.0.0";

    StringTokenizer token = new StringTokenizer(IP,".");
    int ip1=0,ip2=0,ip3=0,ip4=0;
    if(token.countTokens()!=4)
      throw new ParseUserProfileException("IP Format Error");

    try{
      ip1=Integer.parseInt(token.nextToken());
      ip2=Integer.parseInt(token.nextToken());
      ip3=Integer.parseInt(token.nextToken());
      ip4=Integer.parseInt(token.nextToken());
    }catch(NumberFormatException nfEx){
      throw new ParseUserProfileException("IP Format Error");
    }
  
    return 
      new StringBuffer().append("").append(ip1).append(".").append(ip2).append(".")
                        .append(ip3).append(".").append(ip4).toString();
  }

  /**
   * Field order is
   * user:ip:fullname:password:uploadNets:downloadNets:permission:priority:location:dynamics:monitor,
   * then a station list only for UPLOAD or DOWNLOAD; a missing field or bad number ends up as
   * ParseUserProfileException.
   */
  public static LissUser lissUserFactory(String usrProfile,boolean bPlainPassword) 
               throws ParseUserProfileException{
    try{
      Vector  uploadNetwork   = new Vector();
      Vector  downloadNetwork = new Vector();

      Hashtable uploadStation  =null;
      Hashtable downloadStation=null;


      // StringTokenizer skips empty tokens, so an empty field between two colons shifts every
      // later field; toUserProfile writes a leading space in each network field to keep it
      // non-empty.
      StringTokenizer token=new StringTokenizer(usrProfile,":");
      String userName=token.nextToken();

      String ipAddress = token.nextToken();
      ipAddress = toStdString(ipAddress);

      String fullUserName=token.nextToken();
      String password=token.nextToken();

      String unStr = token.nextToken();
      StringTokenizer netT = new StringTokenizer(unStr," ");
      int nTotal = netT.countTokens();
      for(int i=0;i<nTotal;i++)uploadNetwork.add(netT.nextToken());


      String dnStr = token.nextToken();
      netT = new StringTokenizer(dnStr," ");
      nTotal = netT.countTokens();
      for(int i=0;i<nTotal;i++)downloadNetwork.add(netT.nextToken());

      int permission=Integer.parseInt(token.nextToken());
      if(permission<0 || permission>2)
        throw new ParseUserProfileException("permission Format corrupt");

      int priority=Integer.parseInt(token.nextToken());
      if(priority<0 || priority>9)
        throw new ParseUserProfileException("priority Format corrupt");


      int allow = Integer.parseInt(token.nextToken());
      if(allow<0 || allow>1)
       throw new ParseUserProfileException("Location Rights Format corrupt");
      // Each rights flag must be 0 or 1, e.g. "1" sets the right and "2" is rejected.
      boolean bLocationRight=(allow!=0);

      allow = Integer.parseInt(token.nextToken());
      if(allow<0 || allow>1)
       throw new ParseUserProfileException("Dynamics Rights Format corrupt");
      boolean bDynamicsRight=(allow!=0);

      allow = Integer.parseInt(token.nextToken());
      if(allow<0 || allow>1)
       throw new ParseUserProfileException("Monitor Rights Format corrupt");
      boolean bMonitorRight=(allow!=0);

      String tmp;
      switch(permission){
        case SUPER:
          // SUPER gets all three rights whatever the flags said.
          bDynamicsRight = true;
          bLocationRight = true;
          bMonitorRight  = true;
          break;

        case UPLOAD:
          uploadStation = new Hashtable();
          tmp = token.nextToken();

          // The outer tokenizer is replaced here, so any fields after the station list are
          // ignored. Entries are "STN$hex" joined by ";", e.g. "ABC$ff" maps "ABC" to a mask of
          // 255; lastIndexOf lets a station name contain '$'.
          token=new StringTokenizer(tmp,";");
          nTotal = token.countTokens();
          String pairs = null;

          for(int i=0;i<nTotal;i++){
            pairs = token.nextToken();
            int idx = pairs.lastIndexOf('$');
            if(idx<0 || idx==pairs.length()-1)
              throw new ParseUserProfileException("User profile Format corrupt");

            uploadStation.put(pairs.substring(0,idx),
              new ChannelMask(Integer.parseInt(pairs.substring(idx+1),16)));
          }
          break;

        case DOWNLOAD:
          downloadStation = new Hashtable();
          tmp = token.nextToken();

          token=new StringTokenizer(tmp,";");
          nTotal = token.countTokens();
          for(int i=0;i<nTotal;i++){
            pairs = token.nextToken();
            int idx = pairs.lastIndexOf('$');
            if(idx<0 || idx==pairs.length()-1)
              throw new ParseUserProfileException("User profile Format corrupt");

            downloadStation.put(pairs.substring(0,idx),
              new ChannelMask(Integer.parseInt(pairs.substring(idx+1),16)));
          }
        break;

        default:
      }

      LissUser lissUser = new LissUser();
      lissUser.setProfile(userName,ipAddress,fullUserName, password,  permission, priority,
                      bLocationRight,  bDynamicsRight, bMonitorRight,
                      uploadNetwork,downloadNetwork,uploadStation, downloadStation);

      // With bPlainPassword the password field holds plain text and is replaced by a freshly
      // salted hash; otherwise it is kept as already hashed.
      if(bPlainPassword)lissUser.setPassword(password);
      return lissUser;
    }catch(NoSuchElementException nseEx){
      throw new ParseUserProfileException("User profile Format corrupt");
    }catch(NumberFormatException nfEx){
      throw new ParseUserProfileException("User profile Format corrupt");
    }
  }
 
  public static LissUser lissUserFactory(String usrProfile) 
               throws ParseUserProfileException{
    // Treats the password field as already salted and hashed.
    return lissUserFactory(usrProfile,false);
  }

  /**
   * Builds the line lissUserFactory parses; allowUploadNetwork and allowDownloadNetwork must be
   * non-null, and each network id is written followed by a space.
   */
  public String toUserProfile(){
    StringBuffer strBuf = new StringBuffer();
    strBuf.append(userName);
    strBuf.append(":");
    strBuf.append(ipAddress);
    strBuf.append(":");

    strBuf.append(fullUserName);
    strBuf.append(":");

    strBuf.append(password);
    strBuf.append(":");



    int size = allowUploadNetwork.size();
    strBuf.append(" ");
    for(int i=0;i<size;i++)strBuf.append(new StringBuffer().append(allowUploadNetwork.get(i)).append(" ").toString());

    size = allowDownloadNetwork.size();
    strBuf.append(": ");
    for(int i=0;i<size;i++)strBuf.append(new StringBuffer().append(allowDownloadNetwork.get(i)).append(" ").toString());

    strBuf.append(":");
    strBuf.append(permission);
    strBuf.append(":");
    strBuf.append(priority);
    strBuf.append(":");

    Enumeration enumeration;
    String stn;
    ChannelMask cm;
    switch(permission){
      case SUPER:
        // For SUPER the factory ignores everything after the monitor flag, so the trailing "*" is
        // not read back.
        strBuf.append("1:1:1:");
        strBuf.append("*");
        break;
      
      case UPLOAD:
        if(bLocationRight)strBuf.append("1:");
        else strBuf.append("0:");

        if(bDynamicsRight)strBuf.append("1:");
        else strBuf.append("0:");

        if(bMonitorRight)strBuf.append("1:");
        else strBuf.append("0:");

        // Requires a non-null upload table; entries follow Hashtable enumeration order, and each
        // mask is written with its toString and read back by the factory as hexadecimal.
        enumeration = allowUploadStation.keys();
        stn = null;
        cm=null;
        while(enumeration.hasMoreElements()){
          stn=(String)enumeration.nextElement();
          cm=(ChannelMask)allowUploadStation.get(stn);
          strBuf.append(stn);
          strBuf.append('$');
          strBuf.append(cm.toString());
          strBuf.append(';');

        }
        break;

      case DOWNLOAD:
        if(bLocationRight)strBuf.append("1:");
        else strBuf.append("0:");

        if(bDynamicsRight)strBuf.append("1:");
        else strBuf.append("0:");

        if(bMonitorRight)strBuf.append("1:");
        else strBuf.append("0:");

        enumeration = allowDownloadStation.keys();
        stn = null;
        cm=null;
        while(enumeration.hasMoreElements()){
          stn=(String)enumeration.nextElement();
          cm=(ChannelMask)allowDownloadStation.get(stn);
          strBuf.append(stn);
          strBuf.append('$');
          strBuf.append(cm.toString());
          strBuf.append(';');
        }
        break;

      default:
    }

    // Copies the whole buffer into a String.
    return strBuf.substring(0);
  }

  public String toString(){
    return toUserProfile();
  }

  /**
   * Parses a SUPER profile with no station field, prints it back, then sets a new salted password.
   */
  public static void main(String[] args)throws Exception{
    LissUser lissUser = 
           LissUser.lissUserFactory("root:127.0.0.1:super user:PASSWORD_HASH_PLACEHOLDER:0:0:1:1:1:*");

    System.err.println(lissUser.toUserProfile());
    lissUser.setPassword("PASSWORD_PLACEHOLDER");
  
  }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * getUserName depends on ipAddress, so a user already in the manager's table stays under its
     * old key after this call.
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
