// Stand-in for the host server's SDK: the evaluation scope: variables, current objects and loop state, with a parent chain.
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Scope {

    /** The state of the loop evaluated in a scope. */
    public static final class LoopState {
        private boolean maxed;
        private boolean last;

        public boolean isMaxed() {
            return maxed;
        }

        public void setMaxed(boolean maxed) {
            this.maxed = maxed;
        }

        public boolean isLast() {
            return last;
        }

        public void setLast(boolean last) {
            this.last = last;
        }
    }

    /** The variable holding the current row of a database query. */
    public static final String VAR_CURRENT_QUERY_RESULT = "_db.currentQueryResult";

    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{([^}]*)\\}");

    private final Scope parent;
    private final Context context;
    private final Map<String, Object> variables = new HashMap<>();
    private final Map<Class<?>, Object> currents = new HashMap<>();
    private LoopState loopState;

    public Scope(Context context) {
        this(null, context);
    }

    private Scope(Scope parent, Context context) {
        this.parent = parent;
        this.context = context;
    }

    public Scope create(Tag tag) {
        return new Scope(this, context);
    }

    public Context getContext() {
        return context;
    }

    private Scope getRoot() {
        return parent == null ? this : parent.getRoot();
    }

    public Object getVariable(String name) {
        for (Scope s = this; s != null; s = s.parent) {
            if (s.variables.containsKey(name)) {
                return s.variables.get(name);
            }
        }
        return null;
    }

    public Object getVariable(String name, Class<?> type) {
        Object ret = getVariable(name);
        return type.isInstance(ret) ? ret : null;
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public Object getGlobalVariable(String name) {
        return getRoot().variables.get(name);
    }

    public void setGlobalVariable(String name, Object value) {
        getRoot().variables.put(name, value);
    }

    /** The visible variables named {@code namespace.*}, without that prefix; nearer scopes win. */
    public GetProperty getNamespace(String namespace) {
        String prefix = namespace + ".";
        Map<String, String> ret = new LinkedHashMap<>();
        for (Scope s = this; s != null; s = s.parent) {
            for (Map.Entry<String, Object> e : s.variables.entrySet()) {
                if (e.getKey().startsWith(prefix) && e.getValue() != null) {
                    ret.putIfAbsent(e.getKey().substring(prefix.length()), String.valueOf(e.getValue()));
                }
            }
        }
        return new MapPropertyStore(namespace, ret);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCurrent(Class<T> type) {
        for (Scope s = this; s != null; s = s.parent) {
            if (s.currents.containsKey(type)) {
                return (T) s.currents.get(type);
            }
        }
        return null;
    }

    public <T> void setCurrent(Class<T> type, T value) {
        currents.put(type, value);
    }

    public <T> T getOrCreateCurrent(Class<T> type, Supplier<? extends T> creator) {
        T ret = getCurrent(type);
        if (ret == null) {
            ret = creator.get();
            setCurrent(type, ret);
        }
        return ret;
    }

    public CJournalRequest getCurrentJournalRequest() {
        return getCurrent(CJournalRequest.class);
    }

    public void setCurrentJournalRequest(CJournalRequest jreq) {
        setCurrent(CJournalRequest.class, jreq);
    }

    public Entry getCurrentEntry() {
        return getCurrent(Entry.class);
    }

    public void setCurrentEntry(Entry entry) {
        setCurrent(Entry.class, entry);
    }

    public Project getCurrentProject() {
        return getCurrent(Project.class);
    }

    public void setCurrentLabel(LabelName label) {
        setCurrent(LabelName.class, label);
    }

    /** The loop state of the nearest loop. */
    public LoopState getLoopState() {
        for (Scope s = this; s != null; s = s.parent) {
            if (s.loopState != null) {
                return s.loopState;
            }
        }
        return new LoopState();
    }

    /** The loop state of this scope's own loop, created on first use. */
    public LoopState getOwnLoopState() {
        if (loopState == null) {
            loopState = new LoopState();
        }
        return loopState;
    }

    /** Replaces each ${name} with {@link #resolve(String)}. */
    public String evaluate(String text) {
        if (text.indexOf("${") < 0) {
            return text;
        }
        Matcher m = EXPRESSION.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(resolve(m.group(1).trim())));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** A scope variable, else a column of the current query row, else a property of the current entry; else "". */
    public String resolve(String name) {
        Object value = getVariable(name);
        if (value != null) {
            return String.valueOf(value);
        }
        Object row = getVariable(VAR_CURRENT_QUERY_RESULT);
        if (row instanceof Map) {
            for (Map.Entry<?, ?> column : ((Map<?, ?>) row).entrySet()) {
                if (name.equalsIgnoreCase(String.valueOf(column.getKey()))) {
                    return String.valueOf(column.getValue());
                }
            }
        }
        Entry entry = getCurrentEntry();
        if (entry != null && name.startsWith("entry.")) {
            String property = name.substring("entry.".length());
            if (property.equals("id")) {
                return entry.getTractionId().toString();
            }
            String ret = entry.getProperties().getProperty(property.toLowerCase());
            return ret == null ? "" : ret;
        }
        return "";
    }
}
