package com.bralatix.sectiontable;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.props.GetProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**Builds section table configurations from properties: "columns" lists the column ids, comma-separated, and the
 * properties "X.*" define column X (see {@link SectionTableColumn}).
 */
public final class SectionTableConfigBuilder {
    
    /**A configuration whose columns were read when it was built.
     */
    private static final class BuiltSectionTableConfig extends SectionTableConfig {
        
        /**
         * Empty when the configuration has an error.
         */
        private final List<SectionTableColumn> columns;
        
        private BuiltSectionTableConfig(Context context, GetProperty properties, GetProperty rendererConfig,
                List<SectionTableColumn> columns, Exception configError) {
            super(context, properties, rendererConfig, configError);
            this.columns = columns;
        }
        
        @Override
        public boolean belongsToColumnLabelNameBucket(LabelName labelName) {
            // A label belongs to the table when any of its columns shows it.
            return this.columns.stream().anyMatch(column -> column.belongsToColumnLabelNameBucket(labelName));
        }
        
        @Override
        public List<SectionTableColumn> getColumns() {
            return this.columns;
        }
    }
    
    private SectionTableConfigBuilder() {
    }
    
    /**Builds a configuration.  A "columns" property that is missing or names no column, or a column of unknown type,
     * is held as its configuration error.
     * @param context The context.
     * @param properties The section table's properties.
     * @param rendererConfig The renderer specific configuration.
     * @return The configuration.
     */
    public static SectionTableConfig build(Context context, GetProperty properties, GetProperty rendererConfig) {
        List<SectionTableColumn> columns = new ArrayList<SectionTableColumn>();
        try {
            // A missing "columns" becomes "", which splits into one blank id. Blank ids are
            // skipped, so " , " or a trailing comma adds no column.
            for (String id : StringUtils.defaultString(properties.getProperty("columns")).split(",")) {
                if (!id.isBlank()) {
                    // The trimmed id is used both as the column id and as its property namespace,
                    // so " t" reads "t.*".
                    columns.add(new SectionTableColumn(id.trim(), properties.getNamespace(id.trim())));
                }
            }
            if (columns.isEmpty()) {
                // Thrown so that the catch below holds it as the configuration error, the same way
                // as an unknown type.
                throw new ConfigurationException("No section table columns were given.");
            }
        } catch (ConfigurationException e) {
            // On any error no columns are kept, including those built before the failing one.
            return new BuiltSectionTableConfig(context, properties, rendererConfig, Collections.emptyList(), e);
        }
        return new BuiltSectionTableConfig(context, properties, rendererConfig, columns, null);
    }
}
