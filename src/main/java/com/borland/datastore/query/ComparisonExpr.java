package com.borland.datastore.query;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

class ComparisonExpr extends ExprNode {
	/**
	 * Largest depth of both operand types.
	 * */
	int depth;
	
	/**
	 * The common value type of both operands.
	 * */
	int resultType;
	
	/**
	 * Set when one operand is a column reference and the other one a constant.
	 * */
	boolean optimizable;
	
	boolean deactivated;
	
	ComparisonExpr(int pos, int op, Expr a, Expr b) {
		super(pos, op, a, b);
	}

	ComparisonExpr asAnd() {
		return op == 27 ? this : null;
	}
	
	ComparisonExpr self() {
		return this;
	}
	
	void write(CodeBuffer cb, int level) {
		writeBinary(cb, level, 9);
	}
	
	boolean isAndOr() {
		return op == 27 || op == 26;
	}
	
	boolean isAndOrFalsy() {
		return op == 27 || op == 28;
	}
	
	void evaluate(ExecContext ctx) {
		Variant left = ctx.current;
		leftOperand.evaluate(ctx);
		// A NULL left operand leaves the NULL as the result and skips the right operand entirely.
		if (left.isNull()) return; // short-circuit if the left operand is NULL
		Variant right = ctx.pushValue();
		rightOperand.evaluate(ctx);
		if (right.isNull()) {
			// A NULL right operand makes the whole comparison unknown, stored in the left
			// operand's slot.
			ctx.peekValue(1).setUnassignedNull( );
			return;
		}
		boolean result = ValueComparator.compare(op, left, right);
		ctx.peekValue(1).setBoolean(result);
	}

	/**
	 * Both operand types are read before each operand is optimized, so the optimized operands do
	 * not change the common types computed below.
	 */
	Expr optimize(ResolveContext ctx, int flags) {
		ColumnType left = ctx.currentType();
		leftOperand = leftOperand.optimize(ctx, -6);
		ColumnType right = ctx.nextType();
		rightOperand = rightOperand.optimize(ctx, -6);
		checkOperands(ctx, 2, null);
		dataType = ColumnType.commonDataType(left.dataType, right.dataType);
		resultType = ColumnType.commonValueType(left.valueType, right.valueType);
		depth = Math.max(left.depth, right.depth);

		ColumnType dt = ctx.typeAt(1);
		dt.setValueType(11);
		dt.dataType = dataType;
		
		// A data type of 0 gives up on indexing and only simplifies the node.
		if (dataType == 0) return simplify(ctx);
		
		// Indexing is re-checked when it was not yet found possible or the data type is deferred.
		if (!optimizable || ColumnType.isDeferred(dataType)) {
			// The node can use an index only when one side is a column and the other is constant.
			optimizable = (leftOperand.asColumn() != null && right.isConstant()) || (rightOperand.asColumn() != null && ColumnType.isConstantType(left.dataType));
		
			if (optimizable) return optimizeIndexed(ctx);
		}
		return this;
	}
	
	void reportTypeError(int offset, ColumnType left, int rp, ColumnType right) {
		QueryError.incompatibleTypes(pos, op, left, right);
	}

	boolean isComparable(ColumnType left, ColumnType right) {
		return areComparable(op, left, right);
	}
	
	/**
	 * @return true if the operator can handle the two types
	 * */
	static boolean areComparable(int op, ColumnType left, ColumnType right) {
		// Two operands of the null type are always comparable, whatever the operator.
		if (left.isNullType() && right.isNullType()) return true;
		// Differing value types are rejected unless one side is untyped, in which case the typed
		// side decides below.
		if (left.valueType != right.valueType && !left.isUntyped() && !right.isUntyped()) return false;
		// Operators 27 and 24 accept every type pair that passed the value type check.
		if (op == 27 || op == 24) return true;
		// An untyped left operand takes the right operand's value type for this check.
		switch (left.isUntyped() ? right.valueType : left.valueType) {
			case 11:
			case 12:
			case 17:
			case 18:
				return false;
			default:
				return true;
		}
	}
	
	/**
	 * Replaces the operand by a reference to a new result column of the visitor,
	 * casting it to the comparison's type first unless it already is a column of that type.
	 * */
	private final Expr wrapOperand(ExprVisitor v, Expr expr) {
		ColumnExpr column = expr.asColumn();
		ColumnSource source = column == null ? ColumnSource.NONE : column.source;
		int kind = ColumnType.columnKind(expr.dataType);
		// A column already of the comparison's value type and depth is bound as it is; any other
		// operand is cast first, so both sides compare at one type.
		if (column == null || column.column.type.valueType != resultType || column.column.type.depth != depth) {
			expr = v.context.builder.cast(0, expr, new DataTypeExpr(0, resultType, null, 0, 0, depth));
		}
		ExprBinding binding = v.context.builder.bind(0, expr, (ColumnSource) null).asBinding();
		binding.type = new ColumnType(expr.dataType, resultType, depth);
		ResultColumn resultColumn = ResultColumn.create(kind, binding, source, binding.type);
		v.addColumn(resultColumn);
		ColumnExpr ref = v.context.builder.columnRef(0, null, null, null, null, 0).asColumn();
		ref.column = resultColumn;
		ref.dataType = expr.dataType;
		return ref;
	}

	final ComparisonExpr buildAndNode(ExprVisitor v) {
		Expr a = wrapOperand(v, leftOperand);
		Expr b = wrapOperand(v, rightOperand);
		// The rebuilt node always uses operator 27, whatever this node's operator is.
		ComparisonExpr result = v.context.builder.comparison(0, 27, a, b).self();
		result.dataType = dataType;
		return result;
	}
	
	void planEquality(ExprVisitor v) {
		if (op == 27 && ColumnType.isColumnKind(leftOperand.getExprKind()) && ColumnType.isColumnKind(rightOperand.getExprKind())) {
			ColumnExpr ca = leftOperand.asColumn(), cb = rightOperand.asColumn();
			boolean sameForQualInnerJoin = ca != null && cb != null && (ca.column.type.valueType == cb.column.type.valueType);
		
			if (sameForQualInnerJoin) {
				// Value type 10 columns must also agree in precision; a column with no dataset
				// column counts as precision -1.
				if (ca.column.type.valueType == 10) { // such columns must also have the same precision
					Column columnA = ca.column.dataSetColumn, columnB = cb.column.dataSetColumn;
					int sizeA = columnA == null ? -1 : columnA.getPrecision();
					int sizeB = columnB == null ? -1 : columnB.getPrecision();
					sameForQualInnerJoin = (sizeA == sizeB);
				}
			}
	
			v.addEquality(this, sameForQualInnerJoin);
		} else {
			super.planEquality(v);
		}
	}

	/**
	 * For an equality, returns the column side matching the given column (any column if null)
	 * and adds the other side to the list.
	 * */
	ColumnExpr findIndexedSide(ColumnExpr baseTableColumn, ExprList conditions) {
		// Only operator 27 can pick an indexed side.
		if (op != 27) return null;
		
		ColumnExpr ca = leftOperand.asColumn();
		ColumnExpr cb = rightOperand.asColumn();
		// The left side is tried first, so when both sides qualify the left column is returned.
		if (ca != null && (baseTableColumn == null || ca.column == baseTableColumn.column) && ColumnType.isConstantType(rightOperand.dataType)) {
			conditions.add(rightOperand);
			return ca;
		} else if (cb != null && (baseTableColumn == null || cb.column == baseTableColumn.column) && ColumnType.isConstantType(leftOperand.dataType)) {
			conditions.add(leftOperand);
			return cb;
		} else {
			return null; 
		}
	}
	
	void emitPlan(ExprVisitor v) {
		// Operator 24 is never planned as an indexed comparison, even when the node is
		// optimizable.
		if (optimizable && op != 24) {
			v.addIndexedComparison(this);
		} else {
			super.emitPlan(v);
		}
	}

	ColumnExpr getLeftColumnRef() {
		return leftOperand.asColumn();
	}
	
	Expr copyTo(ExecContext ctx, ExprDescriptor e) {
		e.pos = pos;
		e.operand = leftOperand;
		
		// Operators 25 and 26 set the first bound with its operator, 28 and 29 the second bound,
		// and 27 sets both bounds to the same value; any other operator leaves the bounds
		// untouched.
		switch (op) {
			case 25:
			case 26:
				e.op = op;
				e.firstBound = rightOperand;
				break;

			case 27:
				e.secondBound = e.firstBound = rightOperand;
				break;

			case 28:
			case 29:
				e.secondOp = op;
				e.secondBound = rightOperand;
		}

		e.dataType = dataType;
		return null;
	}

	/**
	 * Moves a column reference of level 0 to the left side and builds the index condition
	 * from the right side.
	 * */
	private final Expr optimizeIndexed(ResolveContext ctx) {
		ColumnExpr ca = leftOperand.asColumn();

		// The indexed column must end up on the left at level 0 or below, so the sides are swapped
		// when the left is not such a column.
		if (ca == null || ca.level > 0) {
			swapSides();
			ca = leftOperand.asColumn();
		}
		
		if (ca != null && ca.level <= 0) {
			Expr result = indexCondition(ctx.builder, rightOperand, op, ca);
			// A constant TRUE or FALSE condition replaces the whole comparison; any other
			// condition becomes the new right operand.
			if (result != Expr.FALSE && result != Expr.TRUE) {
				rightOperand = result;
				return this;
			} else {
				result.optimize(ctx, -6);
				return result;
			}
		} else {
			// With no usable column on either side, indexing is turned off for this node.
			optimizable = false;
			return this;
		}
	}
	
	/**
	 * Swaps both operands; every operator but 24 is reflected around 27.
	 * */
	void swapSides() {
		Expr left = leftOperand;
		leftOperand = rightOperand;
		rightOperand = left;
		if (op != 24) {
			// Mirrors the operator around 27, for example 26 becomes 28 and 29 becomes 25.
			op = 27 - (op - 27);
		}
	}
	
	void setDeactivated(boolean deactivated) {
		this.deactivated = deactivated;
	}
	
	boolean isActive() {
		return !deactivated;
	}
}
