/*
 * Runs a database update built from the tag's evaluated child content and reports the outcome
 * through scope variables. eval derives a child scope, builds a statement factory from DbSQL's
 * child-evaluating factory, and runs it through a StatementExecutor with the update result
 * provider. It then calls handleResults on success or handleError on failure, and closes the
 * result in every case. Success stores the update's status code in the parent scope. Failure
 * records the last error there and then reacts according to the tag's "failure" attribute, which
 * falls back to LOG_ERROR.
 */
package com.bralatix.dbconnect.sdk;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.db.StatementExecutor;
import com.bralatix.sdk.db.StatementFactory;
import com.bralatix.sdk.db.UpdateStatementResult;
import com.bralatix.sdk.db.UpdateStatementResultProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

public class DbUpdate extends Tag {


    /**
     * Scope variable under which the status code of the latest update is published to the
     * enclosing scope.
     */
    private static final String VAR_DB_UPDATE_STATUS_CODE = "_dbupdatestatus";

    public static final void setCurrentDbUpdateStatusCode( Scope scope,  int result ) {
        scope.setVariable( VAR_DB_UPDATE_STATUS_CODE, result );
    }


    public static final String ATTR_FAILURE = "failure";

    @Override
    public final void eval( Scope parentScope, PrintWriter out ) 
            throws IOException {
        Scope scope = parentScope.create(this);
        // The factory receives the parent scope and writer, so the SQL comes from the tag's
        // children evaluated against the caller's scope.
        StatementExecutor<UpdateStatementResult> query = StatementExecutor.getInstance(getStatementFactory(parentScope, out), UpdateStatementResultProvider.getInstance()); //NOSONAR try-with-resources N/A
        query.run();
        // The result is read only after run() has finished.
        UpdateStatementResult updateResult = query.getResult();
        try {
            if ( updateResult.failed() ) {
                handleError( parentScope, scope, out, updateResult );
            } else {
                handleResults( parentScope, scope, out, updateResult );
            }
        } finally {
            // The result is closed whether a handler returns normally or throws, including the
            // runtime exception raised in ERROR mode.
            FileUtil.close(updateResult);
        }
    }


    protected void handleResults( Scope parentScope, Scope scope, PrintWriter out, UpdateStatementResult updateResult ) 
            throws IOException{
        // The status code goes to the parent scope rather than the child scope, so it stays
        // visible after this tag finishes; subclasses can override this hook.
        setCurrentDbUpdateStatusCode(parentScope, updateResult.getResultStatusCode());
    }


    protected final StatementFactory getStatementFactory(Scope scope, PrintWriter out) {
        return new DbSQL.SqlQueryFromEvalChildrenSdlStatementFactory(this, scope , out);
    }


    protected void handleError(Scope parentScope, Scope scope, PrintWriter out, UpdateStatementResult updateResult) {
        handleError( parentScope, scope, out, updateResult, updateResult.getFatalException() );
    }


    protected void handleError(Scope parentScope, Scope scope, PrintWriter out, UpdateStatementResult updateResult, Exception cause) {
        // A failed result that carries no fatal exception still gets a SQLException, so the
        // last-error variable and every handler branch always have a cause to work with.
        if(cause == null)
            cause = new SQLException("The update failed (no details available).");
        JdbcUtil.setLastError(parentScope, cause);
        // The mode comes from the "failure" attribute, with LOG_ERROR passed to enumFromString as
        // the fallback.
        switch ( getFailureMode(parentScope) ) {
            case SILENT:
                JdbcUtil.setLastError(parentScope, cause);
                Debug.sdl.println( "Ignoring DbUpdate error ", cause, " (silent failure mode)." );
                break;
            case LOG_WARNING:
                JdbcUtil.defaultHandleWarning( cause, "DbUpdate encountered an error", updateResult.getSql(), scope );
                break;
            case ERROR:
                JdbcUtil.logError(cause, "DbUpdate encountered an error", updateResult.getSql(), scope);
                // ERROR is the only mode that propagates; the exception leaves eval after the
                // finally block closes the result.
                throw new TractionRuntimeException("The database update operation failed.", cause);
            // LOG_ERROR and any other mode share the default error handler.
            case LOG_ERROR: //NOSONAR:  Intentional fall-through to default
            default:
                JdbcUtil.defaultHandleError( cause, "DbUpdate encountered an error", updateResult.getSql(), scope );
                break;
        }
    }

    protected DbQueryFailureHandlingMode getFailureMode( Scope scope ) {
        return ObjectsUtil.enumFromString( DbQueryFailureHandlingMode.class, getAttributeValue( ATTR_FAILURE, scope), DbQueryFailureHandlingMode.LOG_ERROR );
    }

}
