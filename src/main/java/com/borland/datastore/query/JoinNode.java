/*
 * Parse-tree node for a join of two query nodes. resolve resolves both children in fresh scopes,
 * turns natural or listed key columns into equality conditions added to the join filter, and
 * builds a ColumnSet describing the joined output, including merged key columns. emitCode writes
 * the join back out as tokens. openCursor opens both children, binds the filter in a two-cursor
 * scope and wraps the JoinCursor made by the scope's visitor in a cursor from the query state.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

import java.util.Hashtable;
import java.util.Vector;

class JoinNode extends QueryNode {
  QueryNode leftChild;
  QueryNode rightChild;
  ColumnSet joinDescriptor;
  int joinType;
  /**
   * Key column names, taken from the constructor's list or collected by collectNaturalKeys;
   * resolveEqualityKeys turns each one into a condition on the filter.
   */
  Expr[] equalityKeys;
  Expr joinFilter;
  boolean isNatural;
  /**
   * Set by resolve for any join type other than 140, so every later resolve marks the resolver as
   * having an outer join.
   */
  private boolean needsReset;
  /**
   * Key columns gathered by resolveEqualityKeys; their count is subtracted from the total width
   * when column aliases are checked.
   */
  private RefList rightKeys;
  private RefList leftKeys;
  /**
   * Maps each key column's name to its left-side column; passed into the descriptor.
   */
  private Hashtable columnMap;

  JoinNode asJoin() {
    return this;
  }

  Identifier getTableName() {
    return null;
  }

  ColumnSet getDescriptor() {
    return this.joinDescriptor;
  }

  void collectColumns(Vector tables, Vector columns) {
    this.leftChild.collectColumns(tables, columns);
    this.rightChild.collectColumns(tables, columns);
  }

  /**
   * Tokens are written in this order: left child, optional natural marker, join type unless it is
   * 140, join token, right child, then either the filter or the key list with a separator between
   * entries. When both exist, the filter is emitted.
   */
  void emitCode(CodeBuffer buffer, int precedence) {
    this.emitOpen(buffer, precedence, 2);
    this.leftChild.emitCode(buffer, 3);
    if (this.isNatural) {
      buffer.append(143);
    }

    if (this.joinType != 140) {
      buffer.append(this.joinType);
    }

    buffer.append(136);
    this.rightChild.emitCode(buffer, 3);
    if (this.joinFilter != null) {
      buffer.append(87);
      this.joinFilter.emit(buffer, 0);
    } else if (this.equalityKeys != null) {
      buffer.append(144);
      buffer.append(13);

      for(int index = 0; index < this.equalityKeys.length; ++index) {
        if (index > 0) {
          buffer.append(11);
        }

        this.equalityKeys[index].emit(buffer, 0);
      }

      buffer.append(14);
    }

    this.emitClose(buffer, precedence, 2);
  }

  int opcode() {
    return 136;
  }

  /**
   * The filter is bound to the scope and walked by its first visitor before that visitor builds
   * the two sources and the JoinCursor. The join gets its parent after the state opens it, and an
   * aliased join also takes the descriptor as its layout so remap copies ordinals into it. The
   * scope is closed before returning.
   */
  Cursor openCursor(ExecContext context, boolean topLevel) {
    CursorScope scope = context.openScope(2, false);
    Cursor leftCursor = scope.cursors[0] = this.leftChild.openCursor(context, true);
    Cursor rightCursor = scope.cursors[1] = this.rightChild.openCursor(context, true);
    scope.bind(this.joinFilter);
    ExprVisitor visitor = scope.visitors[0];
    if (this.joinFilter != null) {
      this.joinFilter.accept(visitor);
    }

    CursorSource leftSource = visitor.source(0, this.leftChild, leftCursor);
    CursorSource rightSource = visitor.source(1, this.rightChild, rightCursor);
    JoinCursor join = visitor.join(this.joinType, leftSource, rightSource);
    Cursor cursor = context.state.open(context, join, false);
    join.setParentCursor(cursor);
    if (super.alias != null) {
      join.layout = this.joinDescriptor;
    }

    context.closeScope(scope);
    return cursor;
  }

  /**
   * For an aliased join, each descriptor column still referenced adds one reference to its origin
   * before the children reset. The filter is then propagated with the fixed depth -999.
   */
  void resetState() {
    ColumnSet descriptor;
    int index;
    if (super.alias != null) {
      descriptor = this.joinDescriptor;
      for(index = 0; index < descriptor.columns.length; ++index) {
        if (descriptor.columns[index].refCount > 0) {
          descriptor.columns[index].origin.refCount++;
        }
      }
    }

    this.leftChild.resetState();
    this.rightChild.resetState();
    if (this.joinFilter != null) {
      this.joinFilter.propagateDepth(-999);
    }

  }

  void propagateDepth(int depth) {
    this.leftChild.propagateDepth(depth);
    this.rightChild.propagateDepth(depth);
    if (this.joinFilter != null) {
      this.joinFilter.propagateDepth(depth);
    }

  }

  void propagateClear() {
    this.leftChild.propagateClear();
    this.rightChild.propagateClear();
  }

  boolean isJoin() {
    return true;
  }

  /**
   * Work is skipped when a descriptor exists, unless the resolver asks for a rebuild. The level is
   * swapped to -1 while the children and filter resolve, then restored and applied to both column
   * sets and the new descriptor.
   */
  void resolve(ResolveContext resolver, int flags) {
    if (this.joinDescriptor == null || resolver.rebuild) {
      if (this.joinType != 140) {
        this.needsReset = true;
      }

      this.columnMap = null;
      this.rightKeys = null;
      int width = 0;
      int level = resolver.swapLevel(-1);
      resolver.nextScope();
      // Each child resolves in its own scope, which is why nextScope precedes each call.
      this.leftChild = this.leftChild.resolveSource(resolver, false, false, -10);
      resolver.nextScope();
      this.rightChild = this.rightChild.resolveSource(resolver, false, false, -10);
      ColumnSet leftColumns = this.leftChild.getDescriptor();
      ColumnSet rightColumns = this.rightChild.getDescriptor();
      if (this.isNatural) {
        // Natural keys are collected first, so they follow the same path as an explicit key list.
        this.collectNaturalKeys(resolver, leftColumns, rightColumns);
      }

      if (this.equalityKeys != null) {
        this.resolveEqualityKeys(resolver, leftColumns, rightColumns);
      }

      // The filter, possibly extended with key conditions, must resolve to type 11; otherwise a
      // bad-condition error is raised.
      if (this.joinFilter != null) {
        this.joinFilter = this.joinFilter.resolve(resolver, 11);
        if (!resolver.isResultType(11)) {
          QueryError.badCondition(super.pos, 87, resolver.resultTypeName());
        }
      }

      resolver.swapLevel(level);
      leftColumns.setLevel(level);
      rightColumns.setLevel(level);
      if (super.columnAliases != null) {
        width = leftColumns.columns.length + rightColumns.columns.length;
        int mergedCount = this.rightKeys != null ? this.rightKeys.count : 0;
        // Aliases must cover every column except the merged keys, e.g. 3 left and 4 right columns
        // with 2 keys need 5 aliases.
        if (super.columnAliases.length != width - mergedCount) {
          QueryError.columnCountMismatch(super.pos, 136);
        }
      }

      Identifier name = super.alias != null ? super.alias : Identifier.NO_ALIAS;
      this.joinDescriptor = new ColumnSet(name, this, leftColumns, rightColumns, this.rightKeys, this.leftKeys, this.columnMap, super.options, super.alias);
      this.joinDescriptor.setLevel(level);
    }

    // Checked outside the rebuild branch, so a join that is already resolved still marks the
    // resolver.
    if (this.needsReset) {
      resolver.hasOuterJoin = true;
    }

  }

  boolean isPlainJoin() {
    return super.alias == null;
  }

  /**
   * For each key, both sides must have the named column. The existing reference is bound to the
   * left child and a new reference to the right child. Their binary expression is combined with
   * any existing filter using and.
   */
  private final void resolveEqualityKeys(ResolveContext resolver, ColumnSet leftColumns, ColumnSet rightColumns) {
    for(int index = 0; index < this.equalityKeys.length; ++index) {
      ColumnExpr leftRef = this.equalityKeys[index].asColumn();
      ResultColumn leftColumn = leftColumns.findColumn(leftRef.columnName);
      ResultColumn rightColumn = rightColumns.findColumn(leftRef.columnName);
      if (leftColumn == null) {
        QueryError.leftColumnMissing(leftRef.pos, leftRef.columnName);
      }

      if (rightColumn == null) {
        QueryError.rightColumnMissing(leftRef.pos, leftRef.columnName);
      }

      ColumnExpr rightRef = resolver.factory.columnRef(super.pos, leftRef.columnName, null, null, null, 0).asColumn();
      leftRef.column = leftColumn;
      rightRef.column = rightColumn;
      leftRef.correspondingTable = this.leftChild;
      rightRef.correspondingTable = this.rightChild;
      leftRef.bind();
      rightRef.bind();
      Expr equality = resolver.factory.binary(super.pos, 27, leftRef, rightRef);
      this.joinFilter = this.joinFilter == null ? equality : resolver.factory.and(super.pos, this.joinFilter, equality);
      if (this.columnMap == null) {
        this.columnMap = resolver.newHashtable();
        this.rightKeys = new RefList(6);
        this.leftKeys = new RefList(6);
      }

      this.columnMap.put(leftColumn.column.getColumnName(), leftColumn);
      // The join type decides which column stands for the key in the output: the left column for
      // 137 and 140, and the right column, linked from the left one, for 138.
      switch(this.joinType) {
      case 137:
      case 140:
        this.rightKeys.add(leftColumn);
        this.leftKeys.add(rightColumn);
        break;
      case 138:
        resolver.columnLinks.link(leftColumn, rightColumn);
        this.rightKeys.add(rightColumn);
        this.leftKeys.add(leftColumn);
        break;
      case 139:
        // a full join exposes the coalesced value of both key columns
        Expr merged = resolver.factory.coalesce(super.pos, ExprList.of(new Expr[]{leftRef, rightRef}));
        ColumnType mergedType = leftColumn.typeInfo;
        DataTypeExpr castType;
        // Differing types or scales produce a merged type with the larger scale. Type 6 or 7 on
        // either side forces type 7 with scale 0; otherwise the larger type code wins, e.g. 4 and
        // 5 give 5. The coalesce is then cast to the merged type.
        if (leftColumn.typeInfo.dataType != rightColumn.typeInfo.dataType || leftColumn.typeInfo.scale != rightColumn.typeInfo.scale) {
          mergedType = new ColumnType(leftColumn.typeInfo.ordinal, leftColumn.typeInfo.dataType, Math.max(leftColumn.typeInfo.scale, rightColumn.typeInfo.scale));
          int leftType = leftColumn.typeInfo.dataType;
          int rightType = rightColumn.typeInfo.dataType;
          if (leftType != rightType) {
            if (leftType == 7 || leftType == 6 || rightType == 7 || rightType == 6) {
              mergedType.dataType = 7;
              mergedType.scale = 0;
            } else {
              mergedType.dataType = Math.max(leftType, rightType);
            }
          }

          castType = new DataTypeExpr(0, mergedType.dataType, null, -1, -1, mergedType.scale);
          merged = resolver.factory.cast(0, merged, castType);
        }

        // The merged column is registered and linked from the left column, and both original
        // columns are recorded in leftKeys.
        ResultColumn mergedColumn = ResultColumn.create(super.pos, merged, leftColumn.name, mergedType);
        resolver.columnLinks.add(mergedColumn, true);
        resolver.columnLinks.link(leftColumn, mergedColumn);
        this.rightKeys.add(mergedColumn);
        this.leftKeys.add(leftColumn);
        this.leftKeys.add(rightColumn);
        break;
      default:
        QueryError.internalError();
      }
    }

  }

  /**
   * Each left column name also found on the right becomes an unqualified column reference, kept in
   * left column order.
   */
  private final void collectNaturalKeys(ResolveContext resolver, ColumnSet leftColumns, ColumnSet rightColumns) {
    ExprList names = ExprList.obtain();

    for(int index = 0; index < leftColumns.columns.length; ++index) {
      Identifier name = leftColumns.columns[index].name;
      if (rightColumns.findColumn(name) != null) {
        names.add(resolver.factory.columnRef(super.pos, name, null, null, null, 0));
      }
    }

    this.equalityKeys = ExprList.toExprArray(names);
  }

  JoinNode(int position, boolean isNatural, int joinType, QueryNode leftChild, QueryNode rightChild, ExprList usingColumns, Expr joinFilter) {
    super(position);
    this.isNatural = isNatural;
    this.joinType = joinType;
    this.leftChild = leftChild;
    this.rightChild = rightChild;
    this.equalityKeys = ExprList.toExprArray(usingColumns);
    this.joinFilter = joinFilter;
  }
}
