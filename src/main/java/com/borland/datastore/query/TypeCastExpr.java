/*
 * Writes a statement back as tokens chosen by option bits. When evaluated, it passes those options
 * and the name to tx.beginTx.
 */
package com.borland.datastore.query;

class TypeCastExpr extends ParsedStatement {

    IndexKey name;
    int options;


    void writeCode(CodeBuffer buf, int priority) {
        buf.appendToken(106);
        // Bits 0xc0 take precedence: if either is set, only token 159 and then 87 or 161, chosen
        // by bit 0x40, are written, and the lower bits are ignored.
        if ((options & 0xc0) != 0) {
            buf.appendToken(159);
            buf.appendToken((options & 0x40) != 0 ? 87 : 161);
        }
        else {
            buf.appendToken(182);
            if ((options & 0x30) != 0) {
                buf.appendToken(185);
                buf.appendToken((options & 0x20) != 0 ? 186 : 187);
            }
            if ((options & 0xf) != 0) {
                // Token 11 separates the two groups only when both are present.
                if ((options & 0x30) != 0) {
                    buf.appendToken(11);
                }
                // Only the exact values 1, 2, 4 and 8 of the low four bits write tokens; a
                // combination such as 3 writes nothing after the separator.
                switch (options & 0xf) {
                case 1:
                    buf.appendToken(185);
                    buf.appendToken(245);
                    break;
                case 2:
                    buf.appendToken(185);
                    buf.appendToken(246);
                    break;
                case 4:
                    buf.appendToken(247);
                    buf.appendToken(185);
                    break;
                case 8:
                    buf.appendToken(248);
                    break;
                }
            }
        }
    }

    void evaluate(AccessContext tx) {
        tx.beginTx(options, IndexKey.toString(name));
    }

    TypeCastExpr(final int position, final int options, final IndexKey name) {
        super(position);
        this.options = options;
        this.name = name;
    }
}
