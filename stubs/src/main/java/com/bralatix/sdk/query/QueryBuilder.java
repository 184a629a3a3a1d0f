// Stand-in for the host server's SDK: applies tag modifications, chunking and limits to journal requests.
package com.bralatix.sdk.query;

import com.bralatix.sdk.EnableFeatureMode;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

public final class QueryBuilder {

    private QueryBuilder() {
    }

    public static boolean useChunking(Scope scope, EnableFeatureMode mode) {
        return mode == EnableFeatureMode.YES;
    }

    public static void applyStickyJournalRequestModifications(StickyJournalRequestModifications modifications, JournalRequest jreq,
        Scope scope) {
        modifications.applyTo(jreq);
    }

    /** The chunk starts at the page URL's "offset" and holds the request's max results, or runs to the end. */
    public static void modifyJournalRequestForChunking(Scope scope, JournalRequest jreq) {
        int offset = SimpleProperties.loadInt(scope.getContext().getUrl(), "offset", 0);
        jreq.setResultsOffset(offset);
        jreq.setMaxResults(jreq.getMaxResults() > 0 ? offset + jreq.getMaxResults() : Integer.MAX_VALUE);
    }

    /** No offset; max results is max when given, and at least min. */
    public static void modifyJournalRequestForNoChunking(JournalRequest jreq, int min, int max) {
        jreq.setResultsOffset(0);
        if (max > 0) {
            jreq.setMaxResults(max);
        }
        if (min > 0 && jreq.getMaxResults() > 0 && jreq.getMaxResults() < min) {
            jreq.setMaxResults(min);
        }
    }
}
