/*
 * Converts time column values between a Variant and a packed ASCII long: encode reads a stored
 * value into the Variant as a time, and decodeValue writes one back to a buffer, choosing the
 * packing by flag bits 0x1 and 0x2 and writing nulls through encodeNull.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class ColumnTimeCodec extends AsciiLongColumnCodec
{
	int encode(int source, Variant dest)
	{
		if (readHeader(source, dest)) {
			DateTimeUtil.setAsTime(dest, readLong(source), this.packedLength, null);
		}
		return this.length + 1;
	}

	int decodeValue(byte[] buffer, int pos, Variant dest)
	{
		if (dest.isNull()) {
			return encodeNull(buffer, pos, dest);
		}

		long l = DateTimeUtil.getTimeAsLong(dest, this.packedLength);

		if ((this.flags & 0x1) != 0) {
			int end = Packer.packAsciiLong(buffer, pos, l, false);
			if ((this.flags & 0x2) != 0) {
				return encodeRun(buffer, pos, end);
			}
			pos = end;
		} else {
			pos = Packer.packAsciiLong(buffer, pos, l, true);
		}

		return pos;
	}

	ColumnTimeCodec(int columnIndex)
	{
		this.packedLength = columnIndex;
	}
}
