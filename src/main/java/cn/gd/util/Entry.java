package cn.gd.util;

/**
 * A key and its value, as FixHashQueue keeps them in queue order.
 * Two entries are equal when both their keys and their values are equal.
 *
 */
class Entry {
	Object key;
	Object value;

	Entry(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Return the value of the entry.
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Entry))
			return false;
		Entry e = (Entry) obj;
		// Null matches only null, for the key and the value alike.
		return (key == null ? e.key == null : key.equals(e.key))
			&& (value == null ? e.value == null : value.equals(e.value));
	}

	/**
	 * Consistent with equals. XOR makes an entry whose key and value hash alike give 0.
	 */
	public int hashCode() {
		return (key == null ? 0 : key.hashCode())
			^ (value == null ? 0 : value.hashCode());
	}
}
