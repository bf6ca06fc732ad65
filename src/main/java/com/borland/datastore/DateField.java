/*
 * Codec for date columns that stores a date as a long packed in ASCII form. encode reads the long
 * back into the Variant through DateTimeUtil. decodeValue converts the Variant date with
 * DateTimeUtil and packs it with Packer, run-encoding the result when flags bits 1 and 2 are both
 * set.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class DateField extends AsciiLongColumnCodec {

   int encode(int row, Variant data) {
      if (hasValue(row, data)) {
         DateTimeUtil.setAsDate(data, readLong(row), packedLength, null);
      }
      // The returned width is the same whether or not the row holds a value.
      return dataLength + 1;
   }

   int decodeValue(byte[] writeHere, int destOffset, Variant data) {         
      if (data.isNull()) {
         return writeNull(writeHere, destOffset, data);
      } else {
         long dataLong = DateTimeUtil.getDateAsLong(data, packedLength);
         // Without flags bit 1, packAsciiLong is called with its last argument true and no run
         // encoding is applied.
         if ((flags & 1) != 0) {
            int i = Packer.packAsciiLong(writeHere, destOffset, dataLong, false);
            if ((flags & 2) != 0) {
               i = encodeRun(writeHere, destOffset, i);
            }
            return i;
         } else {
            return Packer.packAsciiLong(writeHere, destOffset, dataLong, true);
         }
      }
   }
      
   DateField(int length) {
      this.packedLength = length;      
   }
}
