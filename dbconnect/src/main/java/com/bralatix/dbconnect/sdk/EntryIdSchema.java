package com.bralatix.dbconnect.sdk;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.log.Debug;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
* Manages parsing the result set from a query that contains entry ids in named
* columns in order to convert the results into TractionId objects.
*
*/
public final class EntryIdSchema
{
  private final EntryIdSchemaType type;
  private final int[] columnNumbers;
  
  /**
   * Validates coltype and colname, then resolves each name to a result set column. Throws when the
   * coltype is unknown, the names are missing, or a name matches no column.
   */
  public static final EntryIdSchema getSchema(ResultSet results, String colType, String[] colNames) throws InvalidEntryIdSchemaException, SQLException
  {
    EntryIdSchemaType type = EntryIdSchemaType.fromColumnType(colType);
    if (type == null || ArrayUtils.isEmpty(colNames))
    {
      throw new InvalidEntryIdSchemaException("colname {" + Arrays.toString(colNames) + "} and coltype {" + colType + "} must both be specified.");
    }
    // Both project types need exactly two non-blank names: the project column first, the entry id
    // column second.
    if ((type == EntryIdSchemaType.PROJECT_ID_ENTRY_ID || type == EntryIdSchemaType.PROJECT_NAME_ENTRY_ID) && (
        (colNames.length != 2) || StringUtils.isBlank(colNames[0]) || StringUtils.isBlank(colNames[1])
        ))
    {
      throw new InvalidEntryIdSchemaException("colname = " + Arrays.toString(colNames) + ", but two column names must be specified, separated by commas for coltype=projidrecid");
    }
    ResultSetMetaData metaData = results.getMetaData();
    // Always two slots. Single-column types fill only slot 0 and leave slot 1 at 0.
    int[] colNums = new int[2];
    type.setColumnMappings(metaData, colNums, colNames);
    // JDBC column numbers start at 1, so a slot still at 0 means no column had that name. Slot 1
    // is checked only for the two-column types.
    if (colNums[0] == 0 || ((type == EntryIdSchemaType.PROJECT_ID_ENTRY_ID || type == EntryIdSchemaType.PROJECT_NAME_ENTRY_ID) && colNums[1] == 0))
    {
      throw new InvalidEntryIdSchemaException("colname = " + Arrays.toString(colNames) + ", but the query has no column of that name");
    }
    return new EntryIdSchema(type, colNums);
  }
  
  private EntryIdSchema(EntryIdSchemaType type, int[] columnNumbers)
  {
    this.type = type;
    this.columnNumbers = columnNumbers;
  }

  public final EntryIdSchemaType getType()
  {
    return type;
  }

  /**
   * Gets a TractionId based on the schema for this entryId
   * @param context
   * @param results
   * @throws SQLException
   */
  public final TractionId getTractionId(Context context, ResultSet results) throws SQLException
  {
    return type.getTractionId(context, results, columnNumbers);
  }
  
  /**
   * Gets an entryId result object based on the schema for this entryId.  The entry result
   * object contains both the tractionId, as well as the raw result from the query so that
   * additional column values can be accessed without re-querying the result set.
   * @param context
   * @param results
   * @throws SQLException
   */
  public final DbEntryResult getDbEntryResult(Context context, ResultSet results) throws SQLException
  {
    // copy every column value of the current row, keyed by column name
  HashMap<String, String> columnValues = new HashMap<String, String>();
  ResultSetMetaData metaData = results.getMetaData();
  int columnCount = metaData.getColumnCount();
  for (int i=1; i<=columnCount; i++)
  {
    String columnName = metaData.getColumnName(i);
    String resultStr = results.getString(i);
    Debug.db.println("col[", i, "]=", columnName, " = ", resultStr);
    columnValues.put(columnName, resultStr);
  }
    // Reads the same current row as the loop above; neither step moves the cursor.
    return new DbEntryResult(getTractionId(context, results), columnValues);
  }
  
}
