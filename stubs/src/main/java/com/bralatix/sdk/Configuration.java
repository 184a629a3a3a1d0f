// Stand-in for the host server's SDK: the host's configuration, as a named view of its properties.
package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;

import java.util.Map;

public class Configuration implements GetProperty {

    private final String name;
    private final GetProperty properties;

    public Configuration(String name, GetProperty properties) {
        this.name = name;
        this.properties = properties;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public String[] getPropertyNames() {
        return properties.getPropertyNames();
    }

    @Override
    public Configuration getNamespace(String namespace) {
        return new Configuration(name, GetProperty.super.getNamespace(namespace));
    }

    public Configuration withNewName(String newName) {
        return new Configuration(newName, properties);
    }
}
