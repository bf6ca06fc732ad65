/*
 * Serves JDBC result-set calls over a datastore Cursor. The positioning methods move the cursor
 * and keep the inherited beforeFirst, afterLast and rowLoaded flags in step with the local onRow
 * and currentRow. Every typed getter goes through fetchColumn, which reads the 1-based column from
 * the cursor or from the pending insert row into currentValue and converts it when the type
 * differs, often after copying it into a per-column Variant this object owns. Delete, insert and
 * update pass the hidden row number or the row values to the statement's query engine. init must
 * run before any other call, and close and stealCursor detach the cursor and reset to
 * before-first.
 */
package com.borland.datastore.driver;

import com.borland.datastore.Cursor;
import com.borland.datastore.DateTimeUtil;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;
import com.borland.platform.datastore.driver.DriverException;
import com.borland.sql.SQLAdapter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * ResultSet implementation for the driver, reading its rows from a datastore Cursor.
 */
public class LDriverResult extends BResult implements SQLAdapter {

    // 0 == not calculated yet.
    private int format;

    /**
     * Set by adapt and cleared by revert with code 2; when true, the date, time and timestamp
     * getters return the Variant's own object instead of building a new one.
     */
    private boolean rawValues;

    /**
     * Holds the same statement as the statement field after init, but close and stealCursor set it
     * to null while statement is kept.
     */
    public LDriverStatement stmt;

    /**
     * Filled lazily from the cursor by findColumn and dropped on close; it holds every cursor
     * column, including a hidden one.
     */
    private Column[] columns;

    /**
     * One reusable Variant per visible column, indexed from 0, created on first need by
     * cacheValue.
     */
    private Variant[] cachedValues;

    /**
     * Value read by the most recent getter; wasNull reports on it.
     */
    private Variant currentValue;

    /**
     * True only while the cursor sits on a real row; fetchColumn refuses reads when false unless
     * on the insert row.
     */
    private boolean onRow;

    /**
     * 1-based row number counted alongside each cursor move, since cursor positions are 0-based;
     * getRow returns it.
     */
    private long currentRow;

    /**
     * Visible columns: the cursor's count minus one for updatable results, whose last cursor
     * column holds the row number read by getRowNumber.
     */
    private int columnCount;

    protected Cursor cursor;

    protected LDriverStatement statement;

    protected PrintLogContext logContext;

    public final LDriverStatement getLDriverStatement() {
        return statement;
    }

    final int getMaxFetchSize() throws SQLException {
        return statement.getMaxRows();
    }

    /**
     * Copies currentValue into this column's slot, creating the array and slot on first use, then
     * points currentValue at that copy so later conversion changes only the cached Variant;
     * colIndex is 0-based.
     */
    private final void cacheValue(int colIndex) {
        if (cachedValues == null) {
            cachedValues = new Variant[columnCount];
        }
        if (cachedValues[colIndex] == null) {
            cachedValues[colIndex] = new Variant();
        }
        cachedValues[colIndex].setVariant(currentValue);
        currentValue = cachedValues[colIndex];
    }

    /**
     * Loads column colIndex, counted from 1, of the current or insert row into currentValue and
     * converts it to type when it differs. Every getter passes scale -1 except getBigDecimal(int,
     * int). Reads with no current row go to checkRowAvailable, an index outside 1..columnCount
     * goes to throwNotPrepared, and any exception while reading or converting is passed to
     * runtimeError.
     */
    private final void fetchColumn(int colIndex, int type, int scale) throws
            SQLException {
        boolean insert = isInsertRow();
        if (!insert && !onRow) {
            checkRowAvailable();
        }
        if ((colIndex < 1) || (colIndex > columnCount)) {
            SqlState.throwNotPrepared();
        }
        try {
            // The pre-decrement turns the 1-based index into the 0-based one used by the cursor,
            // the row values and cacheValue below; getInt(3) reads index 2.
            currentValue = insert
                    ? getRowValues()[--colIndex]
                    : cursor.getValue(--colIndex);
            if (currentValue.getType() != type) {
                // A copy is taken when getSetType is non-zero or the value comes from the insert
                // row, so converting it does not rewrite the row buffer's own Variant.
                if ((currentValue.getSetType() != 0) || insert) {
                    cacheValue(colIndex);
                }
                // For this pair of requested and stored type codes the value is set again from its
                // own byte array before conversion.
                if ((type == 17) &&
                    (currentValue.getType() == 12)) {
                    byte[] bytes = currentValue.getByteArray();
                    currentValue.setObject(bytes);
                }
                // Converts the value to the requested type
                BResult.convertForStream(logContext, currentValue, type, scale);
            }
        } catch (Exception e) {
            SqlState.runtimeError(logContext, e);
        }
    }

    /**
     * Picks the error for a read with no current row: a closed result set, one still before its
     * first row, or any other position such as after last.
     */
    private void checkRowAvailable() throws SQLException {
        if (cursor == null) {
            SqlState.resultSetHasBeenClosed();
        } else if (super.beforeFirst) {
            SqlState.throwEmptyStatement();
        } else {
            SqlState.throwCursorNotSupported();
        }
    }


    public void deleteRow() throws
            SQLException {
        // Pending updates are dropped first; the delete then uses the hidden row number of the
        // current cursor row.
        cancelRowUpdates();
        super.deleteRow();
        stmt.delete(statement.getQueryEngine(), getRowNumber());
    }

    public void insertRow() throws
            SQLException {
        super.insertRow();
        // The insert-row values are read and sent before cancelRowUpdates runs.
        stmt.insert(statement.getQueryEngine(), getRowValues());
        cancelRowUpdates();
    }

    public void updateRow() throws
            SQLException {
        super.updateRow();
        Variant[] rowValues = getRowValues();
        // No update is sent when there are no row values.
        if (rowValues != null) {
            stmt.update(statement.getQueryEngine(), rowValues);
        }
        cancelRowUpdates();
    }

    /**
     * Steps back one row. From after last it jumps to the last row by the estimated count: with 5
     * rows the cursor goes to position 4 and currentRow to 5, while an empty result goes before
     * first. Otherwise it moves the cursor back, decrements currentRow and lands before first when
     * prior fails. Before first or with no cursor it returns false.
     */
    public boolean previous() throws
            SQLException {

        if (super.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            SqlState.throwNoCursor();

        if (!super.beforeFirst && (cursor != null)) {

            super.rowLoaded = false;

            if (super.afterLast) {
                super.afterLast = false;
                long count = cursor.getEstimatedRowCount();
                if (count == 0) {
                    super.beforeFirst = true;
                    return false;
                }

                cursor.findPosition(count - 1);
                currentRow = count;
                onRow = true;
                return true;
            }

            onRow = cursor.prior();
            beforeFirst = !onRow;
            currentRow--;
            return onRow;
        }
        return false;
    }

    /**
     * The argument is a row offset: from row 4, relative(2) calls absolute(6), relative(-2) calls
     * absolute(2), and relative(-4) or lower goes before first. With no current row nothing moves.
     */
    public boolean relative(int colIndex) throws SQLException {

        if (super.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            SqlState.throwNoCursor();

        int curRow = getRow();
        // no current row.
        if (curRow == 0) {
            return false;
        }

        // setting to the same row
        if (colIndex == 0) {
            return true;
        }

        if (curRow + colIndex <= 0) {
            beforeFirst();
            return false;
        }

        return absolute(curRow + colIndex);
    }

    /**
     * Takes an absolute referencing number.
     *
     * @param dest destination row
     * @return true: rowset position was set to dest
     *         false: dest is out of bounds, positioned to before first or after last
     * @throws SQLException
     */
    public boolean absolute(int dest) throws SQLException {
        long target = dest;

        if (super.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            SqlState.throwNoCursor();

        if (cursor == null)
            return false;

        super.rowLoaded = false;

        long count = cursor.getEstimatedRowCount();

        // Negative targets count back from the end: with 10 estimated rows, -1 gives 10, -10 gives
        // 1 and -11 gives 0, which goes before first.
        if (target < 0)
          target = (count + 1 + target);

        if(target <= 0) {
          beforeFirst();
          return false;
        }
        if(target > count) {
          afterLast();
          return false;
        }

        currentRow = target;

        // The cursor position is 0-based while currentRow is 1-based, so row 3 is position 2.
        cursor.findPosition(target-1);

        super.beforeFirst = super.afterLast = false;

        return onRow = true;
    }

    /**
     * Returns 0 whenever off a row or closed.
     */
    public int getRow() {
        // this does not throw any SQLExceptions
        if (super.beforeFirst || super.afterLast || (cursor == null)) {
            return 0;
        }
        // currentRow is a long and this can overflow.
        return (int) currentRow;

    }


    /**
     * Moves the cursor after the last record and calls the previous method to
     * make the ResultSet on the last row.
     */
    public boolean last() throws SQLException {
        // Setting after last first makes previous take its jump-to-last branch.
        afterLast();
        return previous();
    }

    /**
     * Moves the cursor before the first record and calls the next method to
     * make the ResultSet on the first row.
     */
    public boolean first() throws SQLException {
        // next from before first calls cursor.first and resets currentRow to 1.
        beforeFirst();
        return next();
    }

    /**
     * Moves the cursor to the end of a ResultSet and sets its position
     * to the end of the resultset.
     *
     * @throws SQLException
     */
    public void afterLast() throws SQLException {
        if (super.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            SqlState.throwNoCursor();

        super.beforeFirst = false;
        super.afterLast = true;
        onRow = false;
        super.rowLoaded = false;
    }

    /**
     * Moves the cursor to the front of a ResultSet and sets its position
     * to the front of the resultset.
     */
    public void beforeFirst() throws SQLException {
        if (super.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            SqlState.throwNoCursor();

        super.beforeFirst = true;
        super.afterLast = false;
        onRow = false;
        super.rowLoaded = false;
    }

    /**
     * Checks to see if the rowset is on the last row.
     *
     * @throws SQLException
     */
    public boolean isLast() throws SQLException {
        if (super.beforeFirst || super.afterLast || (cursor == null))
            return false;
        else
            return (cursor.getEstimatedRowCount() == cursor.getCurrentPosition() + 1);
    }

    /**
     * Checks to see if the rowset is on the first row.
     */
    public boolean isFirst() {
        return !super.beforeFirst && !super.afterLast && (getRow() == 1);
    }

    /**
     * Used to access the data of the row the cursor is pointing at for the column
     * specified by the column index.
     *
     * @param columnIndex starts at 1
     * @param calendar    a Calendar object that specifies the timezone
     * @see #getTimestamp(int)
     */
    public java.sql.Timestamp getTimestamp(int columnIndex,
                                           java.util.Calendar calendar) throws
            SQLException {

        fetchColumn(columnIndex, 15, -1);
        if (currentValue.isNull()) {
            return null;
        }
        java.sql.Timestamp tm = currentValue.getTimestamp();
        // Unless raw values were asked for, a new Timestamp is built from getAsLong with the
        // nanoseconds copied over, so the caller gets its own object.
        if (rawValues) {
            return tm;
        }

        // New java.sql.Timestamp with the nanoseconds carried over
        java.sql.Timestamp jdbcTm = new java.sql.Timestamp(currentValue.getAsLong());
        jdbcTm.setNanos(tm.getNanos());
        return jdbcTm;
    }

    /**
     * Used to access the data of the row the cursor is pointing at for the column
     * specified by the column index.
     *
     * @param columnIndex starts at 1
     * @param calendar    a Calendar object that specifies the timezone
     */
    public java.sql.Time getTime(int columnIndex,
                                 java.util.Calendar calendar) throws
            SQLException {

        fetchColumn(columnIndex, 14, -1);
        if (currentValue.isNull()) {
            return null;
        }

        // The value is shifted only when the calendar's zone differs from the user.timezone system
        // property; otherwise the calendar has no effect.
        if (calendar != null) {
            if (!calendar.getTimeZone().getID().equals(System.getProperty(
                    "user.timezone"))) {

                // The format is looked up from the connection once and kept; 0 means it has not
                // been fetched yet.
                if (format == 0) {
                    format = SqlHelp.getFormat(stmt.getCon());
                }
                // Makes sure the shift changes this object's own copy, not the Variant read from
                // the cursor; columnIndex is still 1-based here because fetchColumn decremented
                // only its own parameter.
                if (cachedValues == null || currentValue != cachedValues[columnIndex - 1]) {
                    cacheValue(columnIndex - 1);
                }
                // The time is read as a long in the stored format and written back adjusted for
                // the calendar's zone.
                long ts = DateTimeUtil.getTimeAsLong(currentValue.getTime(), format,
                        null);
                DateTimeUtil.setAsTime(currentValue, ts, format, calendar);
            }
        }

        java.sql.Time t = currentValue.getTime();
        if (rawValues) {
            return t;
        }
        java.sql.Time t1 = new java.sql.Time(t.getTime());
        return t1;
    }

    /**
     * Used to access the data of the row the cursor is pointing at for the column
     * specified by the column index.
     *
     * @param columnIndex starts at 1
     * @param calendar    a Calendar object that specifies the timezone
     */
    public java.sql.Date getDate(int columnIndex,
                                 java.util.Calendar calendar) throws
            SQLException {

        fetchColumn(columnIndex, 13, -1);
        if (currentValue.isNull()) {
            return null;
        }

        // Same zone check, format lookup and copy as in getTime, applied to the date value.
        if (calendar != null) {
            if (!calendar.getTimeZone().getID().equals(System.getProperty(
                    "user.timezone"))) {
                if (format == 0) {
                    format = SqlHelp.getFormat(stmt.getCon());
                }
                if (cachedValues == null || currentValue != cachedValues[columnIndex - 1]) {
                    cacheValue(columnIndex - 1);
                }
                long ts = DateTimeUtil.getDateAsLong(currentValue.getDate(), format,
                        null);
                DateTimeUtil.setAsDate(currentValue, ts, format, calendar);
            }
        }

        java.sql.Date d = currentValue.getDate();
        if (rawValues) {
            return d;
        } else {
            return new java.sql.Date(d.getTime());
        }
    }


    public java.math.BigDecimal getBigDecimal(int columnIndex) throws
            SQLException {
        fetchColumn(columnIndex, 10, -1);
        return (currentValue.isNull()) ? null : currentValue.getBigDecimal();
    }

    /**
     * Matches the name case-insensitively, first match winning, and returns its 1-based index;
     * unknown names and lookup failures go to throwInvalidName, and the final return 0 is reached
     * only if that call returns.
     */
    public int findColumn(String columnName) throws
            SQLException {
        try {
            if (columns == null) {
                columns = cursor.getColumns();
            }

            for (int i = 0; i < columns.length; i++) {
                if (columnName.equalsIgnoreCase(columns[i].getColumnName())) {
                    return i + 1; // remember ResultSet is 1 based.
                }
            }
            SqlState.throwInvalidName(columnName);
        } catch (DataSetException ex) {
            SqlState.throwInvalidName(columnName);
        }
        return 0;
    }

    public java.lang.Object getObject(int colIndex) throws
            SQLException {
        // getObject asks for the type code that fetchColumn treats specially when the stored value
        // has the byte-array code.
        fetchColumn(colIndex, 17, -1);
        return (currentValue.isNull()) ? null : currentValue.getObject();
    }

    public java.io.InputStream getBinaryStream(int columnIndex) throws
            SQLException {
        fetchColumn(columnIndex, 12, -1);
        return (currentValue.isNull()) ? null : currentValue.getInputStream();
    }

    public java.io.InputStream getUnicodeStream(int columnIndex) throws
            SQLException {
        fetchColumn(columnIndex, 512, -1);
        return (currentValue.isNull()) ? null : currentValue.getInputStream();
    }

    public java.io.InputStream getAsciiStream(int columnIndex) throws
            SQLException {
        fetchColumn(columnIndex, 256, -1);
        return (currentValue.isNull()) ? null : currentValue.getInputStream();
    }

    public java.sql.Timestamp getTimestamp(int columnIndex) throws
            SQLException {
        return getTimestamp(columnIndex, null);
    }

    public java.sql.Time getTime(int columnIndex) throws
            SQLException {
        return getTime(columnIndex, null);
    }

    public java.sql.Date getDate(int columnIndex) throws
            SQLException {
        return getDate(columnIndex, null);
    }


    public byte[] getBytes(int columnIndex) throws
            SQLException {
        fetchColumn(columnIndex, 18, -1);
        return (currentValue.isNull()) ? null : currentValue.getByteArray();
    }


    public java.math.BigDecimal getBigDecimal(int columnIndex,
                                              int scale) throws SQLException {
        fetchColumn(columnIndex, 10, scale);
        return (currentValue.isNull()) ? null : currentValue.getBigDecimal();
    }

    /**
     * Primitive getters return whatever the Variant yields for a null value, so callers check
     * wasNull.
     */
    public double getDouble(int columnIndex) throws SQLException {
        fetchColumn(columnIndex, 7, -1);
        return currentValue.getDouble();
    }

    public float getFloat(int columnIndex) throws SQLException {
        fetchColumn(columnIndex, 6, -1);
        return currentValue.getFloat();
    }

    public long getLong(int columnIndex) throws SQLException {
        fetchColumn(columnIndex, 5, -1);
        return currentValue.getLong();
    }

    public int getInt(int columnIndex) throws SQLException {
        fetchColumn(columnIndex, 4, -1);
        return currentValue.getInt();
    }

    public short getShort(int columnIndex) throws SQLException {
        fetchColumn(columnIndex, 3, -1);
        return currentValue.getShort();
    }

    public byte getByte(int columnIndex) throws SQLException {
        fetchColumn(columnIndex, 2, -1);
        return currentValue.getByte();
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        fetchColumn(columnIndex, 11, -1);
        return currentValue.getBoolean();
    }

    public String getString(int columnIndex) throws SQLException {
        fetchColumn(columnIndex, 16, -1);
        return (currentValue.isNull()) ? null : currentValue.getString();
    }

    /**
     * Returns false before any getter has run or after close.
     */
    public boolean wasNull() {
        return (currentValue != null)
                ? currentValue.isNull()
                : false;
    }

    /**
     * Hands the open cursor to the caller and resets this object as close does, but without
     * closing the cursor, which the caller then owns.
     */
    public Cursor stealCursor() {
        Cursor c = cursor;
        cursor = null;
        currentValue = null;
        cachedValues = null;
        columns = null;
        stmt = null;
        onRow = false;
        super.beforeFirst = true;
        return c;
    }

    /**
     * Reads the hidden last cursor column at 0-based index columnCount, which init leaves out of
     * the visible count for updatable results.
     */
    long getRowNumber() {
        return cursor.getValue(columnCount).getLong();
    }

    int getColumnCount() {
        return columnCount;
    }
    /**
     * State is reset only after cursor.close succeeds, and a second call does nothing because
     * cursor is then null.
     */
    public synchronized void close() throws DriverException {
        if (cursor != null) {
            try {
                cursor.close();
                cursor = null;
                currentValue = null;
                cachedValues = null;
                columns = null;
                stmt = null;
                onRow = false;
                super.beforeFirst = true;
            } catch (DataSetException ex) {
                SqlState.throwSystemError(logContext, ex);
            }
        }
    }

    /**
     * From before first it starts on the cursor's first row with currentRow 1; when on a row it
     * advances. Past the last row afterLast is set and a forward-only result closes itself, so
     * later calls return false at the null cursor check.
     */
    public boolean next() throws
            SQLException {
        try {
            super.rowLoaded = false;
            if (onRow) {
                onRow = cursor.next();
                currentRow++;
            } else {
                if (cursor == null)
                    return false;
                if (!super.beforeFirst)
                    return false;

                beforeFirst = false;
                onRow = cursor.first();
                currentRow = 1;
            }

        } catch (DataSetException dse) {
            // The log context is taken through stmt's connection, not the logContext field.
            SqlState.throwSystemError(stmt.connection.logContext, dse);
        }
        if (!onRow) {
            super.afterLast = true;
            if (super.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
                close();
        }
        return onRow;
    }

    public void revert(int type) throws SQLException {
        if (type == 2) {
            rawValues = false;
        }
    }

    /**
     * Only code 2 is accepted, turning on raw values and reporting it handled; revert with the
     * same code turns them off.
     */
    public boolean adapt(int warning, Object data) throws SQLException {
        if (warning == 2) {
            rawValues = true;
            return true;
        }
        return false;
    }

    /**
     * Sets before-first state, stores the statement in both fields and derives columnCount: 6
     * cursor columns with CONCUR_UPDATABLE give 5 visible columns.
     */
    public void init(
            PrintLogContext logContext,
            LDriverStatement stmt,
            Cursor cursor,
            int type,
            int concurrency,
            int direction,
            int rows) {
        super.init(type, concurrency, direction, rows);
        this.statement = stmt;
        this.logContext = logContext;
        this.cursor = cursor;
        super.beforeFirst = true;
        onRow = false;
        this.stmt = stmt;

        this.columnCount = cursor.getColumnCount() -
                ((concurrency ==
                  ResultSet.CONCUR_UPDATABLE)
                 ? 1
                 : 0);
    }
}
