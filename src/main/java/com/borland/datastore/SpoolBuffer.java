package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Buffer for reading a spool file back from disk, one 16K chunk at a time.
 */
class SpoolBuffer {
	SpoolBuffer nextBuffer;
	String path;
	private FileInputStream input;
	private byte[] spareBuffer;
	byte[] buffer;

	private int marker;
	private int limit;
	private int readCount;
	private int threshold;
	private int windowStart;

	int position;
	int currentWord;

	/**
	 * Advances position and currentWord to the next record, refilling the buffer
	 * from the file when fewer than threshold bytes remain. Returns true if such a
	 * record can be found or false if no more records are available.
	 */
	final boolean advanceWindow() {
		// Each record has a 2-byte big-endian length before its data, so the next record starts
		// currentWord + 2 bytes on.
		position += currentWord + 2;

		int remaining = limit - position;
		// The buffer is refilled only when the last read filled all 16K; a short read means end of
		// file.
		if (remaining < threshold && readCount == 16 * 1024) {
			// The unread tail and its length prefix go to just before windowStart in the spare
			// buffer, so one record stays contiguous.
			System.arraycopy(buffer, position - 2, spareBuffer, windowStart - remaining - 2, remaining + 2);
			position = windowStart - remaining;
			byte[] temp = buffer;
			buffer = spareBuffer;
			spareBuffer = temp;

			try {
				readCount = input.read(buffer, windowStart, 16 * 1024);
			}
			catch (IOException IOE) {
				DataSetException.IOException(IOE);
			}

			if (readCount > 0) {
				limit = windowStart + readCount;
			} else {
				limit = windowStart;
			}
		}

		// Past the data, advanceWindow reports no more records.
		if (limit <= position) {
			return false;
		}

		currentWord = buffer[position - 2] & 0xff;
		currentWord <<= 8;
		currentWord |= buffer[position - 1] & 0xff;

		return true;
	}

	final void closeAndDelete() {
		// Sets limit to -1 so that any later advanceWindow call returns false.
		position = limit = -1;

		try {
			if (input != null) {
				input.close();
				input = null;
			}
			(BlockStream.getAbsoluteFile(path)).delete();
		}
		catch (IOException IOE) {
			DataSetException.IOException(IOE);
		}
	}

	final void openAndFill() {
		try {
			input = new FileInputStream(path);
			// A read of -1 for an empty file makes limit fall below windowStart, which resets
			// windowStart and limit to 0.
			readCount = input.read(buffer, windowStart, 16 * 1024);
			limit = windowStart + readCount;
			if (limit <= windowStart) {
				windowStart = 0;
				limit = 0;
			}
			position = windowStart + 2;

			currentWord = buffer[position - 2] & 0xff;
			currentWord <<= 8;
			currentWord |= buffer[position - 1] & 0xff;
		}
		catch (IOException IOE) {
			DataSetException.IOException(IOE);
		}
	}

	SpoolBuffer(String tag, int tsz) {
		// The 2 extra bytes leave room for a carried-over length prefix in front of up to tsz
		// leftover bytes.
		windowStart = tsz + 2;
		threshold = tsz;
		path = tag;
		buffer = new byte[windowStart + 16 * 1024];
		spareBuffer = new byte[windowStart + 16 * 1024];
	}
}
