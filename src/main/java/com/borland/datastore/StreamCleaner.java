/*
 * Keeps a store's table of stream rows, each with ten columns: state, time, name, type, id, hint
 * and four numeric columns, three of which are written as time and sizes. Lookups fill the shared
 * `template` row through setRow or setRowDefault, which locate the buffer on a chosen number of
 * leading columns, and then test seekStatus. A changed row is written as a delete of the old row
 * followed by an insert of the new one. Deleting a stream first rewrites its rows with state 4 and
 * a negated stamp. drainPending later removes those streams, either at once or through a "Deleter"
 * thread that runs run() on a private free-streams connection. copyStreams copies the selected
 * streams of one store into another, and the code that takes both the owner and this object locks
 * them in that order.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;

import java.io.PrintStream;
import java.util.Locale;

/**
 * Maintains the table of stream entries of a store. Entries are looked up,
 * renamed, marked as deleted and restored here, and streams marked as deleted
 * are removed, either directly or by a background "Deleter" thread.
 */
class StreamCleaner extends RowFormat implements Runnable
{
  private Object lock;
  /**
   * Set once by setClosing; run() and drainPending check it before doing or starting any deletion
   * work.
   */
  private boolean closing;
  /**
   * Set when a copy converts columns; while it stays true, copyStreamRows does not copy the
   * sub-stream in its finally block.
   */
  private boolean columnsConverted;
  /**
   * Set when columns are converted or a source key is out of order; copyStream then treats -16377
   * streams differently instead of copying their rows.
   */
  private boolean rebuilding;
  /**
   * Free-streams connection, opened lazily by openFreeConnection. While it is non-null, an early
   * drainPending call hands its work to the Deleter thread, and run() and drainBatch use it as a
   * monitor.
   */
  private DataStoreConnection connection;
  RowVariant[] rowBuffer;
  /**
   * Second row, built by ensureScratch, in which a replacement row is assembled before
   * writeRowAndRefresh swaps it for the original.
   */
  RowVariant[] scratch;
  /**
   * Copy of the current row that drainPending keeps while it removes a stream, because `template`
   * is reused during that work.
   */
  RowVariant[] snapshot;
  private RowFormat attachedView;
  /**
   * True only while buffer.locate runs in writeRow; processPending and drainPending do no deletion
   * while it is set.
   */
  private boolean writing;
  /**
   * Deletion requests counted by drainPending since the last Deleter run; run() turns the count
   * into a number of batches and resets it.
   */
  private int pendingCount2;
  private boolean deleterRunning;
  /**
   * Re-entrance guard, so processPending does nothing if it is already running.
   */
  private boolean busy2;
  /**
   * Cleared when no deleted row is left, when a lock or load fails, or when the log writer is in
   * another mode. writeTombstone, bindRows, drainBatch and run() set it again.
   */
  private boolean active;
  /**
   * Last value returned by nextTimestamp, which keeps the stamps rising.
   */
  private long lastTime;
  private int counter;
  /**
   * Row of ten values that setRow fills as a search key; bindRows also makes it the cursor's row,
   * so buffer.getRow(((Cursor)buffer).row) reads each found row into it.
   */
  private RowVariant[] template;
  private static final int BLOCK_SIZE = 24;

  /**
   * Runnable method used by the deleter thread. Locks the store through the
   * free-streams connection, removes pending streams in batches and commits.
   */
  public void run() {
    // Streams whose page stamp is at or past this value are kept; a value of 0 turns that check
    // off in drainPending.
    long dontTouchPast = currentStamp();

    // Directory lock target; the lock is taken before any row of the table is touched.
    ResetTarget target = new ResetTarget(owner.directory);

    // Once set, a failure later in the pass is rolled back on the free connection.
    boolean locked = false;
    boolean committed = false;

    // The body runs once and leaves at the break. The only other path is the continue taken for a
    // TxException with code 6024 raised after the commit, which repeats the pass.
    while (!closing && deleterRunning) {
      try {
        // Holding the connection's monitor lets setClosing wait for this pass to finish by
        // entering the same monitor.
        synchronized (connection) {
          if (!closing && connection.isOpen()) {
            locked = true; // be ready to roll back subsequent errors
            // Locks the store directory for the free-streams connection before any row is deleted.
            connection.dataStore.lockTable.acquire(connection, target, 572670016);
            target.released = true;

            synchronized (owner) {
              synchronized (this) {
                // Saved so that the store is invalidated only if deletion moved the table
                // position.
                long initialPosition = getPosition();
                active = true;
                // Small request counts get a floor of four batches. A count from 1 to 51 gives 256
                // / count > 4, for example 3 gives 85, so 4 batches run. A count of 52 or more
                // gives 4 or less and keeps its value. A count of 0 runs no batch.
                int batches = pendingCount2;
                if (batches > 0 && 256 / batches > 4) {
                  batches = 4;
                }
                // The counted requests are consumed here; requests counted after this point start
                // a new Deleter once deleterRunning is cleared.
                pendingCount2 = 0;
                // Stops early once processPending clears `active`, that is, when nothing is left
                // or a step failed.
                for (; batches > 0 && active; batches--) {
                  // Passing late=true makes drainPending delete in this thread rather than start
                  // another Deleter.
                  processPending(connection, true, dontTouchPast);
                }
                // One commit covers the removals of all batches in this pass.
                connection.commit();
                committed = true;

                // The store is invalidated only when the table actually changed.
                if (initialPosition != getPosition()) {
                  refreshStore();
                }
                deleterRunning = false;
              } // local lock
            } // owner lock
          } else {
            // The store is closing or the free connection is shut, so the thread ends without
            // work.
            deleterRunning = false;
          }
        } // connection lock
      }
      catch (Throwable e) {
        active = false; // suspend deleting when an error occurs
        if (locked) {
          // For a TxException with code 6024, the pass is repeated if the commit already happened;
          // otherwise the open connection is committed before the rollback below.
          if (e instanceof TxException && ((TxException) e).getErrorCode() == 6024) {
            if (committed) {
              continue;
            }
            if (connection.isOpen()) {
              connection.commit();
            }
          }

          if (connection.isOpen()) {
            connection.rollback();
          }
        }
        // Clearing this lets the next early drainPending call start a fresh Deleter thread.
        deleterRunning = false;
      }
      break;
    } // while
  }

  /**
   * Synchronized, so disposal waits for any synchronized table operation of this object to finish.
   */
  final synchronized void dispose()
  {
    super.dispose();
  }

  /**
   * Returns the time stamp of the store's current manager, 0 if there is none.
   */
  private long currentStamp() {
    long retVal = 0L;
    DataStore store = owner.store;
    if (store != null) {
      // A stamp of 0 is returned when there is no store or no manager, and that turns off the age
      // check in drainPending.
      StoreManager manager = store.findManager(Long.MAX_VALUE);
      if (manager != null) {
        retVal = manager.timestamp;
      }
    }
    return retVal;
  }

  /**
   * Stops the deleter thread from starting further work.
   */
  final void setClosing(boolean b) {
    // Only the first switch to true clears deleterRunning and waits; later calls only store the
    // flag.
    if (!closing && b) {
      closing = b;
      deleterRunning = false;
      // Read once, so that the null check and the monitor entered refer to the same object even if
      // closeConnection clears the field.
      DataStoreConnection conn = connection;
      if (conn != null) {
        // waits until a running deleter has left the connection
        synchronized (conn) {
        }
      }
    }
    // Passing false clears the flag again, which lets deletion start once more.
    closing = b;
  }

  private final boolean canRun(ConnectionRegistry registry) {
    return true;
  }

  boolean isEnabled() {
    return true;
  }

  synchronized void onEvent(int event) {
    // Only events 3 and 4 are passed on to dispatchEvent; every other event is ignored.
    switch (event) {
      case 3:
      case 4:
        dispatchEvent(event);
        break;
      default:
        break;
    }
  }

  /**
   * Copies the rows of one stream into another.
   * @param fromProps properties of the stream being read
   * @param fromView view of the stream being read
   * @param toProps properties of the stream being written
   * @param toView view of the stream being written
   * @param conn connection of the written stream
   * @param convert true when the copy is retried row by row after a failure
   * @return false if a fast copy failed and the stream has to be copied again
   */
  private final boolean copyStreamRows(StreamProperties fromProps, RowFormat fromView, StreamProperties toProps,
  RowFormat toView, DataStoreConnection conn,
  boolean convert) {
    // The kind chooses the copy path: 8192 sums counts from its rows, and the other kinds are
    // copied as log appends, as converted rows, or row by row as blobs.
    final int streamType = fromProps.kind;

    boolean convertColumns = false;
    // Position before rewinding. A value below 1 is then probed to tell an empty source from a
    // non-empty one.
    long originalPosition = fromView.getPosition();

    fromView.seekRow(0L);

    StreamView fromStream = fromView.buffer;
    boolean result = true;

    // If next() finds no row, the position becomes -1 and nothing is copied, so the method returns
    // true. If a row is found, the source is rewound again.
    if (originalPosition < 1) {
      if (fromView.buffer.next()) {
        fromView.seekRow(0L);
      } else {
        originalPosition = -1L;
      }
    }

    if (originalPosition >= 0) {
      // A source layout without hasNull goes through the logged or converted path; otherwise each
      // row is copied with copyRow and written with initWrite.
      if (!((RowBuffer)((Cursor)fromStream).layout).hasNull) {
        long fromRow = -1L;
        long nextRow = -1L;
        AsciiLongColumnCodec pk = null;
        TxContext streamCopyLog = null;
        boolean copied = false;

        try {
          // The append log over the target buffer collects the copied rows and is closed in the
          // finally block unless conversion already closed it.
          streamCopyLog = new TxContext(toView.buffer);

          if (streamType != 8192) {
            // For kinds -32768 and -16383 the first codec of the source is read as a long key, so
            // that the order of the rows can be checked; kind -32768 also resets both rebuild
            // flags first.
            if (streamType == -32768 || streamType == -16383) {
              if (streamType == -32768) {
                rebuilding = false;
                columnsConverted = false;
              }

              pk = (AsciiLongColumnCodec)((Cursor)fromView.buffer).codecs[0];
            }

            Column[] columns = null;
            RowVariant[] variants = null;

            // A destination connection whose version differs from the source store's version
            // forces the columns to be converted.
            if (conn.getVersion() != owner.store.version) {
              columns = fromStream.getColumns();
              convertColumns = true;
            }

            // Converted rows are written through setRowValues and initWrite rather than the append
            // log, so the log is closed and cleared now and the finally block skips it.
            if (convertColumns) {
              rebuilding = true;
              columnsConverted = true;
              variants = VariantConverter.createVariants(columns);

              streamCopyLog.close();
              streamCopyLog = null;
            }

            BTreePage pageBuffer = ((RowFormat) fromStream.view).pageState;
            // Every page of the source must hold this many rows; a page that differs raises an
            // exception that the recovery below handles.
            int expectedRows = pageBuffer.rowCount;
            long rowNum = 0L;
            int lastPage = -1;
            long fromRowNumber = originalPosition;
            long rowsRead = 0L;
            long retries = 0L;
            boolean checkPages = true;

            while (true) {
              try { // to recover from partially removed rows
                do {
                  // The check runs once for each new page number; the int read at offset 11 of the
                  // page data must equal expectedRows.
                  if (checkPages && lastPage != pageBuffer.pageNo) {
                    if (Packer.unpackInt(pageBuffer.pageData, 11) != expectedRows) {
                      throw new IllegalStateException();
                    }
                    lastPage = pageBuffer.pageNo;
                  }

                  if (pk != null) {
                    nextRow = pk.readLong(0);
                    // Keys must not fall. For example, a previous key of 10 followed by 7 marks
                    // the copy for rebuilding; the loop then ends if rowNum has reached the
                    // original position, and otherwise throws into the recovery code.
                    if (nextRow < fromRow && fromRow != -1) {
                      rebuilding = true; // source out of order
                      if (rowNum >= fromRowNumber) {
                        break;
                      }
                      throw new IllegalStateException();
                    }
                  }

                  if (convertColumns) {
                    // The raw row bytes are copied first; the column values read into `variants`
                    // are then written over them and the row is written with initWrite.
                    toView.buffer.setRowData(fromStream.rowData(0L), 0, fromStream.rowLength());

                    int limit = ((Cursor)toView.buffer).recordLength;

                    for (int n = 0; n < columns.length; n++) {
                      fromStream.getValue(n, variants[n]);
                    }

                    toView.buffer.setRowValues(fromStream.rowData(0L), fromStream.rowLength(), variants);
                    toView.initWrite(toView.buffer, true);
                  } else {
                    streamCopyLog.append(fromStream);
                  }

                  fromRow = nextRow;
                  rowNum += 1L;
                  rowsRead += 1L;
                }
                while (fromStream.next() || rowsRead < fromRowNumber);
                break;
              } catch (Exception e) {
                // A first attempt that needs no conversion gives up at once, so that copyStream
                // can reset the target and copy again with convert=true.
                if (!convert && !convertColumns) {
                  return false;
                }
                // Retries are limited by the original position; for example, a position of 3
                // allows three recoveries, and a fourth failure ends the loop.
                if (++retries > fromRowNumber) {
                  break;
                }

                // Seeks to row 0 and then to the row after the failed one, so the bad row is
                // skipped.
                fromStream.findPosition(0L); // re-sync
                fromStream.findPosition(++rowNum);
              }
            }
          } else {
            // Index streams add up the int in column 1 of every row to get the entry count.
            int total = 0;
            do {
              streamCopyLog.append(fromStream);
              total += fromStream.intValue(1);
            } while (fromStream.next());
            // The hint is used when the total is at or above it by no more than the tolerance. For
            // example, with hint 100 and tolerance 5, a total of 103 gives 100, a total of 110
            // gives 110, and a total of 95 gives 95.
            if (fromProps.columnCountHint <= total
            && total - fromProps.columnCountHint <= fromProps.countTolerance) {
              toView.entryCount = fromProps.columnCountHint;
            } else {
              toView.entryCount = total;
            }
          }
          // Set only after every row is copied, so an exception leaves it false and the follow-up
          // work below is skipped.
          copied = true;
        } finally {
          if (copied) {
            // The target's row number is at least the last key plus one; for example, a last key
            // of 41 with a pending end of 30 writes 42.
            if (streamType == -32768 && nextRow >= 0) {
              long pendingEnd = fromView.getPendingEnd();
              if (pendingEnd <= nextRow) {
                pendingEnd = nextRow + 1;
              }
              toView.writeRowNumber(pendingEnd);
            }

            // A stream kind with a sub-stream also copies that sub-stream through the options
            // views of both buffers, unless columns were converted or columnIndex is not positive;
            // that result becomes the return value.
            if (DataStore.hasSubStream(toProps.kind)
            && !columnsConverted && toProps.columnIndex > 0) {
              ((Cursor)fromView.buffer).options.init();
              ((Cursor)toView.buffer).options.init();

              result = copyStreamRows(((StoreOptions)((Cursor)fromView.buffer).options).properties,
              ((StoreOptions)((Cursor)fromView.buffer).options).view,
              ((StoreOptions)((Cursor)toView.buffer).options).properties,
              ((StoreOptions)((Cursor)toView.buffer).options).view,
              conn,
              convert);
            }
          }

          if (streamCopyLog != null) {
            streamCopyLog.close();
          }
        }
      } else {
        StreamView blobStream = toView.buffer;
        do {
          blobStream.copyRow(fromStream, true);
          toView.initWrite(blobStream, false);
        } while (fromStream.next());
      }
    }
    return result;
  }

  /**
   * Creates the target stream and copies a stream into it.
   * @param fromProps properties of the stream being read
   * @param srcConn connection of the stream being read
   * @param toProps properties of the stream being written
   * @param destConn connection of the stream being written
   * @param streamName name of the written stream
   * @param wholeStore true when the whole store is copied
   */
  private final void copyStream(StreamProperties fromProps,
  DataStoreConnection srcConn, StreamProperties toProps,
  DataStoreConnection destConn,
  String streamName, boolean wholeStore) {
    final int streamType = fromProps.kind;
    RowFormat toView;

    // Kinds other than 8192 and -16383 are created through the store manager; those two are opened
    // here as RowFormat streams with their own ids.
    if (streamType != 8192 && streamType != -16383) {
      // After a conversion, a -16377 stream is not copied. If it has no filter class, a
      // TableDataSet is opened and closed on the destination under the new name and sort instead.
      if (rebuilding && streamType == -16377) {
        if (toProps.filterClassName == null) {
          TableDataSet methods = new TableDataSet();
          methods.setStore(destConn);
          methods.setStoreName(streamName);
          methods.setSort(destConn.storeManager.getSort(toProps));
          methods.open();
          methods.close();
        }
        return;
      }
      // A -32760 row creates a schema only when the destination uses schemas; no rows are copied
      // for it.
      if (streamType == -32760) {
        if (destConn.isSchemaUsed()) {
          ((DataStoreConnection) destConn.dataStore).storeManager.createSchema(destConn,
          streamName, toProps);
        }
        return;
      }
      // In a partial copy, names outside /SYS/ get a new object id for -32768 streams when the
      // destination version is at least 720896; on older versions the id is set to -1.
      if (!wholeStore && !streamName.startsWith("/SYS/")) {
        if (destConn.getVersion() >= 720896) {
          if (toProps.kind == -32768) {
            toProps.objectId =
          destConn.storeManager.objectIds.assign(destConn, streamName, toProps);
          }
        } else {
          toProps.objectId = -1L;
        }
      }

      toView =
      ((DataStoreConnection)destConn.dataStore)
      .storeManager.createStream(streamName, toProps, toProps.alias,
      toProps.dataStoreName, toProps.names, toProps.description,
      destConn.storeManager.getSort(toProps),
      toProps.filterClassName,
      toProps.size, toProps.fieldCount, streamType,
      toProps.pageSize, toProps.columns,
      toProps.resolvableState, null, destConn,
      destConn == null ? null : destConn.connState);

      // columnIndex keeps the mode of the options properties; a positive value later makes
      // copyStreamRows copy the sub-stream.
      if (((Cursor)toView.buffer).options != null) {
        toProps.columnIndex
          = ((StoreOptions)((Cursor)toView.buffer).options).properties.mode;
      } else {
        toProps.columnIndex = 0;
      }
    } else {
      toView = new RowFormat();
      if (streamType != -16383) {
        // In this branch the kind is 8192 or -16383, so only index streams get a freshly allocated
        // id; -16383 keeps the mode it already has.
        toProps.mode = destConn.storeManager.allocateStreamId(destConn.storeManager, destConn.connState, true);
      }
      // The record length is set to the stream id, and the row count to the next directory
      // sequence number.
      toProps.recordLength = toProps.mode;
      toProps.name = streamName;
      toProps.rowCount = destConn.storeManager.directory.nextSequence();
      toView.openStream(toProps, destConn.connState);
      // Only index streams are registered in the destination directory under the new name.
      if (streamType != -16383) {
        destConn.storeManager.directory.register(destConn, streamName,
        streamType, "", toProps.mode);
      }
    }

    // The source view is opened with the source connection's state.
    RowFormat fromView = new RowFormat(fromProps, srcConn.connState);

    try {
      if (!copyStreamRows(fromProps, fromView,
      toProps, toView, destConn, false)) {
        // the fast copy failed, so copy the whole stream again row by row
        toView.reset(true);
        copyStreamRows(fromProps, fromView, toProps,
        toView, destConn, true);
      }
    } finally {
      // Both views are disposed even when the copy throws.
      fromView.dispose();
      toView.dispose();
    }
  }

  /**
   * Copies the stream of the current row from one connection to another,
   * possibly under a new name.
   * @param queryText name of the stream in the source store
   * @param srcConn source connection
   * @param toName name of the stream in the target store
   * @param destConn target connection
   * @param flags copy flags
   * @param fileStream true if the stream is not an index
   * @param wholeStore true when the whole store is copied
   */
  private final void copyStreamPair(
  String queryText, DataStoreConnection srcConn,
  String toName, DataStoreConnection destConn,
  int flags, boolean fileStream,
  boolean wholeStore) {
    // Both sets of properties come from the same current row; they are two objects, so the
    // destination copy can be changed without touching the source properties.
    StreamProperties fromProps = readStreamProperties(), prevToProps
    = readStreamProperties();

    int streamType = fromProps.kind;

    // Nothing is copied when both connections share one manager and the name does not change.
    if (fromProps != null &&
    ((srcConn.storeManager != destConn.storeManager) ||
    !toName.equals(fromProps.name))) {
      // Each name is locked (mode 1 for files, 8 for indexes) and closed on its own connection, so
      // no handle stays open during the copy.
      srcConn.lockStream(queryText, null, fileStream ? 1 : 8, 572670016, 0);
      srcConn.closeStream(queryText);
      destConn.lockStream(toName, null, fileStream ? 1 : 8, 572670016, 0);
      destConn.closeStream(toName);

      // An existing destination of kind -32768 or 8192 raises a duplicate error when flag bit 1 is
      // clear, except for /SYS/ names in a whole-store copy, which are deleted and replaced like
      // any stream when bit 1 is set.
      if (destConn.storeManager.directory.exists(toName, streamType)
      && (streamType == -32768 || streamType == 8192)) {
        if ((flags & 1) == 0 &&
        (!wholeStore || !toName.startsWith("/SYS/"))) {
          if (streamType == -32768) {
            DataStoreException.duplicateTable(destConn, toName);
          }
          else {
            DataStoreException.duplicateStream(destConn, toName);
          }
        } else {
          destConn.deleteStream(toName);
        }
      }

      // filterProperties returns null when the properties cannot be loaded, and then the stream is
      // skipped.
      StreamProperties sourceProps =
      filterProperties(fromProps, owner, srcConn.connState);

      if (sourceProps != null) {
        StreamProperties toProps
          = filterProperties(prevToProps, destConn.storeManager,
          destConn.connState);

        // From a store without schemas into one with schemas, the name becomes schema-qualified.
        // In the other direction, the schema prefix is taken from the source name up to its second
        // '/', for example "/SALES/" from "/SALES/ORDERS", and the foreign keys are rebased onto
        // it.
        if (destConn.isSchemaUsed() && !srcConn.isSchemaUsed()) {
          toName = destConn.getSchemaStoreName(toName);
        } else if (!destConn.isSchemaUsed() && srcConn.isSchemaUsed() &&
        !toName.startsWith("/SYS/")) {
          String newSchema = queryText.substring(0, 1 + queryText.indexOf(47, 1));

          toProps.name = toName;
          toProps.referencedForeignKeys =
        rebaseForeignKeys(toProps.referencedForeignKeys, newSchema);
          toProps.referencingForeignKeys =
        rebaseForeignKeys(toProps.referencingForeignKeys, newSchema);
          toProps.referencingNames = null;
          toProps.objectId = -1L;
        }

        copyStream(sourceProps, srcConn, toProps, destConn, toName, wholeStore);
      }
    }
  }

  /**
   * Keeps the foreign keys that refer to tables without a schema or to the
   * given schema, with that schema removed from the referenced table name.
   */
  private final ForeignKeyDescriptor[] rebaseForeignKeys(ForeignKeyDescriptor[]
  fks, String newSchema) {
    int count = 0;
    ForeignKeyDescriptor[] foreignKeys = null;

//--- Count keys
    if (fks != null) {
      for (int n = 0; n < fks.length; n++) {
        String tableRef = fks[n].referencedTableName;

        if (!tableRef.startsWith("/") ||
        tableRef.startsWith(newSchema)) {
          ++count;
        }
      }
    }

//--- Make copy of keys found
    if (count > 0) {
      foreignKeys = new ForeignKeyDescriptor[count];
      int key = -1;

      for (int n = 0; n < fks.length; n++) {
        String tableRef = fks[n].referencedTableName;

        if (!tableRef.startsWith("/") ||
        tableRef.startsWith(newSchema)) {
          if (tableRef.startsWith(newSchema)) {
            tableRef = tableRef.substring(newSchema.length());
          }

          // Each kept descriptor is cloned before its table name is changed.
          foreignKeys[++key] = (ForeignKeyDescriptor) fks[n].clone();
          foreignKeys[key].referencedTableName = tableRef;
        }
      }
    }
    return foreignKeys;
  }

  /**
   * @return the properties to use for the stream, or null if the stream is
   * to be left out.
   */
  private final StreamProperties filterProperties(
  StreamProperties toProps, StoreManager fromNode, ConnectionRegistry registry) {
    final int streamType = toProps.kind;

    // Index and -16383 streams get new properties built from the stored id and counts; any other
    // kind is loaded through fromNode, and a failed load returns null.
    if (streamType == 8192) {
      return IndexFile.createProperties(fromNode, 0,
      toProps.name, toProps.mode, toProps.mode,
      toProps.rowCount, toProps.columnCountHint);
    }
    if (streamType == -16383) {
      return PageStore.createProperties(fromNode, 0,
      toProps.name, toProps.mode, toProps.mode,
      toProps.rowCount, toProps.flags);
    }
    if (!fromNode.loadProperties(toProps, streamType, registry)) {
      return null;
    }
    return toProps;
  }

  /**
   * Copies the selected streams of one store into another, and the users if
   * requested.
   * @param srcConn source connection
   * @param oldPath prefix of the names to copy
   * @param include pattern of the names to copy
   * @param exclude pattern of the names not to copy
   * @param destConn target connection
   * @param newPath prefix that replaces oldPath in the copied names
   * @param flags copy flags
   * @param copyLog receives progress messages if not null
   */
  final void copyStreams(DataStoreConnection srcConn,
  String oldPath, String include, String exclude,
  DataStoreConnection destConn, String newPath,
  int flags, PrintStream copyLog) {

    // Takes the owner lock and then this object's lock, the same order used by drainBatch and
    // run().
    synchronized (owner) {
      synchronized (this) {
        // When both connections share one manager, the copy writes into this same table, so the
        // source row is sought again after each copy.
        boolean identicalStores = srcConn.storeManager == destConn.storeManager;
        // A separate row buffer, because copying a stream overwrites `template`.
        RowVariant[] rowBuffer_17 = newRowTemplate();

        if (oldPath == null) {
          oldPath = "";
        }
        if (newPath == null) {
          newPath = "";
        }

        // An unqualified copy from a store with schemas into one without schemas takes only the
        // default schema.
        if (srcConn.isSchemaUsed() && !destConn.isSchemaUsed() && oldPath.length() == 0) {
          oldPath = "/DEFAULT_SCHEMA/";
        }

        // mappedIntoDefault skips names already under the target prefix when the store and the
        // prefix are the same, so fresh copies are not copied again. sameStores is true only for
        // an unfiltered whole-store copy between stores with the same schema mode; it is passed on
        // as wholeStore.
        boolean mappedIntoDefault =
        identicalStores && oldPath.equals(newPath);
//--- Is the whole store copied?
        boolean sameStores = oldPath.equals(newPath)
        && oldPath.length() == 0
        && srcConn.isSchemaUsed() == destConn.isSchemaUsed()
        && (include == null || include.length() == 0 || include.equals("*"))
        && (exclude == null || exclude.length() == 0);

        destConn.upperUserName();
        destConn.storeManager.directory.prepare(destConn, "");

        // The copy requires both stores to use the same block size.
        if (srcConn.dataStore.getBlockSize() !=
          destConn.dataStore.getBlockSize()) {
          DataStoreException.blockSizeMismatch(srcConn.getFileName(),
          destConn.getFileName());
        }

        // Binds this table to the source connection's log before any rows are read.
        bindContext(srcConn.connState);

        String newPrefix = newPath;
        // When flag bit 2 is clear, matching ignores case: the prefixes, patterns and compared
        // names are uppercased, while the target name keeps its original case.
        if ((flags & 2) == 0) {
          oldPath = oldPath.toUpperCase();
          newPrefix = newPrefix.toUpperCase();
        }

        PatternMatch yesMatch = buildMatcher(include, flags);
        PatternMatch noMatch = buildMatcher(exclude, flags);

        // Same empty check as in copyStreamRows; an empty table, or a copy of a store into itself,
        // returns at once.
        buffer.first();

        long end_15 = getPosition();
        seekRow(0L);

        if (end_15 < 1) {
          if (!buffer.next() || srcConn.dataStore == destConn.dataStore) {
            return;
          }
          seekRow(0L);
        }

        do {
          buffer.getRow(rowBuffer_17);
          String streamName_20 = rowBuffer_17[2].getString();
          String streamName_18 = streamName_20;
          boolean quoted_22;

          // Quotes are stripped for matching and put back around the target name.
          if (streamName_18.charAt(0) == '"') {
            streamName_18 =
            streamName_18.substring(1,
              streamName_18.length() - 1);
            quoted_22 = true;
          } else {
            quoted_22 = false;
          }

          String streamCompareName_19 = streamName_18;

          if ((flags & 2) == 0) {
            streamCompareName_19 = streamCompareName_19.toUpperCase();
          }

          // Only state 1 rows under oldPath that pass the include and exclude patterns are copied;
          // /SYS/USERS rows are left for the user copy below.
          if (rowBuffer_17[0].getShort() == 1
          && streamCompareName_19.startsWith(oldPath)
          && (!mappedIntoDefault || !streamCompareName_19.startsWith(newPrefix))
          && (yesMatch == null || yesMatch.match(streamCompareName_19))
          && (noMatch == null || !noMatch.match(streamCompareName_19))
          && !streamName_18.startsWith("/SYS/USERS")) {
            try {
              // Set for the whole copy and cleared in the finally block; checkDeleteRights allows
              // /SYS/USERS only while it is set.
              destConn.checkedVersion = true;

              boolean fileStream = isFile(rowBuffer_17);
              String toStreamName_24 = streamName_18;
              // The old prefix is replaced by the new one, so "/A/T1" with oldPath "/A/" and
              // newPath "/B/" becomes "/B/T1".
              if (oldPath != null) {
                toStreamName_24 = toStreamName_24.substring(oldPath.length());
              }
              if (newPath != null) {
                toStreamName_24 = newPath.concat(toStreamName_24);
              }

              if (quoted_22) {
                toStreamName_24 = new StringBuffer(String.valueOf('"'))
                  .append(toStreamName_24).append('"').toString();
              }

              if (copyLog != null) {
                copyLog.println(Res.bundle.format(73,
                    streamName_18, toStreamName_24));
              }

              copyStreamPair(streamName_20, srcConn,
              toStreamName_24, destConn, flags, fileStream,
              sameStores);
            } catch (Exception e) {
              // With flag bit 4 clear, any failure stops the whole copy; with it set, the failure
              // is logged and the loop goes on.
              if ((flags & 4) == 0) {
                DataSetException.throwExceptionChain(e);
              }
              if (copyLog != null) {
                e.printStackTrace(copyLog);
                copyLog.println(Res.bundle.format(125,
                    streamName_18));
              }
            } finally {
              destConn.checkedVersion = false;
            }
          }
          // Seeks again to the saved row on all five key columns, so buffer.next() goes on from
          // the row just handled.
          if (identicalStores) {
            // re-read the current row of the source
            setRow(5, rowBuffer_17[0].getShort(), rowBuffer_17[1].getLong(),
              rowBuffer_17[2].getString(), rowBuffer_17[3].getShort(),
              rowBuffer_17[4].getInt(), null);
            seekStatus(buffer);
          }
        } while (buffer.next());

        // Closes the destination's logs once all rows are done.
        releaseConnection(destConn);

        // Moving into schemas schedules a rebuild of the method table. Moving out of schemas into
        // a store of version 655360 copies /SYS/METHODS explicitly and rebuilds it.
        if (destConn.isSchemaUsed() && !srcConn.isSchemaUsed()) {
          destConn.storeManager.methodTable.scheduleRebuild(destConn, srcConn.getVersion());
        } else if (!destConn.isSchemaUsed() && srcConn.isSchemaUsed() &&
        destConn.getVersion() == 655360 &&
        srcConn.streamExists("/SYS/METHODS", -32768)) {
          try {
            destConn.checkedVersion = true;
            copyStreamPair("/SYS/METHODS", srcConn,
            "/SYS/METHODS", destConn, flags, true,
            false);
            destConn.storeManager.methodTable.rebuild(destConn, srcConn.getVersion());
          } finally {
            destConn.checkedVersion = false;
          }
        }

//--- Now copy the users (if requested)
        if ((flags & 8) != 0) {
          // Users are copied only when flag bit 8 is set.
          srcConn.copyUsers(destConn, destConn.password,
          false, sameStores);
        }
      } // local lock
    } // owner lock
  }

  private PatternMatch buildMatcher(String compareTo, int flags) {
    PatternMatch matchObj;
    // A null or empty pattern returns null, which callers treat as no filter; validate returns the
    // position of a pattern error or -1.
    if (compareTo != null && compareTo.length() >= 1) {
      if ((flags & 2) == 0) {
        compareTo = compareTo.toUpperCase();
      }
      matchObj = new PatternMatch();
      matchObj.setPattern(compareTo);

      int pos = matchObj.validate();

      if (pos > -1) {
        DataStoreException.badPattern(compareTo, pos);
      }
    } else {
      matchObj = null;
    }
    return matchObj;
  }

  /**
   * Tells if a row of the given stream type belongs to a stream of the
   * given type.
   */
  private final boolean matchesType(int streamType, int matchType) {
    // Types -16377 and -16379 never match. When the match type is -32768, any type with bits
    // outside 0x7fff matches; for example, -16382 as an int has those high bits set. Other types,
    // such as 8192, must be equal.
    if (streamType != -16377 && streamType != -16379) {
      if (matchType == -32768 && (streamType & ~0x7fff) != 0) {
        return true;
      }
      return streamType == matchType;
    }
    return false;
  }

  /**
   * Rewrites the current row with state 1 and a cleared time.
   */
  private final void markRowState(int newState) {
    // The row is rewritten from a copy of `template` through writeRowAndRefresh, which removes the
    // row it was read from.
    copy(template, scratch);

    scratch[0].setShort((short) 1);
    scratch[1].setLong(0L);
    writeRowAndRefresh(template, scratch);
  }

  /**
   * Brings back the rows of a deleted stream with the given version, unless a
   * live stream of that name exists.
   */
  final synchronized boolean undeleteStream(
  DataStoreConnection conn, String streamName, int version) {
    int rowsMarked = 0;
    short realRowType = 0;
    // Needs read rights, then locks the name both as a file and as an index stream.
    checkReadRights(conn, streamName);
    touchStream(conn, streamName, true, 0);
    touchStream(conn, streamName, false, 0);

    // A live row with this name already present makes the restore fail with nameInUse.
    setRowDefault(3, 1, 0L, streamName, 0);

    if ((seekStatus(buffer) & 0x300) == 768) {
      DataStoreException.nameInUse(streamName);
    }

    if (streamName != null) {
      ensureScratch();
      long stateId_22 = 0L;
      // Keys on the state column only, so the seek lands on the first row with state 4, and rows
      // are then tested for name and version.
      setRowDefault(1, 4, 0L, streamName, 0);

      int rowType = seekStatus(buffer);

      while (true) {
        buffer.getRow(((Cursor)buffer).row);
        touchStream(conn, streamName,
        isFile(((Cursor)buffer).row),
        ((Cursor)buffer).row[4].getInt());

        // A deleted row with another name or version moves the scan on; once the status no longer
        // shows 768, nothing matched and the loop ends.
        if ((rowType & 0x300) == 768) {
          if (template[4].getInt() != version ||
            !MatrixData.identifierEquals(template[2].getString(), streamName)) {
            rowType = nextCounter2();
            continue;
          }
          realRowType = template[3].getShort();
          stateId_22 = template[1].getLong();
          markRowState(realRowType);
          ++rowsMarked;
        }

        // Restoring a table also restores its companion rows. deleteStreamAll stamps the table row
        // -T and the companions -(T-1), which is the table's stored time plus 1; for example, with
        // T=1000 the table row holds -1000 and the companions -999.
        if (rowsMarked > 0 && realRowType == -32768) {
          // bring back the rows that belong to the same stream
          boolean firstSeek = true;
          long nextId = stateId_22 + 1L;
          while (true) {
            int rowType_23;

            if (firstSeek) {
              setRowDefault(1, 4, 0L, streamName, 0);
              rowType_23 = seekStatus(buffer);
              firstSeek = false;
            } else {
              rowType_23 = nextCounter2();
            }

            buffer.getRow(((Cursor)buffer).row);

            if ((rowType_23 & 0x300) != 768) {
              break;
            }

            if (MatrixData.identifierEquals(template[2].getString(), streamName)
                && template[1].getLong() == nextId
                && matchesType(template[3].getShort(), realRowType)) {
              markRowState(realRowType);
              ++rowsMarked;
              // Each restored row leaves the set of state 4 rows, so the search starts again from
              // the first one.
              firstSeek = true; // rows may not be contiguous
            }
          }
        }
        break;
      }
    }

    // A restored row closes the connection's logs and invalidates the store.
    if (rowsMarked > 0) {
      releaseConnection(conn);
      refreshStore();

      return true;
    }

    return false;
  }

  private final void bindContext(ConnectionRegistry connRegistry) {
    // Only a writable store without a delegate is rebound; the connection's txLog is shared with
    // this table's registry and with its options view.
    if (!owner.readOnly &&
    connRegistry != null && owner.delegate == null) {
      TxLog txLog = connRegistry.txLog;

      ((StreamBase) this).registry.txLog = txLog;

      ((StoreOptions)((Cursor)buffer).options).registry = ((StreamBase) this).registry;
      ((Cursor)buffer).options.init();
      ((StreamBase)((StoreOptions)((Cursor)buffer).options).view).registry
      = ((StreamBase) this).registry;
    }
  }

  final synchronized void setContext(ConnectionRegistry connRegistry) {
    if (!owner.readOnly) {
      ((StreamBase) this).registry = connRegistry;
    }
  }

  private final void touchStream(DataStoreConnection conn,
  String streamName, boolean isFile, int timeSlot) {
    // Without a connection state nothing is locked or rebound.
    if (conn != null && conn.connState != null) {
        conn.lockStream(streamName, null,
        isFile ? 1 : 8,
        572670016, timeSlot);
        bindContext(conn.connState);
    }
  }

  /**
   * Invalidates the store when this cleaner belongs to its primary manager.
   */
  private final void refreshStore() {
    if (owner.store.primary == owner) {
      owner.invalidate();
    }
  }

  private final void writeRow(long saveMode, RowVariant[] row_populated,
    int accum) {
    // Set around the locate, so deletion code skips work while the table is positioned for a
    // write.
    writing = true;

    buffer.locate(saveMode, row_populated, accum);

    writing = false;
  }

  /**
   * Removes up to 256 streams whose rows have the given state. Without a late
   * call and with a free-streams connection the work is left to the deleter
   * thread instead.
   * @return true if a row was handled
   */
  private final boolean drainPending(DataStoreConnection conn,
  int targetState, boolean late, long dontTouchPast) {
    int rowsPruned = 0;
    boolean stop = false;

    LogManager logManager = owner.store.logManager;
    if (logManager != null) {
      LogWriter writer = logManager.writer;
      // While a log writer is in a mode other than 0 or 65, deletion stops and `active` is
      // cleared.
      if (writer.mode != 0 && writer.mode != 65) {
        active = false;
        return false;
      }
    }

    // An early call with a free connection only counts the request and starts at most one Deleter
    // thread; the rows are removed there.
    if (connection != null && !late) {
      pendingCount2++;
      if (!deleterRunning && !closing) {
        deleterRunning = true;
        new Thread(this, "Deleter").start();
      }
      return false;
    }

    while (rowsPruned < 256 && !stop && active) {
      // Keys on the state column only, so the seek finds the first row in targetState.
      setRowDefault(1, targetState, 0L, "", 0);

      if ((seekStatus(buffer) & 0x300) == 768) {
        ResetTarget target_write = null;
        buffer.getRow(((Cursor)buffer).row);

        // With a registry and a free connection, the stream is locked conditionally; a null result
        // stops the loop and leaves the row for a later pass.
        if (((StreamBase) this).registry != null && connection != null) {
          String fileOid_27 = template[2].getString();
          target_write = new ResetTarget(fileOid_27,
           isFile(template) ? 1 : 8);
          target_write.streamId = template[4].getInt();
          target_write.conditional = true;

          if (conn.dataStore.lockTable.acquire(conn, target_write, 572670016) == null) {
            active = false;
            target_write.released = true;
            break;
          }
        }

        short streamType = template[3].getShort();
        ++rowsPruned;

        // Index streams are opened through IndexFile; other kinds are loaded, and a failed load
        // stops deletion.
        StreamProperties fileProps = readStreamProperties();
        RowFormat stream;
        if (streamType == 8192) {
          StreamProperties props_29 = IndexFile.createProperties(owner, 0,
          template[2].getString(),
          fileProps.mode, fileProps.mode,
          fileProps.rowCount, fileProps.columnCountHint);
          StoreOptions index_30 = new IndexFile(props_29, ((StreamBase) this).registry);
          index_30.init();
          stream = index_30.view;
        } else {
          owner.loadProperties(fileProps, streamType, ((StreamBase) this).registry);

          if (fileProps.failure == null) {
            stream = new RowFormat(fileProps, ((StreamBase) this).registry);
          } else {
            active = false;
            stream = null;
          }
        }

        try {
          if (active) {
            int streamId = stream.id;

            // The long at offset 1 of the stream's page is compared with the cut-off, and a value
            // at or past it stops deletion.
            if (dontTouchPast != 0) {
              stream.pageState.seekPage(stream.id);
              if (Packer.unpackLong64(stream.pageState.pageData, 1)
                 >= dontTouchPast) {
                active = false; // stream is newer than the oldest manager
              }
            }
          }

          if (active) {
            if (snapshot == null) {
              snapshot = newRowTemplate();
            }

            // save the row, the template is reused while the stream is removed
            copy(template, snapshot);

            // The stream is removed only when it allows deletion and the table is neither busy nor
            // being written; otherwise the loop stops and `active` keeps its value.
            if (stream.canDelete() && !isBusy() && !writing) {
              // Locates the saved row again on its five key columns, so deleteCurrentRow removes
              // that row.
              writeRow(snapshot[4].getInt(), snapshot, 5);
              releaseConnection(conn);
              deleteCurrentRow();
              stream.drop();
              releaseConnection(conn);

              // The per-stream lock is released only when the free connection is in use.
              if (connection != null) {
                conn.dataStore.lockTable.release(conn,
                  ((LockTarget)target_write).name,
                  target_write.lockMode,
                  target_write.streamId);
              }
            } else {
              stop = true;
            }
          }
        } catch (Throwable t_33) {
          DataSetException.throwExceptionChain(t_33);
        } finally {
          if (connection != null) {
            // Ends the session operation on the free connection even when the removal throws.
            conn.session.endOperation();
          }

          if (stream != null) {
            stream.dispose();
          }
        }
        // The next pass seeks the first row in targetState again.
        continue;
      }
      // No row in targetState is left, so clearing `active` ends this loop and any further
      // batches.
      active = false;
    } // while

    return rowsPruned > 0;
  }

  private final synchronized boolean processPending(
  DataStoreConnection conn, boolean late, long dontTouchPast)
  throws DataSetException {
    // Runs only when deletion is active and the table is neither busy nor being written, and not
    // if this method is already running.
    if (active && !isBusy() && !writing && !busy2) {
      busy2 = true;

      try {
        // For the primary store with a log, the free connection is opened and used whenever the
        // caller passes none.
        if (owner.store.primary == owner && owner.store.log != null) {
          openFreeConnection();

          if (conn == null) {
            conn = connection;
          }

          bindContext(conn.connState);
        }

        // Targets rows in state 4, which writeTombstone writes.
        return drainPending(conn, 4, late, dontTouchPast);
      } finally {
        busy2 = false;
      }
    }

    return false;
  }

  /**
   * Removes pending deleted streams if the store is open.
   */
  final void flushIfPending() {
    if (active && owner != null && owner.store != null &&
    ((DataStoreConnection)owner.store).open) {
      synchronized (owner) {
        // late=false, so with a free connection this only schedules the Deleter thread.
        processPending(null, false, 0L);
      }
    }
  }

  /**
   * Removes pending deleted streams in batches of 256 rows.
   * @return true if more work may be left
   */
  final boolean drainBatch(DataStoreConnection conn, int deleteSlop) {
    active = true;

    // One batch per 256 rows of slop, at least one; for example, 1000 gives 3 batches and 100
    // gives 1.
    int maxChecks = deleteSlop / 256;

    if (maxChecks <= 0) {
      maxChecks = 1;
    }

    long dontTouchPast = currentStamp();

    // Uses the free connection as its monitor, like run(), and locks the store directory before
    // taking the owner and local locks.
    synchronized (connection)
    {
      ResetTarget dataStoreTarget = new ResetTarget(owner.directory);
      conn.dataStore.lockTable.acquire(conn, dataStoreTarget, 572670016);
      synchronized (owner) {
        synchronized (this) {
          for (; maxChecks > 0 && active; maxChecks--) {
            processPending(conn, true, dontTouchPast);
          }
        }
      }
    }

    // True when the last batch did not clear `active`, so more deleted rows may remain.
    return active;
  }

  final synchronized void closeConnection() {
    if (connection != null) {
      connection.close();
    }
    // Cleared even when the connection was already null, so openFreeConnection builds a new one
    // next time.
    connection = null;
  }

  final synchronized void openFreeConnection() {
    if (connection == null) {
      connection = new DataStoreConnection();
      // Uses a system user name, the owning store's file and credentials, and a 2000 ms lock wait.
      connection.setUserName("sys.FreeStreams");
      connection.setFileName(owner.store.getFileName());
      connection.setCredentials(owner.store.getCredentials());
      connection.setLockWaitTime(2000L);
      connection.connectionType = 2;

      connection.open();
    }
  }

  /**
   * Builds the stream properties of the current row.
   */
  private final StreamProperties readStreamProperties() {
    long columnCount = 0;

    StreamProperties streamProperties = new StreamProperties();

    // The row is read into `template` (see bindRows), so the fields below come from it.
    buffer.getRow(((Cursor)buffer).row);
    streamProperties.name = template[2].getString();
    streamProperties.kind = template[3].getShort();

    // For index streams, column 8 is a count; for other kinds, columns 8 and 9 hold sizes that are
    // divided by blockUnit, for example 40960 / 4096 = 10.
    if (streamProperties.kind == 8192) {
      streamProperties.columnCountHint =
      (int)template[8].getLong();
    } else {
      columnCount = template[8].getLong();
      streamProperties.flags
        = (int)(columnCount / owner.blockUnit());
      columnCount = template[9].getLong();
      streamProperties.lengthLimit
        = (int)(columnCount / owner.blockUnit());
    }
    streamProperties.mode = template[4].getInt();
    streamProperties.text = template[5].getString();

    return streamProperties;
  }

  /**
   * Finds the named stream of the given type, with the properties of the
   * following rows chained to it.
   */
  synchronized StreamProperties findStreamProperties(
  ConnectionRegistry registry, String queryText, int version) {
    StreamProperties fromProps = lookupProperties(registry, queryText, version);
    StreamProperties current = fromProps;

    if (current != null) {
      // Each following row whose status shows 768 is chained on as parentProperties, which builds
      // a list in table order.
      while ((nextCounter2() & 0x300) == 768) {
        current.parentProperties = readStreamProperties();
        current = current.parentProperties;
      }
    }

    return fromProps;
  }

  final synchronized StreamProperties readRowProperties(
  ConnectionRegistry registry, ReadRow row) {
    bindContext(registry);
    // Keys on all five columns; only an exact status of 513 counts as found.
    fillRow(5, row);

    if (seekStatus(buffer) == 513) {
      return readStreamProperties();
    }
    return null;
  }

  private final void fillRow(int openType, ReadRow row) {
    setRow(openType, row.getShort("State"),
      row.getLong("DelTime"), row.getString("StoreName"),
      row.getShort("Type"), row.getInt("Id"), null);
  }

  /**
   * Finds the live stream with the given name and type.
   */
  synchronized StreamProperties lookupProperties(
  ConnectionRegistry registry, String queryText, int version) {
    bindContext(registry);

    // Keys on state, time, name and type, so only a live row of this name and type is found.
    setRowDefault(4, 1, 0L, queryText, version);

    if ((seekStatus(buffer) & 0x300) == 768) {
      return readStreamProperties();
    }

    return null;
  }

  /**
   * Finds the first live stream with the given name.
   */
  synchronized StreamProperties lookupStream(
  ConnectionRegistry registry, String queryText) {
    bindContext(registry);
    // Keys on state, time and name, so the first live row of the name is found, whatever its type.
    setRowDefault(3, 1, 0L, queryText, 0);

    if ((seekStatus(buffer) & 0x300) == 768) {
      return readStreamProperties();
    }
    return null;
  }

  /**
   * Tells if the live stream with the given name, type and id exists.
   */
  final synchronized boolean hasStreamRange(
  String startsWith, int version, int mapOp) {
    // Keys on all five columns with the name, type and id given.
    setRow(5, 1, 0L, startsWith, version, mapOp, "");

    return seekStatus(buffer) == 513;
  }

  /**
   * Finds the first live row of the named stream whose type is -32768 or
   * -32760.
   */
  final synchronized RowVariant[] findStreamRow(String streamName) {
    setRowDefault(3, 1, 0L, streamName, 0);

    boolean hasMore = (seekStatus(buffer) & 0x300) == 768;
    if (!hasMore) {
      return null;
    }

    buffer.getRow(((Cursor)buffer).row);

    // Skips the following rows of the name until the type is -32768 or -32760. The returned array
    // is the cursor's row, which later lookups overwrite.
    for (short streamType_38 = ((Cursor)buffer).row[3].getShort();
    hasMore && streamType_38 != -32768 && streamType_38 != -32760;
    streamType_38 = ((Cursor)buffer).row[3].getShort()) {
      hasMore = (nextCounter2() & 0x300) == 768;
      buffer.getRow(((Cursor)buffer).row);
    }
    return hasMore ? ((Cursor)buffer).row : null;
  }

  /**
   * Does the named and typed stream exist in the store.
   */
  final synchronized boolean hasStreamOfType(
  String streamName, int streamType) {
    setRowDefault(4, 1, 0L, streamName, streamType);

    return (seekStatus(buffer) & 0x300) == 768;
  }

  /**
   * @return the properties of the live stream with the given name, type and
   * id, or null if there is none
   */
  synchronized StreamProperties getStreamProperties(
  ConnectionRegistry registry, String streamName,
  int streamType, int version) {
    bindContext(registry);
    setRow(5, 1, 0L, streamName, streamType, version, null);

    if (seekStatus(buffer) == 513) {
      return readStreamProperties();
    }
    return null;
  }

  private final void releaseConnection(DataStoreConnection conn) {
    if (conn != null) {
      // Closes the connection's logs; a null connection is ignored.
      conn.closeLogs();
    }
  }

  /**
   * Stores a hint string in the row of a stream.
   */
  synchronized void updateStreamRow(DataStoreConnection conn,
  String streamName, int trailingVersion,
  String hint, int version) {
    ensureScratch();

    // An id of 0 matches on name and type only; any other id is added to the key.
    if (version == 0) {
      setRowDefault(4, 1, 0L, streamName, trailingVersion);
    } else {
      setRow(5, 1, 0L, streamName, trailingVersion,
        version, null);
    }

    int rowType_42 = seekStatus(buffer);
    // Accepts either an exact match or a status that shows 768.
    if (rowType_42 == 513 || (rowType_42 & 0x300) == 768) {
      buffer.getRow(((Cursor)buffer).row);
      touchStream(conn, streamName, isFile(template), 0);

      copy(template, scratch);

      scratch[5].setString(hint);
      writeRowAndRefresh(template, scratch);
      releaseConnection(conn);
      refreshStore();
    }
  }

  /**
   * Rewrites the row as deleted (state 4) with the negated time stamp.
   */
  private void writeTombstone(DataStoreConnection conn, RowVariant[] populated,
  long markup) {
    notifyRow(conn, populated, true);
    ensureScratch();
    copy(populated, scratch);
    // The negated stamp marks the row as deleted; for example, a stamp of 1000 is stored as -1000.
    scratch[1].setLong(-markup);
    scratch[0].setShort((short) 4);

    writeRowAndRefresh(populated, scratch);

    // A new deleted row lets the next processPending call run.
    active = true;
  }

  private final void notifyRow(DataStoreConnection conn, RowVariant[] populated, boolean syncCall) {
    if (conn != null && conn.connState != null) {
      String streamName = populated[2].getString();
      boolean isFile = isFile(populated);
      int trailingVersion = populated[4].getInt();

      // Only the synchronous path takes the lock before releasing it.
      if (syncCall) {
        touchStream(conn, streamName, isFile, trailingVersion);
      }
      conn.dataStore.lockTable.release(conn, streamName,
          isFile ? 1 : 8,
          trailingVersion);
    }
  }

  /**
   * Returns the current time, or the last returned value plus 2 if the clock
   * has not moved on.
   */
  private final long nextTimestamp() {
    long currTime = System.currentTimeMillis();
    // Each value is at least two above the previous one; for example, with lastTime 1000 a clock
    // of 1000 or 1001 gives 1002, and a clock of 1005 gives 1005. So the T-1 that deleteStreamAll
    // writes never equals an earlier stamp.
    if ((currTime - 1) > lastTime) {
      lastTime = currTime;
    }
    else {
      lastTime += (long) 2;
    }
    return lastTime;
  }

  /**
   * Marks the stream with the given name, type and id as deleted.
   */
  final synchronized boolean mark(DataStoreConnection conn,
  String treeId, int type, int version) {
    checkDeleteRights(conn, treeId);
    // Takes and drops the stream lock before the row is looked up.
    markStream(conn, treeId, type, version, false);

    // Exact key: a live row with this name, type and id.
    setRow(5, 1, 0L, treeId, type, version, null);

    if (seekStatus(buffer) == 513) {
      buffer.getRow(((Cursor)buffer).row);

      writeTombstone(conn, template, nextTimestamp());
      refreshStore();
      releaseConnection(conn);
      return true;
    }

    return false;
  }

  private boolean deleteWithTime(DataStoreConnection conn,
  String treeId, int type, long timeStamp) {
    // Matches the first live row of this name and type on four key columns.
    setRowDefault(4, 1, 0L, treeId, type);

    if ((seekStatus(buffer) & 0x300) == 768) {
      buffer.getRow(((Cursor)buffer).row);
      writeTombstone(conn, template, timeStamp);
      return true;
    }
    return false;
  }

  /**
   * Marks every kind of stream with the given name as deleted.
   */
  synchronized void deleteStreamAll(DataStoreConnection conn,
  String treeId, boolean updMap) {
    checkDeleteRights(conn, treeId);
    long nextTimestamp = nextTimestamp();
    // An index of this name is tombstoned first. Without one, the table and its companion rows are
    // tombstoned. Failing both, a -32760 row is tombstoned. All of them share one stamp.
    markStream(conn, treeId, 8192, 0, updMap);

    boolean indexDeletionResult
          = deleteWithTime(conn, treeId, 8192, nextTimestamp);
    if (!indexDeletionResult) {

      markStream(conn, treeId, -32768, 0, updMap);

      indexDeletionResult
        = deleteWithTime(conn, treeId, -32768, nextTimestamp);

      if (indexDeletionResult) {
        // Companion rows get the stamp minus one, which undeleteStream uses to find them again.
        nextTimestamp -= 1L;
        deleteWithTime(conn, treeId, -16382, nextTimestamp);
        deleteWithTime(conn, treeId, -16380, nextTimestamp);
        deleteWithTime(conn, treeId, -16381, nextTimestamp);
        // Each call tombstones one row, so these types are repeated until no live row of the type
        // is left.
        while (deleteWithTime(conn, treeId, -16377, nextTimestamp)) {}
        while (deleteWithTime(conn, treeId, -16379, nextTimestamp)) {}
        deleteWithTime(conn, treeId, -16378, nextTimestamp);
      }
    }
    if (!indexDeletionResult) {

      markStream(conn, treeId, -32760, 0, updMap);
      indexDeletionResult
        = deleteWithTime(conn, treeId, -32760, nextTimestamp);
    }

    // The store is invalidated only if some row was tombstoned.
    if (indexDeletionResult) {
      refreshStore();
    }

    releaseConnection(conn);
  }

  synchronized void releaseView(RowFormat b) {
    bindContext(((StreamBase) b).registry);

    // Removes the exact row of this view outright rather than tombstoning it.
    setRow(5, 1, 0L, ((StreamBase) b).streamName, b.streamType, b.id,
      null);

    deleteCurrentRow();
  }

  /**
   * Marks the row of the given view of a stream as deleted.
   */
  final synchronized void renameView(
  DataStoreConnection conn, String streamName, RowFormat view) {
    checkDeleteRights(conn, streamName);

    // Keys on the view's current version, but the lock and the tombstone use view.id.
    setRow(5, 1, 0L, streamName, view.streamType,
      view.currentVersion(), "");

    markStream(conn, streamName, -32768, view.id, false);

    if (seekStatus(buffer) == 513) {
      buffer.getRow(((Cursor)buffer).row);
      touchStream(conn, streamName, isFile(template), view.id);
      writeTombstone(conn, template, nextTimestamp());
      releaseConnection(conn);
    }
  }

  private final void checkCreateRights(
  DataStoreConnection conn, String reference) {
    owner.checkAccess(conn, reference);
    // Either bit of 0x42 in the rights is enough to create.
    if ((conn.getRights() & 0x42) == 0) {
      DataStoreException.noCreateRights(conn, reference);
    }
  }

  private final void checkDeleteRights(
  DataStoreConnection conn, String reference) {
    owner.checkAccess(conn, reference);
    // /SYS/USERS can be deleted only while checkedVersion is set, as during copyStreams.
    if (reference.equals("/SYS/USERS") && !conn.checkedVersion) {
      DataStoreException.noDeleteRights(conn, reference);
    }
    if (conn != null && (conn.getRights() & 0x22) == 0) {
      DataStoreException.noDeleteRights(conn, reference);
    }
  }

  final void checkReadRights(
  DataStoreConnection conn, String reference) {
    owner.checkAccess(conn, reference);

    if (conn != null) {
      int accessrights = conn.getRights();
      // /SYS/USERS needs rights bit 2; any other name needs one of the bits of 0x12.
      if ((accessrights & 2) != 2 && reference.equals("/SYS/USERS")) {
        DataStoreException.noReadRights(conn, "/SYS/USERS");
      }
      if ((accessrights & 0x12) == 0) {
        DataStoreException.noReadRights(conn, reference);
      }
    }
  }

  /**
   * Takes and releases a lock on the named stream so that its users let go
   * of it.
   */
  private final void markStream(DataStoreConnection conn,
  String streamName, int deleteMode, int type, boolean updatePersist) {
    TableBase mgr;

    if (conn != null && (mgr = conn.dataStore.lockTable) != null) {
      // Index streams are locked in mode 8 and others in mode 1; for other kinds the connection's
      // view is also marked dirty.
      ResetTarget target_49 = new ResetTarget(streamName,
        deleteMode == 8192 ? 8 : 1);

      if (deleteMode != 8192) {
        conn.view.dirty = true;
      }

      // The lock is taken and released right away, with the mode chosen by updatePersist.
      mgr.acquire(conn, target_49, updatePersist ? 570572867 : 572670016);

      mgr.release(conn, ((LockTarget) target_49).name,
      target_49.lockMode, target_49.streamId);

      target_49.released = true;
    }
  }

  private static final boolean isFile(RowVariant[] populated)
  {
    // Any type other than 8192 counts as a file stream.
    return populated[3].getShort() != 8192;
  }

  /**
   * Replaces the row found by the first five columns of oldRow with newRow.
   */
  private void writeRowAndRefresh(RowVariant[] oldRow, RowVariant[] newRow) {
    // Key columns such as state, time and name change, so the row is replaced by locating the old
    // row on five columns, deleting it, and inserting the new one with every column.
    long key = template[4].getInt();
    writeRow(key, oldRow, 5);
    trace(System.out, 15, 1);
    deleteCurrentRow();
    writeRow(key, newRow, newRow.length);
    initWrite(buffer, false);
    // The registry's log is flushed after each replacement when a registry is bound.
    if (((StreamBase) this).registry != null) {
      ((StreamBase) this).registry.txLog.flush();
    }
  }

  private final short renameCurrentRow(DataStoreConnection conn,
  String fromName, String toName, boolean touch) {
    buffer.getRow(((Cursor)buffer).row);
    short type = ((Cursor)buffer).row[3].getShort();
    int version = ((Cursor)buffer).row[4].getInt();
    // Both names are locked as a pair, so neither can be opened during the rename.
    if (touch) {
      boolean isFile = type != 8192;
      touchStream(conn, fromName, isFile, version);
      touchStream(conn, toName, isFile, version);
    }
    copy(((Cursor)buffer).row, scratch);
    // Releases the lock held under the old name before the name in scratch is changed.
    notifyRow(conn, scratch, false);
    scratch[2].setString(toName);
    writeRowAndRefresh(((Cursor)buffer).row, scratch);
    return type;
  }

  /**
   * Renames the live stream with the given name, type and id.
   */
  final synchronized boolean renameVersion(DataStoreConnection conn,
  String fromName, int type, int version, String toName) {
    if (fromName != null) {
      checkCreateRights(conn, fromName);
      checkCreateRights(conn, toName);
      ensureScratch();
      setRow(5, 1, 0L, fromName, type, version, null);
      // Both 0x201 bits must be set for the row to count as found.
      if ((seekStatus(buffer) & 0x201) == 513) {
        renameCurrentRow(conn, fromName, toName, true);
        refreshStore();
        releaseConnection(conn);
        return true;
      }
    }
    return false;
  }

  private final short renameFirst(DataStoreConnection conn,
  String fromName, String toName, boolean touch) {
    if (fromName != null) {
      ensureScratch();
      setRowDefault(3, 1, 0L, fromName, 0);
      // Returns the type of the renamed row, or 0 when no live row of the name remains.
      if ((seekStatus(buffer) & 0x300) == 768) {
        return renameCurrentRow(conn, fromName, toName, touch);
      }
    }
    return 0;
  }

  /**
   * Renames all live rows of a stream.
   */
  final synchronized void renameStream(DataStoreConnection conn,
  String fromName, String toName) {
    checkCreateRights(conn, fromName);
    checkCreateRights(conn, toName);
    // Names equal under identifierEquals are left as they are.
    if (!MatrixData.identifierEquals(fromName, toName)) {
      short type = renameFirst(conn, fromName, toName, true);
      // A table has companion rows under the same name, so renaming goes on until none is left.
      if (type == -32768) {
        while (renameFirst(conn, fromName, toName, true) != 0) {}
      }
      if (type != 0) {
        refreshStore();
      }
    }
    releaseConnection(conn);
  }

  /**
   * Writes the time and size columns of the current row in place.
   */
  private final boolean writeSizes(ConnectionRegistry registry, long size,
  long indexSize, long time, boolean hasIndex) {
    boolean written = false;
    bindContext(registry);
    // Seeks the current row again; the size columns are written only when it is still found
    // exactly.
    seekCurrent();
    if (seekStatus(buffer) == 513) {
      // Tracks the column offsets of the current row between beginUpdate and endUpdate, which runs
      // even when nothing is found.
      beginUpdate();
      buffer.getRowOffsets();
      PooledEntry timeCodec = buffer.columnCodec(7);
      int offset = ((RowBuffer)((Cursor)buffer).layout).rowOffset;
      if (registry != null) {
        // Logs the update and a 24-byte image before the writes, and the same image again after
        // them, so the in-place change can be undone or replayed.
        registry.txLog.logUpdate(((Cursor)buffer).rowBytes, 0, ((Cursor)buffer).recordLength,
          pageState.blockNumber, offset, timeCodec.offset, 24);
        registry.txLog.logImage(pageState.pageData, offset, 24);
      }
      Variant timeValue = template[7];
      timeValue.setLong(time);
      // Time and sizes are written into the row in place, without the delete and insert that
      // writeRowAndRefresh performs.
      buffer.writeColumn(timeCodec, timeValue);
      PooledEntry sizeCodec = buffer.columnCodec(8);
      Variant sizeValue = template[8];
      sizeValue.setLong(size);
      buffer.writeColumn(sizeCodec, sizeValue);
      if (hasIndex) {
        PooledEntry indexCodec = buffer.columnCodec(9);
        Variant indexValue = template[9];
        indexValue.setLong(indexSize);
        buffer.writeColumn(indexCodec, indexValue);
      }
      if (registry != null) {
        registry.txLog.logImage(pageState.pageData, offset, 24);
      }
      written = true;
    }
    endUpdate();
    if (registry != null) {
      registry.txLog.flush();
    }
    return written;
  }

  final synchronized boolean storeSizes(ConnectionRegistry registry, RowFormat view) {
    if (((StreamBase) view).streamName != null) {
      long now = System.currentTimeMillis();
      setRow(5, 1, 0L, ((StreamBase) view).streamName, view.streamType, view.id, "");
      boolean hasIndex;
      long indexSize;
      long size;
      if (view.streamType == 8192) {
        hasIndex = false;
        indexSize = 0L;
        // For index streams the entry count is stored instead of a byte size, and no index size is
        // written.
        size = view.entryCount;
      } else {
        StoreOptions options = ((Cursor)view.buffer).options;
        if (options == null) {
          hasIndex = false;
          indexSize = 0L;
        } else {
          hasIndex = true;
          // Sizes are stored in bytes; for example, 10 blocks with a block unit of 4096 give
          // 40960, which loadSizes divides back to 10.
          indexSize = (long) options.pageCount() * owner.blockUnit();
        }
        size = (long) ((BlockStreamBase) view).blockCount * owner.blockUnit();
      }
      return writeSizes(registry, size, indexSize, now, hasIndex);
    }
    return false;
  }

  final synchronized void loadIndexSize(ConnectionRegistry registry, IndexFile index) {
    bindContext(registry);
    RowFormat view = index.view;
    if (((StreamBase) view).streamName != null) {
      setRow(5, 1, 0L, ((StreamBase) index.view).streamName, view.streamType, view.id, "");
      if (seekStatus(buffer) == 513) {
        buffer.getRowOffsets();
        buffer.readColumn(8, template[8]);
        // Column 8 of an index row holds its key count, as storeSizes writes it.
        index.keyCount = (int) template[8].getLong();
      }
    }
  }

  final synchronized void loadSizes(ConnectionRegistry registry, RowFormat view) {
    bindContext(registry);
    if (((StreamBase) view).streamName != null) {
      setRow(5, 1, 0L, ((StreamBase) view).streamName, view.streamType, view.id, "");
      if (seekStatus(buffer) == 513) {
        buffer.getRowOffsets();
        // Column 8 is turned back into a block count, and column 9 into a page count when the
        // stream has options.
        buffer.readColumn(8, template[8]);
        ((BlockStreamBase) view).blockCount = (int) (template[8].getLong() / owner.blockUnit());
        StoreOptions options = ((Cursor)view.buffer).options;
        if (options != null) {
          buffer.readColumn(9, template[9]);
          options.setPageCount((int) (template[9].getLong() / owner.blockUnit()));
        }
      }
    }
  }

  private final void ensureScratch() {
    if (scratch == null) {
      scratch = newRowTemplate();
    }
  }

  private final void copy(RowVariant[] from, RowVariant[] to) {
    // Copies values into the existing objects; `to` must be at least as long as `from`.
    for (int i = 0; i < from.length; i++) {
      to[i].setVariant(from[i]);
    }
  }

  final synchronized void verify(ConnectionRegistry registry, PrintStream stream, int options, int level) {
    // The table is disposed before verification and rebuilt afterwards.
    dispose();
    StreamVerifier.verify(this, createStoreProperties(owner, super.id, null), stream, options, level);
    rebuildStore(owner, super.id, registry);
  }

  final void trace(PrintStream stream, int options, int level) {}

  final void noopHook() {}

  /**
   * Adds a live row for a new stream.
   */
  synchronized void addEntry(DataStoreConnection conn,
  String streamName, int type, String descr, int version) {
    if (conn != null) {
      bindContext(conn.connState);
    }
    // All ten columns of the template form the new live row, with a time of 0, and initWrite
    // inserts it.
    setRow(template.length, 1, 0L, streamName, type, version, descr);

    initWrite(buffer, false);

    releaseConnection(conn);

    refreshStore();
  }

  /**
   * Fills the template and positions the buffer on it, using the first
   * "populated" columns as the key.
   */
  private void setRow(int populated, int state, long timeStamp, String identifier,
  int subType, int cell, String hint) {
    // Columns 6 to 9 are left as they were; only the first `populated` columns act as the key.
    template[0].setShort((short) state);
    template[1].setLong(timeStamp);
    template[2].setString(identifier);
    template[3].setShort((short) subType);
    template[4].setInt(cell);
    template[5].setString(hint);

    writeRow(cell, template, populated);
  }

  private void setRowDefault(int populated,
  int state, long timeStamp, String identifier, int subType) {
    setRow(populated, state, timeStamp, identifier, subType, 0, "");
  }

  final synchronized int nextCounter() {
    return ++counter;
  }

  /**
   * Makes `template` the cursor's row, so each buffer.getRow(((Cursor)buffer).row) reads into it,
   * and re-enables deletion.
   */
  private void bindRows()
     throws DataSetException {
    ((Cursor)buffer).row = template;

    active = true;
  }

  synchronized void initStore(
  StoreManager storeManager, int persistTableNo, ConnectionRegistry registry) {
    // A new stream id is allocated for the page store that backs the table.
    int mapped = storeManager.allocateStreamId(storeManager, null, false);
    if (!storeManager.readOnly) {
      ((StreamBase) this).registry = registry;
    }

    StreamProperties store = PageStore.createProperties(storeManager,
      16, null, mapped, persistTableNo, 0, 0);
    PageStore pageStore_1 = new PageStore(store, registry, true);
    pageStore_1.create();
    // The template is rebuilt before openStream and before bindRows ties it to the cursor.
    template = newRowTemplate();

    openStream(
      new StreamProperties(storeManager, null, 0, 16, persistTableNo,
        5, createColumnBds(storeManager), 4,
        persistTableNo, 0, pageStore_1, 0L, 0),
      registry);

    bindRows();
  }

  private final StreamProperties createStoreProperties(
  StoreManager storeNode, int persistTableNo, ConnectionRegistry registry) {
    StreamProperties storeProperties
      = PageStore.createProperties(storeNode,
        16, null, 3,
      persistTableNo, 0, 0);

    return new StreamProperties(storeNode, null, 0,
      16, persistTableNo,
    5, createColumnBds(storeNode),
    4,
      persistTableNo, 0, new PageStore(storeProperties, registry, true), 0L, 0);
  }

  synchronized void rebuildStore(
  StoreManager storeNode, int persistTableNo, ConnectionRegistry registry) {
    template = newRowTemplate();
    // Rebuilds the table from properties that use id 3 rather than a newly allocated one.
    updateSizesFromProps(
      createStoreProperties(storeNode, persistTableNo, registry),
      registry);
    bindRows();
  }

  /**
   * Creates the ten column values of a stream table row.
   */
  private final RowVariant[] newRowTemplate() {
    // The value types line up with the codecs of createColumnBds and the getters used elsewhere:
    // getShort on 0 and 3, getLong on 1 and 7 to 9, getString on 2 and 5, and getInt on 4.
    RowVariant[] wrappers = new RowVariant[10];
    wrappers[0] = new RowVariant(3);
    wrappers[1] = new RowVariant(5);
    wrappers[2] = new RowVariant(16);
    wrappers[3] = new RowVariant(3);
    wrappers[4] = new RowVariant(4);
    wrappers[5] = new RowVariant(16);
    wrappers[6] = new RowVariant(4);
    wrappers[7] = new RowVariant(5);
    wrappers[8] = new RowVariant(5);
    wrappers[9] = new RowVariant(5);
    return wrappers;
  }

  /**
   * Creates the column codecs of the stream table.
   */
  private PooledEntry[] createColumnBds(StoreManager storeManager) {
    // The hint column uses the store's locale.
    Locale col_4_loc = storeManager.getLocale();
    PooledEntry[] entries = new PooledEntry[10];
    entries[0] = new ShortElement();
    entries[1] = new AsciiLongColumnCodec();
    entries[2] = new CollatedStringField(192, 6, null, storeManager.store.version);
    entries[3] = new ShortElement();
    entries[4] = new IntElement();
    int factor = storeManager.pageFactor();
    int width;
    // The hint width grows with the page factor and stops at 256; for example, a factor of 2 gives
    // 128, and 4 or more gives 256.
    if (factor > 4) {
      width = 256;
    } else {
      width = factor * 64;
    }
    entries[5] = new LocaleStringCodec(width, col_4_loc);
    entries[6] = new IntElement();
    entries[7] = new FixedLongCodec();
    entries[8] = new FixedLongCodec();
    entries[9] = new FixedLongCodec();
    return entries;
  }
}
