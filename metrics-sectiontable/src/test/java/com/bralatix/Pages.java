package com.bralatix;

import core.traction.TemplateRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

/** Runs a template the way the runner does, with host properties given as "name=value". */
final class Pages {

    /** The page printed, and what was logged to standard error meanwhile. */
    record Result(String page, String log) {
    }

    private Pages() {
    }

    static String render(String xml, String... hostProperties) throws Exception {
        return run(xml, hostProperties).page();
    }

    static Result run(String xml, String... hostProperties) throws Exception {
        Properties host = new Properties();
        for (String property : hostProperties) {
            // Splits at the first '=', so a value may itself contain '='. An argument without '='
            // throws.
            host.setProperty(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
        }
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes everything logged readable from the buffer. The original stream is
        // restored in finally even when rendering throws.
        System.setErr(new PrintStream(log, true));
        try {
            return new Result(TemplateRunner.render("test.xml", xml, host), log.toString());
        } finally {
            System.setErr(err);
        }
    }
}
