// Stand-in for the host server's SDK: an entry, built from a query row: its columns (lower-case names) are its properties.
package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Entry {

    private final TractionId id;
    private final CJournalRequest jreq;
    private final GetProperty properties;

    public Entry(TractionId id, CJournalRequest jreq, Map<String, String> row) {
        this.id = id;
        this.jreq = jreq;
        Map<String, String> props = new LinkedHashMap<>();
        row.forEach((column, value) -> props.put(column.toLowerCase(), value));
        this.properties = new MapPropertyStore(String.valueOf(id), props);
    }

    public TractionId getTractionId() {
        return id;
    }

    public CJournalRequest getJournalRequest() {
        return jreq;
    }

    public GetProperty getProperties() {
        return properties;
    }

    public String getTitle() {
        return properties.getProperty("title");
    }

    public String getAuthor() {
        return properties.getProperty("author");
    }

    public String getType() {
        return properties.getProperty("type");
    }

    /** From the "created" column (a SQL timestamp or date), or null. */
    public UTCDisplayDate getCreated() {
        String created = properties.getProperty("created");
        if (created == null) {
            return null;
        }
        String spec = created.trim().length() == 10 ? created.trim() + " 00:00:00" : created.trim();
        return new UTCDisplayDate(Timestamp.valueOf(spec).toInstant());
    }

    /** From the "labels" column: comma-separated label names. */
    public List<LabelName> getLabels() {
        List<LabelName> ret = new ArrayList<>();
        String labels = properties.getProperty("labels");
        if (labels != null) {
            for (String name : labels.split(",")) {
                if (!name.isBlank()) {
                    ret.add(new LabelName(name));
                }
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        return "entry " + id;
    }
}
