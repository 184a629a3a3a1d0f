// Stand-in for the host server's SDK: a label's name, its parts separated by "/".
package com.bralatix.sdk;

public final class LabelName {

    private final String name;

    public LabelName(String name) {
        this.name = name.trim();
    }

    /** The parent label, or null for a top-level label. */
    public LabelName getParent() {
        int slash = name.lastIndexOf('/');
        return slash < 0 ? null : new LabelName(name.substring(0, slash));
    }

    /** The last part of the name. */
    public String getLastPart() {
        return name.substring(name.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LabelName && ((LabelName) o).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
