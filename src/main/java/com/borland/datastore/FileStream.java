package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;

/**
 * A blob stream for a pseudo-file.
 *
 * This stream object sets up an input/output stream on a
 * pseudo-file in a way that makes it seem like a file, but it is
 * actually a simple blob stream contained in a given DBFile.
 */
public class FileStream
  extends BlobStream {

  /// The underlying blob object
  ///
  private IndexFile blockStore;

  private ColumnFactory blob;

  /// Flag on whether the file is a read-only target
  ///
  private boolean readOnly;

  /// Reference to the parent file
  FileStream parent;

  /// Reference to the database connection
  DataStoreConnection connection;

  /// Storage field for the flags from the blob
  int flags;

  int getLength() {
    // Read from the block store directly, so this throws NullPointerException once the stream is
    // closed.
    return blockStore.length;
  }

  /**
   * Close the stream.
   */
  public void close() throws IOException {
    try {
      if (blockStore != null) {
        blockStore.release(connection, this);
        // Cleared after release so that a second close() does nothing.
        blockStore = null;
      }
    } catch (DataSetException ex) {
      // DataSetException is turned into IOException to fit the stream contract; only the message
      // is kept.
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Write array data to the stream.
   * @param  buf  bytes to write to the stream
   * @param  ofs  the offset within the buffer to start writing from
   * @param  len  number of bytes to write
   */
  public void write(byte[] buf,
                    int ofs,
                    int len) throws IOException {
    try {
      // readOnly is fixed in the constructor, so later changes to the connection's write rights
      // are not seen here.
      if (readOnly) {
        connection.readOnlyError();
      }

      blockStore.write(this, buf, ofs, len);
    } catch (DataSetException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Load a specific block into the data stream.
   * @param  offset  The offset of the block to select
   * @return  true if the block exists
   */
  final boolean loadBlock(int offset) {
    if (blockStore.loadBlock(this, offset))
        return true;

    return false;
  }

  /**
   * Attach a block file to the stream.  This should be called only once
   * after the block has been created.
   * @param  _blockStore
   */
  final void attach(IndexFile _blockStore) {

    // The base stream is attached with the block store's current length before the field is set.
    super.attach( _blockStore, _blockStore.length);

    blockStore = _blockStore;
  }

  /**
   * The package private constructor.
   * @param  connection  parent connection
   * @param  inBlockStore created or existing blob store
   */
  FileStream(DataStoreConnection connection, IndexFile inBlockStore) {

    // The block store is linked to this stream before attach() runs.
    inBlockStore.setStream(this);

    this.connection = connection;
    readOnly = !connection.canWrite();
    attach(inBlockStore);

    // The block store passed in must also be a CursorState, or this cast throws
    // ClassCastException.
    blob = ((CursorState)inBlockStore).table;

  }

}
