// Stand-in for the host server's SDK: an iterator of entries.
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Entry;

import java.util.Iterator;

public interface EntryIterator extends Iterator<Entry> {

    /** The sort order the entries come in. */
    int getSortOrder();

    EntryIterator copy();
}
