/*
 * Reads values from the chain of spool buffers that a SpoolReader walks. The inherited bytes and
 * pos fields are pointed into the current block. advanceBlock moves to the next block, and seek,
 * seekAndRead and readUnsignedByte address bytes relative to the start of the current block.
 */
package com.borland.datastore;

class ByteCursor extends RecordReader {
	private SpoolReader map;
	private SpoolBuffer block;

	int getStartOffset() {
		return 0;
	}

	int getStepSize() {
		return 1;
	}

	boolean isValidIndex(int pos) {
		return true;
	}

	boolean isAtEnd() {
		return false;
	}

	/**
	 * advance cursor to the next block, or return false if no block is available
	 */
	final boolean advanceBlock() {
		// The reader is advanced before map.current is read, because the block is taken from the
		// reader after it moves. A null current ends the walk and leaves bytes and pos unchanged.
		map.advance();
		block = map.current;
		if (block != null) {
			bytes = block.buffer;
			pos = block.position;
			return true;
		} else {
			return false;
		}
	}

	int getBlockLength() {
		return block.currentWord;
	}

	int seekAndRead(int byteOffset, boolean headerFirst) {
		// Offsets count from the block's start. For example, position 100 and byteOffset 6 give
		// pos 106.
		pos = block.position + byteOffset;
		return readValue(headerFirst);
	}

	int readUnsignedByte(int offset) {
		return (int) bytes[block.position + offset] & 0xFF;
	}

	void seek(int blockOffset, int posOffset) {
		pos = block.position + blockOffset;
	}

	int getEndPosition() {
		// The end is exclusive: the block's start plus the length held in currentWord.
		return block.position + block.currentWord;
	}

	final boolean isReady() {
		return true;
	}

	ByteCursor(SpoolReader map) {
		this.map = map;
		block = map.current;
		bytes = block.buffer;
		pos = block.position;
	}
}
