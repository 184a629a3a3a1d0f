// Stand-in for the host server's SDK: read access to a journal request (what a page asks of the journal).
package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.token.TokenRenderer;

public interface CJournalRequest {

    /** The renderers of the page, configured by properties ({@code <renderer>.<property>}, "email"). */
    final class RendererSet {
        private final GetProperty configuration;

        public RendererSet(GetProperty configuration) {
            this.configuration = configuration;
        }

        public GetProperty getConfiguration() {
            return configuration;
        }

        public TokenRenderer getRenderer(String name) {
            return new TokenRenderer(configuration.getNamespace(name));
        }

        public boolean isForEmail() {
            return configuration.getBooleanProperty("email", false);
        }
    }

    Context getContext();

    boolean includesAllProjects();

    Project getOnlyProject();

    int getSortOrder();

    int getMaxResults();

    int getResultsOffset();

    int getSuggestedMaxCandidateResults();

    DateRange getFocusRange();

    boolean hasAuthorFilter();

    boolean hasIndexEntryTypeFilter();

    boolean getSearchActive();

    SearchExpression getSearch();

    RendererSet getRendererSet();

    JournalRequest copy();
}
