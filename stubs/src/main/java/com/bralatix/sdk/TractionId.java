// Stand-in for the host server's SDK: an entry's id, a project and a record number.
package com.bralatix.sdk;

public final class TractionId {

    private final Project project;
    private final int record;

    public TractionId(Project project, int record) {
        this.project = project;
        this.record = record;
    }

    public Project getProject() {
        return project;
    }

    public boolean isValid() {
        return project != null && record > 0;
    }

    /** The fully qualified id: project id * 2^32 + record. */
    public long getFqid() {
        return ((long) project.getId() << 32) + record;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TractionId && ((TractionId) o).project == project && ((TractionId) o).record == record;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(project == null ? record : getFqid());
    }

    @Override
    public String toString() {
        return project + ":" + record;
    }
}
