/*
 * Builds query text from a stream of tokens and decides spacing from the kinds of the previous and
 * current token. appendCode emits a keyword's identifier when Keywords knows the code and a fixed
 * symbol otherwise. Identifiers, names and quoted literals go through the same spacing logic, and
 * reset empties the buffer for reuse.
 */
package com.borland.datastore.query;

class CodeBuffer {

  final void reset() {
    buf.delete(0, buf.length());
    curKind = 1; prevKind = 1;
  }

  final void appendCode(int keyword) {
    Identifier ident = Keywords.lookup(keyword);
    if (ident != null) {
      appendToken(ident, keyword);
    } else {
      appendText(symbolText(keyword), keyword);
    }
  }

  final void appendIdentifier(Identifier ident) {
    appendToken(ident, 1);
  }

  final void appendName(String name) {
    appendText(name, 8);
  }

  final void appendLiteral(String value) {
    appendText(value, 2);
  }

  public String toString() {
    return buf.toString();
  }

  private static final boolean isSymbolic(int code) {
    switch(code) {
      case 10:
      case 11:
      case 13:
      case 14:
      case 17:
      case 18:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
        return true;
      default:
        return false;
    }
  }

  private static final String symbolText(int code) {
    switch (code) {
      case 30: return "+";
      case 31: return "-";
      case 32: return "*";
      case 33: return "/";
      case 34: return "||";
      case 18: return "?";
      case 13: return "(";
      case 14: return ")";
      case 11: return ",";
      case 10: return ".";
      default:
        QueryError.unsupported();
        return null;
    }
  }

  /**
   * No space is written at the start of the buffer. After that, a space goes in when either token
   * is a keyword, after a comma (kind 11), between two tokens of kind 31, or between two
   * non-symbolic tokens. For example, a, comma, b gives "a, b" because the previous kind is 11.
   */
  private final void spaceIfNeeded() {
    if (buf.length() > 0) {
      if ((prevKeyword || curKeyword ||
           prevKind == 11 ||
           (prevKind == 31 && curKind == 31)) ||
          (!isSymbolic(prevKind) && !isSymbolic(curKind))) {
        buf.append(' ');
      }
    }
  }

  private final void appendToken(Identifier ident, int kind) {
    prevKind = curKind;
    curKind = kind;
    prevKeyword = curKeyword;
    curKeyword = ident.isNonFunctionKeyword();
    spaceIfNeeded();
    buf.append(Identifier.chars, ident.start, ident.length);
  }

  private final void appendText(String text, int kind) {
    prevKind = curKind;
    curKind = kind;
    prevKeyword = curKeyword;
    curKeyword = false;
    spaceIfNeeded();
    // Only literals (kind 2) are wrapped in single quotes; the text itself is appended unchanged.
    if (kind == 2) {
      buf.append('\'');
    }
    buf.append(text);
    if (kind == 2) {
      buf.append('\'');
    }
  }

  private boolean curKeyword;
  private boolean prevKeyword;

  private int prevKind;
  private int curKind;

  private StringBuffer buf = new StringBuffer();
}
