/*
 * Answers a boolean tag test by asking the connection from an enclosing tag whether a named table
 * exists, using the table-count query of the connection's database type. If the table exists and a
 * version table attribute is given, the same prepared statement checks that table too, and its
 * VERSION column is stored in the scope as installedVersion. Errors while reading the version are
 * only logged, and the schema still counts as installed.
 */
package com.bralatix.dbconnect.sdk;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.db.AbstractSdlStatementFactory;
import com.bralatix.sdk.db.ConnectionWrapper;
import com.bralatix.sdk.db.JdbcType;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Prepares to evaluate whether the database connection belongs to an
 * application whose tables are installed, based on whether a given table is
 * present in the current Connection.
 */
public final class DbCheckInstalled extends BooleanScopeTag {

	/**
	 * The version table name is substituted for {0} by MessageFormat to build the query text.
	 */
	private static final String SQL_getVersionFormat =
			"select VERSION from {0}";

	/**
	 * Set to -1 when the version table is absent, or to the VERSION value as a string.
	 */
	private static final String VAR_INSTALLED_VERSION = "installedVersion";

	private static final String ATTR_TABLE_NAME = "tableName";

	private static final String ATTR_VERSION_TABLE_NAME = "versionTableName";

	/**
	 * Constructor.
	 *
	 * @param config tag attributes during the prepare-to-execute phase.
	 */
	public DbCheckInstalled(Configuration config) {
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		ConnectionWrapper conn =
			AbstractSdlStatementFactory.getCurrentConnection(scope);
		if (conn == null) {
			throw new ConfigurationException(
				getName()
					+ " must be nested "
					+ "inside of a db.connect tag or other tag that provides "
					+ "a Connection object.");
		}

		String tableName = getTableName(scope);
		// A blank or missing tableName counts as not installed, without any query being run.
		if (StringUtils.isBlank(tableName)) {
			return false;
		}

		JdbcType type = conn.getParameters().getType();
		String isInstalledSql = type.getIsInstalledPreparedStatementSql();
		try (PreparedStatement isInstalledStatement =
						conn.prepareStatement(isInstalledSql)) {
			// Collects TABCOUNT as an integer that defaults to 0, so a result of 0 means the table
			// was not found.
			JdbcUtil.SingleValueCollectorConsumer<Integer> callback =
				new JdbcUtil.SingleValueCollectorConsumer<>(
					"TABCOUNT", NativeTypeConversion.STRING2INTEGER, 0);
			JdbcUtil.doQuery(
				isInstalledStatement,
				isInstalledSql,
				ImmutableList.of(JdbcUtil.getArgument(tableName)),
				callback);

			if (callback.getValue() == 0) {
				return false;
			}

			String versionTableName = getVersionTableName(scope);
			if (StringUtils.isNotBlank(versionTableName)) {
				try {
					callback =
						new JdbcUtil.SingleValueCollectorConsumer<>(
							"TABCOUNT",
							NativeTypeConversion.STRING2INTEGER,
							0);
					// Runs the same prepared statement a second time, with the version table name
					// as its only argument.
					JdbcUtil.doQuery(
						isInstalledStatement,
						isInstalledSql,
						ImmutableList.of(JdbcUtil.getArgument(versionTableName)),
						callback);
					if (callback.getValue() == 0) {
						// Version table doesn't exist, but the schema is still installed
						scope.setVariable(VAR_INSTALLED_VERSION, -1);
						return true;
					}
					// If the query yields no value, the default of -1 is kept, so installedVersion
					// becomes "-1".
					callback =
						new JdbcUtil.SingleValueCollectorConsumer<>(
							"VERSION",
							NativeTypeConversion.STRING2INTEGER,
							-1);
					String getVersionSql =
						MessageFormat.format(
							SQL_getVersionFormat, versionTableName);
					try (PreparedStatement getVersionStatement =
							conn.prepareStatement(getVersionSql)) {
						JdbcUtil.doQuery(
							getVersionStatement,
							getVersionSql,
							ImmutableList.of(),
							callback);
					}
					scope.setVariable(VAR_INSTALLED_VERSION,
						callback.getValue().toString());
				} catch(RuntimeException e) {
					// The exception is logged and not rethrown, so the method still returns true,
					// and installedVersion may be left unset.
					logWarning(scope, e,
							"Version table or version number query failed");
				}
			}
		} catch (SQLException e) {
			// A SQLException raised in this block is wrapped, so callers see a configuration
			// failure.
			throw new ConfigurationException(
				"Unexpected error setting up check-installed queries", e);
		}
		return true;
	}

	/**
	* Returns the table name to use.
	*
	* @param scope attribute context for evaluation.
	* @return java.lang.String
	*/
	private final String getTableName(Scope scope) {
		return getAttributeValue(ATTR_TABLE_NAME,scope);
	}

	/**
	* Returns the version table name to use.
	*
	* @param scope attribute context for evaluation.
	* @return java.lang.String
	*/
	private final String getVersionTableName(Scope scope) {
		return getAttributeValue(ATTR_VERSION_TABLE_NAME, scope);
	}
}
