/*
 * Stores Java objects in a row column as serialized bytes and reads them back. encode reads the
 * column's header and either hands the Variant a stream over bytes held outside the row or copies
 * the bytes held in the row into a fresh array. decodeValue checks the object's class, serializes
 * it (straight into a blob stream when blob access exists and the cursor has no blobs), and picks
 * a layout by size. Objects of up to 31 bytes take one header byte. Objects of up to extraLength
 * bytes take three. Larger ones are stored outside the row.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

class ObjectVariantColumn extends BlobFieldCodec {
  /**
   * When non-null, objects whose exact runtime class differs are rejected, subclasses included,
   * since the comparison uses ==.
   */
  private Class expectedClass;
  /**
   * A fresh array on each read, so the Variant does not share the row buffer.
   */
  byte buffer2[];
  /**
   * Created on first use with capacity extraLength and reused afterwards.
   */
  BlobOutputStream blobStream;

  int encode(int start, Variant v) {
    int pos = readValue(start, v);
    // A header with the high bit set takes a single byte.
    if ( (rawHeader & 0x80) != 0)
      return 1;
    if ( (rawHeader & 0x78) == 8) {
      // value is held outside the row and read through a stream
      BlobBlockStream blockStream = ((Cursor) cursor).blobAccess.getBlockStream( (BlobBlockStream) null);
      // Header 12 reads the blob location packed in the row; other out-of-row headers use the
      // cursor's row estimate and state.
      if (rawHeader == 12)
        blockStream.initBlock(((Cursor) cursor).blobAccess,
                              Packer.unpackBlobLong(((RowData) row).buffer, ((RowData) row).offset),
                              -1, length);
      else
        blockStream.initBlock(((Cursor) cursor).blobAccess, cursor.estimateRowCount(0),
                              state, length);

      v.setInputStream(blockStream);
      return pos - start;
    } else {

      row.setValue(pos, length);
      buffer2 = new byte[length];
      System.arraycopy(((RowData) row).buffer, ((RowData) row).offset, buffer2, 0, length);
      v.setByteArray(17, buffer2, length);

    // Returns the header bytes consumed plus the inline value length.
    return length + (pos - start);
    }

  }

  int decodeValue(byte[] out, int offs, Variant v) {
    // Values not set as objects, and nulls, use the base class encodings.
    if (!v.isSetAsObject())
      return writeVariant(out, offs, v);
    if (v.isNull())
      return encodeNull(out, offs, v);

    try {
      Object obj = v.getObject();
      if (expectedClass != null && obj != null && obj.getClass() != expectedClass) {
        DataSetException.invalidClass(expectedClass);
      }      
      int objSize;
      byte[] buff;

      if(((Cursor) cursor).blobAccess==null) {
      	buff=serialize(obj);
      	objSize=buff.length;
      	// The length is capped at extraLength, so without blob access the out-of-row branch below
      	// is never taken.
      	if(objSize>extraLength)
      	  objSize=extraLength;
      }
      else {
        if(!((Cursor) cursor).hasBlobs && ((Cursor) cursor).blobAccess != null) {
          if (blobStream == null)
            blobStream = new BlobOutputStream(extraLength);
          blobStream.open(cursor, ((Cursor) cursor).blobAccess, ((Cursor) cursor).blobId, state);
          ObjectOutputStream os = new ObjectOutputStream(blobStream);
          os.writeObject(obj);
          os.close();
          buff = blobStream.buffer;
          objSize = blobStream.size();
        }
        else {
          buff=serialize(obj);
          objSize=buff.length;
        }
      }
      if (objSize > extraLength) {
        // With hasBlobs the bytes are left in buffer, dataStart and dataEnd; with columnIndex -1
        // the blob store writes the reference; otherwise a 5-byte length is packed.
        if(((Cursor) cursor).hasBlobs) {
          buffer = buff;
          dataStart = 0;
          dataEnd = objSize;
        }
        else if (blobStream.columnIndex==-1) {
          return ((Cursor) cursor).blobAccess.storeBlob(out, offs, blobStream.nextId, objSize);
        }
        Packer.packBlobLength(out, offs, objSize);
        return 5;
      }
      else if (objSize > 31) {
        // one type byte followed by a two-byte length
        System.arraycopy(buff, 0, out, offs + 3, objSize);
        // For 300 bytes this writes 16, 0x01, 0x2C and returns 303.
        out[offs] = (byte) 16;
        out[++offs] = (byte)(objSize >> 8);
        out[++offs] = (byte)objSize;
        return objSize + 3;
      }
      else {
        System.arraycopy(buff, 0, out, offs + 1, objSize);
        // The length fits in the low five bits: 20 bytes give 0x34, and 21 is returned.
        out[offs] = (byte) (0x20 | objSize);
      }
      return objSize + 1;
    }
    catch (java.io.IOException ioe) {
      DataSetException.IOException(ioe);
      return 0;
    }
  }
  
  private final byte[] serialize(Object obj) throws IOException {
    // The initial capacity is extraLength, but at least 256.
    ByteArrayOutputStream buff = new ByteArrayOutputStream(
    extraLength > 256 ? extraLength : 256);
    ObjectOutputStream os = new ObjectOutputStream(buff);
    os.writeObject(obj);
    os.close();
    return buff.toByteArray();
  }

  ObjectVariantColumn(int length, Class objectClass) {
    super(length);
    this.expectedClass = objectClass;
  }
}
