package com.bralatix.sectiontable.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.VariableLocalGet;
import com.bralatix.sectiontable.SectionTableConfig;
import com.bralatix.sectiontable.SectionTableConfigBuilder;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**This class allows parameterization of a Section Table to allow for programmatic rendering of a section table based
 * on currently in-scope logic.  The configuration is taken from the tag's attributes, optionally merged with the
 * properties of a Scope variable.
 * 
 */
public final class AttributeValueSectionTableTag extends SectionTableTag {
    
    /**Attribute to the AttributeValueSectionTableTag which is the name of a variable corresponding to zero or more
     * arbitrary, non-class specific name/value pairs that are used where the explicit attributes passed into the
     * section table tag don't provide a value.
     */
    private static final String ATTR_NAME_OTHER_PROPERTIES_VARIABLE = "otherPropertiesVariable";
    
    /**A get property object that gets the property value by trying the tag's attribute key/value pairs first and
     * if a match for the lookup is not found the additional variable properties are used as a fallback.
     */
    private static final class AttributeValueAndVariableSectionTableGetProperty implements GetProperty {
        
        /**The current tag name.
         */
        private final String tagName;
        
        /**The regular attributes of the AttributeValueSectionTableTag.
         */
        private final GetProperty attrs;
        
        /**The additional name-value pairs merged to the attributes from a Scope variable.
         */
        private final GetProperty others;
        
        /**Creates a named property that attempts to use the value of the given attribute name, or if null then the
         * corresponding value in the given set of fall back properties.
         * @param tagName The current tag name.
         * @param attrs The regular attributes of the AttributeValueSectionTableTag.
         * @param others The additional name-value pairs merged to the attributes from a Scope variable.
         */
        private AttributeValueAndVariableSectionTableGetProperty(String tagName, GetProperty attrs, GetProperty others) {
            this.tagName = tagName;
            this.attrs = attrs;
            this.others = others;
        }
        
        /**Describes the source of this configuration.
         */
        @Override
        public final String getName() {
            return "section table configuration from " + this.tagName + " tag plus attributes/other variables";
        }
        
        /**Gets the property, preferring the tag's attributes over the other properties.
         */
        @Override
        public final String getProperty(String name) {
            // An attribute wins even when its value is empty; only null falls through to the
            // variable's properties.
            String ret = this.attrs.getProperty(name);
            return ret == null ? this.others.getProperty(name) : ret;
        }

        /**Gets the property names of both sources, merged together, without the other properties variable attribute.
         */
        @Override
        public final String[] getPropertyNames() {
            // LinkedHashSet drops duplicate names and keeps attribute names first, followed by
            // names found only in the variable, each in their original order.
            Set<String> ret = new LinkedHashSet<String>();
            ret.addAll(Arrays.asList(this.attrs.getPropertyNames()));
            ret.addAll(Arrays.asList(this.others.getPropertyNames()));
            // The attribute naming the variable is not configuration, so it is removed from the
            // merged names even if the variable itself defines that name.
            ret.remove(ATTR_NAME_OTHER_PROPERTIES_VARIABLE);
            return ret.toArray(new String[ret.size()]);
        }
        
    }
    
    @Override
    protected final SectionTableConfig getSectionTableConfig(Scope scope) {
        // The renderer configuration comes from the renderer named sectiontable in the current
        // request's renderer set.
        return SectionTableConfigBuilder.build(scope.getContext(), this.getProperties(scope), this.getRendererConfig(scope));
    }
    
    /**Gets configuration information defined by the tag's attributes and optional set of name/value pairs from
     * a Scope variable.
     * @param scope The current scope.
     * @return The available properties.
     */
    private final GetProperty getProperties(Scope scope) {
        GetProperty attrs = this.getAttributesAsGetProperty(this, scope);
        GetProperty others = this.getOtherProperties(scope);
        // Without a usable variable the tag's attributes are passed on unwrapped.
        return others == null ? attrs : new AttributeValueAndVariableSectionTableGetProperty(this.getName(), attrs, others);
    }
    
    /**Gets the optional GetProperty Scope variable named by the otherPropertiesVariable attribute.
     * @param scope The current scope.
     * @return The property variable to be used, or null if none.
     */
    private final GetProperty getOtherProperties(Scope scope) {
        String otherPropertiesVariableName = this.getAttributeValue(ATTR_NAME_OTHER_PROPERTIES_VARIABLE, scope);
        // A blank attribute and a variable not set in scope both mean no fallback, not an error.
        if (StringUtils.isBlank(otherPropertiesVariableName)) {
            return null;
        } else if (scope.getVariable(otherPropertiesVariableName) == null) {
            return null;
        } else {
            return VariableLocalGet.getGetPropertyVariable(scope, otherPropertiesVariableName);
        }
    }
    
    /**Gets the renderer-specific configuration that can be associated with the section table.
     * This configuration normally indicates capability of the renderer that is requesting it
     * so that the section table can render accordingly.
     * @param scope The current scope.
     * @return The configuration.
     */
    private final GetProperty getRendererConfig(Scope scope){
        return scope.getCurrentJournalRequest().getRendererSet().getRenderer("sectiontable").getConfiguration();
    }
}
