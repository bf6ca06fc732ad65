/*
 * Static diagnostic helpers that step through a cursor's rows and through several singly linked
 * lists by following their next fields. Each check method returns true whatever it walks.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;

/**
 * Diagnostic helper methods.
 */
public class DiagHelper {

  private static void writeHeader(String method, Cursor c) {
  }

  public static void dumpCursorContent(Cursor c) {
    writeHeader("Contents of: ", c);
    Column[] cols = c.getColumns();    
    // If first() returns false the cursor has no rows and the loop body never runs; otherwise rows
    // are visited until next() reports the end.
    if (c.first()) do {
      for (int i=0; i < cols.length; i++) {
      }
    } while (c.next());
    // Returns the cursor to its first row, so callers find it at the start after the scan.
    c.first();
  }


  static boolean checkScopeChain(CursorScope sInner, CursorScope sOuter) {
    if (sOuter != null) {
      CursorScope leftOverStack = sInner;
      
      while (leftOverStack != null) {
        leftOverStack = leftOverStack.next;
      }
        
    }
    return true;
  }

   
  static boolean checkChildLinks(ChildLink link, ChildLink[] expectedLinks) {
    if (expectedLinks != null) {
      ChildLink h = link;
      for (int i=0; i < expectedLinks.length; i++) {
        ChildLink expect = expectedLinks[i];
        while (link != null) {
          link = link.next;
        }
      }
    }
    return true;

  }
  
  /**
   * Walks the whole act chain once for every entry in the ref chain.
   */
  static boolean checkIndexSpecs(IndexSpec act, IndexSpec ref) {
    while (ref != null) {
      IndexSpec orgAct = act;
      
      while (orgAct != null) {
        orgAct = orgAct.next;
      }
      ref = ref.next;
    }        
    return true;
  }


  static boolean checkRefLists(RefList act, RefList correct) {
    if (correct != null) {
      while (act != null) {
        act = act.next;
      }
    }
    return true;
  }


  static boolean checkExprLists(ExprList act, ExprList correct) {
    if (correct != null) {
      while (act != null) {
        act = act.next;
      }
    }
    return true;
  }
      
}
