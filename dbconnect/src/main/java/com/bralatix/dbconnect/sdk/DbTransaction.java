package com.bralatix.dbconnect.sdk;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.db.AbstractSdlStatementFactory;
import com.bralatix.sdk.db.ConnectionWrapper;
import com.bralatix.sdk.db.DatabaseTransactionCommitFailedException;
import com.bralatix.sdk.db.DatabaseTransactionSetupFailedException;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.util.FailureMode;
import com.bralatix.sdk.util.ResourceUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Use this class to configure the scope of a transaction.
 * 
 * <p>
 * For example, if you have an API call that creates and links multiple
 * entries, it might make sense for all of those entries to be committed or
 * rolled back in a group.  To do this you would call {@code <dbTransaction>}
 * from the SDL API call, and buildup the entries and links in the SDL within
 * the body of the tag.
 * </p>
 * 
 * Attributes:
 * 
 * <ul>
 * <li>{@code commitFailed}:  Indicates how to handle a failed commit when
 * trying to commit the transaction.  This will always occur upon exit of the
 * block.  The value names a {@link FailureMode}; if it is not given, the
 * {@code commitFailed} property of the {@code default} configuration
 * namespace is used, and failing that {@code error}.</li>
 * </ul>
 */
public final class DbTransaction extends ConditionalWithResourcesTag
{

  public static final String ATTR_COMMIT_FAILED = "commitFailed";

  /**
   * Creates a new DbTransaction from a Configuration
   * 
   * @param config {@link Configuration}
   */
  public DbTransaction(Configuration config)
  {
    super(config);

    Configuration defaults = config.getNamespace("default");

    // lookup the default commit failure mode from the configuration
    // it defaults  to 'error' mode, which will cause the page to
    // generate an error
    String failureMode = defaults.getProperty(ATTR_COMMIT_FAILED);
    // The configured default is read once, at construction. FailureMode.ERROR is the fallback when
    // the property gives no usable mode.
    this.defaultCommitFailureMode = ObjectsUtil.enumFromString(FailureMode.class, failureMode, FailureMode.ERROR);
  }

  private final FailureMode defaultCommitFailureMode;

  /** 
   * Sets up the transaction by turning off autocommit on the current connection.
   */
  public final Resource.LoadAttemptResult tryToLoadResource(Scope scope)
  {
    // check that there is a current connection, and fail if there isn't
    Connection conn;
    try
    {
      // A missing connection becomes a SETUP load failure instead of an exception escaping the
      // tag.
      conn = getValidatedConnection(scope);
    }
    catch (DatabaseTransactionSetupFailedException e)
    {
      return Resource.LoadErrorType.SETUP.createFailedAttemptResult(e);
    }
    
    try
    {
      // change the connection autocommit mode
      return ResourceUtil.createSuccessfulResult(
          ResourceUtil.createAutoCloseableAdapater(JdbcUtil.changeConnectionSettings(conn, null, Boolean.FALSE)));
    }
    catch (SQLException e)
    {
      // catch this in a non-standard way to indicate some kind of logic error
      // that we didnt expect
      DatabaseTransactionSetupFailedException error = new DatabaseTransactionSetupFailedException("There was an unexpected error configuring the transaction.",  e);
      // A SQLException here is also reported as a SETUP failure, wrapped with an explanatory
      // message.
      return Resource.LoadErrorType.SETUP.createFailedAttemptResult(error);
    }
  }
 
  /** 
   * Overridden so that it can do a commit on the connection after all the
   * children have been evaluated<br>
   * 
   * @see com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag#evalTrueChildren(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  @Override
  public final void evalTrueChildren(Scope scope, PrintWriter out) throws IOException
  {
   
    try
    {
      //evaluate all the children of this tag
      super.evalTrueChildren(scope, out);
      
      //then commit the connection
      Connection conn =  AbstractSdlStatementFactory.getCurrentConnection(scope);
      // The commit happens only after every child has been evaluated. If a child throws
      // IOException, the commit is never reached and the exception propagates.
      conn.commit();
      
    }
    catch (SQLException e)
    {
      // if an exception is thrown on the conn.commit, we fail according
      // to the current commit failure mode
      JdbcUtil.defaultHandleError(e, "There was an error committing this transaction", null, scope);
      
      // The SQLException itself is logged just above. The exception handed to onFailed does not
      // carry it as a cause.
      onCommitFailed(scope, new DatabaseTransactionCommitFailedException("There was an unexpected error."));
    }
   
  }

  /** 
   * @throws DatabaseTransactionSetupFailedException if there is no current connection
   */
  private final Connection getValidatedConnection(Scope scope)
  {
    //check the current connection, it must exist at this point or error
    ConnectionWrapper conn = AbstractSdlStatementFactory.getCurrentConnection(scope);
    
    //if there is no current connection, the transaction can't be set up
    if (conn == null)
    {
      // Unchecked, so it is caught in tryToLoadResource and turned into a failed load result.
      throw new DatabaseTransactionSetupFailedException(new MissingObjectException("No current Connection."));
    }
    
    return conn;
  }
  
  
  private final FailureMode getCommitFailureMode(Scope scope)
  {
    // A commitFailed attribute on the tag overrides the configured default for this evaluation
    // only.
    return ObjectsUtil.enumFromString(FailureMode.class, 
    getAttributeValue(ATTR_COMMIT_FAILED, scope),
    this.defaultCommitFailureMode);
  }
  
  
  
  private final void onCommitFailed(Scope scope, TractionRuntimeException error)
  {
    onFailed(scope, error, getCommitFailureMode(scope), "Commit");
  }
  
  

  
}
