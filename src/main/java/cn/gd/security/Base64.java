package cn.gd.security;

/** Base64 编码 (RFC 2045), 其64个字符为 alphabet *
  ***********************************************************/
public class Base64
{
	/** The 64 characters of the encoding, in the order of their values 0 to 63. */
	public static final char[] alphabet =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	// ---------------------------------------------------------------
	/**
	 * Encodes data as Base64, padded with '=' to a multiple of 4 characters.
	 */
	public static char[] encode(byte[] data)
	{
		// The basic encoder inserts no line breaks. Empty data gives an empty array.
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}
}
