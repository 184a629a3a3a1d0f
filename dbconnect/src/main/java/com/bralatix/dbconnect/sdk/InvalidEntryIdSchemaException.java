/*
 * Signals that the column type or column names given for an entry-id schema cannot be used.
 */
package com.bralatix.dbconnect.sdk;

import com.bralatix.sdk.ConfigurationException;

public final class InvalidEntryIdSchemaException extends ConfigurationException
{
  private static final long serialVersionUID = -8445015549140102654L;

  public InvalidEntryIdSchemaException(String msg)
  {
    super(msg);
  }

}
