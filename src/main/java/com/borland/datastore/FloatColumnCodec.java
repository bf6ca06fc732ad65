/*
 * Reads, copies and writes float column values in packed row bytes: encode unpacks into a Variant
 * when the header allows, copyInto repacks a four-byte number, and decodeValue packs a Variant's
 * float or a null. Flag bit 1 makes decodeValue pack with its last argument true, and flag bit 2
 * adds run encoding.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class FloatColumnCodec extends IntElement {

    int encode(int offset, Variant encodeVal) {
        if (readHeader(offset, encodeVal)) {
            row.moveTo(offset, columnIndex+1);
            encodeVal.setFloat(Packer.unpackFloat(((RecordBuffer) row).buffer, ((RecordBuffer) row).offset));
        }
        // The returned length is columnIndex+1 whether or not a value was read.
        return columnIndex+1;
    }

    int copyInto(ColumnCodec codec, byte[] source, int index, boolean decrementStrings,
                 byte[] dest, int column) {

        int ix = Packer.repackNumber(source, index, dest, column, 4);
        if ((flags & 2) != 0) {
            return this.encodeRun(dest, column, ix);
        }
        return ix;
    }

    int decodeValue(byte[] dest, int column, Variant source) {
        if (source.isNull()) {
            return encodeNull(dest, column, source);
        } else {
            if ((flags & 1) != 0) {
                int ic = Packer.packFloat(dest, column, source.getFloat(), true);
                if ((flags & 2) != 0)
                    return encodeRun(dest, column, ic);
                return ic;
            }
            else return Packer.packFloat(dest, column, source.getFloat(), false);
        }
    }
}
