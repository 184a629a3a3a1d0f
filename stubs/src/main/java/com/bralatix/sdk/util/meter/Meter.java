// Stand-in for the host server's SDK: counts calls and their total time.
package com.bralatix.sdk.util.meter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class Meter {

    private static final List<Meter> ALL = new ArrayList<>();

    public static final Meter documentsFileMetadataJsonGenerate = new Meter("documentsFileMetadataJsonGenerate");

    private final String name;
    private final AtomicLong calls = new AtomicLong();
    private final AtomicLong nanos = new AtomicLong();

    private Meter(String name) {
        this.name = name;
        ALL.add(this);
    }

    public static List<Meter> all() {
        return ALL;
    }

    public void add(long elapsedNanos) {
        calls.incrementAndGet();
        nanos.addAndGet(elapsedNanos);
    }

    public long getCalls() {
        return calls.get();
    }

    public long getTotalNanos() {
        return nanos.get();
    }

    @Override
    public String toString() {
        return "meter " + name + ": " + calls.get() + " calls, " + nanos.get() / 1000000.0 + " ms";
    }
}
