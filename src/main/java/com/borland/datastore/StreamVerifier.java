/*
 * Checks the on-disk B-tree of one stream for consistency and reports each problem found as a line
 * of text. verifyStore opens the stream in verify mode and calls verifyNode, which descends
 * recursively from the root block. At each node it checks the block header, compares the node's
 * row count with the count its parent recorded, and at leaves checks tree depth and sibling order.
 * verifyLeafChain then walks the leaf list left and then right, comparing the counts and
 * block-number sums of the two walks. The public verify methods build a verifier, and
 * dispatchVerify hands it to the table's TransactionalMatrixData or to runVerify. The traversal
 * shares the inherited page, nodeView and cursor, so a node's block is re-read after each child
 * visit.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.io.PrintStream;
import java.sql.Timestamp;

public class StreamVerifier extends RowFormat
{
  /**
   * Set only by the StorageDataSet constructor, when the table's matrix data is a
   * TransactionalMatrixData; when it is non-null, dispatchVerify delegates to it.
   */
  private TransactionalMatrixData matrix;
  /**
   * Set on the verifier that verifyStore creates for the auxiliary store's row format.
   */
  private boolean nested;

  /**
   * Recursion depth inside verifyNode; verifyStore starts it at -1 so the root is depth 0 and a
   * leaf's depth can be compared with treeDepth.
   */
  int                               depth;
  /**
   * Leaf order in the depth-first walk: each non-root leaf must be the right sibling recorded at
   * the previous leaf, and its left sibling must be prevLeafBlock; both are 0 before the first
   * leaf.
   */
  int                               expectedLeafBlock;
  int                               prevLeafBlock;
  RowFormat                       store;
  StreamProperties                  properties;
  boolean                           lineStart;
  /**
   * Clamped to at least 1 by the constructor; when errorCount reaches it, reportError calls
   * raiseError.
   */
  int                               printLimit;
  int                               errorCount;
  /**
   * Bits tested here: 1 enables the tree log, 8 disables logging and makes reportError call
   * raiseError on the first error, 4 makes a failed run raise, and a value with bit 2 set and bit
   * 8 clear prints header lines.
   */
  int                               flags;
  PrintStream                       out;
  private int                       indentLevel;
  /**
   * Log line prefix, built from depth, "| " and indentLevel spaces.
   */
  private String                    indent     = "";

  private static void scanRows(BTreePage p, StreamView v, boolean root)
  {
  }

  static void checkRowsLeft(BTreePage p, StreamView v)
  {
  }

  static void checkRowsRight(BTreePage p, StreamView v)
  {
  }

  static void verifyRows(BTreePage p, StreamView v)
  {
    try
    {
      scanRows(p, new StreamView(v, ((Cursor) v).origin), false);
      // Re-reads the page's current block number after the scan.
      p.readBlock(p.blockNo);
    }
    catch (DataSetException ex)
    {
    }
  }

  /**
   * Does nothing unless log flag 1 is active. For example, depth 2 and indentLevel 3 give "2| "
   * followed by three spaces.
   */
  private void adjustIndent(int off)
  {
    if (!isLogEnabled(1)) return;
    if (off != 0)
    {
      indentLevel += off;
      String spaces = "                                    ";
      indent = depth + "| " + spaces.substring(0, indentLevel);
    }
  }

  /**
   * Going from -1 to 0 through adjustIndent rebuilds indent as just depth + "| ".
   */
  private void resetIndent()
  {
    indentLevel = -1;
    adjustIndent(1);
  }

  /**
   * Verifies the block whose number arrives as nodeType, which verifyBlock reads into page, then
   * recurses into its children. triples is the row count the parent recorded for this subtree, and
   * right is the child id that follows this one. Each recursive call overwrites the shared page,
   * so the caller re-reads its own block after every child.
   */
  void verifyNode(int nodeType, long triples, int left, int right)
  {
    verifyBlock(page, nodeType);
    depth++;
    adjustIndent(2);
    println(1, "");
    if (page.leaf)
    {
      print(1, "Leaf ");
    }

    if (isLogEnabled(1))
    {
      print(1, "Block:  " + page.blockNo);
      print(1, " NodeEnd: " + page.nodeEnd());
      print(1, " LeftChild: " + page.leftChild());
      print(1, " LeftSib: " + page.leftSibling());
      print(1, " RightSib: " + page.rightSibling());
      println(1, " LeftChildCoverCount: " + page.leftChildCoverCount());
    }

    // Points nodeView at this block's data area so next() walks its entries.
    nodeView.setRange(page.dataStart, page.dataEnd);
    super.cursor.load(nodeView);

    if (isLogEnabled(1))
      while (nodeView.next())
        logNode();

    // For the root, triples is rowCount(); for a child, it is the count taken from the parent
    // entry.
    long calc = page.countRows(page.blockNo);
    if (calc != triples)
    {
      reportError("Expecting:  " + triples + " rows in " + page.blockNo +
                  " Not:  " + calc);
    }

    if (isLogEnabled(1) && !page.leaf)
      println(1, "Total CoverCounts:  " + calc + "  (" + triples + ")");

    if (page.leaf)
    {
      if (super.treeDepth != depth)
      {
        reportError("Unbalanced tree.  Expecting depth of:  " + super.treeDepth +
                    ".  Not:  " + depth);
      }

      // A root that is also a leaf has no siblings to check.
      if (page.blockNo != super.rootBlock)
      {
        if (page.leftSibling() != prevLeafBlock)
        {
          reportError("Block " + page.blockNo +
                      " Expecting left sib leaf to be:  " + prevLeafBlock +
                      " not:  " + page.leftSibling());
        }

        // The prevLeafBlock != 0 test exempts the first leaf, for which expectedLeafBlock has not
        // been set yet.
        if (page.blockNo != expectedLeafBlock && prevLeafBlock != 0)
        {
          reportError("Expecting this leaf block to be:  " + expectedLeafBlock + " not:  " +
                      page.blockNo);
        }

        // Records this leaf so the next leaf visited can be checked against it.
        prevLeafBlock = page.blockNo;
        expectedLeafBlock = page.rightSibling();
      }
    }
    else
    {
      int i = 0;

      if (page.leftChild() != 0)
      {
        println(1, "Left child block");
        nodeView.setRange(page.dataStart, page.dataEnd);
        int leftBlock = nodeView.childBlock();
        // The left child's expected row count is held in the node data, and the first entry's
        // child block becomes the left child's right neighbour.
        long leftTriples = nodeView.leftCount();
        int curBlock = page.blockNo;
        verifyNode(page.leftChild(), leftTriples, 0, leftBlock);
        // The recursive call replaced page with a descendant block; this restores the current
        // node.
        verifyBlock(page, curBlock);
      }
      else
      {
        reportError("No left child node.");
      }

      nodeView.setRange(page.dataStart, page.dataEnd);
      // Slot 0 holds the left child and its count; each entry then adds its child block and count.
      long[] rt = new long[page.blockLength / 7];
      int[] ids = new int[page.blockLength / 7];
      ids[i] = page.leftChild();
      rt[i] = nodeView.leftCount();

      while (nodeView.next())
      {
        i++;
        ids[i] = nodeView.childBlock();

        if (ids[i] == 0)
        {
          reportError("0 block");
        }

        rt[i] = nodeView.count();
      }

      // An index block with no entries besides its left child is flagged when a right sibling
      // exists.
      if (i < 1 && page.rightSibling() != 0)
      {
        reportError("Unbalanced index block:  " + page.blockNo);
      }

      // A trailing slot holds right, so ids[c + 1] exists for the last child.
      i++;
      ids[i] = right;
      rt[i] = 0;
      nodeView.setRange(page.dataStart, page.dataEnd);

      // Starts at 1 because the left child at index 0 was already verified. For example, with two
      // entries i ends at 3: c = 1 and c = 2 are verified, and ids[3] = right is their last
      // neighbour.
      for (int c = 1; c < i; c++)
      {
        int k = page.blockNo;
        verifyNode(ids[c], rt[c], ids[c - 1], ids[c + 1]);
        verifyBlock(page, k);
      }
    }

    // Undoes the indent and depth added at the start of this call.
    adjustIndent( -2);
    depth--;
  }

  /**
   * Verify that the leaf chain is well-formed in both directions.
   *
   */
  void verifyLeafChain(int blockNo)
  {
    // The last leaf must end the chain with a right sibling of 0.
    int max = lastLeafBlock();
    verifyBlock(page, max);
    if (page.rightSibling() != 0)
    {
      reportError("Expecting this last leaf right sibling to be 0, found:  " + page.rightSibling());
    }

    // Counts and block-number sums from the two walks are compared at the end. For example, leaves
    // 5, 9 and 12 give count 3 and sum 26 both ways; the sums can differ even when the counts
    // match.
    int leafCount = 0;
    int leafSum = 0;
    int first;

    // walk from the last leaf to the first one
    for (;;)
    {
      leafCount++;
      leafSum += page.blockNo;
      first = page.blockNo;
      blockReads++;
      // moveLeft returns false at the leftmost leaf, so first then holds that leaf's number.
      if (!page.moveLeft())
        break;
      if (first == page.blockNo)
      {
        reportError("Block linked to itself:  " + first);
      }
    }

    // Seeking to row 0 must land on the same leftmost leaf that the left walk reached.
    seekToRow(0L);
    if (page.blockNo != first)
    {
      reportError("Expected first block to be:  " + first + " not:  " + page.blockNo);
    }

    int leafCount2 = 0;
    int leafSum2 = 0;
    int prev;

    // walk back from the first leaf to the last one
    for (;;)
    {
      int np = 0;
      nodeView.setRange(page.dataStart, page.dataEnd);

      // typeName names these codes DELETED_STREAM and ORIGINALS_STREAM; their entries are only
      // counted, while other stream types also read each row into rowValues.
      if (super.streamType == -16382 || super.streamType == -16380)
        while (nodeView.next())
          np++;
      else
        while (nodeView.next())
        {
          np++;
          super.cursor.readRow(((Cursor) super.cursor).rowValues);
        }

      // An empty leaf is reported only when another leaf follows it.
      if (np < 1 && page.rightSibling() != 0)
      {
        reportError(page.rightSibling() + " Unbalanced leaf block:  " + page.blockNo);
      }

      leafCount2++;
      leafSum2 += page.blockNo;
      prev = page.blockNo;

      blockReads++;
      if (!page.moveRight())
      {
        break;
      }
      if (prev == page.blockNo)
      {
        reportError("Block linked to itself:  " + prev);
      }
    }

    // The right walk must end on the last leaf found at the start.
    if (prev != max)
    {
      reportError("Expected last block to be:  " + max + " not:  " + page.blockNo);
    }

    if (leafCount2 != leafCount)
    {
      reportError("Doubly linked list for Leaf blocks is inconsistent.  Left list count:  " +
                  leafCount2 + " Right list count:  " + leafCount);
    }

    if (leafSum2 != leafSum)
    {
      reportError(
          "Doubly linked list for Leaf blocks is inconsistent.  Left list block sum:  " +
          leafSum2 + " Right list block sum:  " + leafSum);
    }
  }

  /**
   * Writes one log line per node entry; interior entries add their count and child block, and
   * newlines in the key are replaced so each entry stays on one line.
   */
  void logNode()
  {
    lineStart = true;
    print(1, "Node off " + nodeView.offset);
    if (!page.leaf)
    {
      print(1, " count " + nodeView.count());
      print(1, " block " + nodeView.childBlock());
    }
    print(1, " keyValue ");
    println(1, super.cursor.keyString(page.leaf).replace('\n', ' '));
  }

  /**
   * Reads blockNo into p and checks its header. The local flags is the block's header byte at
   * offset 9 and shadows the field. Every caller here passes page, so readFileSlot and
   * readFileRevision read the same block.
   */
  final void verifyBlock(BTreePage p, int blockNo)
  {
    blockReads++;
    p.readBlock(blockNo);
    byte flags = p.data[9];

    // An empty data area is accepted only for the root block of a stream with no rows.
    if (p.dataEnd <= p.dataStart)
    {
      // dump the block if it has no data
      if (blockNo != super.rootBlock
          || rowCount() != 0
          )
      {
        BlockLog.dump(
        "dump NodeBlock:", p.data, super.dataStore.file.logWriter());
        reportError("Block is empty or has invalid size:  " + p.dataEnd +
                    ".  Expecting size > " + p.dataStart);
      }
    }

    // Bit 4 of the header byte marks a root block, so any other block carrying it is a second
    // root.
    if ( (flags & 4) != 0)
    {
      if (blockNo != super.rootBlock)
      {
        reportError("Multiple root blocks:  " + blockNo + " and " + super.rootBlock);
      }
    }
    else
    {
      // Non-root blocks must carry this stream's file slot and revision.
      if (p.fileSlot != readFileSlot()) // check the block is from this stream.
      {
        BlockLog.dump("Wrong fileSlot", p.data, super.dataStore.file.logWriter());
        reportError("File slot mismatch for block:  " + p.blockNo +
                    "  Found:  " + readFileSlot() + " expected:  " +
                    (properties.fileSlot));
      }

      if (p.fileRevision != readFileRevision()) // check the block is from this transaction
      {
        reportError("File revision mismatch for block:  " + blockNo +
                    ".  Found:  " + readFileRevision() + " expected:  " +
                    (p.fileRevision));
      }
    }
  }

  final int readFileRevision()
  {
    // The revision is a packed short at byte 15 of the page header.
    return Packer.unpackShort(page.data, 15);
  }

  final int readFileSlot()
  {
    // The file slot is a packed int at byte 11 of the page header.
    return Packer.unpackInt(page.data, 11);
  }

  final void print(int flag, String s)
  {
    if (isLogEnabled(flag))
    {
      // The indent is added only at the start of a line, so several print calls build a single
      // line.
      s = lineStart ? indent + s : s;
      out.print(s);
      lineStart = false;
    }
  }

  final void println(int flag, String s)
  {
    if (isLogEnabled(flag))
    {
      s = lineStart ? indent + s : s;
      out.println(s);
      lineStart = true;
    }
  }

  /**
   * With bit 8 set, raiseError runs before anything is printed. Otherwise each error is printed
   * and counted, and with printLimit 10 the tenth error calls raiseError.
   */
  final void reportError(String s)
  {
    if ( (flags & 8) != 0)
    {
      raiseError();
    }
    out.println(s);
    errorCount++;
    if (errorCount >= printLimit)
    {
      raiseError();
    }
  }

  /**
   * Opens the stream in verify mode, verifies the tree and then the leaf chain, and returns the
   * error count. If the run is clean and the store's cursor has an auxiliary store, that store is
   * activated in verify mode and checked by a nested verifier. The finally block closes the stream
   * and releases the owner channel even when the run fails.
   */
  private final int verifyStore(int flags)
  {
    this.flags = flags;
    try
    {
      println(1, "DataStore Block Size:  " + ((RowFormat) store).dataStore.blockSize());

      properties.verifyMode = true;

      if (properties.options != null)
      {
        ( (StoreOptions) properties.options).properties.verifyMode = true;
      }

      openStream(properties, null);

      resetIndent();

      // force consistency with store depth
      super.treeDepth = ((RowFormat) store).treeDepth;

      errorCount = 0;
      expectedLeafBlock = 0;
      prevLeafBlock = 0;
      // verifyNode increments depth before use, so the root is at depth 0.
      depth = -1;
      lineStart = true;
      // Rebuilt after depth is reset, so the prefix starts with -1.
      resetIndent();

      ( (Cursor) super.cursor).rowValues =
          new RowVariant[super.cursor.columns().length -
          ( ( ( (Cursor) super.cursor).hasRowId) ? 2 : 0)];
      for (int c = 0; c < ( (Cursor) super.cursor).rowValues.length; c++)
      {
        ( (Cursor) super.cursor).rowValues[c] = new RowVariant();
      }

      verifyNode(super.rootBlock, rowCount(), 0, 0);
      verifyLeafChain(super.rootBlock);

      if (errorCount == 0 && ( (RowFormat) store).cursor != null &&
          ( (Cursor) ( (RowFormat) store).cursor).auxStore != null)
      {
        // The verifier's own active auxiliary store is deactivated before the store's auxiliary
        // store is activated.
        if ( ( (Cursor) super.cursor).auxStore != null && ( (StoreOptions) ( (Cursor) super.cursor).auxStore).active)
        {
          ( (Cursor) super.cursor).auxStore.setActive(false);
        }
        store.prepare(false);
        ( (StoreOptions) ( (Cursor) ( (RowFormat) store).cursor).auxStore).properties.verifyMode = true;

        ( (Cursor) ( (RowFormat) store).cursor).auxStore.activate();
        println(3, Res.bundle.getString(136));
        try
        {
          if (errorCount == 0 && ( (StoreOptions) ( (Cursor) ( (RowFormat) store).cursor).auxStore).rowFormat != null)
          {
            StreamVerifier told = new StreamVerifier( ( (StoreOptions) ( (Cursor) ( (RowFormat) store).cursor).auxStore).rowFormat,
                out, flags, printLimit);
            told.nested = true;
            // Errors from the auxiliary row format are added to this store's count.
            errorCount += told.verifyStore(flags);
          }
        }
        finally
        {
          ( (Cursor) ( (RowFormat) store).cursor).auxStore.setActive(false);
        }
      }
    }
    finally
    {
      closeConnection();
      store.detach();
      if ( ( (StoreNode) store).owner != null)
      {
        if ( ( (StoreNode) store).owner.channel != null)
          ( (StoreNode) store).owner.channel.release();
      }

    }
    return errorCount;
  }

  private final int verifyWithLocks(int flags)
  {
    // A segment that is not the primary is verified without taking the locks.
    if (properties.segment != ( (AbstractSegment) properties.segment).primary)
    {
      errorCount += verifyStore(flags);
    }
    else
    {
      // Locks are taken in the order segment, file lock, then writeLock. The segment and cache are
      // flushed first so the blocks on disk are current, and writes wait until the verify
      // finishes.
      synchronized (properties.segment)
      {
        if ( ( (StoreNode) store).owner != null)
          if ( ( (StoreNode) store).owner.channel != null)
            ( (StoreNode) store).owner.channel.release();

        synchronized (properties.segment.file.lock)
        {
          properties.segment.flush();

          if ( ( (RowFormat) store).dataStore.file.cache != null)
            ( (RowFormat) store).dataStore.file.cache.flush();

          synchronized (properties.segment.writeLock)
          {
            {
              errorCount += verifyStore(flags);
            }
          }
        }
      }
    }
    if (errorCount > 0)
    {
    }
    return errorCount;
  }

  final int runVerify()
  {
    // When bit 8 is set together with other bits, a first pass runs silently and stops at the
    // first error. On an exception or any errors it runs again without bit 8, so every error is
    // printed. For example, flags 15 reruns with 7. This branch returns 0, and it raises only if
    // bit 4 is set and errors remain.
    if ( (flags & 8) != 0 && flags != 8)
    {
      int err;
      try
      {
        err = verifyWithLocks(flags);
      }
      catch (Exception ex)
      {
        err = verifyWithLocks((flags & ~8));
      }

      if (err > 0)
      {
        err = verifyWithLocks((flags & ~8));
      }
      if (err > 0 && (flags & 4) != 0)
      {
        raiseError();
      }
      return 0;
    }
    else
    {
      return verifyWithLocks(flags);
    }
  }

  private final int dispatchVerify()
  {
    // A transactional table runs the verifier through its matrix data.
    if (matrix != null)
    {
      return matrix.runVerifier(this);
    }

    return runVerify();
  }

  static final int verifyStreamWithProperties(RowFormat store,
                                                  StreamProperties properties,
                                                  PrintStream out, int flags,
                                                  int printLimit)
  {
    return new StreamVerifier(store, properties, out, flags, printLimit).
        dispatchVerify();
  }

  private static final int verifyStreamToStream(RowFormat store, PrintStream out,
                                            int flags, int printLimit)
  {
    return new StreamVerifier(store, out, flags, printLimit).
        dispatchVerify();
  }

  private static final int verifyStreamWithFlags(RowFormat store, int flags, int printLimit)
  {
    return new StreamVerifier(store, null, flags, printLimit).
        dispatchVerify();
  }

  private static final void verifyStreamDefault(RowFormat store)
  {
    // Uses flags 15 and a limit of 10; the null stream becomes System.err in the constructor.
    verifyStreamToStream(store, null, 15, 10);
  }

  // public methods and public api
  public static final int verify(DataStoreConnection con, ReadRow view,
                                 PrintStream out, int flags, int printLimit)
  {
    int err = 0;
    StreamProperties p = null;
    if (out == null)
    {
      out = System.err;
    }

    synchronized (con)
    {
      // Locks with mode 8 for type 8192 (FILE_STREAM) and 1 otherwise.
      con.lockStream(view.getString("StoreName"), null,
                       view.getShort("Type") == 8192
                       ? 8
                       : 1,
                       572670016, view.getInt("Id"));
    }

    if ( (flags & 0xa) == 2)
    {
      // The printed size is Length plus BlobLength; mod times from file versions below 327680 get
      // the time zone offset added, and state 1 prints no deleted marker.
      long len = view.getLong("Length");
      len += view.getLong("BlobLength");

      Timestamp ts = new Timestamp(view.getLong("ModTime") +
                                   ( ( (con.getDataStore().fileVersion < 327680) ?
                                      Variant.getTimeZoneOffset() : 0L)) );
      out.println(Res.bundle.format(161, new String[] {
                                  view.getString("StoreName"),
                                  view.getShort("State") == 1 ? "" : " <DELETED> ",
                                  typeName(view.getShort("Type")),
                                  Long.toString(len), ts.toString()}));
    }

    con.closeStream(view.getString("StoreName"));

    synchronized (con)
    {
      p = con.getStreamProperties(view);
    }

    if (p != null)
    synchronized (p.segment)
    {
      {
        // Streams of type -32760 (VIEW_STREAM) are skipped. Any exception is printed to out and
        // counted as a single error.
        if (p != null && view.getShort("Type") != -32760)
        {
          if (p != null)
          {
            p.verifyMode = true;
            try
            {
              RowFormat store = new RowFormat(p, null);

              try
              {
                err = verifyStreamToStream(store, out, flags, printLimit);
                store.closeConnection();
              }
              catch (Exception ex)
              {
                store.closeConnection();
                ex.printStackTrace(out);
                return 1;
              }
            }
            catch (Exception ex)
            {
              ex.printStackTrace(out);
              return 1;
            }
          }
        }
      }
    }

    return err;
  }

  /**
   * Verifies every non-view stream listed in the connection's directory and returns the total
   * error count.
   */
  public static final int verify(DataStoreConnection con, PrintStream out,
                                 int flags, int printLimit)
  {
    con.open();

    if (out == null)
    {
      out = System.err;
    }

    if ( (flags & 0xa) == 2)
    {
      out.println(Res.bundle.format(78,
                                  Res.bundle.getString(43)));
    }

    ReadOnlyStore store = (ReadOnlyStore) MatrixData.getData(con.openDirectory());

    ((StreamCleaner) store.cleaner).verify(out, flags, printLimit);

    DataSetView view = new DataSetView();
    view.setStorageDataSet(con.openDirectory());

    view.open();
    int errCount = 0;
    for (; view.inBounds(); view.next())
    {
      if (view.getShort("Type") != -32760)
      {
        errCount += verify(con, view, out, flags, printLimit);
      }

      // The errCount > 0 guard keeps a printLimit below 1 from raising on a clean store.
      if (errCount > 0 && errCount >= printLimit)
      {
        throwTooManyErrors(view);
      }
    }
    view.close();
    // With bit 4 set, any error raises after the directory walk.
    if (errCount > 0 &&
        (flags & 4) != 0)
    {
      throwTooManyErrors(view);
    }

    // On a writable store, the verified status records whether the run was clean.
    if (! (con.fileStore).isReadOnly())
      if (errCount < 1)
      {
        con.status.setVerified(true);
      }
      else
      {
        con.status.setVerified(false);
      }

    return errCount;
  }

  private static final void throwTooManyErrors(DataSet view)
  {
    DataStoreException.verifyFailed(view.getString("StoreName"),
                                             view.getShort("Type"));
  }

  private final void raiseError()
  {
    DataStoreException.verifyFailed(super.streamName, super.streamType);
  }

  /**
   * Verifies the stream behind a DataSet, whose storage must belong to a DataStoreConnection.
   */
  public static final int verify(DataSet table, PrintStream out,
                                 int flags, int printLimit)
  {
    StorageDataSet sds = table.getStorageDataSet();
    DataStoreConnection con = (DataStoreConnection) sds.getStore();

    if (out == null)
    {
      out = System.err;
    }

    if ( (flags & 0xa) == 2)
    {
      out.println(Res.bundle.
                  format(78,
                         sds.getSchemaStoreName()));
    }

    try
    {
      sds.open();
      int errCount;
      synchronized (con)
      {
        // Locks the stream by its schema store name with id 0, while holding the connection lock.
        con.lockStream(sds.getSchemaStoreName(),
                         null,
                         1,
                         572670016,
                         0);
        StreamVerifier v = new StreamVerifier(sds, out, flags, printLimit);
        errCount = v.dispatchVerify();
      }
      return errCount;
    }
    finally
    {
      // Close followed by open leaves the dataset open and reloaded after the verify, whatever the
      // outcome.
      sds.close();
      sds.open();
    }
  }

  /**
   * An unknown code gives an empty name; the low 16 bits are always appended in hex, so -32768
   * gives "TABLE_STREAM(8000)" and 8192 gives "FILE_STREAM(2000)".
   */
  public static final String typeName(short id)
  {
    String name = "";
    switch (id)
    {
      case -32768:
        name = "TABLE_STREAM";
        break;
      case -16381:
        name = "INSERTED_STREAM";
        break;
      case -16380:
        name = "ORIGINALS_STREAM";
        break;
      case -16382:
        name = "DELETED_STREAM";
        break;
      case -16378:
        name = "FETCH_STREAM";
        break;
      case -32760:
        name = "VIEW_STREAM";
        break;
      case -16379:
        name = "AGG_STREAM";
        break;
      case -16377:
        name = "SECOND_INDEX_STREAM";
        break;
      case -16383:
        name = "TABLE_FILE_STREAM";
        break;
      case 8192:
        name = "FILE_STREAM";
        break;
    }
    return name + "(" + Integer.toHexString(id & 0xFFFF) + ")";
  }

  private final boolean isLogEnabled(int flag)
  {
    // Bit 8 disables all logging; println(3, ...) prints when bit 1 or bit 2 is set.
    return (flags & flag) != 0 && (flags & 8) == 0;
  }

  private StreamVerifier(StorageDataSet table, PrintStream out,
                         int flags, int printLimit)
  {
    // Gets the row format from the table's DataSetBinding, then picks up the matrix data if it is
    // transactional.
    this(DataSetBinding.of(table).rowFormat(), out, flags, printLimit);

    MatrixData md = MatrixData.getData(table);

    if (md instanceof TransactionalMatrixData)
    {
      this.matrix = (TransactionalMatrixData) md;
    }
  }

  private StreamVerifier(RowFormat store, StreamProperties p,
                         PrintStream out, int flags, int printLimit)
  {
    // Marks the inherited row format as verify-only.
    verifyOnly = true;
    this.out = out;
    this.store = store;
    this.properties = p;
    this.printLimit = printLimit;
    this.flags = flags;
    if (this.printLimit < 1)
    {
      this.printLimit = 1;
    }
    if (out == null)
    {
      this.out = System.err;
    }
  }

  private StreamVerifier(RowFormat store, PrintStream out,
                         int flags, int printLimit)
  {
    // Takes the stream properties from the store's page.
    this(store, store.page.properties, out, flags, printLimit);
  }

}
