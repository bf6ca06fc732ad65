package com.borland.datastore.query;

class DropSchemaStatement extends ParsedStatement {

    Boolean cascade;
    Identifier schemaName;

    void writeCode(CodeBuffer buf, int precedence) {
        buf.append(88);
        buf.append(175);
        buf.append(schemaName);
    }

    void evaluate(ExecContext engine) {
        // The transaction is marked as started before the drop; cascade may be null.
        engine.markTxStarted();
        ((QueryState)engine).sqlHelp.dropSchema(schemaName.toString(), cascade);
    }

    Expr bindTo(ResolveContext ctx, int depth) {
        // The default schema locks everything,
        // any other schema is checked for its owner

        if (schemaName.offset == Identifier.DEFAULT_SCHEMA_NAME.offset)
            lockAll(ctx);
        else lockIfNotOwner(ctx, schemaName);

        return this;
    }

    DropSchemaStatement(int position, Identifier schemaName, Boolean cascade) {
        super(position);
        this.schemaName = schemaName;
        this.cascade = cascade;
    }
}
