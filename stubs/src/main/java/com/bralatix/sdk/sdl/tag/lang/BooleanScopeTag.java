// Stand-in for the host server's SDK: a tag that evaluates its children when true, else its else children.
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class BooleanScopeTag extends Tag {

    protected BooleanScopeTag() {
    }

    protected BooleanScopeTag(Configuration config) {
        super(config);
    }

    public abstract boolean isTrue(Scope scope);

    @Override
    public void eval(Scope parentScope, PrintWriter out) throws IOException {
        Scope scope = parentScope.create(this);
        if (isTrue(scope)) {
            evalChildren(scope, out);
        } else {
            evalElseChildren(scope, out);
        }
    }
}
