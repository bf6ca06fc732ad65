/*
 * Provides the shared part of a JDBC-style result set. Lookups by column name go through
 * findColumn to the abstract index-based getters, which subclasses implement along with cursor
 * movement, column count, row number and close. The update methods here only write into a row
 * buffer of Variants. That buffer is built lazily on the first update and reused afterwards, and
 * one extra slot for the row number tells the insert row apart. The static helpers convert a
 * Variant through ConvertVariant or ConvStream and pass failures to SqlState. Type, concurrency,
 * fetch direction and fetch size are stored by init and can be changed through the checked
 * setters.
 */
package com.borland.datastore.driver;

import com.borland.datastore.PrintLogContext;
import com.borland.datastore.query.ConvertVariant;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public abstract class BResult {
  
  /**
   * Set by init. When it is 1003, setFetchDirection accepts only 1000.
   */
  int resultSetType;
  
  /**
   * Set by init. initRow builds an edit buffer only when it is 1008, the value of
   * java.sql.ResultSet.CONCUR_UPDATABLE.
   */
  protected int concur;
  
  int fetchSize;
  
  int fetchDirection;

  /**
   * Read by isAfterLast, which deleteRow and updateRow consult after the insert-row check.
   */
  boolean afterLast;
  
  boolean beforeFirst;

  /**
   * True while rowValues holds the pending edits of the current or insert row. Clearing it makes
   * the next update call initRow, which resets every slot and so discards those edits.
   */
  boolean rowLoaded;
  
  /**
   * One Variant per column plus a last slot, so column index i lives at i - 1.
   */
  Variant[] rowValues;
  
  /**
   * Alias of the rowValues slot chosen by selectColumn, so the setters in the update methods write
   * straight into the row buffer.
   */
  private Variant currentValue;
  
  /**
   * Accepts a value unless it has type code 10 and its BigDecimal scale differs from a
   * non-negative requested scale. For example, scale 2 rejects 1.234 (scale 3) but accepts 1.23,
   * and a negative scale accepts everything.
   */
  static boolean isScaleCompatible(Variant value, int scale) {
    if ((value.getType() == 10 && scale >= 0) && 
      (value.getBigDecimal().scale() != scale))
      return false; 
    return true;
  }
  
  /**
   * Prepares a Variant for stream or string access. For target 256 or 512 (ConvStream's ASCII and
   * Unicode modes), a type-16 string becomes a stream of its bytes through ConvStream's string
   * constructor, and a type-12 stream is wrapped so that each byte is expanded through HEX_DIGITS.
   * Target 16 with a type-12 source reads the stream into a HEX_DIGITS string. Any other target
   * goes through convertVariant.
   */
  static final void convertForStream(PrintLogContext ctx, Variant v, int type, int length) throws SQLException {
    try {
      int src_type = v.getType();
      if (type == 256 || type == 512) {
        if (src_type == 16) {
          v.setInputStream(new ConvStream(ctx, type, v
                .getString(), null));
        } else if (src_type == 12) {
          v.setInputStream(new ConvStream(type, v
                .getInputStream()));
        } else {
          SqlState.invalidConversion(type, src_type);
        } 
      } else if (type == 16 && src_type == 12) {
        // Mode 256 gives two characters per source byte. convertToString reads the raw source
        // directly, and closing afterwards also closes the Variant's original stream.
        ConvStream st = new ConvStream(256, v.getInputStream());
        v.setString(st.convertToString());
        st.close();
      } else {
        convertVariant(v, type, length);
        // Reached when v still lacks the requested type after convertVariant. The three pairs
        // below are finished directly, and any other pair is left as it is.
        if (type != v.getType()) {
          src_type = v.getType();
          if (type == 17 && src_type == 12) {
            v.setObject(v.getInputStream());
          } else if (type == 17 && src_type == 18) {
            v.setObject(v.getByteArray());
          } else if (type == 18 && src_type == 12) {
            // Storing the byte array back with its full length leaves the Variant holding bytes
            // instead of the stream.
            byte[] array = v.getByteArray();
            v.setByteArray(array, array.length);
          } 
        } 
      } 
    } catch (IOException e) {
      // IO failures and runtime failures each go to their own SqlState handler along with ctx.
      SqlState.ioError(ctx, e);
    } catch (RuntimeException e) {
      SqlState.runtimeError(ctx, e);
    } 
  }
  
  /**
   * Converts v in place and translates ConvertVariant's result code. 3 reports an invalid
   * conversion from the original type, 2 a failed conversion, and any other code counts as
   * success.
   */
  public static final void convertVariant(Variant v, int type, int param) throws SQLException {
    // Captured first because the conversion can change v's type, and the error must name the type
    // it started from.
    int old_type = v.getType();
    int result = ConvertVariant.convertVariant(v, type, param);
    if (result == 3) {
      SqlState.invalidConversion(type, old_type);
    } else if (result == 2) {
      SqlState.conversionError();
    } 
  }
  
  /**
   * Closes the result when it is garbage-collected. A failure there is dropped because no caller
   * is left to receive it.
   */
  public void finalize() {
    try {
      close();
    } catch (SQLException cantDoAnything) {}
  }
  
  /**
   * Loads the row buffer when none is held, then makes index the current column. The buffer has
   * getColumnCount() + 1 slots, so with 3 columns its length is 4 and only 1 to 3 pass. Index 4
   * would point at the row-number slot.
   */
  private void selectColumn(int index) throws SQLException {
    if (!this.rowLoaded)
      initRow(false); 
    if (index < 1 || index >= this.rowValues.length)
      SqlState.invalidColumnIndex(); 
    this.currentValue = this.rowValues[index - 1];
  }
  
  private void selectColumnByName(String name) throws SQLException {
    selectColumn(findColumn(name));
  }
  
  /**
   * Does nothing while a buffer is loaded, so repeated calls keep pending edits. Every slot starts
   * as unassigned null, which keeps untouched columns apart from those set to assigned null by
   * updateNull or updateBytes(null).
   */
  private void initRow(boolean insert) throws SQLException {
    if (!this.rowLoaded) {
      if (this.concur != 1008)
        SqlState.notUpdatable(); 
      // The first load allocates the buffer, and later loads reset the same Variants in place, so
      // a slot held in currentValue stays the live slot. Reuse assumes getColumnCount() has not
      // changed.
      if (this.rowValues == null) {
        this.rowValues = new Variant[getColumnCount() + 1];
        for (int i = 0; i < this.rowValues.length; i++)
          this.rowValues[i] = new Variant(); 
      } else {
        for (int i = 0; i < this.rowValues.length; i++)
          this.rowValues[i].setUnassignedNull(); 
      } 
      // the extra last slot holds the row number; it stays unassigned on the insert row
      if (!insert)
        this.rowValues[this.rowValues.length - 1].setLong(getRowNumber()); 
      this.rowLoaded = true;
    } 
  }
  
  /**
   * Returns null when neither an update nor moveToInsertRow has loaded the buffer since the last
   * reset.
   */
  Variant[] getRowValues() { return this.rowLoaded ? this.rowValues : null; }
  
  /**
   * Detection rests only on the row-number slot. The update methods never reach that slot, because
   * selectColumn stops at getColumnCount().
   */
  boolean isInsertRow() { return (this.rowLoaded && this.rowValues[this.rowValues.length - 1].isUnassignedNull()); }
  
  abstract long getRowNumber() throws SQLException;
  
  abstract int getColumnCount() throws SQLException;
  
  public boolean isAfterLast() { return this.afterLast; }
  
  public boolean isBeforeFirst() { return this.beforeFirst; }
  
  public abstract int findColumn(String paramString) throws SQLException;
  
  public Timestamp getTimestamp(String columnName, Calendar calendar) throws SQLException { return getTimestamp(findColumn(columnName), calendar); }
  
  public abstract Timestamp getTimestamp(int paramInt, Calendar paramCalendar) throws SQLException;
  
  public Time getTime(String columnName, Calendar calendar) throws SQLException { return getTime(findColumn(columnName), calendar); }
  
  public abstract Time getTime(int paramInt, Calendar paramCalendar) throws SQLException;
  
  public Date getDate(String columnName, Calendar calendar) throws SQLException { return getDate(findColumn(columnName), calendar); }
  
  public abstract Date getDate(int paramInt, Calendar paramCalendar) throws SQLException;
  
  /**
   * Pending edits on the current row survive; only an insert-row buffer is dropped.
   */
  public void moveToCurrentRow() throws SQLException {
    if (isInsertRow())
      this.rowLoaded = false; 
  }
  
  /**
   * Clearing rowLoaded first forces initRow to reset every slot even when edits are loaded,
   * leaving the row-number slot unassigned.
   */
  public void moveToInsertRow() throws SQLException {
    this.rowLoaded = false;
    initRow(true);
  }
  
  /**
   * The next update reloads the buffer with every column unassigned and the current row number.
   */
  public void cancelRowUpdates() throws SQLException { this.rowLoaded = false; }
  
  public void refreshRow() throws SQLException { SqlState.unsupported(); }
  
  /**
   * In this class only the cursor position is checked: insert row first, then before-first, then
   * after-last. Nothing is deleted here.
   */
  public void deleteRow() throws SQLException {
    if (isInsertRow()) {
      SqlState.onInsertRow();
    } else if (isBeforeFirst()) {
      SqlState.cursorBeforeFirst();
    } else if (isAfterLast()) {
      SqlState.cursorAfterLast();
    } 
  }
  
  /**
   * The same position checks as deleteRow; nothing is written back here.
   */
  public void updateRow() throws SQLException {
    if (isInsertRow()) {
      SqlState.onInsertRow();
    } else if (isBeforeFirst()) {
      SqlState.cursorBeforeFirst();
    } else if (isAfterLast()) {
      SqlState.cursorAfterLast();
    } 
  }
  
  /**
   * Here it only checks that the buffer is the insert row.
   */
  public void insertRow() throws SQLException {
    if (!isInsertRow())
      SqlState.notOnInsertRow(); 
  }
  
  /**
   * The length of -1 makes the three-argument overload skip its type-10 conversion step.
   */
  public void updateObject(String columnName, Object nativeDatabaseObject) throws SQLException { updateObject(findColumn(columnName), nativeDatabaseObject, -1); }
  
  public void updateObject(String columnName, Object nativeDatabaseObject, int length) throws SQLException { updateObject(findColumn(columnName), nativeDatabaseObject, length); }
  
  public void updateBinaryStream(String columnName, InputStream inputStream, int length) throws SQLException {
    // Resolves the name through findColumn on every call. The length argument is not used, and the
    // stream object is stored in the slot as given.
    selectColumnByName(columnName);
    this.currentValue.setInputStream(inputStream);
  }
  
  public void updateAsciiStream(String columnName, InputStream inputStream, int length) throws SQLException {
    selectColumnByName(columnName);
    this.currentValue.setInputStream(inputStream);
  }
  
  public void updateTimestamp(String columnName, Timestamp timestamp) throws SQLException {
    selectColumnByName(columnName);
    this.currentValue.setTimestamp(timestamp);
  }
  
  public void updateTime(String columnName, Time time) throws SQLException {
    selectColumnByName(columnName);
    this.currentValue.setTime(time);
  }
  
  public void updateDate(String columnName, Date date) throws SQLException {
    selectColumnByName(columnName);
    this.currentValue.setDate(date);
  }
  
  /**
   * A null array is stored as assigned null; otherwise the whole array is stored, with its own
   * length.
   */
  public void updateBytes(String columnName, byte[] x) throws SQLException {
    selectColumnByName(columnName);
    if (x == null)
      this.currentValue.setAssignedNull();
    else
      this.currentValue.setByteArray(x, x.length);
  }
  
  public void updateString(String columnName, String aString) throws SQLException {
    selectColumnByName(columnName);
    this.currentValue.setString(aString);
  }
  
  public void updateBigDecimal(String columnName, BigDecimal decimal) throws SQLException {
    selectColumnByName(columnName);
    this.currentValue.setBigDecimal(decimal);
  }
  
  public void updateDouble(String columnName, double aDouble) throws SQLException {
    selectColumnByName(columnName);
    this.currentValue.setDouble(aDouble);
  }
  
  public void updateFloat(String columnName, float aFloat) throws SQLException {
    selectColumnByName(columnName);
    this.currentValue.setFloat(aFloat);
  }
  
  public void updateLong(String columnName, long aLong) throws SQLException {
    selectColumnByName(columnName);
    this.currentValue.setLong(aLong);
  }
  
  public void updateInt(String columnName, int anInt) throws SQLException {
    selectColumnByName(columnName);
    this.currentValue.setInt(anInt);
  }
  
  public void updateShort(String columnName, short aShort) throws SQLException {
    selectColumnByName(columnName);
    this.currentValue.setShort(aShort);
  }
  
  public void updateByte(String columnName, byte aByte) throws SQLException {
    selectColumnByName(columnName);
    this.currentValue.setByte(aByte);
  }
  
  public void updateBoolean(String columnName, boolean aBoolean) throws SQLException {
    selectColumnByName(columnName);
    this.currentValue.setBoolean(aBoolean);
  }
  
  /**
   * Assigned null marks an explicit NULL, unlike the unassigned null that initRow leaves in
   * untouched columns.
   */
  public void updateNull(String columnName) throws SQLException {
    selectColumnByName(columnName);
    this.currentValue.setAssignedNull();
  }
  
  public void updateObject(int columnIndex, Object nativeDatabaseObject) throws SQLException { updateObject(columnIndex, nativeDatabaseObject, -1); }
  
  /**
   * setFromObject turns the plain object stored first into a typed value. If that value has type
   * 10 and length is 0 or more, length is passed as convertVariant's parameter. For example,
   * updateObject(2, obj, 2) converts a type-10 result again with parameter 2.
   */
  public void updateObject(int columnIndex, Object nativeDatabaseObject, int length) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setObject(nativeDatabaseObject);
    ConvertVariant.setFromObject(this.currentValue);
    if (this.currentValue.getType() == 10 && length >= 0)
      convertVariant(this.currentValue, 10, length); 
  }
  
  public void updateBinaryStream(int columnIndex, InputStream inputStream, int length) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setInputStream(inputStream);
  }
  
  public void updateAsciiStream(int columnIndex, InputStream inputStream, int length) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setInputStream(inputStream);
  }
  
  public void updateTimestamp(int columnIndex, Timestamp timestamp) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setTimestamp(timestamp);
  }
  
  public void updateTime(int columnIndex, Time time) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setTime(time);
  }
  
  public void updateDate(int columnIndex, Date date) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setDate(date);
  }
  
  public void updateBytes(int columnIndex, byte[] x) throws SQLException {
    selectColumn(columnIndex);
    if (x == null)
      this.currentValue.setAssignedNull();
    else
      this.currentValue.setByteArray(x, x.length);
  }
  
  public void updateString(int columnIndex, String aString) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setString(aString);
  }
  
  public void updateBigDecimal(int columnIndex, BigDecimal decimal) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setBigDecimal(decimal);
  }
  
  public void updateDouble(int columnIndex, double aDouble) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setDouble(aDouble);
  }
  
  public void updateFloat(int columnIndex, float aFloat) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setFloat(aFloat);
  }
  
  public void updateLong(int columnIndex, long aLong) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setLong(aLong);
  }
  
  public void updateInt(int columnIndex, int anInt) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setInt(anInt);
  }
  
  public void updateShort(int columnIndex, short aShort) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setShort(aShort);
  }
  
  public void updateByte(int columnIndex, byte aByte) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setByte(aByte);
  }
  
  public void updateBoolean(int columnIndex, boolean aBoolean) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setBoolean(aBoolean);
  }
  
  public void updateNull(int columnIndex) throws SQLException {
    selectColumn(columnIndex);
    this.currentValue.setAssignedNull();
  }
  
  /**
   * This class never reports a row as deleted, inserted or updated.
   */
  public boolean rowDeleted() { return false; }
  
  public boolean rowInserted() { return false; }
  
  public boolean rowUpdated() { return false; }
  
  public int getConcurrency() { return this.concur; }
  
  public int getType() { return this.resultSetType; }
  
  public int getFetchSize() { return this.fetchSize; }
  
  /**
   * Rejects negative sizes, and also sizes above the cap when getMaxFetchSize returns a positive
   * cap; a cap of 0 or less means no upper limit. With cap 100, 150 is rejected and 100 is
   * accepted; with cap 0, 150 is accepted. A size of 0 always passes.
   */
  public void setFetchSize(int rows) throws SQLException {
    int sizeCap = getMaxFetchSize();
    if (rows < 0 || (rows > sizeCap && sizeCap > 0))
      SqlState.invalidFetchSize(); 
    this.fetchSize = rows;
  }
  
  abstract int getMaxFetchSize() throws SQLException;
  
  public int getFetchDirection() { return this.fetchDirection; }
  
  /**
   * With type 1003 (java.sql.ResultSet.TYPE_FORWARD_ONLY), only 1000 (FETCH_FORWARD) passes. Other
   * types accept any value unchecked.
   */
  public void setFetchDirection(int dir) throws SQLException {
    if (this.resultSetType == 1003 && dir != 1000)
      SqlState.invalidFetchDirection(); 
    this.fetchDirection = dir;
  }
  
  public BigDecimal getBigDecimal(String columnName) throws SQLException { return getBigDecimal(findColumn(columnName)); }
  
  public abstract BigDecimal getBigDecimal(int paramInt) throws SQLException;
  
  public abstract Object getObject(int paramInt) throws SQLException;
  
  public Object getObject(String columnName) throws SQLException { return getObject(findColumn(columnName)); }
  
  /**
   * Reports the operation as unsupported through SqlState; the null return follows that call.
   */
  public String getCursorName() throws SQLException {
    SqlState.unsupported();
    return null;
  }
  
  public InputStream getBinaryStream(String columnName) throws SQLException { return getBinaryStream(findColumn(columnName)); }
  
  public InputStream getUnicodeStream(String columnName) throws SQLException { return getUnicodeStream(findColumn(columnName)); }
  
  public InputStream getAsciiStream(String columnName) throws SQLException { return getAsciiStream(findColumn(columnName)); }
  
  public Timestamp getTimestamp(String columnName) throws SQLException { return getTimestamp(findColumn(columnName)); }
  
  public Time getTime(String columnName) throws SQLException { return getTime(findColumn(columnName)); }
  
  public Date getDate(String columnName) throws SQLException { return getDate(findColumn(columnName)); }
  
  public byte[] getBytes(String columnName) throws SQLException { return getBytes(findColumn(columnName)); }
  
  public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException { return getBigDecimal(findColumn(columnName), scale); }
  
  public double getDouble(String columnName) throws SQLException { return getDouble(findColumn(columnName)); }
  
  public float getFloat(String columnName) throws SQLException { return getFloat(findColumn(columnName)); }
  
  public long getLong(String columnName) throws SQLException { return getLong(findColumn(columnName)); }
  
  public int getInt(String columnName) throws SQLException { return getInt(findColumn(columnName)); }
  
  public short getShort(String columnName) throws SQLException { return getShort(findColumn(columnName)); }
  
  public byte getByte(String columnName) throws SQLException { return getByte(findColumn(columnName)); }
  
  public boolean getBoolean(String columnName) throws SQLException { return getBoolean(findColumn(columnName)); }
  
  public String getString(String columnName) throws SQLException { return getString(findColumn(columnName)); }
  
  public abstract InputStream getBinaryStream(int paramInt) throws SQLException;
  
  public abstract InputStream getUnicodeStream(int paramInt) throws SQLException;
  
  public abstract InputStream getAsciiStream(int paramInt) throws SQLException;
  
  public abstract Timestamp getTimestamp(int paramInt) throws SQLException;
  
  public abstract Time getTime(int paramInt) throws SQLException;
  
  public abstract Date getDate(int paramInt) throws SQLException;
  
  public abstract byte[] getBytes(int paramInt) throws SQLException;
  
  public abstract BigDecimal getBigDecimal(int paramInt1, int paramInt2) throws SQLException;
  
  public abstract double getDouble(int paramInt) throws SQLException;
  
  public abstract float getFloat(int paramInt) throws SQLException;
  
  public abstract long getLong(int paramInt) throws SQLException;
  
  public abstract int getInt(int paramInt) throws SQLException;
  
  public abstract short getShort(int paramInt) throws SQLException;
  
  public abstract byte getByte(int paramInt) throws SQLException;
  
  public abstract boolean getBoolean(int paramInt) throws SQLException;
  
  public abstract String getString(int paramInt) throws SQLException;
  
  public abstract boolean wasNull();
  
  public abstract void close() throws SQLException;
  
  public abstract boolean next() throws SQLException;
  
  /**
   * Stores all four settings directly, without the checks made by setFetchSize and
   * setFetchDirection.
   */
  void init(int type, int concurrency, int fetchDirection, int fetchSize) {
    this.resultSetType = type;
    this.concur = concurrency;
    this.fetchDirection = fetchDirection;
    this.fetchSize = fetchSize;
  }
}
