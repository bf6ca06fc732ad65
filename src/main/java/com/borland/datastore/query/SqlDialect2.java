/*
 * Methods a SQL dialect implements for identifier validation, alternative keywords and identifier
 * styles.
 */
package com.borland.datastore.query;

public interface SqlDialect2
{
   boolean isValidIdentifier(String name);

   String[][] getAlternativeKeywords();

   int getQuotedIdentifierStyle();

   int getIdentifierStyle();
}
