package com.bralatix.sectiontable.sdl.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sectiontable.SectionTableConfig;
import com.bralatix.sectiontable.SectionTableConfigBuilder;

import java.util.HashMap;
import java.util.Map;

/** A section table tag whose configuration is read from the properties of the current entry.
 * 
 * Either a namespace can be supplied, whose entry properties form the configuration, or a name can be supplied,
 * in which case the corresponding entry property holds the configuration as a serialized map.
 * If both are supplied, the namespace is used.
 */
public final class EntryPropertySectionTableTag extends SectionTableTag {
    
    /**The namespace of the entry properties that form the configuration.
     * Takes precedence over {@link #ATTR_NAME ATTR_NAME}.
     */
    private static final String ATTR_NAMESPACE = "namespace";
    
    /**The name of the entry property that holds the configuration.
     * Used only if {@link #ATTR_NAMESPACE ATTR_NAMESPACE} is not given.
     */
    private static final String ATTR_NAME = "name";


    /**Gets a SectionTableConfiguration for the given scope that identifies exactly the content to be rendered in this SectionTable.
     * @param scope The current scope.
     * @return The configuration, or null with an error message variable set.
     */
    @Override
    protected final SectionTableConfig getSectionTableConfig(Scope scope) {
    	// Both sources read the current entry's properties, so without an entry nothing is built
    	// and the message is left in scope for the template.
    	Entry entry = scope.getCurrentEntry();
    	if (entry == null) {
            scope.setVariable("errorMessage", "No entry found to provide the source for section table data.");
            return null;
    	}
        String namespace = this.getAttributeValue(ATTR_NAMESPACE, scope, null);
        // The namespace is checked first, so when both attributes are given the name attribute is
        // ignored.
        if (namespace != null) {
            return  SectionTableConfigBuilder.build(scope.getContext(),
            		entry.getProperties().getNamespace(namespace),
                    entry.getJournalRequest().getRendererSet().getConfiguration());
        } 
        String name = this.getAttributeValue(ATTR_NAME, scope, null);
        if (name != null) {
        	String value = SimpleProperties.loadString(entry.getProperties(), name, null);
            // A missing property is reported with its name and the entry's id instead of building
            // an empty configuration.
            if (value == null) {
                scope.setVariable("errorMessage", "No entry property '" + name + "' was found in the entry '" + entry.getTractionId() + "' to provide the source for section table data.");
                return null;
            }
        	// The property value holds a serialized map; string2map parses it into this map, which
        	// is the one given to the store.
        	Map<String, String> map = new HashMap<String, String>();
        	MapPropertyStore store = new MapPropertyStore("", map);
        	NativeTypeConversion.string2map(value, map);
            return  SectionTableConfigBuilder.build(scope.getContext(),
            		store,
                    scope.getCurrentJournalRequest().getRendererSet().getConfiguration());
        }
        // With neither attribute given, this reports the problem and builds nothing instead of
        // guessing a source.
        scope.setVariable("errorMessage", "No '" + EntryPropertySectionTableTag.ATTR_NAMESPACE + "' or '" + EntryPropertySectionTableTag.ATTR_NAME + "' attributes were specified to indicate what entry property or properties to use to retrieve the data for the section table.");
        return null;
    }
}
