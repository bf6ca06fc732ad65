package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * Wrapper over "from" cursor used to implement equi-join over indexed columns.
 */
class IndexedJoinCursor extends SqlCrossProductCursor {
    /**
     * "from" cursor
     */
    private Cursor baseCursor;

    /**
     * "to" cursor
     */
    private SqlIndexCursor index;

    /**
     * Columnn ordinals of equi-join columns in "from" cursor
     */
    private int[]   keyOrdinals;

    /**
     * Cached values of equi-join columns
     */
    private Variant[] keyValues;

    /**
     * Number of equi-join columns
     */
    private int       keyCount4;

    /**
     * Find first "to" record matching one in "from" cursor
     */
    private final boolean positionOnKey() {
        // Copies each join key from the current "from" row into both halves of keyValues, so the
        // range start and end are equal; for keys (a, b) the array becomes [a, b, a, b].
        for (int i = 0; i < keyCount4; i++) {
            Variant value = baseCursor.getValue(keyOrdinals[i]);
            // A null key never equals anything in an equi-join, so this row is skipped without
            // touching the index.
            if (value.isNull()) {
                return false;
            }
            keyValues[i] = value;
            keyValues[keyCount4 + i] = value;
        }
        index.setRange(keyValues, keyCount4, keyCount4);
        return index.first();
    }

    /**
     * Position "to" cursor on next "from" record having at least one matching "to" record
     */
    private final boolean findMatch() {
        // Skips "from" rows with a null key or no index match; baseCursor must already be on a row
        // when this is called.
        while (!positionOnKey()) {
            if (!baseCursor.next()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Advance to next matching "to" record or, if no more found in "to" cursor,
     * to next "from" record and its first matching "to" record
     * @return true if next matching record is found, false otherwise
     */
    public boolean next() {
        // Remaining matches for the current "from" row are used up before the base cursor moves.
        if (index.next()) {
            return true;
        } else if (!baseCursor.next()) {
            return false;
        } else {
            return findMatch();
        }
    }

    /**
     * Reset cursor to first "from" record having at least one matching "to" record
     * @return true if such record exists, false otherwise
     */
    public boolean first() {
        if (!baseCursor.first()) {
            return false;
        }
        return findMatch();
    }

    IndexedJoinCursor(Cursor baseCursor, SqlIndexCursor index, int[] keyOrdinals) {
        super(new Cursor[]{index, baseCursor});
        this.baseCursor = baseCursor;
        this.index = index;
        this.keyOrdinals = keyOrdinals;
        this.keyCount4 = keyOrdinals.length;
        keyValues = new Variant[keyCount4*2];
    }
}
