/*
 * Maps a column-type keyword to one of four ways of reading an entry identifier from a JDBC result
 * row, then builds a TractionId for each row. fromColumnType picks the variant. setColumnMappings
 * fills the caller's column-number array by matching result-set column names against the caller's
 * name array. getTractionId then reads those column numbers from the current row. The two arrays
 * are parallel: single-column variants use slot 0, while the project-plus-entry variants use slot
 * 0 for the project and slot 1 for the entry, so those variants need arrays of length 2.
 */
package com.bralatix.dbconnect.sdk;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.log.Debug;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public enum EntryIdSchemaType {


    TRACTION_ID_SPEC,   // 0 TractionId spec => TractionId       (tractionid)
    FQID,               // 1 FQID => TractionId                  (fqid)
    PROJECT_ID_ENTRY_ID,
    PROJECT_NAME_ENTRY_ID;


    /**
     * Keywords accepted by fromColumnType, compared case-insensitively.
     */
    public static final String COLTYPE_TRACTIONID      = "tractionid";
    public static final String COLTYPE_FQID            = "fqid";
    public static final String COLTYPE_PROJIDRECID     = "projidrecid";
    public static final String COLTYPE_PROJNAMERECID   = "projnamerecid";

    // Indexes into the column number and column name arrays
    public static final int  COLNUM_TRACTIONID   = 0;
    /**
     * The single-column variants and the project column all share slot 0; only the entry column of
     * the two-column variants uses slot 1.
     */
    public static final int  COLNUM_FQID         = 0;
    public static final int  COLNUM_PROJ         = 0;
    public static final int  COLNUM_RECID        = 1;


    /**
     * Returns null for null input, because equalsIgnoreCase(null) is false, and for any other
     * unmatched string; for example "FQID" yields FQID and "ProjNameRecId" yields
     * PROJECT_NAME_ENTRY_ID.
     */
    public static final EntryIdSchemaType fromColumnType( String colType ) {
        if ( COLTYPE_TRACTIONID.equalsIgnoreCase( colType ) ) {
            return TRACTION_ID_SPEC;
        } else if ( COLTYPE_FQID.equalsIgnoreCase( colType ) ) {
            return FQID;
        } else if ( COLTYPE_PROJIDRECID.equalsIgnoreCase( colType ) ) {
            return PROJECT_ID_ENTRY_ID;
        } else if ( COLTYPE_PROJNAMERECID.equalsIgnoreCase( colType ) ) {
            return PROJECT_NAME_ENTRY_ID;
        }
        return null;
    }


    /**
     * Scans columns 1 to getColumnCount, as JDBC numbers columns from 1. A later matching column
     * overwrites an earlier one, and slots with no match keep whatever value the caller stored
     * there. Example: names {"proj","rec"} against columns (title, proj, rec) give colNums {2,3}.
     */
    public void setColumnMappings( ResultSetMetaData resultSetMetaData, int[] colNums, String[] colNames) throws SQLException {
        int numcols = resultSetMetaData.getColumnCount();
        for ( int i = 1; i <= numcols; i++ ) {
            final String columnName = resultSetMetaData.getColumnName(i);
            switch(this) {
                case TRACTION_ID_SPEC:  // fall through
                case FQID:
                    // FQID matches through COLNUM_TRACTIONID, which equals COLNUM_FQID, so both
                    // single-column variants take their name from slot 0.
                    if ( columnName.equalsIgnoreCase(colNames[COLNUM_TRACTIONID]) ) {
                        colNums[COLNUM_TRACTIONID] = i;
                    }
                    break;
                case PROJECT_ID_ENTRY_ID:  // fall through
                case PROJECT_NAME_ENTRY_ID:
                    if ( columnName.equalsIgnoreCase(colNames[COLNUM_PROJ]) ) {
                        colNums[COLNUM_PROJ] = i;
                    } else if ( columnName.equalsIgnoreCase(colNames[COLNUM_RECID]) ) {
                        colNums[COLNUM_RECID] = i;
                    }
                    break;
                default:
                    continue;
            }
        }
    }


    /**
     * Reads from the current row, so setColumnMappings must have filled colnums and the caller
     * must have positioned the cursor first.
     */
    public final TractionId getTractionId(Context context, ResultSet results, int[] colnums ) throws SQLException {
        switch(this) {
            case TRACTION_ID_SPEC:
                return getTractionIdFromIdSpec( context, results, colnums );
            case FQID:
                return getTractionIdFromFqid( context, results, colnums );
            case PROJECT_ID_ENTRY_ID:
                return getTractionIdFromProjectIdEntryId( context, results, colnums );
            case PROJECT_NAME_ENTRY_ID:
                return getTractionIdFromProjectNameEntryId( context, results, colnums );
            default:
                return null;
        }
    }


    private static final TractionId getTractionIdFromIdSpec(Context context, ResultSet results, int[] colnums) throws SQLException {
        // The spec string is parsed by the context's rapid selector into an id.
        final String tractionIdSpec = results.getString(colnums[COLNUM_TRACTIONID]);
        TractionId ret = context.getRapidSelector().parseTractionId(tractionIdSpec);
        Debug.db.println("getTractionIdFromIdSpec: ",tractionIdSpec," => ", ret);
        return ret;
    }


    private static final TractionId getTractionIdFromFqid(Context context, ResultSet results, int[] colnums) throws SQLException {
        // Under JDBC, getLong returns 0 when the column is SQL NULL.
        final long fqid = results.getLong(colnums[COLNUM_FQID]);
        TractionId ret = context.getSdkFactory().createTractionId(context, fqid);
        Debug.db.println("getTractionIdFromFqid: ",fqid," => ", ret);
        return ret;
    }


    private static final TractionId getTractionIdFromProjectIdEntryId(Context context, ResultSet results, int[] colnums) throws SQLException {
        // The project is resolved from a numeric id read as a short, and the entry number read as
        // an int is then attached to that project.
        final short projectId = results.getShort(colnums[COLNUM_PROJ]);
        final int entryId = results.getInt(colnums[COLNUM_RECID]);
        SdkFactory sdk = context.getSdkFactory();
        Project p = sdk.createProject( context, projectId );
        TractionId ret = sdk.createTractionId( p, entryId );
        Debug.db.println("getTractionIdFromProjectIdEntryId: ",projectId," / ", entryId, " => ", p, entryId, " => ", ret);
        return ret;
    }


    private static final TractionId getTractionIdFromProjectNameEntryId(Context context, ResultSet results, int[] colnums) throws SQLException {
        // Same as the project-id variant, except that the project is looked up by its name string.
        final String projectName = results.getString(colnums[COLNUM_PROJ]);
        final int entryId = results.getInt(colnums[COLNUM_RECID]);
        SdkFactory sdk = context.getSdkFactory();
        Project p = sdk.createProject( context, projectName );
        TractionId ret = sdk.createTractionId( p, entryId );
        Debug.db.println("getTractionIdFromProjectNameEntryId: ",projectName," / ", entryId, " => ", p, entryId, " => ", ret);
        return ret;
    }

}
