/*
 * Builds and throws SQL parse and semantic errors that carry a numeric error code and the
 * character offset in the statement where the problem was found. Each failNNNN helper gets its
 * message text from the shared Res bundle by index and throws a new QueryError, so it never
 * returns normally. Helpers that take a position put a "[line L, col C] " prefix, computed through
 * Lexer, in front of the message; those without one store position 0. Small helpers turn token
 * positions, identifiers and Variant type codes into readable message arguments. rethrow and
 * fail3055 wrap other exceptions, keep them in an ExceptionChain and reuse a DataSetException's
 * own code.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ExceptionChain;

/**
 * Subclass of com.borland.dx.dataset.DataSetException which holds the position
 * of the parse error in an SQL statement.
 */
public class QueryError
        extends DataSetException
{

    /**
     * Converts the stored character offset to a column number through Lexer on every call; no
     * column is stored separately.
     */
    public final int getColumnNumber()
    {
        return (Lexer.columnOf(position));
    }

    /**
     * Same derivation as the column: the line is looked up from the stored offset each time.
     */
    public final int getLineNumber()
    {
        return (Lexer.lineOf(position));
    }

    /**
     * Constructor
     *
     * @param s String
     * @param errCode int
     * @param position Index in sql statement of error
     */
    public QueryError(String s, int errCode, int position)
    {
        // The message passed here already includes any location prefix; the code and offset are
        // kept in fields so they can be read without parsing the text.
        super(s);
        // errorCode is not declared in this class, so this sets the inherited DataSetException
        // field.
        this.errorCode = errCode;
        this.position = position;
    }

    // position of the error in the sql statement
    private int position;

    /**
     * Maps a Variant type code to its name for messages, such as the two operand types in a type
     * mismatch.
     */
    static private String findVariantType(int type)
    {
        return (Variant.typeName(type));
    }

    /**
     * Returns the token text at pos, and when nextPos is nonzero appends a space and the token at
     * nextPos, so a two-token construct can be named; passing 0 as nextPos yields a single token.
     * Because 0 is the "no second token" value, position 0 can never be shown as the second token.
     */
    static private String position2String(int pos, int nextPos)
    {
        String s = Lexer.tokenText(pos);
        if (nextPos != 0)
        {
            s += (" " + Lexer.tokenText(nextPos));
        }
        return (s);
    }

    /**
     * Returns the raw character offset from which the line and column getters are derived.
     */
    int getPosition()
    {
        return (position);
    }

    /**
     * Picks the wording for the item at pos: bundle entry 18 when Lexer finds an Identifier there
     * that reports being a function, entry 74 otherwise, including when no Identifier is found and
     * the lookup gives null.
     */
    static private String getIdentifierType(int pos)
    {
        Identifier i = Lexer.identifierAt(pos);
        if (i != null && i.isFunction())
        {
            return (Res.bundle.getString(18));
        }
        else
        {
            return (Res.bundle.getString(74));
        }
    }

    static private String getPrefix(int pos)
    {
        if (pos == 0)
        {
            return ("");
        }
        int lineNumber = Lexer.lineOf(pos);
        int columnNumber = Lexer.columnOf(pos);
        StringBuffer sb = new StringBuffer("[line ");
        sb.append(Integer.toString(lineNumber));
        sb.append(", col ");
        sb.append(Integer.toString(columnNumber));
        sb.append("] ");

        String prefix = sb.toString();

        return (prefix);

    }

    /**
     * Concatenates the parts of a column/table name enclosed in double quotes
     * @param identTable The name of the table the identColumn belongs to.  Only added if not null.
     * @param identColumn The name of the column to add to the qualified column reference
     * @return The concatenated table.column name
     */
    static private String quote(Identifier identTable, Identifier identColumn)
    {
        // identColumn must be non-null because its length is read at once; identTable may be null.
        // The capacity counts 2 quote characters around the column and, with a table, 3 more for
        // two quotes and the dot: a one-character table and column give 2 + 1 + 3 + 1 = 7, the
        // length of "T"."C".
        Identifier row = identColumn;
        int nameLen = 2 + row.length;
        if (identTable != null)
        {
            nameLen += 3 + identTable.length;
        }
        StringBuffer sb = new StringBuffer(nameLen);

        // The qualifier goes first, followed by a dot, so the result reads table.column with each
        // part in double quotes; without a table only the quoted column remains.
        if (identTable != null)
        {
            sb.append('"');
            identTable.appendTo(sb);
            sb.append('"');
            sb.append('.');
        }
        sb.append('"');
        row.appendTo(sb);
        sb.append('"');

        return sb.toString();
    }

    /**
     * Like every failNNNN helper, this is declared void but always ends by throwing, so a caller
     * can use it as a statement and control does not continue past it.
     */
    static void fail3092(int p, Object svalue)
    {
        // The location prefix is concatenated before the formatted text, so the position always
        // leads the message.
        String msg = (getPrefix(p) + Res.bundle.format(73, svalue));
        throw (new QueryError(msg, 3092, p));
    }

    /**
     * The two counts fill the message in the order given, object count before bind count.
     */
    static void fail3111(int p, Object object_count, Object bind_count)
    {
        String msg = (getPrefix(p) + Res.bundle.format(12,
                        object_count,
                        bind_count));
        throw (new QueryError(msg, 3111, p));
    }

    /**
     * table_count and object_count fill the message's first and second arguments in that order.
     */
    static void fail3110(int p, Object table_count, Object object_count)
    {
        String msg = (getPrefix(p) + Res.bundle.format(0,
                        table_count,
                        object_count));
        throw (new QueryError(msg, 3110, p));
    }

    /**
     * Takes no position: the message has no prefix and the error stores position 0, the value
     * getPrefix treats as no location.
     */
    static void fail3091(Object svalue)
    {
        String msg = Res.bundle.format(65, svalue);
        throw (new QueryError(msg, 3091, 0));
    }

    /**
     * The plain form used by most helpers here: a fixed bundle string with no arguments after the
     * prefix, and the method's number as the error code.
     */
    static void fail3089(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(49));
        throw (new QueryError(msg, 3089, p));
    }

    static void fail3079(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(34));
        throw (new QueryError(msg, 3079, p));
    }

    static void fail3087(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(85));
        throw (new QueryError(msg, 3087, p));
    }

    static void fail3030(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(27));
        throw (new QueryError(msg, 3030, p));
    }

    static void fail3081(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(30));
        throw (new QueryError(msg, 3081, p));
    }

    static void fail3107(int p, Object svalue)
    {
        String msg = (getPrefix(p) + Res.bundle.format(16, svalue));
        throw (new QueryError(msg, 3107, p));
    }

    static void fail3063(int p, Object svalue)
    {
        String msg = (getPrefix(p) + Res.bundle.format(63, svalue));
        throw (new QueryError(msg, 3063, p));
    }

    static void fail3064(int p, Object svalue)
    {
        String msg = (getPrefix(p) + Res.bundle.format(36, svalue));
        throw (new QueryError(msg, 3064, p));
    }

    static void fail3042(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(32));
        throw (new QueryError(msg, 3042, p));
    }

    static void fail3094(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(55));
        throw (new QueryError(msg, 3094, p));
    }

    static void fail3068(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(47));
        throw (new QueryError(msg, 3068, p));
    }

    /**
     * s is a position whose Identifier decides the function or non-function wording; t1 and t2 are
     * Variant type codes shown by name.
     */
    static void fail3039(int p, int s, int t1, int t2)
    {
        String msg = (getPrefix(p) + Res.bundle.format(76,
                        getIdentifierType(s),
                        findVariantType(t1),
                        findVariantType(t2)));
        throw (new QueryError(msg, 3039, p));
    }

    static void fail3069(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(24));
        throw (new QueryError(msg, 3069, p));
    }

    /**
     * The message gets the single token at pos (nextPos 0), n as a decimal string and the names of
     * types t1 and t2, in that order, passed as an Object array.
     */
    static void fail3038(int p, int pos, int n, int t1, int t2)
    {
        String msg = (getPrefix(p) + Res.bundle.format(59, new Object[]
                        {
                        position2String(pos, 0),
                        Integer.toString(n),
                        findVariantType(t1),
                        findVariantType(t2)}));
        throw (new QueryError(msg, 3038, p));
    }

    /**
     * s is a token position, not text: only the token found at s is shown, while p locates the
     * error.
     */
    static void fail3024(int p, int s)
    {
        String msg = (getPrefix(p) + Res.bundle.format(86,
                        position2String(s, 0)));
        throw (new QueryError(msg, 3024, p));
    }

    static void fail3104(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(58));
        throw (new QueryError(msg, 3104, p));
    }

    static void fail3020(int p, Object svalue)
    {
        String msg = (getPrefix(p) + Res.bundle.format(11, svalue));
        throw (new QueryError(msg, 3020, p));
    }

    static void fail3019(int p, Object svalue)
    {
        String msg = (getPrefix(p) + Res.bundle.format(64, svalue));
        throw (new QueryError(msg, 3019, p));
    }

    static void fail3004(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(93));
        throw (new QueryError(msg, 3004, p));
    }

    /**
     * Arguments are passed to quote as (tname, cname), so tname is quoted as the qualifier and
     * cname as the last part.
     */
    static void fail3106(int p, Identifier tname, Identifier cname)
    {
        String msg = (getPrefix(p) + Res.bundle.format(51,
                        quote(tname, cname)));
        throw (new QueryError(msg, 3106, p));
    }

    static void fail3088(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(17));
        throw (new QueryError(msg, 3088, p));
    }

    /**
     * Same argument order as fail3106, so tname qualifies cname in the quoted name; only the
     * message entry and code differ.
     */
    static void fail3105(int p, Identifier tname, Identifier cname)
    {
        String msg = (getPrefix(p) + Res.bundle.format(56,
                        quote(tname, cname)));
        throw (new QueryError(msg, 3105, p));
    }

    /**
     * Shows the token at type followed by token 93 (BY), so a type of 92 or 102 reads GROUP BY or
     * ORDER BY.
     */
    static void fail3010(int p, int n, int type)
    {
        // n is shown as a decimal string ahead of the two-token clause text.
        String msg = (getPrefix(p) + Res.bundle.format(19,
                        Integer.toString(n),
                        position2String(type, 93)));
        throw (new QueryError(msg, 3010, p));
    }

    /**
     * No position: message only, stored with position 0.
     */
    static void fail3077()
    {
        String msg = Res.bundle.getString(92);
        throw (new QueryError(msg, 3077, 0));
    }

    static void fail3070(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(39));
        throw (new QueryError(msg, 3070, p));
    }

    static void fail3071(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(61));
        throw (new QueryError(msg, 3071, p));
    }

    static void fail3026(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(54));
        throw (new QueryError(msg, 3026, p));
    }

    /**
     * The error code comes from the cause when it is a DataSetException, so the thrown QueryError
     * keeps the underlying failure's code; any other exception type leaves 3055. The cause is
     * appended to a new ExceptionChain so it stays reachable from the thrown error.
     */
    static void fail3055(int p, Identifier onColumn, Identifier tableName, Exception e)
    {
        int errCode = 3055;
        if (e instanceof DataSetException)
        {
            errCode = ((DataSetException)e).getErrorCode();
        }
        // tableName is passed as the qualifier and onColumn as the last part of the quoted name.
        String msg = (getPrefix(p) + Res.bundle.format(43,
                new Object[] {quote(tableName, onColumn)}));
        QueryError error = new QueryError(msg, errCode, p);
        error.exceptionChain = new ExceptionChain();
        error.exceptionChain.append(e);
        throw error;
    }

    static void fail3018(int p, Identifier tname, Identifier cname)
    {
        String msg = (getPrefix(p) + Res.bundle.format(13,
                        quote(tname, cname)));
        throw (new QueryError(msg, 3018, p));
    }

    static void fail3051(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(77));
        throw (new QueryError(msg, 3051, p));
    }

    static void fail3048(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(81));
        throw (new QueryError(msg, 3048, p));
    }

    static void fail3054(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(94));
        throw (new QueryError(msg, 3054, p));
    }

    static void fail3049(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(20));
        throw (new QueryError(msg, 3049, p));
    }

    /**
     * Only the identifier kind at s is shown; the token at s itself is not.
     */
    static void fail3072(int p, int s)
    {
        String msg = (getPrefix(p) + Res.bundle.format(69,
                getIdentifierType(s)));
        throw (new QueryError(msg, 3072, p));
    }

    static void fail3002(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(33));
        throw (new QueryError(msg, 3002, p));
    }

    static void fail3045(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(38));
        throw (new QueryError(msg, 3045, p));
    }

    static void fail3052(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(22));
        throw (new QueryError(msg, 3052, p));
    }

    /**
     * quote receives (i2, i1), so i2 is the qualifier and i1 the last part; s is inserted ahead of
     * that name.
     */
    static void fail3050(int p, Object s, Identifier i1, Identifier i2)
    {
        String msg = (getPrefix(p) + Res.bundle.format(6,
                s, quote(i2, i1)));
        QueryError error = new QueryError(msg, 3050, p);
        throw error;
    }

    static void fail3098(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(9));
        throw (new QueryError(msg, 3098, p));
    }

    static void fail3056(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(41));
        throw (new QueryError(msg, 3056, p));
    }

    static void fail3015(int p, int type1, int type2)
    {
        String msg = (getPrefix(p) + Res.bundle.format(42,
                        findVariantType(type1),
                        findVariantType(type2)));
        throw (new QueryError(msg, 3015, p));
    }

    static void fail3099(int p, Object svalue)
    {
        String msg = (getPrefix(p) + Res.bundle.format(97, svalue));
        throw (new QueryError(msg, 3099, p));
    }

    /**
     * As in fail3050, i2 qualifies i1 in the quoted name.
     */
    static void fail3040(int p, Object svalue, Identifier i1, Identifier i2)
    {
        String msg = (getPrefix(p) + Res.bundle.format(48,
                svalue, quote(i2, i1)));
        throw (new QueryError(msg, 3040, p));
    }

    static void fail3036(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(37));
        throw (new QueryError(msg, 3036, p));
    }

    static void fail3035(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(28));
        throw (new QueryError(msg, 3035, p));
    }

    static void fail3073(int p, Object svalue)
    {
        String msg = (getPrefix(p) + Res.bundle.format(31, svalue));
        throw (new QueryError(msg, 3073, p));
    }

    /**
     * Two overloads share code 3046 with different messages: this one names the table and a quoted
     * subtable.column, the other only the table.
     */
    static void fail3046(int p, Identifier table, Identifier column,
                         Identifier subtable)
    {
        String msg = (getPrefix(p) + Res.bundle.format(66,
                table, quote(subtable, column)));
        throw (new QueryError(msg, 3046, p));
    }

    static void fail3046(int p, Object table)
    {
        String msg = (getPrefix(p) + Res.bundle.format(29, table));
        throw (new QueryError(msg, 3046, p));
    }

    static void fail3021(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(23));
        throw (new QueryError(msg, 3021, p));
    }

    static void fail3017(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(84));
        throw (new QueryError(msg, 3017, p));
    }

    /**
     * n and i are passed as decimal strings, n first.
     */
    static void fail3067(int p, int n, int i)
    {
        String msg = (getPrefix(p) + Res.bundle.format(35,
                String.valueOf(n), String.valueOf(i)));
        throw (new QueryError(msg, 3067, p));
    }

    /**
     * i is a token position whose text fills the message, while p locates the error.
     */
    static void fail3066(int p, int i)
    {
        String msg = (getPrefix(p) + Res.bundle.format(52,
                Lexer.tokenText(i)));
        throw (new QueryError(msg, 3066, p));
    }

    static void fail3065(int p, int i)
    {
        String msg = (getPrefix(p) + Res.bundle.format(1,
                Lexer.tokenText(i)));
        throw (new QueryError(msg, 3065, p));
    }

    static void fail3014(int p, Object cname1, Object tname1)
    {
        String msg = (getPrefix(p) + Res.bundle.format(89,
                        cname1, tname1));
        throw (new QueryError(msg, 3014, p));
    }

    static void fail3078(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(44));
        throw (new QueryError(msg, 3078, p));
    }

    static void fail3025(int p, Object table, Object similar)
    {
        String msg = (getPrefix(p) + Res.bundle.format(96,
                        table, similar));
        throw (new QueryError(msg, 3025, p));
    }

    static void fail3043(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(95));
        throw (new QueryError(msg, 3043, p));
    }

    static void fail3101(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(90));
        throw (new QueryError(msg, 3101, p));
    }

    static void fail3086(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(98));
        throw (new QueryError(msg, 3086, p));
    }

    static void fail3102(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(4));
        throw (new QueryError(msg, 3102, p));
    }

    static void fail3100(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(26));
        throw (new QueryError(msg, 3100, p));
    }

    /**
     * message is inserted as the format argument, so text produced elsewhere appears inside bundle
     * entry 21 after the location prefix.
     */
    static void fail3060(int p, String message)
    {
        String msg = (getPrefix(p) + Res.bundle.format(21, message));
        throw (new QueryError(msg, 3060, p));
    }

    static void fail3061(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(14));
        throw (new QueryError(msg, 3061, p));
    }

    static void fail3062(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(87));
        throw (new QueryError(msg, 3062, p));
    }

    static void fail3085(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(3));
        throw (new QueryError(msg, 3085, p));
    }

    static void fail3037(int p, Object v)
    {
        String msg = (getPrefix(p) + Res.bundle.format(70, v));
        throw (new QueryError(msg, 3037, p));
    }

    /**
     * No position: message only, stored with position 0.
     */
    static void fail3041()
    {
        String msg = Res.bundle.getString(68);
        throw (new QueryError(msg, 3041, 0));
    }

    /**
     * Always throws. An existing QueryError is rethrown unchanged, keeping its own message, code
     * and position and ignoring p, so its prefix is not added twice. Any other Throwable is
     * wrapped: a DataSetException keeps its code, anything else gets 3114, and its message gets
     * the location prefix.
     */
    static void rethrow(int p, Throwable thr)
    {
        if (thr instanceof QueryError)
        {
            throw (QueryError)thr;
        }
        int errCode = 3114;
        if (thr instanceof DataSetException)
        {
            DataSetException dse = (DataSetException)thr;
            errCode = dse.getErrorCode();
        }

        // The wrapped Throwable's message is appended as it is; the Throwable itself goes into the
        // new error's exception chain.
        String msg = (getPrefix(p) + thr.getMessage());
        {
            QueryError error = new QueryError(msg, errCode, p);
            error.exceptionChain = new ExceptionChain();
            error.exceptionChain.append(thr);
            throw error;
        }
    }

    /**
     * The quoted table.column name comes first, then the token text at columnPos.
     */
    static void fail3053(int p, Identifier table, Identifier column,
                         int columnPos)
    {
        String msg = (getPrefix(p) + Res.bundle.format(72,
                quote(table, column),
                position2String(columnPos, 0)));
        throw (new QueryError(msg, 3053, p));
    }

    static void fail3097(int p, Identifier table, Identifier column,
                         int columnPos)
    {
        String msg = (getPrefix(p) + Res.bundle.format(57,
                quote(table, column),
                position2String(columnPos, 0)));
        throw (new QueryError(msg, 3097, p));
    }

    /**
     * expr is a second token position, shown after the column token.
     */
    static void fail3112(int p, Identifier table, Identifier column,
                         int columnPos, int expr)
    {
        String msg = (getPrefix(p) + Res.bundle.format(46,
                quote(table, column),
                position2String(columnPos, 0),
                position2String(expr, 0)));
        throw (new QueryError(msg, 3112, p));
    }

    /**
     * No position: message only, stored with position 0.
     */
    static void fail3023()
    {
        String msg = Res.bundle.getString(88);
        throw (new QueryError(msg, 3023, 0));
    }

    static void fail3027(int p, Object v)
    {
        String msg = (getPrefix(p) + Res.bundle.format(25, v));
        throw (new QueryError(msg, 3027, p));
    }

    /**
     * The fail3039 overloads share one code but choose different messages by their argument lists.
     * Here the token at ncol is joined with the token at rowpos when rowpos is nonzero, and the
     * type names go to the message column type first, then element type, the reverse of the
     * parameter order.
     */
    static void fail3039(int pos, int ncol, int rowpos,
                         int elemtype, int coltype)
    {
        String msg = (getPrefix(pos) + Res.bundle.format(80,
                new Object[] {getIdentifierType(ncol),
                position2String(ncol, rowpos),
                findVariantType(coltype),
                findVariantType(elemtype)}));
        throw (new QueryError(msg, 3039, pos));
    }

    /**
     * colname, q1 and q2 pass through as objects after the identifier kind and the token at ncol.
     */
    static void fail3039(int pos, int ncol, Object colname,
                         Object q1, Object q2)
    {
        String msg = (getPrefix(pos) + Res.bundle.format(79,
                new Object[] {getIdentifierType(ncol),
                position2String(ncol, 0), colname, q1, q2}));
        throw (new QueryError(msg, 3039, pos));
    }

    static void fail3039(int pos, int ncol, Object q1, Object q2)
    {
        String msg = (getPrefix(pos) + Res.bundle.format(71,
                new Object[] {getIdentifierType(ncol),
                position2String(ncol, 0), q1, q2}));
        throw (new QueryError(msg, 3039, pos));
    }

    /**
     * This overload and the one taking rowpos use the same bundle entry 62; they differ only in
     * whether a second token is joined to the one at ncol.
     */
    static void fail3039(int pos, int ncol, Object colname)
    {
        String msg = (getPrefix(pos) + Res.bundle.format(62,
                getIdentifierType(ncol),
                position2String(ncol, 0), colname));
        throw (new QueryError(msg, 3039, pos));
    }

    static void fail3039(int pos, int ncol, int rowpos, Object colname)
    {
        String msg = (getPrefix(pos) + Res.bundle.format(62,
                getIdentifierType(ncol),
                position2String(ncol, rowpos),
                colname));
        throw (new QueryError(msg, 3039, pos));
    }

    static void fail3028(int p)
    {
        String msg = (getPrefix(p) + Res.bundle.getString(15));
        throw (new QueryError(msg, 3028, p));
    }

}
