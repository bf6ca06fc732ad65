/*
 * Combines two key-ordered cursors, secondary and primary, into one stream of rows that are read
 * from whichever cursor init last attached. Each step copies the current key bytes of a cursor
 * into secondaryKey or primaryKey and compares them bytewise; secondaryRun and primaryRun count
 * how many rows in a row have repeated the previous key. The constructor picks a state from qtype
 * and unique, and first and next dispatch on it. The states are: plain concatenation
 * (STATE_SWITCH); secondary rows whose keys primary lacks (STATE_SCAN, then STATE_UNIQUE once
 * primary ends); rows whose keys both hold (STATE_JOIN); or an ordered merge of both (STATE_MERGE,
 * then a drain state once one side ends). When the cursors arrive unprepared, prepare must run
 * before first.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;

class MergeCursor extends Cursor {

  /**
   * States 1 to 3 equal the qtype values the constructor receives, so qtype 1 starts a merge, 2 a
   * join and 3 a scan; states 4 to 7 are set only by the class itself.
   */
  private static final int STATE_MERGE = 1;
  private static final int STATE_JOIN = 2;
  private static final int STATE_SCAN = 3;
  private static final int STATE_SWITCH = 4;
  private static final int STATE_DRAIN_PRIMARY = 5;
  private static final int STATE_DRAIN_SECONDARY = 6;
  private static final int STATE_UNIQUE = 7;

  private Cursor primary;
  private Cursor secondary;
  private int mode;
  private boolean unique;
  private Column[] columns;
  private int columnCount;
  private int state;


  /**
   * Sized to the row size hint plus one, so the byte after the key can hold the repeat flag that
   * copyKey writes.
   */
  private byte[] primaryKey;
  private byte[] secondaryKey;

  private Cursor deferred;
  /**
   * -1 before the first copy, which can never equal a real key length, so a first key is never
   * flagged as a repeat.
   */
  private int primaryKeyLength;
  private int secondaryKeyLength;
  /**
   * Sign of the last secondary-minus-primary comparison in merge mode: below zero the secondary
   * row was emitted, above zero the primary row, and at zero the two keys matched.
   */
  private int lastCompare;
  /**
   * 0 on a new key, 1 on the second row with that key, 2 on the third, and so on.
   */
  private int primaryRun;
  private int secondaryRun;

  /**
   * Decides which cursor init attached; row and field reads are forwarded to that cursor.
   */
  private boolean usingSecondary;

  protected void getRowOffsets(int recordCount) {
    if (usingSecondary) {
      secondary.getRowOffsets(recordCount);
    } else {
      primary.getRowOffsets(recordCount);
    }
  }

  public void provideFieldBytes(int lineOffset, int recordOffset) {
    if (usingSecondary) {
      secondary.provideFieldBytes(lineOffset, recordOffset);
    } else {
      primary.provideFieldBytes(lineOffset, recordOffset);
    }
  }

  /**
   *  Copies the current key of the cursor into keyBuffer and stores after it
   *  whether it equals the previous key of the given length.
   */
  private final int copyKey(final Cursor cursor, final byte[] keyBuffer, int offset) {
    // Fills the cursor's row buffer, then adds up the encoded lengths of the key columns from
    // firstColumn to columnCount to find where the key ends.
    cursor.provideFieldBytes(0, 0);
    final byte[] buffer = ((RowBuffer)cursor.buffer).buffer;

    int elementOffset = ((RowBuffer)cursor.buffer).offset+cursor.getElementOffset(cursor.firstColumn);
    int endOffset = elementOffset;

    for (int i = cursor.firstColumn; i < columnCount; i++) {
      endOffset += super.elements[i].getEncodedLength(buffer, endOffset);
    }

    int keyLength = endOffset-elementOffset;

    boolean candidate;

    // offset carries the previous key length; keys of different length cannot be equal, so the
    // bytes are compared only when the lengths match.
    if (keyLength == offset) {
      candidate = true;
    } else {
      candidate = false;  //  eliminate repeated key equality comparison while copying
    }

    int remaining = keyLength;
    // Copies from the last byte backwards and compares each old byte before overwriting it; one
    // difference clears candidate for all remaining bytes.
    while (remaining > 0) {
      if (candidate) {
        --remaining;
        if (keyBuffer[remaining] != buffer[--endOffset]) {
          candidate = false;
        }
        keyBuffer[remaining] = buffer[endOffset];
      } else {
        --remaining;
        keyBuffer[remaining] = buffer[--endOffset];
      }
    }

    // Example: previous key 03 07 and new key 03 07 give flag 1; a new key of 03 08 or 03 07 00
    // gives 0.
    keyBuffer[keyLength] = (byte)(candidate ? 1 : 0);
    return keyLength;
  }

  /**
   * Returns false when primary has no more rows, and the last copied key stays in primaryKey.
   */
  private final boolean advancePrimary() {
    if (primary.next()) {
      primaryKeyLength = copyKey(primary, primaryKey, primaryKeyLength);
      if (primaryKey[primaryKeyLength] > 0) {
        primaryRun++;
      } else {
        primaryRun = 0;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Allocates the key buffer on first use and restarts the run count at zero.
   */
  private final boolean firstPrimary() {
    primaryKeyLength = -1;
    if (primary.first()) {
      if (primaryKey == null) {
        primaryKey = new byte[primary.getRowSizeHint()+1];
      }
      primaryKeyLength = copyKey(primary, primaryKey, primaryKeyLength);
      primaryRun = 0;
      return true;
    } else {
      return false;
    }
  }

  private final boolean advanceSecondary() {
    if (secondary.next()) {
      secondaryKeyLength = copyKey(secondary, secondaryKey, secondaryKeyLength);
      if (secondaryKey[secondaryKeyLength] > 0) {
        secondaryRun++;
      } else {
        secondaryRun = 0;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns secondary minus primary: bytes are compared unsigned over the shorter length, then the
   * shorter key is smaller. Example: 01 80 against 01 7F gives 1, so primary is smaller; 01
   * against 01 00 gives -1.
   */
  private final int compareKeys() {
    final int range;
    if (secondaryKeyLength > primaryKeyLength) {
      range = primaryKeyLength;
    } else {
      range = secondaryKeyLength;
    }

    int i = 0;
    while (i < range) {
      int compare = (secondaryKey[i]&0xFF)-(primaryKey[i]&0xFF);
      if (compare != 0) {
        return compare;
      } else {
        i++;
      }
    }
    return secondaryKeyLength-primaryKeyLength;
  }

  private final boolean firstSecondary() {
    secondaryKeyLength = -1;
    if (secondary.first()) {
      if (secondaryKey == null) {
        secondaryKey = new byte[secondary.getRowSizeHint()+1];
      }
      secondaryKeyLength = copyKey(secondary, secondaryKey, secondaryKeyLength);
      secondaryRun = 0;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Scan mode after primary ran out: every further secondary row is emitted, except that when
   * unique is false rows with a run of 2 or more are passed over.
   */
  private final boolean nextUnique() {
    do {
      if (!advanceSecondary()) {
        return false;
      }
    } while (!unique && secondaryRun >= 2);
    return true;
  }

  /**
   * Advances whichever side holds the smaller key until both keys are equal; returns false as soon
   * as either side runs out.
   */
  private final boolean mergeRemaining() {
    int compare = compareKeys();
    while (compare != 0) {
      if (compare < 0) {
        if (!advanceSecondary()) {
          return false;
        }
      } else {
        if (!advancePrimary()) {
          return false;
        }
      }
      compare = compareKeys();
    }
    return true;
  }

  /**
   * Seeks the next secondary row whose key primary lacks. An equal key skips that key's whole
   * secondary run, a larger secondary key moves primary on, and a smaller one is emitted. With
   * start true, the current secondary row is tested before anything advances.
   */
  private final boolean advanceMerge(boolean start) {
    do {
      if (start) {
        start = false;
      } else {
        boolean more = advanceSecondary();
        if (!more) {
          return false;
        }
      }

      int compare = compareKeys();
      do {
        if (compare < 0) {
          break;
        } else if (compare == 0) {
          boolean more = advanceSecondary();
          if (!more) {
            return false;
          }
          while (secondaryRun > 0) {
            more = advanceSecondary();
            if (!more) {
              return false;
            }
          }
        } else {
          // Primary is exhausted, so the current secondary row cannot have a match and is emitted.
          if (!advancePrimary()) {
            state = STATE_UNIQUE;  // Must be resumed in nextUnique
            return true;
          }
        }
        compare = compareKeys();
      } while (true);
    } while (!unique && secondaryRun >= 2);

    return true;
  }

  /**
   * Join step: advances both cursors together and emits the new pair when both continue the
   * matched key's run (any run above 0 if unique, exactly the second rows if not). Otherwise both
   * runs are skipped to fresh keys and mergeRemaining finds the next equal pair.
   */
  private final boolean nextWithMatch() {
    if (!advanceSecondary()) {
      return false;
    }

    if (!advancePrimary()) {
      return false;
    }

    final boolean matchedRows;

    if (unique) {

      if (secondaryRun > 0 && primaryRun > 0) {
        matchedRows = true;
      } else {
        matchedRows = false;
      }
    } else {

      if (secondaryRun == 1 && primaryRun == 1) {
        matchedRows = true;
      } else {
        matchedRows = false;
      }
    }

    if (matchedRows) {
      return true;
    } else {
      while (secondaryRun > 0) {
        if (!advanceSecondary()) {
          return false;
        }
      }
      while (primaryRun > 0) {
        if (!advancePrimary()) {
          return false;
        }
      }
      return mergeRemaining();
    }
  }

  /**
   * Concatenation: reads secondary to its end, then attaches primary and restarts it from its
   * first row; after that switch each call just advances primary.
   */
  private final boolean nextAfterSwitch() {
    if (usingSecondary) {
      if (secondary.next()) {
        return true;
      } else {
        usingSecondary = false;
        init(primary);
        if (primary.first()) {
          return true;
        }
      }
    }
    return primary.next();
  }

  /**
   * Skips the rows that repeat the previous secondary key and attaches secondary on the first new
   * key; returns false once secondary ends.
   */
  private final boolean drainSecondary() {
    do {
      if (!advanceSecondary()) {
        return false;
      }
    } while (secondaryRun != 0);

    return switchToSecondary();
  }

  /**
   * Same as drainSecondary, but for primary.
   */
  private final boolean drainPrimary() {
    do {
      if (!advancePrimary()) {
        return false;
      }
    } while (primaryRun != 0);

    return switchToPrimary();
  }

  /**
   * Called when a step exhausted at least one side; more2 tells whether secondary still has rows
   * and more whether primary does. A remaining side whose current row repeats the key just emitted
   * is drained to its next key. Otherwise its current row is emitted and the matching drain state
   * is set.
   */
  private final boolean resumeMerge(boolean more2, boolean more) {
    if (!more2 && !more) {
      return false;
    }

    if (more2) {
      if (secondaryRun > 0) {
        return drainSecondary();
      } else {
        state = STATE_DRAIN_SECONDARY;
        return switchToSecondary();
      }
    } else {
      if (primaryRun > 0) {
        return drainPrimary();
      } else {
        state = STATE_DRAIN_PRIMARY;
        return switchToPrimary();
      }
    }
  }

  /**
   * Advances the side just emitted, or both sides after a tie, then emits the smaller key if it
   * starts a new run; ties are emitted while neither run has reached 2. Example: secondary 1,3 and
   * primary 2,3 yield 1, 2 and 3 once.
   */
  private final boolean mergeStep() {
    boolean more;
    boolean more2;
    do {
      if (lastCompare < 0) {
        if (!advanceSecondary()) {
          state = STATE_DRAIN_PRIMARY;
          return switchToPrimary();
        }
      } else if (lastCompare > 0) {
        if (!advancePrimary()) {
          state = STATE_DRAIN_SECONDARY;
          return switchToSecondary();
        }
      } else {
        more2 = advanceSecondary();
        more = advancePrimary();
        if (!more2 || !more) {
          return resumeMerge(more2, more);
        }
      }

      lastCompare = compareKeys();
      if (lastCompare < 0 && secondaryRun == 0) {
        return switchToSecondary();
      } else if (lastCompare > 0 && primaryRun == 0) {
        return switchToPrimary();
      }

    } while (lastCompare != 0 || secondaryRun >= 2 || primaryRun >= 2);
    return true;
  }

  /**
   * Scan start: an empty secondary gives no rows, and an empty primary sends every secondary row
   * through STATE_UNIQUE.
   */
  private final boolean firstMerge() {
    boolean more = firstSecondary();
    if (!more) {
      return false;
    }

    more = firstPrimary();
    if (!more) {
      state = STATE_UNIQUE;
      return true;
    }
    return advanceMerge(true);
  }

  /**
   * Join start: an empty side gives no rows; otherwise the cursors stop at the first pair of equal
   * keys.
   */
  private final boolean firstJoin() {
    boolean more = firstSecondary();
    if (!more) {
      return false;
    }

    more = firstPrimary();
    if (!more) {
      return false;
    }
    return mergeRemaining();
  }

  /**
   * Concatenation start: attaches secondary and moves on to primary if secondary has no first row.
   */
  private final boolean firstOrNext() {
    switchToSecondary();
    if (secondary.first()) {
      return true;
    } else {
      return nextAfterSwitch();
    }
  }

  /**
   * Merge start: attaches the side with the smaller first key, or keeps the current side on equal
   * keys; if either side is empty, resumeMerge handles the other.
   */
  private final boolean firstCompare() {
    boolean more = firstSecondary();
    boolean more2 = firstPrimary();

    if (more && more2) {
      lastCompare = compareKeys();
      if (lastCompare < 0) {
        return switchToSecondary();
      }
      if (lastCompare > 0) {
        return switchToPrimary();
      }
      return true;
    } else {
      return resumeMerge(more, more2);
    }
  }

  public void close() {
    if (secondary != null) {
      secondary.close();
    }
    if (primary != null) {
      primary.close();
    }
    secondary = null;
    primary = null;
  }

  public boolean next() {
    switch (state) {

    case STATE_SCAN:
      return advanceMerge(false);

    case STATE_JOIN:
      return nextWithMatch();

    case STATE_MERGE:
      return mergeStep();

    case STATE_SWITCH:
      return nextAfterSwitch();

    case STATE_DRAIN_PRIMARY:
      return drainPrimary();

    case STATE_DRAIN_SECONDARY:
      return drainSecondary();

    case STATE_UNIQUE:
      return nextUnique();
    }
    return false;
  }

  public boolean first() {
    switch (state) {

    case STATE_SCAN:
      return firstMerge();

    case STATE_JOIN:
      return firstJoin();

    case STATE_MERGE:
      return firstCompare();

    // After a drain, first starts over as a full merge.
    case STATE_DRAIN_PRIMARY:
    case STATE_DRAIN_SECONDARY:
      state = STATE_MERGE;
      return firstCompare();

    case STATE_SWITCH:  // Unique case
      return firstOrNext();

    // Likewise, a scan that moved to STATE_UNIQUE restarts as a scan.
    case STATE_UNIQUE:
      state = STATE_SCAN;
      return firstMerge();
    }
    return false;
  }

  /**
   * init runs only when the attached side actually changes.
   */
  private final boolean switchToPrimary() {
    if (usingSecondary) {
      init(primary);
      usingSecondary = false;
    }
    return true;
  }

  private final boolean switchToSecondary() {
    if (!usingSecondary) {
      init(secondary);
      usingSecondary = true;
    }
    return true;
  }

  /**
   * Takes on cursor's codecs, row variants and string coders without a buffer of its own, and
   * copies its firstColumn, so key and field reads follow that cursor's layout.
   */
  public final void init(final Cursor cursor) {
    attachRowsNoBuffer(cursor.elements, cursor.rowVariants, cursor.stringEncoder, cursor.stringDecoder);
    firstColumn = cursor.firstColumn;
  }

  /**
   * Closes the prepared cursors, then discards the unprepared ones held in original and deferred,
   * if any.
   */
  public void discard() {
    close();
    if (original != null) {
      original.discard();
    }
    if (deferred != null) {
      deferred.discard();
    }
  }

  /**
   * For a cursor built with ready false: prepares the held cursors into secondary and primary and
   * attaches secondary.
   */
  public Cursor prepare() {
    secondary = original.prepare();
    primary = deferred.prepare();
    switchToSecondary();
    return this;
  }

  public Column[] getColumns() {
    return columns;
  }

  /**
   * qtype 1 with unique becomes STATE_SWITCH, and any other qtype is used directly as the state;
   * with ready false the cursors are kept in original and deferred until prepare.
   */
  MergeCursor(final DataStoreConnection con, final Column[] c, final Cursor secondary, final Cursor primary, final int qtype, final boolean unique, final boolean ready) {

    this.columns = c;
    this.mode = qtype;
    this.unique = unique;
    columnCount = c.length;

    if (qtype == 1 && unique) {
      state = STATE_SWITCH;
    } else {
      state = qtype;
    }

    if (ready) {
      this.secondary = secondary;
      this.primary = primary;
      switchToSecondary();
    } else {
      original = secondary;
      deferred = primary;
    }
  }
}
