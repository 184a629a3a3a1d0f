// Stand-in for the host server's SDK: a search: plain terms (full text), "label:" terms and "name:value" property filters.
package com.bralatix.sdk;

import java.util.ArrayList;
import java.util.List;

public final class SearchExpression {

    private final List<String> terms = new ArrayList<>();
    private final List<String> labelTerms = new ArrayList<>();
    private final List<String[]> filters = new ArrayList<>();

    public SearchExpression(String spec) {
        for (String word : spec.trim().split("\\s+")) {
            int colon = word.indexOf(':');
            if (word.isEmpty()) {
                continue;
            } else if (word.toLowerCase().startsWith("label:")) {
                labelTerms.add(word.substring(colon + 1));
            } else if (colon > 0) {
                filters.add(new String[] {word.substring(0, colon).toLowerCase(), word.substring(colon + 1)});
            } else {
                terms.add(word.toLowerCase());
            }
        }
    }

    public boolean isFulltext() {
        return !terms.isEmpty();
    }

    public List<String[]> getFilters() {
        return filters;
    }

    public List<String> getLabelTerms() {
        return labelTerms;
    }

    /** True when the entry's title or a property holds every term, it has every label and its properties match every filter. */
    public boolean matches(Entry entry) {
        String text = String.join(" ", entry.getProperties().getLocals().values().stream().map(String::valueOf).toList()).toLowerCase();
        for (String term : terms) {
            if (!text.contains(term)) {
                return false;
            }
        }
        for (String label : labelTerms) {
            if (!entry.getLabels().contains(new LabelName(label))) {
                return false;
            }
        }
        for (String[] filter : filters) {
            if (!filter[1].equalsIgnoreCase(entry.getProperties().getProperty(filter[0]))) {
                return false;
            }
        }
        return true;
    }
}
