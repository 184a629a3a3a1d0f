package com.bralatix.dbconnect.sdk;

import com.google.common.annotations.Beta;

/**
 * Parsed from the tag's "failure" attribute; DbQuery falls back to LOG_ERROR.
 */
@Beta
public enum DbQueryFailureHandlingMode {
	
	/**
	 * failure is silent; the error is only recorded as the last error
	 */
	SILENT,

	/**
	 * failure is logged as an error
	 */
	LOG_ERROR,

	/**
	 * failure is logged as a warning
	 */
	LOG_WARNING,

	/**
	 * failure causes a fatal exception
	 */
	ERROR
}
