package cn.gd.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Utility class for storing configuration values.
 */

public class PropsUtil {
	public static final String cvsid =
		"$Id: PropsUtil.java,v 1.6 2004/06/08 06:51:55 dev Exp $";

	private Properties props;
	private String propsFile;
	private Properties defaultProps;

	public PropsUtil() {
	}

	/**
	 * Constructor with a given config file.
	 * 
	 * @param file
	 *            The filename of the config file.
	 */
	public PropsUtil(String file) {
		propsFile = file;
		defaultProps = new Properties();
		props = new Properties(defaultProps);
		try {

			// Any failure to open or read the file is only logged; the object stays usable with
			// empty properties.
			FileInputStream fis = new FileInputStream(file);
			loadProps(fis);
			if (fis != null)
				fis.close();
		} catch (Exception e) {
			System.out.println("current Dir: " + System.getProperty("user.dir"));
			System.err.println(
				"Error while loading properties \"" + file + "\"!");

		}
	}

	/**
	 * Save current properties to the config file, using the given text as
	 * the header comment.
	 */
	public void saveCurrentProperties(String file) {
		// Writes to the file given to the constructor; the parameter only becomes the header
		// comment passed to Properties.store.
		try {
			FileOutputStream out = new FileOutputStream(propsFile);
			props.store(out, file);
			if (out != null) {
				out.close();
			}
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
		}

	}

	/**
	 * Loads properties from the specified <tt>InputStream</tt>.
	 * 
	 * @param in
	 *            The <tt>InputStream</tt> to load from.
	 */
	public void loadProps(InputStream in) throws IOException {
		// Closes the caller's stream after loading, so the stream cannot be reused afterwards.
		props.load(new BufferedInputStream(in));
		in.close();
	}

	/**
	 * Returns the value of a given property name.
	 * 
	 * @param name
	 *            The name of the property.
	 * @return The value of the property name.
	 */
	final public String getProperty(String name) {
		return props.getProperty(name);
	}

	/**
	 * Returns the value of a given property name.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param def
	 *            A default value <tt>String</tt>.
	 * @return The value of the property name.
	 */
	final public String getProperty(String name, String def) {
		return props.getProperty(name, def);
	}

	/**
	 * Returns the value of a given property name in a <tt>MessageFormat</tt>
	 * style.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param args
	 *            An <tt>Object[]</tt> as args for <tt>MessageFormat</tt>.
	 * @return The value of the property name in a <tt>MessageFormat</tt>
	 *         style.
	 */
	final public String getProperty(String name, final Object[] args) {
		if (name == null)
			return null;
		if (args == null)
			return props.getProperty(name, name);
		// The stored text is a MessageFormat pattern; for example "Hello {0}" with args {"Bob"}
		// gives "Hello Bob".
		return MessageFormat.format(props.getProperty(name, name), args);
	}

	/**
	 * Returns the boolean value of a given property name.
	 * 
	 * @param name
	 *            The name of the property.
	 * @return The boolean value of the property name. If the value of the
	 *         property name is "true" or "yes" or "on", return true. If the
	 *         value of the property name is "false" or "no" or "off", return
	 *         false.
	 */
	final public boolean getBooleanProperty(final String name) {
		return getBooleanProperty(name, false);
	}

	/**
	 * Returns the boolean value of a given property name.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param def
	 *            A default value <tt>boolean</tt>.
	 * @return The boolean value of the property name. If the value of the
	 *         property name is "true" or "yes" or "on", return true. If the
	 *         value of the property name is "false" or "no" or "off", return
	 *         false. Otherwise, return default value.
	 */
	final public boolean getBooleanProperty(final String name, boolean def) {
		final String value = getProperty(name);
		if (null == value) {
			return def;
		}

		// Matching is exact and case-sensitive, so "TRUE" or "Yes" falls through to the default.
		if (value.equals("true") || value.equals("yes") || value.equals("on"))
			return true;
		if (value.equals("false") || value.equals("no") || value.equals("off"))
			return false;

		return def;
	}

	/**
	 * Sets the value to a property name.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param value
	 *            The value of the property.
	 */
	final public void setProperty(String name, String value) {
		// An empty or null value is kept as an empty string only when a temporary default exists
		// for the name, so the default stays hidden; otherwise the key is removed.
		if (value == null || value.length() == 0) {
			String prop = (String) defaultProps.get(name);
			if (prop == null || prop.length() == 0)
				props.remove(name);
			else
				props.put(name, "");
		} else {
			if (!value.equals(getProperty(name))) {
				props.put(name, value);
			}
		}
	}

	/**
	 * Sets the temporary value to a property name. A property that was
	 * temporarily set will not be saved into the prefs file.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param value
	 *            The value of the property.
	 */
	final public void setTemporaryProperty(String name, String value) {
		// The value goes only into defaultProps and is dropped from props, so
		// saveCurrentProperties, which stores only props, never writes it.
		props.remove(name);
		defaultProps.put(name, value);
	}

	/**
	 * Sets the boolean value to a property name.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param value
	 *            The value of the property.
	 */
	final public void setBooleanProperty(String name, boolean value) {
		setProperty(name, value ? "true" : "false");
	}

	/**
	 * Set a property's value to an empty string. If the property is currently
	 * not set, then this works exactly like resetProperty().
	 * 
	 * @param name
	 *            The name of the property.
	 */
	final public void unsetProperty(String name) {
		// An empty string is stored only when a default exists; otherwise removing the key has the
		// same effect.
		if (defaultProps.get(name) != null)
			props.put(name, "");
		else
			props.remove(name);
	}

	/**
	 * Causes a property to become undefined (or the default value, if there is
	 * one).
	 * 
	 * @param name
	 *            The name of the property.
	 */
	final public void resetProperty(String name) {
		// Removes only the stored value; getProperty then falls back to any value in defaultProps,
		// else null or the caller's default.
		props.remove(name);
	}
}
