/*
 * Expression that strips one character, a space unless a trim character is given, from the start,
 * the end or both ends of a string. bindTo requires the source and any trim character to have type
 * code 16. evaluate computes the trim character before the source and yields null when either is
 * null.
 */
package com.borland.datastore.query;

class TrimExpr extends Expr
{
    private boolean trailing;
    private boolean leading;
        /** trimChar can be null. */
    private Expr trimChar;
    private Expr source;

    void emitCode(CodeBuffer codeBuf, int ignored)
    {
        codeBuf.emit(63);
        codeBuf.emit(13);
        // Trimming both sides is the default and needs no keyword.
        if (!leading || !trailing)
        {
            if (leading)
                codeBuf.emit(64);
            else if (trailing)
                codeBuf.emit(65);
        }
        if (trimChar != null)
            trimChar.emitCode(codeBuf, 0);
        // Code 56 is left out only for the bare form: both sides and no trim character.
        if (((leading && trailing) && (trimChar==null)) == false)
            codeBuf.emit(56);

        source.emitCode(codeBuf, 0);

        codeBuf.emit(14);
    }

    void evaluate(ExecContext ctx)
    {
        String trimStr = null;
        char trimCh = ' ';

        if (trimChar != null)
        {
            trimChar.evaluate(ctx);
            if (ctx.current.isNull())
                return;
    
            trimStr = ctx.current.getString();
            // Only a one-character string is accepted as the trim character.
            if (trimStr.length() != 1)
                QueryError.badTrimCharacter(position);
            trimCh = trimStr.charAt(0);
        }

        source.evaluate(ctx);
        if (ctx.current.isNull())
            return;

        String s = ctx.current.getString();
        int start = 0;
        int end = s.length();
        // end starts at the last index, walks back, then is raised by one to be exclusive:
        // "xxabxx" trimmed of x stops at index 3, so end is 4.
        if (trailing)
        {
            end--;
            while (start <= end && s.charAt(end) == trimCh)
                end--;
            end++;
        }
        // start never passes end, so an all-trim string such as "xxx" gives start 0, end 0 and an
        // empty result; "xxabxx" gives start 2 and "ab".
        if (leading)
        {
            while (start < end && s.charAt(start) == trimCh)
                start++;
        }
        ctx.current.setString(s.substring(start, end));
    }

    TrimExpr(int position, Expr operand, Expr charToTrim, boolean trimLeading, boolean trimTrailing)
    {
        super(position);

        source = operand;
        trimChar = charToTrim;
        leading = trimLeading;
        trailing = trimTrailing;
    }

    Expr bindTo(ResolveContext ctx, int ignoredContext)
    {
        TypeInfo uRec = ctx.currentType();

        source.bindTo(ctx, 16);

        if (trimChar == null)
        {
            if ( ! ctx.checkType(16))
                QueryError.badOperand(position, 63, uRec);
        }
        else
        {
            // The trim character binds into its own type slot; popTypes drops that slot after both
            // are checked, and its flags merge into the result.
            TypeInfo teUrec = ctx.nextType();
    
            trimChar.bindTo(ctx, 16);
    
            if ( ! ctx.checkTypes(16, 16))
                QueryError.badOperands(position, 63, uRec, teUrec);
            ctx.popTypes(1);

            uRec.merge(teUrec);
        }
        uRec.setType(16);

        this.flags = uRec.flags;
        return this;
    }

    void bindColumns(ResultColumn resultColumns[])
    {
        source.bindColumns(resultColumns);
        if (trimChar != null)
            trimChar.bindColumns(resultColumns);
    }

    void setBoundAt(int level)
    {
        source.setBoundAt(level);
        if (trimChar != null)
            trimChar.setBoundAt(level);
    }

    Expr getChild(int idx)
    {
        switch (idx)
        {
        case 0:
            return this.source;
        case 1:
            return this.trimChar;
        default:    
            return null;
        }
    }
    
    int getChildCount()
    {
        // Fixed at 2; index 1 is null when no trim character was given.
        return 2;
    }
}
