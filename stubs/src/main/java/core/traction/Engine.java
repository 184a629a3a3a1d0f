// Stand-in for the host server's SDK: the server's engine, holding its journal.
package core.traction;

import core.traction.sdk.AbstractJournalImpl;

public final class Engine {

    public static AbstractJournalImpl<?> journal;

    private Engine() {
    }

    public static boolean hasJournal() {
        return journal != null;
    }
}
