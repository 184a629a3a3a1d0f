package com.bralatix.sectiontable.sdl.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.PropertyProvider;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sectiontable.SectionTableConfig;

/**The base class of the family of Section Table-related tags.
 * Subclasses supply a {@link SectionTableConfig}, which, when valid, is placed in the scope together with
 * related variables for use by nested tags.
 */
public abstract class SectionTableTag extends BooleanScopeTag {

    
    /**The scope variable holding the currently active SectionTableConfig.
     */
    private static final String VAR_SECTION_TABLE = "sectiontable.config";
    
    /**Stores the current active section table in the scope.  Places values in the scope relevant to the
     * current section table, its properties, its number of columns, (if it supports) checkboxes, and
     * the property provider.
     * @param scope The scope whose variables are populated.
     * @param config The configuration used to populate the scope.
     */
    public static final void setCurrentSectionTable(Scope scope, SectionTableConfig config) {
    	// getShowTitle is read once so that colspan and the showtitle variable agree.
    	boolean showTitle = config.getShowTitle();
        scope.setVariable(SectionTableTag.VAR_SECTION_TABLE, config);
        scope.setVariable("sectiontable.checkboxes", config.getProperty("checkboxes"));
        // colspan counts the title column when it is shown; for example, 4 columns with a title
        // column give 5.
        scope.setVariable("sectiontable.colspan", config.getColumns().size() + (((showTitle) ? 1 : 0)));
        // The encoding can be passed to SectionTableConfig.fromJson64 to rebuild the
        // configuration.
        scope.setVariable("sectiontable.encoding",config.toJson64());
        SimpleProperties.saveBoolean(scope,"sectiontable.showtitle", showTitle);
        
        SimpleProperties.saveBoolean(scope,"sectiontable.showexpand", SectionTableTag.getShowExpand(scope, config));
        // The table's properties become the property provider here; SectionTableColumns replaces
        // it per column in its own child scope.
        PropertyProvider.setCurrentGetProperty(scope,config);
        
        // Lets the tags rendering entry links within the section table know whether those links should be filtered.
        SimpleProperties.saveBoolean(scope, "entry.field.shouldfilter", config.linksShouldFilter(scope));
    }
    
    /**Gets the active SectionTableConfig, if any, that is stored in this tag's scope.
     * @param scope The scope in use.
     * @return The active config, or null if none.
     */
    public static final SectionTableConfig getCurrentSectionTable(Scope scope) {
        return (SectionTableConfig) scope.getVariable(SectionTableTag.VAR_SECTION_TABLE, SectionTableConfig.class);
    }
    /**Determines whether expansion tags will be true or false, which is relevant only in some renderers.
     */
    private static final boolean getShowExpand(Scope scope, SectionTableConfig config)
    {
        // UNSUPPORTED and HIDE both hide, SHOW shows, and PROJECT_SETTING falls back to the
        // project default.
        switch (config.getExpansionMode())
        {
        case UNSUPPORTED:
        case HIDE:
            return false;
        case SHOW:
            return true;
		default:
			return SectionTableTag.getProjectDefaultShowExpand(scope);
        }
    }
    
    /**Reads the 'sectiontable_expand' setting of the project of the current entry, or of the current project,
     * or else of the server's default project settings.
     */
	private static final boolean getProjectDefaultShowExpand(Scope scope) {
		// The project of the current entry comes first, then the current project, then the
		// request's only project, and last the server's default project settings.
		Entry currentEntry = scope.getCurrentEntry();
		if (currentEntry != null){
			return getProjectDefaultShowExpand (scope.getContext(), currentEntry.getTractionId().getProject());
		} else {
			Project proj = scope.getCurrentProject();
			if (proj == null){
				proj = scope.getCurrentJournalRequest().getOnlyProject();
			}
			if (proj == null) {
				return getProjectDefaultShowExpand (scope.getContext(), null);
			} else {
				return getProjectDefaultShowExpand (scope.getContext(), proj);
			}
		}
	}
    
    /**Reads the default expansion behavior from the project's settings.
     * @param context The context.
     * @param project Optionally, a project whose settings will be used.  Otherwise, server default will be used.
     */
    private static final boolean getProjectDefaultShowExpand(Context context, Project project) {
    	if (project == null){
    		return getProjectDefaultShowExpand(context.getServer().getDefaultProjectSettings(context));
    	} else {
    		return getProjectDefaultShowExpand(project.getSettings(context));
    	}
    }
    
    private static final boolean getProjectDefaultShowExpand(GetProperty props) {
    	// This defaults to true, so expansion shows unless the settings turn it off.
    	return SimpleProperties.loadBoolean(props, "sectiontable_expand",true);
    }
    
    @Override
	public final boolean isTrue(Scope scope) {
         // A null configuration skips the tag body; a subclass may have set errorMessage before
         // returning null.
         SectionTableConfig config = this.getSectionTableConfig(scope);
        if (config == null) {
            return false;
        }
        Exception error = config.getConfigurationError();
        if (error == null) {
            // Nesting only logs a warning; the inner configuration is still stored in this scope.
            SectionTableConfig existingConfig = SectionTableTag.getCurrentSectionTable(scope);
            if (existingConfig != null) {
                Debug.logWarning("The SectionTableConfig " + existingConfig + " is already in scope." +
                		"Nesting section tables is not advised.");
            }
            SectionTableTag.setCurrentSectionTable(scope, config);
            return true;
        }
        // A configuration error exposes its message as errorMessage and skips the body, and
        // nothing is stored in scope.
        scope.setVariable("errorMessage",error.getMessage());
        return false;
    }
    
    /**Gets a SectionTableConfiguration for the given scope that identifies exactly the content to be rendered in this SectionTable.
     * @param scope The current scope.
     * @return The configuration.
     */
    protected abstract SectionTableConfig getSectionTableConfig(Scope scope);
}
