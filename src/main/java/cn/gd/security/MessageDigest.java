/*
 * Abstract base for message digest algorithms: the shorter append and digest overloads forward to
 * the offset-and-size forms that subclasses implement, passing offset 0 and, for the array-only
 * forms, the whole array length.
 */
package cn.gd.security;

/** 消息摘要的抽象基类 *
  ***********************************************************/
public abstract class MessageDigest
{
	public final static String cvsid = "$Id: MessageDigest.java,v 1.2 2001/12/19 06:45:17 dev Exp $";

	// ---------------------------------------------------------------	
	public MessageDigest()
	{
		// Leaves each new instance in its reset state before any append.
		reset();
	}

	// ---------------------------------------------------------------	
	abstract public void reset();	    
	
	public void append(byte[] bits) 
	{
		append(bits, 0, bits.length);
	}	    

	public void append(byte[] bits, int size) 
	{
		append(bits, 0, size);
	}	    
	
	abstract public void append(byte[] bits, int offset, int size); 

	public byte[] digest(byte[] bits) 
	{
		return digest(bits, 0, bits.length);
	}	    
	
	public byte[] digest(byte[] bits, int size) 
	{
	    return digest(bits, 0, size);
	}	    
	
	abstract public byte[] digest(byte[] bits, int offset, int nbytes); 
}
