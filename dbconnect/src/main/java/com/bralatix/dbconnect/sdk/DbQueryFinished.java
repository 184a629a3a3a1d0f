/*
 * Sets a global flag whose name is built from the tag's id attribute, which the DbQuery with the
 * same id checks after each row; id "x" gives the variable "__dbquery_x_finished".
 */
package com.bralatix.dbconnect.sdk;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class DbQueryFinished extends Tag {

	public static final String DBQUERY_ID_PREFIX = "__dbquery_";

	public static final String ATTR_DBQUERY_ID = "id";

	public static final String DBQUERY_ID_SUFFIX = "_finished";

	public static String getQueryIdVariable(String id) {
		return DBQUERY_ID_PREFIX + id + DBQUERY_ID_SUFFIX;
	}
	
	public DbQueryFinished(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out)
			throws IOException {
		scope.setGlobalVariable(getQueryIdVariable(getAttributeValue(ATTR_DBQUERY_ID, scope)), "true");	//  there is no need to store the value
	}
}
