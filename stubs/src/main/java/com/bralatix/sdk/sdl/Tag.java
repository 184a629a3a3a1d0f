// Stand-in for the host server's SDK: the base of every template tag.
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.tag.lang.Else;
import com.bralatix.sdk.sdl.tag.lang.LoopNone;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public abstract class Tag implements Template {

    private Configuration configuration;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private List<Template> children = new ArrayList<>();
    private String filename;
    private int lineNumber;

    protected Tag() {
    }

    protected Tag(Configuration configuration) {
        this.configuration = configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public String getName() {
        return configuration == null ? getClass().getSimpleName() : configuration.getName();
    }

    public void addAttribute(Attribute attribute) {
        attributes.put(attribute.getName(), attribute.getValue());
    }

    public void addChild(Template child) {
        children.add(child);
    }

    public void setChildren(List<Template> newChildren) {
        children = new ArrayList<>(newChildren);
    }

    public List<Template> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    @Override
    public String toString() {
        return getName() + " (" + filename + ":" + lineNumber + ")";
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        evalChildren(scope, out);
    }

    /** Evaluates the children, leaving out the none and else children. */
    public void evalChildren(Scope scope, PrintWriter out) throws IOException {
        for (Template child : children) {
            if (!(child instanceof LoopNone || child instanceof Else)) {
                child.eval(scope, out);
            }
        }
    }

    /** Evaluates the else children. */
    public void evalElseChildren(Scope scope, PrintWriter out) throws IOException {
        for (Template child : children) {
            if (child instanceof Else) {
                child.eval(scope, out);
            }
        }
    }

    public String getEvalChildrenResult(Scope scope) throws IOException {
        StringWriter buffer = new StringWriter();
        PrintWriter out = new PrintWriter(buffer);
        evalChildren(scope, out);
        out.flush();
        return buffer.toString();
    }

    /** The attribute's value with its ${} expressions evaluated, or null. */
    public String getAttributeValue(String name, Scope scope) {
        String raw = attributes.get(name);
        return raw == null ? null : scope.evaluate(raw);
    }

    public String getAttributeValue(String name, Scope scope, String defaultValue) {
        String ret = getAttributeValue(name, scope);
        return ret == null ? defaultValue : ret;
    }

    public int getIntAttributeValue(String name, Scope scope) {
        return getIntAttributeValue(name, scope, 0);
    }

    public int getIntAttributeValue(String name, Scope scope, int defaultValue) {
        return NativeTypeConversion.stringToInt(getAttributeValue(name, scope), defaultValue);
    }

    public boolean getBooleanAttributeValue(String name, Scope scope) {
        return getBooleanAttributeValue(name, scope, false);
    }

    public boolean getBooleanAttributeValue(String name, Scope scope, boolean defaultValue) {
        return NativeTypeConversion.string2boolean(getAttributeValue(name, scope), defaultValue);
    }

    /** The evaluated attributes as properties. */
    public GetProperty getAttributesAsGetProperty(Scope scope) {
        Map<String, String> ret = new LinkedHashMap<>();
        for (String name : attributes.keySet()) {
            ret.put(name, getAttributeValue(name, scope));
        }
        return new MapPropertyStore(getName(), ret);
    }

    public static GetProperty getAttributesAsGetProperty(Tag tag, Scope scope) {
        return tag.getAttributesAsGetProperty(scope);
    }

    protected void logWarning(Scope scope, Throwable e, String message) {
        Debug.logWarning(Debug.sdl, e, this + ": " + message, scope);
    }

    protected void logMissingObjectWarning(Scope scope, Class<?> type) {
        logWarning(scope, null, "no current " + type.getSimpleName());
    }

    protected Function<UTCDisplayDate, String> getSdlTagDateFormatter(Scope scope) {
        return UTCDisplayDate::toString;
    }
}
