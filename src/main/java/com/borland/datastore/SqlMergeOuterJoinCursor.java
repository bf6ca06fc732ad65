package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * Outer join of two cursors, done by merging them on their key columns.
 */
public class SqlMergeOuterJoinCursor extends Cursor {
  private boolean swapped;                  // did we swap the two cursor arguments?
  private boolean noMatch;
  private boolean matched;
  private boolean evaluating;
  private boolean nullKeyFound;
  private boolean leftNulled, rightNulled;
  private int leftColumnCount;
  private Column[] columns;                 // column meta-data array
  private boolean leftSorted, rightSorted;
  private boolean leftUnique, rightUnique;
  private Cursor leftCursor, rightCursor;
  public Cursor originalB;
  private SqlHelp sqlHelp;
  private int resumeState;
  private int state;
  private long leftLimit;
  private long rightLimit;

  private long savedLeft;
  private long savedRight;
  private long leftPosition;
  private long rightPosition;
  private int leftOffset;
  private int rightOffset;
  private int rightKeyLength;
  private int keyIndex;

  /**
   * next() dispatches on state, and every handler sets the state for the following call before
   * returning 0 (keep going), 1 (end) or 2 (row ready). The handler for each state is the one
   * chosen in next(), not the one the constant's name suggests.
   */
  private final static int STATE_LEFT_ONLY_EMIT = 11;
  private final static int STATE_RIGHT_ONLY_EMIT = 10;
  private final static int STATE_LEFT_RESCAN = 9;
  private final static int STATE_RIGHT_RESCAN = 8;
  private final static int STATE_LEFT_ADVANCE = 7;
  private final static int STATE_RIGHT_ADVANCE = 6;
  private final static int STATE_MATCH_LEFT = 5;
  private final static int STATE_MATCH_RIGHT = 4;
  private final static int STATE_MERGE_STEP = 3;
  private final static int STATE_INIT = 2;
  private final static int STATE_FIRST = 1;
  private final static int STATE_DONE = 0;

  /**
   * swap the left and right cursors
   */
  private void swapCursors() {
    swapped = true;
    Cursor tmpCursor = rightCursor;
    rightCursor = leftCursor;
    leftCursor = tmpCursor;
    boolean tmpBool = rightSorted;
    rightSorted = leftSorted;
    leftSorted = tmpBool;
    rightUnique = !rightCursor.hasDuplicates();
    leftUnique = !leftCursor.hasDuplicates();
  }

  /**
   * set up column mapping
   */
  private final void buildColumnMap(int[] leftKeyFields, int[] rightKeyFields) {
    int count = leftKeyFields.length + rightKeyFields.length;
    int copied = 0;

    leftColumnCount = leftKeyFields.length;
    // The arrays are reused when the column count is unchanged, so calling prepare() again does
    // not reallocate them.
    if (super.elements == null || super.elements.length != count) {
      super.elements = new ColumnCodec[count];
      super.rowVariants = new RowVariant[count];
      columns = new Column[count];
    }

    // Copy order fixes the column layout: the cursor copied first supplies the columns below
    // leftColumnCount, which getValue and getRowOffsets rely on.
    if (swapped) {
      copied = copyColumnMap(copied, leftCursor, leftKeyFields);
      copied = copyColumnMap(copied, rightCursor, rightKeyFields);
    }
    else {
      copied = copyColumnMap(copied, rightCursor, leftKeyFields);
      copied = copyColumnMap(copied, leftCursor, rightKeyFields);
    }
    attachRowsNoBuffer(elements, rowVariants, rightCursor.stringEncoder,
                       rightCursor.stringDecoder);
  }

  /**
   * Prepare the child cursors, swap them or create temp tables if necessary
   * @return this
   */
  public Cursor prepare() {
    int[] leftKeyFields, rightKeyFields;

    // Each ordinals array comes from the cursor it is later copied from in buildColumnMap, so keys
    // and columns stay paired.
    if (swapped) {
      rightCursor = originalB.prepare();
      leftCursor = original.prepare();
      leftKeyFields = ((StoreCursor) leftCursor).ordinals;
      rightKeyFields = ((StoreCursor) rightCursor).ordinals;
    }
    else {
      // Unless swapped, original becomes the right child and originalB the left.
      rightCursor = original.prepare();
      leftCursor = originalB.prepare();
      leftKeyFields = ((StoreCursor) rightCursor).ordinals;
      rightKeyFields = ((StoreCursor) leftCursor).ordinals;
    }
    rightUnique = !rightCursor.hasDuplicates();
    leftUnique = !leftCursor.hasDuplicates();
    if (!rightUnique && rightCursor.isMergeCursor() && rightSorted) {
      // a non-unique sorted merge cursor on the right: swap it to the left
      // unless the left is in the same situation, then use a temp table
      if (!leftUnique && leftCursor.isMergeCursor() && leftSorted)
        rightCursor = sqlHelp.makeTempTable(rightCursor, true, true, true, 0, 0);
      else
        swapCursors();
    }
    if ( (!leftUnique || !rightUnique) && leftCursor.isMergeCursor()) {
      // duplicates are involved, so the left merge cursor goes into a temp table
      leftCursor = sqlHelp.makeTempTable(leftCursor, true, true, true, 0, 0);
    }
    // Built after any swap or temp table, so the map reads from the final child cursors.
    buildColumnMap(leftKeyFields, rightKeyFields);
    return this;
  }

  public void dump(Cursor cur) {
  }

  protected boolean calcWhereClause() {
    return true;
  }

  /**
   * Evaluate expression (used to evaluate the filter expression)
   * @return boolean result of filter expression
   */
  private boolean evaluateJoinCondition() {
    boolean matched;
    if (nullKeyFound)
      return false;   // if we found a null key, don't call the join condition

    // evaluating makes getValue ignore the null flags, so the condition sees the real row values.
    evaluating = true;
    matched = calcWhereClause();
    evaluating = false;
    // These flags are only set here. They are cleared in mergeEqualKeys, and matched is also
    // cleared in processLeftNext and processLeftPrev.
    if (matched)
      this.matched = true;
    else
      noMatch = true;
    return matched;
  }

  /**
   * Return field value, need special handling for outer columns
   * where a record may be null
   * @param columnIndex zero based column index
   * @return Variant value of column
   */
  public com.borland.dx.dataset.Variant getValue(int columnIndex) {
    if (evaluating)
      return super.getValue(columnIndex);
    // When not swapped, the columns below leftColumnCount were copied from rightCursor; swapping
    // flips that, hence the XOR. For example, with leftColumnCount 2 and no swap, column 1 checks
    // rightNulled.
    if ((columnIndex < leftColumnCount) ^ swapped) {
      if (rightNulled)
        return Variant.nullVariant;
    }
    else {
      if (leftNulled)
        return Variant.nullVariant;
    }
    return super.getValue(columnIndex);
  }

  // close the child cursors and the cursors they were prepared from
  public void close() {
    closeCursor(rightCursor);
    closeCursor(leftCursor);
    if (original != null)
      closeCursor( ( (Cursor) original).original);
    if (originalB != null)
      closeCursor( ( (Cursor) originalB).original);
  }

  // handle possible nulls
  private void closeCursor(Cursor cur) {
    if (cur != null)
      cur.close();
  }

  /**
   * Pass-through to the child cursors (depending on how the cursors
   * were swapped); the first leftColumnCount columns come from the first one.
   *
   * @param numColumns the number of columns to get offsets for
   */
  protected void getRowOffsets(int numColumns) {
    // Example: leftColumnCount 3 and numColumns 5 asks the first cursor for 3 offsets and the
    // second for 2.
    Cursor firstCb = swapped ? leftCursor : rightCursor;
    Cursor secondCb = swapped ? rightCursor : leftCursor;
    if (numColumns <= leftColumnCount)
      firstCb.getRowOffsets(numColumns);
    else {
      firstCb.getRowOffsets(leftColumnCount);
      secondCb.getRowOffsets(numColumns - leftColumnCount);
    }
  }

  /**
   * Pass the request on to both child cursors
   * @param colNum number of columns
   * @param ordinal column ordinal
   */
  public void provideFieldBytes(int colNum, int ordinal) {
    rightCursor.provideFieldBytes(colNum, ordinal);
    leftCursor.provideFieldBytes(colNum, ordinal);
  }

  /**
   * Column meta-data array
   * @return Column[]
   */
  public Column[] getColumns() {
    return columns;
  }

  // move left sub-cursor to an exact row position
  private final void positionLeft(long position) {
    leftCursor.findPosition(position);
    leftPosition = position;
    leftCursor.provideFieldBytes(0, 0);
    // leftOffset ends at the first byte of the column at firstColumn, where the key comparison
    // starts.
    leftOffset = ( (StreamRowStorage) leftCursor.buffer).offset;
    if (leftCursor.firstColumn > 0)
      leftOffset += leftCursor.getElementOffset(leftCursor.firstColumn);
  }

  // move the right sub-cursor to an exact row position
  private final void positionRight(long position) {
    rightCursor.findPosition(position);
    rightPosition = position;
    rightCursor.provideFieldBytes(0, 0);
    rightOffset = ( (StreamRowStorage) rightCursor.buffer).offset;
    if (rightCursor.firstColumn > 0)
      rightOffset += rightCursor.getElementOffset(rightCursor.firstColumn);

    // compareKeys uses the right key length, so it is refreshed on every right move; left
    // positioning does not touch it.
    rightKeyLength = readKeyFields(rightCursor.elements, ( (StreamRowStorage) rightCursor.buffer).buffer,
                                     rightOffset, rightCursor.firstColumn, keyIndex);
  }

  // move to the next row for the left sub-cursor
  private final boolean advanceLeft() {
    boolean moved;
    // Position -1 means not yet positioned: the first move uses first(), and leftPosition then
    // counts rows from 0. On a failed move the position stays at the last row.
    if (leftPosition < 0)
      moved = leftCursor.first();
    else
      moved = leftCursor.next();
    if (!moved)
      return false;
    leftPosition++;
    leftCursor.provideFieldBytes(0, 0);
    leftOffset = ( (StreamRowStorage) leftCursor.buffer).offset;
    if (leftCursor.firstColumn > 0)
      leftOffset += leftCursor.getElementOffset(leftCursor.firstColumn);
    return true;
  }

  // move to the next row for the right sub-cursor
  private final boolean advanceRight() {
    boolean moved;
    if (rightPosition < 0)
      moved = rightCursor.first();
    else
      moved = rightCursor.next();
    if (!moved)
      return false;
    rightPosition++;
    rightCursor.provideFieldBytes(0, 0);
    rightOffset = ( (StreamRowStorage) rightCursor.buffer).offset;
    if (rightCursor.firstColumn > 0)
      rightOffset += rightCursor.getElementOffset(rightCursor.firstColumn);

    rightKeyLength = readKeyFields(rightCursor.elements, ( (StreamRowStorage) rightCursor.buffer).buffer,
                                     rightOffset, rightCursor.firstColumn, keyIndex);
    return true;
  }

  /**
   * Read key fields
   *
   * Reads key field for compare with left rows.
   *
   * @param codecs its elements array
   * @param buffer row buffer (changes as rows move)
   * @param offset start offset of the key in buffer
   * @param startColumn number of first column
   * @param keyParts number of parts in key
   * @return key length in bytes
   */
  private final int readKeyFields(ColumnCodec[] codecs, byte[] buffer, int offset, int startColumn, int keyParts) {
    // nullKeyFound describes the right row only, because only positionRight and advanceRight call
    // this method.
    nullKeyFound = false;     // we haven't seen a key yet
    int startOffset = offset;
    int nextColumn = keyParts + startColumn;
    int idx = rightCursor.firstColumn;

    for (; idx < nextColumn; idx++) {
      // A set high bit in a field's first encoded byte marks a null. The key is then reported as 1
      // byte long and compared as the minimum.
      if ( (buffer[offset] & 0x80) != 0) {
        nullKeyFound = true;
        return 1;   // a null is a minimum value in the intermediate indexes
      }
      offset += codecs[idx].getEncodedLength(buffer, offset);
    }
    return offset - startOffset;
  }

  /**
   * Compare left and right key columns
   *
   * @return
   * > 0 rightKey > leftKey
   * = 0 rightKey == leftKey
   * < 0 leftKey > rightKey
   */
  private final int compareKeys() {
    if (nullKeyFound)       // keys are MIN if there is a null in the key
      return -1;
    // Only rightKeyLength bytes are compared, as unsigned values, so the encodings must order
    // bytewise. Example: right 01 05 against left 01 07 gives -2.
    int keyLength = rightKeyLength;
    byte[] leftBuffer = ((StreamRowStorage) leftCursor.buffer).buffer;
    byte[] rightBuffer = ((StreamRowStorage) rightCursor.buffer).buffer;
    int i = rightOffset - 1;
    int j = leftOffset - 1;
    int value = 0;
    while (keyLength-- > 0) {
      value = (rightBuffer[++i] & 0xff) - (leftBuffer[++j] & 0xff);
      if (value != 0) {
        return value;
      }
    }
    // return 0 if all positions were equal
    return 0;
  }

  /**
   * set left side columns to null for no match
   * @param status return status
   * @return status
   */
  private final int nullLeftSide(int status) {
    // The flags change only on transitions, so returning several null-extended rows in a row calls
    // setNullValues only once per side.
    if (rightNulled) {
      SqlHelp.setNullValues(rightCursor, false);
      rightNulled = false;
    }
    if (!leftNulled) {
      SqlHelp.setNullValues(leftCursor, true);
      leftNulled = true;
    }
    return status;
  }

  /**
   * set right side columns to null for no match
   * @param status return status
   * @return status
   */
  private final int nullRightSide(int status) {
    if (!rightNulled) {
      SqlHelp.setNullValues(rightCursor, true);
      rightNulled = true;
    }
    if (leftNulled) {
      SqlHelp.setNullValues(leftCursor, false);
      leftNulled = false;
    }
    return status;
  }

  /**
   * clear the nulls on the left and right side columns to indicate a match
   * @param status return status
   * @return status
   */
  private final int clearNulls(int status) {
    if (rightNulled) {
      SqlHelp.setNullValues(rightCursor, false);
      rightNulled = false;
    }
    if (leftNulled) {
      SqlHelp.setNullValues(leftCursor, false);
      leftNulled = false;
    }
    return status;
  }

  /**
   * for each left row up to leftLimit, scan the right rows from savedRight
   * up to rightLimit until the join condition is true
   * @return true if a left row found no right row for which the condition is true
   */
  private boolean scanRightGroup() {
    boolean result;

    // On true, leftPosition is left on the unmatched left row, so the caller can return it with
    // the right columns null.
    while (leftPosition <= leftLimit) {
      rightCursor.findPosition(savedRight); // reposition the right to
      rightPosition = savedRight;
      result = true;  // be able to loop through
      // non unique records on the right, until
      // the join condition is true.
      while (rightPosition <= rightLimit) {
        if (evaluateJoinCondition())
          break;
        result = rightCursor.next();
        rightPosition++;
      }
      if (!result || rightPosition > rightLimit)
        return true;
      leftCursor.next();
      leftPosition++;
    }
    return false;
  }

  // run the merge states until a row is produced (2) or the end is reached (1)
  public boolean next() {
    boolean success = true;
    int status = 0;

    // STATE_LEFT_RESCAN always yields 1, so once it is reached every later call returns false
    // until first() starts the walk again.
    while (status == 0) {
      switch (state) {
        case STATE_INIT:
          status = processRightStep();
          break;
        case STATE_MERGE_STEP:
          status = processRightLeft();
          break;
        case STATE_MATCH_RIGHT:
          status = mergeEqualKeys();
          break;
        case STATE_MATCH_LEFT:
          status = processLeftNext();
          break;
        case STATE_FIRST:
          status = processLeftPrev();
          break;
        case STATE_DONE:
          status = processLeftMatch();
          break;
        case STATE_RIGHT_ADVANCE:
          status = processRightNext();
          break;
        case STATE_LEFT_ADVANCE:
          status = stepLeftAdvance();
          break;
        case STATE_RIGHT_RESCAN:
          status = stepRightFromLeft();
          break;
        case STATE_LEFT_RESCAN:
          status = 1;
          break;
        case STATE_RIGHT_ONLY_EMIT:
          status = emitUnmatchedLeft();
          break;
        case STATE_LEFT_ONLY_EMIT:
          status = emitUnmatchedRight();
          break;
      }
    }
    success = (status == 2);
    return success;
  }

  private final int processLeftMatch() {
    // When the left is exhausted, the current right row is returned with left nulls only if
    // leftSorted is set and the group produced no match.
    if (!advanceLeft()) {
      state = STATE_MATCH_LEFT;
      if (!leftSorted || matched)
        return 0;
      else
        return nullLeftSide(2);
    }
    if (!leftUnique && 0 == compareKeys()) {
      // duplicate key on the left, test the join condition again
      if (evaluateJoinCondition())
        return clearNulls(2);
      if (!rightUnique || !rightSorted)
        return 0;
      else
        return nullRightSide(2);
    } // no duplicate, so start over again
    state = STATE_FIRST;
    if (!leftSorted || matched)
      return 0;
    else
      return nullLeftSide(2);
  }

  private final int processLeftNext() {
    matched = false;  // matched will be set to true if
    // equal records found which meet the join criteria
    if (!advanceRight()) {
      return tryRescan(0, 0, STATE_LEFT_RESCAN);
    }
    // A unique right side or a new right key ends the group. Otherwise the left duplicates are
    // replayed from savedLeft against this right row.
    if (rightUnique || 0 != compareKeys()) {
      return tryRescan(1, 0, STATE_LEFT_ONLY_EMIT);
    }
    else { // look for duplicates on the right involving duplicates on the left
      positionLeft(savedLeft);
      state = STATE_DONE;
      if (evaluateJoinCondition())
        return clearNulls(2);
      if (!rightUnique || !rightSorted)
        return 0;
      else
        return nullRightSide(2);
    }
  }

  private final int processLeftPrev() {
    matched = false;
    if (!advanceRight()) {
      return tryRescan(0, 1, STATE_RIGHT_ONLY_EMIT);
    }
    if (rightUnique || 0 <= compareKeys()) {
      return tryRescan(1, 1, STATE_MATCH_RIGHT);
    }
    // Steps the left back one row to test whether it shares the new right key.
    positionLeft(--leftPosition);
    int index = compareKeys();
    if (index == 0) {  // search across duplicates on left
      positionLeft(savedLeft);
      state = STATE_DONE;
      if (evaluateJoinCondition())
        return clearNulls(2);
      if (!rightUnique || !rightSorted)
        return 0;
      else
        return nullRightSide(2);
    }
    else {  // no matches on the left, advance
      // Restores the left position that was stepped back.
      advanceLeft();
      return tryRescan(1, 1, STATE_MATCH_RIGHT);
    }
  }

  private final int processRightNext() {
    if (!advanceLeft()) {
      return emitUnmatchedRight();
    }

    if (scanRightGroup()) {
      return nullRightSide(2);
    }
    // After the rescan, moves the right cursor past the group and resumes in the state saved by
    // tryRescan.
    rightCursor.findPosition(rightLimit);
    rightPosition = rightLimit;
    advanceRight();
    state = resumeState;
    resumeState = STATE_LEFT_RESCAN;
    return 0;
  }

  private final int processRightLeft() {
    if (!advanceRight()) {
      return emitUnmatchedLeft();
    }
    state = STATE_MATCH_RIGHT;
    return 0;
  }

  private final int processRightStep() {
    if (!advanceLeft()) { // left is exhausted - describe remaining right
      return emitUnmatchedRight();
    }
    state = STATE_MATCH_RIGHT;
    return 0;
  }

  private final int tryRescan(int rightDelta, int leftDelta, int resume) {
    // A rescan runs only when the right side has duplicate keys, rightSorted is set, and some pair
    // in the group failed the condition.
    if (rightUnique || !rightSorted || !this.noMatch) {
      state = resume;
      return 0;
    }
    // A delta of 1 means that cursor already moved one row past the group. Example: a group on
    // right rows 4..6, with the right now at 7, gives rightLimit 6.
    rightLimit = rightPosition - rightDelta;
    leftLimit = leftPosition - leftDelta;
    positionLeft(savedLeft);
    if (scanRightGroup()) {
      this.resumeState = resume;
      state = STATE_RIGHT_ADVANCE;
      return nullRightSide(2);
    }
    state = resume;
    return 0;
  }

  private final int mergeEqualKeys() {
    int status;
    for (status = compareKeys(); status != 0; status = compareKeys()) {
      // A positive status means the right key is larger, so the left row has no partner. It is
      // returned with right nulls if rightSorted is set; otherwise it is skipped.
      if (status > 0) {   // advance left
        if (rightSorted) {  // emit the unmatched left row
          state = STATE_INIT;
          return nullRightSide(2);
        }
        if (!advanceLeft()) {
          return emitUnmatchedRight();
        }
      }
      else {                // advance right
        // The right row has no partner. It is returned with left nulls if leftSorted is set;
        // otherwise it is skipped.
        if (leftSorted) {   // emit the unmatched right row
          state = STATE_MERGE_STEP;
          return nullLeftSide(2);
        }
        if (!advanceRight()) {
          return emitUnmatchedLeft();
        }
      }
    }
    // keys match; remember where this group starts and
    // test the join condition
    matched = false;
    noMatch = false;
    savedRight = rightPosition;
    savedLeft = leftPosition;
    state = STATE_DONE;
    if (evaluateJoinCondition())
      return clearNulls(2);
    // With duplicates, a later pair may still match, so no row is returned yet; tryRescan handles
    // a group in which every pair fails.
    if (!rightUnique || !rightSorted) {
      return 0;
    }
    else {
      return nullRightSide(2);
    }
  }

  private final int stepRightFromLeft() {
    if (advanceRight()) {
      return emitUnmatchedRight();
    }
    state = STATE_LEFT_RESCAN;
    return 1;
  }

  private final int stepLeftAdvance() {
    if (advanceLeft()) {
      return emitUnmatchedLeft();
    }
    state = STATE_LEFT_RESCAN;
    return 1;
  }

  /**
   * Returns the current right row with left nulls when leftSorted is set; otherwise the result
   * ends here.
   */
  private final int emitUnmatchedRight() {
    if (!leftSorted) {
      state = STATE_LEFT_RESCAN;
      return 1;
    }
    else {
      state = STATE_RIGHT_RESCAN;
      return nullLeftSide(2);
    }
  }

  /**
   * Returns the current left row with right nulls when rightSorted is set; otherwise the result
   * ends here.
   */
  private final int emitUnmatchedLeft() {
    if (!rightSorted) {
      state = STATE_LEFT_RESCAN;
      return 1;
    }
    else {
      state = STATE_LEFT_ADVANCE;
      return nullRightSide(2);
    }
  }

  public boolean first() {
    clearNulls(0);    // make sure the nulls have been cleared before going to position first
    evaluating = false;
    // Positions of -1 make the next advance call first() on each child.
    savedLeft = -1;
    savedRight = -1;
    leftPosition = -1;
    rightPosition = -1;

    boolean leftNonEmpty, rightNonEmpty;

    rightNonEmpty = advanceRight();
    leftNonEmpty = advanceLeft();

    if (rightNonEmpty && leftNonEmpty) {
      state = STATE_MATCH_RIGHT;
      return next();
    }
    if (!rightNonEmpty && !leftNonEmpty) {
      return false;
    }
    // With one child empty, a row is returned only if the flag for the missing side keeps
    // unmatched rows from the other.
    if (!rightNonEmpty) {
      // right is empty, so return whether left is non empty
      return emitUnmatchedLeft() == 2;
    }
    // left is empty so return whether right is non-empty
    return emitUnmatchedRight() == 2;
  }

  /**
   * Utility method to copy the mapped elements, row variants and columns of a cursor
   * @param i the starting position where we should start adding
   * @return the position immediately after the position where the last element is inserted
   */
  private final int copyColumnMap(int i, Cursor cb, int[] mapPositions) {
    // Codecs are indexed past firstColumn but row variants are not. Column meta-data uses k for
    // index cursors (firstColumn > 0) and j otherwise. Example: firstColumn 2 and k 1 read codec 3
    // and row variant 1.
    int colOffset = cb.firstColumn;
    Column[] cbColumns = cb.getColumns();
    ColumnCodec[] cbElements = cb.elements;
    RowVariant[] cbRowVariants = cb.rowVariants;
    boolean isIndex = (colOffset > 0);
    for (int j = 0; j < mapPositions.length; ++j) {
      int k = mapPositions[j];
      super.elements[i] = cbElements[k+colOffset];
      super.rowVariants[i] = cbRowVariants[k];
      int colNum = isIndex ? k : j;
      columns[i++] = cbColumns[colNum];
    }
    return i;
  }

  /**
   * Constructor
   *
   * @param right right sub-cursor
   * @param left left sub-cursor
   * @param nKeys number of key fields
   * @param rightSort true if right sub-cursor is sorted
   * @param leftSort true if left sub-cursor is sorted
   * @param rightUni if true, right cursor has unique keys
   * @param leftUni if true, left cursor has unique keys
   * @param leftKeyFields ordinals of fields
   * @param rightKeyFields ordinals of fields
   */
  protected SqlMergeOuterJoinCursor(Cursor right, Cursor left, int nKeys,
                                    boolean rightSort, boolean leftSort, boolean rightUni, boolean leftUni,
                                    int[] leftKeyFields, int[] rightKeyFields) {
    // The children are supplied ready and the column map is built here, with right's columns
    // first.
    int count = leftKeyFields.length + rightKeyFields.length;
    super.elements = new ColumnCodec[count];
    super.rowVariants = new RowVariant[count];
    columns = new Column[count];
    int copied = 0;
    copied = copyColumnMap(copied, right, leftKeyFields);
    copied = copyColumnMap(copied, left, rightKeyFields);
    attachRowsNoBuffer(elements, rowVariants, right.stringEncoder,
                       left.stringDecoder);
    leftCursor = left;
    rightCursor = right;
    keyIndex = nKeys;
    rightUnique = rightUni;
    leftUnique = leftUni;
    rightSorted = rightSort;
    leftSorted = leftSort;
    leftColumnCount = leftKeyFields.length;
  }

  /**
   * Deferred form: prepare() builds the children from original (the left argument) and originalB
   * (the right argument).
   */
  protected SqlMergeOuterJoinCursor(SqlHelp help, Cursor left, Cursor right, int nKeys, boolean rightSort, boolean leftSort) {
    sqlHelp = help;
    original = left;
    originalB = right;
    keyIndex = nKeys;
    rightSorted = rightSort;
    leftSorted = leftSort;
  }
}
