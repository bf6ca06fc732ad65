/*
 * Turns a query string into a statement node by recursive descent over numeric token type codes.
 * parseStatement and parseProcedure start the tokenizer and dispatch on the first token. Each
 * parse method reads tokenizer.type, kind, position and literal fields, consumes tokens with
 * tokenizer.advance or expect, and hands the collected pieces to NodeFactory, DataStoreModel or
 * node constructors. Several dispatchers leave the deciding token in place because the callee
 * consumes it itself. The clauses array is shared: parseSelectFlags fills it and parseSelect or
 * parseUpdate read it. After the statement, trailing type-12 tokens are skipped and anything but
 * type 126 is reported as extra input.
 */
package com.borland.datastore.query;

import java.util.Vector;

/**
 * Relies on members inherited from SqlParser, such as tokenizer, expect, parseIdentifier,
 * parseTableSpec, reset and the statements and expressions fields, since none of them is declared
 * here.
 */
class QueryParser extends SqlParser
{
  /**
   * Position is captured before the first advance so the node points at the leading keyword. A 176
   * or 196 prefix needs exactly the three tokens prefix, 174, 61 and sets addforupdate. Other
   * statement forms cannot set it here.
   */
  private final ParsedStatement parseSelect()
  {
    final int position = tokenizer.position;

    tokenizer.advance();
    boolean addforupdate = false;

    if (tokenizer.type == 176 || tokenizer.type == 196) {
      tokenizer.advance();
      expect(174);
      expect(61);
      addforupdate = true;
    }

    // Must run before parseSelectFlags. The column-list path never calls it, so without the reset
    // the clauses left by an earlier statement would reach the new node.
    resetClauses();

    int flags = 0;

    ValueList columns  = null;
    if (tokenizer.type == 1) {
      columns = parseColumnList();
    }
    else
      flags = parseSelectFlags(clauses);

    int jointype = 0;
    ColumnBinding order = null;

    if (columns != null) {
      jointype = 3;
    }

    // Only qualifier flags in the low half need the 87 join part. The Integer.MAX_VALUE sentinel
    // also has low bits set, so it needs that part too.
    if (columns == null && (flags & 0xffff) != 0) {
      expect(87);
      jointype = parseJoinKind();
      order = parseColumnSpecs();
    }

    expect(56);
    ValueList targets = parseTargetList();
    Boolean all = parseOptionalFlag();
    Boolean nulls = parseBooleanFlag();
    // Base flags are stored shifted into the upper half. For example, base 16 arrives as 16 *
    // 65536 = 0x100000 and is shifted back to 16. The MAX_VALUE sentinel also has upper bits set,
    // so it is excluded; otherwise it would become 0x7fff.
    if ( (flags & 0xffff0000) != 0 && flags != Integer.MAX_VALUE) {
      flags >>= 16;
    }

    // clauses[0], [1] and [2] hold the lists given after qualifiers 16, 8 and 32. They stay null
    // on the column-list and sentinel paths.
    return NodeFactory.newSelect(position, flags, addforupdate, clauses[0], clauses[1], clauses[2],
                 order, jointype, columns, targets, all, nulls);
  }

  /**
   * Mirrors parseSelect for the flag, column-list and join part. It differs in needing token 179
   * instead of 56, in taking its optional 173 suffix after the targets, and in reading only one
   * trailing flag.
   */
  private final ParsedStatement parseUpdate()
  {
    final int position = tokenizer.position;
    tokenizer.advance();
    resetClauses();

    int flags = 0;

    ValueList columns  = null;
    if (tokenizer.type == 1) {
      columns = parseColumnList();
    }
    else
      flags = parseSelectFlags(clauses);

    int jointype = 0;
    ColumnBinding order = null;

    if (columns != null) {
      jointype = 3;
    }

    if (columns == null && (flags & 0xffff) != 0) {
      expect(87);
      jointype = parseJoinKind();
      order = parseColumnSpecs();
    }

    expect(179);
    ValueList targets = parseTargetList();
    boolean addforupdate = false;
    if (tokenizer.type == 173) {
      expect(173);

      // Either 176 or 196 is accepted after 173. When neither is present, the error names 196 if a
      // column list was parsed and 176 otherwise.
      if (tokenizer.type == 176 || tokenizer.type == 196)
        tokenizer.advance();
      else
        expect( (columns != null) ? 196 : 176);

      expect(174);
      addforupdate = true;
    }

    Boolean nulls = parseOptionalFlag();
    if ( (flags & 0xffff0000) != 0 && flags != Integer.MAX_VALUE) {
      flags >>= 16;
    }

    return NodeFactory.newUpdate(position, flags, addforupdate, clauses[0], clauses[1], clauses[2],
                 order, jointype, columns, targets, nulls);

  }

  /**
   * Returns null and consumes nothing unless token 250 is next. Otherwise it needs 93 and then a
   * 198 (FALSE) or 199 (TRUE) token, and the advance at the end consumes that value token.
   */
  private final Boolean parseOptionalFlag()
  {
    Boolean result = null;
    if (tokenizer.type == 250) {
      tokenizer.advance();
      expect(93);
      switch (tokenizer.type) {
        case 198:
          result = Boolean.FALSE;
          break;
        case 199:
          result = Boolean.TRUE;
          break;
        default:
          expect(199);
          break;
      }
      tokenizer.advance();
    }
    return result;
  }

  /**
   * Reads one or more targets separated by type-11 tokens, so the list is never empty.
   */
  private final ValueList parseTargetList()
  {
    ValueList targets = new ValueList();
    addTarget(targets);

    while (tokenizer.type == 11) {
      tokenizer.advance();
      addTarget(targets);
    }

    return targets;
  }

  private final void addTarget(ValueList targets)
  {
    // Token 197 stores a null entry in place of an identifier, so consumers of the list must
    // accept null elements.
    if (tokenizer.type == 197) {
      tokenizer.advance();
      targets.add( (Identifier) null);
    }
    else
      targets.add(parseIdentifier());
  }

  /**
   * Gives 1 for token 84 or for no recognised token, and in the second case nothing is consumed.
   * It gives 2 for 203, 204, 205 or 249. parseSelect and parseUpdate use 3 for the column-list
   * form and 0 when neither form appears.
   */
  private int parseJoinKind()
  {
    switch (tokenizer.type) {
      case 84:
        tokenizer.advance();
        return 1;

      case 203:
      case 204:
      case 205:
      case 249:
        tokenizer.advance();
        return 2;

      default:
        return 1;
    }
  }

  private final ColumnBinding parseColumnSpecs() {
    return parseTableSpec().getBinding();
  }

  /**
   * Token 79, optionally followed by 180, returns the Integer.MAX_VALUE sentinel at once and
   * leaves lists untouched. Otherwise it reads type-11-separated items. Each item sets either a
   * low-half qualifier or a high-half base, and its bit is ORed into result.
   */
  private final int parseSelectFlags(ValueList[] lists)
  {
    final int position = tokenizer.position;

    if (tokenizer.type == 79) {
      tokenizer.advance();
      if (tokenizer.type == 180) {
        tokenizer.advance();
      }
      return Integer.MAX_VALUE;
    }

    int result = 0;
    int qualifier = 0;
    int base      = 0;
    ValueList[] targets = new ValueList[] {
        null, null, null};
    boolean more  = true;

    while (more) {
      switch (tokenizer.type) {
        case 55:
          qualifier = 2;
          break;
        case 83:
          base = 16;
          break;
        case 88:
          base = 32;
          break;
        case 103:
          qualifier = 16;
          break;
        case 105:
          qualifier = 8;
          break;
        case 107:
          qualifier = 4;
          break;
        case 170:
          qualifier = 32;
          break;
        case 186:
          base = 8;
          break;
        case 191:
          base = 64;
          break;
        case 194:
          qualifier = 512;
          break;
        case 195:
          base = 1;
          break;
        case 201:
          base = 2;
          break;
        default:
          expect(55);
      }

      tokenizer.advance();

      // Base 16 may be refined by the next token: 175 gives 256 and 193 gives 128. Only a refined
      // value consumes that extra token. For example, 83 175 yields 256 * 65536 = 0x1000000.
      if (base == 16) {
        switch (tokenizer.type) {
          case 175:
            base = 256;
            break;
          case 193:
            base = 128;
            break;
        }

        if (base != 16) {
          tokenizer.advance();
        }
      }

      // Only qualifiers 8, 16 and 32 accept a parenthesised list, and repeated lists for one
      // qualifier are merged. Multiplying by 8 sets a different bit for the listed form: 16 with a
      // list becomes 128, 8 becomes 64 and 32 becomes 256.
      if (tokenizer.type == 13) {
        ValueList targetList = parseParenColumnList();
        switch (qualifier) {
          case 8:
            targets[1] = mergeClause(targets[1], targetList);
            break;
          case 16:
            targets[0] = mergeClause(targets[0], targetList);
            break;
          case 32:
            targets[2] = mergeClause(targets[2], targetList);
            break;
          default:
            // A base item, whose qualifier is still 0, reports 179 as the expected token. Any
            // other qualifier reports 87.
            expect(qualifier == 0 ? 179 : 87);
            break;
        }
        qualifier *= 8;
      }

      // base flags go into the upper 16 bits, qualifiers stay in the lower ones
      if (base != 0) {
        qualifier = base * 65536;
        base = 0;
      }

      result |= qualifier;
      more = (tokenizer.type == 11);

      if (more) {
        tokenizer.advance();
      }
    }

    // The lists are copied into the caller's array and the array itself is not replaced.
    // parseSelect and parseUpdate pass the clauses field and then read its slots.
    lists[0] = targets[0];
    lists[1] = targets[1];
    lists[2] = targets[2];
    // Mixing base and qualifier items is reported at the position of the first item. So a valid
    // result has bits in only one half, which is what the callers' shift test relies on.
    if ( ( (result & 0xffff0000) != 0) && ( (result & 0xffff) != 0)) {
      QueryError.conflictingFlags(position);
    }

    return result;
  }

  /**
   * Allocates the three slots only once and clears them on later calls, so one array serves every
   * statement parsed by this instance.
   */
  private final void resetClauses()
  {
    if (clauses == null) {
      clauses = new ValueList[3];
    }
    else {
      clauses[0] = null;
      clauses[1] = null;
      clauses[2] = null;
    }
  }

  /**
   * The first list is adopted as it is. Later lists are appended into that same object, so the
   * first ValueList passed in is changed.
   */
  private ValueList mergeClause(ValueList clause, ValueList value)
  {
    if (clause == null) {
      return value;
    }
    else {
      clause.addAll(value);
      return clause;
    }
  }

  /**
   * Returns one bit. The 183 184 form gives 185 245 → 1, 185 246 → 2, 247 185 → 4 and 248 → 8. The
   * 185 form gives 187 → 16 and 186 → 32. Low-nibble and 0x30 results therefore come from
   * different groups.
   */
  private int parseLockMode()
  {
    int result = 0;
    if (tokenizer.type == 183) {
      tokenizer.advance();
      expect(184);

      switch (tokenizer.type) {
        case 185:
          tokenizer.advance();
          if (tokenizer.type == 245) {
            tokenizer.advance();
            result = 1;
          }
          else {
            expect(246);
            result = 2;
          }
          break;
        case 247:
          tokenizer.advance();
          expect(185);
          result = 4;
          break;
        case 248:
          tokenizer.advance();
          result = 8;
          break;
        default:
          expect(248);
      }
    }
    else {
      expect(185);

      if (tokenizer.type == 187) {
        tokenizer.advance();
        result = 16;
      }
      else {
        expect(186);
        result = 32;
      }
    }

    return result;
  }

  /**
   * The leading token, 106 from parseStatement, is skipped first. Mode 256 comes with an optional
   * identifier, which is absent when token 200 follows. Mode 64 or 128 is chosen by the 87 or 161
   * token after 159. Lock modes follow 182.
   */
  private final ParsedStatement parseCreateStatement2()
  {
    final int position = tokenizer.position;

    int mode          = 0;
    Identifier source = null;

    tokenizer.advance();

    if (tokenizer.type == 193) {
      tokenizer.advance();

      if (tokenizer.type == 200) {
        tokenizer.advance();
      }
      else {
        source = parseIdentifier();
      }
      mode = 256;
    }
    else if (tokenizer.type == 159) {
      tokenizer.advance();
      int modifier = 0;
      if (tokenizer.type == 87)
        mode = 64;
      else if (tokenizer.type == 161)
        mode = 128;
      else
        expect(87);

      tokenizer.advance();
    }
    else if (tokenizer.type == 182) {
      tokenizer.advance();
      mode = parseLockMode();
      // A later lock mode replaces only the bits of its own group. For example, 8 followed by 16
      // gives (8 & ~0x30) + 16 = 24, and then 4 gives (24 & ~0xf) + 4 = 20.
      while (tokenizer.type == 11) {
        tokenizer.advance();
        int newmode = parseLockMode();
        if (newmode <= 15)
          mode = (mode & ~0xf) + newmode;
        else
          mode = (mode & ~0x30) + newmode;
      }

    }
    else
      expect(159);

    return NodeFactory.newModeStatement(position, mode, source);
  }

  /**
   * An optional 160 token after the keyword is consumed and has no effect on the node.
   */
  private final ParsedStatement parseCommit()
  {
    int pos = tokenizer.position;
    tokenizer.advance();
    if (tokenizer.type == 160)
      tokenizer.advance();

    return NodeFactory.newCommit(pos);
  }

  private final ParsedStatement parseRollback()
  {
    int pos = tokenizer.position;
    tokenizer.advance();
    if (tokenizer.type == 160)
      tokenizer.advance();

    return NodeFactory.newRollback(pos);
  }

  /**
   * Needs the shape keyword, 13, logical expression, 59, type, 14, and builds a conversion node
   * positioned at the keyword.
   */
  Expr parseUnsupported()
  {
    int position = tokenizer.position;
    tokenizer.advance();
    expect(13);
    Expr expr = parseLogicalExpr();
    expect(59);
    DataTypeExpr tref = parseTableRef();
    expect(14);

    return NodeFactory.newConversion(position, expr, tref);
  }

  /**
   * Type, position and ident are read before parseTypeCode consumes the token. Errors then point
   * at the type name, and base can tell apart spellings that map to the same code, such as 39 and
   * 40.
   */
  final DataTypeExpr parseTableRef()
  {
    final int typePos = tokenizer.position;
    final int base    = tokenizer.type;
    final Identifier name = tokenizer.ident;

    int typeCode = parseTypeCode();

    if (typeCode <= 0) {
      QueryError.unknownType(typePos, name);
    }

    int precision = -1;
    int scale     = -1;
    String subtab = null;

    // Inside the parentheses, a leading type-2 token is kept as text and may be followed by one
    // integer. Otherwise one or two integers become precision and scale. Values that are not given
    // stay -1.
    if (tokenizer.type == 13) {
      tokenizer.advance();

      if (tokenizer.type == 2) {
        subtab = tokenizer.text;

        tokenizer.advance();
        if (tokenizer.type == 11) {
          tokenizer.advance();
          precision = readInt();
        }
      }
      else {
        precision = readInt();
        if (tokenizer.type == 11) {
          tokenizer.advance();
          scale = readInt();
        }
      }
      expect(14);
    }

    String tablename = null;
    int len = -1;
    int prec = -1;
    int intparam = 0;

    switch (typeCode) {
      case 7:
        // Only base 40 with a positive precision is narrowed. A precision of 10 gives code 6, 30
        // keeps code 7 and 60 is reported as invalid.
        if (base == 40 && precision > 0) {
          if (precision <= 23) {
            typeCode = 6;
          }
          else if (precision <= 52) {
            typeCode = 7;
          }
          else {
            QueryError.invalidPrecision(typePos);
          }
        }
        break;

      case 10:
        len     = precision;
        prec    = scale;
        break;

      case 11:
        // A precision above 1 turns code 11 into code 12 with a byte length. For example,
        // precision 12 gives (12 + 7) / 8 = 2. A precision of 1 or none keeps code 11 with len -1.
        if (precision > 1) {
          typeCode = 12;
          len      = (precision + 7) / 8; // number of bytes.
        }
        break;
      case 12:
      case 16:
        // For codes 12 and 16, a missing scale gives intparam -1, not its initial 0. Codes with no
        // case here drop any parenthesised numbers.
        len     = precision;
        intparam = scale;
        break;
      case 17:
        tablename = subtab;
        intparam  = precision;
    }

    return new DataTypeExpr(typePos, typeCode, tablename, intparam, len, prec);
  }

  /**
   * Always advances past the first token, including unknown ones, which give 0 so that
   * parseTableRef reports them. After 37, 38 or 110 an optional 50 token is skipped, and after 39
   * an optional 51.
   */
  private final int parseTypeCode() {
    int type        = 0;

    final int pos  = tokenizer.position;
    final int base = tokenizer.type;
    final Identifier name = tokenizer.ident;
    tokenizer.advance();

    switch (base) {
      case 36:
      case 240:
      case 242:
        type = 16;
        break;

      case 37:
      case 38:
        if (tokenizer.type == 50)
          tokenizer.advance();

        type = 16;
        break;

      case 39:
        if (tokenizer.type == 51)
          tokenizer.advance();

        type = 7;
        break;

      case 40:
        type = 7;
        break;

      case 41:
      case 42:
        type = 4;
        break;

      case 43:
      case 231:
        type = 3;
        break;

      case 44:
      case 45:
      case 46:
      case 236:
        type = 10;
        break;

      case 47:
        type = 13;
        break;
      case 48:
        type = 14;
        break;
      case 49:
        type = 15;
        break;

      case 110:
        if (tokenizer.type == 50)
          tokenizer.advance();

        type = 11;
        break;
      case 111:
        type = 6;
        break;
      case 229:
        type = 11;
        break;

      case 230:
      case 234:
        type = 2;
        break;

      case 232:
        // After 232, a 36 token gives 16 and a 238 token gives 12, and either is consumed. Any
        // other token gives 5 and is left in place.
        switch (tokenizer.type) {
          case 36:
            tokenizer.advance();
            type = 16;
            break;
          case 238:
            tokenizer.advance();
            type = 12;
            break;
          default:
            type = 5;
        }
        break;

      case 233:
      case 235:
        type = 5;
        break;

      case 237:
      case 238:
      case 239:
      case 241:
        type = 12;
        break;

      case 243:
        type = 17;
        break;
      default:
        type = 0;
        break;
    }
    return type;
  }

  /**
   * Appends one name and one flag, so out and postings stay the same length and aligned by index.
   * The flag is true only for a following 90 token; 89 is consumed but yields false.
   */
  private final void parseNamedItem(ValueList out, ValueList postings)
  {
    Identifier name = parseIdentifier();
    out.addName(name.toString());

    boolean postingv = (tokenizer.type == 90);

    if (tokenizer.type == 90 || tokenizer.type == 89)
      tokenizer.advance();

    postings.addFlag(postingv);
  }

  private final Expr parseSignedValue()
  {
    // Token 52 is consumed and yields null, which callers keep as their value.
    if (tokenizer.type == 52) {
      tokenizer.advance();
      return null;
    }

    // A 31 prefix negates the tokenizer's pending literal in place before parseAggregateCall reads
    // it, so the result is a negative literal and not a unary expression. Types 3–6 are ints, 7–8
    // longs and 9 a decimal.
    if (tokenizer.type == 31) {
      final int position = tokenizer.position;
      tokenizer.advance();
      switch (tokenizer.type) {
        case 3:
        case 4:
        case 5:
        case 6:
          tokenizer.intValue = -tokenizer.intValue;
          break;
        case 7:
        case 8:
          tokenizer.longValue = -tokenizer.longValue;
          break;
        case 9:
          tokenizer.decimal = tokenizer.decimal.negate();
          break;
        default:
          QueryError.invalidOperand(position, StoreManager.tokenName(31));
          break;
      }
    }
    return parseAggregateCall();
  }

  private final void addToVector(Vector vector, Object element)
  {
    if (vector == null) {
      vector = new Vector();
    }
    vector.addElement(element);
  }

  /**
   * Builds a one-column index descriptor whose second and third createIndex flags are desc and its
   * inverse, and appends it to out.
   */
  private final void addColumnEntry(Identifier tableRef, Vector out, Identifier name, boolean desc) {
    ValueList columns = new ValueList();
    columns.addName(name.toString());

    out.addElement(
        DataStoreModel.createIndex(tableRef, desc, !desc, false, columns, null));
  }

  /**
   * The identifier after an optional 129 becomes the first createIndex argument, and the column
   * identifier passed in becomes the single list entry. Token 85 gives a non-desc entry, 134
   * (optionally followed by 127) a desc entry, and 170 an index clause. Any other token adds
   * nothing.
   */
  private final void parseColumnOption(Identifier tableRef, Vector lists, Vector indexes)
  {
    Identifier columnName = null;

    if (tokenizer.type == 129) {
      tokenizer.advance();
      columnName = parseIdentifier();
    }

    switch (tokenizer.type) {
      case 85:
        tokenizer.advance();
        addColumnEntry(columnName, lists, tableRef, false);
        break;
      case 134:
        tokenizer.advance();
        if (tokenizer.type == 127) {
          tokenizer.advance();
        }
        addColumnEntry(columnName, lists, tableRef, true);
        break;
      case 170:
        ValueList valueList = new ValueList();
        valueList.addName(tableRef.toString());
        parseIndexClause(columnName, valueList, indexes);
        break;
    }
  }

  /**
   * Reads an identifier and a type, then options in any order until a token the loop does not
   * know. A repeated option overwrites the earlier one. Options left null let the node tell an
   * unspecified option from an explicit one.
   */
  private final Expr parseExpressionEntry(Vector colLists, Vector columnIndexes) {
    int pos = tokenizer.position;

    Identifier attribute = parseIdentifier();
    DataTypeExpr tref = parseTableRef();

    int length = -1;
    Boolean qualified = null;
    Boolean multivalue   = null;
    Expr defaultValue = null;

    boolean more = true;

    while (more) {
      switch (tokenizer.type) {
        case 35:
          tokenizer.advance();
          length = parseIntLiteral();
          continue;
        case 52:
          tokenizer.advance();
          qualified = Boolean.FALSE;
          continue;
        case 58:
          tokenizer.advance();
          expect(52);
          qualified = Boolean.TRUE;
          continue;
        case 85:
        case 129:
        case 134:
        case 170:
          parseColumnOption(attribute, colLists, columnIndexes);
          continue;
        // After 108, token 148 sets multivalue. Anything else is read as a default value, and
        // token 52 there yields a null default.
        case 108:
          tokenizer.advance();
          if (tokenizer.type == 148) {
            tokenizer.advance();
            multivalue = Boolean.TRUE;
            continue;
          }
          defaultValue = parseSignedValue();
          continue;
        case 148:
          tokenizer.advance();
          multivalue = Boolean.TRUE;
          continue;
        default:
          more = false;
      }
    }

    return NodeFactory.newColumnDef(pos, attribute, tref, defaultValue, false, qualified,
        multivalue, null, length);
  }

  /**
   * Accepts only types 3, 4 and 5 and narrows the value to int. Any other token goes to expect(5),
   * and -1 is returned if expect returns.
   */
  private final int parseIntLiteral()
  {
    int result = -1;
    switch (tokenizer.type) {
      case 3:
      case 4:
      case 5:
        result = (int)tokenizer.intValue;
        tokenizer.advance();
        break;
      default:
        expect(5);
    }

    return result;
  }

  /**
   * Advances past the leading token and dispatches on the next one, leaving it for the callee,
   * since each callee consumes or checks its own keyword. With create false, as used inside table
   * statements, a nested 175 is rejected.
   */
  private final ParsedStatement parseCreateOrDrop(boolean create)
  {
    final int position = tokenizer.position;
    tokenizer.advance();

    switch (tokenizer.type) {
      case 84:
        return parseSelectStatement(position);

      case 85:
      case 86:
      case 227:
        return parseInsert(position);

      case 112:
        return parseCreateTable(position, false, true);

      case 165:
      case 193:
        return parseNullableSpec(position);

      case 175:
        if (!create)
          expect(84);
        return parseTableStatement(position);

      case 203:
      case 204:
      case 205:
      case 249:
        return parseIndexStatement(position);
      default:
        expect(84);
    }
    return null;
  }

  /**
   * Needs token 228 and then dispatches on tokenizer.kind, not type. Kind 1 gives a reference by
   * name and kind 18 an unnamed parameter. Any other kind returns null and consumes nothing.
   */
  private final Expr parseDefaultValue()
  {
    expect(228);
    Expr expr = null;

    switch (tokenizer.kind) {
      case 1:
        expr = NodeFactory.newReference(tokenizer.position, tokenizer.ident.toString());
        tokenizer.advance();
        break;
      case 18:
        expr = NodeFactory.newParameter(tokenizer.position, (Identifier) null);
        tokenizer.advance();
        break;
    }

    return expr;
  }

  /**
   * Token 193 marks nonnull and reads no default. The other entry token, 165, needs a default
   * clause.
   */
  private final ParsedStatement parseNullableSpec(int position)
  {
    boolean nonnull = (tokenizer.type == 193);
    tokenizer.advance();

    Identifier column = parseIdentifier();
    Expr expr = null;
    if (!nonnull) {
      expr = parseDefaultValue();
    }

    return NodeFactory.newColumnConstraint(position, column, expr, nonnull, expressions);
  }

  private final ParsedStatement parseIndexStatement(int position)
  {
    // 205 and 249 mean descending, and 203 and 204 ascending.
    boolean descending = (tokenizer.type == 205 || tokenizer.type == 249);

    Identifier name = null;
    tokenizer.advance();
    TableSpec spec = parseTableSpec();

    if (tokenizer.type == 178) {
      tokenizer.advance();
      name = parseIdentifier();
    }
    expect(59);

    // The token after 59 must be type 2, and the error names both the expected and the actual
    // token. parseIdentifierChain then reads it.
    if (tokenizer.type != 2) {
      QueryError.unexpectedToken(tokenizer.position, StoreManager.tokenName(2),
          StoreManager.tokenName(tokenizer.type));
    }

    Expr expr = parseIdentifierChain();

    return NodeFactory.newIndex(position, spec, expr, descending, name);
  }

  /**
   * The source identifier is optional and read only for kind 1, and the alias only after 178.
   * Nested statements follow until a 12 or 126 token, which is not consumed so that parseStatement
   * can check the end.
   */
  private final ParsedStatement parseTableStatement(int position)
  {
    tokenizer.advance();

    Identifier source = null;
    Identifier alias = null;

    if (tokenizer.kind == 1) {
      source = parseIdentifier();
    }
    if (tokenizer.type == 178) {
      tokenizer.advance();
      alias  = parseIdentifier();
    }

    ExprList contents = ExprList.obtain();
    more:
    while (true) {
      switch (tokenizer.type) {
        case 12:
        case 126:
          break more;
        case 83:
          contents.add(parseCreateOrDrop(false));
          continue;
        case 176:
          contents.add(parseUpdate());
          continue;
        default:
          expect(83);
      }
    }

    return NodeFactory.newTableStatement(position, source, alias, contents);
  }

  private final ParsedStatement parseCreateTable(int position, boolean declared, boolean columndefs)
  {
    // Marks the 112 token so the statement text can be rebuilt. The leading keyword was read
    // before the mark, so "CREATE " is prefixed whether the statement started with 83 or with 128.
    final int start = tokenizer.mark();

    ExprList statements = columndefs ? ExprList.obtain() : null;
    tokenizer.advance();
    TableSpec spec = parseTableSpec();

    // The statements field is set only while the table spec and column defs are parsed, so nested
    // parsing can add to it. It is cleared afterwards, and the local reference still goes to the
    // node.
    this.statements = statements;

    ValueList externals = null;
    if (tokenizer.type == 13) {
      externals = parseParenColumnList();
    }
    expect(59);
    TableSpec defs = parseColumnDefs(false);

    boolean replace = false;

    // The optional suffix must be exactly 173 172 174 and sets replace.
    if (tokenizer.type == 173) {
      tokenizer.advance();
      expect(172);
      expect(174);

      replace = true;
    }

    this.statements = null;
    String statement = "CREATE " + tokenizer.textFrom(start);
    return NodeFactory.newCreateTable(position, spec, defs, statement, externals, statements, replace, declared);
  }

  /**
   * 85 and then 227 are optional and accepted only in that order. After them come 86, an
   * identifier, 87, a table spec and a parenthesised list of at least one named item. stale is
   * always passed as false.
   */
  private final ParsedStatement parseInsert(int position)
  {
    boolean overwrite = false;
    final boolean stale = false;
    boolean lsn   = false;

    if (tokenizer.type == 85) {
      overwrite = true;
      tokenizer.advance();
    }

    if (tokenizer.type == 227) {
      lsn = true;
      tokenizer.advance();
    }

    expect(86);

    final Identifier source = parseIdentifier();

    expect(87);

    TableSpec      spec = parseTableSpec();

    expect(13);

    ValueList collist = new ValueList();
    ValueList postings = new ValueList();
    parseNamedItem(collist, postings);

    while (tokenizer.type == 11) {
      tokenizer.advance();
      parseNamedItem(collist, postings);
    }
    expect(14);

    return NodeFactory.newInsert(position, spec,
        DataStoreModel.createIndex(source, stale, overwrite, lsn, collist, postings));
  }

  /**
   * Advances past 84 and reads at least one column entry. After each type-11 token, a uniqueness
   * marker (58 192 gives false, 192 gives true, and the last one wins), a table constraint or
   * another column entry follows. Constraints and column options share the same two vectors.
   */
  private final ParsedStatement parseSelectStatement(int position)
  {
    tokenizer.advance();

    TableSpec spec = parseTableSpec();
    expect(13);

    boolean unique = false;

    ExprList po = ExprList.obtain();
    Vector columnlists = new Vector();
    Vector columnindexes = new Vector();
    po.add(parseExpressionEntry(columnlists, columnindexes));

    while (tokenizer.type == 11) {
      tokenizer.advance();

      switch (tokenizer.type) {
        case 58:
          tokenizer.advance();
          expect(192);
          unique = false;
          continue;
        case 85:
        case 129:
        case 134:
        case 168:
          parseTableConstraint(spec, columnlists, columnindexes);
          continue;
        case 192:
          tokenizer.advance();
          unique = true;
          continue;
      }
      po.add(parseExpressionEntry(columnlists, columnindexes));
    }

    expect(14);

    return NodeFactory.newSelectStatement(position, spec, po, columnlists, columnindexes, unique);
  }

  private final Expr parseFromClause(int pos, Identifier ident)
  {
    DataTypeExpr typeRef = null;
    Expr start  = null;
    Identifier alias = null;
    int length       = -1;
    Boolean reverse = null;
    boolean forwards = false;
    Boolean nullpos  = null;

    // reverse is a three-state loop guard: null before the first item, TRUE after it, and FALSE to
    // stop. An unknown first token is read as a type, while an unknown later token ends the loop
    // without being consumed. For example, "INT 35 10 x" sets the type and length 10 and then
    // stops at x.
    while (reverse != Boolean.FALSE) {
      switch (tokenizer.type) {
        case 35:
          tokenizer.advance();
          length = parseIntLiteral();
          break;
        case 52:
          tokenizer.advance();
          nullpos = Boolean.FALSE;
          break;
        case 58:
          tokenizer.advance();
          expect(52);
          nullpos = Boolean.TRUE;
          break;
        case 88:
          tokenizer.advance();
          expect(108);
          forwards = true;
          break;
        case 106:
          tokenizer.advance();
          expect(108);
          start = parseSignedValue();
          break;
        case 191:
          tokenizer.advance();
        // Falls through on purpose: 191 is consumed and then 179 is still required before the
        // alias.
        case 179:
          expect(179);
          alias = parseIdentifier();
          break;
        case 244:
          tokenizer.advance();
          typeRef = parseTableRef();
          break;
        default:
          // an unprefixed type is only accepted as the first item
          if (reverse == null) {
            typeRef = parseTableRef();
          }
          else {
            reverse = Boolean.FALSE;
          }
      }

      if (reverse == null)
        reverse  = Boolean.TRUE;
    }

    return NodeFactory.newColumnDef(pos, ident, typeRef, start, forwards,
                                nullpos, null, alias, length);
  }

  /**
   * Reads type-11-separated items and returns as soon as an item is not followed by 11. An
   * unrecognised token consumes nothing and ends the statement there. Repeated items add to the
   * vectors, while join and resetable keep the last value.
   */
  private final ParsedStatement parseUpdateStatement(int position)
  {
    Boolean resetable = null;
    expect(84);
    TableSpec spec = parseTableSpec();

    int pos;
    TableSpec join = null;

    Vector colnames = new Vector();
    Vector colindex = new Vector();
    Vector sortlists = new Vector();
    Vector sortdirs = new Vector();
    ExprList columns = ExprList.obtain();
    Vector collections  = new Vector();
    ExprList closures = ExprList.obtain();

    while (true) {
      switch (tokenizer.type) {
        case 58:
          tokenizer.advance();
          expect(192);
          resetable = Boolean.FALSE;
          break;
        case 88:
          pos = tokenizer.position;
          tokenizer.advance();
          if (tokenizer.type == 129) {
            tokenizer.advance();
            sortlists.addElement(parseIdentifier().toString());
            Boolean isAscending = null;
            // One direction entry is stored per sort name, so sortlists and sortdirs stay aligned.
            // 133 gives TRUE, 132 FALSE and no token null.
            if (tokenizer.type == 132 || tokenizer.type == 133) {
              isAscending = (tokenizer.type == 133) ? Boolean.TRUE : Boolean.FALSE;
              tokenizer.advance();
            }
            sortdirs.addElement(isAscending);
          }
          else {
            parseAssignNames(131);

            collections.addElement(parseIdentifier().toString());
          }
          break;
        case 128:
          pos = tokenizer.position;
          tokenizer.advance();
          parseAssignNames(131);

          closures.add(parseFromClause(pos, parseIdentifier()));
          break;
        case 130:
          tokenizer.advance();

          switch (tokenizer.type) {
            case 85:
            case 129:
            case 134:
            case 168:
              parseTableConstraint(spec, colnames, colindex);
              break;
            default:
              parseAssignNames(131);
              columns.add(parseExpressionEntry(colnames, colindex));
              break;
          }
          break;
        case 191:
          tokenizer.advance();
        case 179:
          pos = tokenizer.position;
          expect(179);

          join = parseTableSpec();
          break;
        case 192:
          tokenizer.advance();
          resetable = Boolean.TRUE;
          break;
        default:
          break;
      }

      if (tokenizer.type != 11) {
        return NodeFactory.newUpdateStatement(position, spec, join, columns,
                    collections, closures, resetable,
                    colnames, colindex, sortlists, sortdirs);
      }
      tokenizer.advance();
    }
  }

  private final ParsedStatement parseAssignStatement(int position)
  {
    expect(165);
    Identifier ident  = parseIdentifier();

    expect(106);

    Expr expr = parseDefaultValue();

    return NodeFactory.newDefaultAssignment(position, ident, expr, expressions);
  }

  /**
   * Advances past 128. The 84 and 165 callees expect that token themselves, and parseCreateTable
   * advances past 112, so the dispatch token is left in place.
   */
  private final ParsedStatement parseDeclareStatement()
  {
    final int position = tokenizer.position;
    tokenizer.advance();

    switch (tokenizer.type) {
      case 84:
        return parseUpdateStatement(position);
      case 112:
        return parseCreateTable(position, true, true);
      case 165:
        return parseAssignStatement(position);
      default:
        expect(84);
    }
    return null;
  }

  /**
   * An optional 129 name is passed on. 85 and 134 add key entries to colnames, 168 adds an order
   * item to indexes, and any other token adds nothing.
   */
  private final void parseTableConstraint(TableSpec spec, Vector colnames, Vector indexes)
  {
    Identifier tableRef = null;
    if (tokenizer.type == 129) {
      tokenizer.advance();
      tableRef = parseIdentifier();
    }

    switch (tokenizer.type) {
      case 85:
        parseKeyEntry(tableRef, colnames, false);
        break;
      case 134:
        parseKeyEntry(tableRef, colnames, true);
        break;
      case 168:
        parseOrderItem(tableRef, indexes);
        break;
    }
  }

  /**
   * 106 followed by 52 gives 2 and by 108 gives 3, and the second token is consumed before it is
   * checked. 125 169 and 132 give 0, and 133 gives 1. Any other token is reported as expecting
   * 133, and -1 is returned.
   */
  private final int parseLockFlag()
  {
    switch (tokenizer.type) {
      case 106:
        tokenizer.advance();
        int mode = tokenizer.type;
        tokenizer.advance();
        if (mode == 52)
          return 2;
        else if (mode == 108)
          return 3;
        else
          expect(52);
        break;
      case 125:
        tokenizer.advance();
        expect(169);
        return 0;
      case 132:
        tokenizer.advance();
        return 0;
      case 133:
        tokenizer.advance();
        return 1;
    }

    expect(133);

    return -1;
  }

  private final void parseIndexClause(Identifier tableRef, ValueList columns, Vector indexes)
  {
    expect(170);

    TableSpec      spec = parseTableSpec();
    ValueList externals = null;

    if (tokenizer.type == 13) {
      externals = parseParenNameList();
    }
    boolean ascending = true;
    int conflict = 0;
    int nullpos = 0;

    // Each 87 part sets nullpos (via 105) or conflict (via 107), and a later repeat overrides an
    // earlier one. Without these parts both stay 0 and ascending stays true unless 125 172
    // follows.
    while (tokenizer.type == 87) {
      tokenizer.advance();

      int order = tokenizer.type;
      switch (tokenizer.type) {
        case 105:
          tokenizer.advance();
          nullpos = parseLockFlag();
          break;
        case 107:
          tokenizer.advance();
          conflict = parseLockFlag();
          break;
        default:
          expect(107);
      }
    }

    if (tokenizer.type == 125) {
      tokenizer.advance();
      expect(172);
      ascending = false;
    }

    indexes.addElement(
        UpperCaseExpr.create(tableRef, columns, spec, externals, conflict, nullpos, ascending));
  }

  private final void parseOrderItem(Identifier tableRef, Vector indexes)
  {
    tokenizer.advance();
    expect(127);
    parseIndexClause(tableRef, parseParenNameList(), indexes);
  }

  /**
   * Consumes the 85 or 134 token. The distinct form also needs 127. The names in parentheses form
   * the descriptor's column list.
   */
  private final void parseKeyEntry(Identifier tableRef, Vector lists, boolean distinct)
  {
    tokenizer.advance();

    if(distinct)
    expect(127);

    lists.addElement(
        DataStoreModel.createIndex(tableRef, distinct, !distinct, false, parseParenNameList(),
                        null));
  }

  private final ValueList parseParenNameList() {
    expect(13);

    ValueList items = new ValueList();
    // Repeats while the next token has kind 1, so the type-11 separators are optional. "(a b)",
    // "(a, b)" and "(a,)" are all accepted, but at least one name is required.
    do {
      items.addName(parseIdentifier().toString());
      if (tokenizer.type == 11)
        tokenizer.advance();
    } while (tokenizer.kind == 1);

    expect(14);
    return items;
  }

  private final ParsedStatement parseDropStatement()
  {
    final int position = tokenizer.position;

    tokenizer.advance();

    switch (tokenizer.type) {
      case 84:
        tokenizer.advance();
        // Java evaluates arguments from left to right, so the table spec is read before the
        // optional 133/132 flag, matching the token order.
        return NodeFactory.newDropIndex(position, parseTableSpec(), parseBooleanFlag());

      case 86:
        tokenizer.advance();
        Identifier key = parseIdentifier();
        expect(87);
        return NodeFactory.newDropNamed(position, parseTableSpec(), key);

      case 112:
        tokenizer.advance();
        return NodeFactory.newDropTable(position, parseTableSpec(), parseBooleanFlag());

      case 165:
        tokenizer.advance();
        Identifier ds1 = parseIdentifier();
        return NodeFactory.newDropDataset(position, ds1, false, parseBooleanFlag());
      case 175:
        tokenizer.advance();
        Identifier ds = parseIdentifier();
        return NodeFactory.newDropColumn(position, ds, parseBooleanFlag());
      case 193:
        tokenizer.advance();
        Identifier ds2 = parseIdentifier();
        return NodeFactory.newDropDataset(position, ds2, true, parseBooleanFlag());

      case 203:
      case 204:
      case 205:
      case 249:
        // Matches the index-kind tokens of parseIndexStatement: 205 and 249 give descending.
        boolean descending = (tokenizer.type == 205 ||
                              tokenizer.type == 249);
        tokenizer.advance();
        return NodeFactory.newDropTypedIndex(position, parseTableSpec(), descending);
    }

    expect(84);
    return null;
  }

  /**
   * Returns null and consumes nothing when neither 133 nor 132 is next.
   */
  private final Boolean parseBooleanFlag()
  {
    if (tokenizer.type == 133) {
      tokenizer.advance();
      return Boolean.TRUE;
    }
    else if (tokenizer.type == 132) {
      tokenizer.advance();
      return Boolean.FALSE;
    }

    return null;
  }

  private final ParsedStatement parseGrantStatement()
  {
    final int position = tokenizer.position;

    int result = 0;
    ParamExpr valueholder = null;

    // A leading 146 sets result to 1 and later requires a closing 147 after the call.
    if (tokenizer.type == 146) {
      result = 1;
      tokenizer.advance();
    }

    // A 18 27 prefix creates an unnamed output parameter holder. It is registered through
    // addExpression before the call's own arguments are parsed.
    if (tokenizer.type == 18) {
      valueholder = NodeFactory.newParameter(tokenizer.position, (Identifier)null).getValueHolder();
      addExpression(valueholder);
      tokenizer.advance();
      expect(27);
    }

    expect(171);
    final StoredProcCall expr = parseCallExpression().getUpdateNode();

    // A call without an update node is reported as missing token 13.
    if (expr == null)
      expect(13);

    if (result != 0)
      expect(147);

    return NodeFactory.newCall(position, expr, valueholder, expressions);
  }

  private final ParsedStatement parseEmptyStatement()
  {
    return new OrderSpec();
  }

  /**
   * Names are applied only when both inputs are present and the counts match, and only to bindings
   * that have no name yet. For example, with two params, names {"a","b"} and the first param
   * already named, only the second gets "b".
   */
  private void bindParamNames(ExprList params, String[] paramnames)
  {
    if (params != null && paramnames != null) {
      if (params.count == paramnames.length) {
        for (int i = 0; i < params.count; ++i) {
          ColumnBinding binding = params.items[i].getBinding();
          if (binding.name == null)
            binding.name = Identifier.parsePath(paramnames[i]);
        }
      }
    }
  }

  /**
   * Starts the tokenizer with no dialect and needs 83 followed by 112. The 112 token is only
   * checked because parseCreateTable advances past it itself. Unlike parseStatement, it does not
   * check for trailing input.
   */
  TableSpec parseProcedure(String query, String[] paramnames)
  {
    tokenizer.start(query, null);
    reset();

    int pos = tokenizer.position;
    expect(83);

    if (tokenizer.type != 112)
      failExpected(tokenizer.position, 112, tokenizer.type);

    AlterSpec spec = parseCreateTable(pos, false, true).getAlterSpec();
    bindParamNames(spec.parameters, paramnames);

    TableSpec node = spec.body;
    node.setRefs(spec.header.tableRefs, spec.header.columnRefs, spec.procedureRefs);
    return node;
  }

  /**
   * reset runs before parsing and again after the end check, so per-statement state does not carry
   * into the next call. A token with no case here falls to parseQuery.
   */
  ParsedStatement parseStatement(String query, SqlDialect2 dialect)
  {
    tokenizer.start(query, dialect);
    reset();

    ParsedStatement result;
    switch (tokenizer.type) {
      case 12:
      case 126:
        result = parseEmptyStatement();
        break;
      case 18:
      case 146:
      case 171:
        result = parseGrantStatement();
        break;
      case 83:
        result = parseCreateOrDrop(true);
        break;
      case 88:
        result = parseDropStatement();
        break;
      case 103:
        result = parseCreateStatement();
        break;
      case 105:
        result = parseDeleteStatement();
        break;
      case 106:
        result = parseCreateStatement2();
        break;
      case 107:
        result = parseInsertStatement();
        break;
      case 128:
        result = parseDeclareStatement();
        break;
      case 145:
        result = parseDropList();
        break;
      case 157:
        result = parseRollback();
        break;
      case 158:
        result = parseCommit();
        break;
      case 176:
        result = parseUpdate();
        break;
      case 177:
        result = parseSelect();
        break;
      default:
        result = parseQuery();
        break;
    }

    while (tokenizer.type == 12)
      tokenizer.advance();

    if (tokenizer.type != 126) {
      QueryError.extraInput(tokenizer.position);
    }
    reset();
    return result;
  }

  QueryParser(ExprBuilder builder, DataStoreModel model)
  {
    super(builder, model);
  }

  /**
   * Three slots, indexed as parseSelectFlags fills them. resetClauses creates the array lazily and
   * clears it before each select or update.
   */
  ValueList[] clauses;
}
