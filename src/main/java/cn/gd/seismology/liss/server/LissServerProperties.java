package cn.gd.seismology.liss.server;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Static holder for server settings loaded from a properties file or the bundled resource.
 */
public class LissServerProperties {
	public static final String cvsid="$Id: LissServerProperties.java,v 1.6 2003/07/10 12:00:13 devuser Exp $";
	private static Properties props;
	private static String propsFile;
	private static Properties defaultProps;
	
	private LissServerProperties(){
	}
	
	public static void init(){
		defaultProps=new Properties();
		props=new Properties(defaultProps);
		try{
			// Reads the bundled properties from the Server class's class path.
			loadProps(Server.class.
				getResourceAsStream("/cn/gd/seismology/liss/server/server.properties"));
		}catch(Exception e){
			System.err.println("Error while loading server properties!");
			// Missing settings are fatal, so the process exits.
			System.exit(-1);
		}
	}
	
	public static void init(String file){
		propsFile=file;
		defaultProps=new Properties();
		props=new Properties(defaultProps);
		try{
			loadProps(new FileInputStream(file));

		}catch(Exception e){
			System.err.println("Error while loading server properties!");
			System.exit(-1);
		}
	}

	/**
	 * Only works after init(String) has set the file to write to.
	 */
	public static void saveCurrentProperties(){
		try{
			props.store(new FileOutputStream(propsFile),"Server.properties");
		}catch(IOException ioEx){
			ioEx.printStackTrace();
		}
	}

	
	public static void loadProps(InputStream in) throws IOException {
		props.load(new BufferedInputStream(in));
		in.close();
	}


	/** Return thr value of a real property */
	public final static String getProperty(String name){
		return props.getProperty(name);
	}
	
	/** Return the value of a property */
	public final static String getProperty(String name,String def) {
		return props.getProperty(name,def);
	}
	/** Return the value of a property */
	public final static String getProperty(String name,Object[] args) {
		if(name==null) return null;
		// With no arguments the name itself is the fallback value, so a missing key returns its
		// own name.
		if(args==null) return props.getProperty(name,name);
		return MessageFormat.format(props.getProperty(name,name),args);
	}

	/** Check if a boolean property is on */
	public final static boolean getBooleanProperty(String name) {
		return getBooleanProperty(name,false);
	}
	
	/** Check if a boolean property is on with default */
	public final static boolean getBooleanProperty(String name,boolean def) {
		String value=getProperty(name);
		if(value==null)return def;
		// Accepts true, yes or on and false, no or off exactly; any other text returns the
		// default.
		if(value.equals("true") || value.equals("yes") || value.equals("on"))
			return true;
		else if(value.equals("false") || value.equals("no") || value.equals("off"))
			return false;
		return def;
	}

	/** Set a property */
	public final static void setProperty(String name,String value) {
		// An empty value keeps an empty entry when a default exists, so getting it does not fall
		// back to that default.
		if((value==null)||(value.length()==0)){
			String prop=(String)defaultProps.get(name);
			if((prop==null)||(prop.length()==0)) {
				props.remove(name);
			}else {
				props.put(name,"");
			}
		}else {
			// Values equal to the current one are not stored again.
			if(!value.equals(getProperty(name))){
				props.put(name,value);
			}
		}
	}

	/** Set a property */
	public final static void setTemporaryProperty(String name,String value) {
		// The value lands in the default table, not in the saved properties.
		props.remove(name);
		defaultProps.put(name,value);
	}

	/** Set a boolean property*/
	public final static void setBooleanProperty(String name,boolean value) {
		setProperty(name,value?"true":"false");
	}

	/** Unset a property by forcing to empty "" */
	public final static void unsetProperty(String name) {
		if(defaultProps.get(name)!=null)
			props.put(name,"");
		else
			props.remove(name);
	}

	/** Reset property to default */
	public final static void resetProperty(String name) {
		props.remove(name);
	}
}
