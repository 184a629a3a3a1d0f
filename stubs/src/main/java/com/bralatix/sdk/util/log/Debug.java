// Stand-in for the host server's SDK: debug channels (printed to stderr with --debug) and the log.
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.sdl.Scope;

import java.io.OutputStream;
import java.io.PrintStream;

public final class Debug {

    /** A debug channel, printed only while debugging is on. */
    public static final class Channel {
        private final String name;

        private Channel(String name) {
            this.name = name;
        }

        public void println(Object... parts) {
            if (enabled) {
                StringBuilder sb = new StringBuilder("[").append(name).append("] ");
                for (Object part : parts) {
                    sb.append(part);
                }
                log.println(sb);
            }
        }
    }

    private static boolean enabled;

    /** The log: always printed, to the current standard error. */
    public static final PrintStream log = new PrintStream(new OutputStream() {
        @Override
        public void write(int b) {
            System.err.write(b);
        }

        @Override
        public void flush() {
            System.err.flush();
        }
    }, true);

    public static final Channel jdbc = new Channel("jdbc");
    public static final Channel db = new Channel("db");
    public static final Channel sdl = new Channel("sdl");
    public static final Channel sdltag = new Channel("sdltag");

    private Debug() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void logWarning(String message) {
        log.println("WARNING: " + message);
    }

    public static void logWarning(Channel channel, Throwable e, String message, Scope scope) {
        log.println("WARNING: " + message + describe(e));
    }

    public static void logInfo(Channel channel, Throwable e, String message, Scope scope) {
        channel.println(message, describe(e));
    }

    public static void logError(Throwable e, String message, Scope scope) {
        log.println("ERROR: " + message + describe(e));
    }

    private static String describe(Throwable e) {
        return e == null ? "" : ": " + e.getMessage();
    }
}
