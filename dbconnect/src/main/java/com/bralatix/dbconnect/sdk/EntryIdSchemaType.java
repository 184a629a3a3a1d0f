/*
 * Maps a column-type string to one of four ways of reading an entry id from a JDBC result row,
 * then turns that row into a TractionId. Callers first get a type from fromColumnType, then call
 * setColumnMappings once against the result set metadata to fill a two-slot array of column
 * numbers, and pass that same array to getTractionId for each row. Slot 0 holds the single id
 * column or the project column; slot 1 holds the entry id column for the two project types.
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

public enum EntryIdSchemaType
{
  TRACTION_ID_SPEC,          // there's just a single entryIdSpec coming out of the result set
  FQID,                      // there's only the fqid coming out of the result set
  PROJECT_ID_ENTRY_ID,       // there's a projectId column and an entryid column
  PROJECT_NAME_ENTRY_ID;     // there's a projectName column and an entryid column
  
  public static final String COLTYPE_TRACTIONID     = "tractionid";
  public static final String COLTYPE_FQID           = "fqid";
  public static final String COLTYPE_PROJIDRECID    = "projidrecid";
  public static final String COLTYPE_PROJNAMERECID  = "projnamerecid";
  /**
   * These index into the colNums and colNames arrays, not JDBC column numbers; the single-id types
   * and the project column share slot 0.
   */
  public static final int COLNUM_TRACTIONID = 0;
  public static final int COLNUM_FQID       = 0;
  public static final int COLNUM_PROJ       = 0;
  public static final int COLNUM_RECID      = 1;
  
  /**
   * Matches case-insensitively, so "FQID" gives FQID; an unknown or null string gives null.
   */
  public static final EntryIdSchemaType fromColumnType(String colType)
  {
    if (COLTYPE_TRACTIONID.equalsIgnoreCase(colType))
    {
      return TRACTION_ID_SPEC;
    }
    if (COLTYPE_FQID.equalsIgnoreCase(colType))
    {
      return FQID;
    }
    if (COLTYPE_PROJIDRECID.equalsIgnoreCase(colType))
    {
      return PROJECT_ID_ENTRY_ID;
    }
    if (COLTYPE_PROJNAMERECID.equalsIgnoreCase(colType))
    {
      return PROJECT_NAME_ENTRY_ID;
    }
    return null;
  }
  
  /**
   * Finds the result set column numbers of the given column names and stores them in colNums.
   */
  public void setColumnMappings(ResultSetMetaData resultSetMetaData, int[] colNums, String[] colNames) throws SQLException
  {
    // JDBC columns are numbered from 1, so a slot still at 0 after the loop means no column
    // matched that name; if several columns match, the last one wins.
    int numcols = resultSetMetaData.getColumnCount();
    for (int i=1; i<=numcols; i++)
    {
      String columnName = resultSetMetaData.getColumnName(i);
      switch(this)
      {
        case TRACTION_ID_SPEC:
        case FQID:
          // a single id column, matched by name
          if (columnName.equalsIgnoreCase(colNames[EntryIdSchemaType.COLNUM_TRACTIONID]))
          {
            colNums[EntryIdSchemaType.COLNUM_TRACTIONID] = i;
          }
          break;
          
        // Reads colNames[1], so these types need two names. Because of the else-if, a column
        // matching both names fills only slot 0. Example: columns PROJ, ID with names proj, id
        // give colNums [1, 2].
        case PROJECT_ID_ENTRY_ID:
        case PROJECT_NAME_ENTRY_ID:
          if (columnName.equalsIgnoreCase(colNames[EntryIdSchemaType.COLNUM_PROJ]))
          {
            colNums[EntryIdSchemaType.COLNUM_PROJ] = i;
          }
          else if (columnName.equalsIgnoreCase(colNames[EntryIdSchemaType.COLNUM_RECID]))
          {
            colNums[EntryIdSchemaType.COLNUM_RECID] = i;
          }
          break;

        default:
          break;
      }
    }
  }
    
  /**
   * Reads from the row the result set currently points at, so the caller must have moved the
   * cursor onto a row first.
   */
  public final TractionId getTractionId(Context context, ResultSet results, int[] colnums) throws SQLException
  {
    TractionId ret = null;
    // compute the tractionId spec for a given row, using the schema for this type, and the column numbers for each applicable element (on a by-type basis)
    switch (this)
    {
      case TRACTION_ID_SPEC:
        ret = getTractionIdFromIdSpec(context, results, colnums);
        break;
        
      case FQID:
        ret = getTractionIdFromFqid(context, results, colnums);
        break;
        
      case PROJECT_ID_ENTRY_ID:
        ret = getTractionIdFromProjectIdEntryId(context, results, colnums);
        break;
        
      case PROJECT_NAME_ENTRY_ID:
        ret = getTractionIdFromProjectNameEntryId(context, results, colnums);
        break;
    }
    return ret;
  }
  
  private static final TractionId getTractionIdFromIdSpec(Context context, ResultSet results, int[] colnums) throws SQLException
  {
    String tractionIdSpec = results.getString(colnums[EntryIdSchemaType.COLNUM_TRACTIONID]);
    TractionId ret = context.getRapidSelector().parseTractionId(tractionIdSpec);
    Debug.db.println("getTractionIdFromIdSpec: ", tractionIdSpec, " => ", ret);
    return ret;
  }

  private static final TractionId getTractionIdFromFqid(Context context, ResultSet results, int[] colnums) throws SQLException
  {
    // getLong returns 0 for an SQL NULL, and that 0 is passed on as the id.
    long fqid = results.getLong(colnums[EntryIdSchemaType.COLNUM_FQID]);
    TractionId ret = context.getSdkFactory().createTractionId(fqid);
    Debug.db.println("getTractionIdFromFqid: ", fqid, " => ", ret);
    return ret;
  }
  
  private static final TractionId getTractionIdFromProjectIdEntryId(Context context, ResultSet results, int[] colnums) throws SQLException
  {
    // The project column is read as a short and the entry id as an int, which JDBC reads as 0 when
    // the value is SQL NULL.
    short projectId = results.getShort(colnums[EntryIdSchemaType.COLNUM_PROJ]);
    int entryId = results.getInt(colnums[EntryIdSchemaType.COLNUM_RECID]);
    SdkFactory sdk = context.getSdkFactory();
    Project p = sdk.createProject(projectId);
    TractionId ret = sdk.createTractionId(p, entryId);
    Debug.db.println("getTractionIdFromProjectIdEntryId: ", projectId, " / ", entryId, " => ", p, entryId, " => ", ret);
    return ret;
  }
  
  private static final TractionId getTractionIdFromProjectNameEntryId(Context context, ResultSet results, int[] colnums) throws SQLException
  {
    // Works like the project-id case, except the project is looked up by its name string rather
    // than a numeric id.
    String projectName = results.getString(colnums[EntryIdSchemaType.COLNUM_PROJ]);
    int entryId = results.getInt(colnums[EntryIdSchemaType.COLNUM_RECID]);
    SdkFactory sdk = context.getSdkFactory();
    Project p = sdk.createProject(projectName);
    TractionId ret = sdk.createTractionId(p, entryId);
    Debug.db.println("getTractionIdFromProjectNameEntryId: ", projectName, " / ", entryId, " => ", p, entryId, " => ", ret);
    return ret;
  }
}
