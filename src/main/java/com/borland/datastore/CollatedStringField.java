/*
 * Encodes string column values into ordered index-key bytes and reads stored values back into a
 * Variant. There are two layouts: the legacy one ends a key with two zero bytes (3 bytes of
 * overhead with the type byte), and the current one ends it with the marker bytes 1,0,0,0 (5 bytes
 * of overhead). The constructor chooses the layout from the stream version and the flags.
 * decodeValue builds a key from a Variant, and copyInto builds the same key from another codec's
 * stored row bytes, which can come from a blob. Both produce keys the same way: when flags bit 4
 * is set, characters are copied as bytes (optionally uppercased); otherwise the key comes from the
 * locale Collator. Type bytes 128 and 192 mark null values, which take one byte. The cursor's
 * string encoder and decoder, and the collator's strength, are shared state that each call resets
 * or overwrites.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Locale;

class CollatedStringField extends ColumnCodec {
   /**
    * Set only when flags bit 4 is clear after construction. writeSortKey changes its strength on
    * every call, so no strength should be assumed between calls.
    */
   private Collator collator;
   private Locale locale;
   /**
    * True for stream versions below 14, and for binary keys (flags bit 4) unless flags2 is exactly
    * 6. It selects the 3-byte-overhead layout instead of the 5-byte one.
    */
   private boolean legacyFormat;
   /**
    * Stays 0 for older streams; otherwise it is 3 or 5 to match the layout, and it is added to
    * extraLength.
    */
   private int headerSize;
   private int flags2;
   
   /**
    * Finds the encoded size by scanning from the first key byte to the terminator. Legacy example:
    * type byte at 10, key bytes 11..13, zeros at 14 and 15; pos becomes 11, j stops at 14, and
    * 14-11+3 = 6 bytes. Current example: key bytes 11..13, then 1 at 14 and zeros at 15..17; j
    * stops at 15, and 15-11+4 = 8 = 3+5.
    */
   int getEncodedLength(byte[] dataAry, int pos) {
      int t = dataAry[pos] & 255;
      if (t != 128 && t != 192) {
         pos++;  // skip over type byte to the collation key
         int j = pos - 1;
         if (legacyFormat) {
            // scan up to the two terminating zero bytes
            do {
               j++;
            } while(dataAry[j] != 0 || dataAry[j+1] != 0); 
            return j - pos + 3;
         } else {
            // scan up to the three terminating zero bytes
            do {
               j++;
            } while(dataAry[j] != 0 || dataAry[j+1] != 0 || dataAry[j+2] != 0); 
            // j is the first of the three zero bytes, one past the 1 marker, so adding 4 covers
            // the type byte, the marker and the zeros.
            return j - pos + 5 - 1;
         }
      }
      // Null type bytes (128, 192) are the whole value.
      return 1;
   }
   
   int getMaxLength() {  
      return extraLength;
   }
   
   /**
    * For a non-null value, the string bytes start right after the type byte. Their count is one
    * less than findSlot reports, and the cursor's shared stringDecoder turns them into the
    * Variant's string. The return value adds the layout overhead back to that count.
    */
   int encode(int column, Variant var) {
      int type = (byte)row.getOffset(column) & 255;
      if (type == 128 || type == 192) {
         Packer.setNullFromFlags(var, type);
         return 1;   // null value
      } else {
         int valLen = row.findSlot(column, legacyFormat) - 1;
         ((Cursor)cursor).stringDecoder.decode(((RowStorage) row).buffer, ((RowStorage) row).offset + 1, valLen);
         var.setString(((Cursor)cursor).stringDecoder.getDecodedString());
         return valLen + (legacyFormat ? 3 : 5);
      }
   }
   
   /**
    * Writes the key for var at rdata[offset] and returns the number of bytes written. The first
    * byte is always the null-flags byte, and it is 0 for a real value.
    */
   int decodeValue(byte[] rdata, int offset, Variant var) {
      int initialOffset = offset;
      if (var.isNull()) {
         return writeByte(rdata, offset, (byte) Packer.getNullFlags(var));
      } else {
         rdata[offset] = (byte) Packer.getNullFlags(var);
         // A non-null Variant with nonzero null flags is still stored as just its flag byte.
         if (rdata[offset] != 0) {
            return 1;  // only the null flag byte is written
         } else {                
            if (legacyFormat) {
               rdata[offset] = (byte) Packer.getNullFlags(var);

               int valLen = 0;
               String str = var.getString();
               valLen = str.length();
               // refLen is the room left for key bytes after the 3 overhead bytes.
               int refLen = extraLength - 3;

               if (valLen > refLen) {
                  valLen = refLen;
               }
               
               int startLen = offset + 1;
               // Binary key: each char becomes one byte, chars above 255 become 255, and an
               // embedded NUL char ends the key early.
               if ((flags & 4) != 0) {
                  
                  boolean sc = false;
                  int i = -1;

                  // When flags2 is 6, a value wrapped in double quotes is stored without them: i
                  // starts at 0 so copying begins at index 1, and valLen drops by one so the loop
                  // stops before the closing quote. For "ab" in quotes (length 4), i runs 1..2 and
                  // writes 2 bytes; valLen becomes 3, then 2 at the sc check.
                  if (flags2 == 6 && valLen > 0) {
                     if (str.charAt(0) == '"' &&
                         str.charAt(valLen-1) == '"') {
                        i = 0;
                        sc = true;
                        valLen--;
                     }
                  }

                  while (valLen > ++i) {
                     char ch = str.charAt(i);
                     if (ch == 0) {
                        valLen = i;
                        break;
                     }
                     if (ch > 255 || ch < 0) {
                        offset++;
                        rdata[offset] = (byte) 255;
                     } else {
                        offset++;
                        rdata[offset] = (byte) ch;
                     }
                  }
                  
                  if (sc) {
                     valLen--;
                  } else if ((flags2 & 2) != 0) {
                     // Unquoted binary keys are uppercased in place when flags2 bit 2 is set.
                     toUpperCaseKey(rdata, startLen, rdata, startLen, valLen, refLen);
                  }

               } else {
                  valLen = writeCollationKey(str, rdata, offset + 1);
                  offset += valLen;
               }
               
               // With flags bit 2, writeTerminator passes the type byte and the key to invertBytes
               // and appends a -1 byte, so the key grows by one.
               if ((flags & 2) != 0) {
                  writeTerminator(rdata, initialOffset, valLen);
                  valLen++;
                  offset++;
               }
                  
               // When the cursor has blobs and is at this codec's segment state, no zero
               // terminator is written and only the type byte plus the key are counted.
               if (((Cursor) cursor).hasBlobs && ((Cursor)cursor).segmentPos == state) {
                  return valLen + 1;
               } else {
                  rdata[++offset] = 0;
                  rdata[++offset] = 0;
                  return valLen + 3;
               }
            } else {
               offset++; // skip over type byte
               String str = var.getString();
               int valLen = str.length();
               // The local copy fl2 lets flags2 value 6 disable uppercasing without changing the
               // field.
               int fl2 = flags2;
               int refLen = extraLength - 5;

               if ((flags & 4)!= 0) {

                  if (flags2 == 6) {
                     fl2 &= ~2;
                  }
                  // The string is cut to refLen chars before encoding, so the encoder is given at
                  // most refLen characters.
                  if (valLen > refLen) {
                     str = str.substring(0, refLen);
                     valLen = refLen;
                  }
                  byte[] b = rdata;
                  int off = offset;
                  // When encode returns true, its output is in the encoder's own buffer, so the
                  // uppercase pass reads from that buffer at position 0 instead of from rdata.
                  if (((Cursor)cursor).stringEncoder.encode(str, rdata, offset, refLen, false)) {
                     b = ((Cursor)cursor).stringEncoder.getBuffer();
                     off = 0;
                  }
                  valLen = ((Cursor)cursor).stringEncoder._available();
                  if ((fl2 & 2) != 0) {
                     valLen = toUpperCaseKey(b, off, rdata, offset, valLen, refLen);
                  }

               } else {
                  // Non-binary current keys come from the locale collator.
                  valLen = writeSortKey(str, rdata, offset, refLen);
               }   

               if ((flags & 2) != 0) {
                  writeTerminator(rdata, initialOffset, valLen);
                  valLen++;
               }
                  
               // Here offset points just after the type byte, so the marker starts at
               // offset+valLen, and the total is the type byte, valLen bytes and 4 marker bytes.
               if (((Cursor) cursor).hasBlobs && ((Cursor)cursor).segmentPos == state) {
                  return valLen + 1;
               } else {
                  // trailing marker bytes
                  rdata[offset + valLen] = 1;
                  rdata[offset + valLen + 1] = 0;
                  rdata[offset + valLen + 2] = 0;
                  rdata[offset + valLen + 3] = 0;
                  return valLen + 5;
               }
            }  
         }  
      }  
   }
   
   /**
    * Writes a collator key only when flags2 bit 1 is set and a collator exists; otherwise it
    * writes nothing and returns the string length. The key is cut at its first zero byte pair in
    * the blob-segment case, or compacted by stripZeroBytes otherwise. It is then limited to
    * extraLength - 5 bytes.
    */
   private int writeCollationKey(String data, byte[] rdata, int offset) {
      if ((flags2 & 1) != 0 && collator != null) {
         byte [] keyBytes = collator.getCollationKey(data).toByteArray();

         if (((Cursor)cursor).hasBlobs && ((Cursor)cursor).segmentPos == state) {
            keyBytes = trimTerminator(keyBytes);
         } else {
            keyBytes = stripZeroBytes(keyBytes);
         }

         int valLen = (keyBytes.length < extraLength - 5 ? keyBytes.length :
                       extraLength - 5);
         System.arraycopy(keyBytes, 0, rdata, offset, valLen);
         return valLen;
      } else {
         return data.length();
      }
   }

   /**
    * Produces a compact sort key within refLen bytes and returns its length. Strength is Collator
    * SECONDARY (1) when flags2 bit 2 is set, else TERTIARY (2); in the blob-segment case it is
    * PRIMARY (0). The outer loop runs once per strength level.
    */
   private int writeSortKey(String data, byte[] rdata, int offset,
                            int refLen) {
      
      int strength = ((flags2 & 2) != 0 ? 1 : 2);
      if (((Cursor) cursor).hasBlobs && ((Cursor)cursor).segmentPos == state) {
         strength = 0;
      }
      collator.setStrength(strength);
      
      // Input is limited to refLen/2 chars (refLen/3 without bit 2) and stops at the first NUL
      // char. For example, refLen 30 with bit 2 allows 15 chars.
      int j = refLen / (((flags2 & 2) != 0) ? 2 : 3);
      int k = data.indexOf(0);
      if (k >= 0 && k < j) {
         j = k;
      }

      if (j < data.length()) {
         data = data.substring(0, j);
      }

      byte[] b = collator.getCollationKey(data).toByteArray();

      k = offset - 1;  // destination offset
      j = -1;  // source offset
      // sl and dl are the last valid source and destination indexes, and both loops stop at them.
      int sl = j + b.length;  // last source index
      int dl = k + refLen;  // last destination index

      // one pass per collation strength level
      for (int s = 0; s <= strength; s++) {
         // Each narrow unit takes two source bytes and writes one, so reading up to twice the
         // remaining destination room cannot overrun rdata.
         int l = j + 2 * (dl - k);  // temporary max length
         if (sl < l) {
            l = sl;
         }

         // Reads the key as two-byte units. While a unit's first byte is 0, only its second byte
         // is copied. A zero unit writes 1 and ends the level. A nonzero first byte, or a second
         // byte of -1, steps back and leaves the loop.
         while (j < l) {
            if (b[++j] != 0) {
               --j;
               break;
            }
            if (b[++j] == (byte) -1) {
               j -= 2;
               break;
            }
            if (b[j] != 0) {
               rdata[++k] = b[j];
            } else {
               rdata[++k] = 1;
               l = -1;  // done with the loop
            }
         }

         // The level stopped on a unit that is not narrow, so a -1 marker is written and the
         // remaining units are copied as byte pairs. A zero pair is written as 0,1 and ends the
         // level.
         if (j < l) {
            rdata[++k] = (byte) -1;
            int h = ((j + dl - k) - 1),
            max = (sl < h ? sl : h);
            while (j < max) {
               byte lb = b[++j];
               rdata[++k] = lb;
               byte hb = b[++j];
               rdata[++k] = hb;
               if ((hb | lb) == 0) {
                  rdata[k] = 1;
                  max = -1;  // done with loop
               }
            }
         }
      }

      // dl - refLen equals offset - 1, so this is the count of bytes written.
      return k - (dl - refLen);
   }
   
   /**
    * Covers the type byte plus len key bytes, then puts -1 right after them.
    */
   private final void writeTerminator(byte[] rdata, int offset, int len) {
      invertBytes(rdata, offset, len + 1);
      rdata[offset + len + 1] = (byte) -1;
   }
   
   /**
    * Builds the key from a value stored by fromCol, writing it at data[destOffset], and returns
    * its length. Type bit 32 means the length is in the low 5 bits with a 1-byte header (type 0x23
    * means 3 bytes). Bit 16 means a big-endian 16-bit length follows, giving a 3-byte header.
    * Otherwise the value is read from a blob into data at destOffset, and that copy becomes the
    * source for the steps below.
    */
   int copyInto(ColumnCodec fromCol, byte[] indexData, int sourceOffset,
                boolean span, byte[] data, int destOffset) {
      int startOffset = destOffset;
      int type = indexData[sourceOffset] & 255;
      if (type == 128 || type == 192) {
         return writeByte(data, destOffset, (byte) type);
      } else {
         if (legacyFormat) {
            // A non-null key begins with a 0 type byte.
            data[destOffset++] = 0;
            int headerLength = 0;
            int destLength = 0;
            int refLen = extraLength - 3;
            if ((type & 32) == 32) {
               headerLength = 1;
               destLength = type & 31;
            } else if ((type & 16) == 16) {
               destLength = ((indexData[sourceOffset + 1] & 255) << 8) |
                             (indexData[sourceOffset + 2] & 255);
               headerLength = 3;
            } else {
               fromCol.skipBlob(indexData, sourceOffset);
               BlobStream blobStream = fromCol.readBlob(indexData, sourceOffset,
                                                        span, 0);
               try {
                  destLength = blobStream.read(data, destOffset, extraLength - 3);
               } catch (IOException ie) {
                  DataSetException.IOException(ie);
               }
               indexData = data;
               sourceOffset = destOffset;
            }

            if (destLength > refLen) {
               destLength = refLen;
            }
            
            // With flags2 of 0, inline bytes are copied raw; blob bytes already sit at destOffset.
            if (flags2 == 0) {
               if (headerLength != 0) {
                  System.arraycopy(indexData, sourceOffset + headerLength, data, destOffset,
                                   destLength);
               }
            } else {
               // For binary keys, only the uppercase pass rewrites the bytes. Non-binary values
               // are decoded to a String and rebuilt through the collator so they match keys from
               // decodeValue.
               if ((flags & 4) != 0) {
                  if ((flags2 & 2) != 0) {
                     destLength = toUpperCaseKey(indexData, sourceOffset +
                                                 headerLength, data, destOffset, destLength, refLen);
                  }
               } else {
                  ((Cursor)cursor).stringDecoder.decode(indexData, sourceOffset + headerLength,
                                                        destLength);
                  destLength = writeCollationKey(((Cursor)cursor).stringDecoder.getDecodedString(),
                                                 data, destOffset);
               }      
            }
            
            if ((flags & 2) != 0) {
               writeTerminator(data, startOffset, destLength);
               destLength++;
            }

            // Two zero bytes end the legacy key; the total adds the type byte and both zeros.
            data[destOffset += destLength] = 0;
            data[++destOffset] = 0;
            
            return destLength + 3;
            
         } else {
            int destLength = 0;
            int refLen = extraLength - 5;
            data[destOffset++] = 0;
            int headerLength = 0;
            if ((type & 32) == 32) {
               headerLength = 1;
               destLength = type & 31;
            } else if ((type & 16) == 16) {
               destLength = ((indexData[sourceOffset + 1] & 255) << 8) |
                             (indexData[sourceOffset + 2] & 255);
               headerLength = 3;
            } else {
               fromCol.skipBlob(indexData, sourceOffset);
               BlobStream blobStream = fromCol.readBlob(indexData, sourceOffset,
                                                        span, 0);
               try {
                  destLength = blobStream.read(data, destOffset, extraLength - 5);
               } catch (IOException ie) {
                  DataSetException.IOException(ie);
               }
               indexData = data;
               sourceOffset = destOffset;
            }
            
            if (destLength > refLen) {
               destLength = refLen;
            }
            
            if (flags2 == 0) {
               if (headerLength != 0) {
                  System.arraycopy(indexData, sourceOffset + headerLength, data, destOffset,
                                   destLength);
               }
            } else {
               if ((flags & 4) != 0) {
                  if ((flags2 & 2) != 0) {
                     destLength = toUpperCaseKey(indexData, sourceOffset +
                                                 headerLength, data, destOffset, destLength, refLen);
                  }
               } else {
                  ((Cursor)cursor).stringDecoder.decode(indexData, sourceOffset + headerLength,
                                                        destLength);
                  destLength = writeSortKey(((Cursor)cursor).stringDecoder.getDecodedString(), data, destOffset, refLen);
               }      
            }
            
            // destOffset is moved past the key before the optional terminator so that the 1,0,0,0
            // marker follows everything written.
            destOffset += destLength;
            if ((flags & 2) != 0) {
               writeTerminator(data, startOffset, destLength);
               destLength++;
               destOffset++;
            }
            
            data[destOffset] = 1;
            data[++destOffset] = 0;
            data[++destOffset] = 0;
            data[++destOffset] = 0;
            
            return destLength + 5;
         }
      }
   }
   
   /**
    * Records the column. A non-null value's size is findSlot's result plus 2 for legacy or 4 for
    * the current layout.
    */
   int setRowIndex(int index) {
      columnIndex = index;
      int type = row.getOffset(index) & 255;
      if (type == 128 || type == 192) {
         return 1;   // null value
      }
      return (2 * (legacyFormat ? 1 : 2)) + 
               row.findSlot(index, legacyFormat);
   }
   
   /**
    * Reads two bytes per pass; the non-short-circuit | makes both increments happen every time.
    * The pass that consumes the first zero pair stops the loop, and the result keeps the bytes
    * before that last pair. For [5,6,0,0,7], i stops at 4 and [5,6] is returned. When i is 2 or
    * less, the input array is returned as is.
    */
   private byte[] trimTerminator(byte[] b) {
      
      int i = 0;
      // advance over byte pairs until a pair of zero bytes has been consumed
      while (i < b.length - 1 && (b[i++] != 0 | b[i++] != 0)) {
      }
      
      if (i > 2) {
         byte[] b2 = new byte[i - 2];
         System.arraycopy(b, 0, b2, 0, i - 2);
         return b2;
      } else {
         return b;
      }
   }

   /**
    * Compacts b in place, two bytes per step. Before the first 0,0 pair both bytes are kept; from
    * that pair on, only each second byte is kept. For [0x12,0x34,0,0,0,5] the result is
    * [0x12,0x34,0,5]. An odd last byte is dropped.
    */
   private byte[] stripZeroBytes(byte[] b) {
      int k = 0;
      boolean zeroByte = false;
      for (int i = 0; i  < b.length - 1; i = i + 2) {
         if (b[i] == 0 && b[i + 1] == 0) {
            zeroByte = true;
         }
         if (!zeroByte) {
            b[k++] = b[i];
         }
         b[k++] = b[i + 1];
      }
      byte[] b1 = new byte[k];
      System.arraycopy(b, 0, b1, 0, k);
      return b1;
   }


   /**
    * Copies a key from source to dest, uppercasing it, and returns the number of bytes written.
    * The first phase copies single bytes until a 0 byte (end), a -1 marker, or the length limit:
    * ASCII a-z lose bit 32, 1..127 pass through, and negative bytes are uppercased as Latin-1
    * chars and cast back to a byte. After a marker, the rest is handled as two-byte units.
    */
   private int toUpperCaseKey(byte [] source, int sourceOffset,
                              byte [] dest, int destOffset, int sourceLength, int destLength) {
   
      int j = sourceOffset - 1,
      k = destOffset - 1,
      sl = j + sourceLength,
      dl = k + destLength,
      l = j + (dl - k);

      if (sl < l) {
         l = sl;
      }

      byte bite = 0;
      
      scan:
      while (j < l) {
         switch (bite = source[++j]) {
            case -1:  // stop in front of the marker byte
               j--;
               break scan;
            case 0:  // end of string
               l = -1;
               break;
            default:
               if (bite >= 'a' && bite <= 'z') {
                     dest[++k] = (byte) ((int) bite & ~32);
               } else  if (bite > 0) {  // 1-127 all get to go here unmodified 
                  dest[++k] = bite;
               } else {  // 128 to 255
                  dest[++k] = (byte) Character.toUpperCase(
                                                           (char) (((int)bite) & 255));
               }
               break;

         } 
      }
      
      // No marker was reached, so there is no wide part to copy.
      if (j >= l) {
         return k - (dl - destLength);
      }
      // Legacy keys keep the marker out of dest and recompute the read limit; current keys copy
      // the -1 marker.
      if (legacyFormat) {
         int max = j + 2 * (dl - k);  // temporary max length for field
         l = (sl < max ? sl : max);
      } else {
         dest[++k] = (byte) -1;
      }
      j++;  // step over the marker byte
      l--;
      if (legacyFormat) {
         while (j < l) {
            byte lb = source[++j];
            byte hb  = source[++j];
            
            // In legacy keys, a unit with a 0 first byte keeps only its second byte, uppercased if
            // it is ASCII a-z; a zero pair ends the copy. Any other unit becomes a single -1 byte.
            if (lb == 0) {
               if (hb >= 'a' && hb <= 'z') {
                  dest[++k] = (byte) ((int) hb & ~32);
               } else if (hb != 0) {
                  dest[++k] = hb;
               } else {
                  l = -1;  // break from loop
               }
            } else {
               dest[++k] = (byte) -1;
            }
         }
      } else {
         while (j < l) {
                           
            char c = (char) ((((char) source[++j]) << 8)
                             + ((char)  source[++j]));
            // In current keys, an ASCII unit is written as 0 plus the uppercased byte. Other units
            // go through Packer.unpackShort, Character.toUpperCase and Packer.packShort, moving
            // both positions by two.
            if (source[j - 1] == 0 && source[j] >= 0) {
               if (source[j] >= 'a' && source[j] <= 'z') {
                  dest[++k] = (byte) 0;
                  dest[++k] = (byte) ((int) source[j] & ~32);
               } else if (source[j] != 0) {
                  dest[++k] = (byte) 0;
                  dest[++k] = source[j];
               } else {
                  l = -1; // the break from the loop
               }
               
            } else {
               c = (char) Packer.unpackShort(source, j);
               j += 2;
               Packer.packShort(dest, k, Character.toUpperCase(c));
               k += 2;
            }
         }
      }
      
      return k - (dl - destLength);
   } 

   private final int writeByte(byte[] data, int destOffset, byte b) {
      data[destOffset] = b;
      return 1;
   }

   /**
    * A columnLength below 1 becomes 32. Bit 4 of the inherited flags is cleared unless DataStore
    * treats the locale as binary. The layout, header size and collator are then derived from
    * flags, flags2 and streamVersion. A collator exists only when bit 4 is clear, so the
    * collator-based paths depend on this order.
    */
   CollatedStringField(int columnLength, int flags2, Locale locale,
                       int streamVersion) {
      if (columnLength < 1) {
         columnLength = 32;
      }
      this.locale = locale;
      this.extraLength = columnLength;
      this.flags2 = flags2;
      if (!DataStore.isBinaryLocale(locale)) {
         this.flags &= ~4;
      }
      this.collator = null;
      this.legacyFormat = (streamVersion < 14 ||
            ((flags & 4) != 0 && flags2 != 6));
      // For streams at or above this version, the header bytes are counted inside extraLength.
      if (streamVersion >= 458752) {
         if (legacyFormat) {
            this.headerSize = 3;
         } else {
            this.headerSize = 5;
         }
         this.extraLength += headerSize;
      }

      if ((flags & 4) == 0) {
         this.collator = (RuleBasedCollator) Collator.getInstance(locale);
         collator.setStrength(((flags2 & 2) != 0 ? 1 : 2));
      }
   }

   /**
    * true clears flags2 bit 2 and false sets it; that bit selects uppercasing and the lower
    * collator strength.
    */
   void onFlagChanged(boolean flag) {
      if (flag) {
         flags2 &= ~2;
      } else {
         flags2 |= 2;
      }
   }   
   
   /**
    * A maxLength that cannot hold the header is grown by headerSize + 1. For example, with
    * headerSize 5, a maxLength of 3 becomes 9.
    */
   void onRowChanged(int maxLength) {
      if (headerSize != 0 && maxLength <= headerSize) {
         maxLength += headerSize + 1;
      }
      this.extraLength = maxLength;
   }
   
   boolean isLocalized() {
      return collator != null;
   }

   Locale getLocale() {
      return locale;
   }

   boolean isZeroWidth() {
      return true;
   }
   
   boolean isEmptyValue() {
      return true;
   }

}
