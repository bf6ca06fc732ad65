/*
 * Declares abstract factory methods for three kinds of node: expressions (returning Expr), query
 * sources (returning ResetTarget) and statements (returning ParsedStatement). Each method takes an
 * int position first and then the child nodes already built, so a caller assembles a tree from the
 * leaves upward. For example, a ResetTarget from tableList, joinedQuery or selectQuery can be
 * passed to subqueryExpr, subqueryPredicate or a table statement, and Expr and ExprList results
 * feed larger expressions. The class holds no state and fixes no call order, so all behaviour
 * rests with a subclass.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.SortDescriptor;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Vector;

abstract class ExprBuilder
{
  /**
   * The two boxed Boolean parameters can be null as well as true or false, unlike the primitive
   * flag, so a third value is possible.
   */
  abstract Expr columnDefinition(int position, IndexKey name, DataTypeExpr dataType, Expr expr, boolean flag, Boolean option, Boolean otherOption, IndexKey otherName, int kind);
  abstract Expr keyReferenceList(int position, IndexKey first, IndexKey second, IndexKey third, IndexKey fourth, ExprList list);
  abstract Expr keyReference(int position, IndexKey first, IndexKey second, IndexKey third, IndexKey fourth, int kind);
  abstract Expr binaryExpr(int position, Expr left, Expr right);
  abstract Expr unaryExpr(int position, Expr operand);
  abstract Expr exprWithMode(int position, Expr operand, int kind, boolean flag);
  abstract Expr qualifiedField(int position, Expr tableInSchema, IndexKey field);
  abstract Expr emptyExpr(int position);
  /**
   * The literal value arrives as an InputStream rather than as text, so the node receives data
   * that still has to be read.
   */
  abstract Expr streamLiteral(int position, InputStream value);

  /**
   * Four text literal kinds share the same (position, String) signature, so only the method chosen
   * tells them apart.
   */
  abstract Expr stringLiteral(int position, String value);
  abstract Expr textLiteral(int position, String value);
  abstract Expr quotedLiteral(int position, String value);
  abstract Expr parsedLiteral(int position, String value);

  //
  // constant values
  //

  abstract Expr booleanLiteral(int position, boolean value);
  /**
   * There is one factory per numeric type, from double down to byte, plus BigDecimal. No width is
   * changed here, so the caller picks the method that matches the literal's size.
   */
  abstract Expr doubleLiteral(int position, double value);
  abstract Expr floatLiteral(int position, float value);
  abstract Expr bigDecimalLiteral(int position, BigDecimal value);
  abstract Expr longLiteral(int position, long value);
  abstract Expr intLiteral(int position, int value);
  abstract Expr shortLiteral(int position, short value);
  abstract Expr byteLiteral(int position, byte value);

  /**
   * A ResetTarget built by the query methods below can be nested as an expression here.
   */
  abstract Expr subqueryExpr(int position, ResetTarget subquery);
  /**
   * The parameters match the JoinFilter constructor one for one and in the same order.
   */
  abstract Expr aggregate(int position, int opcode, boolean distinct, Expr operand);
  abstract Expr listExpr(int position, ExprList list);
  abstract Expr flagExpr(int position, boolean flag);
  abstract Expr castExpr(int position, Expr operand, DataTypeExpr dataType);
  abstract Expr caseExpr(int position, Expr operand, ExprList list, ExprList otherList, Expr otherExpr);
  abstract Expr operatorExpr(int position, int operator, Expr operand);
  abstract Expr prefixExpr(int position, Expr operand);
  abstract Expr wrappedExpr(int position, Expr operand);
  abstract Expr postfixExpr(int position, Expr operand);
  abstract Expr monadicExpr(int position, Expr operand);
  abstract Expr codedExpr(int position, int operator, Expr operand);
  /**
   * isAll and isNot are separate flags, so all four combinations can be requested.
   */
  abstract Expr quantifiedComparison(int position, Expr left, Expr right, boolean isAll, boolean isNot);
  /**
   * ternaryExpr, triadicExpr, threeOperandExpr and tripleExpr share one (value, from, to)
   * signature. Only the method name selects the node, so the argument order must be kept.
   */
  abstract Expr ternaryExpr(int position, Expr value, Expr from, Expr to);
  /**
   * pairExpr, dyadicExpr, twoOperandExpr and binaryExpr likewise share a single (left, right)
   * signature, so choosing the wrong one still compiles.
   */
  abstract Expr pairExpr(int position, Expr left, Expr right);
  abstract Expr triadicExpr(int position, Expr value, Expr from, Expr to);
  abstract Expr identifier(int position, IndexKey name);
  abstract Expr exprWithCode(int position, Expr operand, int kind);
  /**
   * Unlike subqueryExpr, the subquery here is paired with an operand, a flag and a kind.
   */
  abstract Expr subqueryPredicate(int position, boolean flag, int kind, Expr operand, ResetTarget subquery);
  abstract Expr listPredicate(int position, Expr operand, ExprList list);
  abstract Expr threeOperandExpr(int position, Expr value, Expr from, Expr to);
  abstract Expr tripleExpr(int position, Expr value, Expr from, Expr to);
  abstract Expr singleOperandExpr(int position, Expr operand);
  abstract Expr functionExpr(int position, int operator, Expr operand);
  abstract Expr binaryOperator(int position, int operator, Expr left, Expr right);
  abstract Expr codedPair(int position, int operator, Expr left, Expr right);
  abstract Expr nestedExpr(int position, Expr operand);
  abstract Expr dyadicExpr(int position, Expr left, Expr right);
  abstract Expr twoOperandExpr(int position, Expr left, Expr right);

  /**
   * These five ResetTarget factories build query sources. combinedQuery and joinedQuery each take
   * two ResetTargets, so sources can nest to any depth.
   */
  abstract ResetTarget tableList(int position, ExprList tables);
  abstract ResetTarget combinedQuery(int position, int type, boolean isAll, ResetTarget leftOperand, ResetTarget rightOperand);
  abstract ResetTarget joinedQuery(int position, boolean all, int type, ResetTarget leftOperand, ResetTarget rightOperand, ExprList list, Expr condition);
  abstract ResetTarget tableReference(int position, IndexKey first, IndexKey second, IndexKey third);
  abstract ResetTarget selectQuery(int position, boolean flag, ExprList first, ExprList second, ExprList third, Expr condition, ExprList fourth, Expr otherCondition);

  abstract ParsedStatement keyExprStatement(int position, IndexKey name, Expr expr, ExprList list);
  abstract ParsedStatement keyFlagStatement(int position, IndexKey name, boolean flag, Boolean option);
  abstract ParsedStatement keyExprListStatement(int position, IndexKey name, Expr expr, boolean flag, ExprList list);
  /**
   * This differs from cacheEntryStatement only by the extra trailing Boolean otherOption.
   */
  abstract ParsedStatement cacheEntryOptionStatement(int position, int kind, boolean flag, CacheEntry first, CacheEntry second, CacheEntry third, ColumnBinding binding, int mode, CacheEntry fourth, CacheEntry fifth, Boolean option, Boolean otherOption);
  abstract ParsedStatement cacheEntryStatement(int position, int kind, boolean flag, CacheEntry first, CacheEntry second, CacheEntry third, ColumnBinding binding, int mode, CacheEntry fourth, CacheEntry fifth, Boolean option);
  abstract ParsedStatement keyOptionStatement(int position, IndexKey name, Boolean option);
  abstract ParsedStatement keyPairStatement(int position, IndexKey name, IndexKey otherName, ExprList list);
  abstract ParsedStatement tableOptionStatement(int position, ResetTarget table, Boolean option);
  abstract ParsedStatement tablePairStatement(int position, ResetTarget table, ResetTarget otherTable, String text, CacheEntry entry, ExprList list, boolean flag, boolean otherFlag);
  abstract ParsedStatement pageStoreStatement(int position, PageStore store, ExprList list);
  abstract ParsedStatement procedureCall(int position, StoredProcCall procedure, ParamExpr parameter, ExprList list);
  abstract ParsedStatement tableFlagStatement(int position, ResetTarget table, boolean flag);
  abstract ParsedStatement tableExprStatement(int position, ResetTarget table, Expr expr, boolean flag, IndexKey name);
  abstract ParsedStatement codedKeyStatement(int position, int operator, IndexKey name);
  abstract ParsedStatement simpleStatement(int position);
  abstract ParsedStatement emptyStatement(int position);
  abstract ParsedStatement listStatement(int position, ExprList list);
  /**
   * The five raw Vector parameters carry no element type, so nothing here constrains what they
   * hold.
   */
  abstract ParsedStatement tableDefinition(int position, ResetTarget table, ResetTarget otherTable, ExprList columns, Vector first, ExprList list, Boolean option, Vector second, Vector third, Vector fourth, Vector fifth);
  abstract ParsedStatement tableKeyStatement(int position, ResetTarget table, IndexKey name);
  /**
   * The parameters match the SortStatement constructor, which takes the table's binding from the
   * ResetTarget.
   */
  abstract ParsedStatement sortStatement(int position, ResetTarget table, SortDescriptor sortDescriptor);
  abstract ParsedStatement tableSettingStatement(int position, ResetTarget table, Boolean option);
  abstract ParsedStatement tableListStatement(int position, ResetTarget table, ExprList list, Vector first, Vector second, boolean flag);
  abstract ParsedStatement tableSourceStatement(int position, ResetTarget table, ExprList list, ResetTarget source, ExprList sourceList);
  abstract ParsedStatement tableTransferStatement(int position, ResetTarget table, ExprList list, ResetTarget source, ExprList sourceList);
  abstract ParsedStatement tableExprListStatement(int position, ResetTarget table, Expr expr, ExprList list);
  /**
   * tableFilterStatement and tableCountStatement share the table-plus-two-lists shape and differ
   * only in the middle argument: an Expr here, an int count in the next method.
   */
  abstract ParsedStatement tableFilterStatement(int position, ResetTarget table, ExprList list, Expr expr, ExprList otherList);
  abstract ParsedStatement tableCountStatement(int position, ResetTarget table, ExprList list, int count, ExprList otherList);
}
