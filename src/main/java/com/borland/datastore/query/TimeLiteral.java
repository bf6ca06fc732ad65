/*
 * A time-of-day literal in a query. bind turns the text, or the current time when the text is
 * null, into an encoded int once. evaluate copies that int into the current value. generateSql
 * writes one code for the current time, or another code followed by the text.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class TimeLiteral extends Expr {
    // Negative until the literal has been resolved by bind.
    private int encodedTime;
    // Null stands for the current time.
    private String timeText;

    void generateSql(CodeBuffer buffer, int flags) {
        if (this.timeText == null) {
            buffer.writeCode(72);
        } else {
            buffer.writeCode(48);
            buffer.writeString(this.timeText);
        }

    }

    String getTimeText() {
        return this.timeText == null ? "now" : this.timeText;
    }

    void evaluate(ExecContext context) {
        context.current.setEncodedTime(this.encodedTime);
    }

    Expr bind(ResolveContext context, int expectedType) {
        ColumnType type = context.typeSlot();
        type.setType(14, 0);
        // Resolving only while the value is negative fixes "now" at the first bind, and later
        // binds reuse it.
        if (this.encodedTime < 0) {
            Variant value = new Variant();
            if (this.timeText == null) {
                value.setTime(context.now());
            } else {
                try {
                    value.setFromString(14, this.timeText);
                } catch (IllegalArgumentException e) {
                    // Text that cannot be parsed as type 14 is reported at the literal's position,
                    // with the expected pattern.
                    QueryError.invalidFormat(position, "hh:mm:ss");
                }
            }

            this.encodedTime = value.getAsInt();
        }

        return this;
    }

    TimeLiteral(int position, String timeText) {
        super(position);
        this.timeText = timeText;
        this.encodedTime = -1;
    }

    /**
     * Already encoded, so bind skips parsing. timeText stays null, so generateSql and getTimeText
     * treat this literal as the current time.
     */
    TimeLiteral(int encodedTime) {
        super(0);
        this.encodedTime = encodedTime;
    }
}
