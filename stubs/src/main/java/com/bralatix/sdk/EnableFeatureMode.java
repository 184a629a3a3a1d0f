// Stand-in for the host server's SDK: whether a feature is on.
package com.bralatix.sdk;

public enum EnableFeatureMode {
    NO, YES
}
