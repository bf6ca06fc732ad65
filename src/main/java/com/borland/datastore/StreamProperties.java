/*
 * Holds the stored metadata of one stream, such as sort and key options, columns, view text and
 * foreign keys, and reads and writes that metadata as comma- or newline-delimited text. Reading
 * moves a cursor, position, through text. reset must run after text is assigned, because it zeroes
 * position and caches textLength, which notAtChar, readField, readInt and readLong test against.
 * Each read first skips a caller-given count of characters, then consumes the value and its
 * delimiter. In binary-encoded mode, strings carry a hex length prefix that writeString writes and
 * readField parses.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.jb.util.FastStringBuffer;
import com.borland.jb.util.LocaleUtil;

import java.util.Locale;

public class StreamProperties {
  /**
   * Returns a new array one element longer with foreignKey last. A null array counts as empty, so
   * the first add yields a one-element array. Every add copies the whole array.
   */
  private final ForeignKeyDescriptor[] appendForeignKey(ForeignKeyDescriptor[] array, ForeignKeyDescriptor foreignKey) {
    ForeignKeyDescriptor[] newArray;
    if (array == null) {
      newArray = new ForeignKeyDescriptor[1];
    }
    else {
      newArray = new ForeignKeyDescriptor[array.length + 1];
      System.arraycopy(array, 0, newArray, 0, array.length);
    }
    newArray[newArray.length - 1] = foreignKey;
    return newArray;
  }

  final void addForeignKey(ForeignKeyDescriptor foreignKey, boolean isReferenced) {
    if (isReferenced)
      referencedForeignKeys = appendForeignKey(referencedForeignKeys, foreignKey);
    else
      referencingForeignKeys = appendForeignKey(referencingForeignKeys, foreignKey);
  }

  boolean remote;
  StreamProperties parentProperties;
  private int textLength;
  private int position;
  private boolean binaryEncoded;

  String[] referencingNames;
  String[] referencedNames;
  ForeignKeyDescriptor[] referencingForeignKeys;
  ForeignKeyDescriptor[] referencedForeignKeys;
  long objectId;

  int viewSubType;
  String[] sortColumnNames;
  String tableName;
  boolean readOnly;

  String viewDefinition;
  String description;
  boolean cached;

  int lastKeyIndex;
  /**
   * Starts at -1, and isResolvable reports true only when this is exactly 1.
   */
  int resolvableState = -1;
  DataSetGroup indexInfo;
  int columnCountHint;

  Locale sortLocale;
  int timeout;
  String catalogName;
  String schemaName;
  String filterClassName;
  String sortLocaleName;
  String indexName;
  int sortOptions;
  boolean[] descending;
  int fieldCount;

  int size;
  int[] exprIndexes;
  int[] keyOrder;
  ColumnMapping viewSpec;
  Column[] columns;
  Column[] primaryColumns;
  Column[] uniqueColumns;
  String[] names;
  Locale locale;
  String dataStoreName;
  String alias;
  String text;
  int lengthLimit;
  int flags;
  String name;
  long createdAt;
  BlobBlock sortSpec;
  int rowCount;
  int recordLength;
  int segmentCount;
  ColumnCodec[] segments;
  int pageSize;
  int columnIndex;
  int mode;
  int segmentType;
  int kind;
  ColumnFactory segmentFactory;

  final void skipChars(int numCharacters) {
    this.position += numCharacters;
  }

  final boolean hasMore() {
    return position < text.length();
  }

  final boolean matchesAhead(String s) {
    return text.regionMatches(this.position, s, 0, s.length());
  }

  final boolean notAtChar(char ch) {
    // Past the cached end it returns false, so a scan loop stops there instead of reading beyond
    // text.
    if (position < textLength) {
      return text.charAt(position) != ch;
    }
    else {
      return false;
    }
  }

  final char charAt(int i) {
    return text.charAt(position + i);
  }

  final String readField(int len) {
    position += len;
    int index;
    // In plain mode the value runs to the next comma or newline, or to textLength. position then
    // moves one past that delimiter.
    if (!binaryEncoded) {
      index = position;
      while (index < textLength) {
        char ch = text.charAt(index);
        if (ch == ',' || ch == '\n') {
          break;
        }
        else {
          index++;
        }
      }
      if (index > -1) {
        len = index - position;
        String result = text.substring(position, index);
        position += len + 1;
        return result;
      }
      else {
        return null;
      }
    }
    else {
      // length is written as hex digits, upper case letters, ending with a lower case letter
      int i2 = position;
      // Each character adds one hex nibble: clearing bit 0x20 folds lower case to upper, and
      // subtracting 65 maps 'A' to 0. The first lowercase character ends the length. Example: "Be"
      // gives 1, then 1<<4|4 = 20, so the next 20 characters are returned and position skips one
      // more for the delimiter.
      len = 0;
      for (;;) {
        char ch = text.charAt(i2);
        // A delimiter right at the start means an empty field: the method returns "" and steps
        // over the delimiter.
        if ((ch == '\n' || ch == ',') && i2 == position) {
          break;
        }
        len = len << 4 | ((ch & ~0x20) - 65);
        i2++;
        if ((ch & 0x20) != 0) {
          position = i2 + len + 1;
          return text.substring(i2, i2 + len);
        }
      }
      position++;
      return "";
    }

  }

  final void writeBoolean(boolean value, FastStringBuffer newText) {
    newText.append(value ? '1' : '0');
  }

  final void writeString(String value, FastStringBuffer newText) {
    if (binaryEncoded) {
      // The length is kept to 16 bits, and a null value is given length 4.
      int len = (value == null ? 4 : value.length()) & 0xffff;
      if (len > 0xf) {
        // High nibbles are written from bit 12 down as 'A'+nibble. The zero test is on the
        // unmasked shift, so only leading zero nibbles are dropped: 0x105 writes 'B', 'A', then
        // 'f'. A length up to 0xf writes only the final character.
        for (int i = 12; i > 0; i -= 4) {
          int nibble = len >> i;
          if (nibble != 0) {
            newText.append( (char) ((nibble & 0xf) + 65));
          }
        }
      }
      // The low nibble goes last as lowercase 'a'+nibble, which marks the end of the length for
      // readField.
      newText.append( (char) ((len & 0xf) + 97));
    }
    newText.append(value);
  }

  final long readLong(int len) {
    long value = 0;
    boolean minus = false;
    position += len;
    while (position < textLength) {
      char ch = text.charAt(position);
      position++;
      // A minus sign is accepted only while value is still 0. Any other non-digit ends the number
      // and is consumed with it. Example: "-12," sets minus, then gives 1, then 12, stops past the
      // comma and returns -12.
      if ((ch < '0' || ch > '9') && (ch != '-' || value != 0)) {
        break;
      }
      else if (ch == '-') {
        minus = true;
      }
      else if (value == 0) {
        value += ch - '0';
      }
      else {
        value = value * 10 + (ch - '0');
      }
    }
    if (minus) {
      return -value;
    }
    return value;
  }

  final int readInt(int len) {
    int value = 0;
    boolean minus = false;
    position += len;
    while (position < textLength) {
      char ch = text.charAt(position);
      position++;
      // Parses the same way as readLong, but in int arithmetic.
      if ((ch < '0' || ch > '9') && (ch != '-' || value != 0)) {
        break;
      }
      else if (ch == '-') {
        minus = true;
      }
      else if (value == 0) {
        value += ch - '0';
      }
      else {
        value = value * 10 + (ch - '0');
      }
    }
    if (minus) {
      return -value;
    }
    return value;
  }

  final void reset(boolean binaryEncoded) {
    position = 0;
    this.binaryEncoded = binaryEncoded;
    // textLength is cached here. With a null text the previous cached length stays.
    if (text != null) {
      this.textLength = text.length();
    }
  }

  public final ForeignKeyDescriptor[] getReferencingForeignKeys() {
    return this.referencingForeignKeys;
  }

  public final ForeignKeyDescriptor[] getReferencedForeignKeys() {
    return this.referencedForeignKeys;
  }

  public final String getFilterClassName() {
    return this.filterClassName;
  }

  public final boolean[] getDescending() {
    return this.descending;
  }

  public final boolean isDescending(int i) {
    // True only when column i is descending and at least one column is not. If all columns are
    // descending, every column gets false.
    if (this.descending != null && i < this.descending.length && this.descending[i]) {
      for (int j = 0; j < this.descending.length; j++)
        if (!this.descending[j]) {
          return true;
        }
      return false;
    }
    return false;
  }

  public final long getObjectId() {
    return this.objectId;
  }

  public final boolean isResolvable() {
    return this.resolvableState == 1;
  }

  public final int getViewSubType() {
    return this.viewSubType;
  }

  public final String getViewDefinition() {
    return this.viewDefinition;
  }

  public final String getIndexName() {
    return this.indexName;
  }

  public final boolean isPrimary() {
    // Requires bits 0x2, 0x4 and 0x8 all set, so isUnique also reports true for any primary index.
    return (sortOptions & 0xe) == 14;
  }

  public final boolean isUnique() {
    return (sortOptions & 2) != 0;
  }

  public final boolean isCaseInsensitive() {
    return (sortOptions & 1) != 0;
  }

  public final int getSortOptions() {
    return this.sortOptions;
  }

  public final Column[] getColumns() {
    return this.columns;
  }

  public final Locale getSortLocale() {
    // Resolved from sortLocaleName on the first call and cached after that. Stays null while the
    // name is null or empty.
    if (sortLocale == null && !DataStore.isNullOrEmpty(sortLocaleName)) {
      sortLocale = LocaleUtil.getLocale(sortLocaleName);
    }
    return sortLocale;
  }

  final boolean hasNullOrdering() {
    return (sortOptions & 0x10) != 0;
  }

  StreamProperties(ColumnFactory segmentFactory, String name, int kind, int segmentType, int mode, int pageSize, ColumnCodec[] segments, int segmentCount, int recordLength, int rowCount, BlobBlock sortSpec, long createdStamp, int flags) {
    this.segmentFactory = (segmentFactory);
    this.name = (name);
    this.kind = (kind);
    this.segmentType = (segmentType);
    this.mode = (mode);
    this.pageSize = (pageSize);
    this.segments = (segments);
    this.segmentCount = (segmentCount);
    this.recordLength = (recordLength);
    this.rowCount = (rowCount);
    this.sortSpec = (sortSpec);
    this.createdAt = createdStamp;
    this.flags = flags;
    this.objectId = -1;
  }

  StreamProperties() {
    objectId = -1;
  }
}
