/*
 * Holds a column's name, nominal size, type code and default value bytes; the three-argument
 * constructor fills all but the default.
 */
package com.borland.datastore;

final class ColumnInfo{

String columnName;
int columnSize;
int columnType;
byte[] defaultValue;

ColumnInfo(){
  super();
}//ColumnInfo

ColumnInfo(int symbolicTypeName, String setName, int nominalLength){
  super();
  this.columnType = symbolicTypeName;
  this.columnName = setName;
  this.columnSize = nominalLength;
}//ColumnInfo

}//ColumnInfo
