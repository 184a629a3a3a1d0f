/*
 * Runs its children inside a JDBC transaction on the connection found in scope, then commits. The
 * connection is provided as a resource with auto-commit switched off. After the true children
 * finish, commit is called. A failed commit is logged and passed to onFailed under the commit
 * failure mode. That mode comes from the commitFailed attribute, falling back to a default read
 * from configuration.
 */
package com.bralatix.dbconnect.sdk;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.db.ConnectionWrapper;
import com.bralatix.sdk.db.DatabaseTransactionCommitFailedException;
import com.bralatix.sdk.db.DatabaseTransactionSetupFailedException;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.sdl.ConditionalWithResourcesTag;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.ResourceUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Wraps the use of a database connection as a Resource and attempts to commit
 * this transaction when all of the enclosed tags are complete.  If the commit
 * fails, the error is logged and handled according to the commit failure mode.
 */
public final class DbTransaction
extends ConditionalWithResourcesTag
{
	public static final String ATTR_COMMIT_FAILED = "commitFailed";

	/**
	 * Fallback for the commitFailed attribute, set in setConfiguration; volatile, so the value
	 * written there is visible to threads that later evaluate the tag.
	 */
	private volatile Tag.FailureMode defaultCommitFailureMode;

	@Override
	public final void setConfiguration(final Configuration config)
	{
		super.setConfiguration(config);

		final Configuration defaults = config.getNamespace("default");
		// Reads commitFailed from the default namespace and uses ERROR when it is absent.
		this.defaultCommitFailureMode = ObjectsUtil.enumFromString(Tag.FailureMode.class, defaults.getProperty(ATTR_COMMIT_FAILED), Tag.FailureMode.ERROR);
	}

	/**
	 * A missing wrapper or connection, and an SQLException while changing settings, are both
	 * returned as SETUP failure results instead of thrown.
	 */
	public final Resource.LoadAttemptResult tryToLoadResource(final Scope scope)
	{
		final Connection conn;
		try
		{
			conn = getValidatedConnection(scope);
		}
		catch (DatabaseTransactionSetupFailedException e)
		{
			return Resource.LoadErrorType.SETUP.createFailedAttemptResult(e);
		}

		try
		{
			// Sets the connection to non-auto-commit.
			return ResourceUtil.createSuccessfulResult(
				ResourceUtil.createAutoCloseableAdapater(
					JdbcUtil.changeConnectionSettings(conn, null, Boolean.FALSE)
				)
			);
		}
		catch (SQLException e)
		{
			final DatabaseTransactionSetupFailedException error =
				new DatabaseTransactionSetupFailedException("There was an unexpected error configuring the transaction.", e);
			return Resource.LoadErrorType.SETUP.createFailedAttemptResult(error);
		}
	}

	@Override
	public final void evalTrueChildren(Scope scope, PrintWriter out)
	throws IOException
	{
		// commit is reached only if the children return normally; an IOException from them skips
		// the commit and propagates.
		try
		{
			super.evalTrueChildren(scope, out);

			((ConnectionWrapper) scope.getCurrent(ConnectionWrapper.class)).getConnection().commit();
		}
		catch (SQLException e)
		{
			// The original SQLException is logged here, before onCommitFailed applies the mode.
			JdbcUtil.defaultHandleError(e, "There was an error committing this transaction", null, scope);

			onCommitFailed(scope,
					       new DatabaseTransactionCommitFailedException("There was an unexpected error."));
		}
	}

	/**
	 * Throws the unchecked setup exception rather than returning null, so tryToLoadResource turns
	 * both missing cases into one kind of failure result.
	 */
	private final Connection getValidatedConnection(final Scope scope)
	{
		final ConnectionWrapper wrapper = (ConnectionWrapper) scope.getCurrent(ConnectionWrapper.class);
		if (wrapper == null)
		{
			throw new DatabaseTransactionSetupFailedException(new MissingObjectException("No ConnectionWrapper was available."));
		}

		final Connection conn = wrapper.getConnection();
		if (conn == null)
		{
			throw new DatabaseTransactionSetupFailedException(new MissingObjectException("No Connection was available."));
		}

		return conn;
	}

	private final Tag.FailureMode getCommitFailureMode(Scope scope)
	{
		// The tag attribute takes precedence; when it is absent, the configured default applies.
		return ObjectsUtil.enumFromString(Tag.FailureMode.class, getAttributeValue(ATTR_COMMIT_FAILED, scope), defaultCommitFailureMode);
	}

	private final void onCommitFailed(Scope scope, TractionRuntimeException error)
	{
		onFailed(scope, error, getCommitFailureMode(scope), "Commit");
	}
}
