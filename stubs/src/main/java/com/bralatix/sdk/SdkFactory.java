// Stand-in for the host server's SDK: projects (known from the host's settings, or created active on first use) and entry ids.
package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class SdkFactory {

    private final GetProperty projectSettings;
    private final Map<Short, Project> projects = new LinkedHashMap<>();

    /** @param projectSettings {@code <id>=<name>} and {@code <id>.<setting>} properties. */
    public SdkFactory(GetProperty projectSettings) {
        this.projectSettings = projectSettings;
        for (String name : projectSettings.getPropertyNames()) {
            if (name.matches("\\d+")) {
                createProject(Short.parseShort(name));
            }
        }
    }

    public Project createProject(short id) {
        String key = String.valueOf(id);
        return projects.computeIfAbsent(id, unused -> new Project(id,
            SimpleProperties.loadString(projectSettings, key, "project" + id), projectSettings.getNamespace(key)));
    }

    public Project createProject(String name) {
        short id = 1;
        for (Project p : projects.values()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
            id = (short) Math.max(id, p.getId() + 1);
        }
        Project ret = new Project(id, name, projectSettings.getNamespace(String.valueOf(id)));
        projects.put(id, ret);
        return ret;
    }

    public TractionId createTractionId(Project project, int record) {
        return new TractionId(project, record);
    }

    public TractionId createTractionId(long fqid) {
        return createTractionId(createProject((short) (fqid >>> 32)), (int) fqid);
    }

    /** Parses {@code <project name>:<record>}; null if the spec has another form. */
    public TractionId parseTractionId(String spec) {
        int colon = spec == null ? -1 : spec.lastIndexOf(':');
        if (colon <= 0) {
            return null;
        }
        try {
            return createTractionId(createProject(spec.substring(0, colon).trim()), Integer.parseInt(spec.substring(colon + 1).trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
