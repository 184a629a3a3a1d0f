package com.bralatix.dbconnect.sdk;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.db.AbstractSdlStatementFactory;
import com.bralatix.sdk.db.ConnectionWrapper;
import com.bralatix.sdk.db.DatabaseConnectionFailedException;
import com.bralatix.sdk.db.JdbcParameters;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.db.DbConnectionFactory;
import core.traction.sdk.db.SimpleJdbcParameters;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Tag that gets a JDBC connection and publishes it to the scope as a resource. It reuses an
 * enclosing connection when sharing is allowed, and otherwise takes one from the pool.
 */
public class DbConnect extends ConditionalWithResourcesTag
{

	public static final String VAR_NAMESPACE_ECLIPSELINK = "eclipselink.jdbc";

	/**
	 * These attribute names are also used by DbConnectEntries to route its attributes to this tag,
	 * so renaming one changes what that tag accepts.
	 */
	public static final String
		ATTR_SERIAL_CONNECTION = "serial";

	public static final String ATTR_TRANSACTION_ISOLATION_LEVEL =
		"transactionIsolationLevel";

	public static final String ATTR_CONNECTION_OVERRIDE = "override";


	/**
	 * Request a Connection from the pool and then configure it with the
	 * given transaction isolation level.
	 *
	 * @param scope any additional information required to connect.
	 * @param params JDBC parameters identifying the database to connect to.
	 * @param transactionIsolation one of Connection's TRANSACTION_* levels.
	 *
	 * @return java.sql.Connection that is not currently in use.
	 */
	public static final Connection getConnectionFromPool(
		Scope scope,
		JdbcParameters params,
		int transactionIsolation)
	{
		// Starts as null so the catch block can hand whatever was obtained, possibly nothing, to
		// releaseConnection.
		Connection conn = null;
		try {
			conn =
				DbConnectionFactory
					.instance()
					.getConnectionWithRetries(params);
			configureConnectionFromPool(
				scope,
				conn, 
				transactionIsolation);
		}
		catch (Exception e) {
			// This also covers failures in configureConnectionFromPool, so a connection that was
			// obtained but not configured is released before the cause is wrapped.
			JdbcUtil.releaseConnection(conn);
			throw new DatabaseConnectionFailedException(
				"There was an unexpected error connecting to the database.", e);
		}
		return conn;
	}

	/**
	* Sets up some necessary characteristics on the connection from pool,
	* such as its transaction isolation level.
	*
	* @param transactionIsolation one of Connection's TRANSACTION_* levels.
	* @exception SQLException when the connection fails in an unexpected way.
	*/
	public static final void configureConnectionFromPool(
		Scope scope,
		Connection conn, 
		int transactionIsolation)
		throws SQLException
	{
		// Discards any uncommitted work left on the pooled connection before its isolation level
		// is changed, so the new user starts with nothing pending.
		conn.rollback();
		// TRANSACTION_NONE cannot be set: the connection keeps its own level
		if (transactionIsolation != Connection.TRANSACTION_NONE) {
			conn.setTransactionIsolation(transactionIsolation);
		}
	}


	/**
	 * Constructor.
	 *
	 * @param config tag attributes during the prepare-to-execute phase.
	 */
	public DbConnect(Configuration config) {
		super(config);
	}

	/**
	* Obtains a connection and publishes it to the scope.
	*
	* @param scope the section to use as dynamic attribute values.
	* @return Resource.LoadAttemptResult holding the connection, or the
	*			failure that prevented obtaining one.
	*/
	@Override
	public final Resource.LoadAttemptResult tryToLoadResource(Scope scope)
	{
		// Stays null until a wrapper exists. Both catch blocks close it, which also covers a
		// wrapper whose modifyScope returned false.
		ConnectionWrapper conn = null;
		try {
			conn = getOrCreateConnectionWrapper(scope);
			// A false result becomes a ConfigurationException, so it is reported as a SETUP
			// failure rather than an OPEN failure.
			if (!conn.modifyScope(scope)) {
				throw new ConfigurationException(
					"Failed to retrieve a database connection.");
			}
		} catch(ConfigurationException exception) {
			IOUtil.close(conn);
			// Configuration problems map to SETUP. Connection failures map to OPEN, including
			// missing JDBC parameters, which getOrCreateConnectionWrapper rewraps.
			return Resource.LoadErrorType.SETUP.createFailedAttemptResult(
				exception);
		} catch(DatabaseConnectionFailedException exception) {
			IOUtil.close(conn);
			return Resource.LoadErrorType.OPEN.createFailedAttemptResult(
				exception);
		}
		return ResourceUtil.createSuccessfulResult(conn);
	}

	/**
	* Requests a connection from the pool, possibly after attempting to share
	* an existing connection if its database configuration and permissions
	* support nested usage.
	*
	* @param scope the section to use as dynamic attribute values.
	* @return ConnectionWrapper
	* @exception DatabaseConnectionFailedException if there is an underlying SQL
	*			error reported by the driver or the environment.
	*/
	protected ConnectionWrapper getOrCreateConnectionWrapper(Scope scope)
	{
		JdbcParameters params = null;
		try {
			params = getDatabaseConnectionParametersFromDefaultSources(scope);
		} catch (MissingObjectException e) {
			// Missing parameters are rethrown as a connection failure, so tryToLoadResource
			// reports them as OPEN, not SETUP.
			throw new DatabaseConnectionFailedException(
				"There was an unexpected error connecting to the database.", 
				e);
		}

		Debug.jdbc.println("DbConnect: ", params);

		// A shared wrapper is tried first. The isolation attributes are only read, and only
		// applied, when a new connection is drawn from the pool.
		ConnectionWrapper conn = getSharedConnectionWrapper(scope, params);

		if (conn != null) {
			return conn;
		}
		
		return ConnectionWrapper.createInstance(
			getConnectionFromPool(
				scope,
				params,
				getTransactionIsolation(scope)),
			params);
	}

	/**
	* Requests a connection shared within the request, if any, provided that
	* the nested use is supported with the given parameters.
	*
	* @param scope tested for prior connections
	* @param jdbc parameters for making a DB connection
	* @return ConnectionWrapper
	*/
	protected final ConnectionWrapper getSharedConnectionWrapper(
		Scope scope,
		JdbcParameters jdbc)
	{
	 	ConnectionWrapper existing =
	 		AbstractSdlStatementFactory.getCurrentConnection(scope);
	 	// The "override" attribute, false by default, forces a pooled connection even when an
	 	// enclosing one exists.
	 	if (existing == null ||
	 		NativeTypeConversion.string2boolean(getAttributeValue(
	 			ATTR_CONNECTION_OVERRIDE,
	 			scope),
	 		false))
	 	{
			 return null;
		 }
	 	// An enclosing connection is reused only if it accepts these parameters, and then through
	 	// its copy for nested use.
	 	if (existing.canBeSharedFor(jdbc)) {
			 return existing.getCopyForNestedUse();
	 	}
		 return null;
	}

	/**
	* Retrieves database connection parameters from any initialized
	* application objects.
	*
	* @param scope requested variables.
	* @return JdbcParameters to use for determining the appropriate driver
	*			class.
	*
	* @exception MissingObjectException when an attribute value and all
	*			available sources are unable to provide JDBC configuration.
	*/
	protected final JdbcParameters
		getDatabaseConnectionParametersFromDefaultSources(Scope scope) {
		// Lookup order is tag attributes, then the "eclipselink.jdbc" scope namespace, then the
		// engine journal; the first non-null result wins. It throws only when there is no journal
		// and neither earlier source gave parameters.
		SimpleJdbcParameters simpleParams = getAttributeJdbc(scope);
		if (simpleParams != null) {
			return simpleParams;
		}
		simpleParams = getEclipselinkJdbc(scope);
		if (simpleParams != null) {
			return simpleParams;
		}
		if (Engine.hasJournal()) {
			return Engine.journal.getAuxiliaryJdbcVal();
		}
		throw new MissingObjectException(
			"No JDBC connection properties were available.");
	}

	/**
	* Checks attributes of the current tag for JDBC connection parameters.
	*
	* @param scope requested variables.
	* @return SimpleJdbcParameters to use for determining the appropriate
	*			driver class.
	*/
	protected final SimpleJdbcParameters getAttributeJdbc(Scope scope) {
		return SimpleJdbcParameters.loadInstanceForDriver(
			getAttributesAsGetProperty(scope));
	}

	/**
	* Checks the Variables "eclipselink.jdbc" namespace for database connection
	* parameters.
	*
	* @param scope requested variables.
	* @return SimpleJdbcParameters to use for determining the appropriate
	*			driver class.
	*/
	protected final SimpleJdbcParameters getEclipselinkJdbc(Scope scope) {
		return SimpleJdbcParameters.loadInstanceForDriver(
			scope.getNamespace(VAR_NAMESPACE_ECLIPSELINK));
	}


	/**
	* Whether the "serial" attribute requests a serializable transaction
	* isolation level.
	*
	* @param scope the section to use as dynamic attribute values.
	* @return boolean true means that the isolation is to be maximized.
	*/
	private final boolean useSerializableConnectionClassic(Scope scope) {
		// Only "Y", in any case, selects serializable; any other value or an absent attribute does
		// not.
		if ("Y".equalsIgnoreCase(getAttributeValue(
													ATTR_SERIAL_CONNECTION,
													scope)))
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	* Returns the level of isolation, set by the "serial" attribute or else
	* by the "transactionIsolationLevel" attribute.
	*
	* @param scope the section to use as dynamic attribute values.
	* @return int for the current level of isolation, based on Connection's
	*		TRANSACTION_* constants.
	*/
	private final int getTransactionIsolation(Scope scope) {
		// The "serial" attribute takes precedence over "transactionIsolationLevel".
		if (useSerializableConnectionClassic(scope)) {
			Debug.jdbc.println(
						"setting isolation level to SERIALIZABLE");
			return Connection.TRANSACTION_SERIALIZABLE;
		} else {
			String isolation = getAttributeValue(
				ATTR_TRANSACTION_ISOLATION_LEVEL,
				scope,
				"");
			// Matching ignores case and surrounding whitespace. The numeric forms are the values
			// of the Connection TRANSACTION_* constants.
			switch (isolation.trim().toLowerCase()) {
				case "read_uncommitted":
				case "uncommitted":
				case "readuncommitted":
				case "1":
					Debug.logWarning("setting transaction isolation level to READ_UNCOMMITTED");
					return Connection.TRANSACTION_READ_UNCOMMITTED;
				case "4":
				case "read_repeatable":
				case "repeatable":
				case "readrepeatable":
					Debug.jdbc.println(
								"setting isolation level to REPEATABLE_READ");
					return Connection.TRANSACTION_REPEATABLE_READ;
				case "seralizable":
				case "serializable":
				case "serial":
				case "8":
					Debug.jdbc.println(
								"setting isolation level to SERIALIZABLE");
					return Connection.TRANSACTION_SERIALIZABLE;
				// NONE is returned, but configureConnectionFromPool then leaves the connection's
				// own level unchanged.
				case "none":
				case "0":
					Debug.logWarning("setting transaction isolation level to NONE");
					return Connection.TRANSACTION_NONE;
				// Anything unrecognised, including the empty default and "2", gives
				// READ_COMMITTED.
				default:
					Debug.jdbc.println(
								"setting isolation level to READ_COMMITTED");
					return Connection.TRANSACTION_READ_COMMITTED;
			}
		}
	}

}
