/*
 * Interns identifier text into one static char pool, so each distinct character sequence maps to
 * one IndexKey identified by its start offset; equals and hashCode use only that offset.
 * lookupOrAdd hashes the text into one of 16384 bucket chains. It returns the key whose pool
 * region matches, or appends the text to the pool and links a new key at the head of the chain.
 * intern and internRange upper-case the text first, fromString keeps its case, and lookups and
 * additions lock NULL_NAME.
 */
package com.borland.datastore.query;

class IndexKey {

  /**
   * Next free pool index. This field and the arrays below precede the named constants because
   * those constants intern text during class initialization.
   */
  private static int poolSize = 0;

  private static IndexKey buckets[] = new IndexKey[16384];

  /**
   * Shared output of toUpperBuffer, valid only while NULL_NAME is locked.
   */
  static char scratch[] = new char[20];

  static char pool[] = new char[0x10000];

  private static final int POOL_INITIAL_SIZE = 0x10000;

  private static final int BUCKET_MASK = 16383;

  private static final int BUCKET_COUNT = 16384;

  /**
   * Offset -1 lies outside the pool, so this key equals no interned key; it is also the lock
   * object.
   */
  static final IndexKey NULL_NAME = new IndexKey(-1);

  static final IndexKey INTERNAL_ROW_NAME = fromString("INTERNALROW");

  static final IndexKey SPECIAL_ROW_NAME = fromString("#iNtErNaLrOw#@$!");

  static final IndexKey PSEUDO_TABLE_NAME = fromString("#sOmEtAbLe#@$!");

  static final IndexKey PSEUDO_COLUMN_NAME = fromString("#tHaTcOlUmN#");

  static final IndexKey SYS_NAME = fromString("SYS");

  static final IndexKey DB_UTIL_NAME = fromString("DB_UTIL");

  static final IndexKey DEFAULT_SCHEMA_NAME = fromString("DEFAULT_SCHEMA");

  String text;

  IndexKey nextInBucket;

  int length;

  int offset;

  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof IndexKey))
      return false;
    else
      return offset == ((IndexKey) obj).offset;
  }

  public int hashCode() {
    return offset;
  }

  public static String toString(IndexKey ikey) {
    return ikey == null ? null : ikey.toString();
  }

  public String toString() {
    // Built once from the pool region and cached; fromString presets it.
    if (text == null)
      text = new String(pool, offset, length);
    return text;
  }

  /**
   * Embedded double quotes are doubled: a"b is written as "a""b".
   */
  void appendQuoted(StringBuffer strbuf) {
    int p = offset;
    strbuf.append('"');
    for (int j = offset; j < offset + length; j++) {
      strbuf.append(pool[p]);
      if (pool[p] == '"')
        strbuf.append('"');
      p++;
    }
    strbuf.append('"');
  }

  void appendTo(StringBuffer sbstr) {
    sbstr.append(pool, offset, length);
  }

  final char[] copyChars() {
    char rc[] = new char[length];
    System.arraycopy(pool, offset, rc, 0, length);
    return rc;
  }

  final void copyTo(char tmp1[], int tmp2) {
    System.arraycopy(pool, offset, tmp1, tmp2, length);
  }

  // Upper-cases a range into scratch; with tmp4 set, 'i' and dotless i follow the Turkish
  // mapping. Sharp s becomes "SS". Returns the number of characters written.
  private static int toUpperBuffer(char tmp1[], int tmp2, int tmp3, boolean tmp4) {
    // Room for twice the input, since a sharp s becomes two letters: straße (6 chars) yields
    // STRASSE (7).
    if (tmp3 + tmp3 > scratch.length)
      scratch = new char[tmp3 + tmp3];
    int j = -1;
    tmp2--;
    for (int k = tmp2 + tmp3; tmp2 < k;) {
      tmp2++;
      char c = tmp1[tmp2];
      if (tmp4 && c == 'i')
        scratch[++j] = '\u0130';
      else
      if (tmp4 && c == '\u0131')
        scratch[++j] = 'I';
      else
      if (c == '\u00DF') {
        scratch[++j] = 'S';
        scratch[++j] = 'S';
      } else {
        scratch[++j] = Character.toUpperCase(c);
      }
    }

    return j + 1;
  }

  public boolean isNonFunctionKeyword() {
    return KeywordTable.isNonFunctionKeyword(this);
  }

  public boolean isFunction() {
    return KeywordTable.isFunction(this);
  }

  public boolean isComparison() {
    return KeywordTable.isComparison(this);
  }

  /**
   * Returns the text between the first two slashes, adding it if absent and keeping its case:
   * "/CAT/x" gives CAT, while "CAT/x", "/CAT" and "/CAT/" give null.
   */
  static final IndexKey parsePath(String str) {
    IndexKey catname = null;
    if (str == null || str.length() == 0 || str.charAt(0) != '/')
      return null;
    int p = str.indexOf('/', 1);
    if (p < 0 || p + 1 == str.length()) {
      return null;
    } else {
      catname = lookupOrAdd(str.toCharArray(), 1, p - 1, true);
      return catname;
    }
  }

  public static IndexKey fromString(String ident) {
    IndexKey rc = internAll(ident.toCharArray());
    rc.text = ident;
    return rc;
  }

  static IndexKey intern(String ident) {
    return internRange(ident.toCharArray(), 0, ident.length(), false, true);
  }

  static IndexKey internRange(char c[], int k, int l, boolean flag, boolean flag1) {
    IndexKey rc;
    synchronized (NULL_NAME) {
      // The lock covers both calls because scratch is shared.
      k = toUpperBuffer(c, k, l, flag);
      rc = lookupOrAdd(scratch, 0, k, flag1);
    }
    return rc;
  }

  private static IndexKey internAll(char name[]) {
    return lookupOrAdd(name, 0, name.length, true);
  }

  static IndexKey lookupOrAdd(char letter[], int letterStart, int count, boolean canAdd) {
    synchronized (NULL_NAME) {
      // Masking with 0x3fff keeps the low 14 bits, a bucket index from 0 to 16383.
      int hash = computeHash(letter, letterStart, count) & 0x3fff;
      for (IndexKey found = buckets[hash]; found != null; found = found.nextInBucket)
        if (found.length == count && regionEquals(found.offset, letter, letterStart, count))
          return found;

      // With canAdd false, a miss returns null, so the call only looks up.
      if (!canAdd)
        return null;
      IndexKey rc = new IndexKey(poolSize);
      rc.length = count;
      rc.nextInBucket = buckets[hash];
      buckets[hash] = rc;
      // The pool doubles until the text fits; keys hold offsets, not array references, so they
      // stay valid after the copy.
      while (poolSize + count > pool.length) {
        char newPool[] = new char[pool.length * 2];
        System.arraycopy(pool, 0, newPool, 0, pool.length);
        pool = newPool;
      }
      System.arraycopy(letter, letterStart, pool, poolSize, count);
      poolSize += count;
      // A zero-length key still uses one slot, so the next key added gets a different offset and
      // equality by offset holds.
      if (count == 0)
        poolSize++;
      return rc;
    }
  }

  private static boolean regionEquals(int i, char letter[], int text, int len) {
    int m = 0;
    for (; m < len && pool[i + m] == letter[text + m]; m++);
    return m == len;
  }

  private int poolHash() {
    return computeHash(pool, offset, length);
  }

  private static int computeHash(char str[], int k, int l) {
    int rc = 0;
    for (int m = 0; m < l; m++)
      rc = rc * 0x19660d + str[k + m];

    return rc;
  }

  private IndexKey(int poolStartIn) {
    offset = poolStartIn;
  }
}
