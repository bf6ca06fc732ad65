/*
 * Holds a binary literal backed by a stream: appendSql writes the stream's bytes as an X'...' hex
 * string, bind hands the stream itself to the execution context, and prepare reports type code 12.
 */
package com.borland.datastore.query;

import java.io.IOException;
import java.io.InputStream;

class BlobLiteral extends Expr {

  private InputStream stream;

  void appendSql(CodeBuffer b, int relOp) {
    StringBuffer sb = new StringBuffer();
    sb.append('X');
    sb.append('\'');
    try {
      // The stream is rewound so every render starts at its first byte; if it cannot be reset, the
      // IOException branch appends a marker and the literal is still closed.
      stream.reset();
      int i = stream.read();
      while (i >= 0) {
        // Each byte becomes two uppercase hex digits; for example 0xAF (175) gives hi 10, which
        // becomes 'A', and lo 15, which becomes 'F'.
        int hi = (i>>4);
        int lo = i&0xf;
        sb.append( hi > 9 ? (char) (hi-10+'A') : (char)(hi+'0') );
        sb.append( lo > 9 ? (char) (lo-10+'A') : (char)(lo+'0') );
        i = stream.read();
      }

    }
    catch (IOException ex) {
      sb.append("<IOException>");
    }
    sb.append('\'');
    String s = sb.toString();
    b.append(s);
  }

  String asString() {
    // The null return is reached only if the error call returns normally.
    QueryError.blobNotConvertible(position);
    return null;
  }

  void bind(ExecContext ld) {
    ld.current.setInputStream(stream);
  }

  Expr prepare(ResolveContext ec, int relOp) {
    ec.resultType().initType(12, 0);
    return this;
  }

  BlobLiteral(int position,
              InputStream stream) {
    super(position);
    this.stream = stream;
  }
}
