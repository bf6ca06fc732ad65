/*
 * Holds the state of one query execution on a datastore connection. It controls transactions:
 * auto-commit, savepoints, commit and rollback, and saving and restoring isolation, read-only and
 * role settings around beginTx. It keeps a growable stack of Variant values whose top is current,
 * which expression evaluate methods read and write. It also keeps a stack of aggregate row
 * contexts that getState pushes and setState pops, a list of cursors to close in one pass, and a
 * running update count.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.Savepoint;
import com.borland.datastore.SqlExecLog;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TxException;
import com.borland.datastore.jdbc.EncapsulatedConnection;
import com.borland.dx.dataset.Variant;

import java.sql.Connection;
import java.util.Locale;

class ExecContext extends QueryState {
    private final int initialSize = 16;
    private String roleName;
    /**
     * Connection settings as they were before beginTx changed them, in the same bit layout; endTx
     * writes them back.
     */
    private int pendingTxFlags;
    /**
     * Setting groups that beginTx has changed in the current transaction; zero when none are
     * changed.
     */
    private int txFlags;
    /**
     * Set by markTxStarted and cleared by endTx; while it is set, beginTx rejects any new
     * transaction settings.
     */
    private boolean txStarted;
    private PrintLogContext logContext;
    private EncapsulatedConnection jdbcConnection;
    private long updateCount;
    private int cursorCount;
    /**
     * Only the first cursorCount entries hold open cursors.
     */
    private Cursor[] openCursors;
    int mode;
    StatementCache statementCache;
    DataStoreModel model;
    DataStoreConnection connection;
    QueryEngine engine;
    ResolveContext evalState;
    private boolean autoCommit;
    SqlExecLog execLog;
    ExprBuilder plan;
    State state;
    /**
     * Saved aggregate row contexts; the first aggDepth entries are live.
     */
    private RowContext[] aggStack;
    private int aggDepth;
    private RowContext currentAgg;
    Locale locale;
    /**
     * Always the top slot of valueStack; pushValue, popValues and reset move it.
     */
    Variant current;

    CursorScope newCursorScope(int index, boolean flag) {
        return new CursorScope(this, index, flag);
    }

    /**
     * Undoes a getState: popAgg restores the aggregate context that getState pushed. A setState
     * with no matching getState pops an empty stack, which raises an internal error.
     */
    final void setState(State newState) {
        this.popAgg();
        if (this.jdbcConnection != null) {
            this.jdbcConnection.setCallingStatement(newState);
        }

        this.evalState.state = this.state = newState;
    }

    /**
     * Pushes the current aggregate context so that a later setState can restore it.
     */
    final State getState() {
        this.pushAgg();
        if (this.jdbcConnection != null) {
            this.jdbcConnection.setCallingStatement(this.state);
        }

        return this.state;
    }

    void rollbackSavepoint(Savepoint savepoint) {
        super.sqlHelp.rollback(savepoint);
    }

    void setSavepoint(Savepoint savepoint) {
        super.sqlHelp.setSavepoint(savepoint);
    }

    /**
     * Under auto-commit this does nothing. With a savepoint it rolls back only to that point; with
     * null it rolls back the whole transaction and restores the saved settings.
     */
    void rollbackTo(Savepoint savepoint) {
        if (!this.autoCommit) {
            if (savepoint != null) {
                super.sqlHelp.rollback(savepoint);
                if (this.logContext.logTransactions) {
                    SqlLog.rollback(this.logContext, this.connection);
                }
            } else {
                this.rollbackTx();
            }
        }

    }

    void commitIfManual() {
        if (!this.autoCommit) {
            this.commitTx();
        }

    }

    void rollbackIfAuto() {
        if (this.autoCommit) {
            this.rollbackTx();
        }

    }

    void commitIfAuto() {
        if (this.autoCommit) {
            this.commitTx();
        }

    }

    boolean isAutoCommit() {
        return this.autoCommit;
    }

    /**
     * Only a real change has an effect. Turning auto-commit on commits pending work right away;
     * turning it off commits nothing, because commitIfAuto then sees false. Either change bumps
     * the session generation.
     */
    final void changeAutoCommit(boolean enabled) {
        if (enabled != this.autoCommit) {
            this.autoCommit = enabled;
            this.commitIfAuto();
            super.sqlHelp.incSessionGen();
        }

    }

    /**
     * Unlike changeAutoCommit, this neither commits nor bumps the session generation.
     */
    final void setAutoCommit(boolean enabled) {
        this.autoCommit = enabled;
    }

    private final void rollbackTx() {
        this.connection.rollback();
        if (this.logContext.logTransactions) {
            SqlLog.rollback(this.logContext, this.connection);
        }

        this.endTx(false);
    }

    private final void commitTx() {
        this.connection.commit();
        if (this.logContext.logTransactions) {
            SqlLog.commit(this.logContext, this.connection);
        }

        this.endTx(true);
    }

    // Restores the settings saved by beginTx; a committed role change is kept.
    private void endTx(boolean committed) {
        if (this.txFlags != 0) {
            if (committed) {
                this.txFlags &= -257;
            }

            // Only the groups changed in txFlags are written back, using the saved values. For
            // example, if read-only was false, beginTx(16) saved 32, and this call sets read-only
            // back to false.
            this.applyTxFlags(this.txFlags, this.pendingTxFlags, this.roleName);
            this.pendingTxFlags = 0;
            this.txFlags = 0;
            this.roleName = null;
        }

        this.txStarted = false;
    }

    // Flag bits: 192 auto-commit, 48 read-only, 15 isolation level, 256 role.
    final void beginTx(int flags, String role) {
        // Bit 64 turns auto-commit on and bit 128 turns it off. Both are cleared next, so the
        // remaining bits are transaction settings only.
        if ((flags & 192) != 0) {
            this.changeAutoCommit((flags & 64) != 0);
        }

        if ((flags &= -193) != 0) {
            if (this.txStarted) {
                TxException.transactionStarted(this.connection.getFileName(), this.connection.getUserName());
            }

            // Only the first change to a group in a transaction saves the original value. A later
            // change keeps that first snapshot, so endTx restores the true starting state.
            if ((flags & 48) != 0 && (this.txFlags & 48) == 0) {
                this.pendingTxFlags |= this.connection.isReadOnlyTx() ? 16 : 32;
            }

            if ((flags & 15) != 0 && (this.txFlags & 15) == 0) {
                this.pendingTxFlags |= this.connection.getTxIsolation() & 15;
            }

            if ((flags & 256) != 0 && (this.txFlags & 256) == 0) {
                this.pendingTxFlags |= 256;
                this.roleName = this.connection.getRoleName();
            }

            this.txFlags |= flags;
            this.applyTxFlags(flags, flags, role);
        }

    }

    /**
     * mask picks which setting groups to touch, and values supplies their new settings. Read-only
     * is true only when bit 16 is set, so a saved 32 means false.
     */
    private final void applyTxFlags(int mask, int values, String role) {
        if ((mask & 48) != 0) {
            this.connection.setReadOnlyTx((values & 16) != 0);
        }

        if ((mask & 15) != 0) {
            this.connection.setTxIsolation(values & 15);
        }

        if ((mask & 256) != 0) {
            super.sqlHelp.setRole(role);
        }

    }

    final void markTxStarted() {
        this.txStarted = true;
    }

    final long getUpdateCount() {
        return this.updateCount;
    }

    final void addUpdateCount(long count) {
        this.updateCount += count;
    }

    /**
     * Created once on first use and then reused. After it exists, getState and setState also pass
     * the calling statement to it.
     */
    final Connection getJdbcConnection() {
        if (this.jdbcConnection == null) {
            this.jdbcConnection = new EncapsulatedConnection(this.connection, this.engine, this.model);
        }

        return this.jdbcConnection;
    }

    /**
     * Each tracked cursor is closed and its slot nulled. The array is kept for reuse.
     */
    final void closeCursors() {
        if (this.openCursors != null) {
            for (int index = 0; index < this.cursorCount; ++index) {
                this.openCursors[index].close();
                this.openCursors[index] = null;
            }
        }

        this.cursorCount = 0;
    }

    /**
     * Starts with 5 slots and doubles when full, giving 5, 10, 20 and so on.
     */
    final void addCursor(Cursor cursor) {
        if (this.openCursors == null) {
            this.openCursors = new Cursor[5];
        }

        if (this.cursorCount == this.openCursors.length) {
            Cursor[] grown = new Cursor[this.openCursors.length * 2];
            System.arraycopy(this.openCursors, 0, grown, 0, this.openCursors.length);
            this.openCursors = grown;
        }

        this.openCursors[this.cursorCount++] = cursor;
    }

    /**
     * Level 0 reads the current aggregate context, and level n reads the context pushed n levels
     * back. For example, with aggDepth 3, level 1 reads index 2, the most recent push.
     */
    Variant getAggValue2(int column, int level) {
        return level == 0 ? this.currentAgg.getAggValue(column) : this.aggStack[this.aggDepth - level].getAggValue(column);
    }

    Variant getValue2(ResultColumn column, int level) {
        if (level == 0) {
            return this.currentAgg.getValue(column);
        } else {
            return this.aggStack[this.aggDepth - level].getValue(column);
        }
    }

    /**
     * Popping an empty stack reports an internal error.
     */
    void popAgg() {
        if (--this.aggDepth < 0) {
            QueryError.internalError();
        }

        this.currentAgg = this.aggStack[this.aggDepth];
    }

    /**
     * Starts with one slot and doubles when full. The saved context may be null.
     */
    void pushAgg() {
        if (this.aggStack == null) {
            this.aggStack = new RowContext[1];
        }

        if (this.aggDepth == this.aggStack.length) {
            RowContext[] grown = new RowContext[this.aggStack.length + this.aggStack.length];
            System.arraycopy(this.aggStack, 0, grown, 0, this.aggStack.length);
            this.aggStack = grown;
        }

        this.aggStack[this.aggDepth++] = this.currentAgg;
    }

    void setCurrentAgg(RowContext row) {
        this.currentAgg = row;
    }

    private Variant[] valueStack;
    private int valueDepth;

    /**
     * An offset of 0 is the top value, and 1 is the one beneath it.
     */
    Variant peekValue(int offset) {
        return this.valueStack[this.valueDepth - offset];
    }

    /**
     * Drops count values and makes the new top current. The dropped Variant objects stay in the
     * array and are reused by later pushes.
     */
    final Variant popValues(int count) {
        this.valueDepth -= count;
        this.current = this.valueStack[this.valueDepth];
        return this.current;
    }

    final Variant pushValue() {
        // Depth is raised before the bounds check. For example, with 16 slots, moving from depth
        // 15 to 16 grows the array to 32, and slots 16 to 31 are filled with new Variants so every
        // slot is non-null.
        ++this.valueDepth;
        if (this.valueDepth == this.valueStack.length) {
            int newLength = this.valueStack.length + this.valueStack.length;
            Variant[] grown = new Variant[newLength];
            System.arraycopy(this.valueStack, 0, grown, 0, this.valueStack.length);

            for (int index = this.valueStack.length; index < newLength; ++index) {
                grown[index] = new Variant();
            }

            this.valueStack = grown;
        }

        this.current = this.valueStack[this.valueDepth];
        return this.current;
    }

    /**
     * Empties both stacks for a new run; cursors, transaction state and the update count are not
     * touched.
     */
    final void reset() {
        this.aggDepth = 0;
        this.valueDepth = 0;
        this.current = this.valueStack[0];
        this.currentAgg = null;
    }

    private final void initValueStack(int size) {
        this.valueStack = new Variant[size];

        for (int index = 0; index < size; ++index) {
            this.valueStack[index] = new Variant();
        }

        this.current = this.valueStack[0];
    }

    /**
     * Auto-commit starts on, the SqlHelp is shared with the model, the locale falls back to the
     * JVM default, and 16 value slots are preallocated.
     */
    ExecContext(QueryEngine engine, DataStoreModel model, ExprBuilder plan, int flags) {
        super(model.con);
        this.engine = engine;
        this.model = model;
        this.connection = model.con;
        this.logContext = SqlHelp.getPrintLogContext(this.connection);
        super.sqlHelp = new SqlHelp(this.connection);
        this.execLog = super.sqlHelp.execLog;
        this.plan = plan;
        this.autoCommit = true;
        this.statementCache = new StatementCache(this);
        model.sqlHelp = super.sqlHelp;
        this.locale = this.connection.getLocale();
        if (this.locale == null) {
            this.locale = Locale.getDefault();
        }

        this.initValueStack(16);
    }
}
