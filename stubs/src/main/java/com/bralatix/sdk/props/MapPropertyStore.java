// Stand-in for the host server's SDK: properties backed by a live map.
package com.bralatix.sdk.props;

import java.util.Map;

public class MapPropertyStore implements GetProperty {

    private final String name;
    private final Map<String, String> map;

    public MapPropertyStore(String name, Map<String, String> map) {
        this.name = name;
        this.map = map;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProperty(String key) {
        return map.get(key);
    }

    @Override
    public String[] getPropertyNames() {
        return map.keySet().toArray(new String[0]);
    }
}
