// Stand-in for the host server's SDK: the current properties in scope.
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;

public final class PropertyProvider {

    private PropertyProvider() {
    }

    public static void setCurrentGetProperty(Scope scope, GetProperty properties) {
        scope.setCurrent(GetProperty.class, properties);
    }
}
