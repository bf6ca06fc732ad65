package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 *  Implements binary column elements
 */
class BinaryElement extends BlobFieldCodec {

    /**
     * Read the value of the current column from the row buffer into the supplied Variant.
     * Values stored outside the row are returned as an input stream.
     *
     * @param offset Offset of the entry in the row buffer
     * @param value Object to populate with the data in the associated field
     * @return Number of bytes read from the row buffer
     */
    int encode(int offset, Variant value) {
        int start = offset;
        offset = readValue(offset, value);
        // A set high bit means a header-only entry of one byte.
        if ((rawHeader & 0x80) != 0)
            return 1;
        // Out-of-row values are returned as a stream; the returned size covers only the in-row
        // part, not length.
        if ((rawHeader & 0x78) == 8) {
            // The stream length is capped by valueLength when it is non-zero, e.g. length 100 with
            // valueLength 40 gives 40; valueLength 0 gives 100.
            int maxLength = (((RowBuffer) row).valueLength == 0 || ((RowBuffer) row).valueLength > length) ? length
                            : ((RowBuffer) row).valueLength;
            BlobBlockStream blocks = ((Cursor) cursor).blobAccess.getStream((BlobBlockStream) null);
            // Header 12 opens the stream at a location unpacked from the row; other headers use
            // estimateRowCount(0L) and state.
            if (rawHeader == 12)
                blocks.openStream(((Cursor) cursor).blobAccess, Packer.unpackBlobLong(((RowBuffer) row).buffer, ((RowBuffer) row).offset), -1, maxLength);
            else {
                blocks.openStream(((Cursor) cursor).blobAccess, cursor.estimateRowCount(0L), state, maxLength);
            }
            value.setInputStream(blocks);
            return offset - start;
        }
        row.locate(offset, length);

        int maxLength = (((RowBuffer) row).valueLength == 0 || length < ((RowBuffer) row).valueLength) ? length : ((RowBuffer) row).valueLength;

        // A fresh array is filled so the value does not share the row buffer; the return still
        // counts the full stored length.
        byte[] block = new byte[maxLength];
        System.arraycopy(((RowBuffer) row).buffer, ((RowBuffer) row).offset, block, 0, maxLength);
        value.setByteArray(block, maxLength);
        return offset - start + length;
    }

    /**
     * Write the value of the supplied Variant into a buffer.
     *
     * @param valueBlock Buffer to write to
     * @param offset Start of entry in buffer
     * @param value Variant to use as source of value to write
     */
    int decodeValue(byte[] valueBlock, int offset, Variant value) {
        return writeVariant(valueBlock, offset, value);
    }

    void copyValue(byte[] valueBlock, int offset, int length) {
        copyValue2(valueBlock, offset, length);
    }

    int getValueLength() {
        return getStoredLength();
    }

    BinaryElement(int max) {
        super(max);
    }
}
