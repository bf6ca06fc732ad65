/*
 * Base class for JNDI object factories that store the settings of a DataSourceProperties in a
 * naming Reference as string addresses and read them back. bindReference sets the shared reference
 * field that addAttribute and the attribute getters use, so it has to succeed before either
 * direction runs. saveProperties writes each non-null setting under a fixed key and stores the
 * driver property table as properties-file text; loadProperties parses these entries back through
 * the setters. Subclasses supply getObjectInstance.
 */
package com.borland.javax.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

public abstract class DataSourcePropertiesObject implements ObjectFactory {
  /**
   * Reference that every helper reads or appends to; bindReference sets it.
   */
  Reference reference;

  /**
   * Address types for each setting; saveProperties and loadProperties must use the same key for a
   * value to survive the round trip.
   */
  private static final java.lang.String CREATE_KEY              = "create";
  private static final java.lang.String PORT_KEY                = "port";
  private static final java.lang.String SERVER_KEY              = "server";
  private static final java.lang.String NETWORK_PROTOCOL_KEY    = "networkProtocol";
  private static final java.lang.String DATA_SOURCE_NAME_KEY    = "dataSourceName";
  private static final java.lang.String DATABASE_NAME_KEY       = "databaseName";
  private static final java.lang.String FALSE_VALUE             = "false";
  private static final java.lang.String TRUE_VALUE              = "true";
  private static final java.lang.String USER_KEY                = "user";
  private static final java.lang.String URL_KEY                 = "url";
  private static final java.lang.String READ_ONLY_KEY           = "readOnly";
  private static final java.lang.String STRING_PROPERTIES_KEY   = "stringProperties";
  private static final java.lang.String PROPERTIES_KEY          = "properties";
  private static final java.lang.String PASSWORD_KEY            = "password";
  static final java.lang.String LOGIN_TIMEOUT_KEY               = "loginTimeout";
  private static final java.lang.String DRIVER_KEY              = "driver";
  private static final java.lang.String DESCRIPTION_KEY         = "description";


  public abstract Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception;

  final void saveProperties(DataSourceProperties dsp) throws NamingException {
    try {
      addAttribute(DataSourcePropertiesObject.DESCRIPTION_KEY, dsp.getDescription());
      addAttribute(DataSourcePropertiesObject.DRIVER_KEY, dsp.getDriver());
      // The login timeout and read-only flag are always written, because loadProperties parses
      // them without null checks: a reference missing either one fails there with a
      // NumberFormatException or a NullPointerException.
      addAttribute(DataSourcePropertiesObject.LOGIN_TIMEOUT_KEY, String.valueOf(dsp.getLoginTimeout()));
      addAttribute(DataSourcePropertiesObject.PASSWORD_KEY, dsp.getPassword());
      Properties p = dsp.getProperties();
      if (p != null) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        // The table is written in the standard properties text format, which loadProperties reads
        // back with Properties.load.
        p.save(ps, null);
        ps.flush();
        addAttribute(PROPERTIES_KEY, new String(baos.toByteArray()));
      }
      // Stored as an empty string; loadProperties never reads this key.
      addAttribute(STRING_PROPERTIES_KEY, "");
      addAttribute(DataSourcePropertiesObject.READ_ONLY_KEY, dsp.isReadOnly() ? TRUE_VALUE : FALSE_VALUE);
      addAttribute(DataSourcePropertiesObject.URL_KEY, dsp.getUrl());
      addAttribute(DataSourcePropertiesObject.USER_KEY, dsp.getUser());
      addAttribute(DataSourcePropertiesObject.DATABASE_NAME_KEY, dsp.getDatabaseName());
      addAttribute(DataSourcePropertiesObject.DATA_SOURCE_NAME_KEY, dsp.getDataSourceName());
      addAttribute(DataSourcePropertiesObject.NETWORK_PROTOCOL_KEY, dsp.getNetworkProtocol());
      addAttribute(DataSourcePropertiesObject.SERVER_KEY, dsp.getServerName());
      // The port is always written, even when it is zero.
      addAttribute(DataSourcePropertiesObject.PORT_KEY, Integer.toString(dsp.getPortNumber()));
      // Create is written only when true, so a reference without it leaves the target's flag
      // untouched on load.
      if (dsp.isCreate()) addAttribute(DataSourcePropertiesObject.CREATE_KEY, DataSourcePropertiesObject.TRUE_VALUE);
    } catch (SQLException e) {
      throw new javax.naming.NamingException(e.getMessage());
    }
  }

  /**
   * Null values are skipped, so they read back as null. Addresses are appended; saving twice into
   * one reference leaves duplicates, and Reference.get returns the first match.
   */
  final void addAttribute(java.lang.String key, java.lang.String value) {
    if (value != null) {
      reference.add(new StringRefAddr(key, value));
    }
  }

  /**
   * setProperties runs before setReadOnly and setCreate because those setters remove "readOnlyTx"
   * and "create" from the table when their flag is false.
   */
  final void loadProperties(DataSourceProperties dsp) throws NamingException {
    try {
      dsp.setDescription(getStringAttribute(DataSourcePropertiesObject.DESCRIPTION_KEY));
      dsp.setDriver(getStringAttribute(DataSourcePropertiesObject.DRIVER_KEY));
      // A missing or non-numeric timeout throws NumberFormatException, which is not caught here.
      dsp.setLoginTimeout(Integer.parseInt(getStringAttribute(DataSourcePropertiesObject.LOGIN_TIMEOUT_KEY)));
      dsp.setPassword(getStringAttribute(DataSourcePropertiesObject.PASSWORD_KEY));
      String s = getStringAttribute(PROPERTIES_KEY);
      if (s != null) {
        java.util.Properties p = new java.util.Properties();
        p.load(new ByteArrayInputStream(s.getBytes()));
        dsp.setProperties(p);
      }
      // Any value other than "true" sets read-only off.
      dsp.setReadOnly(getStringAttribute(DataSourcePropertiesObject.READ_ONLY_KEY).equals(DataSourcePropertiesObject.TRUE_VALUE));
      dsp.setUrl(getStringAttribute(DataSourcePropertiesObject.URL_KEY));
      dsp.setUser(getStringAttribute(DataSourcePropertiesObject.USER_KEY));
      dsp.setDatabaseName(getStringAttribute(DataSourcePropertiesObject.DATABASE_NAME_KEY));
      dsp.setDataSourceName(getStringAttribute(DataSourcePropertiesObject.DATA_SOURCE_NAME_KEY));
      dsp.setNetworkProtocol(getStringAttribute(DataSourcePropertiesObject.NETWORK_PROTOCOL_KEY));
      dsp.setServerName(getStringAttribute(DataSourcePropertiesObject.SERVER_KEY));
      java.lang.String port = getStringAttribute(DataSourcePropertiesObject.PORT_KEY);
      // Port and create are optional, so the target keeps its current values when they are absent.
      if (port != null) {
        dsp.setPortNumber(Integer.parseInt(port));
      }
      s = getStringAttribute(CREATE_KEY);
      if (s != null) {
        dsp.setCreate(s.equals(TRUE_VALUE));
      }
    } catch (SQLException e) {
      throw new javax.naming.NamingException(e.getMessage());
    } catch (IOException ioe) {
      throw new javax.naming.NamingException(ioe.getMessage());
    }
  }

  /**
   * Casts the address content; a content that is not a Reference throws ClassCastException.
   */
  final Reference getReferenceAttribute(String name) {
    RefAddr ra = reference.get(name);
    if (ra != null) {
      return (Reference) ra.getContent();
    }
    return null;
  }

  final String getStringAttribute(String name) {
    RefAddr ra = reference.get(name);
    if (ra != null) {
      return (String) ra.getContent();
    }
    return null;
  }

  /**
   * Returns false and leaves the field unchanged when obj is not a Reference, so the caller can
   * tell whether there is anything to read.
   */
  final boolean bindReference(Object obj) {
    if (obj instanceof Reference) {
      reference = (Reference) obj;
      return true;
    }
    return false;
  }
}
