package com.bralatix.sectiontable;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.FormUtil;

import java.util.List;

/**A class that defines the configuration of a SectionTable.  Something that implements this interface can
 * be fed into a SectionTableRenderer to render a SectionTable based on the given definition in this class.
 */
public abstract class SectionTableConfig implements GetProperty {
    
    /**Renderer property indicating whether the renderer supports section table expansion. */
    private static final String RENDERER_PROP_NAME_SUPPORTS_EXPANSION = "supports_expansion";
    
    /**Renderer property indicating whether the renderer supports filtering of entry links.
     */
    private static final String RENDERER_PROP_NAME_SUPPORTS_FILTERING = "supports_filtering";
    
    /**Modes of expansion for a section table.  Some renderers will not support the section table relates
     * in any way so in this case the type is UNSUPPORTED.  Hide show and project setting modes represent
     * that section table is not to be expanded, that it is to be expanded or that no explicit setting is
     * given, in which case the project's global setting is used.
     */
    public enum ExpansionMode {
        /**
         * Only getExpansionMode produces these values, and UNSUPPORTED wins over any requested
         * mode when the renderer opts out.
         */
        UNSUPPORTED, HIDE, SHOW, PROJECT_SETTING;
    }
    
    /**A property in the SectionTable configuration used to store the requested expansion mode of a SectionTable.
     * By default, or if 0 is given, no expansion mode is set, i.e. the project setting is used.  A value less
     * than 0 hides the expansion, anything > 0 shows it.
     */
    private static final String PROP_NAME_REQUESTED_EXPANSION_MODE_CODE = "sectiontable_expand";

    /**Builds a configuration from base64-encoded JSON properties.
     * 
     * @param context The context.
     * @param json64 The base64-encoded JSON properties.
     * @param rendererConfig The renderer specific configuration.
     * @return The configuration.
     */
    public static SectionTableConfig fromJson64(Context context, String json64, GetProperty rendererConfig) {
        // This is the inverse of toJson64: the base64 is decoded first, then the JSON is turned
        // into properties, so a string from toJson64 can be passed straight back in here.
        String json = FormUtil.base64decodeToString(json64);
        GetProperty properties = NativeTypeConversion.json2properties(json);
        return SectionTableConfigBuilder.build(context, properties, rendererConfig);
    }
    
    /**The context that this Section Table is associated with.
     */
    protected final Context context;
    
    /**Any properties associated with this section table configuration.
     */
    protected final GetProperty properties;
    
    /**The renderer specific configuration.
     */
    protected final GetProperty rendererConfig;
    
    /**Any exception that occurred which prevented a valid configuration from being instantiated.
     */
    protected final Exception configError;
    
    /**Constructs a new configuration.
     */
    public SectionTableConfig(Context context, GetProperty properties, GetProperty rendererConfig, Exception configError) {
        this.context = context;
        this.properties = properties;
        this.rendererConfig = rendererConfig;
        this.configError = configError;
    }
    
    /**Gets the property associated with the name.
     * @return The property.
     */
    @Override
    public final String getProperty(String name) {
        return this.properties.getProperty(name);
    }

    /**Returns all explicitly defined property names.
     * @return The names.
     */
    @Override
    public final String[] getPropertyNames() {
        return this.properties.getPropertyNames();
    }
    
    /**Determines whether a configuration error has occurred while trying to build the object.
     * @return True if a configuration error was detected.
     */
    public final boolean hasConfigurationError() {
        // True whenever an exception was given at construction. The field is final, so the answer
        // never changes for an instance.
        return this.configError == null ? false : true;
    }
    
    /**Gets any configuration error that occurred while trying to build the object.
     * @return The configuration error.
     * @see #hasConfigurationError()
     */
    public final Exception getConfigurationError() {
        return this.configError;
    }
    
    /**Determines whether the given LabelName is handled by this section table, as defined by its columns.
     * @param labelName The name.
     * @return True if the section table contains a column that is intricately tied to the given label name.
     */
    public abstract boolean belongsToColumnLabelNameBucket(LabelName labelName);
    
    /**Returns the list of column definitions.  An implementation may or may not cache the columns.
     * @return The columns.
     */
    public abstract List<? extends SectionTableColumn> getColumns();
    
    /**Returns whether a separate title column should be shown, which is the case when none of the
     * columns is a title column.
     * @return True if there is no title column.
     * @see SectionTableColumn#isTitleColumn()
     */
    public boolean getShowTitle() {
        // This calls getColumns, which an implementation that does not cache may rebuild on every
        // call. With no columns at all anyMatch is false, so a separate title column is shown.
        return !this.getColumns().stream().anyMatch(SectionTableColumn::isTitleColumn);
    }
    
    /**Returns whether or not this SectionTable should support expansion.
     * @return The expansion mode.  SectionTableConfig.ExpansionMode.UNSUPPORTED if the renderer
     * does not support expansion.
     */
    public ExpansionMode getExpansionMode() {
        // Renderers opt out of expansion: a missing property counts as supported, and only an
        // explicit false yields UNSUPPORTED, before the requested mode is even read.
        if (!SimpleProperties.loadBoolean(this.rendererConfig, RENDERER_PROP_NAME_SUPPORTS_EXPANSION, true)) {
            return ExpansionMode.UNSUPPORTED;
        }
        // A missing value defaults to 0, so a table with no setting follows the project; for
        // example 2 gives SHOW and -1 gives HIDE.
        int showMode = SimpleProperties.loadInt(this.properties, PROP_NAME_REQUESTED_EXPANSION_MODE_CODE, 0);
        // Positive means show, zero means use the project's global setting, and anything less than zero is hide.
        return (showMode > 0) ? ExpansionMode.SHOW : showMode == 0 ? ExpansionMode.PROJECT_SETTING : ExpansionMode.HIDE;
    }
    
    /**Standard property name to hold a boolean value as to whether or not the section table's configuration
     * indicates that entry links should be filtered.
     * @see #linksShouldFilter(Scope)
     */
    private static final String PROP_NAME_LINKS_FILTER = "links_filter";
    
    /**Whether or not entry links rendered as part of the section table should be filtered.  This method is
     * guaranteed to return false if the current renderer does not support filtering.
     * @param scope The scope holding the rendering context.
     * @return True if the related entry links should be filtered.
     */
    public boolean linksShouldFilter(Scope scope){
        // The links_filter property defaults to true, so links are filtered unless the table turns
        // it off, and never when the renderer lacks support.
        return this.isLinkFilteringSupported(scope) ?  this.getBooleanProperty(PROP_NAME_LINKS_FILTER, true) : false;
    }
    
    /**Returns whether or not the current renderer supports filtering.  This property is opt-out for token
     * renderers, so if an explicit false is not set true is implied.  Without a token renderer, filtering
     * is supported unless the renderer set is for email.
     * @return True if this renderer supports filtering.
     */
    public boolean isLinkFilteringSupported(Scope scope) {
        // Whenever a token renderer is current, its own configuration decides; the email check
        // below applies only without one.
        TokenRenderer r = SDLTokenRenderer.getCurrentTokenRenderer(scope);
        if (r != null) {
            return r.getConfiguration().getBooleanProperty(RENDERER_PROP_NAME_SUPPORTS_FILTERING, true);
        }
        return scope.getCurrentJournalRequest().getRendererSet().isForEmail() ? false : true;
    }
    
    /**Gets all internal properties associated with this configuration in a JSON64 string that can be fed
     * directly into the SectionTableConfigBuilder to generate a configuration object.
     * @return The base64-encoded JSON.
     */
    public String toJson64(){
        // Only the properties returned by getLocals are encoded, not everything getProperty could
        // resolve.
        String json = NativeTypeConversion.properties2json(this.properties.getLocals());
        return FormUtil.base64encodeFromString(json);
    }
}
