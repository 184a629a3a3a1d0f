// Stand-in for the host server's SDK: what a journal's wrapper of an entry iterator applies.
package core.traction.sdk;

public enum StandardIteratorWrapperOption {
    META_FILTER, SEARCH_FILTER, ERASED_FILTER, APPLY_SORT_ORDER, MAXIMUM_RESULTS_CAP, SKIP_TO_NEXT_CHUNK_RESULT, SKIP_TO_START_OFFSET
}
