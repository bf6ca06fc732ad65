package com.borland.javax.sql;

import java.sql.SQLException;

//******************************************************************************
/**
 * An object used to cache {@link java.sql.PreparedStatement} instances.
 * The PooledConnection tracks active and idle prepared statements.  Active
 * statements represent prepared statements that are currently in use.
 * Idle statements represent prepared statements that were returned to the cache.
 */
class StatementCache
{
  private int maxSize;
  private int inUseCount;
  private DelegateStatement inUse;
  private int idleCount;
  private DelegateStatement idle;

  /**
   * Construct an instance for tracking prepared statements.
   * @param maxSize is the maximum number prepared statements maintained
   * when prepared statements are returned to the cache.
   */
  public StatementCache(int maxSize) {
    this.maxSize = maxSize;
  }

  /**
   * Adds a newly prepared statement to the in-use list.
   */
  final void addInUse(DelegateStatement stm) {
    inUseCount++;
    // New statements are pushed at the head, so the list is most-recent-first.
    stm.next = inUse;
    inUse = stm;
  }
  /**
   * Return a statement with matching sql query and scroll attributes from the "idle" list.
   * This method will return null if no cached statement was available.
   * @param sql the sql text used to create the prepared statement.
   * @param type the scroll type associated with the prepared statement.
   * (see
   * {@link java.sql.ResultSet#TYPE_FORWARD_ONLY},
   * {@link java.sql.ResultSet#TYPE_SCROLL_INSENSITIVE} or
   * {@link java.sql.ResultSet#TYPE_SCROLL_SENSITIVE}).
   * @return previously cached statement handle to use for prepared statement.
   */
  final DelegateStatement takeIdleStatement(String sql, int type)
                               throws SQLException
  {
    if (idleCount > 0) {
      for(DelegateStatement statement=idle,cur=statement; statement != null; cur=statement,statement=statement.next) {
         // An identity check comes first as a cheap shortcut for the same literal string; a null
         // sql only works if it is that same object.
         if (statement.resultSetType == type && (statement.sql == sql || sql.equals(statement.sql))) {
           // cur trails statement by one node so that unlinking from the middle keeps the chain
           // intact.
           if (statement == idle) idle = idle.next;
           else cur.next = statement.next;
           idleCount--;                   // reduce copies remaining in cache
           inUseCount++;
           // The statement moves from idle to in-use, so both counters and the cached flag change
           // together.
           statement.cached = false;              // reset cache flag
           statement.next = inUse;
           inUse = statement;
           return statement;
         }
      }
    }
    return null;
  }
  /**
   * A convenience for fast hashing of literal sql strings. It places the length in
   * the high byte, the (len>>1) character in the next byte, the (len>>2) character
   * in the byte after that and the last character in the low byte.
   * @param str is the sql string used to construct a hash key.
   * @return a 32-bit value which represents the hash of the sql query string specified.
   */
  final static int hashKey(String str)
  {
    int len = str.length();
    if (len > 0)
      return (len<<24)|(str.charAt(len>>1)<<16)|(str.charAt(len>>2)<<8)|str.charAt(len-1);
    return 0;
  }

  /**
   * A convenience method to close all prepared statements presently managed in the
   * prepared statement cache.
   */
  public final void closeStatements()
                    throws SQLException
  {
    // Both lists are released and then cleared so the counts match the empty lists afterwards.
    closeChain(inUse);
    inUse = null;
    inUseCount = 0;
    closeChain(idle);
    idle = null;
    idleCount = 0;
  }

  private final void closeChain(DelegateStatement statement)
                     throws SQLException
  {
    while (statement != null) {
      statement.release();
      // next is read after release, so release must not clear the link.
      statement = statement.next;
    }
  }

  final void closeInUse()
              throws SQLException
  {
    DelegateStatement statement = inUse;
    while (statement != null) {
      // The loop relies on close() unlinking the head; otherwise it never ends.
      statement.close();  // close() takes the statement off the in-use list
      statement = inUse;
    }
  }
  /**
   * Called when a prepared statement should be returned to the cache. Statements
   * beyond the maximum cache size are released; without a cache the returned
   * statement is taken off the in-use list and released.
   */
  final void returnStatement(DelegateStatement stm)
                             throws SQLException
  {
    if (maxSize > 0) {  // does this statement get to be cached?
      // The in-use count drops even if stm is not found in the in-use list.
      inUseCount--;
      DelegateStatement cur,prv;
      for (cur=inUse,prv=inUse; cur != null; cur=cur.next) {
        if (cur == stm) {
          if (cur == inUse) inUse = inUse.next;
          else prv.next = cur.next;
          break;
        }
        prv = cur;
      }
      stm.next = idle;           // place on idle list
      idle = stm;
      idle.cached = true;          // indicate this statement is actively cached
      idleCount++;

      // take the excess prepared statement objects and release them
      int excess = idleCount + inUseCount - maxSize;
      if (excess > 0) {
        idleCount = idleCount - excess;
        // At least one idle statement, the one just returned, is always kept.
        if (idleCount < 1) idleCount = 1;
        // skip through the linked list until we have the last element to retain
        DelegateStatement last = idle;
        for(int i=0; i < idleCount; i++)
          last = last.next;
        if (last != null) {
          // hook up the first element to discard
          DelegateStatement xtra = last.next;
          last.next = null;       // destroy the link, so the two can be separated
          // now close the statements we don't want
          while (xtra != null)  {
            xtra.release();
            xtra = xtra.next;
          }
        }
      }
    } else {
      // Without a cache the returned statement is taken off the in-use list and released.
      inUseCount--;
      DelegateStatement cur,prv;
      for (cur=inUse,prv=inUse; cur != null; cur=cur.next) {
        if (cur == stm) {
          if (cur == inUse) inUse = inUse.next;
          else prv.next = cur.next;
          break;
        }
        prv = cur;
      }
      stm.release();
    }
  }
}
