/*
 * Rebuilds a table's stored rows into a temporary stream, converting mapped column values to the
 * target column types and filling in default and calculated values, then renames the temporary
 * stream to the original stream name. loadData drives the work. It resolves the load mapping and
 * calls prepareFormatters, which builds the conversion table on first need and may raise
 * type-mismatch events. It then opens a temporary TableDataSet and calls copyRows for the main
 * stream, and also for the child and alternate streams when a resolvable table has them. copyRows
 * encodes each row through a RowWriter and ends by remapping index rows with remapRowIndexes.
 * loadData fills the per-load fields before copyRows reads them, and cancelLoad sets a flag that
 * copyRows checks once per row.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataIndex;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.LoadCancel;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.dx.text.VariantFormatter;
import com.borland.jb.util.EventMulticaster;

import java.util.TooManyListenersException;

/**
 * Implements LoadCancel so loadData can hand this loader to the destination handle through
 * setLoadCancel; cancelling takes effect at the start of the next row copied.
 */
class DataSetLoader implements LoadCancel {
  /**
   * Counts every conversion failure, including ones no listener hears about because
   * ignoreConvertErrors is set; reportErrorCount reports the total once at the end of a load.
   */
  private int errorCount;
  /**
   * Set when a listener answers a conversion error with ignore-all, so later conversion errors are
   * only counted.
   */
  private boolean ignoreConvertErrors;
  /**
   * Set by an ignore-all answer to a type-mismatch event; later mismatches raise no event.
   */
  private boolean ignoreTypeErrors;
  /**
   * Set by an ignore-all answer to a default-mismatch event; later ones raise no event.
   */
  private boolean ignoreDefaultErrors;
  /**
   * Indexed by target column and created only when some mapped column needs conversion;
   * convertValue relies on an entry for every column where either side is STRING.
   */
  private VariantFormatter[] formatters;
  /**
   * One ACTION_* value per target column, decided in prepareFormatters; columns that are not
   * mapped keep ACTION_NONE.
   */
  private int[] conversionModes;
  /**
   * Square table indexed [source data type][target data type] giving the action for that pair;
   * built only when a conversion is first needed.
   */
  private int[][] conversionTable;
  private boolean cancelled;
  private EventMulticaster eventListeners;
  private RowVariant[] rowVariants;
  private boolean[] calcColumns;
  private int columnCount;
  /**
   * One entry per target column. With the high bit clear, the value is a source column whose
   * encoded bytes are copied directly. With the high bit set, the low 31 bits give a source column
   * whose value is fetched and converted. The value -1073741824 takes the default-value path
   * instead.
   */
  private int[] sourceColumnMap;
  private LoadMapping loadMapping;
  /**
   * Values written for calculated target columns, obtained from the temporary target; when
   * non-null, copyRows runs the calc pass on every row.
   */
  private Variant[] calcValues;
  private AggManager aggManager;
  private DataRow row;
  private CalcAggFieldsListener aggListener;
  private CalcFieldsListener calcListener;
  private boolean hasCalcFields;
  /**
   * The temporary TableDataSet that receives the copied rows under the temporary store name.
   */
  private StorageDataSet target;
  /**
   * Action codes ordered by severity. prepareFormatters raises a default-mismatch event for WARN
   * and a type-mismatch event for ERROR, while CONFIRM and NONE raise no event.
   */
  private static final int ACTION_CONFIRM =  4;
  private static final int ACTION_ERROR   =  2;
  private static final int ACTION_WARN    =  1;
  private static final int ACTION_NONE    =  0;

  /**
   * Only sets the flag; copyRows throws an operation-canceled exception at the top of its next row
   * iteration.
   */
  public final void cancelLoad() {
    cancelled = true;
  }

  /**
   * Converts a fetched value in place to the target column's type. A null value passes through
   * untouched. A STRING target is formatted and a STRING source is parsed with this column's
   * formatter; any other pair is coerced through the Variant getAs accessors. For example, a BYTE
   * target given an INT of 300 gets (byte) 300, which is 44.
   */
  private final void convertValue(int targetColumn, Column srcColumn, Column tgtColumn, Variant value) {
    if (value.isNull()) {
      return;
    }
    int tgtType = tgtColumn.getDataType();

    if (tgtType == Variant.STRING) {
      value.setString(formatters[targetColumn].format(value));
    }
    else if (srcColumn.getDataType() == Variant.STRING) {
      try {
        // The formatter parses the text straight into the same Variant, replacing the string with
        // a value of the target type.
        formatters[targetColumn].parse(value.getString(), value);
      }
      catch (Exception e) {
        reportConversionError(tgtColumn, value.getString(), e.getMessage());
        // After a failed parse the value becomes unassigned null, so the row is still written; the
        // failure is counted, and only a cancel answer from a listener stops the load.
        value.setUnassignedNull();
      }
    }
    else {
      switch (tgtType) {
        case Variant.BYTE:      value.setByte((byte) value.getAsShort()); break;
        case Variant.SHORT:     value.setShort(value.getAsShort());     break;
        case Variant.INT:       value.setInt(value.getAsInt());         break;
        case Variant.LONG:      value.setLong(value.getAsLong());       break;
        case Variant.FLOAT:     value.setFloat(value.getAsFloat());     break;
        case Variant.DOUBLE:    value.setDouble(value.getAsDouble());   break;
        case Variant.BIGDECIMAL:value.setBigDecimal(value.getAsBigDecimal()); break;
        case Variant.BOOLEAN:   value.setBoolean(value.getAsBoolean());
        break;
        case Variant.DATE:      value.setAsDate(value);
        break;
        case Variant.TIME:      value.setAsTime(value);
        break;
        case Variant.TIMESTAMP: value.setAsTimestamp(value);
        break;
        // Stream and object targets are not converted from other types here; the value is dropped
        // to unassigned null.
        case Variant.INPUTSTREAM:
        case Variant.OBJECT: value.setUnassignedNull();
        break;
      }
    }
  }

  /**
   * Resets one source-type row so that every target type is an error, except STRING (confirm) and
   * INPUTSTREAM/OBJECT (warn); buildConversionTable calls this for the DATE, TIME and TIMESTAMP
   * rows and then relaxes single cells.
   */
  private final void fillDefaultRulesAlt(int type) {
    // default conversion for non-string, non-numeric
    conversionTable[type][Variant.BIGDECIMAL] = ACTION_ERROR;
    conversionTable[type][Variant.DOUBLE]     = ACTION_ERROR;
    conversionTable[type][Variant.FLOAT]      = ACTION_ERROR;
    conversionTable[type][Variant.LONG]       = ACTION_ERROR;
    conversionTable[type][Variant.INT]        = ACTION_ERROR;
    conversionTable[type][Variant.SHORT]      = ACTION_ERROR;
    conversionTable[type][Variant.BYTE]       = ACTION_ERROR;
    conversionTable[type][Variant.INPUTSTREAM] = ACTION_WARN;
    conversionTable[type][Variant.OBJECT]     = ACTION_WARN;
    conversionTable[type][Variant.DATE]       = ACTION_ERROR;
    conversionTable[type][Variant.TIME]       = ACTION_ERROR;
    conversionTable[type][Variant.TIMESTAMP]  = ACTION_ERROR;
    conversionTable[type][Variant.STRING]     = ACTION_CONFIRM;
    conversionTable[type][Variant.BOOLEAN]    = ACTION_ERROR;
  }

  /**
   * Same reset as fillDefaultRulesAlt, used for the numeric and BOOLEAN rows before their allowed
   * conversions are relaxed.
   */
  private final void fillDefaultRules(int type) {
    conversionTable[type][Variant.BIGDECIMAL] = ACTION_ERROR;
    conversionTable[type][Variant.DOUBLE]     = ACTION_ERROR;
    conversionTable[type][Variant.FLOAT]      = ACTION_ERROR;
    conversionTable[type][Variant.LONG]       = ACTION_ERROR;
    conversionTable[type][Variant.INT]        = ACTION_ERROR;
    conversionTable[type][Variant.BYTE]       = ACTION_ERROR;
    conversionTable[type][Variant.SHORT]      = ACTION_ERROR;

    conversionTable[type][Variant.INPUTSTREAM] = ACTION_WARN;
    conversionTable[type][Variant.OBJECT]     = ACTION_WARN;

    conversionTable[type][Variant.DATE]       = ACTION_ERROR;
    conversionTable[type][Variant.TIME]       = ACTION_ERROR;
    conversionTable[type][Variant.TIMESTAMP]  = ACTION_ERROR;
    conversionTable[type][Variant.STRING]     = ACTION_CONFIRM;
    conversionTable[type][Variant.BOOLEAN]    = ACTION_ERROR;
  }

  /**
   * Rows that are never filled, such as STRING, INPUTSTREAM and OBJECT sources, stay all zero,
   * which is ACTION_NONE. Widening pairs become CONFIRM and narrowing pairs stay ERROR. For
   * example, LONG to INT is ERROR and triggers reportTypeMismatch, while INT to LONG is CONFIRM
   * and passes silently.
   */
  private final void buildConversionTable() {
    // Sized OBJECT + 1 in each direction, so every data type code up to OBJECT is a valid index.
    conversionTable = new int[Variant.OBJECT + 1][Variant.OBJECT + 1];

    fillDefaultRules(Variant.BIGDECIMAL);
    conversionTable[Variant.BIGDECIMAL][Variant.BIGDECIMAL] = ACTION_NONE;

    fillDefaultRules(Variant.DOUBLE);
    conversionTable[Variant.DOUBLE][Variant.DOUBLE]         = ACTION_NONE;

    fillDefaultRules(Variant.FLOAT);
    conversionTable[Variant.FLOAT][Variant.FLOAT]           = ACTION_NONE;
    conversionTable[Variant.FLOAT][Variant.DOUBLE]          = ACTION_CONFIRM;

    fillDefaultRules(Variant.LONG);
    conversionTable[Variant.LONG][Variant.LONG]             = ACTION_NONE;
    conversionTable[Variant.LONG][Variant.BIGDECIMAL]       = ACTION_CONFIRM;

    fillDefaultRules(Variant.INT);
    conversionTable[Variant.INT][Variant.INT]               = ACTION_NONE;
    conversionTable[Variant.INT][Variant.LONG]              = ACTION_CONFIRM;
    conversionTable[Variant.INT][Variant.BIGDECIMAL]        = ACTION_CONFIRM;
    conversionTable[Variant.INT][Variant.DOUBLE]            = ACTION_CONFIRM;

    fillDefaultRules(Variant.SHORT);
    conversionTable[Variant.SHORT][Variant.SHORT]           = ACTION_NONE;
    conversionTable[Variant.SHORT][Variant.INT]             = ACTION_CONFIRM;
    conversionTable[Variant.SHORT][Variant.LONG]            = ACTION_CONFIRM;
    conversionTable[Variant.SHORT][Variant.BIGDECIMAL]      = ACTION_CONFIRM;
    conversionTable[Variant.SHORT][Variant.FLOAT]           = ACTION_CONFIRM;
    conversionTable[Variant.SHORT][Variant.DOUBLE]          = ACTION_CONFIRM;

    fillDefaultRules(Variant.BYTE);
    conversionTable[Variant.BYTE][Variant.BYTE]             = ACTION_NONE;
    conversionTable[Variant.BYTE][Variant.SHORT]            = ACTION_CONFIRM;
    conversionTable[Variant.BYTE][Variant.INT]              = ACTION_CONFIRM;
    conversionTable[Variant.BYTE][Variant.LONG]             = ACTION_CONFIRM;
    conversionTable[Variant.BYTE][Variant.BIGDECIMAL]       = ACTION_CONFIRM;
    conversionTable[Variant.BYTE][Variant.FLOAT]            = ACTION_CONFIRM;
    conversionTable[Variant.BYTE][Variant.DOUBLE]           = ACTION_CONFIRM;

    fillDefaultRules(Variant.BOOLEAN);
    conversionTable[Variant.BOOLEAN][Variant.BOOLEAN]       = ACTION_NONE;
    conversionTable[Variant.BOOLEAN][Variant.INT]           = ACTION_CONFIRM;
    conversionTable[Variant.BOOLEAN][Variant.LONG]          = ACTION_CONFIRM;
    conversionTable[Variant.BOOLEAN][Variant.BIGDECIMAL]    = ACTION_CONFIRM;
    conversionTable[Variant.BOOLEAN][Variant.SHORT]         = ACTION_CONFIRM;
    conversionTable[Variant.BOOLEAN][Variant.BYTE  ]        = ACTION_CONFIRM;
    conversionTable[Variant.BOOLEAN][Variant.FLOAT]         = ACTION_CONFIRM;
    conversionTable[Variant.BOOLEAN][Variant.DOUBLE]        = ACTION_CONFIRM;

    fillDefaultRulesAlt(Variant.TIME);
    conversionTable[Variant.TIME][Variant.TIME]             = ACTION_NONE;

    fillDefaultRulesAlt(Variant.DATE);
    conversionTable[Variant.DATE][Variant.DATE]             = ACTION_NONE;

    fillDefaultRulesAlt(Variant.TIMESTAMP);
    conversionTable[Variant.TIMESTAMP][Variant.TIMESTAMP]   = ACTION_NONE;

    conversionTable[Variant.BIGDECIMAL][Variant.STRING]     = ACTION_CONFIRM;
  }

  /**
   * Called once per load after all streams are copied, and only when listeners exist and at least
   * one error was counted. A cancel answer throws, which leaves loadData's success flag false so
   * the temporary streams are dropped.
   */
  private final void reportErrorCount() {
    if (eventListeners != null && errorCount > 0) {
      String description = Res.bundle.format(159
          , Integer.toString(errorCount));
      ResponseEvent ev = new ResponseEvent(this, 4
          , description);
      eventListeners.dispatch(ev);
      if (ev.isCancel()) {
        DataStoreException.throwRestructureParseError(description);
      }
    }
  }

  /**
   * The count goes up even when no listener exists or errors are being ignored. A cancel answer
   * throws out through convertValue and copyRows and ends the load.
   */
  private final void reportConversionError(Column column, String text, String msg) {
    errorCount++;
    if (eventListeners != null && !ignoreConvertErrors) {
      String description = Res.bundle.format(38, text
           , column.getColumnName(), msg);

      ResponseEvent ev = new ResponseEvent(this, 3
                                      , description);

      eventListeners.dispatch(ev);
      if (ev.isCancel()) {
        DataStoreException.throwRestructureParseError(description);
      }
      if (ev.isIgnoreAll()) ignoreConvertErrors = true;
    }
  }

  /**
   * Called from prepareFormatters before the temporary table is opened, so a cancel answer ends
   * the load before any stream has been created.
   */
  private final void reportTypeMismatch(Column exp, Column actual) {
    if (eventListeners != null && !ignoreTypeErrors) {
      String description = Res.bundle.format(106
            , actual.getColumnName()
            , Variant.typeName(exp.getDataType())
            , Variant.typeName(actual.getDataType()));

      ResponseEvent ev = new ResponseEvent(this, 2
                                      , description);
      eventListeners.dispatch(ev);

      if (ev.isCancel()) {
        DataStoreException.throwRestructurePrecisionLoss(description);
      }
      if (ev.isIgnoreAll()) ignoreTypeErrors = true;
    }
  }

  /**
   * Raised for WARN pairs. As with type mismatches, it happens before any rows are written, and a
   * cancel answer aborts the load.
   */
  private final void reportDefaultMismatch(Column exp, Column actual) {
    if (eventListeners != null && !ignoreDefaultErrors) {
      String description = Res.bundle.format(176
                 , actual.getColumnName()
                 , Variant.typeName(exp.getDataType())
                 , Variant.typeName(actual.getDataType()));

      ResponseEvent ev = new ResponseEvent(this, 1
                                      , description);
      eventListeners.dispatch(ev);

      if (ev.isCancel()) {
        DataStoreException.throwRestructureDataLoss(description);
      }
      if (ev.isIgnoreAll()) ignoreDefaultErrors = true;
    }
  }

  /**
   * True only when neither column has calc type 2 or 3.
   */
  private final boolean isPlainColumnPair(Column tgtColumn, Column srcColumn) {
    return tgtColumn.getCalcType() != 2 &&
           tgtColumn.getCalcType() != 3 &&
           srcColumn.getCalcType() != 2 &&
           srcColumn.getCalcType() != 3;
  }

  /**
   * Exact complement of isPlainColumnPair: true when either column has calc type 2 or 3.
   */
  private final boolean isCalcPair(Column tgtColumn, Column srcColumn) {
    return tgtColumn.getCalcType() == 2 ||
          tgtColumn.getCalcType() == 3 ||
          srcColumn.getCalcType() == 2 ||
          srcColumn.getCalcType() == 3;
  }

  /**
   * Returns false only when both columns share a data type, the first column's calc type is 0 and
   * matches the second's, and the type is BIGDECIMAL with equal precision and scale. Every other
   * pair needs conversion, including two identical INT columns, which reach the default branch.
   */
  private final boolean needsConversion(Column tgtColumn, Column srcColumn) {
    if (tgtColumn.getDataType() == srcColumn.getDataType() && tgtColumn.getCalcType() == 0 &&
        tgtColumn.getCalcType() == srcColumn.getCalcType()) {
      switch (tgtColumn.getDataType()) {
        case Variant.BIGDECIMAL:
          return tgtColumn.getPrecision() != srcColumn.getPrecision() ||
              tgtColumn.getScale() != srcColumn.getScale();
        default:
          return true;
      }
    }
    else {
      return true;
    }
  }

  /**
   * Looks only at mapped entries, those with the high bit set other than -1073741824;
   * default-filled and directly copied columns get no mode or formatter. Returns true when any
   * column received a formatter, which makes loadData ask copyRows for a full rewrite.
   */
  private final boolean prepareFormatters(DataStoreConnection conn
      , StorageDataSet srcSet, StorageDataSet tgtSet, int[] columnMap) {
    conversionModes = new int[columnMap.length];
    boolean hasConversions = false;
    for (int i = 0; i < columnMap.length; i++) {
      int colNum = columnMap[i];
      if (colNum < 0 && colNum != -1073741824) {
        // Masks off the high bit to get the source column index; for example, 0x80000003 gives
        // column 3.
        Column srcColumn = srcSet.getColumn(colNum & 0x7FFFFFFF);
        Column tgtColumn = tgtSet.getColumn(i);

        if (!needsConversion(srcColumn, tgtColumn)) {
          continue;
        }

        if (conversionTable == null) {
          buildConversionTable();
        }

        if (formatters == null) {
          formatters = new VariantFormatter[columnMap.length];
        }

        // Pairs involving calc types 2 or 3 skip the conversion table.
        if (isCalcPair(srcColumn, tgtColumn)) {
          if (isPlainColumnPair(srcColumn, tgtColumn)) {
            conversionModes[i] = ACTION_WARN;
          }
          else {
            conversionModes[i] = ACTION_NONE;
          }
        }
        else {
          // Looked up as [source type][target type]; for example, SHORT to DOUBLE gives CONFIRM.
          conversionModes[i] = conversionTable[srcColumn.getDataType()]
              [tgtColumn.getDataType()];
        }
        // Mismatch events are raised once per column here, not once per row.
        switch (conversionModes[i]) {
          case ACTION_WARN:   reportDefaultMismatch(srcColumn, tgtColumn); break;
          case ACTION_ERROR:  reportTypeMismatch(srcColumn, tgtColumn);  break;
          default: break;
        }

        // Start from the target column's export formatter.
        VariantFormatter formatter = tgtColumn.getExportFormatter();
        // if source is string use a default formatter for the target type
        // unless the target's export formatter matches and is specified
        boolean isExportFormatter = MatrixData.is(tgtColumn,
            262144);
        // A string source is parsed with a default formatter for the target type, unless the
        // target's export formatter is flagged and already produces the target type.
        if (srcColumn.getDataType() == Variant.STRING &&
            (formatter.getVariantType() != tgtColumn.getDataType() ||
             !isExportFormatter)) {
          formatter = srcColumn.createDefaultFormatter(tgtColumn.getDataType()
              , tgtColumn.getLocale());
        }
        // if target is string use a default formatter for the source type
        // unless the export formatter matches and is specified
        if (tgtColumn.getDataType() == Variant.STRING &&
            (formatter.getVariantType() != srcColumn.getDataType() ||
             !isExportFormatter)) {
          formatter = srcColumn.createDefaultFormatter(srcColumn.getDataType()
              , tgtColumn.getLocale());
        }

        // Stored at target column i, the same index that copyRows passes to convertValue as
        // targetColumn.
        formatters[i] = formatter;
        hasConversions = true;
      }
    }
    return hasConversions;
  }

  /**
   * Copies index rows from the source row's stream entry to the destination's, rewriting the
   * column number held in column 1 to the target column's position. Mapping entries for converted
   * columns are set to -1, so their index rows are not carried over. The first keyCount map slots
   * are left at zero.
   */
  private final void remapRowIndexes(LoadMapping mapping, RowCursor srcRow
                                     , RowCursor dstRow) {
    StreamEntry src = srcRow.entry;
    StreamEntry dst = dstRow.entry;
    // With no entry on either side there are no index rows to copy.
    if (dst == null || src == null) return;

    Variant colNum = new Variant();
    StreamCursor dstCursor = dst.getCursor();
    StreamCursor srcCursor = src.getCursor();
    RowCursor srcRowCursor = srcCursor.getBuffer();
    RowCursor dstRowCursor = dstCursor.getBuffer();
    int keyCount = srcRow.getKeyCount();
    int count = mapping.source.getColumnCount();
    // Index row column numbers are stored offset by keyCount, so the map is indexed the same way.
    int[] indexMap = new int[keyCount + count];
    for (int i = 0; i < count; i++) {
      int index = mapping.sourceIndex(i);
      if (index > -1 &&
          (mapping.columnMap[index] & 0x80000000) != 0) {
        index = -1;
      }
      indexMap[keyCount + i] = index;
    }
    // The source cursor position is taken as the number of index rows to walk.
    long srcCount = srcCursor.getPosition();
    long offset = 0;
    if (srcCount > 0) {
      srcRowCursor.findPosition(0);
      boolean isLast = dstCursor.getPosition() == 0;
      while (offset < srcCount) {
        srcRowCursor.readColumn(1, colNum);
        short oldIndex = colNum.getShort();
        // Rows with a negative column number, or a column whose map entry is -1, are skipped.
        if (oldIndex > -1 && indexMap[oldIndex] != -1) {
          dstRowCursor.copyRowFrom(srcRowCursor, true);
          int index = indexMap[oldIndex];
          // The column number is rewritten only when it moves. For example, with keyCount 2 and
          // indexMap[3] = 0, a row holding 3 is rewritten to 0 + 2 = 2.
          if (index > -1 && index != oldIndex) {
            colNum.setShort((short)(index + keyCount));
            dstRowCursor.writeColumn(1, colNum);
          }
          dstCursor.initWrite(dstRowCursor, isLast);
        }
        offset++;
        srcRowCursor.next();
      }
    }
  }

  /**
   * One RowVariant per column, each typed with that column's data type.
   */
  static RowVariant[] createRowVariants(StorageDataSet set) {
    RowVariant[] variants = new RowVariant[set.getColumnCount()];
    for (int i = 0; i < variants.length; i++) {
      variants[i] = new RowVariant(set.getColumn(i).getDataType());
    }
    return variants;
  }

  // Copies every row of the source stream into the target stream,
  // converting values and filling in defaults and calculated fields.
  private final void copyRows(DataSetHandle srcHandle, Column[] srcColumns
                              , DataSetHandle dstHandle, Column[] tgtColumns
                              , boolean forceWrite) {
    StreamCursor srcCursor = ( (DataSetHandleImpl) srcHandle).cursor;
    RowCursor srcRow = ( (DataSetHandleImpl) srcHandle).rowCursor;
    RowBuffer srcBuffer = ( (Cursor) srcRow).rowBuffer;
    // Taken once, so every "now" or "today" default written by this call gets the same instant.
    long now = System.currentTimeMillis();
    StreamCursor dstCursor = ( (DataSetHandleImpl) dstHandle).cursor;
    UpdateTracker updateTracker = ( (StoreNode) dstCursor).store == null ? null :
                                  ( (StoreNode) dstCursor).store.listener;

    RowCursor tgtRow = ( (DataSetHandleImpl) dstHandle).rowCursor;
    RowWriter writer = new RowWriter();
    writer.begin(dstCursor, dstCursor.rowType);
    try {
      if (forceWrite) {
        tgtRow.forceWrite = true;
      }

      long i = 0;
      // The source cursor position is used as the expected row count; the loop end check below may
      // still copy past it.
      long rowCount = srcCursor.getPosition();

      // If went to -1 & is empty we will try to read.
      srcRow.findPosition(0);
      // When the count is below 1 but a row can be read, the count is treated as 1 and the cursor
      // is rewound to the start.
      if (rowCount < 1 && srcRow.next()) {
        srcRow.findPosition(0);
        rowCount = 1;
      }
      boolean isDataSetHandle = dstHandle instanceof DataSetHandle;
      Variant v = new Variant();
      // With no aggregates or calculated fields, modification tracking is turned off for the copy.
      if (aggManager == null && calcValues == null) {
        updateTracker = null;
      }

      if (rowCount > 0) {
        byte[] data;
        int offset, writeLength;
        // Ends only through the breaks at the bottom or a thrown exception, such as a cancel.
        for (; ; ) {
          if (cancelled) DataStoreException.throwOperationCanceled();
          srcRow.getRowOffsets();
          writer.prepare();
          data = writer.bytes;
          offset = writer.pos;
          // Copies the source row's leading offset bytes into the write buffer and advances past
          // them.
          if (isDataSetHandle) offset += srcRow.readOffset(data, offset);
          if (forceWrite) tgtRow.startPosition = srcRow.rowPosition(0);
          // First pass for calculated fields: converted mapped values and directly copied values
          // are put into the DataRow so that calc and aggregate listeners can see them before the
          // write pass.
          if (calcColumns != null) {
            for (int k = 0; k < columnCount; k++) {
              int colNum = sourceColumnMap[k];
              if ( (colNum & 0x80000000) != 0) {
                // Default-filled columns are not placed in the DataRow.
                if (colNum != -1073741824) {
                    // we do have a source column if we've got a map
                  int key = colNum & 0x7FFFFFFF;
                  srcRow.fetchColumn(key, v);
                  convertValue(k, srcColumns[key], tgtColumns[k], v);
                  row.setVariant(k, v);
                }
              }
              else if (hasCalcFields) {
                srcRow.fetchColumn(colNum, v);
                row.setVariant(k, v);
              }
            } // copying calcfields

            if (calcValues != null) {
              // Runs the target's calc fields against the filled row; the write pass then takes
              // calculated columns from calcValues.
              MatrixData.calcFields(target, row);
            }
            // Each row is added to the aggregates under its target start position.
            if (aggManager != null) aggManager.add(row, tgtRow.startPosition);
          }

          for (int k = 0; k < columnCount; k++) {
            // Every eighth column records its byte offset from the row start in the cursor's
            // offsets table; for example, column 8 goes to slot 1 and column 16 to slot 2.
            if (k > 7 && (k & 7) == 0)
              ( (Cursor) tgtRow).offsets[k >> 3] = offset - writer.pos;

            int colNum = sourceColumnMap[k];

            // on a calc/aggcolumn, instead, take from calcValues, not
            // original source data.
            if (calcColumns != null && calcColumns[k]) {
              offset += tgtRow.writeColumnValue(k, data, offset, calcValues[k]);
            }
            else if ( (colNum & 0x80000000) != 0) {
              // check for default value;
              if (colNum == -1073741824) {
                // A default is written only when the target key element for this column reports a
                // positive count; otherwise the column adds no bytes.
                if (tgtRow.getKeyElement(k).getCount() > 0) {
                  Variant defaultValue = tgtColumns[k].getDefaultValue();
                  String defaultString = tgtColumns[k].getDefault();
                  if (defaultValue == null && defaultString != null) {
                    // Only a string default with no typed default value is checked; "now" and
                    // "today" match in any case and reuse the scratch Variant with the captured
                    // time.
                    if (defaultString.equalsIgnoreCase("now") ||
                        defaultString.equalsIgnoreCase("today")) {
                      defaultValue = v;
                      switch (tgtColumns[k].getDataType()) {
                        case Variant.DATE:
                          defaultValue.setDate(now);
                          break;
                        case Variant.TIME:
                          defaultValue.setTime(now);
                          break;
                        case Variant.TIMESTAMP:
                          defaultValue.setTimestamp(now);
                          break;
                      }
                    } //now today
                  } // default value is string

                  if (defaultValue == null) {
                    // With no default, a single -128 byte is written in place of a value.
                    data[offset++] = -128;
                  }
                  else {
                    offset += tgtRow.writeColumnValue(k, data, offset, defaultValue);
                  }
                }
              }
              else {
                // we do have a source column if we've got a map
                int key = colNum & 0x7FFFFFFF;
                // When the calc pass ran, the value was already fetched and converted into the
                // DataRow, so it is reused; converting again would count and report its errors
                // twice.
                if (calcColumns != null) {
                  row.getVariant(k, v);
                }
                else {
                  srcRow.fetchColumn(key, v);
                  convertValue(k, srcColumns[key], tgtColumns[k], v);
                }
                offset += tgtRow.writeColumnValue(k, data, offset, v);
              }
            }
            else {
              // A directly copied column: its encoded bytes are located through the source key
              // element.
              KeyElement keyElem = srcRow.getKeyElement(colNum);
              int length = keyElem.size(keyElem.offset);

              // When the buffer's first byte is 12 and the key element matches, the value is
              // fetched and re-encoded, and this row and every later one switch to force-write,
              // because forceWrite is never turned back off inside the loop.
              if (srcBuffer.data[srcBuffer.offset] == 12 &&
                  keyElem.matches(srcBuffer.data,
                                  srcBuffer.offset)) {
                if (!forceWrite) {
                  forceWrite = true;
                  tgtRow.forceWrite = true;
                  tgtRow.startPosition = srcRow.rowPosition(0);
                }
                srcRow.fetchColumn(colNum, v);
                offset += tgtRow.writeColumnValue(k, data, offset, v);
              }
              else {
                // Otherwise the encoded bytes are copied as they are, with the length taken from
                // the key element.
                System.arraycopy(srcBuffer.data, srcBuffer.offset, data, offset, length);
                offset += length;
              }
            }
          } // for k in columnCount

          // The tail is written only for rows with more than 8 columns, the same rows whose
          // offsets table was filled during the column loop.
          if (isDataSetHandle && columnCount > 7) {
            offset = tgtRow.writeTail(data, offset);
          }
          // Bytes produced for this row, counted from the writer's start position.
          writeLength = offset - writer.pos;

          writer.advance(writeLength);
          if (updateTracker != null) updateTracker.markModified();

          // short out if it looks like the last rows in the set.
          if ( ++i >= rowCount) {
            long pos = srcRow.rowPosition(0);
            // Past the counted rows, copying goes on only while next() succeeds and the row
            // position moves forward; a cursor that fails to advance ends the loop.
            if (!srcRow.next() || srcRow.rowPosition(0) <= pos) {
              break;
            }
          }
          else {
            if (!srcRow.next()) break;
          }
        }
      }
    }
    finally {
      // The writer is released even when a cancel or conversion error ends the copy.
      writer.release();
    }

    dstCursor.writeRowNumber(srcCursor.getPendingEnd());
    tgtRow.forceWrite = false;

    // Index rows are remapped after all data rows are written, using the cursors the copy finished
    // on.
    remapRowIndexes(loadMapping, srcRow, tgtRow);
  }

  /**
   * Runs the whole restructure in batch mode. The previous mode is restored in the outer finally,
   * whatever happens inside.
   */
  final void loadData(StorageDataSet tgtSet, DataSetHandle srcHandle
                      , LoadMapping loadMapping
                      , CalcFieldsListener calcListener
                      , CalcAggFieldsListener aggListener) {

    DataStoreConnection conn = (DataStoreConnection) tgtSet.getStore();
    // setBatchMode returns the mode it replaced, which the outer finally restores.
    boolean committing = conn.setBatchMode(true);

    try {
      boolean success = false;
      StreamCursor indexStream1 = null;
      StreamCursor indexStream2 = null;
      StreamCursor indexStream3 = null;
      int incCol = -1;
      int count = tgtSet.getColumnCount();
      for (int i=0; i < count; i++) {
        if (tgtSet.getColumn(i).isAutoIncrement()) {
          // A second auto-increment column makes tooManyAutoInc throw, naming both columns.
          if (incCol != -1) {
            DataSetException.tooManyAutoInc(tgtSet.getColumn(incCol),
                                            tgtSet.getColumn(i));
          }
          incCol = i;
        }
      }

      if (loadMapping == null) {
        // With no mapping, one is built from the target set alone.
        loadMapping = new LoadMapping(tgtSet);
      }

      this.loadMapping = loadMapping;
      this.calcListener = calcListener;
      this.aggListener = aggListener;

      StorageDataSet srcSet = loadMapping.target;
      String srcName = srcSet.getSchemaStoreName();
      // For example, a stream named orders with a clock reading of 12345 gets the name
      // orders:temp:12345.
      String tempName = srcName + ":temp:" + System.currentTimeMillis();

      sourceColumnMap = loadMapping.columnMap;

      columnCount = sourceColumnMap.length;
      // Listeners are fetched before prepareFormatters, so mismatch events found there can be
      // dispatched.
      eventListeners = conn.responseHandler.getListeners();
      boolean hasConversions = prepareFormatters(conn, loadMapping.source, loadMapping.target, sourceColumnMap);
      target = new TableDataSet();

      aggManager = null;
      SortDescriptor[] sorts = null;
      // Sorts of the source's sortable indexes that have no row filter are saved for re-applying
      // after the rename; slots for other indexes stay null.
      DirectIndex[] indexes = srcHandle.getIndices();
      if (indexes != null) {
        sorts = new SortDescriptor[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
          if (indexes[i] instanceof SortableIndex) {
            DataIndex index = (SortableIndex)indexes[i];
            if (index.getRowFilterListener() == null) {
              sorts[i] = index.getSort();
            }
          }
        }
      }
      try {
      // The source storage data set stays locked for the whole copy.
      synchronized (loadMapping.source.getStorageDataSet()) {
        target.setTableName(tgtSet.getTableName());
        target.setStoreName(tempName);
        target.setColumns(tgtSet.cloneColumns());
        target.setLocale(MatrixData.getLocale(tgtSet));

        // If the listener cannot be added, the TooManyListenersException is swallowed and the load
        // continues without it.
        if (calcListener != null) {
          try {
            target.addCalcFieldsListener(calcListener);
          }
          catch (TooManyListenersException e) {
          }
        }

        target.setStore(conn);
        try {
          if (loadMapping.target.getCalcAggFieldsListener() !=  null) {
            target.addCalcAggFieldsListener(loadMapping.target.
                                            getCalcAggFieldsListener());
          }
        }
        catch (TooManyListenersException e) {
        }
        MatrixData.setResolvable(target, tgtSet.isResolvable() ? 1 : 0);
        target.open();

        DataSetHandle dstHandle = DataSetHandle.of(target);
        // The temporary table is registered and its stream locked before rows are written into it.
        conn.registerTable(target, true);
        conn.lockTableStream(target.getSchemaStoreName());
        dstHandle.setLoadCancel(target, this);

        rowVariants      = createRowVariants(loadMapping.source);

        row = null;
        boolean needsRewrite = false;
        Column[] sourceColumns = loadMapping.source.getColumns();
        Column[] sinkColumns = target.getColumns();
        // A non-null aggregate manager or calc values array means the target has computed fields;
        // aggregates are put into loading mode for the copy.
        aggManager = MatrixData.getAggManager(target);
        calcValues = MatrixData.getCalcFieldsValues(target);

        if (aggManager != null || calcValues != null) {
          hasCalcFields = true;
          if (aggManager != null) aggManager.setLoading(true);
        }
        // Either computed fields or column conversions force copyRows into its rewrite mode.
        if (hasCalcFields || hasConversions) {
          needsRewrite = true;
          if (hasCalcFields) {
            row = new DataRow(target);
            calcColumns = new boolean[loadMapping.columnMap.length];
            for (int i = 0; i < columnCount; i++) {
              // Calc type 1 marks the columns whose values copyRows writes from calcValues.
              calcColumns[i] = sinkColumns[i].getCalcType() == 1;
            }
          }
        }

        // Kept so the failure path can drop the main temporary stream.
        indexStream1 = ( (DataSetHandleImpl) dstHandle).cursor;

        copyRows(srcHandle, sourceColumns, dstHandle, sinkColumns, needsRewrite);
        // A resolvable table also copies its child and alternate streams when the store holds them
        // under the source name.
        if (tgtSet.isResolvable()) {
          if (conn.tableManager.hasStream(conn, srcName, -16382)) {
            DataSetHandle childHandle = DataSetHandle.of(target).child();
            indexStream2 = ( (DataSetHandleImpl) childHandle).cursor;
            copyRows(DataSetHandle.of(tgtSet).child(), sourceColumns, childHandle, sinkColumns, needsRewrite);
          }

          if (conn.tableManager.hasStream(conn, srcName, -16380)) {
            DataSetHandle alternateHandle = DataSetHandle.of(target).alternate();
            indexStream3 = ( (DataSetHandleImpl) alternateHandle).cursor;
            copyRows(DataSetHandle.of(tgtSet).alternate(), sourceColumns, alternateHandle, sinkColumns, needsRewrite);
          }

          // When the source has this stream, one is registered under the temporary name with the
          // destination index's row type.
          if (conn.tableManager.hasStream(conn, srcName, -16381)) {
            StoreIndex index = (StoreIndex) dstHandle.index().getIndex();
            conn.tableManager.registerStream(conn, tempName, -16381, ((StreamCursor) index.rowStore).rowType);
          }
        }
        reportErrorCount();
        // Set only after reportErrorCount, so a cancel answer to the error summary also discards
        // the temporary streams.
        success = true;
      }
      }
      finally {
        if (success) {
          target.close();
          if (aggManager != null) aggManager.setLoading(false);
          // When the target has inserted rows, the stream is copied from the source handle's index
          // into the temporary name.
          if (MatrixData.getData(tgtSet).getInsertedRowCount() > 0) {
            StoreIndex map = (StoreIndex) srcHandle.index().getIndex();
            conn.tableManager.copyStream(conn, tgtSet.getSchemaStoreName(),
                             -16381, map.
                             rowStore.getRowIndex(), tempName);
          }

          conn.tableManager.onFinishBatch(tgtSet, 1, true, 7, true);
          conn.tableManager.recordRestructure(conn, srcSet.getStorageDataSet().getSchemaStoreName(), tempName, loadMapping.describe());
          conn.tableManager.updateTableState(conn, srcSet.getStorageDataSet().getSchemaStoreName(), (Boolean) null);

          // Renames the temporary stream to the original name, so the rebuilt table replaces the
          // old one.
          conn.getStoreInternals().rename(tempName, srcName);
          target.close();
          // The renamed table is reopened only to re-apply the saved sorts, and it is closed again
          // afterwards.
          if (sorts != null) {
            target.setStoreName(srcName);
            target.open();
            try {
              for (int i = 0; i < sorts.length; i++) {
                if (sorts[i] != null) {
                  try {
                    // Each saved sort is tried on its own; one that throws DataSetException is
                    // skipped.
                    target.setSort(sorts[i]);
                  }
                  catch (DataSetException e) {
                    // sorts that fail are skipped
                  }
                }
              }
            }
            finally {
              target.close();
            }
          }
        }
        else {
          // On failure, each temporary stream that was created is dropped and its cursor disposed;
          // the original stream is left as it was.
          target.close();
          if (indexStream1 != null) {
            conn.tableManager.dropStream(conn, tempName, indexStream1);
            indexStream1.dispose();
          }
          if (indexStream2 != null) {
            conn.tableManager.dropStream(conn, tempName, indexStream2);
            indexStream2.dispose();
          }
          if (indexStream3 != null) {
            conn.tableManager.dropStream(conn, tempName, indexStream3);
            indexStream3.dispose();
          }
        }
      }
    }
    finally {
      // Restores the batch mode that was in effect before this load.
      conn.setBatchMode(committing);
    }
  }

}
