// Stand-in for the host server's SDK: reads a scope variable as properties.
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VariableLocalGet {

    private VariableLocalGet() {
    }

    /** The variable as properties: itself if it is properties, else its value read as a serialized map. */
    public static GetProperty getGetPropertyVariable(Scope scope, String name) {
        Object value = scope.getVariable(name);
        if (value == null || value instanceof GetProperty) {
            return (GetProperty) value;
        }
        Map<String, String> map = new LinkedHashMap<>();
        NativeTypeConversion.string2map(String.valueOf(value), map);
        return new MapPropertyStore(name, map);
    }
}
