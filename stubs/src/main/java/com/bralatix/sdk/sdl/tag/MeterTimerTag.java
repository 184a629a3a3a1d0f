// Stand-in for the host server's SDK: evaluates its children and adds the call and its time to a meter.
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.meter.Meter;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class MeterTimerTag extends Tag {

    protected abstract Meter getMeter(Scope scope);

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        long start = System.nanoTime();
        try {
            evalChildren(scope.create(this), out);
        } finally {
            getMeter(scope).add(System.nanoTime() - start);
        }
    }
}
