/*
 * Calls a static Java method as a stored procedure. bindTo binds the arguments and records their
 * types, looks the method up through sqlHelp.getMethod, registers a dependency on its object id,
 * prepares out-argument holders and sets the result type. evaluate pushes the argument values,
 * reuses or repeats the lookup, and converts the values into an argument array. It then invokes
 * the method under the method's authorization and copies out arguments back into their parameters.
 * bindTo must run first, because evaluation relies on the state findMethod leaves.
 */
package com.borland.datastore.query;

import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Method call expression node.
 */
class StoredProcCall extends Expr {

    /** method info cached here by findMethod() */
    private int authLevel;
    /**
     * findMethod copies these from the status entry. In methodFlags, bit 1 adds the connection
     * argument, bit 2 prevents caching, bit 4 keeps the schema name, and bit 8 skips
     * resolveSchema.
     */
    private long objectId;
    private int returnType;
    private int methodFlags;

    /**
     * Cached method, non-null once a method that may be cached was found.
     */
    private Method cachedMethod;
    /**
     * Argument types used for null values while the method is not cached.
     */
    private byte[] defaultTypes;

    /**
     * Argument types, negative for out arguments.
     * Initialized in resolveArgs (resolve tree) and evaluateArgs (run).
     */
    private byte[] argTypes;

    /**
     * Current argument array, or null.
     */
    private Object[] args;
    /**
     * One element arrays the method writes the values of out arguments into.
     */
    private Object[] outArgs;
    private boolean enabled;

    private Expr[] argExprs;

    IndexKey qualifier;
    IndexKey catalogName;
    IndexKey schemaName;
    IndexKey methodName;


    StoredProcCall getUpdateNode() {
        return this;
    }

    ColumnExpr getColumnSet() {
        return null;
    }

    /**
     * Writes whichever of qualifier, catalog and schema are present, each followed by token 10,
     * then the method name. The arguments follow between tokens 13 and 14, separated by token 11.
     * Without a method name only the argument list is written.
     */
    void writeCode(CodeBuffer buf, int priority) {
        if (methodName != null) {
            if (qualifier != null) {
                buf.appendName(qualifier);
                buf.appendToken(10);
            }
            if (catalogName != null) {
                buf.appendName(catalogName);
                buf.appendToken(10);
            }
            if (schemaName != null) {
                buf.appendName(schemaName);
                buf.appendToken(10);
            }
            buf.appendName(methodName);
        }

        buf.appendToken(13);
        for (int i = 0; i < argExprs.length; ++i) {
            if (i > 0) {
                buf.appendToken(11);
            }
            argExprs[i].writeCode(buf, 0);
        }
        buf.appendToken(14);
    }

    /**
     * Arguments are pushed before findMethod, so an uncached lookup sees the run-time argTypes,
     * and prepareArgs pops them before the call. tx.state and rootContext.state return to their
     * pre-call value even if invokeMethod throws.
     */
    void evaluate(AccessContext tx) {
        evaluateArgs(tx);
        Method m = findMethod(tx, null);

        if (!prepareArgs(tx, m)) {
            // the result was already set to null
            return;
        }
        State saveTx = tx.state;

        Object result = null;
        try {
            result = invokeMethod(tx, m);
        } finally {
            tx.state = saveTx;
            tx.rootContext.state = saveTx;
        }

        applyOutArgs();

        // A null return, which includes a void method, becomes an unassigned null. Any other
        // object is stored and then passed through ConvertVariant.setFromObject.
        if (result == null) {
            tx.current.setUnassignedNull();
        }
        else {
            tx.current.setObject(result);
            ConvertVariant.setFromObject(tx.current);
        }
    }

    /**
     * Only arguments with a negative argTypes entry are copied back, using the positive type code
     * and the one-element array the method filled.
     */
    private final void applyOutArgs() {
        if (outArgs != null) {
            for (int i = 0; i < argExprs.length; ++i) {
                if (argTypes[i] < 0) {
                    ParamExpr p = argExprs[i].getValueHolder();
                    ConvertVariant.fromOutArg(-argTypes[i], p.value, outArgs[i]);
                }
            }
        }
    }

    /**
     * The caller's user name, role name, ids and rights are captured before setAuthorization and
     * restored in finally, with currentUser reset to the saved key. The commit-ignore flag is
     * switched on for the call and set back to its previous value in every case. The method is
     * invoked with a null target, so it must be static.
     */
    private final Object invokeMethod(final AccessContext tx, final Method m) {
        IndexKey saveUser = null;
        String myUserName = null;
        String myRoleName = null;
        int myUserID = 0;
        int myRoleId = 0;
        int myRights = 0;
        boolean saveIgnore = false;
        Object result = null;

        try {
            // switch to the method's authorization:
            if (authLevel != 0) {
                saveUser = tx.model.currentUser;
                myUserName = tx.model.con.getUserName();
                myRoleName = tx.model.con.getRoleName();

                myUserID = tx.model.sqlHelp.getCurrentUserId();
                myRoleId = tx.model.sqlHelp.getCurrentRoleId();
                myRights = tx.model.con.getRights();
                tx.model.setAuthorization(authLevel);
            }

            saveIgnore = SqlHelp.ignoreCommit(tx.connection, true);

            State state = tx.saveState();
            result = m.invoke(null, args);
            tx.restoreState(state);
        }
        catch (IllegalAccessException e) {
            QueryError.methodNotAccessible(position, methodName);
        }
        catch (IllegalArgumentException e) {
            QueryError.invalidMethodArguments(position, methodName);
        }
        catch (InvocationTargetException e) {
            QueryError.methodFailed(position, e.getTargetException());
        }
        finally {
            // switch back:
            if (authLevel != 0) {
                tx.model.sqlHelp.restoreUserState(myUserID, myUserName, myRights, myRoleId, myRoleName, 0);
                tx.model.currentUser = saveUser;
            }
            SqlHelp.ignoreCommit(tx.connection, saveIgnore);
        }
        return result;
    }

    /**
     * Converts the evaluated argument values into the argument array.
     * Returns false if the call is skipped and the result was set to null.
     */
    private final boolean prepareArgs(final AccessContext tx, final Method m) {
        // Bit 1 of methodFlags shifts every argument one place right; with two arguments, for
        // example, args has length 3 and argument i lands in args[i + 1].
        int fixOffset = (methodFlags & 1) != 0 ? 1 : 0;
        Class[] paramTypes = null;

        // args is allocated once and refilled on every call, so the first evaluation fixes its
        // length.
        if (args == null) {
            args = new Object[argExprs.length + fixOffset];
        }
        if (fixOffset > 0) {
            // the connection is passed as first argument:
            args[0] = tx.getJdbcConnection();
        }

        for (int i = 0; i < argExprs.length; ++i) {
            // The first argument was pushed first and lies deepest: with three arguments, i = 0
            // peeks depth 3 and i = 2 peeks depth 1.
            Variant value = tx.peekValue(argExprs.length - i);
            if (argTypes[i] < 0) {
                args[i + fixOffset] = outArgs[i];
                ConvertVariant.toOutArg(-argTypes[i], outArgs[i], value);
            }
            else if (value.isNull()) {
                // Parameter types are fetched only when a null argument needs them, and the
                // shifted index skips the connection parameter.
                if (paramTypes == null) {
                    paramTypes = m.getParameterTypes();
                }
                if (!paramTypes[i + fixOffset].isPrimitive()) {
                    args[i + fixOffset] = null;
                }
                else {
                    // null for a primitive parameter: the call result is null
                    if (returnType > 1) {
                        // The values are popped here because the normal pop at the end is never
                        // reached. When returnType is 1 or less, nullPrimitiveArgument reports the
                        // argument's position instead.
                        tx.popValues(argExprs.length);
                        tx.current.setAssignedNull();
                        return false;
                    }
                    QueryError.nullPrimitiveArgument(argExprs[i].position);
                }
            }
            else {
                // Values already of the recorded type, or of type 17, skip the first conversion.
                // Types 18 and 12 are then unwrapped into a byte array or input stream object
                // before the final conversion to type 17 yields the Java object.
                if (value.getType() != argTypes[i] && value.getType() != 17) {
                    TypeCoercer.convert(value, argTypes[i], -1, argExprs[i].position);
                }
                if (argTypes[i] == 18) {
                    value.setObject(value.getByteArray());
                }
                if (argTypes[i] == 12) {
                    value.setObject(value.getInputStream());
                }

                TypeCoercer.convert(value, 17, -1, argExprs[i].position);
                args[i + fixOffset] = value.getObject();
            }
        }
        tx.popValues(argExprs.length);
        return true;
    }

    /**
     * Evaluates the arguments onto the value stack. While the method isn't cached,
     * the argument types are taken from the values.
     */
    private final void evaluateArgs(final AccessContext tx) {
        int type;
        // This relies on bindTo's findMethod having set either cachedMethod or defaultTypes. With
        // a cached method, argTypes keeps its bind-time values and the run-time types are ignored.
        for (int i = 0; i < argExprs.length; ++i) {
            argExprs[i].evaluate(tx);
            if (cachedMethod == null) {
                if (!tx.current.isNull()) {
                    type = tx.current.getType();
                    argTypes[i] = (byte) type;
                }
                else {
                    // use the type found at resolve time:
                    argTypes[i] = defaultTypes[i];
                }
            }
            tx.pushValue();
        }
    }

    /**
     * A cached method is returned without a lookup. Otherwise getMethod resolves it from the names
     * and argTypes, with the current schema as anchor at bind time and null at run time. getMethod
     * fills runCon.model.statusEntry, whose fields are copied here.
     */
    private final Method findMethod(final AccessContext runCon, final IndexKey anchor) {
        if (cachedMethod != null) {
            return cachedMethod;
        }
        boolean needObjectId = true;
        Method m;
        m = ((StoreAccess) runCon).sqlHelp.getMethod(runCon.connection, IndexKey.toString(anchor),
                IndexKey.toString(catalogName), IndexKey.toString(schemaName), IndexKey.toString(methodName),
                needObjectId, argTypes, runCon.model.statusEntry);

        if (m == null) {
            QueryError.methodNotFound(position, methodName);
        }

        methodFlags = runCon.model.statusEntry.methodFlags;
        objectId = runCon.model.statusEntry.objectId;
        authLevel = runCon.model.statusEntry.methodAuthorization;
        returnType = runCon.model.statusEntry.methodReturnType;
        // Without bit 4, a given schema name moves into catalogName, so later uncached lookups
        // pass it as the catalog.
        if ((schemaName != null) && ((methodFlags & 4) == 0)) {
            catalogName = schemaName;
            schemaName = null;
        }
        if (catalogName == null && (methodFlags & 8) == 0) {
            catalogName = runCon.model.resolveSchema(catalogName, anchor);
        }

        // Without bit 2 the method is cached, which also stops evaluateArgs and resolveArgs from
        // rewriting argTypes.
        if ((methodFlags & 2) == 0) {
            cachedMethod = m;
        }
        else {
            // keep the resolved types for null values at run time
            defaultTypes = new byte[argTypes.length];
            for (int i = 0; i < argTypes.length; ++i) {
                defaultTypes[i] = argTypes[i];
            }
        }
        return m;
    }

    private final void setReturnType(ResolveContext ctx, int returnType) {
        ColumnType curColumn = ctx.top();
        curColumn.set(returnType, super.flags);
        curColumn.scale = -1;

        // byte array results are returned as input streams
        switch (curColumn.type) {
        case 18:
            curColumn.type = 12;
        }
    }

    /**
     * Creates the one element arrays that receive the values of out arguments and
     * passes the argument types to the parameters.
     */
    private final void prepareOutArgs(Method m) {
        Class[] paramTypes = null;
        for (int i = 0; i < argExprs.length; ++i) {
            byte argType = argTypes[i];
            if (argType < 0) {
                int fixOffset = 0;
                // Under bit 1 the connection takes parameter 0, so parameter i + fixOffset matches
                // argument i.
                fixOffset = ((methodFlags & 1) != 0) ? 1 : 0;

                ParamExpr p = argExprs[i].getValueHolder();
                // Out arguments must be parameters, because their values are written back into the
                // ParamExpr.
                if (p == null) {
                    QueryError.outArgumentNotParameter(argExprs[i].position);
                }
                if (outArgs == null) {
                    outArgs = new Object[argExprs.length];
                }
                if (outArgs[i] == null) {
                    if (paramTypes == null) {
                        paramTypes = m.getParameterTypes();
                    }
                    // The out parameter has an array type. A one-element array of its component
                    // type is created once per argument and reused on later evaluations.
                    Class componentType = paramTypes[i + fixOffset].getComponentType();
                    outArgs[i] = Array.newInstance(componentType, 1);
                }
                p.markOutput(-argType, true);
            }
            else {
                ParamExpr param = argExprs[i].getValueHolder();
                if (param != null) {
                    param.setType(argType);
                }
            }
        }
    }

    private final void resolveArgs(ResolveContext eval) {
        if (argTypes == null) {
            argTypes = new byte[argExprs.length];
        }

        ColumnType curColumn = eval.top();

        for (int i = 0; i < argExprs.length; ++i) {
            // Each argument is bound into the top slot, which curColumn aliases, so its type and
            // flags are read right after binding.
            argExprs[i] = argExprs[i].bindTo(eval, -6);
            if (cachedMethod == null) {
                argTypes[i] = (byte) curColumn.type;
            }
            super.flags = ColumnType.mergeFlags(super.flags, curColumn.flags);
        }
    }

    void setBoundAt(int parentLevel) {
        Expr.propagateParams(argExprs, parentLevel);
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    Expr bindTo(ResolveContext eval, int priority) {
        if (qualifier != null) {
            QueryError.qualifierNotAllowed(position);
        }
        // The node's flags start from this fixed value, and resolveArgs merges in each argument's
        // flags.
        super.flags = 268435456;

        resolveArgs(eval);
        Method m = findMethod(eval.accessContext, eval.currentSchema);

        // The dependency uses the object id set by findMethod, so resolveArgs and findMethod must
        // run before this.
        eval.dependencies.add(eval, objectId, catalogName, 512);

        prepareOutArgs(m);

        setReturnType(eval, returnType);

        return this;
    }

    StoredProcCall(int position, IndexKey methodName, IndexKey schemaName, IndexKey catalogName, IndexKey qualifier, ExprList args) {
        super(position);

        this.methodName = methodName;
        this.schemaName = schemaName;
        this.catalogName = catalogName;
        this.qualifier = qualifier;
        this.argExprs = ExprList.toExprArray(args);
        enabled = true;
    }
}
