package com.borland.javax.sql;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;

/**
 * This class provides an Object implementation for JdbcConnectionFactory
 * using the Reference/ObjectFactory scheme of JNDI.
 */
public class JdbcConnectionFactoryObject extends DataSourcePropertiesObject {

  /**
   * JdbcConnectionFactory class reference.
   */
  static Class jdbcFactoryClass;

  /**
   * Name of the MaxConStatements bean property
   */
  private static final String MAX_CON_STATEMENTS_PROPERTY = "maxConStatements";


  /**
   * Loads a class by name, rethrowing a missing class as a
   * NoClassDefFoundError.
   */
  static Class forName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }


  /**
   * Creates a reference holding the properties of the given factory.
   *
   * @param factory an instance of JdbcConnectionFactory
   * @return a valid reference to the given JdbcConnectionFactory instance
   */

  Reference createReference(JdbcConnectionFactory factory) throws NamingException {

    // Save the factory's properties into the reference:
    reference = new Reference(factory.getClass().getName(), getClass().getName(), null);
    // Relies on reference having just been assigned above; the saved properties and the extra
    // attribute are written into it.
    saveProperties(factory);
    // The limit is stored as a decimal string, for example 50 becomes "50". getObjectInstance
    // parses it back with Integer.parseInt.
    addAttribute(MAX_CON_STATEMENTS_PROPERTY, String.valueOf(factory.getMaxConStatements()));
    return reference;
  }


  /**
   * Implement the ObjectFactory.getObjectInstance() method.
   *
   * @param obj  the reference as retrieved from JNDI
   * @param name not used
   * @param nameCtx not used
   * @param env not used
   * @return a JdbcConnectionFactory object from which to retrieve a connection,
   *         or null if the reference isn't for a JdbcConnectionFactory
   */

  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable env) throws Exception {

    try {
      // bindReference runs first, and the class name is read only if it succeeds. The name
      // comparison makes references for any other class return null.
      if (bindReference(obj) && reference.getClassName().equals(
              ((jdbcFactoryClass == null) ? (jdbcFactoryClass = forName("com.borland.javax.sql.JdbcConnectionFactory")) : jdbcFactoryClass).getName())) {
        JdbcConnectionFactory factory = new JdbcConnectionFactory();
        loadProperties(factory);
        // The default of 50 is replaced by the stored value. A non-numeric attribute makes
        // parseInt throw NumberFormatException out of this method.
        factory.setMaxConStatements(Integer.parseInt(getStringAttribute(MAX_CON_STATEMENTS_PROPERTY)));
        return factory;
      }
      else {  // reference's class isn't JdbcConnectionFactory
        // Returning null follows the JNDI ObjectFactory rule for references this factory does not
        // handle.
        return null;
      }
    }
    finally {
      // the reference is only held for the duration of this call
      reference = null;
    }
  }
}
