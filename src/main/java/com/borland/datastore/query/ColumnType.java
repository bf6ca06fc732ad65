/*
 * Holds a column's type code, flag word, size and derived kind, and answers type questions for the
 * query binder. Static helpers compare raw type codes for compatibility, assignability and a
 * common result type, and the instance methods apply the same tests to the held code. Flag words
 * are read through bit-mask helpers, and mergeTypes combines two flag words. The setters, the full
 * constructor and copyFrom keep kind in step with typeCode; a direct write to typeCode does not
 * update kind.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class ColumnType
{

   /**
    * Picks the result code for combining two codes. A non-numeric first code is returned
    * unchanged; if either side is 6 or 7 the result is 7; otherwise the larger code wins. For
    * example (3,5) gives 5 and (4,6) gives 7. Only t1 is tested for being numeric, so (3,12)
    * reaches Math.max and gives 12.
    */
   static final int commonType(int t1, int t2)
   {
      if (!isNumericCode(t1))
         return t1;
      else if (t1 == 6 || t1 == 7 ||
               t2 == 6 || t2 == 7)
         return 7;
      else
         return Math.max(t1, t2);
   }

   final String typeName()
   {
      return Variant.typeName(typeCode);
   }

   public String toString()
   {
      return typeName();
   }

   /**
    * Tests whether a value of code t1 may go into a target of code t2. Anything isCompatible
    * accepts passes, and the switch adds per-target exceptions. For example, t1=16 and t2=3 fail
    * isCompatible, because 16 is above 10 and outside {12,17,18}, but pass the default branch
    * since 3 is numeric.
    */
   static final boolean isAssignable(int t1, int t2)
   {
      boolean isok = isCompatible(t1, t2);
      if (isok)
         return true;

      switch (t2)
      {
         case 11:
            isok = t1 == 16 || isNumericCode(t1);
            break;

         case 13:
         case 14:
            isok = t1 == 16 || t1 == 15;
            break;

         case 15:
            isok = t1 == 16 || t1 == 14 || t1 == 13;
            break;

         // Target 16 takes every source except 12, 17 and 18.
         case 16:
            isok = t1 != 12 && t1 != 18 && t1 != 17;
            break;

         default:
            if (isNumericCode(t2))
               isok = t1 == 16 || t1 == 11;
            break;
      }
      return isok;
   }

   static final boolean isNotTagged(int flags)
   {
      return (flags & 0x1000000) == 0;
   }

   /**
    * Equal codes match, and a code of 1 or less on either side matches anything. Otherwise both
    * codes must lie in 2..10, or both in {12,17,18}. So (3,9) and (12,18) are true, while (12,3)
    * is false.
    */
   static final boolean isCompatible(int t1, int t2)
   {
      if (t1 == t2)
         return true;
      if (t1 > 1 && t2 > 1)
      {
         if (t1 <= 10 && t2 <= 10)
            return true;
         else
            return t1 == 12 || t1 == 18 ||
                   t1 == 17 ?
                   t2 == 12 || t2 == 18 ||
                   t2 == 17 : false;
      }
      return true;
   }

   final boolean isCompatibleWith(ColumnType t2)
   {
      return isCompatible(typeCode, t2.typeCode);
   }

   /**
    * The arguments are reversed on purpose: this column is the target and t2 is the source.
    */
   final boolean acceptsType(ColumnType t2)
   {
      return isAssignable(t2.typeCode, typeCode);
   }

   final void mergeFrom(ColumnType that)
   {
      flags = mergeTypes(flags, that.flags);
   }

   // bits 16..18 tag how many flag types bits 0..7 and 8..15 hold;
   // more than two types give the generic value 0x40000
   static final int mergeTypes(int f1, int f2)
   {
      if (f1 == f2)
         return f1;

      // Only bits 0..24 carry type data here; bits 25..31 of both inputs are OR-ed back into the
      // result at the end.
      int f1r = f1 & 0x1FFFFFF, f2r = f2 & 0x1FFFFFF;
      // An empty first side takes the second side's data, and an empty or equal second side leaves
      // f1r unchanged.
      if (f1r == 0)
         f1r = f2r;
      else if (f2r != 0 && f2r != f1r)
      {
         int tag1 = f1r & 0x70000, tag2 =
            f2r & 0x70000;
         if (tag1 <= 0x020000 && tag2 <= 0x020000)//tagged with max. 2 types
         {
            // A second slot is -1 unless the word is tagged as holding two types.
            int set1_1 = f1r & 0xFF,
               set1_2 = tag1 == 0x020000 ? (f1r & 0xFF00) >> 8 : -1;
            int set2_1 = f2r & 0xFF,
               set2_2 = tag2 == 0x020000 ? (f2r & 0xFF00) >> 8 : -1;
            // For example, f1r=0x10003 merged with f2r=0x10005 adds type 5, so tag1 becomes
            // 0x20000 and the result is 0x20503. Merging 0x10007 into that result pushes tag1 to
            // 0x30000, which collapses to 0x40000.
            if (set2_1 != set1_1 && set2_1 != set1_2)//if new2 not in {old1, old2}
            {
               tag1 += 0x010000;
               set1_2 = set2_1;
            }
            if (set2_2 != set1_1 && set2_2 != set1_2 && set2_2 != -1)
            {
               tag1 += 0x010000;
               set1_2 = set2_2;
            }
            if (tag1 > 0x020000)
               f1r = 0x040000;
            else
               f1r =
                  tag1 | set1_1 | (set1_2 == -1 ? 0 : set1_2 << 8);
         }
         else
            f1r = 0x040000;
      }
      return ((f1 | f2) & 0xFE000000) + f1r;
   }

   /**
    * Builds a flag word tagged as holding the single type f, for f below 256, in the form
    * mergeTypes reads.
    */
   static final int withFlag(int f)
   {
      return 0x10000 + f;
   }

   final void setFlag(int f)
   {
      this.flags = 0x10000 + f;
   }

   static final int lowByte(int f)
   {
      return f & 255;
   }

   final int flagTypeCode()
   {
      return flags & 0xFF;
   }

   final boolean isBasic()
   {
      return typeCode <= 1;
   }

   static final boolean hasExactBit(int flags)
   {
      return (flags & 0x40000000) != 0;
   }

   static final boolean hasMaskBits(int flags)
   {
      return (flags & 0xC0000000) != 0;
   }

   final boolean hasAnyMask()
   {
      return (flags & 0xC0000000) != 0;
   }

   static final boolean isSpecial(int flags)
   {
      return (flags & 0x84000000) == 0x84000000;
   }

   static final boolean hasBit26(int flags)
   {
      return (flags & 0x4000000) != 0;
   }

   static final boolean isNegative(int f)
   {
      return f < 0;
   }

   final boolean isNegativeFlags()
   {
      return flags < 0;
   }

   static final int secondByte(int f)
   {
      return (f & 0xFF00) >> 8;
   }

   static final int firstByte(int f)
   {
      return f & 255;
   }

   /**
    * Tests whether the tag field is exactly the two-type value.
    */
   static final boolean isFixedWidth(int flags)
   {
      return (flags & 0x70000) == 0x20000;
   }

   static final boolean isWide(int flags)
   {
      // Accepts the two-type tag and anything above it, including the generic 0x40000.
      return (flags & 0x70000) >= 0x20000;
   }

   final boolean isWide()
   {
      return (flags & 0x70000) >= 0x20000;
   }

   static final boolean hasBit16(int flags)
   {
      return (flags & 0x00010000) != 0;
   }

   static final boolean isEmptyFlags(int f)
   {
      // Ignores the sign bit, so a word with only bit 31 set counts as empty.
      return (f & 0x7FFFFFFF) == 0;
   }

   static final boolean isZeroLow30(int f)
   {
      return (f & 0x3FFFFFFF) == 0;
   }

   final boolean hasBit16()
   {
      return (flags & 0x00010000) != 0;
   }

   final boolean isZeroLow30()
   {
      return (flags & 0x3FFFFFFF) == 0;
   }

   final boolean isRefType()
   {
      return typeCode == 14 || typeCode == 15;
   }

   final boolean isCursorType()
   {
      return typeCode == 13 || typeCode == 15;
   }

   final boolean isNumeric()
   {
      // Counts codes 2..5 and 10 only; codes 6..9 are left out, unlike isNumericCode.
      if (2 <= typeCode && typeCode <= 5)
         return true;
      else if (typeCode == 10)
         return true;
      else
         return false;
   }

   final boolean isNumericUnsized()
   {
      if (2 <= typeCode && typeCode <= 5)
         return true;
      else if (typeCode == 10)
         return size == 0;
      else
         return false;
   }

   static final boolean isCursorRange(int type)
   {
      return type >= 13 && type <= 15;
   }

   static final boolean isNumericCode(int type)
   {
      return 2 <= type && type <= 10;
   }

   final boolean isNumericRange()
   {
      return 2 <= typeCode && typeCode <= 10;
   }

   final boolean isSmallType()
   {
      return typeCode <= 10;
   }

   final boolean isTypeSixteen()
   {
      return typeCode == 16;
   }

   final boolean isKnown()
   {
      return typeCode != 12 && typeCode != 17 &&
             typeCode != 11;
   }

   final boolean isStringType()
   {
      return typeCode == 12;
   }

   final boolean matchesKind(int kind)
   {
      // Codes 0 and 1 match every kind. Negative kinds name groups: -5 is codes 13..15, -4 is
      // codes 2..10, and -3 and -2 are the isNumeric and isNumericUnsized sets. Any other kind
      // must equal typeCode exactly.
      if (typeCode <= 1)
         return true;
      boolean isok;
      switch (kind)
      {
         case -5:
            isok = isCursorRange(typeCode);
            break;

         case -4:
            isok = isNumericRange();
            break;

         case -3:
            isok = isNumeric();
            break;

         case -2:
            isok = isNumericUnsized();
            break;

         default:
            isok = typeCode == kind;
            break;
      }
      return isok;
   }

   void setType(int typeCode, int flags, int size)
   {
      this.flags = flags;
      this.typeCode = typeCode;
      this.size = size;
      this.kind = kindOf(typeCode);
   }

   void setTypeAndFlags(int typeCode, int flags)
   {
      this.flags = flags;
      this.typeCode = typeCode;
      this.size = 0;
      this.kind = kindOf(typeCode);
   }

   void setTypeCode(int typeCode)
   {
      this.typeCode = typeCode;
      this.kind = kindOf(typeCode);
   }

   final void copyFrom(ColumnType ref)
   {
      flags = ref.flags;
      typeCode = ref.typeCode;
      size = ref.size;
      kind = ref.kind;
   }

   /**
    * Maps a code to the negative group value that matchesKind reads, and every other code is its
    * own kind. Here -4 covers only codes 6 and 7, while matchesKind(-4) accepts all of 2..10.
    */
   final int kindOf(int type)
   {
      switch (type)
      {
         case 2:
         case 3:
         case 4:
         case 5:
         case 10:
            return -3;

         case 6:
         case 7:
            return -4;

         case 13:
         case 14:
         case 15:
            return -5;

         default:
            return type;
      }
   }

   /**
    * Bits 0..7 and 8..15 hold up to two flag types, with a count tag in bits 16..18. The top bits
    * are read by the mask helpers.
    */
   int flags;
   int typeCode;
   int size;
   /**
    * Derived from typeCode through kindOf; kept for fast group tests.
    */
   int kind;

   ColumnType(int flags, int typeCode, int size)
   {
      this.flags = flags;
      this.typeCode = typeCode;
      // Size is kept only for code 10 and forced to 0 for every other code, whereas setType stores
      // it as given.
      this.size = typeCode == 10 ? size : 0;
      this.kind = kindOf(typeCode);
   }


   /**
    * Every field starts at zero; kindOf(0) is also 0, so the state is consistent until a setter
    * runs.
    */
   ColumnType()
   {
   }

}
