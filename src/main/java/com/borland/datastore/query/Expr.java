/*
 * Defines the base of the query node tree, with binding helpers, literal factories and visitor
 * dispatch shared by every node kind. Kind-specific accessors default to null and grammar queries
 * to false, so callers test a node's role by a non-null result; methods a node kind must supply
 * raise an internal error if the base version is reached. Binding goes through bindTo with a
 * ResolveContext whose stack of ColumnType states records each bound child's type. resolveRange
 * reconciles those states, while convertRange, finishBind and bindComparison fold casts and
 * comparisons into literals built by fromVariant. The flags field drives both folding and visitor
 * dispatch.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * Root abstract class for the hierarchy of Objects
 * used to build and store parts of a query statement.
 */
public abstract class Expr extends Ast {

    /**
     * Shared constant results at position 0; bindComparison returns these same instances whenever
     * a comparison folds to a fixed outcome.
     */
    static final Expr TRUE_EXPR = new BooleanLiteral(0, true);
    static final Expr FALSE_EXPR = new BooleanLiteral(0, false);

    /**
     * Default-value text that fromColumnDefault turns into a current date, time or timestamp node
     * instead of a literal, but only for type codes 13, 14 and 15.
     */
    static final String NOW_KEYWORD = "now";
    static final String TODAY_KEYWORD = "today";
    /**
     * Read by accept to choose left, right or plain visiting; convertRange folds a cast into a
     * literal only while this is zero.
     */
    int flags;
    /**
     * Position passed on to nodes built from this one, such as casts, and used when reporting
     * errors.
     */
    int position;

    Expr(int position) {
        this.position = position;
    }

    //========== Get special contained or related nodes. ==========//
    LogicalExpr getRowSource() {
        return null;
    }

    ParamExpr getValueHolder() {
        return null;
    }

    ColumnExpr getColumnSet() {
        return null;
    }

    ExprDescriptor getColumnRef() {
        return null;
    }

    ComparisonExpr getCursorNode() {
        return null;
    }

    ComparisonExpr getSourceNode() {
        return null;
    }

    JoinFilter getJoinSpec() {
        return null;
    }

    CastExpr getCastExpr() {
        return null;
    }

    OrderByKey getGroupSpec() {
        return null;
    }

    OrderSpec getOrderSpec() {
        return null;
    }

    UnionNode getUnionNode() {
        return null;
    }

    ExprBinding getFilterNode() {
        return null;
    }

    ColumnSpec getDistinctNode() {
        return null;
    }

    SortNode getSortNode() {
        return null;
    }

    StatementInfo getStatementInfo() {
        return null;
    }

    ParsedStatement getStatement() {
        return null;
    }

    BooleanLiteral getConstant() {
        return null;
    }

    DataTypeExpr getRangeNode() {
        return null;
    }

    JoinNode getAggregate() {
        return null;
    }

    ColumnBinding getTupleDesc() {
        return null;
    }

    TableDescriptor getLiteral() {
        return null;
    }

    QueryNode getPlan() {
        return null;
    }

    AlterSpec getAlterSpec() {
        return null;
    }

    ResultSetExpr getTableRef() {
        return null;
    }

    ResultExpr getSelectList() {
        return null;
    }

    StoredProcCall getUpdateNode() {
        return null;
    }

    //========== Query about ability in grammar. ==========//
    boolean isBoolean() {
        return false;
    }

    boolean isParameter() {
        return false;
    }

    boolean isOuterRef() {
        return false;
    }

    boolean isNullable() {
        return false;
    }

    //========== Interact with set ==========//
    int getChildCount() {
        return 0;
    }

    Expr getChild(int index) {
        return null;
    }

    //========== Prepare an expr for parameter binding. ==========//
    Expr bind(ExecContext store, ExprDescriptor descriptor) {
        QueryError.internalError();
        return null;
    }

    /**
     * Keyword text becomes a current date, time or timestamp node only for column types 13, 14 and
     * 15; any other text is written into the shared store.current variant and converted to the
     * column's type and size, e.g. text 12 for a numeric column becomes a numeric literal. If
     * conversion throws, the exception is dropped and a null literal results, the same as when no
     * default exists at all.
     */
    static final Expr fromColumnDefault(ExecContext store, ResultColumn col) {
        ExprBuilder plan = store.plan;
        String defaultValue = col.column.getDefault();
        Variant defaultVariant = col.column.getDefaultValue();
        int type = col.typeInfo.type;
        if (defaultValue != null) {
            // "now" and "today" become the current date, time or timestamp
            if ((defaultValue.equals(NOW_KEYWORD) ||
                 defaultValue.equals(TODAY_KEYWORD)) && (type == 14 || type == 15 ||
                                                         type == 13)) {
                switch (type) {
                case 13:
                    return plan.currentDate(0, (String) null);
                case 14:
                    return plan.currentTime(0, (String) null);
                case 15:
                    return plan.currentTimestamp(0, (String) null);
                default:
                }
            }
            try {
                // store.current is overwritten here, so its earlier content does not survive this
                // call.
                Variant var = store.current;
                var.setString(defaultValue);
                TypeConverter.convert(var, type, col.typeInfo.size, 0);
                return fromVariant(plan, var);
            } catch (Exception e) {
            }
        } else if (defaultVariant != null) {
            return fromVariant(plan, defaultVariant);
        }
        return plan.nullLiteral(0);
    }

    /**
     * Factory method for literal expression objects based
     * on the type of a Variant.
     */
    static final Expr fromVariant(ExprBuilder plan, Variant var) {
        // Each Variant type code selects the matching getter and literal kind; dates and times are
        // rebuilt from their int form, and any code not listed gives a null literal.
        Expr newChild = null;

        switch (var.getType()) {
        case 2:
            newChild = plan.literal(0, var.getByte());
            break;
        case 3:
            newChild = plan.literal(0, var.getShort());
            break;
        case 4:
            newChild = plan.literal(0, var.getInt());
            break;
        case 5:
            newChild = plan.literal(0, var.getLong());
            break;
        case 6:
            newChild = plan.literal(0, var.getFloat());
            break;
        case 7:
            newChild = plan.literal(0, var.getDouble());
            break;
        case 10:
            newChild = plan.literal(0, var.getBigDecimal());
            break;
        case 11:
            newChild = plan.literal(0, var.getBoolean());
            break;
        case 12:
            newChild = plan.literal(0, var.getInputStream());
            break;
        case 13:
            newChild = new DateLiteral(var.getAsInt());
            break;
        case 14:
            newChild = new TimeLiteral(var.getAsInt());
            break;
        case 15: {
            TimestampLiteral result = new TimestampLiteral(var.getTimestamp());
            // The variant's timestamp is cleared once the literal has been built, so a shared
            // variant such as store.current no longer carries it afterwards.
            var.setTimestamp(null);
            newChild = result;
            break;
        }
        case 16:
            newChild = plan.stringLiteral(0, var.getString());
            break;
        default:
            newChild = plan.nullLiteral(0);
            break;
        }
        return newChild;
    }

    final Expr convertRange(ResolveContext ctx, ColumnType srcType,
                            ColumnType destType) {
        // No cast is made when type and size already match, or when the source type code is 0 or
        // 1.
        if (srcType.type == destType.type && srcType.size == destType.size ||
            srcType.type <= 1)
            return this;
        DataTypeExpr castType = new DataTypeExpr(position, destType.type, null, 0, 0,
                                                 destType.size);
        // An existing cast node is retargeted rather than wrapped in a second cast.
        CastExpr convert = getCastExpr();
        if (convert != null)
            convert.castType = castType;
        else
            convert = ctx.plan.cast(position, this, castType).getCastExpr();
        // With flags zero the cast is folded into a literal through finishBind; otherwise the cast
        // node is returned unevaluated.
        if (flags == 0)
            return convert.finishBind(ctx);
        else
            return convert;
    }

    /**
     * Folds this node to a constant by evaluating it into ctx.store.current, building a literal
     * from that value and binding it with target -6. If evaluation or binding throws, this node is
     * returned unchanged, so a failed fold leaves the expression as it was.
     */
    final Expr finishBind(ResolveContext ctx) {
        try {
            evaluate(ctx.store);
            Expr result = fromVariant(ctx.plan, ctx.store.current);
            result.bindTo(ctx, -6);
            return result;
        } catch (Exception re) {
            return this;
        }
    }

    // Bind array of exprs, return the option info of the whole set.
    final int bindArray(Expr[] exprs, ResolveContext ctx, int target) {
        // Each element is bound under its own freshly pushed state and replaced by whatever bindTo
        // returns; the options of all those states are merged into the result, and a null array
        // gives 0.
        int optionFlags = 0;
        if (exprs != null) {
            for (int i = 0; i < exprs.length; i++) {
                ColumnType stateInfo = ctx.pushState();
                exprs[i] = exprs[i].bindTo(ctx, target);
                optionFlags = ColumnType.mergeOptions(optionFlags, stateInfo.options);
            }
        }
        return optionFlags;
    }

    // Bind array of exprs, apply to same target.
    final void bindAll(Expr[] exprs, ResolveContext ctx, int target) {
        // Unlike bindArray, every element shares the current top state; its options are read and
        // merged after each bind, then the merged value is written back, so the top state ends
        // with the options of the whole set. A null array leaves the state untouched.
        if (exprs != null) {
            ColumnType stateInfo = ctx.topState();
            int optionFlags = 0;
            for (int i = 0; i < exprs.length; i++) {
                exprs[i] = exprs[i].bindTo(ctx, target);
                optionFlags = ColumnType.mergeOptions(optionFlags, stateInfo.options);
            }
            stateInfo.options = optionFlags;
        }
    }

    // Bind this expr against the given target and return the bound expr.
    abstract Expr bindTo(ResolveContext ctx, int target);

    //========== Round out resolution of field references. ==========//
    void bindColumns(ResultColumn[] columns) {
    }

    /**
     * No-op by default, unlike optimize and simplify below, which raise an internal error unless
     * overridden.
     */
    void reset() {
    }

    void optimize() {
        QueryError.internalError();
    }

    void simplify() {
        QueryError.internalError();
    }

    //========== Simple predicate & rewriters. ==========//
    boolean isSimple() {
        QueryError.internalError();
        return false;
    }

    /**
     * Conservative default: a node counts as non-deterministic unless it overrides this.
     */
    boolean isDeterministic() {
        return false;
    }

    boolean isEvaluable() {
        QueryError.internalError();
        return false;
    }

    /**
     * Emits opcode 14 only when dest exceeds item; emitLessCheck applies the same test but emits
     * opcode 13.
     */
    final void emitGreaterCheck(CodeBuffer code, int dest, int item) {
        if (dest > item)
            code.emit(14);
    }

    final void emitLessCheck(CodeBuffer code, int dest, int item) {
        if (dest > item)
            code.emit(13);
    }

    //========== Rewrite expression for cursor optimization. ==========//
    void setOrdering(ResultColumn order, boolean nullsLast) {
    }

    void setBoundAt(int scopeIndex) {
    }

    /**
     * Gives every element the scope index it is bound at; a null array is skipped, and nodes that
     * do not override setBoundAt ignore the call.
     */
    static final void propagateParams(Expr[] exprs, int index) {
        if (exprs != null) {
            for (int i = 0; i < exprs.length; i++)
                exprs[i].setBoundAt(index);
        }
    }

    /**
     * Walks the top count states from index count-1 down to 0, where state i belongs to child
     * count-1-i. A state with columnIndex -1 has no type of its own, so its child is given
     * destType's type code, or -4 when destType is the null type. The first typed state becomes
     * destType when none was passed in, and every later typed state must be compatible with it, or
     * reportConflict fires with both state indexes.
     */
    final ColumnType resolveRange(ResolveContext ctx, int count,
                                  ColumnType destType) {
        ColumnType stateInfo = null;
        int srcPos = -1;
        boolean hasInfo = false;
        for (int i = count - 1; i >= 0; i--) {
            stateInfo = ctx.stateAt(i);
            if (stateInfo.columnIndex == -1) {
                if (destType != null) {
                    Expr expr = getChild(count - 1 - i);
                    if (destType.isNullType())
                        expr.setRefCount(-4);
                    else
                        expr.setRefCount(destType.type);
                }
                continue;
            }
            if (destType == null) {
                destType = stateInfo;
                srcPos = i;
            } else {
                hasInfo = true;
                if (!isCompatible(destType, stateInfo))
                    reportConflict(srcPos, destType, i, stateInfo);
            }
        }
        // With no typed state and no given type, every child is marked -4 and null is returned.
        // When exactly one typed state was found, destType is checked against itself, so a type
        // that is not even self-compatible is still reported; srcPos stays -1 if destType was
        // passed in.
        if (destType == null) {
            for (int i = count - 1; i >= 0; i--) {
                Expr expr = getChild(i);
                expr.setRefCount(-4);
            }
        } else if ((!hasInfo) && (!isCompatible(destType, destType)))
            reportConflict(srcPos, destType, srcPos, destType);
        return destType;
    }

    //========== Return information on whether exprs are comparable. ==========//
    boolean isCompatible(ColumnType lefType, ColumnType rightType) {
        QueryError.internalError();
        return false;
    }

    //========== Report comparison of incompatible exprs. ==========//
    void reportConflict(int srcIndex, ColumnType srcType,
                                         int destIndex, ColumnType destType) {
        QueryError.internalError();
    }

    /**
     * Bind a value compared against a column, folding the comparison
     * when the value can be evaluated up front.
     */
    Expr bindComparison(ExecContext ctx, Expr value,
                                   int operator, ColumnExpr field) {
        // The value is bound under a temporary state that is popped at once; the popped state
        // object still describes the value's type and size for the checks below.
        ColumnType stateInfo = ctx.evalState.pushState();
        value.bindTo(ctx.evalState, -6);
        ctx.evalState.popStates(1);
        // An untyped value adopts the column's ordering and is returned without folding.
        if (stateInfo.isUntyped()) {
            value.setOrdering(field.column, false);
            return value;
        }
        // Only a type or size mismatch leads to folding: the value is evaluated into ctx.current,
        // and foldComparison, given the operator shifted down by 27, answers -2 to keep the value,
        // -1 to replace it with a literal built from ctx.current, or 0 and 1 for a comparison that
        // is always false or always true.
        if (stateInfo.type != field.column.typeInfo.type ||
            stateInfo.size != field.column.typeInfo.size) {
            value.evaluate(ctx);
            switch (TypeConverter.foldComparison(ctx.current, operator - 27, field.column.typeInfo.type,
                                field.column.typeInfo.size, position)) {
            case -2:
                return value;
            case -1:
                if (!stateInfo.isUntyped())
                    return fromVariant(ctx.plan, ctx.current);
                value.getValueHolder().assignValue(ctx.current);
                return value;
            case 0:
                return FALSE_EXPR;
            case 1:
                return TRUE_EXPR;
            default:
                QueryError.internalError();
                return null;
            }
        } else
            return value;
    }

    ColumnExpr rewrite(ColumnExpr bound, ExprList proc) {
        return null;
    }

    //========== Visitor pattern. ==========//
    void visitLeft(ExprVisitor visitor) {
        visitor.visitLeft(this);
    }

    void visitRight(ExprVisitor visitor) {
        visitor.visitRight(this);
    }

    /**
     * A left flag takes precedence over a right flag, and a node with neither flag gets the plain
     * visit.
     */
    void accept(ExprVisitor visitor) {
        if (ColumnType.isLeftFlag(flags))
            visitLeft(visitor);
        else if (ColumnType.isRightFlag(flags))
            visitRight(visitor);
        else
            visitor.visit(this);
    }

    /**
     * The rewriter scope chooses the visitor for this node, so different nodes can be visited by
     * different visitors.
     */
    void acceptRewriter(CursorScope visitor) {
        accept(visitor.visitorFor(this));
    }

    //========== Internal use. ==========//
    final void setFlags(int arg) {
        flags = arg;
    }

    final int getFlags() {
        return flags;
    }

    /**
     * resolveRange calls this on children with a type code or -4, so node kinds that can appear
     * there must override it.
     */
    void setRefCount(int count) {
        QueryError.internalError();
    }

    int getPosition() {
        return position;
    }

    /**
     * Renders the node through print into a new CodeBuffer, so the text is whatever print emits
     * for this node.
     */
    public String toString() {
        CodeBuffer text = new CodeBuffer();
        print(text, 0);
        return text.toString();
    }

    /**
     * Node kinds asked for SQL text or a result column must override these, since the base
     * versions raise an internal error.
     */
    String getSqlText() {
        QueryError.internalError();
        return null;
    }

    ColumnExpr getResultColumn() {
        QueryError.internalError();
        return null;
    }
}
