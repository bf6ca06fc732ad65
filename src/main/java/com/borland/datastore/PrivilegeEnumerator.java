package com.borland.datastore;

import com.borland.dx.dataset.DataRow;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class is an enumerator for the privileges table. The table is opened
 * lazily through the DataStoreConnection passed to the constructor.
 * <p/>
 * Clients should call {@link #clearState()} to clean up.
 * <p/>
 * After seek has been called, the client may use hasMoreElements and nextElement
 * to iterate through the set of matching privileges.
 */
class PrivilegeEnumerator extends SystemTableReader implements Enumeration {

   private static final String NO_VALUE = "NO";
   private static final String YES_VALUE = "YES";

   private DataRow cursorRow;
   private String[] elementValues;
   private DataStoreConnection connection;
   /**
    * Tri-state cursor: TRUE means the table sits on an unreturned match, FALSE means the current
    * row was already returned and the next must be located, null means no more matches.
    */
   private Boolean lookahead;
   

   /**
    * Clears <i>all</i> the state! Closes the set and drops the row.
    * This privilege enumerator may then be used again with
    * seekPrivilege and seekObjectPrivileges.
    */
   void clearState() {
      closeTable();
      this.cursorRow = null;
      this.elementValues = null;
   }   
   
   Enumeration seekPrivilege( String path, long objectId, String columnName ) {
       // has this set already been initialized?
       if( this.table == null )
          openTable(connection);
       // create the cursor row?
       if( cursorRow == null ) {
           cursorRow = new DataRow( this.table, new String[]{"OBJECT_ID", "COLUMN_NAME" });
           // Reused for every element, so a caller holding an earlier result sees it overwritten
           // by the next call to nextElement.
           elementValues = new String[4];
       }
       // find the first matching privilege
       lookahead = null;
       // A negative objectId leaves lookahead null, so the enumeration is empty.
       if( objectId >= 0 ) {
    	  boolean success;
          cursorRow.setLong( "OBJECT_ID", objectId );
          cursorRow.setString( "COLUMN_NAME", columnName );          
          success = this.table.locate( cursorRow, 32 );
          if( success )
        	 success = skipInvalidRows();
          lookahead = success ? Boolean.TRUE : null;
       }
       return this;
   }

   Enumeration seekObjectPrivileges( String path, long objectId ) {
      return seekPrivilege( path, objectId, null );
   }
   
   PrivilegeEnumerator(DataStoreConnection connection) {
      this.connection = connection;
   }

   private final boolean skipInvalidRows() {
	  int grantor = this.table.getInt("GRANTOR");
	  long objectId = this.table.getLong("OBJECT_ID");
	  // Rows with GRANTOR -1 or OBJECT_ID -1 or -2 are never returned; each one is passed over by
	  // locating the next match.
	  while( grantor == -1 || objectId == -2 || objectId == -1 ) {
		  if( !this.table.locate(cursorRow, 2))
			 return false;
		  else {
			  grantor = this.table.getInt("GRANTOR");
			  objectId = this.table.getLong("OBJECT_ID");
		  }
	  }
	  return true;
   }
   
   public Object nextElement() {
      // Lets nextElement be called without a prior hasMoreElements; the call moves to the next
      // matching row.
      if( lookahead == Boolean.FALSE )
         hasMoreElements();
      if( lookahead == null )
         throw new NoSuchElementException();
      // Returns GRANTOR, GRANTEE, PRIVILEGE name and GRANTABLE as "YES" or "NO", in that order.
      elementValues[0] = getUserName(this.table.getInt("GRANTOR"));
      elementValues[1] = getUserName(this.table.getInt("GRANTEE"));
      elementValues[2] = getPrivilegeName(this.table.getInt("PRIVILEGE"));
      elementValues[3] = this.table.getBoolean("GRANTABLE") ? YES_VALUE : NO_VALUE;
      lookahead = Boolean.FALSE;
      return elementValues;
   }
   
   public boolean hasMoreElements() {
      if( lookahead == Boolean.FALSE ) {
         lookahead = null;
         // The locate runs only when the previous element was consumed, so repeated
         // hasMoreElements calls do not skip rows.
         if( this.table.locate( cursorRow, 2 )  && skipInvalidRows()) 
               lookahead = Boolean.TRUE;
      }
      return lookahead == Boolean.TRUE;
   }
}
