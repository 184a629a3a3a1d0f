// Stand-in for the host server's SDK: the page URL's properties.
package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;

public class CTractionUrl implements GetProperty {

    private final GetProperty properties;

    public CTractionUrl(GetProperty properties) {
        this.properties = properties;
    }

    @Override
    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    @Override
    public String[] getPropertyNames() {
        return properties.getPropertyNames();
    }

    public boolean hasProperty(String name) {
        return getProperty(name) != null;
    }
}
