/*
 * Tests request-facing tags by rendering them through Pages, with request.* and url.* host
 * properties standing for the HTTP request. It checks header printing with HTML escaping, metrics
 * variables taken from url and cookie values with their defaults, and the servertimezone switch as
 * seen through Debug log lines. It also checks that a meter tag records one call and its time in a
 * static Meter.
 */
package com.bralatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class RequestTagsTest {

    /**
     * Prints the four metricsrequest variables separated by spaces, so one string checks size,
     * max, dis and edate together.
     */
    private static final String METRICS = """
        <metricsrequest>${metricsrequest.size} ${metricsrequest.max} ${metricsrequest.dis} ${metricsrequest.edate}</metricsrequest>""";

    @Test
    void headerIsPrintedHtmlEscaped() throws Exception {
        // All five HTML-special characters are escaped, including the single quote as &#39;.
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot; &#39;d&#39;",
            Pages.render("<httprequestheader name=\"X-Note\"/>", "request.header.X-Note=a <b> & \"c\" 'd'"));
    }

    @Test
    void remoteAddressAndHostByTheirNamesAndAbsentHeaderPrintsNothing() throws Exception {
        // The names _remoteipaddress and _RemoteDnsAddress, matched regardless of case, print the
        // remote address and host. The absent Referer header prints nothing, and the Host header
        // given is not shown.
        String xml = """
            <journalrequest>
            [<httprequestheader name="_remoteipaddress"/>|<httprequestheader name="_RemoteDnsAddress"/>|<httprequestheader name="Referer"/>]
            </journalrequest>""";
        assertEquals("[10.0.0.5|box.example.org|]\n",
            Pages.render(xml, "request.remoteaddr=10.0.0.5", "request.remotehost=box.example.org", "request.header.Host=example.org"));
    }

    @Test
    void metricsRequestSetsVariablesFromCookies() throws Exception {
        assertEquals("20 5 mine week", Pages.render(METRICS,
            "request.cookie.size=20", "request.cookie.max=5", "request.cookie.dis=mine", "request.cookie.edate=week"));
    }

    @Test
    void metricsRequestDefaultsAndNonNumberCookies() throws Exception {
        // The defaults are size 55, max 10, dis both and edate month. Non-numeric size and max
        // cookies fall back to those defaults.
        assertEquals("55 10 both month", Pages.render(METRICS));
        assertEquals("55 10 both month", Pages.render(METRICS, "request.cookie.size=big", "request.cookie.max=ten"));
    }

    @Test
    void metricsRequestEdateFromUrlBeforeCookieLowerCased() throws Exception {
        // url.edate takes precedence over the edate cookie, and the value is lower-cased in both
        // cases.
        assertEquals("55 10 both year", Pages.render(METRICS, "url.edate=Year", "request.cookie.edate=week"));
        assertEquals("55 10 both week", Pages.render(METRICS, "request.cookie.edate=WEEK"));
    }

    @Test
    void serverTimezoneSwitchesForItsChildrenAndRestoresAfter() throws Exception {
        String server = TimeZone.getDefault().getID();
        // Picks a user time zone that is sure to differ from the server's default.
        String user = server.equals("Asia/Tokyo") ? "Europe/Paris" : "Asia/Tokyo";
        String xml = """
            <journalrequest>
            <servertimezone>in<servertimezone/></servertimezone>
            <servertimezone>again</servertimezone>
            </journalrequest>""";
        // The time zone messages only reach the log while Debug is enabled. The finally block
        // turns it off so other tests are unaffected.
        Debug.setEnabled(true);
        try {
            String changed = "Changed time zone: " + TimeZone.getTimeZone(user).getDisplayName() + " -> " + TimeZone.getDefault().getDisplayName();
            String same = "already the same";
            Pages.Result differ = Pages.run(xml, "request.timezone=" + user);
            assertEquals("inagain", differ.page());
            // Inside the switch the zone already is the server's; after it the user's zone is back, so the second one switches again.
            assertEquals(2, differ.log().lines().filter(line -> line.endsWith(changed)).count(), differ.log());
            assertEquals(1, differ.log().lines().filter(line -> line.contains(same)).count(), differ.log());

            // When the user zone already equals the server zone, each of the three tags, the
            // nested one included, logs "already the same" and none logs a change.
            Pages.Result match = Pages.run(xml, "request.timezone=" + server);
            assertEquals("inagain", match.page());
            assertEquals(3, match.log().lines().filter(line -> line.contains(same)).count(), match.log());
            assertFalse(match.log().contains("Changed"), match.log());
        } finally {
            Debug.setEnabled(false);
        }
    }

    @Test
    void meterCountsOneCallAndItsTime() throws Exception {
        // Meter counters are static and shared, so the test compares them before and after rather
        // than against fixed values.
        Meter meter = Meter.documentsFileMetadataJsonGenerate;
        long calls = meter.getCalls();
        long nanos = meter.getTotalNanos();
        assertEquals("json", Pages.render("<meter.documentsfile.jsongenerate>json</meter.documentsfile.jsongenerate>"));
        assertEquals(calls + 1, meter.getCalls());
        // The total time must grow strictly, which relies on the measured span being longer than
        // zero nanoseconds.
        assertTrue(meter.getTotalNanos() > nanos);
    }
}
