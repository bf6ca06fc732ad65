/*
 * Runs a statement that creates a schema and then a list of nested statements. The constructor
 * pulls the nested statements out of the argument list, bindTo settles the schema name and takes
 * locks, and evaluate creates the schema and then binds, checks and runs each nested statement in
 * order. On any failure the schema is dropped again, after a savepoint rollback if at least one
 * nested statement finished.
 */
package com.borland.datastore.query;

class CreateSchemaStatement extends ParsedStatement
{
   IndexKey name, owner;
   ParsedStatement[] statements;
   boolean created;

   CreateSchemaStatement(int position, IndexKey name, IndexKey owner, ExprList args)
   {
      super(position);
      this.name = name;
      this.owner = owner;
      statements = extractStatements(args);
   }

   void emit(CodeBuffer b1, int e)
   {
      // Writes the fixed tokens, then the optional name clause, then each nested statement in
      // order.
      b1.appendToken(83);
      b1.appendToken(175);
      if (name != null)
      {
         b1.appendToken(178);
         b1.appendName(name);
      }
      for (int i1 = 0; i1 < statements.length; ++i1)
         statements[i1].emit(b1, 0);
   }

   /**
    * Nested statements are bound only here, against ctx.evalState, after its schema is set to
    * name, so they bind with the new schema as the current one. This relies on bindTo having
    * already filled name.
    */
   void evaluate(AccessContext ctx)
   {
      ctx.markTxStarted();
      boolean ok = false;
      ((StoreAccess)ctx).sqlHelp.createSchema(IndexKey.toString(name), IndexKey.toString(owner));
      ctx.evalState.schema = name;
      // Tracks the position of the statement being run, so an error is reported at that nested
      // statement rather than at the schema statement.
      int i0 = position;
      try
      {
         // The savepoint is set before any nested statement runs. It is rolled back only when
         // created is true, meaning at least one nested statement completed.
         ctx.setSavepoint(ctx.engine);
         for (int i1 = 0; i1 < statements.length; ++i1)
         {
            i0 = statements[i1].position;
            // Per-statement state and the model cache are cleared, so each nested statement binds
            // fresh.
            ctx.state.reset();
            ctx.model.clearCache();
            statements[i1].bindTo(ctx.evalState, -6);
            ((ParsedStatement)statements[i1]).rights = ctx.evalState.takeRights();
            statements[i1].checkRights(ctx);
            statements[i1].evaluate(ctx);
            created = true;
         }

         ok = true;
      }
      catch(Exception ex)
      {
         QueryError.fromException(i0, ex);
      }
      finally
      {
         if (!ok)
         {
            if (created)
               ctx.rollbackSavepoint(ctx.engine);
            ((StoreAccess)ctx).sqlHelp.dropSchema(name.toString(), Boolean.TRUE);
         }
      }
   }

   /**
    * The schema key falls back from name to owner to the session user. Naming an owner other than
    * the session user requires the bit with value 2 in the connection's rights.
    */
   Expr bindTo(ResolveContext ctx, int boundType)
   {
      IndexKey key = name;
      if (key == null)
         key = owner;
      if (key == null)
         key = ctx.session.userName;
      if (owner != null)
      {
         if (owner.offset != ctx.session.userName.offset)
            if ((ctx.session.con.getRights() & 2) == 0)
                QueryError.notAuthorized(position, owner, ctx.session.userName);
      }
      for (int i1 = 0; i1 < statements.length; ++i1)
         statements[i1].touch(ctx, key);
      name = key;
      // The default schema locks everything; a schema the session does not own gets a single lock
      // added instead.
      if (key.offset == IndexKey.DEFAULT_SCHEMA_NAME.offset)
         lockAll(ctx);
      else if (!ctx.session.ownsSchema(key))
         ctx.addLock(-2L, null, 256);
      return this;
   }

   /**
    * For each group node that has order keys, the keys first pass through
    * DataStoreModel.disableForeignKeyChecks. A SelectNode over the group's table is then appended
    * to the list, and the keys are cleared from the group, so they become a separate statement run
    * after the others. end is read once, so the appended nodes are not scanned again.
    */
   ParsedStatement[] extractStatements(ExprList args)
   {
      for (int i = 0, end = args.count; i < end; ++i)
      {
         GroupNode gn = args.items[i].getGroupNode();
         if (gn != null)
         {
            if (gn.orderKeys != null && gn.orderKeys.size() > 0)
            {
               DataStoreModel.disableForeignKeyChecks(gn.orderKeys);
               SelectNode sn = new SelectNode(0, gn.table, null, null, null, null, null, null, gn.orderKeys, null, null);
               gn.orderKeys = null;
               args.add(sn);
            }
         }
      }
      return ExprList.toStatementArray(args);
   }
}
