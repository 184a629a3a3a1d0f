package com.bralatix.sectiontable;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**A column of a section table, defined by its own properties: "title", "type" ("title", "property" or "labels"),
 * "property" or "labels" (the entry property or the parent label the column shows, by default the column id),
 * "nowrap" and "showicons".
 */
public final class SectionTableColumn {
    
    /**A label shown in a labels column, with its alias, the last part of its name.
     */
    public static final class ColumnLabel {
        /**
         * The last part of the label name, for example "java" for topic/java.
         */
        public final String alias;
        public final LabelName label;
        
        private ColumnLabel(LabelName label) {
            this.alias = label.getLastPart();
            this.label = label;
        }
    }
    
    /**What a column shows of an entry.
     */
    private enum Type {
        TITLE, PROPERTY, LABELS;
    }
    
    private final String id;
    private final GetProperty properties;
    private final Type type;
    
    /**Defines a column.
     * @param id The column's identifier.
     * @param properties The column's own properties.
     * @throws ConfigurationException If the column's type is unknown.
     */
    public SectionTableColumn(String id, GetProperty properties) {
        this.id = id;
        this.properties = properties;
        // The type defaults to "property", and surrounding blanks and case are ignored, so "Title"
        // and "LABELS" are accepted.
        String typeName = SimpleProperties.loadString(properties, "type", "property");
        try {
            // Locale.ROOT keeps case folding independent of the default locale, where "title"
            // could otherwise fail to map to TITLE.
            this.type = Type.valueOf(typeName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException("Unknown type '" + typeName + "' of section table column '" + id + "'.", e);
        }
    }
    
    public String getId() {
        return this.id;
    }
    
    /**
     * Defaults to the column id.
     */
    public String getTitle() {
        return SimpleProperties.loadString(this.properties, "title", this.id);
    }
    
    public boolean isTitleColumn() {
        return this.type == Type.TITLE;
    }
    
    public boolean showLabelIcons() {
        return SimpleProperties.loadBoolean(this.properties, "showicons", false);
    }
    
    public boolean noWrap() {
        return SimpleProperties.loadBoolean(this.properties, "nowrap", false);
    }
    
    public GetProperty getProperties() {
        return this.properties;
    }
    
    /**Gets the value of this column for the entry: its title, its property, or its labels' aliases joined by the
     * "separator" option (default ", ").
     * @param entry The entry.
     * @param options The formatting options.
     * @return The value, or null if the entry has none.
     */
    public String getFormattedValue(Entry entry, GetProperty options) {
        switch (this.type) {
        case TITLE:
            return entry.getTitle();
        case PROPERTY:
            // The property name defaults to the column id, and the result is null when the entry
            // lacks that property.
            return entry.getProperties().getProperty(SimpleProperties.loadString(this.properties, "property", this.id));
        default:
            // Only the labels type reaches here. An entry with no matching labels gives an empty
            // string, not null.
            return this.getLabels(entry).stream().map(LabelName::getLastPart)
                    .collect(Collectors.joining(SimpleProperties.loadString(options, "separator", ", ")));
        }
    }
    
    /**Gets the entry's labels shown in this column.
     * @param entry The entry.
     * @return The labels, or null if this is not a labels column.
     */
    public Iterator<ColumnLabel> getColumnLabels(Entry entry) {
        // Non-labels columns give null rather than an empty iterator.
        if (this.type != Type.LABELS) {
            return null;
        }
        return this.getLabels(entry).stream().map(ColumnLabel::new).iterator();
    }
    
    /**Determines whether the label is under the parent label of this labels column.
     * @param labelName The label.
     * @return True if this column shows the label.
     */
    public boolean belongsToColumnLabelNameBucket(LabelName labelName) {
        // The type is checked first, so other columns never read "labels". Only direct children
        // count: with parent topic, topic/java matches but topic itself and topic/java/old do not.
        return this.type == Type.LABELS && this.getParentLabel().equals(labelName.getParent());
    }
    
    private LabelName getParentLabel() {
        // Rebuilt on every call, and "labels" defaults to the column id.
        return new LabelName(SimpleProperties.loadString(this.properties, "labels", this.id));
    }
    
    private List<LabelName> getLabels(Entry entry) {
        List<LabelName> ret = new ArrayList<LabelName>();
        // Keeps the entry's label order.
        for (LabelName label : entry.getLabels()) {
            if (this.belongsToColumnLabelNameBucket(label)) {
                ret.add(label);
            }
        }
        return ret;
    }
}
