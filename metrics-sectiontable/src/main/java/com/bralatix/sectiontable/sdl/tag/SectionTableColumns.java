package com.bralatix.sectiontable.sdl.tag;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.PropertyProvider;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sectiontable.SectionTableColumn;
import com.bralatix.sectiontable.SectionTableConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**A loop tag used inside a section table tag to loop over all the columns defined for that table.
 *
 */
public final class SectionTableColumns extends LoopTag {

	
	/**A variable that holds the current SectionTableColumn in scope.
	 */
	private static final String VAR_SECTION_TABLE_COLUMN = "sectiontable.column";
	
	/**A variable that holds the String identifier of the current SectionTableColumn.
	 */
	private static final String VAR_COLUMN_ID = "sectiontable.column.id";
	
	/**A variable that holds the title of the current SectionTableColumn.
	 */
	private static final String VAR_COLUMN_TITLE= "sectiontable.column.title";
	
	/**A variable that holds whether the current SectionTableColumn shows label icons.
	 */	
	private static final String VAR_COLUMN_SHOW_LABEL_ICONS= "sectiontable.column.showicons";
	
	/**A variable that holds whether the current SectionTableColumn should not wrap.
	 */	
	private static final String VAR_COLUMN_NOWRAP= "sectiontable.column.nowrap";
	
	/**A variable that holds the index of the current SectionTableColumn, counting the title column if shown.
	 */	
	private static final String VAR_COLUMN_INDEX= "sectiontable.column.index";
	
	/**
	 * The column is stored under a fixed name, so an inner scope's column hides the outer one for
	 * lookups made there.
	 */
	public static final void setCurrentSectionTableColumn(Scope scope, SectionTableColumn column) {
		scope.setVariable(SectionTableColumns.VAR_SECTION_TABLE_COLUMN, column);
	}
	
	public static final SectionTableColumn getCurrentSectionTableColumn(Scope scope) {
		return (SectionTableColumn) scope.getVariable(SectionTableColumns.VAR_SECTION_TABLE_COLUMN, SectionTableColumn.class);
	}
	
	
	/**Loops over each SectionTableColumn defined for the current SectionTableConfig in scope.
	 * Those SectionTableColumns will be set in the scope as the current SectionTableColumn, and their properties
	 * as the current property provider.
	 */
    public final void eval(Scope scope, PrintWriter out) throws IOException {
    	SectionTableConfig config = SectionTableTag.getCurrentSectionTable(scope);
    	if (config == null) {
    		Debug.sdl.println("sectiontable.columns tag used with no sectiontable tag?");
    		return;
    	}
    	// getColumns may build a new list on each call; only this iterator is walked below.
    	Iterator<? extends SectionTableColumn> iter = config.getColumns().iterator();
        Scope s = scope.create(this);
        int loopcounter = 0;
        
        // A shown title column takes index 0, so data columns start at 1; for example, three
        // columns plus a title get indexes 1, 2 and 3.
        int columnIndex = config.getShowTitle() ? 1 : 0;
        
        if (iter != null) {
        	this.applySkipAttribute(scope, iter);
            int max = this.getMaxAttribute(scope);
            
            while (iter.hasNext()) {
            	// The scope is updated before shouldContinueLoop, and columnIndex also advances
            	// for the column on which the loop stops.
            	this.modifyScope(s, iter.next(),columnIndex++ );
                if (!this.shouldContinueLoop(loopcounter++, iter, s, max)) {
                    break;
                }
                this.evalChildren(s, out);
            }
        }
        // The none branch runs with the final count, including when no columns are defined.
        this.evalNones(loopcounter, s, out);
    }
    
    /**Modifies the scope to indicate what SectionTableColumn is currently in scope and the data that is relevant for
     * that column.
     * @param scope The scope to be modified.
     * @param column The column that is now the current column in scope.
     * @param columnIndex The index of the column.
     */
    private final void modifyScope(Scope scope, SectionTableColumn column, int columnIndex) {
        SectionTableColumns.setCurrentSectionTableColumn(scope, column);
        // The column's properties become the current property provider in the child scope, so
        // nested property lookups see the column instead of the table.
        PropertyProvider.setCurrentGetProperty(scope, column.getProperties());
        SimpleProperties.saveString(scope, SectionTableColumns.VAR_COLUMN_ID, column.getId());
        SimpleProperties.saveString(scope, SectionTableColumns.VAR_COLUMN_TITLE, column.getTitle());
        SimpleProperties.saveBoolean(scope, SectionTableColumns.VAR_COLUMN_SHOW_LABEL_ICONS, column.showLabelIcons());
        SimpleProperties.saveBoolean(scope, SectionTableColumns.VAR_COLUMN_NOWRAP, column.noWrap());
        SimpleProperties.saveInt    (scope, SectionTableColumns.VAR_COLUMN_INDEX,  columnIndex);
    }
}
