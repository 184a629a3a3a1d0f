// Stand-in for the host server's SDK: read access to named string properties.
package com.bralatix.sdk.props;

import java.util.LinkedHashMap;
import java.util.Map;

public interface GetProperty {

    String getProperty(String name);

    String[] getPropertyNames();

    default String getName() {
        return getClass().getSimpleName();
    }

    default boolean getBooleanProperty(String name, boolean defaultValue) {
        return NativeTypeConversion.string2boolean(getProperty(name), defaultValue);
    }

    /** The explicitly defined properties, by name. */
    default Map<String, String> getLocals() {
        Map<String, String> ret = new LinkedHashMap<>();
        for (String name : getPropertyNames()) {
            ret.put(name, getProperty(name));
        }
        return ret;
    }

    /** The properties named {@code namespace.*}, without that prefix. */
    default GetProperty getNamespace(String namespace) {
        String prefix = namespace + ".";
        Map<String, String> ret = new LinkedHashMap<>();
        for (String name : getPropertyNames()) {
            if (name.startsWith(prefix)) {
                ret.put(name.substring(prefix.length()), getProperty(name));
            }
        }
        return new MapPropertyStore(namespace, ret);
    }
}
