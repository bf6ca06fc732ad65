/*
 * Mutable storage settings with a dirty flag that setters raise when they change a value. Numeric
 * setters go through isDifferent, where 0 counts as unset, or isDifferent2, where -1 does: an
 * unset current value always accepts the new one, and an unset new value is ignored. Out-of-range
 * numbers are replaced by fixed defaults rather than rejected. copy relies on Object.clone, so the
 * strings are shared with the original. The two time getters format their millisecond values with
 * java.sql.Timestamp.toString.
 */
package com.borland.datastore;

import java.sql.Timestamp;

class StoreSettings implements Cloneable{

boolean dirty;
boolean flagN;
int compressed = -1;
int typeCode;

String ownerName;
String groupName;
int enabled = 1;
int encrypted = 0;

int preallocPages;
int pageSize;
int fanout;
int cacheBytes;
int blockSize;

long firstRowId;
long lastRowId;
long defaultSize;
long minSize;
long maxSize;
long usedBytes;
long modifiedTime;
long createdTime;

boolean flagE;
long fixedLength;

final boolean isUnsized(){ // 'C' type without a fixed length
  return typeCode == 'C' && fixedLength == 0L;
}

final long getEffectiveLength(){

  // 'C' uses fixedLength, or 9 when it is 0; other types use defaultSize; minSize then raises the
  // result, e.g. 'C' with fixedLength 0 and minSize 20 gives 20.
  long length = (typeCode == 'C') ?
     ((fixedLength == 0L) ? 9L : fixedLength) :
     defaultSize;
  if (minSize > length) length = minSize;
  return length;
}//getEffectiveLength

final String getCreatedTime(){
  return formatTime(createdTime);
}
final String getModifiedTime(){
  return formatTime(modifiedTime);
}

/***** mutators */
final void setOwnerName(String newName){
  // Case-only changes are ignored ("Admin" to "ADMIN" keeps the old name); a null name is ignored
  // unless the current one is null too.
  if (isDifferent(ownerName, newName))
    if (ownerName == null || ! ownerName.equalsIgnoreCase(newName)){
      ownerName = newName;
      dirty = true;
    }
}

final void setGroupName(String newName){
  if (isDifferent(groupName, newName))
    if (groupName == null || ! groupName.equalsIgnoreCase(newName)){
      groupName = newName;
      dirty = true;
    }
}

final void setEncrypted(int newEncryption){
  // Any nonzero value is stored as 1, but dirty follows the raw comparison, so 1 then 5 marks the
  // settings dirty without changing them.
  if (isDifferent2(encrypted, newEncryption)){
    if (newEncryption == 0) encrypted = 0;
    else encrypted = 1;
    dirty = true;
  }
}

final boolean isEnabled(){
  return enabled == 1;
}

final void setEnabled(int newEnable){
  if (isDifferent2(enabled, newEnable)){
    // Only 1 enables; every other value stores 0.
    if (newEnable == 1) enabled = 1;
    else enabled = 0;
    dirty = true;
  }
}

final void setCompressed(int newEncoding){
  // compressed starts at -1, so the first call always applies.
  if (isDifferent2(compressed, newEncoding)){
    if (newEncoding == 1) compressed = 1;
    else compressed = 0;
    dirty = true;
  }
}

final void setPreallocPages(int newPages){
  if (isDifferent(preallocPages, newPages)){
    // Values outside 0..128 become 0; a 0 passed in is ignored once a value is set.
    if (newPages < 0 || newPages > 128) newPages = 0;
    preallocPages = newPages;
    dirty = true;
  }
}

final void setPageSize(int newPageSize){
  if (isDifferent(pageSize, newPageSize)){
    // Sizes below 8192 are replaced by 12582912.
    if (newPageSize < 8192 || newPageSize > Integer.MAX_VALUE) newPageSize = 12582912;
    pageSize = newPageSize;
    dirty = true;
  }
}

final void setBlockSize(int newBlockSize){
  if (isDifferent(blockSize, newBlockSize)){
    // Sizes outside 4096..16384 become 4096.
    if (!isValidBlockSize(newBlockSize)) newBlockSize = 4096;
    blockSize = newBlockSize;
    dirty = true;
  }
}

final static boolean isValidBlockSize(int newBlockSize){
  return (newBlockSize >= 4096 && newBlockSize <= 16384);
}

final void setFanout(int newFanout){
  if (isDifferent(fanout, newFanout)){
    // Fanouts outside 2..16 become 2.
    if (newFanout < 2 || newFanout > 16) newFanout = 2;
    fanout = newFanout;
    dirty = true;
  }
}

final void setCacheBytes(int newCacheBytes){
  if (isDifferent(cacheBytes, newCacheBytes)){
    // Values below 131072 are replaced by 67108864.
    if (newCacheBytes < 131072) newCacheBytes = 67108864;
    cacheBytes = newCacheBytes;
    dirty = true;
  }
}

private final boolean isDifferent(final int v1, final int v2){
  // Example: current 0 accepts anything; current 5 with new 0 returns false, so a set value cannot
  // be reset to 0 here.
  if (v1 == 0) return true;
  if (v2 == 0) return false;
  return v1 != v2;
}

private final boolean isDifferent2(final int v1, final int v2){
  if (v1 == -1) return true;
  if (v2 == -1) return false;
  return v1 != v2;
}

private final boolean isDifferent(String v1, String v2){
  if (v1 == null) return true;
  if (v2 == null) return false;
  return v1 != v2;
}

private static final String formatTime(long time){
  Timestamp ts = new Timestamp(time);
  return ts.toString();
}//formatTime

/***** implementation */

final StoreSettings copy(){
  try{
    return (StoreSettings)clone();
  }catch (CloneNotSupportedException ex){
    return null;
  }
}

StoreSettings(){
  super();
  encrypted = 0;
  enabled = 1;
}//StoreSettings

}//StoreSettings
