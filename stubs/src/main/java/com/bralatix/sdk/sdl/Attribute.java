// Stand-in for the host server's SDK: one attribute of a template element.
package com.bralatix.sdk.sdl;

public final class Attribute {

    private final String name;
    private final String value;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
