// Stand-in for the host server's SDK: the base of loop tags: max and skip, loop state, none children.
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class LoopTag extends Tag {

    protected LoopTag() {
    }

    protected LoopTag(Configuration config) {
        super(config);
    }

    /** The "max" attribute, or -1 (no limit). */
    public int getMaxAttribute(Scope scope) {
        return getIntAttributeValue("max", scope, -1);
    }

    /** Skips as many elements as the "skip" attribute says. */
    public void applySkipAttribute(Scope scope, Iterator<?> iter) {
        for (int skip = getIntAttributeValue("skip", scope, 0); skip > 0 && iter.hasNext(); skip--) {
            iter.next();
        }
    }

    /**
     * Whether iteration number loopcounter (from 0) is evaluated: not after one that was evaluated as the
     * last, and not past max (a negative max has no limit), which marks the loop as maxed.
     */
    public boolean shouldContinueLoop(int loopcounter, boolean hasNext, Scope scope, int max) {
        Scope.LoopState state = scope.getOwnLoopState();
        if (state.isLast()) {
            return false;
        }
        if (max >= 0 && loopcounter >= max) {
            state.setMaxed(true);
            return false;
        }
        state.setLast(!hasNext || (max >= 0 && loopcounter + 1 >= max));
        return true;
    }

    public boolean shouldContinueLoop(int loopcounter, Iterator<?> iter, Scope scope, int max) {
        return shouldContinueLoop(loopcounter, iter.hasNext(), scope, max);
    }

    public List<LoopNone> getVirtualLoopNoneChildren(Scope scope, boolean[] canCacheResult) {
        List<LoopNone> ret = new ArrayList<>();
        for (Template child : getChildren()) {
            if (child instanceof LoopNone) {
                ret.add((LoopNone) child);
            }
        }
        return ret;
    }

    /** Evaluates the none children when the loop ran no times. */
    public void evalNones(int loopcounter, Scope scope, PrintWriter out) throws IOException {
        if (loopcounter == 0) {
            for (LoopNone none : getVirtualLoopNoneChildren(scope, new boolean[1])) {
                none.eval(scope, out);
            }
        }
    }
}
