package cn.gd.seismology.liss.server;

import cn.gd.io.CommentReader;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LissUserManager  {

   public static final String cvsid = 
     "$Id: LissUserManager.java,v 1.8 2004/02/24 15:26:52 dev Exp $";

  private Hashtable userTable= new Hashtable(10);

  /**
   * One flag per manager instance, shared by every caller rather than tracked per session.
   */
  private boolean superMode = false;
  private String  passwordFile = null;

  public LissUserManager(){
  }

  /**
   * Read failures are only reported, leaving the table empty or partly filled instead of failing
   * construction.
   */
  public LissUserManager( String passwdFile){
    super();
    try{
      readPasswdFile(passwdFile);
    }catch(FileNotFoundException fnfEx){
      System.err.println("password file "+passwdFile+" not found");
    }catch(IOException ioEx){
      ioEx.printStackTrace();
    }
  }

  /**
   * Adds to the existing table, so a later line with the same name@ip replaces an earlier one;
   * lines that fail to parse are printed and skipped. Profiles are parsed with bPlainPassword
   * false, so password fields must already be salted hashes.
   */
  public void readPasswdFile(String passwdFile) throws IOException{
      passwordFile = passwdFile;
      CommentReader rd = new CommentReader(new FileReader(passwdFile));
      String line = null;
      while((line=rd.readLine())!=null){
        try{
          LissUser lissUser = LissUser.lissUserFactory(line);
          if(lissUser==null)continue;

          userTable.put(lissUser.getUserName(),lissUser);
        }catch(ParseUserProfileException pupEx){
          pupEx.printStackTrace();
          System.out.println("Parse Msg is:");
          System.out.println(line);
        }
      }
      rd.close();
  }

   /**
    * Overwrites the file with one profile line per user, in Hashtable enumeration order.
    */
   public void writePasswordFile(String passwdFile) throws IOException{
     PrintWriter fw=new PrintWriter(new FileWriter(passwdFile));

     Enumeration enumeration = userTable.elements();
     while(enumeration.hasMoreElements()){
       LissUser lissUser=(LissUser)enumeration.nextElement();
       fw.println(lissUser.toUserProfile());
     }

     fw.flush();
     fw.close();
   }


  private boolean isExist(String userName){
    LissUser lissUser = (LissUser)userTable.get(userName);
    if(lissUser==null)return false;
    return true;
  }

  /**
   * Returns a snapshot array in enumeration order; later table changes do not affect it.
   */
  public LissUser[] getAllLissUser(){
    LissUser[] user = new LissUser[userTable.size()];

    Enumeration Enu = userTable.elements();      
    int i=0; 
    while(Enu.hasMoreElements())user[i++] = (LissUser) Enu.nextElement();

    return user;
  }

  public LissUser getLissUser(String userName) throws LissAuthenticationException{
    LissUser    lissUser=(LissUser)userTable.get(userName);

    if(lissUser!=null)return lissUser;

     
    int idx = userName.indexOf('@');
    lissUser = (LissUser)userTable.get
               (new StringBuffer().append(userName.substring(0,idx+1)).append("0.0.0.0").toString());

    if(lissUser==null)throw new 
          LissAuthenticationException(new StringBuffer().append("User ").append(userName)
                                     .append(" not allow").toString());
    return lissUser;
  }


  public void checkIsAllowAccessLocation(String userName) throws LissAuthenticationException{
    LissUser lissUser = getLissUser(userName);
    if(!lissUser.isAllowAccessLocation())throw new 
       LissAuthenticationException(new StringBuffer().append("User ").append(userName)
                                   .append(" not allow access Location Result").toString());
  }

  public void checkIsAllowAccessDynamics(String userName) throws LissAuthenticationException{
    LissUser lissUser = getLissUser(userName);
    if(!lissUser.isAllowAccessDynamics())throw new 
       LissAuthenticationException(new StringBuffer().append("User ").append(userName)
                                   .append(" not allow access Dynamics Result").toString());
  }

  public void checkIsAllowAccessMonitor(String userName) throws LissAuthenticationException{
    LissUser lissUser = getLissUser(userName);
    if(!lissUser.isAllowAccessMonitor())throw new 
       LissAuthenticationException(new StringBuffer().append("User ").append(userName)
                                   .append(" not allow access Monitor infomation").toString());
  }

  public void checkLogin(String userName,String plainPassword) 
              throws LissAuthenticationException{
    // An unknown user fails inside getLissUser with its own message; only a wrong password yields
    // "Login incorrect".
    LissUser lissUser =(LissUser)(getLissUser(userName));
    if(!lissUser.checkPassword(plainPassword))
       throw new LissAuthenticationException("Login incorrect");
  }

  public void checkIsAllowUploadStation(String userName, String stationName)
                          throws LissAuthenticationException{
    LissUser lissUser =(LissUser)(getLissUser(userName));
    // A denied station reports the same "Login incorrect" text as a failed password.
    if(!lissUser.isAllowUpload(stationName))
       throw new LissAuthenticationException("Login incorrect");

  }

  public void checkIsAllowDownloadStation(String userName, String stationName)
                          throws LissAuthenticationException{
    LissUser lissUser =(LissUser)(getLissUser(userName));
    if(!lissUser.isAllowDownLoad(stationName))
       throw new LissAuthenticationException("Login incorrect");

  }
  
  


  /**
   *   if the super user has login , 
   *   it has the permission to add or remove a user
  */
  public void enterSuperMode(String userName, String plainPassword) 
                     throws LissAuthenticationException{
    // A wrong password and a non-SUPER account both give the same exception and leave superMode
    // unchanged.
    LissUser lissUser =(LissUser)getLissUser(userName);

    if(lissUser.checkPassword(plainPassword)){
      if(lissUser.getPermission()==LissUser.SUPER){
        superMode = true;
        return;
      }
    }
    throw new LissAuthenticationException("Login incorrect");
  }

  public void leaveSuperMode(String userName, String plainPassword) 
                     throws LissAuthenticationException{
    // Clearing the flag needs the same SUPER credentials as setting it.
    LissUser lissUser =(LissUser)getLissUser(userName);

    if(lissUser.checkPassword(plainPassword)){
      if(lissUser.getPermission()==LissUser.SUPER){
        superMode = false;
        return;
      }
    }
    throw new LissAuthenticationException("Login incorrect");
  }


  public void addLocalLissUser(LissUser lissUser) 
                      throws LissAuthenticationException{
    // Keyed by the user's own name@ip without checking superMode.
    String usr = lissUser.getUserName();
    if(isExist(usr)) throw new 
          LissAuthenticationException(new StringBuffer().append("User ").append(usr)
                                      .append(" already Exist").toString());

    userTable.put(usr,lissUser);
  }

  public void removeLocalLissUser(String userName)throws LissAuthenticationException, 
                                                         ParseUserProfileException{
    int idx = userName.indexOf('@');
    if(idx<1 || idx==userName.length()-1) 
       throw new LissAuthenticationException
          (new StringBuffer().append("User ").append(userName)
           .append(" Format should be user@ip").toString());

    String stdUser = new StringBuffer().append(userName.substring(0,idx+1))
           .append(LissUser.toStdString(userName.substring(idx+1))).toString();

    LissUser lissUser =  (LissUser)userTable.get(stdUser);
    if(lissUser!=null)userTable.remove(lissUser.getUserName());
    else throw new LissAuthenticationException
              (new StringBuffer().append("User ").append(userName)
               .append(" not Exist").toString());
  }


  /**
   * Uses the same key normalisation as removeLocalLissUser; the new hash exists only in memory
   * until writePasswordFile is called.
   */
  public void changePasswod(String userName, String plainPassword)
                      throws LissAuthenticationException, ParseUserProfileException{
    int idx = userName.indexOf('@');
    if(idx<1 || idx==userName.length()-1) throw new 
       LissAuthenticationException(new StringBuffer().append("User ").append(userName)
                                   .append("Format should be user@ip").toString());
    String stdUser = new StringBuffer().append(userName.substring(0,idx+1))
           .append(LissUser.toStdString(userName.substring(idx+1))).toString();

    LissUser lissUser =  (LissUser)userTable.get(stdUser);
    if(lissUser!=null)lissUser.setPassword(plainPassword);
    else throw new LissAuthenticationException
               (new StringBuffer().append("User ").append(userName)
                .append(" not Exist").toString());
  }


  public void addLissUser(String usr, String ipAddress, String fullUsrName, String passwd,
                         int permission,  int priority,boolean bLocationRight, boolean bDynamicsRight, 
                         boolean bMonitorRight, Hashtable uploadStn, 
                          Vector  uploadNetwork, Vector  downNetwork, Hashtable downloadStn) 
              throws LissAuthenticationException{
        // Stored under usr as given rather than name@ip, so getLissUser finds it only if usr
        // already has that form; note that setProfile takes the network and station arguments in a
        // different order from this method.
        if(!superMode)throw new LissAuthenticationException("not have enough Permission");
        if(isExist(usr))throw new LissAuthenticationException("User already Exist");

        LissUser lissUser = new LissUser();
        lissUser.setProfile(usr,ipAddress,fullUsrName,passwd, permission, priority,
                            bLocationRight, bDynamicsRight, bMonitorRight,
                            uploadNetwork,downNetwork,uploadStn, downloadStn);
        userTable.put(usr,lissUser);
  }


  public void removeLissUser(String userName)throws LissAuthenticationException{
   if(!superMode)throw new LissAuthenticationException("not have enough Permission");
   // An absent name is ignored without any exception.
   LissUser lissUser =  (LissUser)userTable.get(userName);

        if(lissUser!=null)userTable.remove(userName);
  }

}
