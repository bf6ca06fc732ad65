/*
 * TxLog is a cursor over the transaction log, and it serves both writing and reading. For writing,
 * the log* methods encode records into rowBuffer between endPos and flushLimit, and flush closes
 * each row and hands it to the LogManager. For reading, goToLsn, next and prior load rows into
 * buffer3. The loaded rows then feed redo (applyRecord), reversal (redoRecord for block records,
 * undoRecord for file-stream records), crash recovery (recoverRange), rebuilding one block version
 * for a log range (findBlockVersion), and text dumps (dumpLog). Shared state ties these paths
 * together. cursorLsn and currentLsn hold the read position, and currentBlock switches the apply
 * methods between single-block replay and live cache updates through lockSet. activeTx gathers the
 * transactions seen during recovery. logBegin must run before records are written, because it
 * builds the header and lowers flushLimit so that the first record pushes the begin row out.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Vector;

class TxLog extends Cursor
{
  /**
   * Transactions treated as still pending for the range set by setRange. findBlockVersion checks
   * the current row's ids against it, and undoTx logs a commit after each undone entry only when
   * it is null.
   */
  DbEntryIndex pendingTx;
  /**
   * Lower end of the LSN window that findBlockVersion rebuilds a block for. It is written together
   * with rangeEnd under the logManager lock.
   */
  long rangeStart;
  /**
   * Upper end of that window. rollbackSavepoint also uses a value of 0 as the cue to flush and log
   * a COMMIT after a redo-direction rollback.
   */
  long rangeEnd;
  /**
   * Selects the alternate packed layouts. These are 48-bit cover counts instead of ints, a row
   * count split across two ints, a different next-row offset, and a variable-length
   * INC_COVER_COUNT value.
   */
  private boolean asciiFormat;
  /**
   * File update being rebuilt across several records during undoRecord. A LOG_UPDATE record
   * creates it, later DELETE and UPDATE_SHORT records clear its pending bits, and it is handed to
   * undoUpdate once pending reaches 0.
   */
  private LogFileOp fileOp;
  boolean pinned;
  boolean closeMode;
  /**
   * True only while rollbackTo is inside undoRecord. isUndoing reports it to other code.
   */
  private boolean undoing;
  /**
   * Length of the name prefix that a LOG_PREFIX_INSERT record copied into scratch. The INSERT
   * processed next appends the rest of the name after it.
   */
  private int savedNameLength;
  /**
   * Length of the prefix saved into scratch by a DELETE that follows LOG_PREFIX_DELETE. LOG_PREFIX
   * then places its own bytes in front of it.
   */
  private int prefixLength;
  /**
   * Length read from the last LOG_FILE_WRITE record. It is passed to undoWrite by the SET or CLEAR
   * processed next.
   */
  private int fileWriteLength;
  private int fileWriteOffset;
  /**
   * Work buffer for rebuilding stream names in undoRecord. ensureScratch grows it with 64 spare
   * bytes and keeps its contents, and rollbackTo drops it when done.
   */
  private byte[] scratch;
  /**
   * Packed id read by skipHeader from the most recent LOG_* file record. The next data record uses
   * it as the id for the files undo calls.
   */
  private int savedTxId;
  /**
   * Opcode of a LOG_* file record that is waiting to be paired. Because undoRecord works
   * backwards, the next record it handles is the one just before it in the log, and that record
   * consumes the value and resets it to 0.
   */
  private int pendingOp;
  /**
   * When false, logBegin emits a LOG_PHYS_UNDO record. When true, redoRecord throws at
   * ACTION_COMPLETE unless checking is set, and rollbackTx's second pass skips entries that are
   * not dirty.
   */
  boolean noUndoLog;
  private long limitLsn;
  private boolean restoring;
  long versionLsn;
  TxLog parent;
  /**
   * Long.MAX_VALUE except while dumpLog runs, when it holds the dump's start. It is read and
   * written under the logManager lock.
   */
  private long snapshotLsn;
  /**
   * Transactions found during recoverRange, keyed by connection id and sequence. slot holds the
   * LSN of their first row and modified the LSN of their latest row, and applyRecord adds names,
   * locks and XA links.
   */
  private DbEntryIndex activeTx;
  /**
   * True during recoverRange and rollbackTx. It lets resolveBlock hand out FIXED_UPDATEKEY and
   * CHECK blocks, lets CHECK copy a block image, and lets noteLsn lower the table's redoLsn.
   */
  private boolean replaying;
  /**
   * Set while flushDirty writes a CHECK row for a block, so that a nested flushDirty cannot start
   * another one.
   */
  private boolean undoingNow;
  /**
   * LSN taken from a BACKLINK record that names currentBlock during replayAhead. replayAhead then
   * jumps to it, or stops once it is below the range.
   */
  private long gcLsn;
  /**
   * Set when a processed record touched currentBlock. replayAhead and scanAhead use it to decide
   * which row LSN to stamp on the rebuilt block.
   */
  private boolean rowChanged;
  /**
   * When non-null, the apply methods work only on this one block copy. findBlock returns it or
   * null, shouldLog is false, nothing goes through lockSet, and nothing is marked dirty.
   */
  private RowRecord currentBlock;
  int savepointDepth;
  /**
   * LSN of the row now in buffer3. next sets it to the position it is about to read, prior sets it
   * to the row it moved to, and advanceToLsn sets it to the new position.
   */
  long currentLsn;
  long checkpointLsn;
  /**
   * PriorLSN written into column 4 of each new row, chaining the transaction's rows backwards.
   * logBegin sets it to 0 to start a chain. flush passes its value after flushBuffer to flushDirty
   * as the written row's stamp, and logCheck restores its earlier value after its own flush.
   */
  long priorLsn;
  /**
   * Where rollbackTo stops walking back when no savepoint is given. flushDirty also compares block
   * stamps against it minus 4096.
   */
  long txStartLsn;
  TxLog sibling;
  /**
   * Blocks acquired by findBlock during recovery or rollback. It is created fresh in recoverRange
   * and rollbackTo, and releaseLockSet releases everything and clears it in their finally blocks.
   */
  private ResourceLock lockSet;
  Object attachment;
  /**
   * Stack of blocks changed since the last flush, linked through RowRecord.prev. markDirty pushes
   * a block at most once, guarded by flag 0x10, and flushDirty writes the blocks back and empties
   * the stack.
   */
  RowRecord dirtyHead;
  /**
   * Encoded log name, truncated to 64 characters. logBegin writes it in every NAME record.
   */
  private byte[] nameBytes;
  /**
   * Codec for column 0. flushBuffer writes the row's total length through it, and next, prior and
   * advanceToLsn read it back as recordEnd.
   */
  private IntColumnCodec lengthField;
  /**
   * Column layout shared by every log. createColumns rebuilds it only when the Body inline size
   * changes.
   */
  private static Column[] logColumns;
  LogManager logManager;
  boolean inSavepoint;
  /**
   * -1 means undecided. decideLogMode picks LOG_TO_FILE or LOG_TO_STREAM on first use, and only
   * LOG_TO_STREAM makes flushBuffer write rows.
   */
  int logMode = -1;
  ColumnFactory table;
  DataStoreConnection connection;
  int recordTxId;
  /**
   * Read position in the log. A value of 0 or less means no row is positioned, and next, prior and
   * advanceToLsn then return false.
   */
  private long cursorLsn;
  /**
   * Index in rowBuffer of the 3 bytes that flushBuffer fills with the body's length header.
   */
  private int lengthPos;
  private int logCount;
  /**
   * writePos right after the header (and, after logBegin, the begin records). writePos equal to
   * endPos means the row has no records yet.
   */
  private int endPos;
  private boolean flushed;
  private boolean skipUntilCommit;
  /**
   * Set by redoRecord when it meets ACTION_COMPLETE in cache mode. From then on FIXED_UPDATEKEY
   * records are reversed by looking up the key instead of the stored block.
   */
  private boolean sawCommit;
  /**
   * False during rollbackTx's first pass, which lets ACTION_COMPLETE throw TxException 6023 there.
   * True in the second pass, which reverses past those markers.
   */
  private boolean checking;
  /**
   * Offset in buffer3 where the current row's records end, taken from column 0. applyRecord,
   * redoRecord and undoRecord recurse until the next record would reach it.
   */
  int recordEnd;
  /**
   * Buffer holding the row read from the log, sized like rowBuffer. The read, apply and dump
   * methods all decode from it.
   */
  byte[] buffer3;
  CursorLink link;
  /**
   * Largest writePos a row may grow to. It is 3 bytes below rowSizeHint, which leaves room for the
   * BACKLENGTH trailer that flushBuffer appends.
   */
  private int maxSize;
  /**
   * Threshold checked before each record is written. logBegin sets it to endPos so the first
   * record flushes the begin row, and flush restores it to maxSize.
   */
  private int flushLimit;
  /**
   * Smallest block number passed to markBlock since the bitmap was created. resetBlockMarks
   * returns it.
   */
  private int lowestMarkedBlock;
  /**
   * Lazily built bitmap of marked blocks. There is one 128-byte page per 1024 blocks, and a page
   * stays null until one of its blocks is marked.
   */
  private byte[][] bitmap;
  private static final int PAGE_BITS = 1024;
  private static final int PAGE_BYTES = PAGE_BITS / 8;

  private static final int LOG_TO_FILE = 0;
  private static final int LOG_TO_STREAM = 1;

  /**
   * Treats every open mode other than 1 as writable.
   */
  final boolean isWritable()
  {
    return connection.openMode != 1;
  }

  /**
   * Prints one line per record from pos up to end, using recordLength to step from record to
   * record. It returns the start of the last record. Block records print their block id and,
   * depending on the op, the offset or the new value. A COMMIT clears tx.modified so that
   * reportIncomplete skips that transaction.
   */
  int dumpRecords(PrintStream out, byte[] buffer, int pos, int end, RecordNode tx)
  {
    while (true)
    {
      int length = recordLength(buffer, pos);
      out.print(" " + opNameAt(buffer, pos) + " length:  " + length);

      // blockIdAt gives -1 for records that carry no block id, which sends them to the second
      // switch.
      int blockId = blockIdAt(buffer, pos);
      if (blockId != -1)
      {
        out.print(" block:  " + blockId);

        switch (buffer[pos])
        {
          case 1:
          case 2:
          case 4:
            // For INSERT, DELETE and CLEAR, readLength reads the short at pos+7, which logRange
            // fills with the block offset.
            out.println(" off:  " + readLength(buffer, pos));
            break;
          case 3:
            out.println();
            break;
          case 7:
            out.print(" off:  " + Packer.unpackShort(buffer, pos + 1 + 4));
            out.println(" count:  " + readFieldValue(buffer, pos));
            break;
          // UPDATE_BYTE holds the old byte at pos+7 and the new byte at pos+8, as logUpdateByte
          // writes them.
          case 8:
            out.print(" off:  " + Packer.unpackShort(buffer, pos + 1 + 4));
            out.println(" new byte:  0x" + Integer.toHexString(buffer[pos + 1 + 4 + 2 + 1] & 0xff));
            break;
          // UPDATE_SHORT holds the old value at pos+7 and the new value at pos+9.
          case 9:
            out.print(" off:  " + Packer.unpackShort(buffer, pos + 1 + 4));
            out.println(" new short:  0x" + Integer.toHexString(
                Packer.unpackShort(buffer, pos + 1 + 4 + 2 + 2)));
            break;
          // Int updates carry 4 old bytes at pos+7, so the new value starts at pos+11.
          case 10:
          case 45:
            out.print("  off:  " + Packer.unpackShort(buffer, pos + 1 + 4));
            out.println(" new int:  0x" + Integer.toHexString(
                Packer.unpackInt(buffer, pos + 1 + 4 + 2 + 4)));
            break;
          // UPDATE_LONG carries 8 old bytes at pos+7 and the new value at pos+15. 1 + 4 + 2 + 8 +
          // 8 gives the 23 bytes that recordLength reports.
          case 11:
            out.print(" off:  " + Packer.unpackShort(buffer, pos + 1 + 4));
            out.println(" new long:  0x" + Long.toHexString(
                Packer.unpackLong64(buffer, pos + 1 + 4 + 2 + 8)));
            break;
          case 13:
          case 14:
          case 15:
          case 16:
          case 22:
            out.println();
            break;
          case 19:
            BlockLog.dump(out, null, buffer, pos, length);
            break;
          default:
            break;
        }
      }
      else
      {
        switch (buffer[pos] & 0xff)
        {
          case 5:
          case 6:
            out.println(" block:  " + Packer.unpackInt(buffer, pos + 1));
            break;
          case 12:
          case 17:
          case 18:
          case 24:
          case 25:
          case 27:
          case 28:
          case 29:
          case 30:
          case 31:
          case 32:
          case 33:
          case 34:
          case 35:
          case 36:
          case 37:
          case 38:
          case 39:
          case 40:
          case 41:
          case 42:
          case 43:
          case 44:
            out.println();
            break;
          case 21:
            out.println(" block:  " + Packer.unpackInt(buffer, pos + 1) +
                        " lsn:  " +
                        Long.toHexString(Packer.unpackLong64(buffer, pos + 1 + 4)));
            break;
          // A COMMIT ends the transaction for the dump, so a zero modified keeps it out of the
          // incomplete report.
          case 23:
            if (tx != null)
              tx.modified = 0L;
            out.println();
            break;
          default:
            break;
        }
      }

      // The loop ends only when a record ends exactly at end. The returned value is the start of
      // that final record.
      if (pos + length == end)
        return pos;
      pos += length;
    }
  }

  /**
   * Prints the current row's header and records, and tracks transactions in pending by connection
   * id and sequence. A row whose PriorLSN is 0 starts a new chain, as logBegin writes it. An older
   * entry with the same ids is then reported if it never committed and is replaced. Otherwise the
   * entry's modified becomes this row's LSN.
   */
  private final void dumpTx(DbEntryIndex pending, PrintStream out)
  {
    RecordNode tx = null;
    int length = getColumn(0).getInt();
    int connId = getColumn(1).getInt();
    int txId = getColumn(2).getInt();
    long prior = getColumn(4).getLong();
    Variant ts = getColumn(3);
    long timestamp;
    if (ts.isNull())
      timestamp = 0L;
    else
      timestamp = ts.getLong();
    // With no pending index, every row gets a fresh node.
    if (pending != null)
    {
      tx = pending.find(connId, txId);
      if (tx != null)
      {
        // PriorLSN 0 marks a transaction's first row. An older node with the same ids belongs to
        // an earlier transaction, so it is reported and discarded.
        if (prior == 0)
        {
          reportIncomplete(out, tx);
          pending.remove(connId, txId);
          tx = null;
        }
        else
          tx.modified = currentLsn;
      }
    }
    if (tx == null)
    {
      tx = new RecordNode();
      tx.ordinal = connId;
      tx.depth = txId;
      tx.created = timestamp;
      tx.slot = currentLsn;
      pending.add(tx);
    }
    out.print("LSN:  0x" + Long.toHexString(currentLsn));
    out.print(" Length:  " + length);
    out.print(" con:" + connId + " tx:" + txId);
    if (timestamp != 0)
      out.print(" Timestamp:  " + new Timestamp(timestamp));
    out.print(" Prior record:  0x" + Long.toHexString(getColumn(4).getLong()));
    // The body starts 3 bytes after column 5's data offset, past the length header that
    // flushBuffer writes at lengthPos.
    int pos = ((ColumnCodec) elements[5]).columnIndex + 3;
    // logBegin writes a NAME record (op 20) first in the begin row. Its name is recorded once and
    // printed on every later row of that transaction.
    if ((buffer3[pos] & 0xff) == 20 && tx.name == null)
    {
      tx.name = readName(buffer3, pos);
    }
    if (tx.name != null)
      out.println(" name:" + tx.name);
    else
      out.println();
    dumpRecords(out, buffer3, pos, recordEnd, tx);
  }

  /**
   * A nonzero modified means no COMMIT was seen after the transaction's last row, so it is printed
   * as not completed.
   */
  private final void reportIncomplete(PrintStream out, RecordNode tx)
  {
    if (tx.modified != 0)
    {
      out.println();
      out.println(
          "Transaction did not complete.  con:" + tx.ordinal +
          " tx: " + tx.depth + " name:" + tx.name +
          " LSN:" + Long.toHexString(tx.slot) + " " +
          new Timestamp(tx.created));
      out.println();
    }
  }

  /**
   * Dumps every row from the first one at or after from up to the log's current end, then reports
   * transactions left open. snapshotLsn and cursorLsn are restored in finally, so the dump leaves
   * both as they were.
   */
  final void dumpLog(PrintStream out, long from)
  {
    long saveLsn = cursorLsn;
    DbEntryIndex pending = new DbEntryIndex();
    try
    {
      synchronized (logManager)
      {
        // Published under the logManager lock so that getSnapshotLsn sees the dump's start for as
        // long as the dump runs.
        this.snapshotLsn = from;
      }
      long end = logManager.endLsn();
      // Starts at the row logManager chooses for from, then reads forward past any row before
      // from.
      goToLsn(logManager.startOfLog(from));
      next();
      while (cursorLsn < from && cursorLsn < end)
        next();
      dumpTx(pending, out);
      while (cursorLsn < end)
      {
        next();
        dumpTx(pending, out);
      }
      // Entries still pending at the end were never committed in the dumped span.
      for (RecordNode temp = pending.head; temp != null; temp = temp.next)
        reportIncomplete(out, temp);
    }
    finally
    {
      cursorLsn = saveLsn;
      this.snapshotLsn = Long.MAX_VALUE;
    }
  }

  final long getSnapshotLsn()
  {
    synchronized (logManager)
    {
      return snapshotLsn;
    }
  }

  /**
   * Builds an index of the connections now inside a transaction by walking the connection list.
   * slot gets the transaction's start LSN and modified gets its latest row LSN, the same fields
   * minActiveLsn and applyEntry use.
   */
  static final DbEntryIndex collectActive(DataStoreConnection st)
  {
    DbEntryIndex active = new DbEntryIndex();
    for (; st != null; st = st.nextConnection)
    {
      if (st.inTransaction)
      {
        RecordNode tx = new RecordNode();
        tx.ordinal = st.txConnId;
        tx.depth = st.txSequence;
        tx.slot = st.txLog.txStartLsn;
        tx.modified = st.txLog.priorLsn;
        active.add(tx);
      }
    }
    return active;
  }

  //Lowest start lsn of the transactions that still have log records
  static final long minActiveLsn(DbEntryIndex active)
  {
    // Entries with modified 0 have no rows and are ignored. For example, slots 500 (modified 0)
    // and 800 (modified 900) give 800, and an index where every modified is 0 gives 0.
    if (active == null)
      return 0L;
    long lsn = Long.MAX_VALUE;
    for (RecordNode tx = active.head; tx != null; tx = tx.next)
      if (tx.modified != 0 && tx.slot < lsn)
        lsn = tx.slot;
    if (lsn == Long.MAX_VALUE)
      return 0L;
    return lsn;
  }

  /**
   * Empties active from its head. For each entry it opens a connection with the entry's ids, and
   * XA entries are handed to XATx.recover. Heuristic commit and rollback kinds are recovered as
   * they are, a prepared transaction is also marked in-transaction and given its lock children,
   * and every other kind is dropped after its connection is opened.
   */
  final void recoverTx(DbEntryIndex active, DataStore ds)
  {
    if (active != null)
    {
      // Each entry is removed before it is handled, so the loop always ends even when an entry is
      // skipped with continue.
      while (active.head != null)
      {
        RecordNode tx = active.head;
        active.remove(tx.ordinal, tx.depth);

        DataStoreConnection st = ds.openConnection(ds.getUserName(),
            ((DataStoreConnection) ds).password, tx.ordinal, tx.depth);
        Vector children = null;

        switch (tx.kind)
        {
          case 28:
          case 29:
            break;
          case 41:
            st.markInTransaction();
            children = tx.children;
            break;
          default:
            continue;
        }

        // The reopened connection's log takes over the entry's ids and LSNs before recovery writes
        // anything for it.
        st.txLog.restoreState(tx);
        writeHeader();
        XATx.recover(st, tx, children);
      }
      active.head = null;
    }
  }

  /**
   * Loads the header fields from a recovered node. tx.offset holds the PriorLSN that readTxHeader
   * read, and tx.modified holds the latest row. The timestamp is set to null so the header written
   * next carries none.
   */
  private final void restoreState(RecordNode tx)
  {
    recordTxId = tx.depth;
    txStartLsn = tx.slot;
    priorLsn = tx.offset;
    checkpointLsn = tx.modified;
    rowVariants[3].setUnassignedNull();
    rowVariants[1].setInt(tx.ordinal);
    rowVariants[2].setInt(recordTxId);
    writeHeader();
  }

  /**
   * Starts a fresh row for the node's ids, then walks back from its latest row all the way to the
   * log's start, because txStartLsn is 0. The acceptDirty flag becomes rollbackTo's undo flag:
   * true runs undoRecord and false runs redoRecord.
   */
  private void redoTx(RecordNode tx, boolean acceptDirty)
  {
    connection.txConnId = tx.ordinal;
    logBegin(tx.depth, tx.ordinal);
    priorLsn = tx.modified;
    txStartLsn = 0L;
    rollbackSavepoint(null, tx.modified, acceptDirty);
  }

  /**
   * Reverses each node of an XA chain linked through parent, from its PriorLSN back to its start
   * row. A node marked dirty by LOG_PHYS_UNDO goes through redoRecord, and any other node goes
   * through undoRecord. The finally block restores the caller's ids and begins a new row for them.
   */
  void redoChain(RecordNode tx)
  {
    int parentConId = connection.txConnId;
    int parentTxId = ((DataStoreConnection) connection).txSequence;

    try
    {
      for (RecordNode node = tx; node != null; node = node.parent)
      {
        connection.txConnId = node.ordinal;
        logBegin(node.depth, node.ordinal);
        priorLsn = node.offset;
        txStartLsn = node.slot;
        rollbackSavepoint(null, node.offset, !node.dirty);
      }
    }
    finally
    {
      connection.txConnId = parentConId;
      ((DataStoreConnection) connection).txSequence = parentTxId;
      logBegin(parentTxId, parentConId);
    }
  }

  /**
   * Reverses only entries that logged more than one row (first row LSN below latest row LSN), then
   * always drops the entry from active.
   */
  private final void applyEntry(DbEntryIndex active, RecordNode tx, boolean dirtyDetected)
  {
    if (tx.slot < tx.modified)
    {
      redoTx(tx, dirtyDetected);
    }
    active.remove(tx.ordinal, tx.depth);
  }

  /**
   * Returns a new index of cloneActive copies, so callers cannot change this log's lists through
   * it. A null source gives an empty index.
   */
  final DbEntryIndex copyTx(DbEntryIndex index)
  {
    DbEntryIndex copy = new DbEntryIndex();
    if (index != null)
    {
      for (RecordNode tx = index.head; tx != null; tx = tx.next)
        copy.add(tx.cloneActive());
    }
    return copy;
  }

  final DbEntryIndex getActiveTx()
  {
    return copyTx(activeTx);
  }

  final DbEntryIndex getPendingTx()
  {
    return copyTx(pendingTx);
  }

  /**
   * Undoes each entry that has rows and no data, making sure a transaction is open first. A COMMIT
   * is logged after each one only when no pending set is in use. The stream cache and directory
   * are cleared even when an undo throws.
   */
  final void undoTx(DbEntryIndex entries)
  {
    try
    {
      for (RecordNode tx = entries.head; tx != null; tx = tx.next)
      {
        if (tx.modified != 0 && !tx.hasData())
        {
          if (((DataStoreConnection) connection).registry.current == null)
          {
            connection.ensureTxStarted();
          }
          applyEntry(entries, tx, true);
          if (pendingTx == null)
            logCommit();
        }
      }
    }
    finally
    {
      connection.clearStreamCache();
      connection.dataStore.closeDirectory();
    }
  }

  final boolean hasActiveTx()
  {
    return activeTx.head != null;
  }

  /**
   * Rolls back recovered transactions in two passes. In the first pass checking is false, so
   * redoRecord throws TxException 6023 at the first ACTION_COMPLETE it meets walking back. The
   * entry then stays in entries with modified lowered to the marker's row, while a rollback that
   * completes clears modified to 0. The second pass, with checking true, reverses the entries
   * still holding a modified.
   */
  final void rollbackTx(DbEntryIndex entries)
  {
    int save = connection.txConnId;
    try
    {
      releaseLockSet();
      // replaying makes resolveBlock return FIXED_UPDATEKEY and CHECK blocks and lets noteLsn run
      // while rolling back.
      replaying = true;
      checking = false;
      for (RecordNode tx = entries.head; tx != null; tx = tx.next)
      {
        try
        {
          if (!tx.hasData())
          {
            applyEntry(entries, tx, false);
            tx.modified = 0L;
          }
        }
        catch (TxException ex)
        {
          // Any other failure propagates. Error 6023 is the ACTION_COMPLETE stop thrown by
          // redoRecord.
          if (ex.getErrorCode() != 6023)
            throw ex;
          // cursorLsn is where the walk stopped. For example, modified 0x900 with the stop at
          // 0x700 leaves modified at 0x700 for the second pass.
          if (cursorLsn <= tx.modified)
            tx.modified = cursorLsn;
          logActionComplete();
        }
      }
      ((DataStoreConnection) connection).registry.notifyChange(connection, 4);
      // From here on redoRecord no longer throws at ACTION_COMPLETE, so the second pass runs to
      // the transaction's start.
      checking = true;
      for (RecordNode tx = entries.head; tx != null; tx = tx.next)
      {
        // Without undo logging only entries marked dirty are reversed. With undo logging every
        // remaining entry with rows is reversed.
        if (tx.modified != 0 && (tx.dirty || !noUndoLog) && !tx.hasData())
        {
          applyEntry(entries, tx, false);
        }
      }
    }
    finally
    {
      // Clears replay state and the lock set on every path, including when an exception
      // propagates.
      restoring = false;
      releaseLockSet();
      checking = false;
      replaying = false;
      connection.txConnId = save;
    }

    ((DataStoreConnection) connection).registry.notifyChange(connection, 4);
  }

  /**
   * Removes every activeTx entry named sys.CheckPoint. After each removal it restarts from the
   * head instead of following the removed node's next link.
   */
  private final void dropCheckpoints()
  {
    if (activeTx != null)
    {
      RecordNode next = activeTx.head;
      while (next != null)
      {
        if ("sys.CheckPoint".equals(next.name))
        {
          activeTx.remove(next.ordinal, next.depth);
          next = activeTx.head;
          continue;
        }
        next = next.next;
      }
    }
  }

  //Redo the log from lsn up to limitLsn, tracking the transactions seen on the way.
  final void recoverRange(long lsn, long limitLsn)
  {
    // In single-block mode findBlock would ignore every other block, so recovery starts with it
    // cleared.
    currentBlock = null;
    goToLsn(lsn);
    next();
    int parentConId = connection.txConnId;
    restoring = false;
    // recoverRange works through the rows in order. Each row's (connection id, sequence) is found
    // or added to activeTx, which is rebuilt from empty. The row's records are redone with
    // applyRecord, and the blocks it dirtied are written back stamped with its LSN before the next
    // row is read.
    this.limitLsn = limitLsn;
    try
    {
      ((AbstractSegment) table).redoLsn = Long.MAX_VALUE;
      // activeTx is cleared in place instead of being replaced, so an index handed in through
      // setActiveTx is reused.
      activeTx.head = null;
      activeTx.tail = null;
      lockSet = new ResourceLock();
      replaying = true;

      // A cursor at 0 or past limitLsn means nothing to redo, and the finally block still sets
      // redoLsn.
      if (cursorLsn > 0 && cursorLsn <= limitLsn)
      {
        while (true)
        {
          int txConnId = getColumn(1).getInt();
          int txSeq = getColumn(2).getInt();
          RecordNode tx;
          if (activeTx == null || (tx = activeTx.find(txConnId, txSeq)) == null)
          {
            tx = new RecordNode();
            tx.ordinal = txConnId;
            tx.depth = txSeq;
            tx.slot = currentLsn;
            activeTx.add(tx);
          }
          // After next, currentLsn is the LSN of the row just read. slot keeps a transaction's
          // first row and modified its latest.
          tx.modified = currentLsn;

          applyRecord(((ColumnCodec) elements[5]).columnIndex + 3);
          // Dirty blocks are written back stamped with this row's LSN before the next row, so
          // applyRecord's stamp check sees them as current.
          flushDirty(currentLsn, false);
          // The row reaching limitLsn is the last one. Checkpoint entries are dropped only on this
          // path.
          if (cursorLsn >= limitLsn)
          {
            dropCheckpoints();
            return;
          }
          next();
        }
      }
    }
    finally
    {
      // If no block older than its record lowered redoLsn through noteLsn, the redo point falls
      // back to where this recovery started.
      if (((AbstractSegment) table).redoLsn == Long.MAX_VALUE)
        ((AbstractSegment) table).redoLsn = lsn;
      restoring = false;
      releaseLockSet();
      replaying = false;
      connection.txConnId = parentConId;
    }
  }

  /**
   * A null argument leaves the current index unchanged.
   */
  final void setActiveTx(DbEntryIndex active)
  {
    if (active != null)
      activeTx = active;
  }

  /**
   * Releases every block held by the lock set and drops it. findBlock must not run again until a
   * new set is created.
   */
  private final void releaseLockSet()
  {
    if (lockSet != null)
    {
      lockSet.releaseAll();
      lockSet = null;
    }
  }

  final long getTxStartLsn()
  {
    synchronized (logManager)
    {
      return txStartLsn;
    }
  }

  //Finds the cached version of a block that suits the current log range and
  //brings a copy of it up to date.
  private final RowRecord findBlockVersion(int key, ColumnFactory factory, CursorBase cursor)
  {
    EntryCache cache = factory.entryCache;
    ColumnFactory owner = ((AbstractSegment) factory).owner;
    RowRecord best = null;
    RowRecord own = null;
    RowRecord result = null;
    long maxLsn = 0L;
    long bestLsn = 0L;
    long bestDistance = Long.MAX_VALUE;
    boolean haveBest = false;
    ColumnFactory bestParent = null;
    boolean created = false;
    // Log head at the start of the search, used to judge how stale a version kept by another owner
    // is.
    long headLsn = logManager.status.headLsn;

    // Phase one, under the cache lock: choose the cached version of block key that is best for
    // [rangeStart, rangeEnd] and copy it.
    synchronized (cache)
    {
      // Only entries with the same key whose isOwnedBy check passes are considered.
      for (RowRecord entry = cache.chain(key); entry != null; entry = entry.next)
      {
        if (entry.keyHash == key && isOwnedBy(owner, entry))
        {
          if (entry.parent == owner)
          {
            own = entry;
          }
          long lsn;
          // The LSN stamp sits at byte 1 of a block. An entry that is not visible is treated as
          // stamp 0, so it only affects maxLsn and can never be picked.
          if (isVisibleTo(owner, entry))
            lsn = Packer.unpackLong64(entry.buffer, 1);
          else
            lsn = 0L;
          if (lsn > maxLsn)
            maxLsn = lsn;
          // a foreign block stamped in an older 4 gig log segment is not usable
          boolean usable = !(entry.parent != owner && lsn >> 32 < rangeStart >> 32);
          // Only stamped entries can become candidates.
          if (usable && lsn > 0)
          {
            // For entries below the range, distance is measured from a base made of the stamp's 4
            // GB segment plus a quarter of its low 32 bits. Entries at or above rangeStart use
            // their plain gap.
            boolean inRange = lsn >= rangeStart && lsn <= rangeEnd;
            long distance;
            if (lsn < rangeStart)
            {
              // An entry kept by another owner that is too far behind is rejected. For example,
              // head 1000, stamp 600 and rangeStart 800 give a gap of 200, which is at least
              // (1000-600)/4 = 100, so it is rejected.
              if (entry.parent != owner && rangeStart - lsn >= (headLsn - lsn) / 4)
              {
                usable = false;
                distance = Long.MAX_VALUE;
              }
              else
              {
                // Example: stamp 0x100000100 gives (int) stamp 256, which divided by 4 is 64, so
                // base is 0x100000040.
                long base = (lsn & ~0xffffffffL) + (int) lsn / 4;
                distance = rangeStart - base;
              }
            }
            else
            {
              distance = lsn - rangeStart;
            }

            // The first usable entry becomes best. After that, only an entry inside the range with
            // a higher stamp than the current best replaces it.
            boolean candidate;
            if (!usable)
              candidate = false;
            else if (bestLsn == 0)
              candidate = true;
            else if (inRange)
            {
              if (haveBest)
                candidate = lsn > bestLsn;
              else
                candidate = true;
            }
            else if (haveBest)
              candidate = false;
            else
              candidate = distance < bestDistance;

            // Besides being a candidate, an entry needs byte 9 bit 0x10 clear, a stamp past
            // rangeEnd, or the owner as its parent.
            if (candidate
                && ((entry.buffer[9] & 0x10) == 0 || lsn > rangeEnd || entry.parent == owner))
            {
              bestLsn = lsn;
              best = entry;
              bestDistance = distance;
              haveBest = true;
              bestParent = entry.parent;
            }
          }
        }
      }
      // With no stamped candidate, the owner's own cached entry is used.
      if (best == null && own != null)
      {
        best = own;
        bestParent = owner;
      }
      if (best != null)
      {
        // best carries state bit 0x10 only while copyBlock copies it. The copy is flagged with
        // flags 8 and state 4, the factory's next is pointed at best's parent, best gets state bit
        // 1, and its pin count drops by 1.
        best.state |= 0x10;
        result = cache.copyBlock(key, owner.store.lsnStamp, factory, cursor);
        best.state &= ~0x10;
        result.flags |= 8;
        result.state |= 4;
        ((AbstractSegment) factory).next = best.parent;
        best.state |= 1;
        cache.adjustPin(best, -1);
      }
    }

    // lsn is the stamp of the block version that phase two starts from.
    long lsn;
    if (result != null)
    {
      // Phase two waits outside the cache lock until the copy's state bit 4 clears, or until
      // adjustPin by -2 succeeds on an unchanged best. Every tenth try sleeps 10 ms and the other
      // tries yield.
      int count = 0;
      while (true)
      {
        synchronized (cache)
        {
          if ((result.state & 4) == 0
              || best.usage != null && best.parent == bestParent && cache.adjustPin(best, -2))
            break;
        }
        if (++count % 10 == 0)
        {
          try
          {
            Thread.sleep(10L);
          }
          catch (InterruptedException ex)
          {
          }
        }
        else
          Thread.yield();
      }
      // The copy's own stamp decides which way the log is walked.
      lsn = Packer.unpackLong64(result.buffer, 1);
    }
    else
    {
      // With no usable cached version, a fresh block is allocated with flags 0x200008. Its stamp
      // counts as the newest known, and created records that it came from allocBlock.
      result = factory.allocBlock(key, cursor);
      result.flags |= 0x200008;
      lsn = Packer.unpackLong64(result.buffer, 1);
      maxLsn = lsn;
      created = true;
    }

    // done stays false if replay throws, and the finally block then returns the copy to the cache
    // instead of handing it out.
    boolean done = false;
    try
    {
      if (lsn > maxLsn)
        maxLsn = lsn;
      // The owner's newest version already lies before the range, so no log rows need applying.
      if (lsn == maxLsn && lsn < rangeStart && bestParent == owner)
      {
        done = true;
        return result;
      }
      // A stamp at or beyond rangeEnd means the copy is newer than the window, so replayAhead
      // reverses rows down to rangeEnd.
      if (lsn >= rangeEnd)
      {
        if (lsn < rangeEnd)
        {
          goToLsn(lsn);
          next();
          if (pendingTx.find(getColumn(1).getInt(), getColumn(2).getInt()) == null)
          {
            done = true;
            return result;
          }
        }
        replayAhead(result, lsn, pendingTx, rangeStart, rangeEnd);
      }
      else if (lsn >= rangeStart || bestParent != owner && (!created || own != null))
      {
        // Rows after the copy's stamp and up to rangeEnd are redone onto it.
        scanAhead(result, lsn, pendingTx, rangeStart, rangeEnd);
      }
      done = true;
      return result;
    }
    finally
    {
      // Flags 0x40 and 0x08 are cleared on every path. A successful result also gets 0x1000, which
      // isVisibleTo requires of blocks whose parent is not the asking factory.
      result.flags &= ~0x48;
      if (!done)
      {
        synchronized (cache)
        {
          cache.release(result.typeId, factory, result);
        }
      }
      else
      {
        result.flags |= 0x1000;
      }
    }
  }

  /**
   * True only when factory itself is the entry's parent and flag 0x200 is clear. Every other case
   * returns false.
   */
  final boolean isOwnedBy(ColumnFactory factory, RowRecord e)
  {
    if (e.parent == factory)
    {
      return (e.flags & 0x200) == 0;
    }
    if (((AbstractSegment) e.parent).owner == factory)
    {
    }
    return false;
  }

  /**
   * For its own blocks a factory needs flags 0x42 clear. For any other entry, visibility depends
   * on flag 0x1000, which findBlockVersion sets on the copies it hands out.
   */
  final boolean isVisibleTo(ColumnFactory factory, RowRecord e)
  {
    if (e.parent == factory)
    {
      return (e.flags & 0x42) == 0;
    }
    return (e.flags & 0x1000) != 0;
  }

  /**
   * Builds a block version for the current range and protects the caller's cursor state from the
   * log walk this needs. currentBlock, cursorLsn and currentLsn are saved and restored. If a row
   * was loaded (currentLsn nonzero), it is read again so that buffer3 and recordEnd describe that
   * row again.
   */
  final synchronized RowRecord getBlockForUpdate(int key, ColumnFactory factory,
      CursorBase position)
  {
    // findBlockVersion sets currentBlock for its own replay, so the caller's value is kept here.
    RowRecord save = currentBlock;
    long cursorSave = cursorLsn;
    long markSave = this.currentLsn;
    currentBlock = null;
    try
    {
      return findBlockVersion(key, factory, position);
    }
    finally
    {
      currentBlock = save;
      if (markSave != 0)
      {
        // Reading at the saved row LSN reloads that row into buffer3, then cursorLsn goes back to
        // the caller's position.
        cursorLsn = markSave;
        try
        {
          next();
        }
        catch (Exception ex)
        {
          this.currentLsn = markSave;
        }
        cursorLsn = cursorSave;
      }
    }
  }

  /**
   * Rebuilds result at an older state by reversing rows, starting at lsn and continuing while the
   * cursor stays at or above high. After each row the block is stamped with the latest positive
   * cursor position. A 0 position is recorded as flag 0x800. Any Throwable is rethrown through
   * DataSetException.throwExceptionChain, and currentBlock is cleared in every case.
   */
  private void replayAhead(RowRecord result, long lsn, DbEntryIndex active, long low, long high)
  {
    long maxLsn = 0L;
    if (lsn >= high)
    {
      try
      {
        // Setting currentBlock puts redoRecord into single-block mode: only this copy is changed
        // and nothing is logged.
        currentBlock = result;
        // goToLsn, next, goToLsn loads the row at lsn into buffer3 and leaves the cursor at lsn
        // again, since next moves cursorLsn on.
        goToLsn(lsn);
        next();
        goToLsn(lsn);
        getColumn(2).getInt();
        // gcLsn is cleared before the walk so that only a BACKLINK met during this walk can
        // redirect it.
        gcLsn = 0L;
        do
        {
          getColumn(2).getInt();
          rowChanged = false;
          // redoRecord reverses the row's records last to first onto currentBlock and sets
          // rowChanged if any of them matched it.
          redoRecord(((ColumnCodec) elements[5]).columnIndex + 3);
          // advanceToLsn moves to the next position given by logManager.advance and loads that
          // row, or leaves cursorLsn at 0 or below.
          advanceToLsn();
          if (cursorLsn > 0)
            maxLsn = cursorLsn;
          else
          {
            result.flags |= 0x800;
          }
          // A BACKLINK for this block means its older history continues at gcLsn. The walk jumps
          // there unless that point is already below the range.
          if (gcLsn != 0 && rowChanged)
          {
            if (gcLsn < high)
              break;
            goToLsn(gcLsn);
            next();
            goToLsn(gcLsn);
            gcLsn = 0L;
          }
        }
        while (cursorLsn >= high);
        // Only a walk that reached a positive position restamps the block.
        if (maxLsn > 0)
          Packer.packLong64(result.buffer, 1, maxLsn);
        return;
      }
      catch (Throwable ex)
      {
        DataSetException.throwExceptionChain(ex);
      }
      finally
      {
        currentBlock = null;
      }
    }
  }

  /**
   * Decodes column index of the current row into its cached RowVariant. The same object comes back
   * on every call, so a later call overwrites values that are still held.
   */
  final Variant getColumn(int index)
  {
    elements[index].read(((ColumnCodec) elements[index]).columnIndex, rowVariants[index]);
    return rowVariants[index];
  }

  /**
   * Moves the copy forward by redoing the rows after lsn, up to high, in single-block mode. The
   * block is then stamped with the LSN of the last row processed while rowChanged was set.
   * currentBlock is cleared in finally, even when applyRecord throws.
   */
  private void scanAhead(RowRecord result, long lsn, DbEntryIndex active, long low, long high)
  {
    long maxLsn = 0L;
    try
    {
      currentBlock = result;
      // The row at lsn is already contained in the block (it carries that stamp), so the second
      // next moves to the first row after it.
      goToLsn(lsn);
      next();
      // Nothing is applied when lsn is already at the range end or the following row lies beyond
      // high.
      if (cursorLsn < high && next() && cursorLsn <= high)
      {
        boolean hasMore;
        do
        {
          applyRecord(((ColumnCodec) elements[5]).columnIndex + 3);
          // maxLsn follows the row just applied, whose LSN next left in currentLsn.
          if (rowChanged)
          {
            maxLsn = currentLsn;
          }
          // The row at the current cursor position is read only while the position is still below
          // high.
          if (cursorLsn < high)
            hasMore = next();
          else
            hasMore = false;
        }
        while (hasMore);
      }
      if (maxLsn != 0)
        Packer.packLong64(result.buffer, 1, maxLsn);
    }
    finally
    {
      currentBlock = null;
    }
  }

  /**
   * Sets the window and pending set that findBlockVersion uses, under the same lock that
   * getSnapshotLsn and getTxStartLsn read under.
   */
  final void setRange(DbEntryIndex pend, long low, long high)
  {
    synchronized (logManager)
    {
      rangeStart = low;
      rangeEnd = high;
      pendingTx = pend;
    }
  }

  /**
   * Drops every mark and returns the lowest block marked since the bitmap was created, or -1 if
   * nothing was marked.
   */
  final int resetBlockMarks()
  {
    if (bitmap != null)
    {
      bitmap = null;
      return lowestMarkedBlock;
    }
    return -1;
  }

  /**
   * Example: block 2500 is on page 2 (2500/1024), at bit 452 of that page. That is byte 56 of the
   * page, tested with mask 1<<4.
   */
  final boolean isBlockMarked(int block)
  {
    if (bitmap != null)
    {
      // Pages never allocated, or past the end of the array, count as unmarked.
      int page = block / PAGE_BITS;
      if (bitmap.length > page && bitmap[page] != null)
      {
        int bit = block - page * PAGE_BITS;
        int index = bit / 8;
        return (bitmap[page][index] & 1 << bit % 8) != 0;
      }
    }
    return false;
  }

  /**
   * Records block in the bitmap, doing nothing for a table that has a snapshot. The first mark
   * registers this log with files.trackLog. The page array grows to page+1 entries, old pages are
   * copied over, and a page's 128 bytes are allocated when first needed.
   */
  final void markBlock(int block)
  {
    if (table.snapshot == null)
    {
      int page = block / PAGE_BITS;
      int bit = block - page * PAGE_BITS;
      int index = bit / 8;
      // lowestMarkedBlock starts at the first mark and only moves down afterwards.
      if (bitmap == null)
      {
        lowestMarkedBlock = block;
      }
      else if (block < lowestMarkedBlock)
      {
        lowestMarkedBlock = block;
      }
      if (bitmap == null || bitmap.length <= page)
      {
        byte[][] pages = new byte[page + 1][];
        if (bitmap == null)
        {
          // trackLog is called only when the bitmap goes from null to allocated, which is once per
          // mark cycle ended by resetBlockMarks.
          connection.dataStore.files.trackLog(this);
        }
        else
        {
          System.arraycopy(bitmap, 0, pages, 0, bitmap.length);
        }
        bitmap = pages;
      }
      if (bitmap[page] == null)
      {
        bitmap[page] = new byte[PAGE_BYTES];
      }
      // Same addressing as isBlockMarked. Block 2500 sets bit 4 of byte 56 on page 2.
      bitmap[page][index] |= 1 << bit % 8;
    }
  }

  //Walks back from lsn to the savepoint (or transaction start), undoing
  //or redoing each record.
  final void rollbackTo(Savepoint id, long lsn, boolean undo)
  {
    // A lock set left from an earlier walk is released before a new one is created for this walk.
    if (lockSet != null)
    {
      releaseLockSet();
    }
    lockSet = new ResourceLock();
    sawCommit = false;
    try
    {
      // goToLsn, next, goToLsn loads the row at lsn into buffer3 while keeping cursorLsn at lsn
      // for prior to follow.
      goToLsn(lsn);
      next();
      goToLsn(lsn);
      inSavepoint = true;

      // The walk stops at the savepoint's LSN, or at the transaction's start when no savepoint is
      // given.
      long position = this.txStartLsn;
      if (id != null)
      {
        position = id._lsn;
      }
      // The row at the stop position itself is not processed. With a start of 100 and rows at 100,
      // 250 and 400 walked from 400, rows 400 and 250 are handled. A PriorLSN of 0 also ends the
      // walk.
      while (position < cursorLsn && cursorLsn != 0)
      {
        int pos0 = ((ColumnCodec) elements[5]).columnIndex + 3;
        // undo selects undoRecord for file-stream records. Otherwise redoRecord reverses block
        // records.
        if (undo)
        {
          undoing = true;
          undoRecord(pos0);
          undoing = false;
        }
        else
          redoRecord(pos0);
        // prior follows the current row's PriorLSN column to the row before it.
        prior();
      }
    }
    finally
    {
      undoing = false;
      scratch = null;
      releaseLockSet();
      inSavepoint = false;
    }
  }

  final boolean isUndoing()
  {
    return undoing;
  }

  /**
   * A redo-direction rollback outside a findBlockVersion range, where rangeEnd is 0, closes the
   * compensating row and logs a COMMIT. An undo-direction rollback leaves both to the caller.
   */
  final void rollbackSavepoint(Savepoint id, long lsn, boolean undo)
  {
    rollbackTo(id, lsn, undo);
    if (!undo && rangeEnd == 0)
    {
      flush();
      logCommit();
    }
  }

  final boolean isPositioned()
  {
    if (writePos != endPos && rowBuffer[endPos] == 21 && writePos != endPos + 13 + 3)
    {
    }
    return true;
  }

  /**
   * Display names for dumpRecords. Op 26 and any unknown op give null.
   */
  private static String opName(int op)
  {
    switch (op)
    {
      case 1:
        return "INSERT";
      case 2:
        return "DELETE";
      case 3:
        return "SET";
      case 4:
        return "CLEAR";
      case 5:
        return "ALLOC_BLOCK";
      case 6:
        return "DELETE_BLOCK";
      case 7:
        return "INC_COVER_COUNT";
      case 8:
        return "UPDATE_BYTE";
      case 9:
        return "UPDATE_SHORT";
      case 10:
        return "UPDATE_INT";
      case 11:
        return "LOG_UPDATE_LONG";
      case 12:
        return "ACTION_COMPLETE";
      case 13:
        return "INC_ROWCOUNT";
      case 14:
        return "DEC_ROWCOUNT";
      case 15:
        return "INC_NEXTROW";
      case 16:
        return "DEC_NEXTROW";
      case 17:
        return "ADDKEY";
      case 18:
        return "DELETEKEY";
      case 19:
        return "FIXED_UPDATEKEY";
      case 20:
        return "NAME";
      case 21:
        return "BACKLINK";
      case 22:
        return "CHECK";
      case 23:
        return "COMMIT";
      case 24:
        return "BACKLENGTH";
      case 25:
        return "STREAMLOCK";
      case 27:
        return "XA_FORGET";
      case 28:
        return "XA_HEURISTIC_COMMIT";
      case 29:
        return "XA_HEURISTIC_ROLLBACK";
      case 30:
        return "LOG_INSERT";
      case 31:
        return "LOG_DELETE";
      case 32:
        return "LOG_UPDATE";
      case 33:
        return "LOG_PREFIX_INSERT";
      case 34:
        return "LOG_PREFIX_DELETE";
      case 35:
        return "LOG_PREFIX";
      case 36:
        return "LOG_APPEND_BLOCK";
      case 37:
        return "LOG_PHYS_UNDO";
      case 38:
        return "LOG_FILE_WRITE";
      case 39:
        return "LOG_NEW_STREAM";
      case 40:
        return "XA_END";
      case 41:
        return "XA_PREPARE";
      case 42:
        return "XA_COMMIT";
      case 43:
        return "XA_ROLLBACK";
      case 44:
        return "ROWLOCK";
      case 45:
        return "LOG_UPDATE_INT";
      default:
        return null;
    }
  }

  private static String opNameAt(byte[] buffer, int pos)
  {
    return opName(buffer[pos] & 0xff);
  }

  /**
   * Returns the full size in bytes of the record at pos, op byte included, or 0 for an unknown op.
   * Packed ints store their extra byte count in the low 5 bits of their first byte, so (b & 0x1f)
   * + 1 is a packed field's size.
   */
  private final int recordLength(byte[] buffer, int pos)
  {
    switch (buffer[pos] & 0xff)
    {
      case 1:
      case 2:
      case 3:
      case 4:
        // The data length is at pos+5. For example, an INSERT of 20 bytes is 1 + 4 + 2 + 2 + 20 =
        // 29.
        return Packer.unpackShort(buffer, pos + 1 + 4) + 9;
      case 5:
      case 6:
        return 5;
      // In ascii form the count is a packed long after the 7 fixed bytes. For example, a first
      // byte with low bits 2 gives 7 + 3 = 10.
      case 7:
        if (asciiFormat)
          return 7 + (buffer[pos + 7] & 0x1f) + 1;
        return 11;
      case 8:
        return 9;
      case 9:
        return 11;
      case 10:
      case 45:
        return 15;
      case 11:
        return 23;
      case 12:
        return 1;
      case 13:
      case 14:
      case 15:
      case 16:
        return 5;
      case 17:
      case 18:
        return Packer.unpackShort(buffer, pos + 1 + 4) + 7;
      // The header is 13 bytes plus the key. The field at pos+7 is count*2, covering both the old
      // and the new image that logFixedUpdateKey's caller appends.
      case 19:
        return 13 + Packer.unpackShort(buffer, pos + 1 + 4) + Packer.unpackShort(buffer, pos + 1 + 4 + 2);
      case 20:
        return Packer.unpackShort(buffer, pos + 1) + 3;
      case 21:
        return 13;
      case 22:
        return 7 + Packer.unpackShort(buffer, pos + 1 + 4);
      case 23:
        return 1;
      case 24:
        return 3;
      case 25:
        {
          // STREAMLOCK holds three packed ints, a flag byte, then a 2-byte name length and the
          // name, as logStreamLock writes them.
          int off = 1;
          off += (buffer[pos + off] & 0x1f) + 1;
          off += (buffer[pos + off] & 0x1f) + 1;
          off += (buffer[pos + off] & 0x1f) + 1;
          off++;
          return off + Packer.unpackShort(buffer, pos + off) + 2;
        }
      // XA records hold a 2-byte data length at pos+1 and then the data. XA_PREPARE adds one
      // xaState byte, hence its 4.
      case 27:
      case 28:
      case 29:
      case 40:
      case 42:
      case 43:
        return 3 + Packer.unpackShort(buffer, pos + 3 - 2);
      case 30:
        return 1 + (buffer[pos + 1] & 0x1f) + 1;
      case 31:
      case 34:
        return 1 + (buffer[pos + 1] & 0x1f) + 1;
      case 32:
        {
          int off = 1;
          off += (buffer[pos + off] & 0x1f) + 1;
          off += (buffer[pos + off] & 0x1f) + 1;
          off++;
          return off + ((buffer[pos + off] & 0x1f) + 1);
        }
      case 33:
        {
          // LOG_PREFIX_INSERT holds a packed id, then one unsigned length byte (masked with 0xff,
          // not 0x1f) and that many name bytes.
          int start = pos;
          pos++;
          int end = pos + ((buffer[pos] & 0x1f) + 1);
          return end + ((buffer[end] & 0xff) + 1) - start;
        }
      // LOG_PREFIX holds one length byte and then that many bytes.
      case 35:
        return 2 + (buffer[pos + 1] & 0xff);
      case 36:
        {
          int start = pos;
          pos++;
          int end = pos + ((buffer[pos] & 0x1f) + 1);
          return end + ((buffer[end] & 0x1f) + 1) - start;
        }
      case 37:
        return 1;
      case 38:
        {
          int off = 1;
          off += (buffer[pos + off] & 0x1f) + 1;
          off += (buffer[pos + off] & 0x1f) + 1;
          return off + ((buffer[pos + off] & 0x1f) + 1);
        }
      case 39:
        return 1;
      case 41:
        return 4 + Packer.unpackShort(buffer, pos + 3 - 2);
      case 44:
        {
          int off = 1;
          return off + ((buffer[pos + off] & 0x1f) + 1) + 1;
        }
      // A 0 here would stop recursion-based parsers from moving forward, since the next record
      // would start at the same position.
      default:
        return 0;
    }
  }

  //Locates the block a record refers to during recovery or replay
  private RowRecord findBlock(int keyHash)
  {
    // In single-block mode only records for that block resolve. Every other key gives null, so
    // those records are skipped.
    if (currentBlock != null)
    {
      if (keyHash == currentBlock.keyHash)
        return currentBlock;
      return null;
    }

    RowRecord block;
    synchronized (lockSet)
    {
      // With the store's cacheLoad above 66, the key is evicted from the table before it is
      // acquired.
      if (table != null && table.store.cacheLoad() > 66)
        table.evict(keyHash);
      // lockSet must already exist, as recoverRange and rollbackTo create it. The block stays held
      // until releaseBlock or releaseLockSet.
      block = lockSet.acquire(table, keyHash);
    }
    return block;
  }

  //Block index of block records, -1 for the others
  private static final int blockIdAt(byte[] buffer, int pos)
  {
    // These ops store their block id as an int at pos+1.
    switch (buffer[pos] & 0xff)
    {
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 13:
      case 14:
      case 15:
      case 16:
      case 19:
      case 22:
      case 45:
        return Packer.unpackInt(buffer, pos + 1);
      default:
        return -1;
    }
  }

  //Locate block that a record is about.  Caller needs to release this reference
  private RowRecord resolveBlock(byte[] buffer, int pos)
  {
    // The block ops resolve to a block. FIXED_UPDATEKEY and CHECK resolve only while replaying.
    // Every other op gets null and is handled by its op code instead.
    switch (buffer[pos] & 0xff)
    {
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 13:
      case 14:
      case 15:
      case 16:
      case 45:
        break;
      case 19:
      case 22:
        if (!replaying)
          return null;
        break;
      default:
        return null;
    }
    return findBlock(Packer.unpackInt(buffer, pos + 1));
  }

  /**
   * Only blocks taken from lockSet are released. A block supplied as currentBlock belongs to
   * findBlockVersion's caller.
   */
  private void releaseBlock(RowRecord block)
  {
    if (block != null && currentBlock == null)
    {
      lockSet.release(block, table);
    }
  }

  /**
   * Writes one image of a FIXED_UPDATEKEY record into a block. The record layout is: key length at
   * pos+5, image bytes (count*2) at pos+7, origin at pos+9, block offset at pos+11, then the key
   * at pos+13, then the old image and then the new image. afterImage selects the new image. When
   * locate is set, the row is found again through the key instead of the stored offset.
   */
  private void applyUpdate(RowRecord block, int pos, boolean locate, boolean afterImage)
  {
    short keyLength = Packer.unpackShort(buffer3, pos + 1 + 4);
    int count = Packer.unpackShort(buffer3, pos + 1 + 4 + 2) / 2;
    short origin = Packer.unpackShort(buffer3, pos + 1 + 4 + 2 + 2);
    short blockOffset = Packer.unpackShort(buffer3, pos + 1 + 4 + 2 + 2 + 2);
    // dataPos starts at the old image. afterImage moves it by count bytes to the new one.
    int dataPos = pos + 13 + keyLength;
    int keyPos = pos + 13;
    if (afterImage)
    {
      dataPos += count;
    }
    ConnectionContext context;
    // Only reversals in cache mode on a table without a snapshot log a compensating record.
    if (shouldLog() && !afterImage)
      context = ((DataStoreConnection) connection).connState;
    else
      context = null;
    // The table's shared rowFormat buffer is used to load and seek the key, so this whole step
    // holds its monitor.
    synchronized (table.rowFormat)
    {
      int offset;
      if (locate)
      {
        RowFormat format = table.rowFormat;
        StreamView view = format.buffer;
        view.source.state.position = 0;
        view.load(true, buffer3, keyPos, keyLength);
        // Any makeSpace result other than 513 ends the update without writing, after a second
        // makeSpace call.
        if (format.makeSpace(view) != 513)
        {
          format.makeSpace(view);
          return;
        }
        ((Cursor) view).locator.seek(origin, 0);
        offset = ((RowLocator) ((Cursor) view).locator).offset;
        block = format.current.block;
      }
      else
      {
        offset = blockOffset;
      }
      // The compensating record stores the block's current bytes as the old image and the bytes
      // about to be written as the new image, then flushes the connection's log.
      if (context != null)
      {
        block.touch();
        logFixedUpdateKey(buffer3, keyPos, keyLength, block, offset, origin, count);
        appendBytes(block.buffer, offset, count);
        appendBytes(buffer3, dataPos, count);
        context.log.flush();
      }
      // The chosen image is copied over count bytes at the resolved offset.
      System.arraycopy(buffer3, dataPos, block.buffer, offset, count);
    }
  }

  //Redo one log record, then the ones that follow it in the same log row
  private void applyRecord(int pos)
  {
    byte[] buffer = buffer3;
    // The record's size is taken before anything changes, because recursion to the next record
    // needs it.
    int size = recordLength(buffer, pos);
    RowRecord block = resolveBlock(buffer, pos);
    int op = buffer[pos] & 0xff;

    try
    {
      // Records with a resolved block change it. Records without one change transaction
      // bookkeeping in activeTx, or redo block allocation.
      if (block != null)
      {
        // The block's stamp at byte 1 decides whether this row is already contained in it.
        long blockLsn = Packer.unpackLong64(block.buffer, 1);
        if (replaying)
          noteLsn(blockLsn, block);
        // In cache mode, only rows newer than the block's stamp are redone. For example, stamp
        // 0x500 skips a row at 0x480 and redoes one at 0x600. In single-block mode every matching
        // record is applied.
        if (currentBlock != null || blockLsn < currentLsn)
        {
          rowChanged = true;
          switch (op)
          {
            // INSERT: the bytes from offset onward move right by the data length, the logged bytes
            // go in at offset, and the high offset at byte 17 grows by the same amount.
            case 1:
              {
                int fill = size - 9;
                int offset = readLength(buffer, pos);
                // The shift copies up to the block's end minus one, so bytes pushed past that end
                // are dropped.
                short pageHighOffset = Packer.unpackShort(block.buffer, 17);
                System.arraycopy(block.buffer, offset, block.buffer, offset + fill,
                                 block.buffer.length - 1 - offset - fill);
                System.arraycopy(buffer, pos + 9, block.buffer, offset, fill);
                Packer.packShort(block.buffer, 17, pageHighOffset + fill);
              }
              break;
            // DELETE: the bytes after the removed span move left over it, and the high offset at
            // byte 17 shrinks by its length.
            case 2:
              {
                int fill = size - 9;
                int offset = readLength(buffer, pos);
                short pageHighOffset = Packer.unpackShort(block.buffer, 17);
                System.arraycopy(block.buffer, offset + fill, block.buffer, offset,
                                 block.buffer.length - 1 - offset - fill);
                Packer.packShort(block.buffer, 17, pageHighOffset - fill);
              }
              break;
            case 3:
              {
                int fill = size - 9;
                int offset = readLength(buffer, pos);
                System.arraycopy(buffer, pos + 9, block.buffer, offset, fill);
              }
              break;
            // INC_COVER_COUNT adds the logged count to the field at the logged offset, using a
            // 48-bit or an int layout.
            case 7:
              {
                short offset = Packer.unpackShort(buffer, pos + 1 + 4);
                long value = readFieldValue(buffer, pos);
                addToField(block.buffer, offset, value);
              }
              break;
            case 8:
              {
                short offset = Packer.unpackShort(buffer, pos + 1 + 4);
                byte b = buffer[pos + 1 + 4 + 2 + 1];
                block.buffer[offset] = b;
              }
              break;
            case 9:
              {
                short offset = Packer.unpackShort(buffer, pos + 1 + 4);
                short value = Packer.unpackShort(buffer, pos + 1 + 4 + 2 + 2);
                Packer.packShort(block.buffer, offset, value);
              }
              break;
            case 10:
            case 45:
              {
                short offset = Packer.unpackShort(buffer, pos + 1 + 4);
                int v = Packer.unpackInt(buffer, pos + 1 + 4 + 2 + 4);
                Packer.packInt(block.buffer, offset, v);
              }
              break;
            case 11:
              {
                short offset = Packer.unpackShort(buffer, pos + 1 + 4);
                long value = Packer.unpackLong64(buffer, pos + 1 + 4 + 2 + 8);
                Packer.packLong64(block.buffer, offset, value);
              }
              break;
            case 13:
              adjustRowCount(block, 1);
              break;
            case 14:
              adjustRowCount(block, -1);
              break;
            // INC_NEXTROW and DEC_NEXTROW adjust the 64-bit next-row id at
            // RowFormat.nextRowOffset.
            case 15:
              {
                long rowId = Packer.unpackLong64(block.buffer, RowFormat.nextRowOffset(asciiFormat));
                Packer.packLong64(block.buffer, RowFormat.nextRowOffset(asciiFormat), rowId + 1L);
              }
              break;
            case 16:
              {
                long rowId = Packer.unpackLong64(block.buffer, RowFormat.nextRowOffset(asciiFormat));
                Packer.packLong64(block.buffer, RowFormat.nextRowOffset(asciiFormat), rowId - 1L);
              }
              break;
            // FIXED_UPDATEKEY is redone by writing its new image at the stored block offset.
            case 19:
              applyUpdate(block, pos, false, true);
              break;
            // CHECK copies the logged image over the block from byte 1, but only while replaying.
            case 22:
              if (replaying)
              {
                System.arraycopy(buffer, pos + 7, block.buffer, 1, size - 7);
              }
              break;
            default:
              break;
          }
          // In cache mode a changed block is touched and queued on dirtyHead, so the row's
          // flushDirty writes it back with this row's stamp.
          if (currentBlock == null && block != null)
          {
            block.touch();
            markDirty(block);
          }
        }
      }
      else
      {
        switch (op)
        {
          // Block allocation and deletion are redone through the table only in cache mode. In
          // single-block mode they are ignored here.
          case 5:
            {
              int blockId = Packer.unpackInt(buffer, pos + 1);
              if (currentBlock == null)
                table.redoBlock(this, blockId, currentLsn, true);
            }
            break;
          case 6:
            {
              int blockId = Packer.unpackInt(buffer, pos + 1);
              if (currentBlock == null)
                table.redoBlock(this, blockId, currentLsn, false);
            }
            break;
          // NAME records give the matching activeTx entry its transaction name.
          case 20:
            {
              RecordNode tx;
              if (activeTx != null
                  && (tx = activeTx.find(getColumn(1).getInt(), getColumn(2).getInt())) != null)
              {
                tx.name = readName(buffer, pos);
              }
            }
            break;
          // COMMIT ends a plain transaction (kind 0). XA entries stay until their XA records
          // settle them.
          case 23:
            if (currentBlock == null && activeTx != null)
            {
              RecordNode tx = activeTx.find(getColumn(1).getInt(), getColumn(2).getInt());
              if (tx != null && tx.kind == 0)
              {
                activeTx.remove(getColumn(1).getInt(), getColumn(2).getInt());
              }
            }
            break;
          // STREAMLOCK and ROWLOCK add LockEntry or TreeNode children to the entry, which
          // recoverTx passes on for a prepared transaction.
          case 25:
          case 44:
            {
              RecordNode tx;
              if (activeTx != null
                  && (tx = activeTx.find(getColumn(1).getInt(), getColumn(2).getInt())) != null)
              {
                int p = pos + 1;
                if (tx.children == null)
                  tx.children = new Vector();
                // The break leaves the whole switch once the ROWLOCK node is stored.
                if (op == 44)
                {
                  TreeNode position = new TreeNode();
                  position.position = Packer.unpackAsciiInt(buffer, p);
                  p += (buffer[p] & 0x1f) + 1;
                  position.ascending = (buffer[p] & 0x01) == 1;
                  tx.children.addElement(position);
                  break;
                }
                int txId = Packer.unpackAsciiInt(buffer, p);
                p += (buffer[p] & 0x1f) + 1;
                int mask = Packer.unpackAsciiInt(buffer, p);
                p += (buffer[p] & 0x1f) + 1;
                int pending = Packer.unpackAsciiInt(buffer, p);
                p += (buffer[p] & 0x1f) + 1;
                boolean blocked = (buffer[p] & 0x01) == 1;
                p++;
                short length = Packer.unpackShort(buffer, p);
                p += 2;
                stringDecoder.decode(buffer, p, length);
                LockEntry lock = new LockEntry(stringDecoder.getDecodedString(), txId);
                lock.blocked = blocked;
                lock.mask = mask;
                lock.pending = pending;
                tx.children.addElement(lock);
              }
            }
            break;
          // XA_FORGET, XA_COMMIT and XA_ROLLBACK remove both the entry and any matching entry from
          // activeTx.
          case 27:
          case 42:
          case 43:
            {
              RecordNode tx;
              if (activeTx != null
                  && (tx = activeTx.find(getColumn(1).getInt(), getColumn(2).getInt())) != null)
              {
                readTxHeader(tx, pos);
                RecordNode match = activeTx.findMatching(tx);
                if (match != null)
                  activeTx.unlink(match);
                activeTx.unlink(tx);
              }
            }
            break;
          // Heuristic outcomes and XA_PREPARE keep the entry, with its kind and data recorded. The
          // matching entry is moved out of the list and becomes the entry's parent, which
          // redoChain follows.
          case 28:
          case 29:
          case 41:
            {
              RecordNode tx;
              if (activeTx != null
                  && (tx = activeTx.find(getColumn(1).getInt(), getColumn(2).getInt())) != null)
              {
                int p = readTxHeader(tx, pos);
                RecordNode match = activeTx.findMatching(tx);
                activeTx.unlink(match);
                // XA_PREPARE stores the xaState byte that logXaRecord appended after the data.
                if (op == 41)
                {
                  tx.xaFlag = buffer[p];
                }
                tx.parent = match;
              }
            }
            break;
          // LOG_PHYS_UNDO marks the entry dirty. rollbackTx's second pass and redoChain both test
          // that flag.
          case 37:
            {
              RecordNode tx;
              if (activeTx != null
                  && (tx = activeTx.find(getColumn(1).getInt(), getColumn(2).getInt())) != null)
              {
                tx.dirty = true;
              }
            }
            break;
          // XA_END links a matching entry as parent only when one exists.
          case 40:
            {
              RecordNode tx;
              if (activeTx != null
                  && (tx = activeTx.find(getColumn(1).getInt(), getColumn(2).getInt())) != null)
              {
                readTxHeader(tx, pos);
                RecordNode match = activeTx.findMatching(tx);
                if (match != null)
                {
                  activeTx.unlink(match);
                  tx.parent = match;
                }
              }
            }
            break;
          default:
            break;
        }
      }
    }
    finally
    {
      // The lock-set block is released before recursing, so only one block of the row is held at a
      // time.
      releaseBlock(block);
    }
    // Records in a row are redone in log order. Each call handles one record and recurses on the
    // next until recordEnd.
    int next = pos + size;
    if (next < recordEnd)
    {
      applyRecord(next);
    }
  }

  /**
   * While replaying, a block whose stamp is older than the row being redone lowers the table's
   * redoLsn to that row, when this beats the current redoLsn and the block's flags 0x204 are
   * clear. recoverRange treats Long.MAX_VALUE as not set.
   */
  final void noteLsn(long lsn, RowRecord block)
  {
    if (replaying && lsn < currentLsn && currentLsn < ((AbstractSegment) table).redoLsn
        && (block.flags & 0x204) == 0)
    {
      ((AbstractSegment) table).redoLsn = currentLsn;
    }
  }

  /**
   * Copies an XA record's header into tx. kind becomes the op, offset the row's PriorLSN, and data
   * the length-prefixed bytes at pos+1. It returns the position after the data, where XA_PREPARE
   * keeps its extra byte.
   */
  private final int readTxHeader(RecordNode tx, int pos)
  {
    byte[] buffer = buffer3;
    tx.kind = buffer[pos] & 0xff;
    int p = pos + 1;
    tx.offset = getColumn(4).getLong();
    short length = Packer.unpackShort(buffer, p);
    p += 2;
    byte[] copy = new byte[length];
    System.arraycopy(buffer, p, copy, 0, length);
    tx.data = copy;
    return p + length;
  }

  /**
   * Decodes a length-prefixed name through the shared stringDecoder. The returned String is taken
   * before the next decode.
   */
  private String readName(byte[] buffer, int pos)
  {
    short length = Packer.unpackShort(buffer, pos + 1);
    stringDecoder.decode(buffer, pos + 1 + 2, length);
    return stringDecoder.getDecodedString();
  }

  //Reverses the records of one log row, last record first
  private final void redoRecord(int pos)
  {
    // Reversal starts with the last record of the row. Recursing before handling pos undoes later
    // changes before earlier ones.
    byte[] buffer = buffer3;
    int size = recordLength(buffer, pos);
    if (pos + size < recordEnd)
      redoRecord(pos + size);

    // resolveBlock takes the block from lockSet or currentBlock. The finally block releases it on
    // every path.
    RowRecord x = resolveBlock(buffer, pos);
    int op = buffer[pos] & 0xff;
    // ACTION_COMPLETE in cache mode ends a completed action. rollbackTx's first pass, or a log
    // without undo data, stops here through TxException 6023. Otherwise the marker is copied into
    // the compensating log.
    if (op == 12 && currentBlock == null)
    {
      sawCommit = true;
      skipUntilCommit = false;
      if (!checking && (replaying || noUndoLog))
        throw new TxException(6023, null);
      logActionComplete();
    }
    try
    {
      // In single-block mode any record that resolved to the block counts as a change for
      // replayAhead.
      if (currentBlock != null && x != null)
        rowChanged = true;
      // After an ACTION_COMPLETE, FIXED_UPDATEKEY is reversed by locating the row by key. The
      // stored block is released first and not used.
      if (op == 19 && sawCommit)
      {
        if (x != null)
        {
          releaseBlock(x);
          x = null;
        }
        applyUpdate(x, pos, true, false);
      }
      else if (x != null)
      {
        switch (op)
        {
          // The inverse of INSERT removes the inserted bytes. The DELETE record must be logged
          // before the removal, because logRange copies the bytes that are still in the block.
          case 1:
            {
              x.touch();
              int fill = size - 9;
              int offset = readLength(buffer, pos);
              // A span ending past the high offset at byte 17 is reported to the log manager as
              // corruption before the shift.
              if (shouldLog())
                logDelete(x, offset, fill);
              short t = Packer.unpackShort(x.buffer, 17);
              if (offset + fill > t)
                logManager.reportCorruption();
              System.arraycopy(x.buffer, offset + fill, x.buffer, offset, t - (offset + fill));
              Packer.packShort(x.buffer, 17, t - fill);
            }
            break;
          // The inverse of DELETE puts the saved bytes back. The INSERT record is logged after the
          // bytes are restored, so logRange captures them.
          case 2:
            {
              x.touch();
              int fill = size - 9;
              int offset = readLength(buffer, pos);
              short t = Packer.unpackShort(x.buffer, 17);
              System.arraycopy(x.buffer, offset, x.buffer, offset + fill, t - offset);
              System.arraycopy(buffer, pos + 9, x.buffer, offset, fill);
              Packer.packShort(x.buffer, 17, t + fill);
              if (shouldLog())
                logInsert(x, offset, fill);
            }
            break;
          // SET and CLEAR are reversed by the two copy helpers, which log CLEAR and SET
          // respectively.
          case 3:
            copyBlockData(x, pos, size, shouldLog());
            break;
          case 4:
            copyBlockBytes(x, pos, size, shouldLog());
            break;
          // The cover count is reduced by the logged amount, and the compensating record logs the
          // negated count.
          case 7:
            {
              x.touch();
              short index = Packer.unpackShort(buffer, pos + 1 + 4);
              long covers = readFieldValue(buffer, pos);
              if (shouldLog())
                logIncCoverCount(x, index, -covers);
              addToField(x.buffer, index, -covers);
            }
            break;
          // Update records keep the old value right after the offset at pos+7. The log helpers
          // read the block's current value as the new record's old value, so they run before the
          // write.
          case 8:
            {
              x.touch();
              short offset = Packer.unpackShort(buffer, pos + 1 + 4);
              byte b = buffer[pos + 1 + 4 + 2];
              if (shouldLog())
                logUpdateByte(x, offset, b);
              x.buffer[offset] = b;
            }
            break;
          case 9:
            {
              x.touch();
              short offset = Packer.unpackShort(buffer, pos + 1 + 4);
              short value = Packer.unpackShort(buffer, pos + 1 + 4 + 2);
              if (shouldLog())
                logUpdateShort(x, offset, value);
              Packer.packShort(x.buffer, offset, value);
            }
            break;
          case 10:
          case 45:
            {
              x.touch();
              short offset = Packer.unpackShort(buffer, pos + 1 + 4);
              int v = Packer.unpackInt(buffer, pos + 1 + 4 + 2);
              // LOG_UPDATE_INT records carry both values. Plain UPDATE_INT compensations copy the
              // current bytes from the block.
              if (shouldLog())
              {
                if (op == 45)
                  logUpdateInt(x, offset, Packer.unpackInt(x.buffer, offset), v);
                else
                  logUpdateIntOld(x, offset, v);
              }
              Packer.packInt(x.buffer, offset, v);
            }
            break;
          case 11:
            {
              x.touch();
              short offset = Packer.unpackShort(buffer, pos + 1 + 4);
              long value2 = Packer.unpackLong64(buffer, pos + 1 + 4 + 2);
              if (shouldLog())
                logUpdateLong(x, offset, value2);
              Packer.packLong64(x.buffer, offset, value2);
            }
            break;
          // INC_ROWCOUNT is reversed by a decrement, and the opposite record is logged.
          case 13:
            x.touch();
            if (shouldLog())
            {
              logDecRowCount(x);
            }
            adjustRowCount(x, -1);
            break;
          case 14:
            x.touch();
            if (shouldLog())
            {
              logIncRowCount(x);
            }
            adjustRowCount(x, 1);
            break;
          case 15:
            {
              x.touch();
              if (shouldLog())
              {
                logDecNextRow(x);
              }
              long rowId = Packer.unpackLong64(x.buffer, RowFormat.nextRowOffset(asciiFormat));
              Packer.packLong64(x.buffer, RowFormat.nextRowOffset(asciiFormat), rowId - 1L);
            }
            break;
          case 16:
            {
              x.touch();
              if (shouldLog())
                logIncNextRow(x);
              long rowId = Packer.unpackLong64(x.buffer, RowFormat.nextRowOffset(asciiFormat));
              Packer.packLong64(x.buffer, RowFormat.nextRowOffset(asciiFormat), rowId + 1L);
            }
            break;
          case 19:
            applyUpdate(x, pos, false, false);
            break;
          default:
            break;
        }
      }
      else if (!skipUntilCommit)
      {
        // Without a block and outside a skip, LOG_* file records are left for undoRecord. All
        // other ops read a block id at pos+1.
        switch (op)
        {
          case 30:
          case 31:
          case 32:
          case 33:
          case 34:
          case 35:
          case 36:
          case 37:
          case 38:
          case 39:
            break;
          default:
            {
              int blockId = Packer.unpackInt(buffer, pos + 1);
              // Tables marked redoOnly only track whether block events concern currentBlock. A
              // BACKLINK for it records gcLsn for replayAhead and clears rowChanged.
              if (table.redoOnly)
              {
                switch (op)
                {
                  case 5:
                  case 6:
                    if (currentBlock != null && table.blockOwner(blockId) == currentBlock.keyHash)
                    {
                      rowChanged = true;
                    }
                    break;
                  case 21:
                    if (currentBlock != null && currentBlock.keyHash == blockId)
                    {
                      gcLsn = Packer.unpackLong64(buffer, pos + 1 + 4);
                      rowChanged = false;
                    }
                    break;
                  default:
                    break;
                }
              }
              else
              {
                // Other tables undo allocations and deletions through the table, passing the
                // connection state only when logging.
                switch (op)
                {
                  case 5:
                    table.undoAlloc(blockId, shouldLog() ?
                        ((DataStoreConnection) connection).connState : null);
                    break;
                  case 6:
                    table.undoDelete(blockId, shouldLog() ?
                        ((DataStoreConnection) connection).connState : null);
                    // In cache mode the undeleted block is fetched through the lock set and
                    // discarded. The finally block releases it.
                    if (currentBlock == null)
                    {
                      x = findBlock(blockId);
                      x.discard();
                    }
                    break;
                  default:
                    break;
                }
              }
            }
            break;
        }
      }
    }
    finally
    {
      releaseBlock(x);
    }
  }

  /**
   * Adds value to a 48-bit field in ascii form, or to an int field truncated to 32 bits otherwise.
   */
  private void addToField(byte[] buffer, int offset, long value)
  {
    if (asciiFormat)
      Packer.packLong48(buffer, offset, Packer.unpackLong48(buffer, offset) + value);
    else
      Packer.packInt(buffer, offset, Packer.unpackInt(buffer, offset) + (int) value);
  }

  /**
   * The count or value follows the 2-byte offset at pos+7, packed in ascii form and a plain int
   * otherwise.
   */
  private long readFieldValue(byte[] buffer, int pos)
  {
    if (asciiFormat)
      return Packer.unpackAsciiLong(buffer, pos + 1 + 4 + 2);
    return Packer.unpackInt(buffer, pos + 1 + 4 + 2);
  }

  /**
   * In ascii form the row count's high 32 bits live at offset 19. For example, low 0xFFFFFFFF and
   * high 0, plus 1, becomes low 0 and high 1.
   */
  private final void adjustRowCount(RowRecord r, int count)
  {
    long value = Packer.unpackInt(r.buffer, RowFormat.rowCountOffset(asciiFormat));
    if (asciiFormat)
      value = (value & 0xffffffffL) | ((long) Packer.unpackInt(r.buffer, 19) << 32);
    long result = value + count;
    Packer.packInt(r.buffer, RowFormat.rowCountOffset(asciiFormat), (int) result);
    if (asciiFormat)
      Packer.packInt(r.buffer, 19, (int) (result >> 32));
  }

  /**
   * Reverses a SET record by touching the block and, when log is set, recording the range as a
   * CLEAR record. The block bytes are not changed here.
   */
  private final void copyBlockData(RowRecord block, int pos, int size, boolean log)
  {
    block.touch();
    int fill = size - 9;
    int offset = readLength(buffer3, pos);
    if (log)
    {
      logClear(block, offset, fill);
    }
  }

  /**
   * Reverses a CLEAR record by copying its saved bytes back at the logged offset and, when log is
   * set, recording a SET.
   */
  private final void copyBlockBytes(RowRecord block, int pos, int size, boolean log)
  {
    block.touch();
    int fill = size - 9;
    int offset = readLength(buffer3, pos);
    System.arraycopy(buffer3, pos + 9, block.buffer, offset, fill);
    if (log)
    {
      logSet(block, offset, fill);
    }
  }

  //Undoes the file stream records of one log row, last record first
  private final void undoRecord(int pos)
  {
    // The size is read before recursing. The later records of the row are handled first, so
    // pendingOp set by a LOG_* record is consumed by the record just before it in the log.
    int size = recordLength(buffer3, pos);
    if (pos + size < recordEnd)
      undoRecord(pos + size);
    int op = buffer3[pos] & 0xff;
    switch (op)
    {
      // INSERT pairs with LOG_FILE_INSERT or LOG_PREFIX_INSERT, and otherwise only adds its data
      // length to an open file update.
      case 1:
        // The INSERT data starts with a 2-byte length, which is skipped, leaving fill-2 name bytes
        // for undoInsert.
        if (pendingOp == 30)
        {
          int fill = size - 9;
          pendingOp = 0;
          connection.dataStore.files.undoInsert(connection, savedTxId, buffer3, pos + 9 + 2, fill - 2);
          break;
        }
        // The full name is the saved prefix followed by this record's bytes. For example, a 4-byte
        // prefix and a 6-byte rest give 10 bytes.
        if (pendingOp == 33)
        {
          pendingOp = 0;
          short length = Packer.unpackShort(buffer3, pos + 9);
          ensureScratch(length + savedNameLength);
          System.arraycopy(buffer3, pos + 9 + 3, scratch, savedNameLength, length);
          connection.dataStore.files.undoInsert(connection, savedTxId, scratch, 0, savedNameLength + length);
          break;
        }
        if (fileOp != null)
        {
          fileOp.size += size - 9;
        }
        break;
      // DELETE pairs with LOG_FILE_DELETE or LOG_PREFIX_DELETE, and otherwise fills an open file
      // update's data images.
      case 2:
        if (pendingOp == 31)
        {
          pendingOp = 0;
          connection.dataStore.files.undoDelete(connection, savedTxId, buffer3, pos + 9 + 2,
                                                Packer.unpackShort(buffer3, pos + 9));
          break;
        }
        // The prefix is kept in scratch until the LOG_PREFIX record, which is processed next,
        // completes the name.
        if (pendingOp == 34)
        {
          pendingOp = 0;
          prefixLength = Packer.unpackShort(buffer3, pos + 9);
          ensureScratch(prefixLength);
          System.arraycopy(buffer3, pos + 9 + 3, scratch, 0, prefixLength);
          break;
        }
        if (fileOp != null)
        {
          int fill = size - 9;
          pos += 9;
          fileOp.size -= fill;
          // Pending bit 2 captures the first image and bit 1 the second. Each DELETE fills one
          // image in that order.
          if ((fileOp.pending & 2) != 0)
          {
            fileOp.firstData = new byte[fill];
            System.arraycopy(buffer3, pos, fileOp.firstData, 0, fill);
            fileOp.pending &= ~2;
          }
          else if ((fileOp.pending & 1) != 0)
          {
            fileOp.secondData = new byte[fill];
            System.arraycopy(buffer3, pos, fileOp.secondData, 0, fill);
            fileOp.pending &= ~1;
          }
          // Once every pending bit is cleared, the file update is complete and is undone as a
          // unit.
          if (fileOp.pending == 0)
          {
            LogFileOp done = fileOp;
            fileOp = null;
            connection.dataStore.files.undoUpdate(connection, done);
          }
        }
        break;
      // SET and CLEAR pair with a preceding LOG_FILE_WRITE. For CLEAR the record's bytes go to
      // undoWrite, and for SET null is passed.
      case 3:
      case 4:
        if (pendingOp == 38)
        {
          int fill = size - 9;
          pendingOp = 0;
          connection.dataStore.files.undoWrite(connection, savedTxId, op == 3 ? null : buffer3, pos + 9,
                                               fill, fileWriteOffset, fileWriteLength);
        }
        break;
      // ALLOC_BLOCK paired with LOG_NEW_STREAM frees the block, passing the connection state only
      // when the table has no snapshot.
      case 5:
        if (pendingOp == 39)
        {
          pendingOp = 0;
          ConnectionContext context;
          if (table.snapshot == null)
            context = ((DataStoreConnection) connection).connState;
          else
            context = null;
          table.freeBlock(context, Packer.unpackInt(buffer3, pos + 1));
        }
        break;
      // UPDATE_SHORT records serve an open file update. Pending bit 4 is cleared by the first one,
      // and bit 8 takes the old value at pos+7 as the update's offset.
      case 9:
        if (fileOp != null)
        {
          if ((fileOp.pending & 4) != 0)
          {
            fileOp.pending &= ~4;
            break;
          }
          if ((fileOp.pending & 8) != 0)
          {
            pos += 7;
            fileOp.offset = Packer.unpackShort(buffer3, pos);
            fileOp.pending &= ~8;
          }
        }
        break;
      // UPDATE_LONG restores the old value stored at pos+7 in the cached block, logging the
      // compensation first.
      case 11:
        {
          RowRecord block = resolveBlock(buffer3, pos);
          try
          {
            block.touch();
            short offset = Packer.unpackShort(buffer3, pos + 1 + 4);
            long value = Packer.unpackLong64(buffer3, pos + 1 + 4 + 2);
            if (shouldLog())
              logUpdateLong(block, offset, value);
            Packer.packLong64(block.buffer, offset, value);
          }
          finally
          {
            releaseBlock(block);
          }
        }
        break;
      // FIXED_UPDATEKEY is reversed through its key with the old image.
      case 19:
        applyUpdate(null, pos, true, false);
        break;
      // These LOG_* headers only remember their op and id, for the data record that comes before
      // them in the log.
      case 30:
        pendingOp = 30;
        skipHeader(pos);
        break;
      case 31:
      case 34:
        pendingOp = op;
        skipHeader(pos);
        break;
      case 32:
        {
          // LOG_UPDATE opens a file update. It reads a packed id, packed block id, flag byte and
          // packed position, and all flag bits start out pending.
          pos++;
          fileOp = new LogFileOp();
          fileOp.id = Packer.unpackAsciiInt(buffer3, pos);
          int p = pos + ((buffer3[pos] & 0x1f) + 1);
          fileOp.blockId = Packer.unpackAsciiInt(buffer3, p);
          p += (buffer3[p] & 0x1f) + 1;
          fileOp.flags = buffer3[p];
          fileOp.pending = fileOp.flags;
          p++;
          fileOp.position = Packer.unpackAsciiLong(buffer3, p);
        }
        break;
      case 33:
        pendingOp = 33;
        loadNameBuffer(pos);
        break;
      // Builds the name as this record's bytes followed by the prefix saved by LOG_PREFIX_DELETE.
      // For example, 3 bytes and a 5-byte prefix give 8.
      case 35:
        {
          pendingOp = 0;
          int length = size - 1 - 1;
          ensureScratch(length + prefixLength);
          // The saved prefix is moved right first, so the record's bytes can go at the front of
          // scratch.
          System.arraycopy(scratch, 0, scratch, length, prefixLength);
          System.arraycopy(buffer3, pos + 1 + 1, scratch, 0, length);
          connection.dataStore.files.undoDelete(connection, savedTxId, scratch, 0, prefixLength + length);
        }
        break;
      // LOG_APPEND_BLOCK undoes an append of count blocks and resets savedTxId.
      case 36:
        {
          int p = skipHeader(pos);
          int id = savedTxId;
          savedTxId = 0;
          int count = Packer.unpackAsciiInt(buffer3, p);
          connection.dataStore.files.undoAppend(connection, id, count);
        }
        break;
      // LOG_FILE_WRITE stores the offset and length used by the SET or CLEAR handled next.
      case 38:
        {
          int p = skipHeader(pos);
          fileWriteOffset = Packer.unpackAsciiInt(buffer3, p);
          p += (buffer3[p] & 0x1f) + 1;
          fileWriteLength = Packer.unpackAsciiInt(buffer3, p);
          pendingOp = op;
        }
        break;
      // LOG_NEW_STREAM waits for the ALLOC_BLOCK before it in the log.
      case 39:
        pendingOp = op;
        break;
      // LOG_UPDATE_INT restores the old int at pos+7 and logs both the current and the restored
      // value.
      case 45:
        {
          RowRecord block = resolveBlock(buffer3, pos);
          try
          {
            block.touch();
            short offset = Packer.unpackShort(buffer3, pos + 1 + 4);
            int value = Packer.unpackInt(buffer3, pos + 1 + 4 + 2);
            if (shouldLog())
              logUpdateInt(block, offset, Packer.unpackInt(block.buffer, offset), value);
            Packer.packInt(block.buffer, offset, value);
          }
          finally
          {
            releaseBlock(block);
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Compensating records are written only in cache mode and for tables without a snapshot.
   */
  private final boolean shouldLog()
  {
    return currentBlock == null && table.snapshot == null;
  }

  /**
   * After the packed id comes one length byte and the name prefix. Both are kept for the INSERT
   * that completes the name.
   */
  private void loadNameBuffer(int pos)
  {
    pos = skipHeader(pos);
    savedNameLength = buffer3[pos] & 0xff;
    pos++;
    ensureScratch(savedNameLength);
    System.arraycopy(buffer3, pos, scratch, 0, savedNameLength);
  }

  /**
   * Reads the packed id after the op byte into savedTxId and returns the position after it. For
   * example, a first byte with low bits 3 gives pos+5.
   */
  private int skipHeader(int pos)
  {
    pos++;
    savedTxId = Packer.unpackAsciiInt(buffer3, pos);
    return pos + (buffer3[pos] & 0x1f) + 1;
  }

  /**
   * Grows scratch with 64 spare bytes. Existing contents are copied, because saved prefixes must
   * survive the growth.
   */
  private void ensureScratch(int length)
  {
    if (scratch == null)
      scratch = new byte[length + 64];
    else if (scratch.length < length)
    {
      byte[] older = scratch;
      scratch = new byte[length + 64];
      System.arraycopy(older, 0, scratch, 0, older.length);
    }
  }

  /**
   * Reads the short at pos+7, which is the block offset in range records written by logRange.
   */
  private static final int readLength(byte[] buffer, int pos)
  {
    return Packer.unpackShort(buffer, pos + 1 + 4 + 2);
  }

  /**
   * Writes a CHECK row holding the block image from byte 1. A begin row that is still unflushed
   * goes out first, then the CHECK is flushed in its own row. priorLsn is set back afterwards, so
   * the transaction's chain continues from the row before the CHECK.
   */
  final void logCheck(int blockId, byte[] bytes, int length)
  {
    if (flushLimit != maxSize)
    {
      flush();
    }
    rowBuffer[writePos] = 22;
    writePos++;
    Packer.packInt(rowBuffer, writePos, blockId);
    writePos += 4;
    Packer.packShort(rowBuffer, writePos, length);
    writePos += 2;
    // The image skips byte 0 of the block. A block's LSN stamp therefore lands at pos+7, which is
    // where applyRecord's CHECK replay copies to offset 1.
    System.arraycopy(bytes, 1, rowBuffer, writePos, length);
    writePos += length;
    long saved = priorLsn;
    flush();
    priorLsn = saved;
  }

  /**
   * Size of the block image to store, counted from byte 1. It is the high offset at byte 17 minus
   * 1, unless byte 9 has bit 1 set or has flags 0 with a high offset outside [minimum header,
   * block length]. In those cases it is the whole block minus 2. For example, flags 0 and high
   * offset 300 give 299.
   */
  static final int lengthOf(byte[] bytes, boolean ascii)
  {
    int flags = bytes[9] & 0xff;
    short pageHighOffset = Packer.unpackShort(bytes, 17);
    if (flags == 0 && (pageHighOffset < RowFormat.minHeaderSize(ascii) || pageHighOffset > bytes.length)
        || (flags & 1) != 0)
    {
      return bytes.length - 2;
    }
    return pageHighOffset - 1;
  }

  /**
   * True while the row holds no records past its header.
   */
  final boolean isRecordEmpty()
  {
    return writePos == endPos;
  }

  /**
   * Counter records are 5 bytes: the op and the block's key.
   */
  private final void logCounterOp(RowRecord block, int op)
  {
    ensureRoom(5, block);
    rowBuffer[writePos] = (byte) op;
    writePos++;
    Packer.packInt(rowBuffer, writePos, block.keyHash);
    writePos += 4;
  }

  final void logDecNextRow(RowRecord block)
  {
    logCounterOp(block, 16);
  }

  final void logIncNextRow(RowRecord block)
  {
    logCounterOp(block, 15);
  }

  final void logDecRowCount(RowRecord block)
  {
    logCounterOp(block, 14);
  }

  final void logIncRowCount(RowRecord block)
  {
    logCounterOp(block, 13);
  }

  /**
   * An empty row gets no marker. Otherwise ACTION_COMPLETE ends the row, which is then flushed.
   */
  final void logActionComplete()
  {
    if (writePos > endPos)
    {
      if (writePos + 1 > flushLimit)
      {
        flush();
      }
      rowBuffer[writePos] = 12;
      writePos++;
      flush(false);
    }
  }

  /**
   * Block events are flushed at once, so each ends the row it is written in.
   */
  final void logBlockEvent(int op, RowRecord block, int blockId)
  {
    ensureRoom(5, block);
    rowBuffer[writePos] = (byte) op;
    writePos++;
    Packer.packInt(rowBuffer, writePos, blockId);
    writePos += 4;
    flush();
  }

  final void logDeleteBlock(RowRecord block, int blockId)
  {
    logBlockEvent(6, block, blockId);
  }

  final void logAllocBlock(RowRecord block, int blockId)
  {
    logBlockEvent(5, block, blockId);
  }

  /**
   * 23 bytes: op, key, offset, 8 old bytes copied from the block, new value. It must be called
   * before the block is changed.
   */
  final void logUpdateLong(RowRecord block, int offset, long value)
  {
    ensureRoom(23, block);
    rowBuffer[writePos] = 11;
    writePos++;
    Packer.packInt(rowBuffer, writePos, block.keyHash);
    writePos += 4;
    Packer.packShort(rowBuffer, writePos, offset);
    writePos += 2;
    // The old value is taken from the block as it is now.
    System.arraycopy(block.buffer, offset, rowBuffer, writePos, 8);
    writePos += 8;
    Packer.packLong64(rowBuffer, writePos, value);
    writePos += 8;
  }

  /**
   * 15 bytes: op, key, offset, then the old and new ints as given by the caller.
   */
  final void logUpdateInt(RowRecord block, int offset, int oldValue, int newValue, int op)
  {
    ensureRoom(15, block);
    rowBuffer[writePos] = (byte) op;
    writePos++;
    Packer.packInt(rowBuffer, writePos, block.keyHash);
    writePos += 4;
    Packer.packShort(rowBuffer, writePos, offset);
    writePos += 2;
    Packer.packInt(rowBuffer, writePos, oldValue);
    writePos += 4;
    Packer.packInt(rowBuffer, writePos, newValue);
    writePos += 4;
  }

  final void logUpdateInt(RowRecord block, int offset, int oldValue, int newValue)
  {
    logUpdateInt(block, offset, oldValue, newValue, 45);
  }

  /**
   * 9 bytes. The old byte is read from the block before the caller writes value.
   */
  final void logUpdateByte(RowRecord block, int offset, byte value)
  {
    ensureRoom(9, block);
    rowBuffer[writePos] = 8;
    writePos++;
    Packer.packInt(rowBuffer, writePos, block.keyHash);
    writePos += 4;
    Packer.packShort(rowBuffer, writePos, offset);
    writePos += 2;
    rowBuffer[writePos] = block.buffer[offset];
    writePos++;
    rowBuffer[writePos] = value;
    writePos++;
  }

  /**
   * 11 bytes: op, key, offset, the current 2 bytes, then the new value.
   */
  final void logUpdateShort(RowRecord block, int offset, short value)
  {
    ensureRoom(11, block);
    rowBuffer[writePos] = 9;
    writePos++;
    Packer.packInt(rowBuffer, writePos, block.keyHash);
    writePos += 4;
    Packer.packShort(rowBuffer, writePos, offset);
    writePos += 2;
    System.arraycopy(block.buffer, offset, rowBuffer, writePos, 2);
    writePos += 2;
    Packer.packShort(rowBuffer, writePos, value);
    writePos += 2;
  }

  /**
   * UPDATE_INT layout with the old value copied from the block, so it must run before the block is
   * changed.
   */
  final void logUpdateIntOld(RowRecord block, int offset, int value)
  {
    ensureRoom(15, block);
    rowBuffer[writePos] = 10;
    writePos++;
    Packer.packInt(rowBuffer, writePos, block.keyHash);
    writePos += 4;
    Packer.packShort(rowBuffer, writePos, offset);
    writePos += 2;
    System.arraycopy(block.buffer, offset, rowBuffer, writePos, 4);
    writePos += 4;
    Packer.packInt(rowBuffer, writePos, value);
    writePos += 4;
  }

  /**
   * No room check is made. The caller must have reserved the space, as logFixedUpdateKey does for
   * both images.
   */
  final void appendBytes(byte[] bytes, int offset, int length)
  {
    System.arraycopy(bytes, offset, rowBuffer, writePos, length);
    writePos += length;
  }

  /**
   * Writes the FIXED_UPDATEKEY header and key. The room check counts the two count-byte images
   * that the caller must append with appendBytes right after.
   */
  final void logFixedUpdateKey(byte[] bytes, int keyPos, int keyLength, RowRecord block,
                               int offset, int origin, int count)
  {
    ensureRoom(13 + keyLength + count * 2, block);
    rowBuffer[writePos] = 19;
    writePos++;
    Packer.packInt(rowBuffer, writePos, block.keyHash);
    writePos += 4;
    Packer.packShort(rowBuffer, writePos, keyLength);
    writePos += 2;
    Packer.packShort(rowBuffer, writePos, count * 2);
    writePos += 2;
    Packer.packShort(rowBuffer, writePos, origin);
    writePos += 2;
    Packer.packShort(rowBuffer, writePos, offset);
    writePos += 2;
    System.arraycopy(bytes, keyPos, rowBuffer, writePos, keyLength);
    writePos += keyLength;
  }

  /**
   * A record of op, block id, 2-byte length and bytes. It is not tied to a RowRecord, so nothing
   * is marked dirty.
   */
  final void logKeyRecord(int op, int blockId, byte[] bytes, int length)
  {
    if (7 + length + writePos > flushLimit)
    {
      flush();
    }
    rowBuffer[writePos] = (byte) op;
    writePos++;
    Packer.packInt(rowBuffer, writePos, blockId);
    writePos += 4;
    Packer.packShort(rowBuffer, writePos, length);
    writePos += 2;
    System.arraycopy(bytes, 0, rowBuffer, writePos, length);
    writePos += length;
  }

  /**
   * Range layout: op, key, length at +5, offset at +7, then length bytes copied from the block as
   * they are now.
   */
  final void logRange(int op, RowRecord block, int offset, int length)
  {
    ensureRoom(9 + length, block);
    rowBuffer[writePos] = (byte) op;
    writePos++;
    Packer.packInt(rowBuffer, writePos, block.keyHash);
    writePos += 4;
    Packer.packShort(rowBuffer, writePos, length);
    writePos += 2;
    Packer.packShort(rowBuffer, writePos, offset);
    writePos += 2;
    System.arraycopy(block.buffer, offset, rowBuffer, writePos, length);
    writePos += length;
  }

  final void logClear(RowRecord block, int offset, int length)
  {
    logRange(4, block, offset, length);
  }

  final void logSet(RowRecord block, int offset, int length)
  {
    logRange(3, block, offset, length);
  }

  /**
   * Opens a file update record. The flag byte holds 8 for offsetPending, 4 for shortPending, 2
   * always, and 1 for dataPending. For example, offset and data pending give 0x0B, and undoRecord
   * consumes the bits in that order.
   */
  final void logFileUpdate(int id, int blockId, boolean shortPending, boolean dataPending,
                           boolean offsetPending, byte[] position)
  {
    int length = (position[0] & 0x1f) + 1;
    if (12 + length + writePos > flushLimit)
    {
      flush();
    }
    rowBuffer[writePos] = 32;
    writePos++;
    writePos += Packer.packAsciiInt(rowBuffer, writePos, id, true);
    writePos += Packer.packAsciiInt(rowBuffer, writePos, blockId, true);
    rowBuffer[writePos] = (byte) ((offsetPending ? 8 : 0) | (shortPending ? 4 : 0) | 2 | (dataPending ? 1 : 0));
    writePos++;
    System.arraycopy(position, 0, rowBuffer, writePos, length);
    writePos += length;
  }

  /**
   * Appends LOG_APPEND_BLOCK with a packed id and count. 11 bytes is the room allowed for them.
   */
  final void logAppendBlock(int id, int count)
  {
    if (11 + writePos > flushLimit)
    {
      flush();
    }
    rowBuffer[writePos] = 36;
    writePos++;
    writePos += Packer.packAsciiInt(rowBuffer, writePos, id, true);
    writePos += Packer.packAsciiInt(rowBuffer, writePos, count, true);
  }

  /**
   * LOG_PREFIX_INSERT stores its length in one byte, so lengths above 255 would not survive.
   */
  final void logPrefixInsert(int id, byte[] bytes, int length)
  {
    if (7 + length + writePos > flushLimit)
    {
      flush();
    }
    rowBuffer[writePos] = 33;
    writePos++;
    writePos += Packer.packAsciiInt(rowBuffer, writePos, id, true);
    rowBuffer[writePos] = (byte) length;
    writePos++;
    if (length > 0)
    {
      System.arraycopy(bytes, 0, rowBuffer, writePos, length);
      writePos += length;
    }
  }

  /**
   * LOG_PREFIX is a one-byte length followed by the bytes.
   */
  final void logPrefix(byte[] bytes, int length)
  {
    if (2 + length + writePos > flushLimit)
    {
      flush();
    }
    rowBuffer[writePos] = 35;
    writePos++;
    rowBuffer[writePos] = (byte) length;
    writePos++;
    System.arraycopy(bytes, 0, rowBuffer, writePos, length);
    writePos += length;
  }

  /**
   * One record type covers both cases: LOG_PREFIX_DELETE when prefix is set, otherwise
   * LOG_FILE_DELETE.
   */
  final void logFileDelete(boolean prefix, int id)
  {
    if (6 + writePos > flushLimit)
    {
      flush();
    }
    rowBuffer[writePos] = (byte) (prefix ? 34 : 31);
    writePos++;
    writePos += Packer.packAsciiInt(rowBuffer, writePos, id, true);
  }

  /**
   * LOG_FILE_INSERT holds only the packed id. The INSERT that undoRecord pairs with it carries the
   * data.
   */
  final void logFileInsert(int id)
  {
    if (6 + writePos > flushLimit)
    {
      flush();
    }
    rowBuffer[writePos] = 30;
    writePos++;
    writePos += Packer.packAsciiInt(rowBuffer, writePos, id, true);
  }

  /**
   * LOG_FILE_WRITE holds three packed ints, read back by undoRecord as id, offset and length.
   */
  final void logFileWrite(int id, int offset, int length)
  {
    if (16 + writePos > flushLimit)
    {
      flush();
    }
    rowBuffer[writePos] = 38;
    writePos++;
    writePos += Packer.packAsciiInt(rowBuffer, writePos, id, true);
    writePos += Packer.packAsciiInt(rowBuffer, writePos, offset, true);
    writePos += Packer.packAsciiInt(rowBuffer, writePos, length, true);
  }

  /**
   * LOG_NEW_STREAM is the op byte alone.
   */
  final void logNewStream()
  {
    if (writePos + 1 > flushLimit)
    {
      flush();
    }
    rowBuffer[writePos] = 39;
    writePos++;
  }

  final void logInsert(RowRecord block, int offset, int length)
  {
    logRange(1, block, offset, length);
  }

  final void logDelete(RowRecord block, int offset, int length)
  {
    logRange(2, block, offset, length);
  }

  /**
   * Up to 16 bytes: op, key, offset, and the count as a packed long in ascii form or a 4-byte int
   * otherwise.
   */
  final void logIncCoverCount(RowRecord block, int offset, long count)
  {
    ensureRoom(16, block);
    rowBuffer[writePos] = 7;
    writePos++;
    Packer.packInt(rowBuffer, writePos, block.keyHash);
    writePos += 4;
    Packer.packShort(rowBuffer, writePos, offset);
    writePos += 2;
    if (asciiFormat)
    {
      writePos += Packer.packAsciiLong(rowBuffer, writePos, count, true);
    }
    else
    {
      Packer.packInt(rowBuffer, writePos, (int) count);
      writePos += 4;
    }
  }

  /**
   * Queues block for write-back unless it has flag 0x200 and the segment lacks flag bit 8. Flags
   * 0xc are set every time, and flag 0x10 keeps the block from being pushed twice.
   */
  final void markDirty(RowRecord block)
  {
    if ((block.flags & 0x200) == 0 || (((AbstractSegment) table).segmentFlags & 8) != 0)
    {
      block.flags |= 0xc;
      if ((block.flags & 0x10) == 0)
      {
        block.flags |= 0x10;
        block.prev = this.dirtyHead;
        this.dirtyHead = block;
      }
    }
  }

  /**
   * The flush comes before markDirty, so the block is queued with the row that will hold the new
   * record and not written back with the previous row.
   */
  private final void ensureRoom(int size, RowRecord block)
  {
    if (size + writePos > flushLimit)
    {
      flush();
    }
    markDirty(block);
  }

  /**
   * Linear search of the dirty stack by key.
   */
  final boolean isDirty(int keyHash)
  {
    for (RowRecord e = this.dirtyHead; e != null; e = e.prev)
    {
      if (e.keyHash == keyHash)
        return true;
    }
    return false;
  }

  final void flushLog()
  {
    logManager.flush(this);
  }

  final void flushTo(long stamp, boolean g)
  {
    logManager.flushTo(this, stamp, g);
  }

  public final void close()
  {
    closeCursor(false);
  }

  /**
   * Detaches the cursor from its owner only when the requested mode matches closeMode.
   */
  final void closeCursor(boolean closed)
  {
    if (closed == closeMode && link.owner != null)
    {
      link.owner.remove(link);
    }
  }

  public final long getLsn()
  {
    return cursorLsn;
  }

  public final void goToLsn(long lsn)
  {
    cursorLsn = lsn;
  }

  /**
   * Moves to the position given by logManager.advance and loads that row. Unlike next, currentLsn
   * becomes the new position.
   */
  final boolean advanceToLsn()
  {
    if (cursorLsn > 0)
    {
      cursorLsn = logManager.advance(this, cursorLsn);
      currentLsn = cursorLsn;
      if (cursorLsn > 0)
      {
        getRowOffsets(elements.length);
        recordEnd = lengthField.getValue(0);
        return true;
      }
    }
    return false;
  }

  /**
   * Follows the loaded row's PriorLSN to the previous row of the transaction. cursorLsn and
   * currentLsn both become that row's LSN.
   */
  public final boolean prior()
  {
    if (cursorLsn > 0)
    {
      getRowOffsets(elements.length);
      elements[4].read(((ColumnCodec) elements[4]).columnIndex, rowVariants[4]);
      cursorLsn = rowVariants[4].getLong();
      if (cursorLsn > 0)
      {
        currentLsn = cursorLsn;
        logManager.read(this, cursorLsn);
        getRowOffsets(elements.length);
        recordEnd = lengthField.getValue(0);
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the row at cursorLsn. currentLsn takes that position and cursorLsn takes the value
   * returned by logManager.read, so the loaded row is identified by currentLsn afterwards.
   */
  public final boolean next()
  {
    currentLsn = cursorLsn;
    if ((cursorLsn = logManager.read(this, cursorLsn)) > 0)
    {
      getRowOffsets(elements.length);
      recordEnd = lengthField.getValue(0);
      return true;
    }
    return false;
  }

  /**
   * Encodes columns 0 to 4 at the start of a new row and reserves 3 bytes at lengthPos for the
   * body length. The timestamp is set to null after encoding, so only the row started by logBegin
   * carries one.
   */
  final void writeHeader()
  {
    rowVariants[4].setLong(priorLsn);
    computeOffsets(rowVariants, 0, 5);
    lengthPos = writePos;
    writePos = lengthPos + 3;
    endPos = writePos;
    rowVariants[3].setUnassignedNull();
  }

  //Writes back the dirty blocks of the finished row; old blocks get a backlink first.
  private void flushDirty(long lsn, boolean canLog)
  {
    // Before write-back, a BACKLINK with the block's current stamp is logged for each dirty block
    // that is older than txStartLsn minus 4096 and not yet shadowed, when the store has a shadow.
    boolean written = false;
    for (RowRecord e = this.dirtyHead; e != null; e = e.prev)
    {
      if (table.store.shadow != null && !table.isShadowed(e.keyHash)
          && Packer.unpackLong64(e.buffer, 1) < txStartLsn - 4096)
      {
        written = true;
        // Each BACKLINK takes 13 bytes. When the row is full, it is written and a new header is
        // started.
        if (13 + writePos > flushLimit)
        {
          flushBuffer();
          writeHeader();
        }
        rowBuffer[writePos] = 21;
        writePos++;
        Packer.packInt(rowBuffer, writePos, e.keyHash);
        writePos += 4;
        System.arraycopy(e.buffer, 1, rowBuffer, writePos, 8);
        writePos += 8;
      }
    }
    if (written)
    {
      flushBuffer();
      // The backlinks then get their own row, and the blocks are stamped with the LSN left in
      // priorLsn by writing it.
      lsn = priorLsn;
      writeHeader();
    }
    while (this.dirtyHead != null)
    {
      // Each block is written back with lsn and popped from the stack, with its prev link cleared.
      table.writeBack(this.dirtyHead, lsn);
      RowRecord r = this.dirtyHead;
      this.dirtyHead = this.dirtyHead.prev;
      r.prev = null;
      // Blocks with state bit 8 also get a CHECK row and a shadow copy, unless a CHECK is already
      // being written.
      if (canLog && (r.state & 8) != 0 && !undoingNow)
      {
        try
        {
          undoingNow = true;
          logCheck(r.keyHash, r.buffer, lengthOf(r.buffer, asciiFormat));
          table.store.shadowWriter.write(r);
        }
        finally
        {
          undoingNow = false;
        }
      }
    }
    this.dirtyHead = null;
  }

  /**
   * Chooses how rows leave flushBuffer from the log manager's status mode and whether the table
   * has a snapshot. A log without a table always streams.
   */
  private void decideLogMode()
  {
    if (logMode == -1)
    {
      if (table == null)
        logMode = LOG_TO_STREAM;
      else
      {
        switch (logManager.status.mode)
        {
          case 65:
            if (table.snapshot == null)
            {
              logMode = LOG_TO_STREAM;
              break;
            }
            logMode = LOG_TO_FILE;
            break;
          case 67:
            logMode = LOG_TO_FILE;
            break;
          default:
            logMode = LOG_TO_STREAM;
            break;
        }
      }
    }
  }

  /**
   * Forces the choice to be made again from the current status.
   */
  final void resetLogMode()
  {
    logMode = -1;
    decideLogMode();
  }

  //Closes the current log row with its length fields and hands it to the log manager
  private final void flushBuffer()
  {
    if (logMode == -1)
      decideLogMode();

    // Only LOG_TO_STREAM hands rows to the log manager. LOG_TO_FILE leaves the buffer unwritten.
    if (logMode == LOG_TO_STREAM)
    {
      // The body length excludes the 3 header bytes. For example, 300 bytes are written as 16,
      // 0x01, 0x2C.
      int sz2 = writePos - lengthPos - 3;
      rowBuffer[lengthPos] = 16;
      rowBuffer[lengthPos + 1] = (byte) (sz2 >> 8);
      rowBuffer[lengthPos + 2] = (byte) sz2;
      // Room for the 3-byte trailer was kept free by flushLimit being at most maxSize.
      writePos += 3;

      // Column 0 receives the row's total length, trailer included, which next and prior read back
      // as recordEnd.
      lengthField.write(rowBuffer, 0, writePos);

      // The trailer is a BACKLENGTH op followed by the total row length.
      rowBuffer[writePos - 3] = 24;
      Packer.packShort(rowBuffer, writePos - 2, writePos);
      logManager.write(this, rowBuffer, writePos);
    }
  }

  /**
   * Writes one XA record and always flushes, so each XA record ends its row. XA_PREPARE appends
   * the connection's xaState after the data, and other ops only flush.
   */
  final void logXaRecord(byte[] data, int op)
  {
    switch (op)
    {
      case 27:
      case 28:
      case 29:
      case 40:
      case 42:
      case 43:
        if (3 + data.length + writePos > flushLimit)
        {
          flush();
        }
        writeXaRecord(op, data);
        break;
      case 41:
        if (4 + data.length + writePos > flushLimit)
        {
          flush();
        }
        writeXaRecord(op, data);
        rowBuffer[writePos] = (byte) ((DataStoreConnection) connection).xaState;
        writePos++;
        break;
      default:
        break;
    }
    flush();
  }

  /**
   * XA layout: op, 2-byte data length, then the data. readTxHeader reads the same layout.
   */
  private final void writeXaRecord(int op, byte[] data)
  {
    rowBuffer[writePos] = (byte) op;
    writePos++;
    Packer.packShort(rowBuffer, writePos, data.length);
    writePos += 2;
    System.arraycopy(data, 0, rowBuffer, writePos, data.length);
    writePos += data.length;
  }

  /**
   * Logs a stream lock as op, packed txId, mask and pending, a blocked flag byte, then the encoded
   * name with a 2-byte length. The name is encoded into a buffer of two bytes per character, up to
   * 128, and _available gives the encoded size.
   */
  final void logStreamLock(LockEntry lock)
  {
    String name = ((NamedResource) lock).name;
    byte[] bytes = new byte[name.length() * 2];
    stringEncoder.encode(name, bytes, 0, 128, false);
    int length = stringEncoder._available();
    if (19 + length + writePos > flushLimit)
    {
      flush();
    }
    rowBuffer[writePos] = 25;
    writePos++;
    writePos += Packer.packAsciiInt(rowBuffer, writePos, lock.txId, true);
    writePos += Packer.packAsciiInt(rowBuffer, writePos, lock.mask, true);
    writePos += Packer.packAsciiInt(rowBuffer, writePos, lock.pending, true);
    rowBuffer[writePos] = (byte) (lock.blocked ? 1 : 0);
    writePos++;
    Packer.packShort(rowBuffer, writePos, length);
    writePos += 2;
    System.arraycopy(bytes, 0, rowBuffer, writePos, length);
    writePos += length;
  }

  /**
   * ROWLOCK holds a packed position and an ascending flag byte, which applyRecord turns back into
   * a TreeNode.
   */
  final void logRowLock(TreeNode node)
  {
    if (7 + writePos > flushLimit)
    {
      flush();
    }
    rowBuffer[writePos] = 44;
    writePos++;
    writePos += Packer.packAsciiInt(rowBuffer, writePos, node.position, true);
    rowBuffer[writePos] = (byte) (node.ascending ? 1 : 0);
    writePos++;
  }

  /**
   * COMMIT is appended and the row flushed at once, so the commit is in the row handed to the log
   * manager.
   */
  final void logCommit()
  {
    if (1 + writePos > flushLimit)
    {
      flush();
    }
    rowBuffer[writePos] = 23;
    writePos++;
    flush();
  }

  /**
   * Works when records are pending or the begin row is still unflushed. It writes the row,
   * restores the full limit, starts the next header, and then writes back the dirty blocks stamped
   * with priorLsn as it stood after the write.
   */
  private final void flush(boolean canLog)
  {
    if (writePos > endPos || flushLimit != maxSize)
    {
      flushBuffer();
      flushLimit = maxSize;
      long lsn = priorLsn;
      writeHeader();
      flushDirty(lsn, canLog);
    }
  }

  /**
   * Start of the loaded row's records in buffer3, 3 bytes past column 5's offset.
   */
  final int currentPos()
  {
    return ((ColumnCodec) elements[5]).columnIndex + 3;
  }

  final void flush()
  {
    flush(false);
  }

  //Starts a new log row for the transaction, with the log's name record
  final void logBegin(int txId, int connId)
  {
    // priorLsn 0 marks this row as the start of a chain, and dumpTx relies on that value.
    this.recordTxId = txId;
    rowVariants[3].setLong(System.currentTimeMillis());
    rowVariants[1].setInt(connId);
    rowVariants[2].setInt(txId);
    priorLsn = 0L;
    writeHeader();
    // NAME record: op, 2-byte length filled in after the copy, then the encoded log name.
    rowBuffer[writePos] = 20;
    writePos++;
    int lengthAt = writePos;
    writePos += 2;
    System.arraycopy(nameBytes, 0, rowBuffer, writePos, nameBytes.length);
    writePos += nameBytes.length;
    Packer.packShort(rowBuffer, lengthAt, nameBytes.length);
    // LOG_PHYS_UNDO marks the transaction as carrying undo data. applyRecord sets the entry's
    // dirty flag from it during recovery.
    if (!noUndoLog)
    {
      rowBuffer[writePos] = 37;
      writePos++;
    }
    this.endPos = writePos;
    // Lowering the limit to endPos makes the next record trigger flush, which writes this begin
    // row before any other record.
    flushLimit = this.endPos;
  }

  /**
   * Shared column set for every log: length, connection id, sequence, timestamp, prior LSN and a
   * fixed-precision body. It is rebuilt only when the body's inline size differs from the cached
   * one. The static monitor keeps two logs from building it at the same time.
   */
  private static synchronized Column[] createColumns(int stringSize)
  {
    if (logColumns == null || logColumns[5].getMaxInline() != stringSize)
    {
      logColumns = new Column[6];
      logColumns[0] = newColumn("Length", 4);
      logColumns[1] = newColumn("ConId", 4);
      logColumns[2] = newColumn("Sequence", 4);
      logColumns[3] = newColumn("TimeStamp", 5);
      logColumns[4] = newColumn("PriorLSN", 5);
      logColumns[5] = newColumn("Body", 18);
      logColumns[5].setFixedPrecision(true);
      logColumns[5].setMaxInline(stringSize);
    }
    return logColumns;
  }

  private final static Column newColumn(String name, int type)
  {
    return new Column(name, name, type);
  }

  /**
   * Sets up the row codecs, buffers, string coders and the encoded log name. Column 0 uses an
   * IntColumnCodec kept as lengthField, and the other columns go through
   * ColumnFactory.createCodec. rowSizeHint adds up their maximum lengths to size the buffers.
   */
  public TxLog(DataStoreConnection connection, ColumnFactory factory, LogManager reader, Locale collator,
               int stringSize, String logName, boolean noUndoLog, boolean asciiFormat)
  {
    activeTx = new DbEntryIndex();
    snapshotLsn = Long.MAX_VALUE;
    link = new CursorLink();
    this.logManager = reader;
    this.connection = connection;
    table = factory;
    cursorLsn = 0L;
    this.noUndoLog = noUndoLog;
    this.asciiFormat = asciiFormat;

    Column[] columns = createColumns(stringSize);

    elements = new ColumnCodec[columns.length];
    rowVariants = new RowVariant[columns.length];
    lengthField = new IntColumnCodec();
    elements[0] = lengthField;
    rowVariants[0] = new RowVariant(4);
    for (int k = 1; k < columns.length; ++k)
    {
      elements[k] = ColumnFactory.createCodec(columns[k], false, false, 64, false, false, null,
                                              collator, null, 786432, 3, false, false);
      rowVariants[k] = new RowVariant(columns[k].getDataType());
      rowSizeHint += elements[k].getMaxLength();
    }
    // flush when a row exceeds the buffer
    maxSize = rowSizeHint - 3;
    // The starting limit keeps the 3 trailer bytes that flushBuffer appends free.
    flushLimit = maxSize;
    allocateBuffers();

    stringEncoder = new StringEncoder();
    stringDecoder = new StringDecoder(false);
    // The read buffer matches the write buffer, so any row this log writes fits when read back.
    buffer3 = new byte[rowBuffer.length];
    setBlobAccess(new ConnectionRegistryHolder(reader, this));
    StringEncoder encoder = new StringEncoder();
    // The name is cut to 64 characters and encoded into a 130-byte buffer, then copied to an array
    // of the exact encoded size.
    if (logName.length() > 64)
      logName = logName.substring(0, 64);

    byte[] temp = new byte[130];
    encoder.encode(logName, temp, 0, 130, false);
    nameBytes = new byte[encoder._available()];
    System.arraycopy(temp, 0, nameBytes, 0, nameBytes.length);
  }
}
