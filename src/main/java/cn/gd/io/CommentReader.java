package cn.gd.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A Commented-based Reader.  This class is used
 * to filter comments out of an input stream and keep only
 * the non-comment lines.
 *
 */
public class CommentReader extends BufferedReader {
    public static final String cvsid = "$Id: CommentReader.java,v 1.2 2001/12/19 06:45:13 devel Exp $";

    char commentChar = '#';

    public CommentReader(Reader in) {
        super(in);
    }

    public void setCommentChar(char ch) {
        commentChar = ch;
    }

    /**
     * Skips blank lines and lines whose first non-blank character is commentChar. Returns null at
     * end of stream. A comment after text on the same line is kept.
     */
    public String readLine() throws IOException {
        String lineStr = null;
        while ((lineStr = super.readLine()) != null &&
               (lineStr.trim().length() == 0 || lineStr.trim().charAt(0) == commentChar));

        return lineStr;
    }
}
