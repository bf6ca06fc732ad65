/*
 * Drives SQL for one connection. prepare parses a State's SQL, binds it through a ResolveContext
 * and stores the tree in the State; parameter setters then fill the ParamExpr value holders of
 * that tree, and execute runs it through the shared ExecContext. The two contexts point at each
 * other, so binding can evaluate and evaluation can reach the binding context. Execution holds the
 * connection monitor while it reparses stale statements, checks that every parameter is set and
 * evaluates, and retries after taking a row or table lock when evaluation reports one is missing.
 * Transaction and savepoint calls pass straight through to the ExecContext.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.Savepoint;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TxException;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;
import com.borland.platform.datastore.driver.LogController;

/**
 * Extends Savepoint so that execute can pass this engine as the savepoint marking the start of a
 * grouped statement.
 */
public class QueryEngine extends Savepoint {

    //Our connection this helper will serve
    private DataStoreConnection con;

    //Objects to sync against
    private Object monitor;

    //Our query processing objects
    private ExecContext store;
    /**
     * Binding context reused by every prepare; it is reset and given the state's model and the
     * state itself before each bind.
     */
    private ResolveContext planContext;
    /**
     * Node builder shared by the parser and both contexts, as wired in the constructor.
     */
    private ExprBuilder session;
    private QueryParser parser;
    private Cursor cursor;
    private int queryFlags;
    private int timeout;
    private PrintLogContext printLogContext;

    /**
     * These transaction calls delegate to the ExecContext without any locking of their own.
     */
    public void setSavepoint(Savepoint savepoint) {
        store.setSavepoint(savepoint);
    }

    public void rollback(Savepoint savepoint) {
        store.rollbackTo(savepoint);
    }

    public void commit() {
        store.commitIfManual();
    }

    public void autoRollback() {
        store.rollbackIfAuto();
    }

    public void autoCommit() {
        store.commitIfAuto();
    }

    public boolean isAutoCommit() {
        return store.isAutoCommit();
    }

    public void setAutoCommit(boolean b) {
        store.changeAutoCommit(b);
    }

    /**
     * Determine if quotes are needed for an identifier.
     * An identifier must start with an uppercase letter and consist
     * only of uppercase letters, digits, '_' and '$', and must not
     * be a keyword.
     */
    public static boolean quotesNeededForId(String expr) {
        // A character that is neither uppercase nor, after the first position, a digit, '_' or '$'
        // forces quotes; e.g. A1_ passes the loop while _A and a1 do not. Character.isUpperCase
        // also accepts non-ASCII uppercase letters, and an identifier that passes the loop is
        // still quoted when it is reserved.
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if ((c == '_' || c == '$' || (c >= '0' && c <= '9')) && i > 0 ||
                Character.isUpperCase(c))
                continue;
            else
                return true;
        }
        return KeywordTable.isReserved(expr);
    }

    /**
     * Get a pattern matcher to compare strings against.
     */
    public static final PatternMatch createPatternMatch(int position,
                                                        String pattern,
                                                        char escapeCharacter)
                                               throws QueryError {
        // '%' matches any run of characters and '_' a single one, as in SQL LIKE; validate gives a
        // failing index or -1, and the reported position adds it to the pattern's position, e.g.
        // 10 + 3 = 13.
        PatternMatch result = new PatternMatch();
        result.setPattern(pattern);
        result.setEscapeChar(escapeCharacter);
        result.setMultiChar('%');
        result.setSingleChar('_');
        int failIndex = result.validate();
        if (failIndex > -1) {
            QueryError.badPattern(position + failIndex);
        }
        return result;
    }

    /**
     * Reparse a statement state if it was invalidated or the view
     * generation has changed since it was prepared.  The parameter values
     * of the old bound statement are copied into the newly bound statement.
     */
    private final void reparseIfStale(State stateInfo) {
        ParsedStatement oldTree = stateInfo.ast;
        // Stale means invalidated, or carrying a view generation (cursorIndex not -1) that differs
        // from the current one.
        if ((stateInfo.invalidated ||
             (stateInfo.cursorIndex != -1 &&
              stateInfo.cursorIndex != planContext.model.sqlHelp.getViewGeneration()))) {
            // Only a top-level state, one with no calling state, trims the model's cache before
            // reparsing.
            if (stateInfo.callingState == null)
                stateInfo.model.trimCache();
            // The old parameters are captured before parse replaces stateInfo.ast, because their
            // values must be carried over.
            Expr[] oldParms = oldTree.children();
            boolean success = false;
            try {
                parse(stateInfo);
                success = true;
            } finally {
                // If parse throws, the old tree is put back and marked invalidated so a later
                // execute tries again; the exception still propagates.
                if (oldTree != null && success == false) {
                    stateInfo.invalidated = true;
                    stateInfo.ast = oldTree;
                }
            }
            // Values are copied by position, which requires the reparsed statement to have no more
            // parameters than the old one.
            Expr[] newParms = stateInfo.ast.children();
            if (newParms != null) {
                for (int i = 0; i < newParms.length; i++) {
                    newParms[i].getValueHolder().value.
                        setVariant(oldParms[i].getValueHolder().value);
                }
            }
        }
    }

    /**
     * Get the flags of a result column, falling back to defaults
     * based on the data type.
     */
    public static final int getColumnFlags(State stateInfo, int parmPosition,
                                           int type) {
        // The statement's own column at parmPosition, read in the statement's mode, takes
        // precedence; missing info or an out-of-range position falls back to the defaults chosen
        // by type code below.
        StatementInfo stmtInfo = null;
        if (stateInfo != null && stateInfo.ast != null)
            stmtInfo = stateInfo.ast.getStatementInfo();
        if (stmtInfo != null) {
            ColumnSet colSet = stmtInfo.getColumns();
            if (colSet != null) {
                if (parmPosition >= 0 && parmPosition < colSet.columns.length)
                    return colSet.columns[parmPosition].getFlags(stmtInfo.mode);
            }
        }
        switch (type) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 10:
            return 25;
        case 16:
            return 41;
        default:
            return 9;
        }
    }

    /**
     * Check that all components of the parameter list of the ParsedStatement
     * are bound.  Throws if any are not.
     */
    private void checkParams(ParsedStatement stmt) {
        // A null or empty parameter list passes; otherwise any parameter without a value is
        // reported through parameterNotSet at its own position.
        Expr[] parms = stmt.children();
        if (parms != null) {
            if (parms.length > 0) {
                for (int i = 0; i < parms.length; i++) {
                    ParamExpr param = parms[i].getValueHolder();
                    if (param.hasValue() == false)
                        QueryError.parameterNotSet(param.position);
                }
            }
        }
    }

    /**
     * Execute the statement held by a statement state, retrying after
     * acquiring a row or table lock when one is needed.
     */
    public final void execute(State stateInfo) {
        // executed stays false until evaluation and finishWith both succeed; the finally block
        // relies on it to reset the store and roll back.
        boolean executed = false;
        String sqlText = stateInfo.sql;
        ParsedStatement stmtBeingExecuted = stateInfo.ast;
        planContext.model = stateInfo.model;
        // Counted once per call, not once per lock retry.
        store.executeCount++;
        // Parameter values and the statement text are logged once, before any retry.
        if (printLogContext.logSetParameter) {
            Expr[] parms = stmtBeingExecuted.children();
            if (parms != null) {
                for (int i = 0; i < parms.length; i++) {
                    SqlLog.logParameter(printLogContext, con, stateInfo, i,
                                        parms[i].getValueHolder().value);
                }

            }
            SqlLog.logStatement(printLogContext, con, stateInfo, stateInfo.sql);
        }
        // Each pass either returns, throws, or takes a missing lock and runs the statement again.
        while (true) {
            TxException lockError;
            TxException tableLockError;
            synchronized (con) {
                lockError = null;
                tableLockError = null;
                boolean rolledBack = false;
                // Only states built from SQL text can be reparsed; execution then uses whatever
                // tree reparseIfStale left in the state.
                if (sqlText != null) {
                    reparseIfStale(stateInfo);
                    stmtBeingExecuted = stateInfo.ast;
                }
                checkParams(stmtBeingExecuted);
                try {
                    // Grouped statements in a writable transaction get a savepoint at this engine,
                    // so a failure can be undone by rollbackSavepoint in the finally block.
                    if (stmtBeingExecuted.isGrouped() &&
                        store.connection.isReadOnlyTx() == false &&
                        store.connection.isReadOnly() == false) {
                        store.setSavepoint(this);
                    }
                    store.state = stateInfo;
                    stmtBeingExecuted.checkRights(store);
                    stmtBeingExecuted.evaluate(store);
                    stateInfo.finishWith(store);
                    executed = true;
                    LogController.isLogging(printLogContext);
                    if (printLogContext.logExecute) {
                        long rowCount = 0;
                        if (stmtBeingExecuted.getLiveCursor() != null) {
                            rowCount = stmtBeingExecuted.getLiveCursor().
                                getRowCount();
                        }
                        SqlLog.logExecute(printLogContext, con,
                                          stateInfo, rowCount,
                                          stmtBeingExecuted.getOffset());
                    }
                } catch (TxException txe) {
                    // Code 6026 leads to a row lock and code 6024 with no message to a table lock,
                    // both held back for the retry below instead of being rethrown. Code 6028
                    // first clears the state's table locks and rolls back the connection, and
                    // rolledBack keeps the finally block from also rolling back to the savepoint.
                    int errorCode = txe.getErrorCode();
                    if (errorCode == 6026) {
                        lockError = txe;
                    } else if (errorCode == 6024 && txe.getMessage() == null) {
                        tableLockError = txe;
                    } else {
                        if (txe.getErrorCode() == 6028) {
                            stateInfo.clearLockedTables();
                            con.rollback();
                            rolledBack = true;
                        }
                        throw txe;
                    }
                } catch (Exception re) {
                    // Any other failure is rethrown as a query error at the statement's position.
                    QueryError.rethrow(stmtBeingExecuted.position, re);
                } finally {
                    // Cursors are closed and table locks released whether or not execution
                    // succeeded.
                    store.closeCursors();
                    if (!executed)
                        store.reset();
                    if (stateInfo != null)
                        stateInfo.setTableLocks(false);
                    // A failed statement that needs rollback is undone to this engine's savepoint,
                    // and a pending lock error is then thrown rather than retried, so only
                    // statements needing no rollback get the lock retry.
                    if (!executed && stmtBeingExecuted.needsRollback() &&
                        rolledBack == false) {
                        store.rollbackSavepoint(this);
                        if (lockError != null)
                            throw lockError;
                        if (tableLockError != null)
                            throw tableLockError;
                    }
                }
            }
            // Locks are acquired outside synchronized (con), so the connection monitor is not held
            // while that happens.
            if (lockError == null && tableLockError == null) {
                return;
            }
            // Acquire the lock that was missing and run the statement again.
            try {
                // After a row lock the loop continues at once; after a table lock it reaches the
                // end of the body and repeats the same way.
                if (lockError != null) {
                    ((QueryState) store).sqlHelp.lockRow(lockError);
                    continue;
                }
                if (tableLockError != null) {
                    ((QueryState) store).sqlHelp.lock(tableLockError);
                }
            } catch (TxException e) {
                // A 6028 during lock acquisition is handled as inside the loop: locked tables are
                // cleared and the connection rolled back before the error is rethrown.
                if (e.getErrorCode() == 6028) {
                    stateInfo.clearLockedTables();
                    con.rollback();
                }
                throw e;
            }
        }
    }

    /**
     * Get the value associated with a parameter marker in a query.
     */
    public final Variant getParameterValue(ParsedStatement stmt, int index) {
        // Returns null when no binding context exists; valueAt also returns null for an index out
        // of range, unlike the State overload, which reports badParameterIndex.
        if (planContext != null)
            return valueAt(stmt, index);
        return null;
    }

    static final Variant valueAt(ParsedStatement stmt, int index) {
        Expr[] parms = stmt.children();
        if (parms != null && parms.length > index && index >= 0)
            return parms[index].getValueHolder().value;
        return null;
    }

    /**
     * Get the internal parameter value held by the statement in the PreparedState to
     * communicate with the QueryEngine to get and receive values of parameters.
     */
    public static final Variant getParameterValue(
        State stateInfo, int index) {
        // Reads stateInfo.ast, so the state must have been parsed first.
        Expr[] parms = stateInfo.ast.children();
        if (parms == null || parms.length <= index || index < 0)
            QueryError.badParameterIndex();
        return parms[index].getValueHolder().value;
    }

    /**
     * Get a deep copy of the current parameter value array for the passed
     * statement state.
     */
    public static final Variant[] copyParameterValues(State stateInfo) {
        Expr[] parms = stateInfo.ast.children();
        // A state with no parameters yields an empty array; each entry is a new Variant filled by
        // setVariant from the parameter's value.
        Variant[] copy = new Variant[parms == null ? 0 : parms.length];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = new Variant();
            copy[i].setVariant(parms[i].getValueHolder().value);
        }
        return copy;
    }

    /**
     * Verify that the parameter is bound and can hold an output value.
     */
    public static final void checkOutputParameter(State stateInfo, int index) {
        Expr[] parms = stateInfo.ast.children();
        if (parms == null || parms.length <= index || index < 0)
            QueryError.badParameterIndex();
        ParamExpr param = parms[index].getValueHolder();
        // Only a bound parameter can receive an output value; any other is reported through
        // notOutputParameter at its position.
        if (param.isBound() == false)
            QueryError.notOutputParameter(param.position);
    }

    /**
     * Set the internal parameter value held by the statement in the PreparedState.
     */
    public static final void setParameter(State stateInfo, int index,
                                          Variant value) {
        Expr[] parms = stateInfo.ast.children();
        if (parms == null || parms.length <= index || index < 0)
            QueryError.badParameterIndex();
        // A null value resets every parameter to unassigned, not just the one at index; index is
        // still checked first, so a statement with no parameters rejects even this reset.
        if (value == null) {
            // Reset the ValueHolders to unassigned
            Variant var;
            for (int i = 0; i < parms.length; i++) {
                var = parms[i].getValueHolder().value;
                var.setUnassignedNull();
                parms[i].getValueHolder().assignValue(var);
            }
        } else {
            parms[index].getValueHolder().assignValue(value);
        }
    }

    /**
     * Prepare a statement state, replete with parameter marker array.
     * The statement state will subsequently be passed to ::execute for
     * execution in this session.
     */
    final ParsedStatement prepare(State stateInfo) {

        stateInfo.resetState();

        // The SQL is parsed before any lock is taken; only binding runs under the open monitor and
        // then the connection, taken in that order.
        ParsedStatement newStmt = parser.parseStatement(stateInfo.sql, (SqlDialect2) null);

        planContext.model = stateInfo.model;
        synchronized (monitor) {
            synchronized (con) {
                if (printLogContext.logPrepare) {
                    SqlLog.prepare(printLogContext, con, stateInfo, stateInfo.sql);
                }
                // The context is reset and pointed at this state, so binding sees only this
                // statement.
                planContext.reset();
                planContext.model = stateInfo.model;
                planContext.state = stateInfo;
                // cursorIndex -1 marks the state as carrying no view generation, so reparseIfStale
                // does not treat it as stale by generation.
                stateInfo.cursorIndex = -1;
                if (stateInfo.callingState == null)
                    stateInfo.model.trimCache();
                try {
                    // The statement is bound with target -6, then takes the result flags gathered
                    // by the context during binding.
                    newStmt.bindTo(planContext, -6);
                    newStmt.flags = planContext.resultFlags();
                } catch (TxException txe) {
                    // Code 6028 rolls back the connection first; like every other bind failure,
                    // the error is then rethrown at the statement's position.
                    if (txe.getErrorCode() == 6028) {
                        con.rollback();
                    }
                    QueryError.rethrow(newStmt.position, txe);
                } catch (Exception jbe) {
                    QueryError.rethrow(newStmt.position, jbe);
                }
            }
        }
        return newStmt;
    }

    final QueryNode parseSql(String sql, String[] errorMsgs) {
        return parser.parseProcedure(sql, errorMsgs);
    }

    /**
     * Prepare the SQL string held by a statement state.  The statement state
     * can subsequntly be passed to ::execute for execution.
     */
    public final int parse(State stateInfo) {
        // If the SQL monitor has changed since this state was last parsed, its open results are
        // closed first; when a monitor exists, prepare runs under it, so that monitor, the open
        // monitor and the connection are all held during binding.
        Object lockObj = ((QueryState)store).sqlHelp.getSqlMonitor();
        if (stateInfo.lastSqlMonitor != lockObj) {
            stateInfo.closeResults();
            stateInfo.lastSqlMonitor = lockObj;
        }
        if (lockObj != null)
            synchronized (lockObj) {
                stateInfo.ast = prepare(stateInfo);
                return stateInfo.ast.exprCount();
            }
        else {
            stateInfo.ast = prepare(stateInfo);
            return stateInfo.ast.exprCount();
        }
    }

    /**
     * Only a parsed statement with an alter spec can be forced; any other state raises an internal
     * error.
     */
    public final void forceAlter(State stateInfo) {
        AlterSpec alter = null;
        if (stateInfo.ast != null) {
            alter = stateInfo.ast.getAlterSpec();
        }
        if (alter == null) {
            QueryError.internalError();
        }
        alter.forced = true;
    }

    /**
     * Parser, binding context and execution context share one SessionImpl, and store and
     * planContext are linked both ways, which bindComparison uses through ctx.evalState and
     * finishBind through ctx.store.
     */
    public QueryEngine(DataStoreModel model) {
        con = model.con;
        printLogContext = SqlHelp.getPrintLogContext(con);

        monitor = con.getStoreInternals().getOpenMonitor(null);
        session = new SessionImpl();
        parser = new QueryParser(session, model);
        planContext = new ResolveContext(session);
        store = new ExecContext(this, model, session, 16);
        store.evalState = planContext;
        planContext.store = store;
    }
}
