/*
 * Carries a grant request. The constructor turns each ValueList into a name array and touch
 * supplies a missing target schema. evaluate marks the transaction started and passes all fields
 * to sqlHelp.grant, while writeCode only reports through QueryError.d.
 */
package com.borland.datastore.query;

class GrantSpec
    extends ParsedStatement {

  boolean allUsers;
  int privilegeMask;
  String[] rights;
  String[] columnNames;
  String[] grantees;
  String[] roles;
  String[] tableNames;
  ColumnBinding target;      // target table of the grant
  int objectType;
  /**
   * Kept as a Boolean and passed through unchanged, so null is distinct from true and false.
   */
  Boolean grantOption;

  void writeCode(CodeBuffer code, int options) {
    QueryError.d();
  }

  void evaluate(AccessContext cx) {
    cx.markTxStarted();
    // Without a target, both schema and name are passed as null.
    String schema = (target != null) ? Identifier.toString(target.schema) : null;
    String name = (target != null) ? Identifier.toString(target.name) : null;
    ((StoreAccess)cx).sqlHelp.grant(grantOption, privilegeMask, tableNames,
                                    this.allUsers, objectType, schema,
                                    name, columnNames, grantees, rights,
                                    roles);
  }

  // Defaults the target's schema when none was given.
  void touch(ResolveContext cx, Identifier qualifier) {
    if (target != null && target.schema == null) {
      target.schema = qualifier;
    }
  }

  boolean isGrouped() {
    return true;
  }

  boolean isSorted() {
    return true;
  }

  GrantSpec(int position, int privilegeMask, boolean allUsers,
            ValueList grantees, ValueList columns, ValueList rights,
            ColumnBinding target, int what, ValueList tables,
            ValueList roles, Boolean grantOption) {
    super(position);
    this.privilegeMask = privilegeMask;
    this.allUsers = allUsers;
    this.grantees = ValueList.namesOf(grantees);
    this.columnNames = ValueList.namesOf(columns);
    this.rights = ValueList.namesOf(rights);
    this.target = target;
    // The parser's what value is stored as objectType.
    objectType = what;
    this.tableNames = ValueList.namesOf(tables);
    this.roles = ValueList.namesOf(roles);
    this.grantOption = grantOption;
  }
}
