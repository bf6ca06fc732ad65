/*
 * Defines the error type raised by DataStore operations as a DataSetException subclass, with a
 * public integer code for each kind of failure and a set of static helpers that build the message
 * and throw. Most helpers look up a localized message in Res.bundle, either plain or formatted
 * with the caller's arguments, and pass it with the error code to the private throwError, which
 * throws a new DataStoreException. Helpers that report table, schema or method names first run
 * them through qualifyName, so internal names of the form "/schema/object" show up as quoted
 * SQL-style names. Each helper is declared void but ends by throwing, so calling one always ends
 * the caller's control flow with an exception.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;

/**
 * Exceptions thrown by DataStore operations.
 * Extends DataSetException
 */


public class DataStoreException extends DataSetException {


    /**
     * Error codes sit in the 2001 to 2070 range just above BASE_ERROR_CODE, and some numbers in
     * the range are not assigned; a handler that switches on the code must treat names sharing one
     * value as the same case.
     */
    public static final int DB_ADMIN_ERROR = 2070;
    public static final int CYCLES_IN_VIEW_DEFINITION = 2069;
    public static final int NEWER_VERSION_FOR_OPERATION = 2068;

    public static final int CANNOT_START_SERVER = 2067;

    public static final int MIRROR_ERROR = 2066;

    public static final int DROP_ERROR_ROLE_GRANT = 2065;
    public static final int TABLE_NONEXISTENT = 2064;
    public static final int REVOKE_ERROR_DEPENDENT_PRIVILEGE = 2063;
    public static final int REVOKE_ERROR_FOREIGN_KEY = 2062;
    public static final int REVOKE_ERROR_DEPENDENT_VIEW = 2061;

    public static final int DROP_SCHEMA_ERROR = 2060;
    public static final int DROP_ERROR_FOREIGN_KEY = 2059;
    public static final int DROP_ERROR_DEPENDENT_VIEW = 2058;

    public static final int CONFLICTING_METHOD_DEF = 2057;

    public static final int METHOD_NAME_MISSING = 2056;
    public static final int METHOD_CLASS_MISSING = 2055;


    public static final int METHOD_NONEXISTENT = 2054;

    public static final int CREATE_ERROR_METHOD_EXISTS = 2053;

    public static final int INVALID_SAVEPOINT = 2052;


    public static final int SECURITY_ERROR = 2051;

    public static final int CONNECTION_COUNT_EXCEEDED = 2050;

    public static final int DATASTORE_IS_UNLICENSED = 2049;
    public static final int INVALID_DIRECTORY_ATTRIBUTES = 2048;
    /**
     * CANNOT_LOCK_DIR and CANNOT_OPEN are both 2047, so an exception carrying 2047 cannot tell the
     * two situations apart by its code alone.
     */
    public static final int CANNOT_LOCK_DIR = 2047;
    public static final int CANNOT_OPEN = 2047;
    public static final int INCOMPATIBLE_BLOCK_SIZE = 2046;
    public static final int INVALID_PATTERN = 2045;
    public static final int DATA_HAS_DUPLICATES = 2044;
    public static final int INLINE_TOO_SMALL = 2042;
    public static final int OLDER_VERSION = 2041;
    public static final int READ_ONLY = 2040;
    public static final int TOO_MANY_ERRORS = 2039;
    public static final int ROW_NOT_FOUND = 2038;
    public static final int FILE_EXISTS = 2036;
    public static final int DATASET_EXISTS = 2035;
    public static final int NEWER_VERSION = 2034;
    public static final int FILE_NOT_FOUND = 2033;
    /**
     * STREAM_NOT_FOUND shares 2033 with FILE_NOT_FOUND, and the code is reached through
     * throwFileNotFound.
     */
    public static final int STREAM_NOT_FOUND = 2033;
    public static final int CANT_CREATE_OPEN_FILE = 2032;
    /**
     * CANT_CREATE_OPEN_STREAM shares 2032 with CANT_CREATE_OPEN_FILE, which is the name
     * throwCannotCreateFile uses.
     */
    public static final int CANT_CREATE_OPEN_STREAM = 2032;
    public static final int STREAM_CLOSED = 2031;
    public static final int DATASTORE_ALREADY_OPEN = 2030;
    public static final int BIGDECIMAL_PRECISION_ERROR = 2029;

    public static final int RESTRUCTURE_PARSE_ERROR = 2028;
    public static final int RESTRUCTURE_PRECISION_LOSS = 2027;
    public static final int RESTRUCTURE_DATA_LOSS = 2026;
    public static final int OPERATION_CANCELED = 2025;
    public static final int AGG_OPERATOR_NOT_FOUND = 2024;
    public static final int READ_BLOCK_ERROR = 2023;
    public static final int WRITE_BLOCK_ERROR = 2022;
    public static final int DATASTORE_OPEN = 2019;
    public static final int DATASTORE_EXISTS = 2017;
    public static final int STORE_OPERATION_UNSUPPORTED = 2016;
    public static final int NAME_NOT_UNIQUE = 2015;
    public static final int STREAM_OPEN_TWICE = 2014;
    public static final int UPDATE_FAILED = 2013;
    public static final int DATASTORE_INVALID = 2012;
    public static final int DATASTORE_NOT_FOUND = 2011;
    public static final int DATASTORE_NOT_OPEN = 2010;
    public static final int COLUMN_NEEDS_RESTRUCTURE = 2009;
    public static final int CANNOT_RESTRUCTURE = 2008;
    public static final int DATASET_ALREADY_OPEN = 2007;
    public static final int ROW_TOO_WIDE = 2006;
    public static final int DUPLICATE_KEY = 2004;
    public static final int STORE_NAME_NOT_SET = 2001;
    /**
     * Private base value below every public code in the class.
     */
    private static final int BASE_ERROR_CODE = 2000;

    public static final void couldNotStartServer(Throwable nestedException)
    {
        // Passes the nested exception as the cause so the original startup failure stays reachable
        // through the cause chain, and uses getString because the message takes no arguments.
        throw new DataSetException(DataStoreException.CANNOT_START_SERVER,
                                   Res.bundle.getString((short) 139),
                                   nestedException);
    }

    public static final void insufficientPrivileges()
    {
        throwError(DataStoreException.SECURITY_ERROR,
                   Res.bundle.getString((short) 92));
    }

    static final void throwSecurityError(DataStoreConnection dsc, String name)
    {
        // Qualifies the name first so that an internal "/schema/object" name appears in the
        // message in quoted form.
        name = qualifyName(dsc, name);
        throwError(DataStoreException.SECURITY_ERROR,
                   Res.bundle.format((short) 142, name));
    }

    /**
     * Creates a DataStoreException with a nested cause.
     */
    DataStoreException(int errorCode, String s, Throwable nestedException)
    {
        // Package-private constructor that keeps a nested cause; the public constructor below
        // takes no cause.
        super(errorCode, s, nestedException);
    }

    /**
     * Creates a DataStoreException with an explicitly supplied error string.
     */
    public DataStoreException(int errorCode, String s)
    {
        super(errorCode, s);
    }

    static final void throwSecurityErrorDetail(String userName, String action,
            String resource)
    {
        throwError(DataStoreException.SECURITY_ERROR,
                    Res.bundle.format((short) 64, userName, action, resource));
    }

    static final void throwSecurityModeError(String name, int mode, int otherMode)
    {
        // Each mode is mapped to a resource id and resolved to its text before formatting, so the
        // message names the two conflicting modes instead of showing raw integers.
        int modeId = toFormatIndex(mode);
        int otherModeId = toFormatIndex(otherMode);
        throwError(DataStoreException.SECURITY_ERROR,
                   Res.bundle.format((short) 11, name, Res.getResourceString(modeId),
                                     Res.getResourceString(otherModeId)));
    }

    static final void throwDropRoleGrantError(String grantRole, String grantee,
                                              String role) {
        throwError(DataStoreException.DROP_ERROR_ROLE_GRANT,
                   Res.bundle.format((short) 58, grantRole, grantee, role));
    }

    static final void throwTableNonexistent(String tableName)
    {
        // The table name is inserted as given, without qualifyName, unlike the drop and revoke
        // helpers.
        throwError(DataStoreException.TABLE_NONEXISTENT,
                   Res.bundle.format((short) 70, tableName));
    }

    static final void throwSchemaError(DataStoreConnection dsc, String s)
    {
        // Reports a SECURITY_ERROR rather than a schema-specific code; only the message id differs
        // from throwConnectionError and throwGeneralError.
        throwSecurityErrorByCode(131, qualifyName(dsc, s));
    }

    static final void throwRevokeDependentPrivilegeError(String dependentRole, String action,
            String target)
    {
        throwError(DataStoreException.REVOKE_ERROR_DEPENDENT_PRIVILEGE,
                   Res.bundle.format((short) 33, dependentRole, action, target));
    }

    static final void throwRevokePrivilegeError(String revokee, String action,
            String target, String privilege)
    {
        // Uses the same REVOKE_ERROR_DEPENDENT_PRIVILEGE code as
        // throwRevokeDependentPrivilegeError, and passes its four arguments as a String array.
        throwError(DataStoreException.REVOKE_ERROR_DEPENDENT_PRIVILEGE,
                   Res.bundle.format((short) 87,
                                     new String[] {revokee, action, target,
                                     privilege}));
    }

    static final void throwRevokeForeignKeyError(final DataStoreConnection ds,
            final String indexName, final String objectName)
    {
        final String indexName_ = qualifyName(ds, indexName);
        final String objectName_ = qualifyName(ds, objectName);
        // The qualified index name fills both the first and third message arguments, with the
        // object name between them.
        throwError(DataStoreException.REVOKE_ERROR_FOREIGN_KEY,
                   Res.bundle.format((short) 150, indexName_, objectName_, indexName_));
    }

    static final void throwRevokeDependentViewError(final DataStoreConnection ds,
            final String viewName, final String objectName) {
        final String viewName_ = qualifyName(ds, viewName);
        final String objectName_ = qualifyName(ds, objectName);
        // Both names are qualified against the same connection before formatting.
        throwError(DataStoreException.REVOKE_ERROR_DEPENDENT_VIEW,
                   Res.bundle.format((short) 153, viewName_, objectName_));
    }

    static final void throwConnectionError(DataStoreConnection dsc, String s)
    {
        // Shares the SECURITY_ERROR path of throwSecurityErrorByCode, with the name qualified
        // first.
        throwSecurityErrorByCode(72, qualifyName(dsc, s));
    }

    static final void throwDropSchemaError(final DataStoreConnection ds,
                                           final String schema) {
        final String name_ = qualifyName(ds, schema);
        throwError(DataStoreException.DROP_SCHEMA_ERROR,
                   Res.bundle.format((short) 144, name_));
    }

    static final void throwDropForeignKeyError(final DataStoreConnection ds,
            final String indexedName, final String indexName,
            final String objectName) {
        final String indexedName_ = qualifyName(ds, indexedName);
        final String indexName_ = qualifyName(ds, indexName);
        final String objectName_ = qualifyName(ds, objectName);
        // All three names are qualified with the same connection, so each is quoted on the same
        // terms, including whether the schema part is dropped.
        throwError(DataStoreException.DROP_ERROR_FOREIGN_KEY,
                   Res.bundle.format((short) 122, indexedName_, indexName_, objectName_));
    }

    static final void throwDropDependentViewError(final DataStoreConnection ds,
            final String viewName, final String indexedName) {
        final String viewName_ = qualifyName(ds, viewName);
        final String indexedName_ = qualifyName(ds, indexedName);
        throwError(DataStoreException.DROP_ERROR_DEPENDENT_VIEW,
                   Res.bundle.format((short) 28, viewName_, indexedName_));
    }


    static final void throwConflictingMethodDef(final DataStoreConnection ds,
            final  String methodName, final Object newThrowsClause,
            final Object oldThrowsClause)
    {
        final String methodName_ = qualifyName(ds, methodName);
        // Only the method name is qualified; the two throws clauses are passed as Objects and
        // turned into text by the resource formatter.
        throwError(DataStoreException.CONFLICTING_METHOD_DEF,
                   Res.bundle.format((short) 3, methodName_, newThrowsClause,


                                     oldThrowsClause));
    }

    static final void throwMethodNameMissing(final DataStoreConnection ds,
            final  String className, final String methodName)
    {
        // The class name is qualified, but the method name is passed through unchanged.
        final String qualifiedName = qualifyName(ds, className);
        throwError(DataStoreException.METHOD_NAME_MISSING,

                   Res.bundle.format((short) 12, qualifiedName, methodName));
    }

    static final void throwMethodClassMissing(final DataStoreConnection ds,
            final  String classValue, final String methodName)
    {
        // The class value is qualified, but the method name is passed through unchanged.
        final String classValue_ = qualifyName(ds, classValue);
        throwError(DataStoreException.METHOD_CLASS_MISSING,

                   Res.bundle.format((short) 107, classValue_, methodName));
    }

    static final void throwMethodNonexistent(final DataStoreConnection ds,
            final  String methodName)
    {
        final String methodName_ = qualifyName(ds, methodName);
        throwError(DataStoreException.METHOD_NONEXISTENT,
                   Res.bundle.format((short) 42, methodName_));
    }

    static final void throwCreateMethodExists(final DataStoreConnection ds,
                                          final  String methodName) {
        final String methodName_ = qualifyName(ds, methodName);
        throwError(DataStoreException.CREATE_ERROR_METHOD_EXISTS,
                   Res.bundle.format((short) 82, methodName_));
    }

    static final void throwInvalidSavepoint(
        String identifier) {
        // The savepoint identifier goes into the message as given, with no qualification.
        throwError(DataStoreException.INVALID_SAVEPOINT,
                   Res.bundle.format((short) 24, identifier));
    }


    static final void throwGeneralError(DataStoreConnection dsc, String s)
    {
        // Same SECURITY_ERROR path as throwSchemaError and throwConnectionError, differing only in
        // message id.
        throwSecurityErrorByCode(2, qualifyName(dsc, s));
    }

    static final void throwSecurityErrorByCode(int returnCode, String objectToFormat)
    {
        // Takes an int message id and a single argument, and every caller of this helper reports
        // SECURITY_ERROR.
        throwError(DataStoreException.SECURITY_ERROR,
                   Res.bundle.format(returnCode, objectToFormat));
    }

    static final void throwSecurityErrorById(int id)
    {
        // Like throwSecurityErrorByCode but for messages that take no arguments.
        throwError(DataStoreException.SECURITY_ERROR,
                   Res.bundle.getString(id));
    }


    static final void throwUnlicensed()
    {
        throwError(DataStoreException.DATASTORE_IS_UNLICENSED,
                   Res.bundle.getString((short) 17));
    }

    static final void throwConnectionLimitExceeded()
    {
        throwError(DataStoreException.CONNECTION_COUNT_EXCEEDED,
                   Res.bundle.getString((short) 30));
    }

    static final void throwUnlicensedWithMessage(String msg)
    {
        // The caller supplies the full message text, so no resource lookup takes place, unlike
        // throwUnlicensed.
        throwError(DataStoreException.DATASTORE_IS_UNLICENSED, msg);
    }

    static final void throwCannotLockDirectory(String dirName)
    {
        throwError(DataStoreException.CANNOT_LOCK_DIR,
                   Res.bundle.format((short) 96, dirName));
    }

    static final void throwIncompatibleBlockSize(String dataStore,
            String inlineSize)
    {
        throwError(DataStoreException.INCOMPATIBLE_BLOCK_SIZE,
                   Res.bundle.format((short) 121, dataStore, inlineSize));
    }

    static final void throwInvalidPattern(String message, int errorPos)
    {
        // The error position is formatted in decimal, so position 17 appears as "17".
        throwError(DataStoreException.INVALID_PATTERN,
                   Res.bundle.format((short) 48, message, Integer.toString(errorPos)));
    }

    static final void throwDuplicateData()
    {
        throwError(DataStoreException.DATA_HAS_DUPLICATES,
                   Res.bundle.getString((short) 16));
    }

    static final void throwInlineTooSmall(String text, int inline, int width)
    {
        // Both sizes are converted to decimal strings before formatting; for example, inline 64
        // and width 120 appear as "64" and "120".
        throwError(DataStoreException.INLINE_TOO_SMALL,
                   Res.bundle.format((short) 95, text, new Integer(inline).toString(),
                                     new Integer(width).toString()));
    }

    static final void throwReadOnlyUpdate(String storeName)
    {
        // Read-only update and read-only access both use READ_ONLY and differ only in message id.
        throwError(DataStoreException.READ_ONLY,
                   Res.bundle.format((short) 103, storeName));
    }

    static final void throwReadOnlyAccess(String storeName)
    {
        throwError(DataStoreException.READ_ONLY,
                   Res.bundle.format((short) 157, storeName));
    }


    static final void throwTooManyErrors(String dataFileName, int errorType)
    {
        // The error type is shown in hexadecimal without a prefix, so 255 appears as "ff".
        throwError(DataStoreException.TOO_MANY_ERRORS,
                   Res.bundle.format((short) 167, dataFileName, Integer.toHexString(errorType)));
    }

    static final void throwRowNotFound(long rowId)
    {
        // The row id is boxed as a Long so it can be passed as a format argument.
        throwError(DataStoreException.ROW_NOT_FOUND,
                   Res.bundle.format((short) 47, new Long(rowId)));
    }

    static final void throwFileExists(DataStoreConnection dsc, String fileName)
    {
        // Qualifies the name so that a schema-prefixed file name is reported in quoted form.
        fileName = qualifyName(dsc, fileName);
        throwError(DataStoreException.FILE_EXISTS,
                   Res.bundle.format((short) 113, fileName));
    }

    static final void throwDatasetExists(DataStoreConnection dsc,
                                         String datasetName)
    {
        // The dataset name is qualified like other object names before it goes into the message.
        datasetName = qualifyName(dsc, datasetName);
        throwError(DataStoreException.DATASET_EXISTS,
                   Res.bundle.format((short) 116, datasetName));
    }

    static final void throwOlderVersion(String dataFileName)
    {
        throwError(DataStoreException.OLDER_VERSION,
                   Res.bundle.format((short) 114, dataFileName));
    }

    static final void throwNewerVersionForOperation(String operation)
    {
        // Uses its own code, separate from the NEWER_VERSION raised by throwNewerVersion for a
        // data file.
        throwError(DataStoreException.NEWER_VERSION_FOR_OPERATION,
                   Res.bundle.format((short) 65, operation));
    }

    static final void throwNewerVersion(String dataFileName)
    {
        throwError(DataStoreException.NEWER_VERSION,
                   Res.bundle.format((short) 54, dataFileName));
    }

    static final void throwFileNotFound(String fileName, String reason)
    {
        // The reason string goes into the message next to the file name, so a cause known to the
        // caller is kept in the message.
        throwError(DataStoreException.FILE_NOT_FOUND,
                   Res.bundle.format((short) 50, fileName, reason));
    }

    static final void throwCannotCreateFile(String file)
    {
        // Reported under CANT_CREATE_OPEN_FILE, which shares its value with
        // CANT_CREATE_OPEN_STREAM.
        throwError(DataStoreException.CANT_CREATE_OPEN_FILE,
                   Res.bundle.format((short) 173, file));
    }

    static final void throwStreamClosed()
    {
        throwError(DataStoreException.STREAM_CLOSED,
                   Res.bundle.getString((short) 132));
    }

    static final void throwDatastoreAlreadyOpen(String storeName)
    {
        throwError(DataStoreException.DATASTORE_ALREADY_OPEN,
                   Res.bundle.format((short) 119, storeName));
    }

    static final void throwRestructureParseError(String response)
    {
        // The caller's response text is used verbatim as the message; the three restructure
        // helpers differ only in code.
        throwError(DataStoreException.RESTRUCTURE_PARSE_ERROR, response);
    }

    static final void throwRestructurePrecisionLoss(String response)
    {
        throwError(DataStoreException.RESTRUCTURE_PRECISION_LOSS, response);
    }

    static final void throwRestructureDataLoss(String response)
    {
        throwError(DataStoreException.RESTRUCTURE_DATA_LOSS, response);
    }

    static final void throwInvalidDirectoryAttributes(String directoryName)
    {
        throwError(DataStoreException.INVALID_DIRECTORY_ATTRIBUTES,
                   Res.bundle.format((short) 74, directoryName));
    }

    static final void throwAggregateOperatorNotFound(String operator)
    {
        throwError(DataStoreException.AGG_OPERATOR_NOT_FOUND,
                   Res.bundle.format((short) 68, operator));
    }

    static final void throwDatastoreNotOpen(String storeName,
                                            String dstConnection)
    {
        // The message includes the connection text as well as the store name, so it shows which
        // connection found the store closed.
        throwError(DataStoreException.DATASTORE_NOT_OPEN,
                   Res.bundle.format((short) 34, storeName, dstConnection));
    }

    static final void throwDatastoreOpen(String storeName)
    {
        throwError(DataStoreException.DATASTORE_OPEN,
                   Res.bundle.format((short) 56, storeName));
    }

    static final void throwStoreOperationUnsupported()
    {
        throwError(DataStoreException.STORE_OPERATION_UNSUPPORTED,
                   Res.bundle.getString((short) 53));
    }

    static final void throwStreamOpenTwice()
    {
        // Builds and throws the exception directly instead of going through throwError, with the
        // same effect.
        throw new DataStoreException(DataStoreException.STREAM_OPEN_TWICE,
                                     Res.bundle.getString((short) 91));

    }

    static final void throwDatasetAlreadyOpen(String tableName)
    {
        throwError(DataStoreException.DATASET_ALREADY_OPEN,
                   Res.bundle.format((short) 25, tableName));
    }

    private static final void throwError(int errorType, String description)
    {
        // Shared end point: all throwing helpers except couldNotStartServer and
        // throwStreamOpenTwice finish here, so each one raises a DataStoreException without a
        // nested cause.
        throw new DataStoreException(errorType, description);
    }

    // Maps a mode index to the resource id describing it
    private static final int toFormatIndex(int index)
    {
        // Modes 0, 1 and 2 each have their own resource id, and any other value falls back to the
        // id used for mode 0, so an unexpected mode still yields a readable message.
        switch (index) {
        case 0:
            return 101;
        case 1:
            return 155;
        case 2:
            return 22;
        default:
            return 101;
        }
    }
    //Helper function for creating qualified names

    static final String getQualifiedName(StorageDataSet deferredName) {
        // A dataset without a store name is reported by its table name, unqualified.
        String name = deferredName.getStoreName();
        if (name == null)
            return deferredName.getTableName();
        Store store = deferredName.getStore();
        // Qualification is only tried when the store is a DataStoreConnection; for any other store
        // the null connection makes qualifyName return the name unchanged.
        return qualifyName((store instanceof DataStoreConnection) ?
                           (DataStoreConnection) store : null,
                           name);
    }

    /**
     * utility method to add quotes to the schemaname and tablename
     */
    static final String qualifyName(DataStoreConnection dsc, String name)
    {
        // The name is returned unchanged when there is no connection, schemas are unused, the
        // connection has qualification turned off, or the name is null, empty or does not start
        // with a slash.
        if (dsc == null || !dsc.isSchemaUsed() ||
            !dsc.qualifyNames || name == null || name.length() == 0 || name.charAt(0) != '/')
            return name;
        StringBuffer buffer = new StringBuffer(name.length());
        int startindex = 1;
        // Finds the slash that ends the schema part; endindex is one past that slash, or 0 when no
        // second slash exists because indexOf returned -1.
        int endindex = name.indexOf('/', startindex) + 1;
        int len = name.length();


        // A name with no second slash, such as "/ORDERS", or one ending in it, such as "/SALES/",
        // has no object part and is returned as given.
        if (endindex <= 0 || endindex == len)
            return name;

        // For "/SALES/ORDERS", startindex 1 and endindex 7 give first "SALES" and second "ORDERS";
        // any later slashes stay inside second.
        String first = name.substring(startindex, endindex - 1);
        String second = name.substring(endindex);
        buffer.append('"');
        // The schema is dropped when it equals the connection's user name, or when it is
        // DEFAULT_SCHEMA and the default schema is not private; so "/SALES/ORDERS" becomes
        // "SALES"."ORDERS" in general, but only "ORDERS" when the user is SALES.
        if (dsc == null || (!first.equals(dsc.getUserName()) &&
                            (!first.equals("DEFAULT_SCHEMA") || dsc.hasPrivateDefaultSchema())))
        {
            buffer.append(first);
            buffer.append('"');
            buffer.append('.');
            buffer.append('"');
        }
        // The object part is always closed in quotes, whether or not the schema prefix was
        // written.
        buffer.append(second);
        buffer.append('"');
        return buffer.toString();
    }

    static final void throwUpdateFailed(String details)
    {

        // The caller's details are formatted into the message, so the update failure text carries
        // the specific cause.
        throwError(DataStoreException.UPDATE_FAILED,
                   Res.bundle.format((short) 104, details));

    }

    static final void throwDatastoreNotFound(String fileName)
    {
        throwError(DataStoreException.DATASTORE_NOT_FOUND,
                   Res.bundle.format((short) 31, fileName));
    }

    static final void throwDatastoreInvalid(String fileName)
    {
        // Separate from DATASTORE_NOT_FOUND: this covers a file that exists but is not a valid
        // store.
        throwError(DataStoreException.DATASTORE_INVALID,
                   Res.bundle.format((short) 166, fileName));
    }

    static final void throwCannotRestructure()
    {
        throwError(DataStoreException.CANNOT_RESTRUCTURE,
                   Res.bundle.getString((short) 170));

    }

    static final void throwColumnNeedsRestructure(Column col)
    {
        // Reports the column by its name, read from the Column passed in.
        throwError(DataStoreException.COLUMN_NEEDS_RESTRUCTURE,
                   Res.bundle.format((short) 67, col.getColumnName()));

    }

    static final void throwBigDecimalPrecisionError(int big)
    {
        // The precision value is formatted as a decimal string, so 40 appears as "40".
        throwError(DataStoreException.BIGDECIMAL_PRECISION_ERROR,
                   Res.bundle.format((short) 158, Integer.toString(big)));
    }

    static final void throwOperationCanceled()
    {
        throwError(DataStoreException.OPERATION_CANCELED,
                   Res.bundle.getString((short) 4));
    }

    static final void throwReadBlockError(String exCode)
    {
        // The caller's exception code text is put into the message; the write-block helper below
        // works the same way with its own code and message.
        throwError(DataStoreException.READ_BLOCK_ERROR,
                   Res.bundle.format((short) 86, exCode));
    }

    static final void throwWriteBlockError(String exCode)
    {
        throwError(DataStoreException.WRITE_BLOCK_ERROR,
                   Res.bundle.format((short) 130, exCode));
    }

    static final void throwNameNotUnique(String schema)
    {
        // The name goes into the message as given, without qualifyName.
        throwError(DataStoreException.NAME_NOT_UNIQUE,
                   Res.bundle.format((short) 143, schema));
    }

    static final void throwRowTooWide()
    {
        // Takes no arguments, so the message does not name the row or its width.
        throwError(DataStoreException.ROW_TOO_WIDE,
                   Res.bundle.getString((short) 151));
    }

    static final void throwStoreNameNotSet()
    {
        throwError(DataStoreException.STORE_NAME_NOT_SET,
                   Res.bundle.getString((short) 5));
    }

    static final void throwDuplicateKey()
    {
        // Reports the duplicate without saying which key or value clashed, since the message takes
        // no arguments.
        throwError(DataStoreException.DUPLICATE_KEY,
                   Res.bundle.getString((short) 124));
    }

}
