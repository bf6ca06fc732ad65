/*
 * Unchecked exception, with or without message, for operations not provided.
 */
package cn.gd.seismology.evtformat;

public class NotImplementException extends RuntimeException{
  public static final String cvsid = "$Id: NotImplementException.java,v 1.2 2001/12/19 07:33:15 devel Exp $";
  public NotImplementException(String s) {
    super(s);
  }

  public NotImplementException(){

  }
}
