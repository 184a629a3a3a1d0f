// Stand-in for the host server's SDK: how a failed operation is reported.
package com.bralatix.sdk.util;

public enum FailureMode {
    ERROR, LOG_ERROR, LOG_WARNING, SILENT
}
