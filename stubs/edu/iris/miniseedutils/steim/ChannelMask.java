// Stand-in for edu.iris.miniseedutils.steim.ChannelMask, which no registry serves: the set of a station's channels that a user profile or a RETR command lets through.
package edu.iris.miniseedutils.steim;

/**
 * A set of channels of one station, kept as a 32-bit mask (written in user
 * profiles as a hexadecimal integer, as <code>station$mask</code>).<br>
 * Bits 0-14 are seismometer channels, bits 16-30 strong-motion channels
 * (instrument code N, accelerometer); within each half the bit is the
 * position of the channel's orientation code in "ZNEABCTR123UVW", and any
 * other orientation takes the 15th bit of the half.<br>
 * The commands name a mask by one of the words ALL, SEISMIC or STRONG.
 */
public class ChannelMask implements Cloneable {

	private static final int SEISMIC = 0x00007FFF;
	private static final int STRONG = 0x7FFF0000;
	private static final String ORIENTATIONS = "ZNEABCTR123UVW";

	private int mask;

	/** An empty mask. */
	public ChannelMask() {
	}

	/**
	 * @param mask the channel bits
	 */
	public ChannelMask(int mask) {
		this.mask = mask;
	}

	/** Let every channel through. */
	public void set() {
		mask = SEISMIC | STRONG;
	}

	/**
	 * @return a mask that lets every channel through
	 */
	public static ChannelMask getFullChannelMask() {
		ChannelMask cm = new ChannelMask();
		cm.set();
		return cm;
	}

	/**
	 * @param word a word of a command
	 * @return the mask the word names (ALL, SEISMIC or STRONG, in any case), or
	 * null if the word is not a mask (a station code, for instance)
	 */
	public static ChannelMask get(String word) {
		if ("ALL".equalsIgnoreCase(word)) return getFullChannelMask();
		if ("SEISMIC".equalsIgnoreCase(word)) return new ChannelMask(SEISMIC);
		if ("STRONG".equalsIgnoreCase(word)) return new ChannelMask(STRONG);
		return null;
	}

	/**
	 * @return true if every channel of cm is in this mask
	 */
	public boolean contain(ChannelMask cm) {
		return (mask & cm.mask) == cm.mask;
	}

	/**
	 * @param channel a SEED channel code (band, instrument, orientation)
	 * @return the mask holding just that channel
	 */
	static ChannelMask forChannel(String channel) {
		String code = (channel + "   ").substring(0, 3);
		int bit = ORIENTATIONS.indexOf(code.charAt(2));
		if (bit < 0) bit = ORIENTATIONS.length();
		if (code.charAt(1) == 'N') bit += 16;
		return new ChannelMask(1 << bit);
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException cnsEx) {
			throw new InternalError(cnsEx.toString());
		}
	}

	/**
	 * @return the mask in hexadecimal, as user profiles keep it
	 */
	public String toString() {
		return Integer.toHexString(mask);
	}
}
