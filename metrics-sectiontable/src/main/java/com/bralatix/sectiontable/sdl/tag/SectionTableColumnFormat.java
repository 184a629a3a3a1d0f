package com.bralatix.sectiontable.sdl.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sectiontable.SectionTableColumn;

import java.io.PrintWriter;

/**Writes the formatted value of the current SectionTableColumn in scope for the current entry.
 * 
 * For example,
 * 
 * <sectiontable.column.format />
 */
public class SectionTableColumnFormat extends Tag {

	/**Writes the formatted value of the current column for the current entry, using the tag's attributes
	 * as formatting options.  Logs a warning if either the column or the entry is missing.
	 */
    public final void eval(Scope scope, PrintWriter out) {
        // A missing column or entry logs a warning and writes nothing.
        SectionTableColumn col = SectionTableColumns.getCurrentSectionTableColumn(scope);
        if (col == null) {
            logMissingObjectWarning(scope, SectionTableColumn.class);
            return;
        }
        
        Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return;
        }
        
        // The tag's own attributes serve as the formatting options, and a null value writes
        // nothing.
        String value = col.getFormattedValue(entry, this.getAttributesAsGetProperty(this, scope));
        if (value != null) {
            out.print(value);
        } 
    }
}
