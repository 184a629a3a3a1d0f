package com.bralatix.sectiontable.sdl.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sectiontable.SectionTableColumn;
import com.bralatix.sectiontable.SectionTableConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**A loop tag that iterates over the labels of the current section table column for the current entry.
 * For each iteration an "alias" variable is set to the label's alias and the label becomes the current
 * label in scope.
 * 
 * Requires both a section table and a section table column in scope.
 */
@Deprecated
public class SectionTableColumnLabels extends LoopTag {
    
    /**
     * Both a column and an enclosing section table must be in scope; otherwise nothing is written,
     * not even the none branch.
     */
    public void eval(Scope scope, PrintWriter out) throws IOException {
        
        SectionTableColumn column = SectionTableColumns.getCurrentSectionTableColumn(scope);
        if (column == null) {
            Debug.logWarning(Debug.sdl, null, "SectionTableColumnLabels: No SectionTableColumn is in scope.", scope);
            return;
        }
        SectionTableConfig tableConfig = SectionTableTag.getCurrentSectionTable(scope);
        if (tableConfig == null) {
            Debug.logWarning(Debug.sdl, null, "SectionTableColumnLabels: No SectionTableColumn is in scope.", scope);
            return;
        }
        
        Entry entry = scope.getCurrentEntry();
        Iterator<SectionTableColumn.ColumnLabel> iter = column.getColumnLabels(entry);
        Scope s = scope.create(this);
        int loopcounter =0;
        if (iter != null) {
            // Skipping happens before counting, so loopcounter and max count only the labels after
            // the skipped ones.
            this.applySkipAttribute(scope, iter);
            
            int max = this.getMaxAttribute(scope);
            while (iter.hasNext()) {
                SectionTableColumn.ColumnLabel cur = iter.next();
                s.setVariable("alias", cur.alias);
                s.setCurrentLabel(cur.label);
                if (!this.shouldContinueLoop(loopcounter++, iter, s, max)) {
                    break;
                }
                this.evalChildren(s, out);
            }
        }
        // This also runs when iter is null, with loopcounter still 0, so the none branch covers a
        // column without labels.
        this.evalNones(loopcounter, s, out);
    }
}
