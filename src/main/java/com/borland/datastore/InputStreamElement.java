package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;

/**
 *  Implements InputStream-valued column elements
 */
class InputStreamElement extends BlobFieldCodec {

    int readCount;

    /**
     * Read the current column into the supplied Variant.
     *
     * @param offset Offset of the entry in the row buffer
     * @param value Variant that this method should write value to
     * @return Number of bytes read
     */
    int encode(int offset, Variant value) {
        // Stream values are not read back from the row buffer
        value.setInputStream(null);
        // Stream columns consume no bytes from the row buffer.
        return 0;
    }

    int getMaxLength() {
        return allowsStreaming;
    }

    /**
     * Reads at most allowsStreaming bytes from the stream into buffer at start; the loop ends when
     * the block is full or read returns 0 or -1.
     */
    int decodeValue(byte[] buffer, int start, Variant value) {
        if (value.isNull())
            return encodeNull(buffer, start, value);
        else {
            // readCount is a field, so after the call it still holds the number of bytes copied.
            readCount = 0;
            int blockSize = allowsStreaming, numRead;
            InputStream input = value.getInputStream();
            try {
                while ((blockSize > 0) && (numRead = input.read(buffer, start + readCount, blockSize)) > 0) {
                    readCount += numRead;
                    blockSize -= numRead;
                }
                // An immediately empty stream yields 0, never -1.
                return (readCount > 0) ? readCount : 0;
            } catch (IOException ex) {
                DataSetException.IOException(ex);
            }
            return 0;
        }
    }

    InputStreamElement(int max) {
        super(max);
    }
}
