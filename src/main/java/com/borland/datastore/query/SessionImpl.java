/*
 * Turns parser callbacks into node objects: each method constructs one new node from its
 * arguments, with the source position first, and returns it. The methods add no checks of their
 * own and keep no shared state. They fall into three groups by return type: expression nodes
 * (Expr), table and set sources (ResetTarget), and whole statements (ParsedStatement). Several
 * statement builders take nodes produced by earlier builders, so callers must downcast those
 * results first.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.SortDescriptor;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Vector;

/**
 * Builds expression trees from function callbacks received from the SQL parser.
 */
class SessionImpl extends ExprBuilder {
  /**
   * The boxed nullable and readonly flags may also be null, and every argument reaches the
   * ResultExpr constructor unchanged.
   */
  Expr newResultExpr(int position, Identifier colName,
                     DataTypeExpr returnType, Expr operand,
                     boolean temporary, Boolean nullable, Boolean readonly,
                     Identifier extType, int resultType) {
    return new ResultExpr(position, colName, returnType, operand,
                          temporary, nullable, readonly, extType, resultType);
  }

  /**
   * The StoredProcCall built here is typed as Expr, so it must be cast back before it is passed to
   * newProcedureCall, which takes a StoredProcCall.
   */
  Expr newStoredProcCall(int position, Identifier catalogName,
                         Identifier schemaName, Identifier methodName,
                         Identifier methodAlias, ExprList callSig) {
    return new StoredProcCall(position, catalogName, schemaName, methodName,
                              methodAlias, callSig);
  }

  /**
   * Arguments are forwarded in order; ExprVisitor.wrapSubquery builds the same node type directly
   * with null names and correlation 0.
   */
  Expr newColumnExpr(int position, Identifier tableName, Identifier groupName,
                     Identifier columnName, Identifier colAlias, int correlation) {
    return new ColumnExpr(position, tableName, groupName, columnName, colAlias, correlation);
  }

  /**
   * The sort direction is itself an expression node rather than a flag.
   */
  Expr newOrderSpec(int position, Expr colSpec, Expr sortDir) {
    return new OrderSpec(position, colSpec, sortDir);
  }

  /**
   * The node only wraps the operand and delegates evaluation and code generation to it.
   */
  Expr newUnionNode(int position, Expr expr) {
    return new UnionNode(position, expr);
  }

  Expr newOrderByKey(int position, Expr operand, int index,
                     boolean caseInsensitive) {
    return new OrderByKey(position, operand, index, caseInsensitive);
  }

  Expr newExprBinding(int position, Expr operand, Identifier columnName) {
    return new ExprBinding(position, operand, columnName);
  }

  Expr newNullExpr(int position) {
    return new NullExpr(position);
  }

  /**
   * The stream object itself is handed to the literal; nothing here reads it.
   */
  Expr newBlobLiteral(int position, InputStream value) {
    return new BlobLiteral(position, value);
  }

  /**
   * Date, time and timestamp values arrive as text and are passed to the node as the same string.
   */
  Expr newTimestampConstant(int position, String value) {
    return new TimestampConstant(position, value);
  }

  Expr newTimeLiteral(int position, String value) {
    return new TimeLiteral(position, value);
  }

  Expr newDateLiteral(int position, String value) {
    return new DateLiteral(position, value);
  }

  Expr newLiteralExpr(int position, String value) {
    return new LiteralExpr(position, value);
  }

  Expr newBooleanLiteral(int position, boolean value) {
    return new BooleanLiteral(position, value);
  }

  Expr newDoubleLiteral(int position, double value) {
    return new DoubleLiteral(position, value);
  }

  Expr newFloatLiteral(int position, float value) {
    return new FloatLiteral(position, value);
  }

  Expr newDecimalLiteral(int position, BigDecimal value) {
    return new DecimalLiteral(position, value);
  }

  /**
   * Each numeric width has its own literal class, chosen by which factory the caller invokes.
   */
  Expr newLongLiteral(int position, long value) {
    return new LongLiteral(position, value);
  }

  /**
   * Parameters are referred to by number here, while newParamExpr refers to them by column name.
   */
  Expr newParamRef(int position, int paramNumber) {
    return new ParamRef(position, paramNumber);
  }

  Expr newShortLiteral(int position, short value) {
    return new ShortLiteral(position, value);
  }

  /**
   * The byte literal prints and evaluates to exactly this value.
   */
  Expr newByteLiteral(int position, byte value) {
    return new ByteLiteral(position, value);
  }

  Expr newResetTargetExpr(int position, ResetTarget target) {
    return new ResetTargetExpr(position, target);
  }

  Expr newJoinFilter(int position, int index, boolean leftHand, Expr lhs) {
    return new JoinFilter(position, index, leftHand, lhs);
  }

  Expr newCoalesceExpr(int position, ExprList args) {
    return new CoalesceExpr(position, args);
  }

  Expr newBooleanConstExpr(int position, boolean isLiteralTrue) {
    return new BooleanConstExpr(position, isLiteralTrue);
  }

  Expr newTypedExpr(int position, Expr operand, DataTypeExpr type) {
    return new TypedExpr(position, operand, type);
  }

  /**
   * The when and then parts arrive as separate lists, and the else part as a single expression.
   */
  Expr newCaseExpr(int position, Expr expr, ExprList whenClauses,
                   ExprList thenClauses, Expr elseClause) {
    return new CaseExpr(position, expr, whenClauses, thenClauses, elseClause);
  }

  Expr newDatePartExpr(int position, int datePart, Expr expr) {
    return new DatePartExpr(position, datePart, expr);
  }

  Expr newNotExpr(int position, Expr test) {
    return new NotExpr(position, test);
  }

  Expr newValueExpr(int position, Expr expr) {
    return new ValueExpr(position, expr);
  }

  Expr newUpperCaseExpr(int position, Expr operand) {
    return new UpperCaseExpr(position, operand);
  }

  Expr newLowerCaseExpr(int position, Expr operand) {
    return new LowerCaseExpr(position, operand);
  }

  /**
   * The int argument becomes the LengthExpr operator. It decides between plain character length,
   * the weighted count for 188 and 189, and the times-eight result for 188.
   */
  Expr newLengthExpr(int position, int type, Expr operand) {
    return new LengthExpr(position, type, operand);
  }

  Expr newTrimExpr(int position, Expr targetChar, Expr operand,
                   boolean leftFlag, boolean rightFlag) {
    return new TrimExpr(position, targetChar, operand, leftFlag, rightFlag);
  }

  /**
   * The start position and character count are expression nodes, not ints.
   */
  Expr newSubstringExpr(int position, Expr target, Expr indexPos, Expr numChars) {
    return new SubstringExpr(position, target, indexPos, numChars);
  }

  Expr newConcatExpr(int position, Expr lhs, Expr rhs) {
    return new ConcatExpr(position, lhs, rhs);
  }

  Expr newInstrExpr(int position, Expr strFind, Expr direction, Expr rhs) {
    return new InstrExpr(position, strFind, direction, rhs);
  }

  Expr newParamExpr(int position, Identifier columnName) {
    return new ParamExpr(position, columnName);
  }

  Expr newBooleanTestExpr(int position, Expr expr, int predicate_type) {
    return new BooleanTestExpr(position, expr, predicate_type);
  }

  /**
   * The node's target and operand are what ExprVisitor.wrapSubquery later turns into an extra
   * cursor and a comparison.
   */
  Expr newSubqueryRef(int position, boolean typeName, int operand,
                      Expr testNode, ResetTarget target) {
    return new SubqueryRef(position, typeName, operand, testNode, target);
  }

  Expr newInExpr(int position, Expr testNode, ExprList valueList) {
    return new InExpr(position, testNode, valueList);
  }

  Expr newLikeExpr(int position, Expr lhs, Expr pattern, Expr escape) {
    return new LikeExpr(position, lhs, pattern, escape);
  }

  Expr newExprDescriptor(int position, Expr lchild, Expr lspec, Expr rspec) {
    return new ExprDescriptor(position, lchild, lspec, rspec);
  }

  Expr newIsNullExpr(int position, Expr target) {
    return new IsNullExpr(position, target);
  }

  Expr newUnaryOpExpr(int position, int op, Expr operand) {
    return new UnaryOpExpr(position, op, operand);
  }

  Expr newBinaryOpExpr(int position, int type, Expr lhs, Expr rhs) {
    return new BinaryOpExpr(position, type, lhs, rhs);
  }

  Expr newComparisonExpr(int position, int type, Expr lhs, Expr rhs) {
    return new ComparisonExpr(position, type, lhs, rhs);
  }

  Expr newExistsExpr(int position, Expr target) {
    return new ExistsExpr(position, target);
  }

  Expr newConditionalExpr(int position, Expr condition, Expr thenClause) {
    return new ConditionalExpr(position, condition, thenClause);
  }

  /**
   * Only two operands are taken, so chains of conditions must be built by nesting calls.
   */
  Expr newLogicalExpr(int position, Expr lhs, Expr rhs) {
    return new LogicalExpr(position, lhs, rhs);
  }

  /**
   * Source-level builders from here on return ResetTarget rather than Expr.
   */
  ResetTarget newSortNode(int position, ExprList sortClause) {
    return new SortNode(position, sortClause);
  }

  /**
   * The opType code and the preserveAll flag are stored on the set operation node unchanged.
   */
  ResetTarget newSetOpNode(int position, int opType, boolean preserveAll,
                           ResetTarget lhs, ResetTarget rhs) {
    return new SetOpNode(position, opType, preserveAll, lhs, rhs);
  }

  /**
   * The join receives both a column list clause and a condition expression, along with the
   * natural-join flag and the joinType code.
   */
  ResetTarget newJoinNode(int position, boolean naturalJoin, int joinType,
                          ResetTarget lhs, ResetTarget rhs, ExprList clause,
                          Expr condition) {
    return new JoinNode(position, naturalJoin, joinType, lhs, rhs, clause,
                        condition);
  }

  /**
   * ColumnBinding is returned as ResetTarget but is taken as a ColumnBinding by newGrantStatement
   * and newRevokeStatement, so callers cast it.
   */
  ResetTarget newColumnBinding(int position, Identifier name, Identifier type,
                               Identifier summary) {
    return new ColumnBinding(position, name, type, summary);
  }

  /**
   * The returned TableDescriptor, typed as ResetTarget, is the input newSubqueryExpr expects after
   * a cast.
   */
  ResetTarget newTableDescriptor(int position, boolean systable,
                                 ExprList fromClause, ExprList whereClause,
                                 ExprList groupBy, Expr having,
                                 ExprList alwaysNull, Expr forClause) {
    return new TableDescriptor(position, systable, fromClause, whereClause,
                               groupBy, having, alwaysNull, forClause);
  }

  /**
   * Statement-level nodes from here on are built as ParsedStatement instead of Expr.
   */
  ParsedStatement newColumnDefStatement(int position, Identifier colName,
                                   Expr extendedDecl, ExprList typeDecl) {
    return new ColumnDefStatement(position, colName, extendedDecl, typeDecl);
  }

  /**
   * The boxed restrict argument may be null as well as true or false, and it is forwarded
   * unchanged.
   */
  ParsedStatement newDropUserNode(int position, Identifier userName, boolean yesNo,
                             Boolean restrict) {
    return new DropUserNode(position, userName, yesNo, restrict);
  }

  ParsedStatement newCreateUserOrRole(int position, Identifier entity,
                                 Expr identity, boolean isUserDecl,
                                 ExprList options) {
    return new CreateUserOrRole(position, entity, identity, isUserDecl,
                                options);
  }

  /**
   * Takes the same arguments as newGrantStatement plus a trailing restrict flag.
   */
  ParsedStatement newRevokeStatement(int position, int type, boolean isUserRef,
                                ValueList subjects, ValueList argList,
                                ValueList objects, ColumnBinding cols,
                                int cacheResult, ValueList grantees,
                                ValueList groups, Boolean adminOption,
                                Boolean restrictFlag) {
    return new RevokeStatement(position, type, isUserRef, subjects, argList,
                               objects, cols, cacheResult, grantees, groups,
                               adminOption, restrictFlag);
  }

  ParsedStatement newGrantStatement(int position, int type, boolean isUserRef,
                               ValueList subjects, ValueList argList,
                               ValueList objects, ColumnBinding cols,
                               int cacheResult, ValueList grantees,
                               ValueList groups, Boolean adminOption) {
    return new GrantStatement(position, type, isUserRef, subjects, argList,
                              objects, cols, cacheResult, grantees, groups,
                              adminOption);
  }

  ParsedStatement newDropSchemaStatement(int position, Identifier schemaName,
                                    Boolean restrict) {
    return new DropSchemaStatement(position, schemaName, restrict);
  }

  ParsedStatement newRenameStatement(int position, Identifier oldName,
                                Identifier newName, ExprList clause) {
    return new RenameStatement(position, oldName, newName, clause);
  }

  ParsedStatement newBooleanTestExpr2(int position, ResetTarget target,
                                 Boolean isTrue) {
    return new BooleanTestExpr2(position, target, isTrue);
  }

  ParsedStatement newAlterSpec(int position, ResetTarget target,
                          ResetTarget keyDecl, String filterOp,
                          ValueList valueList, ExprList colList,
                          boolean isUnique, boolean useHeader) {
    return new AlterSpec(position, target, keyDecl, filterOp, valueList,
                         colList, isUnique, useHeader);
  }

  ParsedStatement newSubqueryExpr(int position, TableDescriptor numParams,
                             ExprList callSig) {
    return new SubqueryExpr(position, numParams, callSig);
  }

  /**
   * Expects the procedure reference and output list produced by newStoredProcCall and
   * newParamExpr, cast to their concrete types.
   */
  ParsedStatement newProcedureCall(int position, StoredProcCall procRef,
                              ParamExpr outList, ExprList inList) {
    return new ProcedureCall(position, procRef, outList, inList);
  }

  ParsedStatement newCursorTableStatement(int position, ResetTarget target,
                                     boolean params) {
    return new CursorTableStatement(position, target, params);
  }

  ParsedStatement newAddMethodStatement(int position, ResetTarget methodName,
                                   Expr returnType, boolean isMerged,
                                   Identifier className) {
    return new AddMethodStatement(position, methodName, returnType, isMerged, className);
  }

  ParsedStatement newTypeCastExpr(int position, int precision, Identifier typeName) {
    return new TypeCastExpr(position, precision, typeName);
  }

  ParsedStatement newSavepointNode(int position) {
    return new SavepointNode(position);
  }

  ParsedStatement newTerminalExpr(int position) {
    return new TerminalExpr(position);
  }

  ParsedStatement newSortedExprList(int position, ExprList array) {
    return new SortedExprList(position, array);
  }

  /**
   * Clauses arrive in mixed containers: where and use_keys as ExprList, and grouping, ordering,
   * pre-filter, join-filter and update flags as Vector.
   */
  ParsedStatement newSelectNode(int position, ResetTarget expr, ResetTarget from,
                           ExprList where, Vector groupBy, ExprList use_keys,
                           Boolean metaDataType, Vector orderBy, Vector preFilter,
                           Vector joinFilter, Vector updateFlags) {
    return new SelectNode(position, expr, from, where, groupBy,
                          use_keys, metaDataType, orderBy, preFilter, joinFilter,
                          updateFlags);
  }

  ParsedStatement newNamedTargetStatement(int position, ResetTarget expr,
                                     Identifier tableName) {
    return new NamedTargetStatement(position, expr, tableName);
  }

  ParsedStatement newSortStatement(int position, ResetTarget expr,
                              SortDescriptor sortDesc) {
    return new SortStatement(position, expr, sortDesc);
  }

  ParsedStatement newTableStatement(int position, ResetTarget convert,
                               Boolean targetRef) {
    return new TableStatement(position, convert, targetRef);
  }

  /**
   * The having and keys clauses arrive as Vector, while the grouping list is an ExprList.
   */
  ParsedStatement newResultSetExpr(int position, ResetTarget target, ExprList group,
                              Vector having, Vector keys, boolean wildList) {
    return new ResultSetExpr(position, target, group, having, keys, wildList);
  }

  ParsedStatement newDerivedTableNode(int position, ResetTarget target,
                                 ExprList from, ResetTarget correlation,
                                 ExprList where) {
    return new DerivedTableNode(position, target, from, correlation, where);
  }

  /**
   * Each of the insert, delete and update builders forwards its returning list unchanged.
   */
  ParsedStatement newInsertStatement(int position, ResetTarget target,
                                ExprList exprs, ResetTarget values,
                                ExprList returning) {
    return new InsertStatement(position, target, exprs, values, returning);
  }

  /**
   * Unlike newUpdateQuery, which takes an ExprList, the where clause here is a single Expr.
   */
  ParsedStatement newDeleteStatement(int position, ResetTarget from,
                                Expr where, ExprList returning) {
    return new DeleteStatement(position, from, where, returning);
  }

  ParsedStatement newUpdateQuery(int position, ResetTarget from, ExprList where,
                            Expr set, ExprList returning) {
    return new UpdateQuery(position, from, where, set, returning);
  }

  /**
   * Skip and limit clauses are ExprLists, and fractionMode is passed through as a plain int.
   */
  ParsedStatement newLimitNode(int position, ResetTarget from, ExprList skipNode,
                          int fractionMode, ExprList limitNode) {
    return new LimitNode(position, from, skipNode, fractionMode, limitNode);
  }
}
