// Stand-in for the host server's SDK: loops over entries in groups, with a total max and a max per group.
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.view.EntryGrouperProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GroupedEntryIterator {

    public static final class Options {
        public int max = Integer.MAX_VALUE;
        public int perGroupMax = Integer.MAX_VALUE;
    }

    /** The variable holding the current entry's group name. */
    public static final String VAR_GROUP = "group";

    private final LoopTag tag;
    private final EntryIterator entries;
    private final Options options;
    private final EntryGrouperProvider grouper;
    private final Map<String, Integer> groupCounts = new HashMap<>();
    private Entry next;
    private String nextGroup;
    private int loopCounter;

    private GroupedEntryIterator(LoopTag tag, EntryIterator entries, Options options, EntryGrouperProvider grouper) {
        this.tag = tag;
        this.entries = entries;
        this.options = options;
        this.grouper = grouper;
    }

    public static GroupedEntryIterator getInitializedIterator(LoopTag tag, JournalRequest jreq, EntryIterator entries, Options options,
        EntryGrouperProvider grouper) {
        GroupedEntryIterator ret = new GroupedEntryIterator(tag, entries, options, grouper);
        ret.advance(null);
        return ret;
    }

    /** Moves to the next entry whose group is not full and that is not a duplicate to leave out. */
    private void advance(Set<TractionId> omitted) {
        next = null;
        while (entries.hasNext()) {
            Entry candidate = entries.next();
            String group = grouper.getGroup(candidate);
            if (groupCounts.getOrDefault(group, 0) < options.perGroupMax
                && (omitted == null || !omitted.contains(candidate.getTractionId()))) {
                next = candidate;
                nextGroup = group;
                return;
            }
        }
    }

    public boolean hasNext() {
        return next != null;
    }

    /**
     * Whether the next entry is evaluated, as the tag's loop decides with the total max; leaves out first
     * the entries already shown where duplicates are not shown.
     */
    public boolean shouldContinueLoop(Scope scope) {
        Set<TractionId> omitted = Entries.getDuplicatesSet(scope);
        if (next != null && omitted != null && omitted.contains(next.getTractionId())) {
            advance(omitted);
        }
        return next != null && tag.shouldContinueLoop(loopCounter, entries.hasNext(), scope, options.max);
    }

    /** Makes the next entry current and returns its id. */
    public TractionId useNext(Scope scope, List<TractionId> displayed) {
        Entry entry = next;
        groupCounts.merge(nextGroup, 1, Integer::sum);
        scope.setCurrentEntry(entry);
        scope.setVariable(VAR_GROUP, nextGroup);
        displayed.add(entry.getTractionId());
        loopCounter++;
        advance(Entries.getDuplicatesSet(scope));
        return entry.getTractionId();
    }

    public int getLoopCounter() {
        return loopCounter;
    }
}
