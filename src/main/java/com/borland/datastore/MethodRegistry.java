/*
 * Resolves SQL-callable Java methods by reflecting over public static methods named in the rows of
 * a method table and caching them in a Hashtable keyed by encoded signature strings. loadAll fills
 * the cache when it is null, registering the driver DB_UTIL and DB_ADMIN classes first and then
 * each table row. findMethod, getParameterCodes and getMethodNames read the cache, while
 * addMethod, removeEntry, updateObjectId and the schema methods change the table and the cache
 * together. The callers that touch the NAME index first take its stream lock through
 * ensureNameIndex, and every openTable into the one shared methodTable field is followed by
 * closeTable in a finally block. encodeSignature (from caller type codes) and methodSignature
 * (from reflected parameters) build keys in the same layout, so keys can be compared and sorted as
 * plain strings.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

class MethodRegistry {

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the lazy Class
     * fields below can be filled inline inside expressions.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Each Class field starts null and is loaded on first use by loadClass, mostly in
     * initTypeCodes; being static, a loaded value is shared by all instances.
     */
    static Class objectClass;
    static Class stringClass;
    static Class connectionClass;
    static Class byteClass;
    static Class shortClass;
    static Class integerClass;
    static Class longClass;
    static Class doubleClass;
    static Class floatClass;
    static Class booleanClass;
    static Class bigDecimalClass;
    static Class sqlDateClass;
    static Class sqlTimeClass;
    static Class sqlTimestampClass;
    static Class inputStreamClass;
    static Class byteArrayClass;
    static Class shortArrayClass;
    static Class intArrayClass;
    static Class longArrayClass;
    static Class doubleArrayClass;
    static Class floatArrayClass;
    static Class booleanArrayClass;
    static Class bigDecimalArrayClass;
    static Class sqlDateArrayClass;
    static Class sqlTimeArrayClass;
    static Class sqlTimestampArrayClass;
    static Class inputStreamArrayClass;
    static Class stringArrayClass;
    static Class objectArrayClass;
    static Class byteArrayArrayClass;
    static Class byteObjArrayClass;
    static Class shortObjArrayClass;
    static Class integerObjArrayClass;
    static Class longObjArrayClass;
    static Class doubleObjArrayClass;
    static Class floatObjArrayClass;
    static Class booleanObjArrayClass;

    /**
     * Returned by findMethodInfo when nothing is registered under the requested name; it stays
     * null unless initToStringMethod has run.
     */
    private Method toStringMethod;
    /**
     * A method name maps to a Vector whose slot 0 is the object id (a Long, or null for -1) and
     * slot 1 the authorization (an Integer, or null for 0), followed from index 2 by that name's
     * signatures in sorted order; each signature maps to its reflected Method. For a class
     * registration the class's full name maps instead to a Vector of those per-name Vectors.
     * Setting it to null makes loadAll rebuild it.
     */
    private transient Hashtable methodsByName;
    /**
     * Maps a class name to one type letter, upper case for scalars and lower case for arrays;
     * built once by initTypeCodes.
     */
    private transient Hashtable typeCodes;
    /**
     * Non-null only between openTable and closeTable.
     */
    private transient StorageDataSet methodTable;
    /**
     * Lock holder for the NAME stream, created by the first ensureNameIndex call; nameSpec carries
     * the lock mode currently held.
     */
    private transient StreamLocks nameIndex;
    private transient ResetTarget nameSpec;

    /**
     * loadAll registers these two classes whole under the SYS schema with the schema names below,
     * and isDriverSchema uses those names to allow findMethod's SYS fallback.
     */
    private static final String driverAdminClassName = "com.borland.datastore.driver.DB_ADMIN";
    private static final String driverUtilClassName = "com.borland.datastore.driver.DB_UTIL";
    private static final String adminSchemaName = "DB_ADMIN";
    private static final String utilSchemaName = "DB_UTIL";

    // Key layout: name '@' argument count, one type letter per argument, '@', one type code per argument.
    private final String encodeSignature(String fullMethodName, byte[] paramCodes) {
        int argCount = paramCodes.length;
        // Only sizes the buffer: the name, '@' and the count char, then one letter and one code
        // per argument plus the second '@'.
        int rslt = fullMethodName.length() + 2;
        rslt     += (paramCodes != null) ? 1 + 2 * argCount : 0;
        StringBuffer sb = new StringBuffer(rslt);

        sb.append(fullMethodName);
        sb.append('@');
        // The count is one char offset from '@', so 0 arguments give '@' and 2 give 'B'.
        sb.append((char) (64 + argCount));

        if (paramCodes != null) {
            for (int i = 0; i < argCount; i++) {
                int code =  Math.abs(paramCodes[i]);
                // The first pass folds caller codes into the coarse letters that methodSignature
                // produces: 0, 1 and 17 become 'A', which findMethodInfo accepts for any
                // parameter; 18 becomes 'M'; 2 to 10 all become 'H'; larger codes keep their own
                // letter. The sign is dropped, so an array shares its scalar letter.
                switch (code) {
                    case 0:
                    case 1:
                    case 17:  code = 0; break;
                    case 18:  code = 12; break;
                    default:  if (code <= 10 )
                              { code = 7;  }
                              break;
                }
                sb.append( (char) (65 + code) );
            }
            sb.append('@');

            // The second pass keeps the finer code: 6 to 10 are renumbered to 6 + code % 5 (6
            // becomes 7, 10 becomes 6), and a negative array code is moved 32 up into lower case.
            // Example: codes {4, -6} give letters "HH" and codes "Eh", so the key ends "@BHH@Eh".
            for (int i = 0; i < argCount; i++) {
                int code = Math.abs(paramCodes[i]);
                if ((code >= 6) && (code <= 10)) {
                    code = 6 + (code % 5);
                }
                if (code == 17) {
                    code = 0;
                }
                if (paramCodes[i] < 0) {
                    code += 32;
                }
                sb.append( (char) (65 + code) );
            }
        }

        return sb.toString();
    }

    /**
     * Builds a key in the same layout as encodeSignature from a reflected method's parameter
     * types. With insertThrdIDname the Java method name is appended after a dot, so each method
     * name of a class registration gets its own name key "fullName.method".
     */
    private final String methodSignature(String thisSig, Method mRef,
                                                boolean insertThrdIDname) {

        final Class[] parms = mRef.getParameterTypes();
        // a leading java.sql.Connection parameter is supplied by the driver and not part of the key
        final boolean hasCn = (parms.length > 0)
                && parms[0].getName()
                        .equals(((connectionClass == null) ? (connectionClass = loadClass("java.sql.Connection"))
                                : connectionClass).getName());
        final int argCount = parms.length  - (hasCn ? 1 : 0);

        int rslt = thisSig.length() + 2;
        rslt += (parms != null) ? 1 + 2 * argCount : 0;
        if (insertThrdIDname) {
            rslt += 1 + mRef.getName().length();
        }

        StringBuffer sb = new StringBuffer(rslt);

        sb.append(thisSig);
        if (insertThrdIDname) {
            sb.append('.');
            sb.append(mRef.getName());
        }
        sb.append('@');
        sb.append((char) (64 + argCount));

        if (parms != null) {

            // Letters and codes start after any connection parameter, so the count, the letters
            // and the codes all describe only the arguments a caller passes.
            for (int i = hasCn ? 1 : 0; i < parms.length; i++) {
                sb.append(typeLetter(parms[i], false));
            }
            sb.append('@');

            for (int i = hasCn ? 1 : 0; i < parms.length; i++) {
                sb.append(typeCodeOf(parms[i], false));
            }
        }
        return sb.toString();
    }

    /**
     * Upper-casing drops the array marker, every code up to 'I' (the numeric ones, 'A' and 'B')
     * becomes 'H', and 'S' becomes 'M'. Example: int[] has code 'e', which upper-cases to 'E' and
     * then becomes 'H'.
     */
    private final char typeLetter(Class paramTypeCode, boolean isReturnType) {
        char rslt = typeCodeOf(paramTypeCode, isReturnType).charAt(0);
        rslt &= (~32);
        if (rslt <= 'I') {
            rslt = 'H';
        } else if (rslt == 'S') {
            rslt = 'M';
        }
        return rslt;
    }

    /**
     * Classes not in the table give "A"; only for a return type does any other InputStream subtype
     * give "M" and void give "B".
     */
    private final String typeCodeOf(Class argT, boolean isReturn) {
        final String lookupPath = argT.getName();
        String rslt = "A";
        if (typeCodes == null) {
            initTypeCodes();
        }

        Object value = typeCodes.get(lookupPath);
        if (value != null) {
            rslt =  value.toString();
        } else {
            if (isReturn) {
                Class input = (inputStreamClass == null) ? (inputStreamClass = loadClass("java.io.InputStream"))
                        : inputStreamClass;
                if (input.isAssignableFrom(argT)) {
                    rslt = "M";
                } else if (lookupPath.equals(void.class.getName())) {
                    rslt = "B";
                }
            }
        }
        return rslt;

    }

    // Lower case letters stand for array types and decode to negative codes.
    private final byte decodeTypeCode(char ch) {
        // Example: 'h' gives offset 39, and 39 & 31 is 7; since 7 differs from 39 it is an array,
        // 7 maps to 6, and the result is -6. Upper-case letters decode to non-negative codes.
        int offset = ch - 'A';
        int code = (offset & 31);
        boolean isArray = offset != code;
        switch (code) {
            case 0:
                code =  17; break;
            case 6:
                code =  10; break;
            case 7:
                code =  6; break;
            case 8:
                code =  7; break;
        }
        code = isArray ? -code : code;
        return (byte) code;
    }

    /**
     * Each Class field is loaded only if still null before it is used as a key. Primitive and
     * wrapper types share a letter (int and Integer both give "E"), so signatures do not tell them
     * apart.
     */
    private final void initTypeCodes() {

        typeCodes = new Hashtable();

        if (byteClass == null) {
            byteClass = loadClass("java.lang.Byte");
        }
        if (shortClass == null) {
            shortClass = loadClass("java.lang.Short");
        }
        if (integerClass == null) {
            integerClass = loadClass("java.lang.Integer");
        }
        if (longClass == null) {
            longClass = loadClass("java.lang.Long");
        }
        if (bigDecimalClass == null) {
            bigDecimalClass = loadClass("java.math.BigDecimal");
        }
        if (floatClass == null) {
            floatClass = loadClass("java.lang.Float");
        }
        if (doubleClass == null) {
            doubleClass = loadClass("java.lang.Double");
        }
        if (booleanClass == null) {
            booleanClass = loadClass("java.lang.Boolean");
        }

        typeCodes.put(Byte.TYPE.getName(), "C");
        typeCodes.put(byteClass.getName(), "C");
        typeCodes.put(Short.TYPE.getName(), "D");
        typeCodes.put(shortClass.getName(), "D");
        typeCodes.put(Integer.TYPE.getName(), "E");
        typeCodes.put(integerClass.getName(), "E");
        typeCodes.put(Long.TYPE.getName(), "F");
        typeCodes.put(longClass.getName(), "F");
        typeCodes.put(bigDecimalClass.getName(), "G");
        typeCodes.put(Float.TYPE.getName(), "H");
        typeCodes.put(floatClass.getName(), "H");
        typeCodes.put(Double.TYPE.getName(), "I");
        typeCodes.put(doubleClass.getName(), "I");
        typeCodes.put(Boolean.TYPE.getName(), "L");
        typeCodes.put(booleanClass.getName(), "L");

        if (inputStreamClass == null) {
            inputStreamClass = loadClass("java.io.InputStream");
        }
        if (sqlDateClass == null) {
            sqlDateClass = loadClass("java.sql.Date");
        }
        if (sqlTimeClass == null) {
            sqlTimeClass = loadClass("java.sql.Time");
        }
        if (sqlTimestampClass == null) {
            sqlTimestampClass = loadClass("java.sql.Timestamp");
        }
        if (stringClass == null) {
            stringClass = loadClass("java.lang.String");
        }
        if (byteArrayClass == null) {
            byteArrayClass = loadClass("[B");
        }
        if (byteObjArrayClass == null) {
            byteObjArrayClass = loadClass("[Ljava.lang.Byte;");
        }
        if (shortArrayClass == null) {
            shortArrayClass = loadClass("[S");
        }
        if (shortObjArrayClass == null) {
            shortObjArrayClass = loadClass("[Ljava.lang.Short;");
        }
        if (intArrayClass == null) {
            intArrayClass = loadClass("[I");
        }
        if (integerObjArrayClass == null) {
            integerObjArrayClass = loadClass("[Ljava.lang.Integer;");
        }
        if (longArrayClass == null) {
            longArrayClass = loadClass("[J");
        }
        if (longObjArrayClass == null) {
            longObjArrayClass = loadClass("[Ljava.lang.Long;");
        }
        if (bigDecimalArrayClass == null) {
            bigDecimalArrayClass = loadClass("[Ljava.math.BigDecimal;");
        }
        if (floatArrayClass == null) {
            floatArrayClass = loadClass("[F");
        }
        if (floatObjArrayClass == null) {
            floatObjArrayClass = loadClass("[Ljava.lang.Float;");
        }
        if (doubleArrayClass == null) {
            doubleArrayClass = loadClass("[D");
        }
        if (doubleObjArrayClass == null) {
            doubleObjArrayClass = loadClass("[Ljava.lang.Double;");
        }
        if (booleanArrayClass == null) {
            booleanArrayClass = loadClass("[Z");
        }
        if (booleanObjArrayClass == null) {
            booleanObjArrayClass = loadClass("[Ljava.lang.Boolean;");
        }
        typeCodes.put(inputStreamClass.getName(), "M");
        typeCodes.put(sqlDateClass.getName(), "N");
        typeCodes.put(sqlTimeClass.getName(), "O");
        typeCodes.put(sqlTimestampClass.getName(), "P");
        typeCodes.put(stringClass.getName(), "Q");
        // byte[] gets the upper-case "S" rather than a lower-case array code, while Byte[] gets
        // "c".
        typeCodes.put(byteArrayClass.getName(), "S");
        typeCodes.put(byteObjArrayClass.getName(), "c");
        typeCodes.put(shortArrayClass.getName(), "d");
        typeCodes.put(shortObjArrayClass.getName(), "d");
        typeCodes.put(intArrayClass.getName(), "e");
        typeCodes.put(integerObjArrayClass.getName(), "e");
        typeCodes.put(longArrayClass.getName(), "f");
        typeCodes.put(longObjArrayClass.getName(), "f");
        typeCodes.put(bigDecimalArrayClass.getName(), "g");
        typeCodes.put(floatArrayClass.getName(), "h");
        typeCodes.put(floatObjArrayClass.getName(), "h");
        typeCodes.put(doubleArrayClass.getName(), "i");
        typeCodes.put(doubleObjArrayClass.getName(), "i");
        typeCodes.put(booleanArrayClass.getName(), "l");
        typeCodes.put(booleanObjArrayClass.getName(), "l");

        if (inputStreamArrayClass == null) {
            inputStreamArrayClass = loadClass("[Ljava.io.InputStream;");
        }
        if (sqlDateArrayClass == null) {
            sqlDateArrayClass = loadClass("[Ljava.sql.Date;");
        }
        if (sqlTimeArrayClass == null) {
            sqlTimeArrayClass = loadClass("[Ljava.sql.Time;");
        }
        if (sqlTimestampArrayClass == null) {
            sqlTimestampArrayClass = loadClass("[Ljava.sql.Timestamp;");
        }
        if (stringArrayClass == null) {
            stringArrayClass = loadClass("[Ljava.lang.String;");
        }
        if (objectArrayClass == null) {
            objectArrayClass = loadClass("[Ljava.lang.Object;");
        }
        if (byteArrayArrayClass == null) {
            byteArrayArrayClass = loadClass("[[B");
        }
        typeCodes.put(inputStreamArrayClass.getName(), "m");
        typeCodes.put(sqlDateArrayClass.getName(), "n");
        typeCodes.put(sqlTimeArrayClass.getName(), "o");
        typeCodes.put(sqlTimestampArrayClass.getName(), "p");
        typeCodes.put(stringArrayClass.getName(), "q");
        typeCodes.put(objectArrayClass.getName(), "r");
        typeCodes.put(byteArrayArrayClass.getName(), "s");
    }

    /**
     * Decides whether a new signature may join a name's sorted list. Only two neighbours are
     * checked: the entry at the insertion index, and, when that one does not match and the index
     * is above 2, the entry before it. A neighbour matches when it has the same length and the
     * same text up to the last '@', that is the same name, count and letters; with no match the
     * overload is accepted.
     */
    private final boolean isCompatibleOverload(DataStoreConnection conn, String methodkey, String methodSignature,
            Method foundMethod, Vector methodNames, int index, boolean throwExceptions) {

        final int argDelimIndex = methodSignature.lastIndexOf('@');
        final String upCandidate, loCandidate;

        loCandidate = (index < methodNames.size()) ? methodNames.elementAt(index).toString() : null;
        upCandidate = (loCandidate != null &&
                       methodSignature.length() == loCandidate.length() &&
                       methodSignature.regionMatches(0, loCandidate, 0, argDelimIndex))
                        ? null : (index > 2) ? methodNames.elementAt(index - 1).toString() : null;

        final String match = loCandidate != null && methodSignature.length() == loCandidate.length() &&
                              methodSignature.regionMatches(0, loCandidate, 0, argDelimIndex) ? loCandidate
                : (upCandidate != null && methodSignature.length() == upCandidate.length() &&
                   methodSignature.regionMatches(0, upCandidate, 0, argDelimIndex) ? upCandidate : null);

        if (match != null) {
            final Method knownMethod = (Method) methodsByName.get(match);
            final int rsltTypeCd = typeLetter(foundMethod.getReturnType(), true),
                          conflictRsltTypeCd = typeLetter(knownMethod.getReturnType(), true);

            // Equal argument letters with a different return letter is a conflict; with
            // throwExceptions false the caller only gets false.
            if (rsltTypeCd != conflictRsltTypeCd) {
                if (throwExceptions) {
                    DataStoreException.throwConflictingMethodDef(conn, methodkey, foundMethod, knownMethod);
                }
                return false;
            }

            // Codes after the last '@' are compared position by position: an array code on either
            // side must equal the other side's code, while two different scalar codes under the
            // same letter are tolerated.
            for (int minIndex = argDelimIndex + 1; minIndex < methodSignature.length(); minIndex++) {

                final char argCode = methodSignature.charAt(minIndex),
                                   conflictArgCode = match.charAt(minIndex);

                final boolean codeMismatch = (argCode >= 'a'
                                                    ? argCode != conflictArgCode
                                                    : conflictArgCode >= 'a');

                if (codeMismatch) {
                    if (throwExceptions) {
                        DataStoreException.throwConflictingMethodDef(conn, methodkey, foundMethod, knownMethod);
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Loads the class named by the definition and records its public static methods in
     * methodsByName. For a class registration every such method is taken and grouped by Java name;
     * otherwise className ends in a method name, and only methods of that name in the class before
     * the last dot are taken. A conflict stops the loop, and the finally block then removes
     * everything registered under methodFullName.
     */
    private final void registerMethods(final DataStoreConnection conn,
                                       final String methodFullName,
                                       final String className,
                                       final boolean isClassName,
                                       final long objectId,
                                       final int authorization,
                                       final boolean throwExceptions ) {

        String methodName = stripPackage(className, isClassName);
        Class classObj = loadClassFor(conn, methodFullName, className, isClassName, throwExceptions);

        boolean okay = true;

        if (classObj != null) {

            try {
                // -1 and 0 are stored as null, and findMethodInfo reads null back as -1 and 0.
                final Long bxed_objId = (objectId == -1) ? null : new Long(objectId);
                final Integer bxed_authorization = (authorization == 0) ? null : new Integer(authorization);

                Method[] methods = classObj.getMethods();
                Hashtable aliases = (isClassName) ? new Hashtable() : null;
                Vector overloads = (isClassName) ? new Vector() : null;

                Vector methodNames = null;

                for (int iMethod = 0; iMethod < methods.length; iMethod++) {
                    final Method method = methods[iMethod];

                    final int stdAccess = Modifier.PUBLIC | Modifier.STATIC;
                    if ((method.getModifiers() & stdAccess) != stdAccess || !(isClassName || methodName.equals(
                            method.getName()))) {
                        continue;
                    }

                    final String methodSignature = methodSignature(methodFullName, method, isClassName);
                    // The name part of the key: methodFullName itself, or methodFullName plus the
                    // Java method name for a class.
                    final String methodKey = methodSignature.substring(0, methodSignature.indexOf('@'));

                    if (isClassName) {
                        // For a class the list is looked up per Java name; otherwise methodNames
                        // carries over between iterations, so all matching methods share one
                        // Vector.
                        methodNames = (Vector) aliases.get(method.getName());
                    }
                    if (methodNames == null) {
                        methodNames = new Vector();
                        methodNames.addElement(bxed_objId);
                        methodNames.addElement(bxed_authorization);
                        methodsByName.put(methodKey, methodNames);
                        if (isClassName) {
                            aliases.put(method.getName(), methodNames);
                            overloads.addElement(methodNames);
                            // The overloads Vector is stored under the full name once, when it
                            // gets its first element; later groups are added to the same Vector.
                            if (overloads.size() <= 1) {
                                methodsByName.put(methodFullName, overloads);
                            }
                        }
                    }

                    // A new list holds only its two header slots, so its first signature goes
                    // straight to index 2 without a conflict check.
                    int index = 2;
                    if (methodNames.size() > 2) {
                        index = binarySearch(methodSignature, methodNames);
                        // cleared first so that a thrown conflict also removes the entries
                        okay = false;
                        okay = isCompatibleOverload(conn, methodFullName, methodSignature, method, methodNames, index,
                                                    throwExceptions);
                        if (!(okay)) {
                            break;
                        }
                    }

                    // Inserting at the search index keeps slots 2 onward sorted, which
                    // binarySearch and findMethodInfo depend on.
                    methodNames.insertElementAt(methodSignature, index);
                    methodsByName.put(methodSignature, method);
                }

                // methodNames stays null when the class has no public static method of the wanted
                // name, or none at all.
                if ((methodNames == null) && throwExceptions) {
                    DataStoreException.throwMethodNameMissing(conn, methodFullName, className);
                }

            } finally {
                if ( ! okay) {
                    removeEntries(methodFullName, isClassName);
                }
            }

        }

    }

    /**
     * For a method definition returns the part after the last dot ("a.B.m" gives "m"); for a class
     * registration returns null.
     */
    private final String stripPackage(String className, boolean isClassName) {

        String methodName = null;
        if (!isClassName) {
            int lastDotPos = className.lastIndexOf('.');
            methodName = lastDotPos < 0 ? className : className.substring(lastDotPos + 1);
        }
        return methodName;

    }

    /**
     * For a method definition the class is the text before the last dot, and a name without a dot
     * falls back to java.lang.Object. The class is loaded through this class's loader, or through
     * Class.forName when that loader is null; a missing class yields null, or an error when
     * throwExceptions is set.
     */
    private final Class loadClassFor(DataStoreConnection conn, final String methodFullName, final String className,
                                      final boolean isClassName, final boolean throwExceptions) {
        String classForName = className;
        if (!isClassName) {
            int lastDotPos = className.lastIndexOf('.');
            classForName = (lastDotPos < 0)
                    ? ((objectClass == null) ? (objectClass = loadClass("java.lang.Object")) : objectClass).getName()
                    : className.substring(0, lastDotPos);
        }

        ClassLoader cl = this.getClass().getClassLoader();

        Class classObj = null;
        try {
            if (cl == null) {
                classObj = Class.forName(classForName);
            } else {
                classObj = cl.loadClass(classForName);
            }
        } catch (ClassNotFoundException ex) {
        }

        if ((classObj == null) && throwExceptions) {
            DataStoreException.throwMethodClassMissing(conn, methodFullName, classForName);
        }

        return classObj;
    }

    /**
     * Searches the sorted part of the list, from index 2 to the end, and returns an index between
     * 2 and size() at which to insert key. Example: with "a", "c", "e" at 2..4 and key "d", fv=2
     * and t=5; the middle entry 3 holds "c", so fv becomes 4; the loop ends, "d" is not above "e",
     * and 4 is returned. A list with no signatures gives 2.
     */
    private final int binarySearch(String key, Vector sorted) {
        int fv = 2;
        int t = sorted.size();

        while ((t - fv) > 1) {
            int h = (t + fv) >> 1;
            if (key.compareTo(sorted.elementAt(h).toString()) < 0) {
                t = h;
            } else {
                fv = h + 1;
            }
        }
        if (fv < sorted.size()) {
            if (key.compareTo(sorted.elementAt(fv).toString()) <= 0) {
                t = fv;
            }
        }

        return t;
    }

    /**
     * Resolves a call against the list stored under className (the full name key). It copies the
     * header into sqlObject and tries an exact hit on the encoded key first. Failing that, it
     * scans forward from the binarySearch index and takes the first signature whose arguments are
     * acceptable, overwriting the caller's parameterCodesIn with that signature's decoded codes.
     */
    private final Method findMethodInfo(String className, String methodKey, boolean nullCheckParams,
            byte[] parameterCodesIn, SqlObjInfo sqlObject) {

        Object aliases = methodsByName.get(className);

        if (aliases == null) {
            return toStringMethod;
        }

        Vector methodNames = (Vector) aliases;

        Object recordedLong = methodNames.elementAt(0),
                   recordedInt = methodNames.elementAt(1);
        sqlObject.objectId = (recordedLong == null) ? -1L : ((Long) recordedLong).longValue();
        sqlObject.methodAuthorization = (recordedInt == null) ? 0 : ((Integer) recordedInt).intValue();

        // flag 2: more than one signature registered under this name
        sqlObject.methodFlags = (methodNames.size() > 3) ? 2 : 0;

        Object retrievedMethod = methodsByName.get(methodKey);
        if (retrievedMethod != null) {
            Method method = (Method) retrievedMethod;
            sqlObject.methodReturnType = decodeTypeCode(typeCodeOf(method.getReturnType(), true).charAt(0));
            // flag 1: the method takes the extra leading connection argument
            if (method.getParameterTypes().length == parameterCodesIn.length + 1) {
                sqlObject.methodFlags |= 1;
            }
            return method;
        }

        // Only entries from the insertion point on are scanned; signatures sorting below the key
        // are never considered.
        int index = binarySearch(methodKey, methodNames);
        if (index >= methodNames.size()) {
            return null;
        }
        // methodNameLen is the position of the first letter (after the name, '@' and the count
        // char), and sigLen is the position of the first code, after the key's last '@'. Every
        // entry in the list shares the name, so an entry of equal length has the same argument
        // count and the same positions.
        final int methodNameLen = className.length() + 2, sigLen = methodKey.lastIndexOf('@') + 1;
        final int argCount = parameterCodesIn.length;

        // Sorting places the count char right after the shared name, so signatures with equal
        // argument counts sit together, and the loop leaves that group at the first entry of
        // another length.
        for (String thisSig = methodNames.elementAt(index).toString(); methodKey.length() == thisSig.length();
                thisSig = methodNames.elementAt(index).toString()) {
            for (int lookup = 0; lookup < argCount; lookup++) {
                char letter2 = methodKey.charAt(methodNameLen + lookup),
                          code2 = methodKey.charAt(sigLen + lookup);
                char letter3 = thisSig.charAt(methodNameLen + lookup),
                          code3 = thisSig.charAt(sigLen + lookup);
                // A candidate is rejected at the first argument whose letter differs from the
                // caller's, whose caller code sorts above the candidate's code, or whose caller
                // code equals the candidate's code with the lower-case bit set; a caller letter
                // 'A' accepts any argument. Example: caller code 4 gives 'H','E'; a long parameter
                // ('H','F') passes since 'E' < 'F', and a short one ('H','D') fails since 'E' >
                // 'D'.
                if ((letter2 != letter3 || code2 > code3 || code2 == (char) (code3 | 32)) && letter2 != 'A') {
                    thisSig = null;
                    break;
                }
            }
            if (thisSig != null) {
                Method method = (Method) methodsByName.get(thisSig);

                for (int lookup = 0; lookup < parameterCodesIn.length; lookup++) {
                    parameterCodesIn[lookup] = decodeTypeCode(thisSig.charAt(sigLen + lookup));
                }
                sqlObject.methodReturnType = decodeTypeCode(typeCodeOf(method.getReturnType(), true).charAt(0));
                if (method.getParameterTypes().length == parameterCodesIn.length + 1) {
                    sqlObject.methodFlags |= 1;
                }
                return method;
            }
            index++;
            if (index >= methodNames.size()) {
                return null;
            }
        }

        return null;

    }


    /**
     * Deletes every table row in the schema and drops each row's object id, but if any row exists
     * it throws unless cascade is Boolean.TRUE. Clearing methodsByName makes the next lookup
     * rebuild the cache from the table instead of removing entries one by one.
     */
    final void dropSchema(DataStoreConnection conn, final String schName, final Boolean cascade) {
        this.ensureNameIndex(conn, false);

        try {
            this.openTable(conn);
            ReadWriteRow methodLoc = new DataRow(methodTable, new String[] { "SCHEMA" });
            methodLoc.setString("SCHEMA", schName);
            boolean first = methodTable.locate(methodLoc, 32);
            if (first) {
                if (cascade != Boolean.TRUE) {
                    DataStoreException.throwDropSchemaError(conn,
                            conn.getSchemaStoreName(methodTable.getString("SCHEMA"), methodTable.getString("NAME")));
                }
                this.methodsByName = null;
            }


            while (first) {
                final long objid = methodTable.getLong("OBJECT_ID");
                // After deleteRow the cursor stands on another row, which is deleted directly
                // while it still has this schema; otherwise the schema is located again, and the
                // loop ends when no such row is left.
                methodTable.deleteRow();

                if (objid != -1) {
                    conn.registry.tracker.dropObjectId(conn, objid);
                }
                if (!schName.equals(methodTable.getString("SCHEMA"))) {
                    first = methodTable.locate(methodLoc, 2);
                }
            }
        }
        finally {
            this.closeTable();
        }
    }

    /**
     * methodname may carry a schema prefix; the prefix and the two characters after it are cut off
     * to get the NAME value. The cached header slot 0 is updated as well when the cache is loaded,
     * and the row's IS_CLASS value is returned.
     */
    final boolean updateObjectId(DataStoreConnection conn, final String methodname, final long objectId) {
        boolean isClass;
        final String prefix = conn.registry.schemaPrefixOf(methodname);
        final String methodname2 = ((prefix == null) ? methodname : methodname.substring(prefix.length() + 2));

        this.ensureNameIndex(conn, false);
        try {
            this.openTable(conn);
            ReadWriteRow methodLoc = new DataRow(methodTable, new String[] { "SCHEMA", "NAME" });
            methodLoc.setString("SCHEMA", prefix);
            methodLoc.setString("NAME", methodname2);

            if (methodTable.locate(methodLoc, 32)) {
                methodTable.setLong("OBJECT_ID", objectId);
            }
            else {
                DataStoreException.throwMethodNonexistent(conn, methodname);
            }
            if (methodsByName != null) {
                Vector methodNames = (Vector) methodsByName.get(methodname);
                if (methodNames != null) {
                    methodNames.setElementAt(new Long(objectId), 0);
                }
            }

            isClass = methodTable.getBoolean("IS_CLASS");

        }
        finally {
            this.closeTable();
        }
        return isClass;
    }


    /**
     * Undoes registerMethods for one full name. For a single-method entry it removes its
     * signatures and name key. For a class it removes each per-name list, taking that list's name
     * key from the text before '@' in its first signature, and then the class key. Each per-name
     * list must hold a signature at index 2.
     */
    private final void removeEntries(final String fullMethodName, final boolean isClassName) {
        Object methodNames = methodsByName.get(fullMethodName);
        if (methodNames != null) {
            if (!isClassName) {
                removeVectorEntries(fullMethodName, (Vector) methodNames);
            } else {
                Vector names = (Vector) methodNames;
                for (int m = 0; m < names.size(); m++) {
                    Vector overloads = (Vector) names.elementAt(m);
                    String thisSig = overloads.elementAt(2).toString();
                    removeVectorEntries(thisSig.substring(0, thisSig.indexOf('@')), overloads);
                }
                methodsByName.remove(fullMethodName);
            }
        }
    }

    /**
     * The Vector itself is not changed; only its signature keys from index 2 on and the name key
     * leave the cache.
     */
    private final void removeVectorEntries(String fullMethodName, Vector overloads) {
        for (int iMethod = 2; iMethod < overloads.size(); iMethod++) {
            methodsByName.remove(overloads.elementAt(iMethod).toString());
        }
        methodsByName.remove(fullMethodName);
    }

    /**
     * Finds the public toString method that this class inherits; if the lookup fails the field
     * keeps its value.
     */
    private final void initToStringMethod() {
        try {
            toStringMethod = this.getClass().getMethod("toString", null);
        } catch (NoSuchMethodException nsme) {
        }
    }

    /**
     * Acts only when the connection does not use schemas and the table still has a SCHEMA column.
     * It deletes all class rows, then closes the table, drops the four schema-related columns,
     * reopens it and restructures it when needed.
     */
    final void dropSchemaColumn(DataStoreConnection conn, int mode) {

        this.openTable(conn);

        try {

            if (conn.isSchemaUsed() || (methodTable.hasColumn("SCHEMA") == null)) {
                return;
            }
            ReadWriteRow methodLoc = new DataRow(methodTable, "IS_CLASS");
            methodLoc.setBoolean("IS_CLASS", true);
            boolean sqlDroppedAndIsClass;

            boolean first = methodTable.locate(methodLoc, 32);
            while (first) {
                // After a delete the row now under the cursor is checked in place; a new locate is
                // needed only when it is not a class row.
                methodTable.deleteRow();
                sqlDroppedAndIsClass = methodTable.inBounds()
                        && methodTable.getBoolean("IS_CLASS");
                if ( ! sqlDroppedAndIsClass) {
                    first = methodTable.locate(methodLoc, 2);
                }
            }

            methodTable.close();

            methodTable.dropColumn("SCHEMA");

            methodTable.dropColumn("IS_CLASS");
            methodTable.dropColumn("OBJECT_ID");
            methodTable.dropColumn("AUTHORIZATION");

            methodTable.open();
            if (methodTable.getNeedsRestructure()) {
                methodTable.restructure();
            }
        }
        finally {
            closeTable();
        }

    }

    /**
     * Gives every row the schema "DEFAULT_SCHEMA" and a new object id, which the tracker creates
     * for the name returned by conn.getSchemaStoreName.
     */
    final void assignDefaultSchema(DataStoreConnection conn, int mode) {

        this.openTable(conn);

        try {

             methodTable.first();
             while (methodTable.inBounds()) {
                String shortName = methodTable.getString("NAME");

                final String fullName = conn.getSchemaStoreName(shortName);
                final long objectID = conn.registry.tracker.createObjectId(conn, fullName, false);

                methodTable.setString("SCHEMA", "DEFAULT_SCHEMA");
                methodTable.setLong("OBJECT_ID", objectID);

                methodTable.next();
             }

        }
        finally {
            closeTable();
        }

    }

    /**
     * Finds one table row and either deletes it and drops its object id (sqlObject null) or
     * reports the id through sqlObject. Without schemas the row is matched on NAME alone and the
     * id stays -1. With schemas it is matched on SCHEMA, NAME and IS_CLASS, a null schema first
     * being resolved from the name. A missing row raises a nonexistent-method error.
     */
    private final void lookupEntry(DataStoreConnection conn, String schema, String methodName, boolean isClass, SqlObjInfo sqlObject) {

        try {

            if ((schema == null) && conn.isSchemaUsed()) {
                schema = conn.getSchemaNameOf(null, methodName);
            }
            this.openTable(conn);
            ReadWriteRow methodLoc;
            if (!conn.isSchemaUsed()) {
                methodLoc = new DataRow(methodTable, new String[] { "NAME" });
            }
            else {
                methodLoc = new DataRow(methodTable, new String[] { "SCHEMA", "NAME", "IS_CLASS" });
                methodLoc.setString("SCHEMA", schema);
                methodLoc.setBoolean("IS_CLASS", isClass);
            }
            methodLoc.setString("NAME", methodName);

            long objectId = -1;

            if (methodTable.locate(methodLoc, 32)) {
                if (conn.isSchemaUsed()) {
                    objectId = methodTable.getLong("OBJECT_ID");
                }
                if (sqlObject == null) {
                    methodTable.deleteRow();

                    if (objectId != -1) {
                        conn.registry.tracker.dropObjectId(conn, objectId);
                    }
                } else {
                    sqlObject.objectId = objectId;
                }
            } else {
                DataStoreException.throwMethodNonexistent(conn, conn.getSchemaStoreName(schema, methodName));
            }

        }
        finally {
            closeTable();
        }
    }

    /**
     * Appends one row; SCHEMA, IS_CLASS, OBJECT_ID and AUTHORIZATION are written only when the
     * connection uses schemas, since dropSchemaColumn removes those columns otherwise.
     */
    private final synchronized void insertEntry(DataStoreConnection conn, String schema, String methodname, String methodRslt, boolean isClass,
                                    long objectId, int authorizationId) {
        try {

            if ((schema == null) && conn.isSchemaUsed()) {
                schema = conn.getSchemaNameOf(null, methodname);
            }
            this.openTable(conn);

            methodTable.insertRow(false);
            if (conn.isSchemaUsed()) {
                methodTable.setString("SCHEMA", schema);
            }
            methodTable.setString("NAME", methodname);
            methodTable.setString("DEFINITION", methodRslt);
            if (conn.isSchemaUsed()) {
                methodTable.setBoolean("IS_CLASS", isClass);
                methodTable.setLong("OBJECT_ID", objectId);
                methodTable.setInt("AUTHORIZATION", authorizationId);
            }
            methodTable.post();
        }
        finally {
            closeTable();
        }

    }

    /**
     * Builds the cache only when it is null, so later calls do nothing until something clears
     * methodsByName. throwExceptions is false throughout, so a row whose class or method cannot be
     * loaded, or that conflicts with an existing signature, is simply left out.
     */
    private final synchronized void loadAll(DataStoreConnection conn) {
        if (methodsByName == null) {
            String schema, methodname;
            methodsByName = new Hashtable();

            boolean isClass = false;
            long objectId = -1;
            int authorizationId = 0;
            schema = conn.getSchemaStoreName("SYS", utilSchemaName);
            registerMethods(conn, schema, driverUtilClassName, true, -1, 0, false);
            schema = conn.getSchemaStoreName("SYS", adminSchemaName);
            registerMethods(conn, schema, driverAdminClassName, true, -1, 0, false);

            try {
                this.openTable(conn);
                while (methodTable.inBounds()) {

                    String methodLoaded;
                    String defString;
                    // Without schemas only NAME and DEFINITION are read, so the other values keep
                    // their starting values (not a class, object id -1, authorization 0) and the
                    // plain name serves as the key.
                    if (conn.isSchemaUsed()) {
                        schema = methodTable.getString("SCHEMA");
                        methodname = methodTable.getString("NAME");
                        methodLoaded = conn.getSchemaStoreName(schema, methodname);
                        defString = methodTable.getString("DEFINITION");
                        objectId = methodTable.getLong("OBJECT_ID");
                        isClass = methodTable.getBoolean("IS_CLASS");
                        authorizationId = methodTable.getInt("AUTHORIZATION");
                    }
                    else {
                        methodname = methodTable.getString("NAME");
                        defString = methodTable.getString("DEFINITION");
                        methodLoaded = methodname;
                    }
                    registerMethods(conn, methodLoaded, defString, isClass, objectId, authorizationId, false);
                    methodTable.next();

                }
            }
            catch (DataSetException e) {
                // an unreadable method table leaves only the driver methods registered
                return;
            }
            finally {
                this.closeTable();
            }

        }
    }

    /**
     * Also clears the field, so a second call with no table open does nothing.
     */
    private final void closeTable() {
        if (methodTable != null) {
            methodTable.close();
        }
        methodTable = null;
    }

    private final void openTable(DataStoreConnection conn) {

        methodTable = SqlHelp.openMethodTable(conn);

    }


    /**
     * For a single-method name, returns one byte array for each signature, at the same index it
     * has in the cached list, so slots 0 and 1 stay null. Each array holds the decoded argument
     * codes followed by the decoded return code. Example: for name "X", signature "X@BHH@Eh" has
     * count 'B' - '@' = 2, so its array has 3 slots: 4, -6 and the return code.
     */
    final byte[][] getParameterCodes(final DataStoreConnection conn, final String schema, final String methodName) {

        Vector signatures;
        String sigPrefix;

        this.ensureNameIndex(conn, true);
        this.loadAll(conn);

        sigPrefix = conn.getSchemaStoreName(schema, methodName);
        Object anyOverloads = methodsByName.get(sigPrefix);
        if (anyOverloads == null) {
            return null;
        }

        signatures = (Vector) anyOverloads;
        byte[][] signature = new byte[signatures.size()][];
        for (int index = 2; index < signatures.size(); index++) {
            String methodSig = signatures.elementAt(index).toString();
            // The count char sits right after the name and its '@'.
            signature[index] = new byte[(methodSig.charAt(sigPrefix.length() + 1) - '@') + 1];

            int posFirst = methodSig.lastIndexOf('@') + 1;
            for (int arg = 0; arg < signature[index].length - 1; arg++) {
                signature[index][arg] = decodeTypeCode(methodSig.charAt(posFirst + arg));
            }
            Method method = (Method) methodsByName.get(methodSig);
            signature[index][signature[index].length - 1] = decodeTypeCode(typeCodeOf(method.getReturnType(), true).charAt(
                    0));
        }
        return signature;

    }

    /**
     * For a class registration, returns the name key of each Java method group stored under the
     * class, taken from the text before '@' in the group's first signature; returns null when the
     * name is unknown or has no groups.
     */
    final Vector getMethodNames(DataStoreConnection conn, final String schema, final String methodName) {

        Vector nameOut;
        String migs;

        ensureNameIndex(conn, true);
        this.loadAll(conn);

        migs = conn.getSchemaStoreName(schema, methodName);
        nameOut = (Vector) methodsByName.get(migs);
        if (nameOut == null) {
            return null;
        }

        if (nameOut.size() == 0) {
            return null;
        }

        Vector returnedSet = new Vector(nameOut.size());
        for (int index = 0; index < nameOut.size(); index++) {
            Vector thisMet = (Vector) nameOut.elementAt(index);
            String methodparamdsSignature = thisMet.elementAt(2).toString();

            String unquid = methodparamdsSignature.substring(0, methodparamdsSignature.indexOf('@'));

            returnedSet.addElement(unquid);

        }
        return returnedSet;

    }

    /**
     * Tries up to three keys in turn and returns the first method findMethodInfo resolves. With an
     * owner, the owner-qualified name in the current (else invoked) schema comes first and sets
     * bit 4. Next, when there is no owner or no current schema, the bare name is tried in the
     * owner's schema, else the current, else the invoked one. Last, for a DB_UTIL or DB_ADMIN
     * owner with no current schema, the name under SYS is tried and sets bits 4 and 8.
     */
    final Method findMethod(DataStoreConnection conn, final String invokedSchema, final String currentSchema, String procOwner, String methodName,
                                    boolean limitParams, byte[] tgpml, SqlObjInfo methodMeta) {


        this.ensureNameIndex(conn, true);
        this.loadAll(conn);
        String retrievalKey;
        String methodSigSrt;
        Method mthd;

        if (procOwner != null) {
            retrievalKey = conn.getSchemaStoreName(
                    (currentSchema != null) ? currentSchema : invokedSchema,
                    procOwner + '.' + methodName);
            methodSigSrt = encodeSignature(retrievalKey, tgpml);
            mthd = findMethodInfo(retrievalKey, methodSigSrt, limitParams, tgpml, methodMeta);
            if (mthd != null) {
                methodMeta.methodFlags |= 4;
                return mthd;
            }
        }

        if ((procOwner == null) || (currentSchema == null)) {
            retrievalKey = conn.getSchemaStoreName((procOwner != null) ? procOwner : (currentSchema != null)
                        ? currentSchema
                        : invokedSchema, methodName);
            methodSigSrt = encodeSignature(retrievalKey, tgpml);
            mthd = findMethodInfo(retrievalKey, methodSigSrt, limitParams, tgpml, methodMeta);
            if (mthd != null) {
                return mthd;
            }
        }
        if ((currentSchema == null) && isDriverSchema(procOwner)) {
            retrievalKey = conn.getSchemaStoreName("SYS", procOwner + '.' + methodName);
            methodSigSrt = encodeSignature(retrievalKey, tgpml);
            mthd = findMethodInfo(retrievalKey, methodSigSrt, limitParams, tgpml, methodMeta);
            if (mthd != null) {
                methodMeta.methodFlags |= 0xc;
                return mthd;
            }
        }

        return null;
    }

    private final boolean isDriverSchema(String schema) {
        return ((schema != null) && (schema.equals(utilSchemaName) || schema.equals(adminSchemaName)));
    }

    /**
     * With no cache loaded, or when sqlObj asks for a lookup, only the table is consulted, through
     * lookupEntry. Otherwise the name must be in the cache: its row and object id are deleted and
     * its cache entries removed.
     */
    final synchronized void removeEntry(DataStoreConnection conn, String schema, String methodName, boolean isClass, SqlObjInfo sqlObj) {
        ensureNameIndex(conn, false);

        if ((methodsByName == null) || sqlObj != null) {
            lookupEntry(conn, schema, methodName, isClass, sqlObj);
        }
        else {

            String fullName = conn.getSchemaStoreName(schema, methodName);
            if (methodsByName.get(fullName) == null) {
                DataStoreException.throwMethodNonexistent(conn, fullName);
            }
            lookupEntry(conn, schema, methodName, isClass, null);
            removeEntries(fullName, isClass);
        }
    }

    /**
     * The name is checked and the owner's authorization resolved before any object id exists.
     * registerMethods runs with throwExceptions set, so a missing class, a missing method or a
     * conflicting overload throws before insertEntry writes the row, and its finally block removes
     * any cache entries already added.
     */
    final synchronized void addMethod(DataStoreConnection conn, String schema, String methodname, String methodRslt, boolean isClass,
                                      String authorisationName) {
        String fullMethodName = conn.getSchemaStoreName(schema, methodname);
        conn.registry.checkNewName(conn, fullMethodName);
        ensureNameIndex(conn, false);
        this.loadAll(conn);

        if (methodsByName.get(fullMethodName) != null) {
            DataStoreException.throwCreateMethodExists(conn, fullMethodName);
        }

        int methodAccessCode = 0;
        if (authorisationName != null) {
            // A user id of 0 is rejected with security error 154.
            methodAccessCode = conn.dataStore.getUserId(authorisationName);
            if (methodAccessCode == 0) {
                DataStoreException.throwSecurityErrorByCode(154, authorisationName);
            }
            // without rights bit 2 the owner has to be a role of the caller or the caller itself
            if ((conn.getRights() & 2) == 0) {
                // A role owner is checked through the tracker; any other owner must be the current
                // user.
                if (DataStore.isRole(methodAccessCode)) {
                    conn.registry.tracker.checkRole(conn, methodAccessCode, true);
                }
                else if (methodAccessCode != conn.currentUserId()) {
                    DataStoreException.insufficientPrivileges();
                }
            }
        }
        // Created before registration so the same id goes into the cache header and into the table
        // row.
        long objectId = conn.registry.tracker.createObjectId(conn, fullMethodName, isClass);

        registerMethods(conn, fullMethodName, methodRslt, isClass, objectId, methodAccessCode, true);

        insertEntry(conn, schema, methodname, methodRslt, isClass, objectId, methodAccessCode);
    }

    // Takes the lock on the NAME stream when the connection uses locks; reads need the weaker mode.
    private final void ensureNameIndex(DataStoreConnection conn, boolean forRead) {
        if (conn.usesLocks()) {
            int wanted = forRead ? 84231493 : 572670016;
            int held;
            // The lock holder is created once, and nameSpec then records the mode it holds; the
            // numeric modes are passed through unchanged.
            if (nameIndex == null) {
                this.nameSpec = new ResetTarget("NAME", 1);
                nameIndex = conn.createStreamLocks("NAME", this.nameSpec, 1, 84231493, 0);
                held = this.nameSpec.lockMode;
            } else {
                held = this.nameSpec.lockMode;
            }
            // A lock is requested only when the wanted mode adds some bit above the low 16 that is
            // not already held; otherwise nothing is requested.
            if (((wanted | held) & ~0xffff) != (held & ~0xffff)) {
                nameIndex.lock(conn, this.nameSpec, forRead ? 84231493 : 572670016, true);
            }
        }
    }

}
