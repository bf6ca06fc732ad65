/*
 * Represents a date literal, either a given string or the current date when the string is null.
 * prepare computes the encoded int once, parsing the string as type 13 or taking the context's
 * current date, and bind passes that int on. appendSql writes token 'G' for the current date, or
 * token '/' followed by the string.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class DateLiteral extends Expr {

  private int encodedDate;
  private String dateString;

  void appendSql(CodeBuffer b, int relOp) {
    if (dateString == null) {
      b.appendToken( 'G' );
    }
    else {
      b.appendToken( '/' );
      b.appendString(dateString);
    }
  }

  String asString() {
    return (dateString == null ? "today" : dateString);
  }

  void bind(ExecContext ld) {
    ld.current.setEncodedDate(encodedDate);
  }

  Expr prepare(ResolveContext ec, int relOp) {
    ec.resultType().initType(13, 0);

    // The string constructor sets -1 so the date is encoded here once; the int constructor
    // supplies it directly, and its null string makes the literal render as the current-date token
    // and read as "today".
    if (encodedDate < 0) {
      Variant tmp = new Variant();
      if (dateString == null) {
        tmp.setDate(ec.currentDate());
      }
      else {
        try {
          tmp.setFromString(13, dateString);
        }
        catch (IllegalArgumentException iae) {
          // The error names yyyy-mm-dd as the expected format.
          QueryError.invalidFormat(position, "yyyy-mm-dd");
        }
      }
      encodedDate = tmp.getAsInt();
    }
    return this;
  }

  DateLiteral(int position,
              String dateString) {
    super(position);
    this.dateString = dateString;
    this.encodedDate = -1;
  }

  DateLiteral(int encodedDate) {
    super(0);
    this.encodedDate = encodedDate;
  }
}
