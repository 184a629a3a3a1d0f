// Stand-in for the host server's SDK: a project of the journal.
package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;

public class Project {

    private final short id;
    private final String name;
    private final GetProperty settings;

    public Project(short id, String name, GetProperty settings) {
        this.id = id;
        this.name = name;
        this.settings = settings;
    }

    public short getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return settings.getBooleanProperty("active", true);
    }

    public GetProperty getSettings(Context context) {
        return settings;
    }

    @Override
    public String toString() {
        return name;
    }
}
