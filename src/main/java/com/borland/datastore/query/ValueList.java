/*
 * A growable list that holds identifiers, names or flags in three separate arrays sharing one
 * count, so every add method advances the same count. Each single add allocates five slots at
 * first and doubles the array when it is full. The array accessors return copies trimmed to count.
 */
package com.borland.datastore.query;

/**
 * List of values. Used internally.
 *
 */
class ValueList
{
   /**
    * Add another value list to this one
    * @param other ValueList
    */
   final void addAll(ValueList other)
   {
      if (other.count == 0)
         return;
      // Grows to exactly the combined size, e.g. 3 items plus 4 give an array of 7, and then
      // appends other's items after the current ones.
      if (items == null)
         items = new Identifier[other.count];
      else if (items.length < (count + other.count))
      {
         final Identifier[] copy = new Identifier[count + other.count];
         System.arraycopy(items, 0, copy, 0, count);
         items = copy;
      }
      System.arraycopy(other.items, 0, items, count, other.count);
      count += other.count;
   }

   /**
    * Add an identifier node to the list.
    * @param value
    */
   final void add(final Identifier value)
   {
      if (items == null)
         items = new Identifier[5];
      else if (items.length == count)
      {
         final Identifier[] copy = new Identifier[count * 2];
         System.arraycopy(items, 0, copy, 0, count);
         items = copy;
      }
      items[count++] = value;
   }

   static final String[] namesOf(ValueList list)
   {
      // A null list gives null.
      return list != null ? list.nameArray() : null;
   }

   static final Identifier[] itemsOf(ValueList list)
   {
      return list != null ? list.toArray() : null;
   }

   final Identifier[] toArray()
   {
      final Identifier[] result = new Identifier[count];
      // With no items yet, the copy is count null entries.
      if (items != null)
         System.arraycopy(items, 0, result, 0, count);
      return result;
   }

   final void addName(String value)
   {
      if (names == null)
         names = new String[5];
      else if (names.length == count)
      {
         final String[] copy = new String[count * 2];
         System.arraycopy(names, 0, copy, 0, count);
         names = copy;
      }
      names[count++] = value;
   }

   final String[] nameArray()
   {
      final String[] list = new String[count];
      if (names != null)
         System.arraycopy(names, 0, list, 0, count);
      // Identifiers, when present, replace the names, each converted with toString and nulls kept.
      if (items != null)
      {
         for (int i = 0; i < count; i++)
            list[i] = items[i] != null ? items[i].toString() : null;
      }
      return list;
   }

   final void addFlag(boolean value)
   {
      if (flags == null)
         flags = new boolean[5];
      else if (flags.length == count)
      {
         final boolean[] copy = new boolean[count * 2];
         System.arraycopy(flags, 0, copy, 0, count);
         flags = copy;
      }
      flags[count++] = value;
   }

   final boolean[] flagArray()
   {
      final boolean[] list = new boolean[count];
      if (flags != null)
         System.arraycopy(flags, 0, list, 0, count);
      return list;
   }

   final int size()
   {
      return count;
   }

   int count;
   Identifier[] items;
   String[] names;
   boolean[] flags;
}
