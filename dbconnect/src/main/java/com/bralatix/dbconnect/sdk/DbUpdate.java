package com.bralatix.dbconnect.sdk;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.db.StatementExecutor;
import com.bralatix.sdk.db.StatementFactory;
import com.bralatix.sdk.db.UpdateStatementResult;
import com.bralatix.sdk.db.UpdateStatementResultProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.IOUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

/** 
 * The <code>DbUpdate</code> tag manages an JDBC update statement, e.g. a SQL Statement that will not return a ResultSet but rather
 * a status code (or failure).
 *
 *<p>By default, the tag will setup a variable named <code>{@value #VAR_DB_UPDATE_STATUS_CODE}</code> that will have the value set by
 * {@link #setCurrentDbUpdateStatusCode}
 *
 */
public class DbUpdate extends Tag
{
  private static final String VAR_DB_UPDATE_STATUS_CODE ="_dbupdatestatus";
  
  /**
   * Stores the update status code from a db update operation in the given scope.
   * @param scope
   * @param result the update status code
   */
  public final static void setCurrentDbUpdateStatusCode(Scope scope, int result) 
  {
    // Overwrites any earlier status in this scope, so nested or repeated updates see only the
    // latest code.
    scope.setVariable(VAR_DB_UPDATE_STATUS_CODE, result);
  }

  /** Attribute for setting the fail mode of the Update tag */
  public static final String ATTR_FAILURE = "failure";
  
  /**
   * Constructs a dbUpdate tag using the given configuration.
   *
   * @param config The configuration for this tag
   */
  public DbUpdate(Configuration config)
  {
    super(config);
  }

  /** 
   * Overrides method in the superclass to do some special handling for updates
   * 
   * @param parentScope the stack for this page execution
   * @param out the writer used to write the page
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  public final void eval(Scope parentScope, PrintWriter out) throws IOException
  {
    // The child scope is handed to the handlers, while attributes and the status variable use
    // parentScope.
    final Scope scope = parentScope.create(this);
        
    StatementExecutor<UpdateStatementResult> query = StatementExecutor.getInstance(
        getStatementFactory(parentScope, scope), UpdateStatementResultProvider.getInstance());

    // The statement must run before getResult is read.
    query.run();
    
    final UpdateStatementResult updateResult = query.getResult();

    try
    {
      // On failure no status code is set, so the variable keeps whatever value an earlier update
      // left in the parent scope.
      if (updateResult.failed())
      {
        this.handleError(parentScope, scope, out, updateResult);
      }
      else
      {
        this.handleResults(parentScope, scope, out, updateResult);
      }
    }
    finally
    {
      // Closing in finally releases the result even when a handler throws, for example under a
      // failure mode that rethrows.
      IOUtil.close(updateResult);
    }
  }  
  
  /**
   * Will be called after an update result has been produced successfully, before it is closed.
   *
   * <p>By default, this will set the current update status code.
   *
   * @throws IOException
   */
  protected void handleResults(Scope parentScope, Scope scope, PrintWriter out, UpdateStatementResult updateResult) throws IOException
  {
    // The code goes into parentScope, not the tag's own scope, so the enclosing page can still
    // read it after this tag finishes.
    DbUpdate.setCurrentDbUpdateStatusCode(parentScope, updateResult.getResultStatusCode());
  }
    
  protected final StatementFactory getStatementFactory(Scope parentScope, Scope scope)
  {
    // this will just use rawtText from the eval body, parent scope is to be used for looking up attributes/configs, etc.
    return new DbSQL.SqlQueryFromEvalChildrenSdlStatementFactory(this, parentScope, 0);
  }
  
  /**
   * <p>Will be called when the update returned an error.
   * 
   * <p>Passes the result's fatal exception on to
   * {@link #handleError(Scope, Scope, PrintWriter, UpdateStatementResult, Exception)}.
   */
  protected void handleError(Scope parentScope, Scope scope, PrintWriter out, UpdateStatementResult updateResult)
  {
    handleError(parentScope, scope, out, updateResult, updateResult.getFatalException());
  }  
  
  /**
   * <p>Will be called when the update returned an error and a fatal exception.
   * 
   * <p>By default, this will handle an error, per {@link #getQueryFailureHandlingMode(Scope)}
   */
  protected void handleError(Scope parentScope, Scope scope, PrintWriter out, UpdateStatementResult updateResult, Exception cause)
  {
    // The error is reported against the child scope, but the failure mode is read from
    // parentScope.
    DbQuery.defaultHandleError(getName(),
                               scope, 
                               updateResult, 
                               cause, 
                               getQueryFailureHandlingMode(parentScope));
  }
  
  /**
   * Retrieves the {@link DbQueryFailureHandlingMode} for dealing with query fails
   * based on the current scope.  
   *
   * @param scope the component scope necessary to calculate which failure handling mode to use
   * @return a DbqueryFailureHandlingMode that determine what to do in the case of a failed query
   */
  protected DbQueryFailureHandlingMode getQueryFailureHandlingMode(Scope scope)
  {
    // LOG_ERROR is the fallback mode passed for the "failure" attribute.
    return ObjectsUtil.enumFromString(
        DbQueryFailureHandlingMode.class,
        this.getAttributeValue(ATTR_FAILURE, scope),
        DbQueryFailureHandlingMode.LOG_ERROR);
  }
  
}
