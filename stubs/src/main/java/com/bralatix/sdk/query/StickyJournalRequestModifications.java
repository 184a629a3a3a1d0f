// Stand-in for the host server's SDK: changes that a tag's attributes make to the journal request of its children.
package com.bralatix.sdk.query;

import com.bralatix.sdk.JournalRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class StickyJournalRequestModifications {

    /** A change to the request's search. */
    public interface SearchModification extends Consumer<JournalRequest> {
    }

    private final List<Consumer<JournalRequest>> modifications = new ArrayList<>();

    public void add(Consumer<JournalRequest> modification) {
        modifications.add(modification);
    }

    public void applyTo(JournalRequest jreq) {
        modifications.forEach(m -> m.accept(jreq));
    }
}
