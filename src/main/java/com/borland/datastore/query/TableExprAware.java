/*
 * Callbacks for attaching a QueryNode and for raising a level.
 */
package com.borland.datastore.query;

interface TableExprAware {
	void setCorrespondingTableExpr(QueryNode qn);
	void incrementLevel();
}
