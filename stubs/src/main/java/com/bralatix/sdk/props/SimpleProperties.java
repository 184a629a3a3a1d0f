// Stand-in for the host server's SDK: typed reads of properties and typed writes of scope variables.
package com.bralatix.sdk.props;

import com.bralatix.sdk.sdl.Scope;

public final class SimpleProperties {

    private SimpleProperties() {
    }

    public static String loadString(GetProperty props, String name, String defaultValue) {
        String ret = props == null ? null : props.getProperty(name);
        return ret == null ? defaultValue : ret;
    }

    public static boolean loadBoolean(GetProperty props, String name, boolean defaultValue) {
        return NativeTypeConversion.string2boolean(loadString(props, name, null), defaultValue);
    }

    public static int loadInt(GetProperty props, String name, int defaultValue) {
        return NativeTypeConversion.stringToInt(loadString(props, name, null), defaultValue);
    }

    public static void saveString(Scope scope, String name, String value) {
        scope.setVariable(name, value);
    }

    public static void saveInt(Scope scope, String name, int value) {
        scope.setVariable(name, value);
    }

    public static void saveBoolean(Scope scope, String name, boolean value) {
        scope.setVariable(name, value);
    }
}
