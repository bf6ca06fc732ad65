package cn.gd.security;

import java.security.NoSuchAlgorithmException;

/** MD5 消息摘要 (RFC 1321), 16 字节; 由 Java 平台的 MD5 计算 *
  ***********************************************************/
public class MD5 extends MessageDigest
{
	// No initializer: MessageDigest's constructor calls reset() before this class's field
	// initializers would run, and reset() is what sets it.
	private java.security.MessageDigest md;

	// ---------------------------------------------------------------
	public MD5()
	{
		super();
	}

	// ---------------------------------------------------------------
	public void reset()
	{
		// The first call comes from the superclass constructor, while md is still null. Later
		// calls only clear the running digest.
		if (md == null) {
			try {
				md = java.security.MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException ex) {
				// every Java platform has MD5
				throw new IllegalStateException(ex.getMessage());
			}
		} else {
			md.reset();
		}
	}

	// ---------------------------------------------------------------
	public void append(byte[] bits, int offset, int size)
	{
		md.update(bits, offset, size);
	}

	/**
	 * Appends the bytes and returns the digest of all appended so far; the
	 * digest starts anew afterwards.
	 */
	public byte[] digest(byte[] bits, int offset, int nbytes)
	{
		append(bits, offset, nbytes);
		// digest() also resets md, so the next append starts a new digest.
		return md.digest();
	}
}
