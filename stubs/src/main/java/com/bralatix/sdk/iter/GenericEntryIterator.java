// Stand-in for the host server's SDK: the base of entry iterators.
package com.bralatix.sdk.iter;

public abstract class GenericEntryIterator implements EntryIterator {

    @Override
    public int getSortOrder() {
        return 0;
    }
}
