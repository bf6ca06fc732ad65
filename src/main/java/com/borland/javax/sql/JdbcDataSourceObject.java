package com.borland.javax.sql;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;

//******************************************************************************
/**
 * Internal class used to build a JNDI object reference used to properly store and
 * restore instances of JdbcDataSources.
 */
//==============================================================================
public class JdbcDataSourceObject extends DataSourcePropertiesObject
{

//******************************************************************************
/**
 * Build and return the JNDI object reference for the specified data source.
 * @param dataSource JdbcDataSource instance to build reference for.
 * @return Object reference for specified data source.
 * @throws NamingException if the reference cannot be built.
 */
//==============================================================================
Reference buildReference(JdbcDataSource dataSource)
            throws NamingException
{
  // The class name of the data source and the name of this factory class are recorded so a JNDI
  // lookup can route back to getObjectInstance; the factory location is null.
  reference =
    new Reference(dataSource.getClass().getName(), getClass().getName(), null);
  // The properties are stored after the reference is created because storeProperties adds them to
  // that reference.
  storeProperties(dataSource);
  return reference;
}

//******************************************************************************
/**
 * Construct and return the JdbcDataSource instance for the specified object reference.
 * @param obj the JdbcDataSource reference to use.
 * @param name the JNDI object reference name for the JdbcDataSource instance.
 * @param context the JNDI context being used.
 * @param env the JNDI context environment to use.
 * @return the JdbcDataSource instance for the specified reference, or null if the
 * reference does not describe a JdbcDataSource.
 * @throws Exception if the JdbcDataSource instance cannot be created.
 */
//==============================================================================
public Object getObjectInstance(Object obj, Name name, Context context , Hashtable env)
              throws Exception
{
  try
  {
    Object value = null;
    // A reference is accepted only when it reads correctly and names JdbcDataSource exactly; any
    // other class name yields null.
    if (readReference(obj) && reference.getClassName().equals(
                  (classRef == null ? (classRef = loadClass("com.borland.javax.sql.JdbcDataSource")) :
                   classRef).getName()))
    {
      // A fresh instance is always returned per lookup, filled from the reference's stored
      // properties.
      JdbcDataSource dataSource = new JdbcDataSource();
      restoreProperties(dataSource);
      value = dataSource;
    }
    return value;
  }
  finally
  {
    // The reference is cleared in every case, including exceptions, so a later lookup never reads
    // stale state.
    reference = null;
  }
}

/**
 * Loads the class specified into the class loader and returns that class instance.
 * @param className is the name of the class to load
 * @return Class that was referenced in the className parameter
 */
static Class loadClass(String className)
{
  try
  {
    // A missing class is turned into NoClassDefFoundError, an Error rather than a checked
    // exception.
    return Class.forName(className);
  } catch (ClassNotFoundException ex)
  {
    throw new NoClassDefFoundError(ex.getMessage());
  }
}

/**
 * This is a lazily filled cache of the loaded JdbcDataSource class, shared by all instances; a
 * race only loads it twice.
 */
static Class classRef;

}
