package com.borland.datastore;

class OffsetTableReader extends AbstractRowAccess
{
	private int rowCount;
	private int index;
	private int endOffset;
	/**
	 * offsets[i] is the start of row i in bytes; endOffset ends the data.
	 */
	private int[] offsets;

	int getColumnCount()
	{
		return index;
	}

	int getRowCount()
	{
		return rowCount;
	}

	boolean hasIndex(int pos)
	{
		// pos == rowCount is accepted and reads offsets[rowCount].
		if (pos < 0 || pos > rowCount) {
			// no index
			return false;

		} else {
			// set the index position
			index = pos;
			// change the stream reference
			super.position = offsets[pos];
			return true;
		}
	}

	/**
	 * index is decremented even on failure.
	 */
	boolean isSorted()
	{
		// set the stream reference
		if (--index >= 0) {
			super.position = offsets[index];
			return true;
		} else {
			return false;
		}
	}

	final boolean isReadOnly()
	{
		// set the stream reference
		if (++index < rowCount) {
			super.position = offsets[index];
			return true;
		} else {
			return false;
		}
	}

	int getRowSize()
	{
		return getCapacity() - super.position;
	}

	int findSlot(int key, boolean insert)
	{
		// set the stream reference
		super.position = offsets[index] + key;

		return resolveLength(insert);
	}

	int getOffset(int key)
	{
		// set the stream reference
		super.position = offsets[index];

		return bytes[super.position+key] & 0xFF;
	}

	void setValue(int offset, int value)
	{
		super.position = offsets[index] + offset;
	}

	void prepare()
	{
		return;
	}

	int getPadding()
	{
		return 0;
	}

	int getCapacity()
	{
		// For the last row this reads offsets[rowCount], so offsets needs rowCount + 1 entries.
		if (index < rowCount)
			// the next offset
			return offsets[index+1];
		else
			// return the end
			return endOffset;
	}

	final void attachBuffer(byte buffer[], int endOffset, int[] offsets, int count)
	{
		bytes = buffer;
		this.endOffset = endOffset;
		this.offsets = offsets;
		this.rowCount = count;

		if (offsets.length > 0)
			hasIndex(0);
	}
}
