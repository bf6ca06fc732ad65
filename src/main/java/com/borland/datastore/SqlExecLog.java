/*
 * Writes a plain-text trace of query execution steps (temporary tables, sorts, master-detail
 * links, index and memory joins) to a PrintWriter. Each log method prints a heading, then the
 * cursors involved through printCursor, then their column names. logMakeTemp and logSort return
 * the current time for the caller to pass to logElapsed later. printLine and printNewLine flush
 * the writer but printText does not, so text printed through printText reaches the output with the
 * next line break.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;

import java.io.PrintWriter;

public class SqlExecLog {
  private final DataStoreConnection connection;
  private final PrintWriter writer;

  private final void printText(String text) {
    writer.print(text);
  }

  private final void printLine(String text) {
    writer.println(text);
    writer.flush();
  }

  private final void printNewLine() {
    writer.println();
    writer.flush();
  }

  /**
   * Prints the milliseconds since a timestamp returned by logMakeTemp or logSort.
   */
  final void logElapsed(long startTimeStamp) {
    printLine("ELAPSED:  " + (System.currentTimeMillis() - startTimeStamp));
    printNewLine();
  }

  final long logMakeTemp(Cursor source, Cursor dest) {
    printLine("MAKE TEMP");
    printCursor("  SOURCE:  ", source);
    printNewLine();
    printCursor("  DEST:  ", dest);
    printNewLine();
    return System.currentTimeMillis();
  }

  final long logSort(Cursor sourceCursor, Column[] sortColumns,
                     Column[] projections) {
    printCursor("SORT TABLE:  ", sourceCursor);
    printNewLine();
    printColumns("  SORT COLUMNS:  ", sortColumns);
    printNewLine();
    printColumns("  PROJECT COLUMNS:  ", projections);
    printNewLine();
    return System.currentTimeMillis();
  }

  /**
   * masterColumnIndexes is read in sequence across all detail cursors. Detail i takes
   * masterCount[i] entries (one when masterCount is null) and pairs them with its columns from 0
   * upward. For example, masterCount {x, 2, 1} pairs indexes 0 and 1 with detail 1, then index 2
   * with detail 2. masterCount[0] is never read.
   */
  final void logMasterDetail(Cursor[] cursors, int[] masterColumnIndexes,
                             int[] masterCount) {
    printLine("SQL MASTER CURSOR");
    Column[] masterCols = cursors[0].getColumns();
    int k = -1;
    for (int i = 1; i < cursors.length; i++) {
      printCursor("  DETAIL:  ", cursors[i]);
      printLine("  MASTER TO DETAIL COLUMNS:  ");
      Column[] detailCols = cursors[i].getColumns();
      int limit = masterCount == null ? 1 : masterCount[i];
      for (int j = 0; j < limit; j++) {
        k++;
        Column masterCol = masterCols[masterColumnIndexes[k]];
        Column detailCol = detailCols[j];
        printLine(masterCol.getColumnName() + "==" +
                  detailCol.getColumnName() + "  ");
      }
    }
    printNewLine();
  }

  /**
   * Fifty spaces, cut to a heading's length, so column names line up under the heading text. A
   * heading longer than this makes substring throw.
   */
  String indent = "                                                  ";

  private final void printColumns(String what, Column[] columns) {
    printText(what);
    for (int i = 0; i < columns.length; i++) {
      writer.print(columns[i].getColumnName() + " ");
    }
  }

  private final void printObjects(String what, Object[] objects, int count) {
    printText(what);
    for (int i = 0; i < count; i++) {
      writer.print(objects[i] + " ");
    }
  }

  private final void printCursor(String heading, Cursor cursor) {
    // The estimated row count is appended straight after toString() with no separator, followed by
    // the estimated width.
    printLine(heading + cursor.name() + " " + cursor.toString() + "" + 
              cursor.getEstimatedRowCount() +
              " EST WIDTH:  " + cursor.getEstimatedRowSize());
    Column[] c = cursor.getColumns();

    printColumns(indent.substring(0, heading.length()), c);
  }

  public void indexJoin(Cursor master, Cursor detail, int detailCount,
                        Object[] expr, int totalCount, Object where) {
    printLine("INDEX JOIN");
    printCursor("  MASTER:  ", master);
    printNewLine();

    printLine("  DETAIL COLUMNS:  " + detailCount + " HAS WHERE:  " +
              (where != null));
    printCursor("  DETAIL:  ", detail);
    printNewLine();
    printObjects("  MASTER PROJECTIONS:  ", expr, totalCount);
    printNewLine();
    printNewLine();
  }

  public void memoryJoin(Cursor detail, Column[] joinColumns) {
    printLine("MEMORY JOIN");
    printCursor("  DETAIL:  ", detail);
    printNewLine();
    printColumns("  JOIN COLUMNS:  ", joinColumns);
    printNewLine();
    printNewLine();
  }

  /**
   * Walks the SortBuffer chain from firstBuffer. Any remaining buffer prints the count to standard
   * error and throws a RuntimeException; an empty chain returns quietly.
   */
  public static void sorters() {
    SortBuffer s = SortBuffer.firstBuffer;
    int i = 0;
    while (s != null) {
      s = s.nextBuffer;
      i++;
    }
    if (i > 0) {
      System.err.println("SORTERS  ------------------------------------------> " +
                         i);
      throw new RuntimeException("Sorters leaked");
    }
  }

  SqlExecLog(DataStoreConnection connection, PrintWriter writer) {
    this.connection = connection;
    this.writer = writer;
  }
}
