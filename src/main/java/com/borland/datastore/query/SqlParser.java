/*
 * Recursive-descent parser that turns SQL text, tokenized by a KeywordTable, into expression and
 * query trees built through an ExprBuilder. parseStatement sets the tokenizer source and clears
 * the tracking lists. It then parses one statement that must start with token 55, skips any run of
 * token 12, and requires token 126 at the end. Every parse method reads the current token from the
 * shared tokenizer, advances with next(), and stops on the first token it did not consume, so
 * callers test tokenizer.token right after each call. Parameter references are gathered in
 * expressions and handed to the builder with the statement. Where input is ambiguous, the parser
 * saves the tokenizer state and tries one reading; on QueryError it restores the state, tries
 * another, and rethrows whichever error got further.
 */
package com.borland.datastore.query;

import java.io.ByteArrayInputStream;
import java.util.Locale;

/*package*/abstract class SqlParser
{
/* fields */
  ExprBuilder builder;
  /**
   * Shared cursor over the token stream; token, tokenClass, position and the literal value fields
   * describe the current token for every method.
   */
  KeywordTable tokenizer;
  /**
   * Parameter references collected during one parse; created lazily by addExpression and set back
   * to null by reset, so it is null when a statement has none.
   */
  ExprList expressions;
  /**
   * Table references recorded by addStatement, which appends only while this is non-null; reset
   * sets it back to null.
   */
  ExprList statements;

  DataStoreModel model;

/* forward declarations */
  abstract DataTypeExpr parseDataType();

/*------------------------------------------------------------------------------------
 * Helper methods
 */
  final void failExpected(int pos, int expected, int found)
  {
    // Both token codes are turned into display text so the report names the expected and the found
    // token.
    QueryError.expectedToken(pos, KeywordTable.tokenText(expected), KeywordTable.tokenText(found));
  }

  /**
   * Reads an integer literal of token kind 3, 4 or 5, narrowing the tokenizer's long value to int,
   * which drops any high bits; any other token is reported as expecting token 5, and 0 is
   * returned.
   */
  final int readInt()
  {
    int val = 0;
    switch(tokenizer.token) {
    case 3:
    case 4:
    case 5:
      val = (int)tokenizer.longValue;
      tokenizer.next();
      break;
    default:
      expect(5);
    }
    return val;
  }

  /**
   * Consumes the current token when it equals t and returns t; otherwise it reports the mismatch
   * at the current position without advancing and returns -1.
   */
  final int expect(int t)
  {
    if(tokenizer.token == t) {
      tokenizer.next();
      return t;
    }
    failExpected(tokenizer.position, t, tokenizer.token);
    return -1;
  }

  /**
   * Optional-token test: consumes the token and returns true on a match, otherwise leaves the
   * stream untouched.
   */
  final boolean accept(int t)
  {
    if(tokenizer.token == t) {
      tokenizer.next();
      return true;
    }
    return false;
  }

/*------------------------------------------------------------------------------------
 * Parse keyword construct methods
 */

  private final Expr parseSetClause()
  {
    // The target is parsed as a column or function reference; the position kept is that of the
    // token 27 separator, which the builder receives for the whole clause.
    Expr column = parseAggregateCall();
    int pos = tokenizer.position;
    expect(27);
    Expr expr = parseSetValue();
    return builder.setClause(pos, column, expr);
  }

  private final Expr parseSetValue()
  {
    int pos = tokenizer.position;
    // Token 108 yields null instead of an expression, so callers' value lists can hold null
    // entries.
    if(tokenizer.token == 108) {
      tokenizer.next();
      return null;
    } else if(tokenizer.token == 52) {
      tokenizer.next();
      return builder.setValue(pos, builder.nullLiteral(pos));
    } else {
      return builder.setValue(pos, parseLogicalExpr());
    }
  }

  /**
   * Skips the leading keyword, requires token 56, then reads one table spec and an optional
   * condition introduced by token 57; collected parameters go to the builder with it.
   */
  final ParsedStatement parseDeleteStatement()
  {
    int pos = tokenizer.position;
    tokenizer.next();
    expect(56);
    QueryNode table = parseTableSpec();
    Expr where = null;
    if(tokenizer.token == 57) {
      tokenizer.next();
      where = parseOrExpr();
    }
    return builder.deleteStatement(pos, table, where, expressions);
  }

  /**
   * Builds an update statement: the table, token 106, then one or more set clauses separated by
   * token 11, and an optional condition after token 57.
   */
  final ParsedStatement parseInsertStatement()
  {
    int pos = tokenizer.position;
    tokenizer.next();
    QueryNode table = parseTableSpec();

    expect(106);
    ExprList set = ExprList.obtain();

    set.add(parseSetClause());
    while(tokenizer.token == 11) {
      tokenizer.next();
      set.add(parseSetClause());
    }
    Expr where = null;
    if(tokenizer.token == 57) {
      tokenizer.next();
      where = parseOrExpr();
    }
    return builder.updateStatement(pos, table, set, where, expressions);
  }

  /**
   * Builds an insert: after the leading keyword and token 104 it reads a table, an optional
   * parenthesized part, and then a value source.
   */
  final ParsedStatement parseCreateStatement()
  {
    int pos = tokenizer.position;
    tokenizer.next();
    expect(104);
    QueryNode table = parseTableSpec();
    ExprList columns = null;
    QueryNode query = null;
    QueryNode values = null;
    // Token 13 after the table may open either a column list or a query expression, so the state
    // is saved to rewind a failed column-list parse.
    if(tokenizer.token == 13) {
      int[] state = tokenizer.saveState();
      try {
        columns = parseArgList();
      } catch(QueryError e1) {
        // not a column list: retry as a query expression
        tokenizer.restoreState(state);
        QueryNode selectQuery;
        try {
          selectQuery = parseSetExpr(false);
        } catch(QueryError e2) {
          // Of the two failures, the one further along is rethrown, since that reading matched
          // more input; when the positions are equal, the column-list error wins.
          if(e1.getPosition() < e2.getPosition())
            throw e2;
          throw e1;
        }
        // A query in this position carries no column list and ends the statement at once.
        return builder.insertQuery(pos, table, null, selectQuery, expressions);
      }
    }
    switch(tokenizer.token) {
    // Token 108 followed by token 109 leaves both query and values null, so insertValues receives
    // a null values node.
    case 108:
      tokenizer.next();
      expect(109);
      break;
    // Token 109 opens one parenthesized row of set values separated by token 11; a token 108 entry
    // adds null to items.
    case 109:
      {
        int vpos = tokenizer.position;
        expect(109);
        expect(13);
        ExprList items = ExprList.obtain();
        items.add(parseSetValue());
        while(tokenizer.token == 11) {
          tokenizer.next();
          items.add(parseSetValue());
        }
        expect(14);
        values = builder.valuesQuery(vpos, items);
      }
      break;
    default:
      // Any other token starts a query expression, which is passed to insertQuery together with
      // the column list.
      query = parseSetExpr(false);
      break;
    }
    if(query != null)
      return builder.insertQuery(pos, table, columns, query, expressions);
    return builder.insertValues(pos, table, columns, values, expressions);
  }

  /**
   * Parenthesized list of column or function references between tokens 13 and 14, separated by
   * token 11.
   */
  final ExprList parseArgList()
  {
    expect(13);
    ExprList args = parseExprList();
    expect(14);
    return args;
  }

  /**
   * One entry of the select body's from list: token 146 starts an escaped form, anything else is a
   * join chain in which a plain table alone is allowed.
   */
  private final QueryNode parseSelectOrQuery()
  {
    if(tokenizer.token == 146)
      return parseParenthesizedQuery();
    return parseQueryBody(true);
  }

  private final QueryNode parseParenthesizedQuery()
  {
    // Requires token 146 and then token 226, reporting an invalid escape otherwise, and closes
    // with token 147.
    expect(146);
    if(tokenizer.token != 226)
      QueryError.invalidEscape(tokenizer.position);
    tokenizer.next();
    QueryNode query = parseQueryBody(true);
    expect(147);
    return query;
  }

  final ValueList parseParenColumnList()
  {
    expect(13);
    ValueList colsList = parseColumnList();
    expect(14);
    return colsList;
  }

  final ValueList parseColumnList()
  {
    // At least one identifier, then one more for each token 11, collected in a new ValueList.
    ValueList colsList = new ValueList();
    colsList.add(parseIdentifier());
    while(tokenizer.token == 11) {
      tokenizer.next();
      colsList.add(parseIdentifier());
    }
    return colsList;
  }

  /**
   * Reads one to three identifiers joined by token 10, shifting names as each separator arrives:
   * for x 10 y 10 z the loop ends with tableName z, schema y and catalog x.
   */
  final QueryNode parseTableSpec()
  {
    int pos = tokenizer.position;
    Identifier catalog = null;
    Identifier schema = null;
    Identifier tableName = parseIdentifier();
    while(tokenizer.token == 10) {
      // A fourth part is rejected, because catalog is already filled when yet another separator
      // shows up.
      if(catalog != null)
        QueryError.tooManyTableQualifiers(tokenizer.position);
      tokenizer.next();
      catalog = schema;
      schema = tableName;
      // The position moves to the last name, so the table node points at the table identifier
      // rather than at its qualifiers.
      pos = tokenizer.position;
      tableName = parseIdentifier();
    }
    QueryNode table = builder.tableRef(pos, tableName, schema, catalog);
    // Every table reference is offered to the statements list as well as returned.
    addStatement(table);
    return table;
  }

  private final QueryNode parseFromItem()
  {
    QueryNode q;
    // Token 13 opens a nested query expression that must close with token 14.
    if(tokenizer.token == 13) {
      tokenizer.next();
      q = parseSetExpr(false);
      expect(14);
    } else {
      q = parseTableSpec();
      // Marks a plain table so parseQueryBody can tell it apart from a subquery.
      q.cached = true;
    }
    // An alias follows when the next token is of class 1 or is token 59; it may carry a
    // parenthesized column list, which setRefs receives as an array.
    if(tokenizer.tokenClass == 1 || tokenizer.token == 59) {
      if(tokenizer.token == 59)
        tokenizer.next();
      Identifier id = parseIdentifier();
      ValueList cols = null;
      if(tokenizer.token == 13)
        cols = parseParenColumnList();
      q.setRefs(null, id, cols != null ? cols.toArray() : null);
    }
    return q;
  }

  /**
   * Returns 125 when no join starts here, otherwise a join kind code; a negative result means
   * token 143 came first, and the recursive call supplies the magnitude.
   */
  private final int parseJoinType(boolean required)
  {
    int type = 125;
    switch(tokenizer.token) {
    case 135:
      type = tokenizer.token;
      tokenizer.next();
      break;
    case 136:
      // Token 136 itself is left for the caller's expect(136) and stands for join kind 140.
      type = 140;
      break;
    case 137:
    case 138:
    case 139:
      type = tokenizer.token;
      tokenizer.next();
      // Token 141 after kinds 137 to 139 is optional and is skipped.
      if(tokenizer.token == 141)
        tokenizer.next();
      break;
    case 140:
      type = tokenizer.token;
      tokenizer.next();
      break;
    case 142:
      {
        // Token 142 is a join kind only when token 136 follows; otherwise the stream is rewound
        // and 125 returned, so parseSetExpr can read 142 as a set operator.
        int[] state = tokenizer.saveState();
        type = tokenizer.token;
        tokenizer.next();
        if(tokenizer.token == 136)
          break;
        type = 125;
        tokenizer.restoreState(state);
      }
      break;
    case 143:
      // With required set, a second token 143 right after the first is reported through
      // expect(136).
      if(required)
        expect(136);
      tokenizer.next();
      type = -parseJoinType(true);
      break;
    }
    return type;
  }

  private final QueryNode parseQueryBody(boolean aliasOnly)
  {
    // Reads one from item and then folds any following joins left to right, so a, b, c become
    // join(join(a, b), c).
    QueryNode left = parseFromItem();
    int joinType = parseJoinType(false);
    // With aliasOnly false, a lone plain table with no join is reported as expecting token 55
    // where an identifier was found.
    if(joinType == 125 && !aliasOnly && left.cached) {
      QueryError.expectedToken(left.position, KeywordTable.tokenText(55),
          KeywordTable.tokenText(1));
    }
    while(joinType != 125) {
      int pos = tokenizer.position;
      expect(136);
      QueryNode right = parseFromItem();
      boolean reversed = joinType < 0;
      joinType = Math.abs(joinType);
      Expr on = null;
      if(tokenizer.token == 87) {
        // A token 87 condition is rejected on reversed joins and on kinds 142 and 135.
        if(reversed || joinType == 142 || joinType == 135)
          QueryError.invalidJoinSpecification(tokenizer.position);
        tokenizer.next();
        on = parseOrExpr();
      }
      ExprList using = null;
      if(tokenizer.token == 144) {
        // A token 144 column list is rejected in the same cases and after a token 87 condition,
        // and a token 87 after it is rejected too, so at most one of the two appears.
        if(reversed || joinType == 142 || joinType == 135
            || on != null)
          QueryError.invalidJoinSpecification(tokenizer.position);
        tokenizer.next();
        expect(13);
        using = parseExprList();
        expect(14);
        if(tokenizer.token == 87)
          QueryError.invalidJoinSpecification(tokenizer.position);
      }
      // Any other join kind must carry one of the two conditions.
      if(!reversed && joinType != 142 && joinType != 135 &&
          on == null && using == null) {
        QueryError.missingJoinCondition(pos);
      }
      // Kind 135 reaches the builder as 140.
      if(joinType == 135)
        joinType = 140;
      left = builder.join(pos, reversed, joinType, left, right, using, on);
      joinType = parseJoinType(false);
    }
    return left;
  }

  private final QueryNode parseQueryPrimary(boolean aliasOnly)
  {
    // Token 84 introduces a bare table and token 55 a select body; anything else is a join chain
    // with the plain-table check enabled.
    switch(tokenizer.token) {
    case 84:
      tokenizer.next();
      return parseTableSpec();
    case 55:
      return parseSelectBody(aliasOnly);
    default:
      return parseQueryBody(false);
    }
  }

  private final QueryNode parseSetOperand(boolean aliasOnly)
  {
    // Token 164 operations bind tighter than the 142 and 163 ones in parseSetExpr and group left
    // to right; a following token 79 sets the all flag. A first operand reporting isJoinable stops
    // the loop.
    QueryNode left = parseQueryPrimary(aliasOnly);
    if(!left.isJoinable()) {
      while(tokenizer.token == 164) {
        int op = tokenizer.token;
        int pos = tokenizer.position;
        boolean all = false;
        tokenizer.next();
        if(tokenizer.token == 79) {
          tokenizer.next();
          all = true;
        }
        left = builder.setOperation(pos, op, all, left, parseQueryPrimary(false));
      }
    }
    return left;
  }

  final QueryNode parseSetExpr(boolean aliasOnly)
  {
    // Outer set-operation level: each token 142 or 163 joins the tree built so far with another
    // parseSetOperand result, so a 142 b 164 c groups as op142(a, op164(b, c)).
    QueryNode left = parseSetOperand(aliasOnly);
    if(!left.isJoinable()) {
      while(tokenizer.token == 142 || tokenizer.token == 163) {
        int op = tokenizer.token;
        int pos = tokenizer.position;
        boolean all = false;
        tokenizer.next();
        if(tokenizer.token == 79) {
          tokenizer.next();
          all = true;
        }
        left = builder.setOperation(pos, op, all, left, parseSetOperand(false));
      }
    }
    return left;
  }

  final ParsedStatement parseDropList()
  {
    // Skips the leading keyword, then collects one or more table specs separated by token 11.
    int pos = tokenizer.position;
    tokenizer.next();
    ExprList tables = ExprList.obtain();
    tables.add(parseTableSpec());
    while(tokenizer.token == 11) {
      tokenizer.next();
      tables.add(parseTableSpec());
    }
    return builder.dropStatement(pos, tables);
  }

  private final Expr parseFunctionArgs(int pos, Identifier name, Identifier catalog,
      Identifier schema, Identifier alias)
  {
    // The caller has consumed the opening token and must consume the closing token 14; a token 14
    // right away gives an empty argument list.
    ExprList args = ExprList.obtain();
    if(tokenizer.token != 14) {
      args.add(parseLogicalExpr());
      while(tokenizer.token == 11) {
        tokenizer.next();
        args.add(parseLogicalExpr());
      }
    }
    return builder.functionCall(pos, name, catalog, schema, alias, args);
  }

  /**
   * Reads a name of up to four parts joined by token 10; each new part moves the earlier ones from
   * name to catalog to schema to alias, so p 10 q 10 r gives name r, catalog q and schema p.
   */
  final Expr parseAggregateCall()
  {
    int pos = tokenizer.position;
    int t = 0;
    Identifier catalog = null;
    Identifier schema = null;
    Identifier name = null;
    Identifier alias = null;

    for(;;) {
      // A fifth part is rejected, because alias is already filled when the loop comes round again.
      if(alias != null)
        QueryError.tooManyNameQualifiers(tokenizer.position);
      alias = schema;
      schema = catalog;
      catalog = name;
      pos = tokenizer.position;

      switch(tokenizer.token) {
      // Tokens 32 and 251 end the chain as a special name: t keeps the token for columnRef, and no
      // further separator is followed.
      case 32:
      case 251:
        t = tokenizer.token;
        name = KeywordTable.tokenIdentifier(tokenizer.token);
        tokenizer.next();
        break;
      default:
        t = 0;
        name = parseIdentifier();
        break;
      }
      if(t != 0 || tokenizer.token != 10)
        break;
      tokenizer.next();
    }

    // Token 13 after the name turns the reference into a function call with the same qualifier
    // parts.
    if(tokenizer.token == 13) {
      tokenizer.next();
      Expr expr = parseFunctionArgs(pos, name, catalog, schema, alias);
      expect(14);
      return expr;
    }
    return builder.columnRef(pos, name, catalog, schema, alias, t);
  }

  final Identifier parseIdentifier()
  {
    // Any token of class 1 is accepted and its identifier returned; otherwise the parser reports
    // that token 1 was expected and returns null.
    if(tokenizer.tokenClass == 1) {
      Identifier id = tokenizer.identifier;
      tokenizer.next();
      return id;
    }
    expect(1);
    return null;
  }

  /**
   * Reads func(a, b) and builds a case expression testing a, with b as its only when value mapped
   * to a null literal, and a as the else result.
   */
  final Expr parseBetweenFunc()
  {
    int func = tokenizer.token;
    tokenizer.next();
    expect(13);
    Expr expr1 = parseOrExpr();
    expect(11);
    Expr expr2 = parseOrExpr();
    expect(14);

    ExprList values = ExprList.obtain();
    ExprList from = ExprList.obtain();
    values.add(expr2);
    from.add(builder.nullLiteral(func));

    return builder.caseExpr(func, expr1, values, from, expr1);
  }

  private Expr parseExprOrNull()
  {
    // Token 52 becomes a null literal here; anything else is read as a full condition.
    if(tokenizer.token != 52)
      return parseOrExpr();

    int pos = tokenizer.position;
    tokenizer.next();
    return builder.nullLiteral(pos);
  }

  private final Expr parseCaseExpr()
  {
    ExprList when;
    ExprList then;
    Expr test = null;
    Expr esle = null;

    int func = tokenizer.token;
    tokenizer.next();

    // When the token after the keyword isn't 75, an operand is read first; either way at least one
    // token 75 branch must follow.
    if(tokenizer.token != 75)
      test = parseLogicalExpr();
    if(tokenizer.token != 75)
      failExpected(tokenizer.position, 75, tokenizer.token);

    when = ExprList.obtain();
    then = ExprList.obtain();
    // Each token 75 branch pairs a condition with a result after token 76, keeping the when and
    // then lists aligned by index.
    while(tokenizer.token == 75) {
      tokenizer.next();
      when.add(parseOrExpr());
      expect(76);
      then.add(parseExprOrNull());
    }
    // Optional token 77 gives the fallback result; without it, esle stays null.
    if(tokenizer.token == 77) {
      tokenizer.next();
      esle = parseExprOrNull();
    }
    expect(78);
    return builder.caseExpr(func, test, when, then, esle);
  }

  /**
   * Reads a parenthesized list of one or more conditions separated by token 11 and builds a
   * coalesce over them.
   */
  private final Expr parseInList()
  {
    int pos = tokenizer.position;
    tokenizer.next();
    expect(13);
    ExprList items = ExprList.obtain();
    items.add(parseOrExpr());
    while(tokenizer.token == 11) {
      tokenizer.next();
      items.add(parseOrExpr());
    }
    expect(14);
    return builder.coalesce(pos, items);
  }

/*------------------------------------------------------------------------------------
 * Helper for expression tracking
 */

  final void addStatement(QueryNode s)
  {
    if(statements != null)
      statements.add(s);
  }

  final void addExpression(Expr expr)
  {
    // The list is made on first use, so a statement without parameters hands null to the builder.
    if(expressions == null)
      expressions = ExprList.obtain();
    expressions.add(expr);
  }

/*------------------------------------------------------------------------------------
 * expression building methods
 */

  Expr parseUnsupported()
  {
  //can be replaced by implementations
    QueryError.unexpectedToken(tokenizer.position, KeywordTable.tokenText(122));
    return null;
  }

  /**
   * Parses type(arg) with an optional token 79 or 80 prefix, of which only 80 sets distinct; for
   * type 99 a lone token 32 is consumed and arg stays null.
   */
  private final Expr parseSetFunction(int type)
  {
    int pos = tokenizer.position;
    boolean isDistinct = false;
    tokenizer.next();
    expect(13);
    Expr arg = null;
    if(type == 99 && tokenizer.token == 32)
      tokenizer.next();
    else {
      if(tokenizer.token == 79) {
        tokenizer.next();
      } else if(tokenizer.token == 80) {
        tokenizer.next();
        isDistinct = true;
      }
      arg = parseLogicalExpr();
    }
    expect(14);
    return builder.aggregate(pos, type, isDistinct, arg);
  }

  // adjacent string literals are joined into one
  final Expr parseIdentifierChain()
  {
    int pos = tokenizer.position;
    String schema = null;
    // Joins each consecutive token 2 value in order, so values ab and cd give abcd; parsePrimary
    // calls this only on token 2, so at least one value is read.
    while(tokenizer.token == 2) {
      if(schema == null)
        schema = tokenizer.stringValue;
      else
        schema = schema + tokenizer.stringValue;
      tokenizer.next();
    }
    return builder.stringLiteral(pos, schema);
  }

  final Expr parsePrimary()
  {
    Expr expr;
    int pos = tokenizer.position;
    switch(tokenizer.token) {
    case 2:
      expr = parseIdentifierChain();
      break;
    case 3:
    case 4:
    case 5:
      {
        // Tokens 3 to 5 keep their value in longValue and are narrowed to int here, while token 6
        // keeps the full long.
        expr = builder.intLiteral(pos, (int)tokenizer.longValue);
        tokenizer.next();
      }
      break;
    case 6:
      {
        expr = builder.longLiteral(pos, tokenizer.longValue);
        tokenizer.next();
      }
      break;
    case 7:
      {
        // Token 7 is narrowed from double to float.
        expr = builder.floatLiteral(pos, (float)tokenizer.doubleValue);
        tokenizer.next();
      }
      break;
    case 8:
      {
        expr = builder.doubleLiteral(pos, tokenizer.doubleValue);
        tokenizer.next();
      }
      break;
    case 9:
      {
        expr = builder.decimalLiteral(pos, tokenizer.decimalValue);
        tokenizer.next();
      }
      break;
    case 47:
      {
        // Tokens 47 to 49 need a following string token whose text becomes a date, time or
        // timestamp literal; the text is read before expect moves past it.
        tokenizer.next();
        String text = tokenizer.stringValue;
        expect(2);
        expr = builder.dateLiteral(pos, text);
      }
      break;
    case 48:
      {
        tokenizer.next();
        String text = tokenizer.stringValue;
        expect(2);
        expr = builder.timeLiteral(pos, text);
      }
      break;
    case 49:
      {
        tokenizer.next();
        String text = tokenizer.stringValue;
        expect(2);
        expr = builder.timestampLiteral(pos, text);
      }
      break;
    case 52:
      {
        expr = builder.nullLiteral(pos);
        tokenizer.next();
      }
      break;
    case 53:
      {
        expr = builder.booleanLiteral(pos, true);
        tokenizer.next();
      }
      break;
    case 54:
      {
        expr = builder.booleanLiteral(pos, false);
        tokenizer.next();
      }
      break;
    case 71:
      {
        // Tokens 71 to 73 build the same three literal kinds with null text.
        expr = builder.dateLiteral(pos, (String)null);
        tokenizer.next();
      }
      break;
    case 72:
      {
        expr = builder.timeLiteral(pos, (String)null);
        tokenizer.next();
      }
      break;
    case 73:
      {
        expr = builder.timestampLiteral(pos, (String)null);
        tokenizer.next();
      }
      break;
    case 123:
    case 124:
      {
        // Tokens 123 and 124 wrap the tokenizer's byte array in a stream for the binary literal.
        expr = builder.binaryLiteral(pos, new ByteArrayInputStream(tokenizer.bytesValue));
        tokenizer.next();
      }
      break;
    default:
      QueryError.unexpectedToken(pos, KeywordTable.tokenText(tokenizer.token));
      expr = null;
    }
    return expr;
  }

  private final Expr parseUnary()
  {
    Expr expr;
    int func;
    int pos = tokenizer.position;
    // Dispatches on tokenClass rather than token; classes 1 and 251 go to name or function
    // reference parsing.
    switch(tokenizer.tokenClass) {
    case 1:
    case 251:
      {
        expr = parseAggregateCall();
      }
      break;
    case 13:
      {
        // After token 13, a value expression is tried first; on failure the stream is rewound to
        // just after the 13 and a query expression is tried, rethrowing the error that got
        // further.
        tokenizer.next();
        int[] state = tokenizer.saveState();
        try {
          expr = parseOrExpr();
          expect(14);
        } catch(QueryError e1) {
          // not a value expression: retry as a query expression
          tokenizer.restoreState(state);
          try {
            expr = parseSetExpr(false);
            expect(14);
            expr.reset();
          } catch(QueryError e2) {
            if(e1.getPosition() < e2.getPosition())
              throw e2;
            throw e1;
          }
        }
      }
      break;
    // Class 18 makes an unnamed parameter and class 21 a named one; both are recorded in
    // expressions.
    case 18:
      tokenizer.next();
      expr = builder.parameter(pos, (Identifier)null);
      addExpression(expr);
      break;
    case 21:
      tokenizer.next();
      expr = builder.parameter(pos, parseIdentifier());
      addExpression(expr);
      break;
    // Reads search, token 62, then source inside parentheses; locate gets no start argument.
    case 35:
      {
        tokenizer.next();
        expect(13);
        Expr search = parseLogicalExpr();
        expect(62);
        Expr source = parseLogicalExpr();
        expect(14);
        expr = builder.locate(pos, search, source, null);
      }
      break;
    // Reads string, token 56, start, and then an optional length after token 61.
    case 60:
      {
        tokenizer.next();
        expect(13);
        Expr string = parseLogicalExpr();
        expect(56);
        Expr start = parseLogicalExpr();
        Expr length = null;
        if(tokenizer.token == 61) {
          tokenizer.next();
          length = parseLogicalExpr();
        }
        expect(14);
        expr = builder.substring(pos, string, start, length);
      }
      break;
    case 63:
      {
        tokenizer.next();
        boolean leading = true;
        boolean trailing = true;
        expect(13);
        // Token 64 clears trailing, 65 clears leading and 66 keeps both; with no such token both
        // stay true.
        if(64 <= tokenizer.token && tokenizer.token <= 66) {
          if(tokenizer.token == 64)
            trailing = false;
          else if(tokenizer.token == 65)
            leading = false;
          tokenizer.next();
        }
        Expr trimChars = parseLogicalExpr();
        Expr source;
        // Without token 56, the one expression read is the source and there are no trim
        // characters.
        if(tokenizer.token == 56) {
          expect(56);
          source = parseLogicalExpr();
        } else {
          source = trimChars;
          trimChars = null;
        }
        expect(14);
        expr = builder.trim(pos, source, trimChars, leading, trailing);
      }
      break;
    case 67:
      {
        tokenizer.next();
        expect(13);
        expr = builder.lowerCase(pos, parseLogicalExpr());
        expect(14);
      }
      break;
    case 68:
      {
        tokenizer.next();
        expect(13);
        expr = builder.upperCase(pos, parseLogicalExpr());
        expect(14);
      }
      break;
    case 69:
    case 70:
    case 188:
    case 189:
      {
        func = tokenizer.token;
        tokenizer.next();
        expect(13);
        expr = builder.lengthFunction(pos, func, parseLogicalExpr());
        expect(14);
      }
      break;
    case 74:
      expr = parseCaseExpr();
      break;
    case 95:
    case 96:
    case 97:
    case 98:
    case 99:
      expr = parseSetFunction(tokenizer.token);
      break;
    case 113:
      {
        tokenizer.next();
        expect(13);
        // Only field tokens 114 through 121 are accepted before token 56.
        switch(tokenizer.token) {
        case 114:
        case 115:
        case 116:
        case 117:
        case 118:
        case 119:
        case 120:
        case 121:
          break;
        default:
          QueryError.invalidExtractField(tokenizer.position);
        }
        func = tokenizer.token;
        tokenizer.next();
        expect(56);
        expr = builder.extract(pos, func, parseLogicalExpr());
        expect(14);
      }
      break;
    case 122:
      expr = parseUnsupported();
      break;
    case 146:
      {
        tokenizer.next();
        // Token 146 opens an escape sequence that must end with token 147.
        expr = parseSpecialFunction(pos);
        expect(147);
      }
      break;
    case 151:
      {
        tokenizer.next();
        expect(13);
        expr = builder.absoluteValue(pos, parseLogicalExpr());
        expect(14);
      }
      break;
    case 152:
      {
        tokenizer.next();
        expect(13);
        expr = builder.squareRoot(pos, parseLogicalExpr());
        expect(14);
      }
      break;
    // Classes 165 and 199 give niladicFunction(false), and class 198 below gives
    // niladicFunction(true).
    case 165:
    case 199:
      expr = builder.niladicFunction(pos, false);
      tokenizer.next();
      break;
    case 181:
      expr = parseInList();
      break;
    case 190:
      expr = parseBetweenFunc();
      break;
    case 198:
      expr = builder.niladicFunction(pos, true);
      tokenizer.next();
      break;
    default:
      // Anything else goes to literal parsing, which reports tokens it does not know.
      expr = parsePrimary();
      break;
    }
    return expr;
  }

  private final Expr parseSpecialFunction(int pos)
  {
    Expr expr;
    // Inside an escape, token 206 introduces a named function and 207 to 209 a date, time or
    // timestamp literal from the next string token; other tokens are reported as an invalid
    // escape.
    switch(tokenizer.token) {
    case 206:
      tokenizer.next();
      expr = parseNamedFunction(pos);
      break;
    case 207:
      {
        tokenizer.next();
        String text = tokenizer.stringValue;
        expect(2);
        expr = builder.dateLiteral(pos, text);
      }
      break;
    case 208:
      {
        tokenizer.next();
        String text = tokenizer.stringValue;
        expect(2);
        expr = builder.timeLiteral(pos, text);
      }
      break;
    case 209:
      {
        tokenizer.next();
        String text = tokenizer.stringValue;
        expect(2);
        expr = builder.timestampLiteral(pos, text);
      }
      break;
    default:
      QueryError.invalidEscape(tokenizer.position);
      expr = null;
    }
    return expr;
  }

  private final Expr parseNamedFunction(int pos)
  {
    Identifier name;
    // The function token and its identifier are captured before advancing; each case parses what
    // follows token 13, and the single expect(14) after the switch closes the list for all of
    // them.
    int func = tokenizer.token;
    int namePos = tokenizer.position;
    name = tokenizer.identifier;

    Expr expr;

    tokenizer.next();
    expect(13);
    switch(func) {
    case 38:
    case 103:
    case 137:
    case 138:
      // These codes, like the default case, become general calls to a built-in function named by
      // the identifier.
      expr = parseFunctionArgs(namePos, name, Identifier.BUILTIN_SCHEMA, Identifier.BUILTIN_CATALOG, null);
      break;
    case 60:
      {
        // Three-argument form: string, start and length, all required and separated by token 11.
        Expr string = parseLogicalExpr();
        expect(11);
        Expr start = parseLogicalExpr();
        expect(11);
        Expr length = parseLogicalExpr();
        expr = builder.substring(pos, string, start, length);
      }
      break;
    case 114:
      // Codes 114, 115 and 117 to 119 extract their own field, while code 221 below maps to field
      // 116.
      expr = builder.extract(pos, 114, parseLogicalExpr());
      break;
    case 115:
      expr = builder.extract(pos, 115, parseLogicalExpr());
      break;
    case 117:
      expr = builder.extract(pos, 117, parseLogicalExpr());
      break;
    case 118:
      expr = builder.extract(pos, 118, parseLogicalExpr());
      break;
    case 119:
      expr = builder.extract(pos, 119, parseLogicalExpr());
      break;
    case 149:
      {
        Expr left = parseLogicalExpr();
        expect(11);
        Expr right = parseLogicalExpr();
        expr = builder.concat(pos, left, right);
      }
      break;
    case 150:
      // Code 150 maps to length kind 69.
      expr = builder.lengthFunction(pos, 69, parseLogicalExpr());
      break;
    case 152:
      expr = builder.squareRoot(pos, parseLogicalExpr());
      break;
    case 165:
      expr = builder.niladicFunction(pos, false);
      break;
    case 210:
      expr = builder.absoluteValue(pos, parseLogicalExpr());
      break;
    case 211:
      expr = builder.lowerCase(pos, parseLogicalExpr());
      break;
    case 212:
      expr = builder.upperCase(pos, parseLogicalExpr());
      break;
    case 214:
      // Code 214 trims leading only and 215 trailing only, both without trim characters.
      expr = builder.trim(pos, parseLogicalExpr(), null, true, false);
      break;
    case 215:
      expr = builder.trim(pos, parseLogicalExpr(), null, false, true);
      break;
    case 216:
      {
        // Search and source are required; start is optional after a second token 11.
        Expr search = parseLogicalExpr();
        expect(11);
        Expr source = parseLogicalExpr();
        Expr start;
        if(tokenizer.token != 11)
          start = null;
        else {
          tokenizer.next();
          start = parseLogicalExpr();
        }
        expr = builder.locate(pos, search, source, start);
      }
      break;
    case 218:
      // Codes 218 to 220 make literals with null text and read no argument, though the parentheses
      // are still required.
      expr = builder.dateLiteral(pos, (String)null);
      break;
    case 219:
      expr = builder.timeLiteral(pos, (String)null);
      break;
    case 220:
      expr = builder.timestampLiteral(pos, (String)null);
      break;
    case 221:
      expr = builder.extract(pos, 116, parseLogicalExpr());
      break;
    case 222:
      {
        // A value, token 11, then a data type from the subclass's parseDataType.
        Expr value = parseLogicalExpr();
        expect(11);
        DataTypeExpr type = parseDataType();
        expr = builder.cast(pos, value, type);
      }
      break;
    case 223:
      {
        // Exactly two arguments, separated by token 11.
        ExprList args = ExprList.obtain();
        args.add(parseLogicalExpr());
        expect(11);
        args.add(parseLogicalExpr());
        expr = builder.coalesce(pos, args);
      }
      break;
    case 224:
    case 225:
      {
        ExprList args = ExprList.obtain();
        // A bare class 1 first argument becomes a string literal of its text instead of a column
        // reference; two more expressions follow, each after token 11.
        if(tokenizer.tokenClass != 1) {
          args.add(parseLogicalExpr());
        } else {
          args.add(builder.stringLiteral(tokenizer.position, tokenizer.identifier.toString()));
          tokenizer.next();
        }
        expect(11);
        args.add(parseLogicalExpr());
        expect(11);
        args.add(parseLogicalExpr());
        expr = builder.functionCall(pos, name, Identifier.BUILTIN_SCHEMA, Identifier.BUILTIN_CATALOG, null, args);
      }
      break;
    default:
      expr = parseFunctionArgs(namePos, name, Identifier.BUILTIN_SCHEMA, Identifier.BUILTIN_CATALOG, null);
      break;
    }
    expect(14);
    return expr;
  }

  private final Expr parseUnaryOperator()
  {
    // A prefix token 30 or 31 applies to one unary operand, so it binds tighter than every binary
    // operator; it is not repeated.
    if(tokenizer.token == 30 || tokenizer.token == 31) {
      int func = tokenizer.token;
      int pos = tokenizer.position;
      tokenizer.next();
      return builder.unaryOperator(pos, func, parseUnary());
    }
    return parseUnary();
  }

  private final Expr parseMultiplicative()
  {
    Expr expr = parseUnaryOperator();
    // Left-to-right loop over tokens 32, 33 and 34, where 34 builds concat instead of a binary
    // operator: a 32 b 34 c gives concat(op32(a, b), c).
    while(tokenizer.token == 34 || tokenizer.token == 32
        || tokenizer.token == 33) {
      int func = tokenizer.token;
      int pos = tokenizer.position;
      tokenizer.next();
      if(func == 34)
        expr = builder.concat(pos, expr, parseUnaryOperator());
      else
        expr = builder.binaryOperator(pos, func, expr, parseUnaryOperator());
    }
    return expr;
  }

  final Expr parseLogicalExpr()
  {
    Expr expr = parseMultiplicative();
    // Tokens 30 and 31 form the next level up, also left to right, so a 30 b 32 c groups as
    // op30(a, op32(b, c)).
    while(tokenizer.token == 30 || tokenizer.token == 31) {
      int func = tokenizer.token;
      int pos = tokenizer.position;
      tokenizer.next();
      expr = builder.binaryOperator(pos, func, expr, parseMultiplicative());
    }
    return expr;
  }

  private final Expr parseInClause(int pos, Expr expr)
  {
    tokenizer.next();
    // The state is saved before token 13 so a failed value list can be rewound and parsed again as
    // a query expression.
    int[] state = tokenizer.saveState();
    boolean oneExpr = false;
    expect(13);
    ExprList items = ExprList.obtain();
    try {
      items.add(parseLogicalExpr());
      while(tokenizer.token != 14) {
        expect(11);
        // Once a token 11 has been taken, the input can only be a value list, so later errors are
        // rethrown without the query retry.
        oneExpr = true;
        items.add(parseLogicalExpr());
      }
      expect(14);
    } catch(QueryError e1) {
      if(oneExpr)
        throw e1;
      // not a value list: retry as a query expression
      items.clear();
      tokenizer.restoreState(state);
      // After rewinding, the token 13 is skipped again before the query is parsed.
      tokenizer.next();//(
      try {
        items.add(parseSetExpr(false));
        expect(14);
      } catch(QueryError e2) {
        if(e1.getPosition() < e2.getPosition())
          throw e2;
        throw e1;
      }
    }
    return builder.inList(pos, expr, items);
  }

  private final Expr parseQuantifiedComparison(int pos, Expr expr)
  {
    // Reads the pattern and an optional token 101 part; when token 146 comes first, the 101 part
    // is required and must be closed by token 147. A like node is built, with expr2 null when
    // there is none.
    tokenizer.next();
    Expr expr1 = parseLogicalExpr();
    Expr expr2 = null;
    boolean oneExpr = false;
    if(tokenizer.token == 146) {
      tokenizer.next();
      oneExpr = true;
    }
    if(tokenizer.token == 101) {
      tokenizer.next();
      expr2 = parseLogicalExpr();
    } else if(oneExpr) {
      expect(101);
    }
    if(oneExpr)
      expect(147);
    return builder.like(pos, expr, expr1, expr2);
  }

  private final Expr parseBetween(int pos, Expr expr)
  {
    tokenizer.next();
    // Both bounds are parsed below the logical level, so the token 23 between them is not taken as
    // token 23 in parseAndExpr.
    Expr expr1 = parseLogicalExpr();
    expect(23);
    Expr expr2 = parseLogicalExpr();
    return builder.between(pos, expr, expr1, expr2);
  }

  private final Expr parsePostfix(int pos, Expr expr)
  {
    // Reached directly or after token 58; any other token is reported as expecting token 91.
    switch(tokenizer.token) {
    case 62:
      return parseInClause(pos, expr);
    case 100:
      return parseQuantifiedComparison(pos, expr);
    case 91:
      return parseBetween(pos, expr);
    default:
      expect(91);
      return null;
    }
  }

  private final Expr parseIsNull(int pos, Expr expr)
  {
    tokenizer.next();

    boolean isNot = false;
    int npos = tokenizer.position;
    // An optional token 58 negates: token 52 builds isNull, and tokens 53, 54 and 82 a truth test.
    if(tokenizer.token == 58) {
      tokenizer.next();
      isNot = true;
    }
    switch(tokenizer.token) {
    case 52:
      expr = builder.isNull(pos, expr);
      break;
    case 53:
    case 54:
    case 82:
      expr = builder.truthTest(pos, expr, tokenizer.token);
      break;
    default:
      expect(52);
    }
    // The final next() consumes that operand token, and negation wraps the result at the position
    // of the 58.
    tokenizer.next();
    if(isNot)
      expr = builder.not(npos, expr);
    return expr;
  }

  private final Expr parseSubqueryExpr()
  {
    // Skips the keyword, then builds an exists node over a query expression in parentheses.
    int pos = tokenizer.position;
    tokenizer.next();
    expect(13);
    QueryNode query = parseSetExpr(false);
    expect(14);
    return builder.exists(pos, query);
  }

  private final Expr parseComparison()
  {
    if(tokenizer.token == 156)
      return parseSubqueryExpr();

    Expr expr = parseLogicalExpr();
    int pos = tokenizer.position;

    switch(tokenizer.token) {
    // Tokens 24 to 29 compare; when 79, 166 or 167 follows, the right side is a query in
    // parentheses, and the quantifier flag is true only for 79.
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
    case 29:
      {
        int func = tokenizer.token;

        tokenizer.next();
        switch(tokenizer.token) {
        case 79:
        case 166:
        case 167:
          {
            int subFunc = tokenizer.token;
            tokenizer.next();
            expect(13);
            QueryNode query = parseSetExpr(false);
            expect(14);
            return builder.quantifiedComparison(pos, subFunc == 79, func, expr, query);
          }
        default:
          return builder.comparison(pos, func, expr, parseLogicalExpr());
        }
      }

    case 62:
    case 91:
    case 100:
      return parsePostfix(pos, expr);

    case 81:
      return parseIsNull(pos, expr);

    case 58:
      {
        tokenizer.next();
        int npos = tokenizer.position;
        return builder.not(npos, parsePostfix(pos, expr));
      }

    default:
      // With no comparison token the plain expression is returned, so a lone value can stand as a
      // condition.
      return expr;
    }
  }

  private final Expr parseNotExpr()
  {
    // A leading token 58 negates one comparison.
    if(tokenizer.token != 58)
      return parseComparison();

    int pos = tokenizer.position;
    tokenizer.next();
    return builder.not(pos, parseComparison());
  }

  private final Expr parseAndExpr()
  {
    // Precedence from loosest: token 22, then 23, then 58, then comparisons; both loops group left
    // to right.
    Expr left = parseNotExpr();
    while(tokenizer.token == 23) {
      int pos = tokenizer.position;
      tokenizer.next();
      left = builder.and(pos, left, parseNotExpr());
    }
    return left;
  }

  private final Expr parseOrExpr()
  {
    Expr left = parseAndExpr();
    while(tokenizer.token == 22) {
      int pos = tokenizer.position;
      tokenizer.next();
      left = builder.or(pos, left, parseAndExpr());
    }
    return left;
  }

  private final Expr parseOrderItem(boolean outer)
  {
    int pos = tokenizer.position;
    Expr alias = null;
    int expr = 0;
    boolean revert = false;

    // A parameter reference becomes an index and any other expression the alias; if getIndex
    // returns 2, the item gets expr 2 and a null alias.
    Expr expr1 = parseOrExpr();
    if(expr1 instanceof ParamRef) {
      expr = ((ParamRef)expr1).getIndex();
    } else
      alias = expr1;

    // Direction tokens are read only when outer is false, and token 90 sets revert.
    if(!outer && (tokenizer.token == 89 || tokenizer.token == 90)) {
      if(tokenizer.token == 90)
        revert = true;
      tokenizer.next();
    }
    return builder.orderItem(pos, alias, expr, revert);
  }

  private final ExprList parseOrderItems(boolean outer)
  {
    ExprList list = ExprList.obtain();

    list.add(parseOrderItem(outer));
    while(tokenizer.token == 11) {
      tokenizer.next();
      list.add(parseOrderItem(outer));
    }
    return list;
  }

  private final Expr parseGroupItem()
  {
    int pos = tokenizer.position;
    Expr expr = parseOrExpr();
    Identifier id = null;

    // The expression may be named by a class 1 token directly or after token 59, and becomes a
    // select item.
    if(tokenizer.tokenClass == 1) {
      id = parseIdentifier();
    } else if(tokenizer.token == 59) {
      tokenizer.next();
      id = parseIdentifier();
    }
    return builder.selectItem(pos, expr, id);
  }

/*------------------------------------------------------------------------------------
 * Parsing of keywords methods
 */

  final ExprList parseExprList()
  {
    // One or more name or function references separated by token 11.
    ExprList list = ExprList.obtain();

    list.add(parseAggregateCall());
    while(tokenizer.token == 11) {
      tokenizer.next();
      list.add(parseAggregateCall());
    }
    return list;
  }

  Expr parseOptionalAlias()
  {
    Expr alias = null;
    int pos = tokenizer.position;

    // Token 18 gives an unnamed parameter and token 21 a named one; any other token is reported as
    // expecting token 18.
    switch(tokenizer.token) {
    case 18:
      tokenizer.next();
      alias = builder.parameter(pos, (Identifier)null);
      break;
    case 21:
      tokenizer.next();
      alias = builder.parameter(pos, parseIdentifier());
      break;
    default:
      expect(18);
    }
    addExpression(alias);
    return alias;
  }

  /**
   * The hasFrom flag only enables the token 104 target list; the token 56 part is always required.
   */
  final QueryNode parseSelectBody(boolean hasFrom)
  {
    boolean isDistinct = false;

    int pos = tokenizer.position;
    tokenizer.next();

    // Token 79 is skipped, while token 80 sets distinct.
    if(tokenizer.token == 79)
      tokenizer.next();
    else if(tokenizer.token == 80) {
      tokenizer.next();
      isDistinct = true;
    }

    ExprList group = ExprList.obtain();

    // A lone token 32 stands for every item and leaves group empty.
    if(tokenizer.token == 32)
      tokenizer.next();
    else {
      group.add(parseGroupItem());
      while(tokenizer.token == 11) {
        tokenizer.next();
        group.add(parseGroupItem());
      }
    }

    ExprList into = null;
    if(hasFrom && tokenizer.token == 104) {
      tokenizer.next();
      into = ExprList.obtain();
      into.add(parseOptionalAlias());
      while(tokenizer.token == 11) {
        tokenizer.next();
        into.add(parseOptionalAlias());
      }
    }
    expect(56);
    ExprList from = ExprList.obtain();
    from.add(parseSelectOrQuery());
    while(tokenizer.token == 11) {
      tokenizer.next();
      from.add(parseSelectOrQuery());
    }

    Expr where = null;
    if(tokenizer.token == 57) {
      tokenizer.next();
      where = parseOrExpr();
    }

    ExprList filter = null;
    // Tokens 92 and 93 bring in items parsed with outer true, so no direction tokens are read.
    if(tokenizer.token == 92) {
      tokenizer.next();
      expect(93);
      filter = parseOrderItems(true);
    }
    Expr call = null;
    // Token 94 adds a trailing condition.
    if(tokenizer.token == 94) {
      tokenizer.next();
      call = parseOrExpr();
    }

    return builder.select(pos, isDistinct, group, into, from, where, filter, call);
  }

  final ParsedStatement parseSelectStatement()
  {
    int pos = tokenizer.position;
    QueryNode query = parseSetExpr(true);

    // A query reporting isJoinable becomes a literal statement, and no trailing clauses are read.
    if(query.isJoinable()) {
      return builder.literalStatement(pos, query.getLiteral(), expressions);
    }
    ExprList order = null;
    // Tokens 102 and 93 add order items that may take direction tokens.
    if(tokenizer.token == 102) {
      tokenizer.next();
      expect(93);
      order = parseOrderItems(false);
    }
    int forUpdate = 0;
    // After token 61, the pair 185 then 187 leaves forUpdate at 0, while token 105 sets it to 105.
    if(tokenizer.token == 61) {
      tokenizer.next();
      if(tokenizer.token == 185) {
        tokenizer.next();
        expect(187);
      } else {
        expect(105);
        forUpdate = 105;
      }
    }
    return builder.selectStatement(pos, query, order, forUpdate, expressions);
  }

/*------------------------------------------------------------------------------------
 * Client API methods
 */

  ParsedStatement parseStatement(String sql, SqlDialect2 aDialect)
  {
    tokenizer.setSource(sql, aDialect);
    // Reset follows setSource so tracking lists from an earlier parse are not carried over.
    reset();

    ParsedStatement top;
    switch(tokenizer.token) {
    case 55:
      top = parseSelectStatement();
      break;
    default:
      top = null;
      expect(55);
      break;
    }
    // Any run of token 12 after the statement is skipped; token 126 must then follow, or trailing
    // input is reported.
    while(tokenizer.token == 12)
      tokenizer.next();
    if(tokenizer.token != 126)
      QueryError.unexpectedTrailingInput(tokenizer.position);
    // Lists are cleared again once the builder has them, so this parser keeps no references to
    // them between calls.
    reset();
    return top;
  }

  final boolean isSupported(String p)
  {
    // Delegates to the tokenizer's keyword lookup.
    return tokenizer.isKeyword(p);
  }

  final void setDialect(SqlDialect2 aDialect, Locale aLocale)
  {
    tokenizer.setDialect(aDialect, aLocale);
  }

  final void reset()
  {
    expressions = null;
    statements = null;
  }

/*------------------------------------------------------------------------------------
 * Construction methods
 */

  SqlParser(ExprBuilder b, DataStoreModel m)
  {
    builder = b;
    model = m;
    // Each parser owns its own KeywordTable; its source and dialect are set later by
    // parseStatement and setDialect.
    tokenizer = new KeywordTable();
  }
}
