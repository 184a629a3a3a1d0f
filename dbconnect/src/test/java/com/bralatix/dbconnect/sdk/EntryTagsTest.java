/*
 * Tests db.entries and db.connect.entries, which turn SQL result rows into journal entries and
 * loop over them. run wraps each body in a db.connect that creates and fills table t. The base
 * host properties name the projects Alpha (1) and Beta (2), provide ${all}, and point the
 * eclipselink variables at a per-test in-memory database. Extra url.* and project.* properties
 * stand for the request and drive filtering, limits, grouping and sorting. Row 5 carries spec
 * 'junk' with fq and rec of 0, and no expected output includes it. The last test drives
 * DbEntryIterator directly over a JDBC ResultSet to check that copying an iterator keeps both
 * positions.
 */
package com.bralatix.dbconnect.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.MapPropertyStore;

import core.traction.Engine;
import core.traction.sdk.AbstractJournalImpl;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import tsi.sdk.JournalRequest_;

class EntryTagsTest {

    /**
     * Each schema failure is printed in place of the loop as an HTML comment that starts with this
     * text and ends with the reason.
     */
    private static final String ERROR = "<!-- XXX Error: Failed to identify the schema to use for converting database result rows to entries: ";

    /**
     * The connect has no attributes, so its connection comes from the eclipselink variables built
     * in props. The db argument therefore picks a separate in-memory database for each call.
     */
    private static Pages.Result run(String db, String body, String... host) throws Exception {
        String page = """
            <db.connect>
              <db.update>create table t (n int, spec varchar(20), fq bigint, projid int, pname varchar(20), rec int,
                title varchar(40), author varchar(20), type varchar(20), created date, duedate varchar(10), completed varchar(5))</db.update>
              <db.update>insert into t values
                (1, 'Alpha:1', 4294967297, 1, 'Alpha', 1, 'first apple', 'ann', 'note', '2024-01-05', '2024-06-01', 'false'),
                (2, 'Beta:2', 8589934594, 2, 'Beta', 2, 'second pear', 'bob', 'task', '2024-02-05', '2024-05-01', 'true'),
                (3, 'Alpha:3', 4294967299, 1, 'Alpha', 3, 'third apple', 'ann', 'task', '2024-03-05', '2024-06-01', 'false'),
                (4, 'Beta:4', 8589934596, 2, 'Beta', 4, 'fourth plum', 'cy', 'note', '2024-04-05', null, 'false'),
                (5, 'junk', 0, 1, 'Alpha', 0, 'bad', 'dan', 'note', '2024-05-05', null, 'false')</db.update>
            """ + body + "</db.connect>";
        // The host properties are appended after the base ones, so a test can add request or
        // project settings. project.N=name maps a project id to its name for the id schemas.
        String[] props = Stream.concat(Stream.of("project.1=Alpha", "project.2=Beta", "var.all=select * from t order by n",
            "var.eclipselink.jdbc.url=jdbc:h2:mem:" + db, "var.eclipselink.jdbc.user=sa"), Stream.of(host)).toArray(String[]::new);
        return Pages.run(page, props);
    }

    private static String render(String db, String body, String... host) throws Exception {
        return run(db, body, host).page();
    }

    @Test
    void dbEntriesLoopsOverTheEntriesTheRowsName() throws Exception {
        // entries.url and entries.type given as attributes become page variables inside the loop.
        // Row 5 never appears.
        assertEquals("""
            Alpha:1 first apple ann /list tasks
            Beta:2 second pear bob /list tasks
            Alpha:3 third apple ann /list tasks
            Beta:4 fourth plum cy /list tasks
            """, render("e1", """
            <db.entries sql="${all}" coltype="tractionid" colname="spec" entries.url="/list" entries.type="tasks">
              ${entry.id} ${entry.title} ${entry.author} ${entries.url} ${entries.type}
              <none>none</none>
            </db.entries>
            """));
    }

    @Test
    void dbConnectEntriesLoopsOverTheEntriesOfProjidAndRec() throws Exception {
        // db.connect.entries needs no coltype or colname attribute. Per the test name, its ids
        // come from the projid and rec columns.
        assertEquals("Alpha:1 first apple;Beta:2 second pear;Alpha:3 third apple;Beta:4 fourth plum;", render("e2", """
            <db.connect.entries sql="${all}">${entry.id} ${entry.title};<none>none</none></db.connect.entries>
            """));
    }

    @Test
    void eachColumnTypeNamesTheEntries() throws Exception {
        // All three column types yield the same four ids as spec. Two-part types take their
        // columns as a comma-separated colname. coltype matches regardless of case, as
        // PROJNAMERECID shows.
        assertEquals("fqid Alpha:1,Beta:2,Alpha:3,Beta:4,projidrecid Alpha:1,Beta:2,Alpha:3,Beta:4,projnamerecid Alpha:1,Beta:2,Alpha:3,Beta:4,",
            render("e3", """
                fqid <db.entries sql="${all}" coltype="fqid" colname="fq">${entry.id},</db.entries>
                projidrecid <db.entries sql="${all}" coltype="projidrecid" colname="projid,rec">${entry.id},</db.entries>
                projnamerecid <db.entries sql="${all}" coltype="PROJNAMERECID" colname="pname,rec">${entry.id},</db.entries>
                """));
    }

    @Test
    void aMissingOrWrongSchemaPrintsTheErrorComment() throws Exception {
        // Each tag fails schema setup a different way: an unknown coltype, a missing colname, and
        // a projidrecid with only one column. Each prints its own error comment, and the log
        // records the failure.
        Pages.Result result = run("e4", """
            <db.entries sql="${all}" coltype="bogus" colname="spec">${entry.id}</db.entries>
            <db.entries sql="${all}" coltype="tractionid">${entry.id}</db.entries>
            <db.entries sql="${all}" coltype="projidrecid" colname="projid">${entry.id}</db.entries>
            """);
        assertEquals(ERROR + "colname {[spec]} and coltype {bogus} must both be specified. -->"
            + ERROR + "colname {null} and coltype {tractionid} must both be specified. -->"
            + ERROR + "colname = [projid], but two column names must be specified, separated by commas for coltype=projidrecid -->",
            result.page());
        assertTrue(result.log().startsWith("ERROR: Failed to identify the schema"), result.log());
    }

    @Test
    void theObeySwitchesApplyTheRequestFilters() throws Exception {
        // The url.* properties are the request filters, and each obey switch turns on only its own
        // filter. The date range on created keeps rows 2 and 3. The search text "apple" keeps rows
        // 1 and 3. The author and type filters leave only Beta:4. db.connect.entries applies the
        // search text, taken from url.find or from its own find attribute ("pear" gives Beta:2),
        // but not the date or meta filters.
        assertEquals("""
            off Alpha:1 Beta:2 Alpha:3 Beta:4;
            date Beta:2 Alpha:3;
            search Alpha:1 Alpha:3;
            meta Beta:4;
            connect Alpha:1 Alpha:3;
            find Beta:2;
            """, render("e5", """
            off<db.entries sql="${all}" coltype="tractionid" colname="spec"> ${entry.id}</db.entries>;
            date<db.entries sql="${all}" coltype="tractionid" colname="spec" obeyDateRange="true"> ${entry.id}</db.entries>;
            search<db.entries sql="${all}" coltype="tractionid" colname="spec" obeySearchFilter="true"> ${entry.id}</db.entries>;
            meta<db.entries sql="${all}" coltype="tractionid" colname="spec" obeyMetaFilters="true"> ${entry.id}</db.entries>;
            connect<db.connect.entries sql="${all}"> ${entry.id}</db.connect.entries>;
            find<db.connect.entries sql="${all}" find="pear"> ${entry.id}</db.connect.entries>;
            """, "url.sdate=2024-02-01", "url.edate=2024-03-31", "url.find=apple", "url.author=bob,cy", "url.types=note"));
    }

    @Test
    void rowsOfInactiveProjectsAreLeftOutOnlyWhenAllProjectsAreAsked() throws Exception {
        // project.2.active=false makes Beta inactive. By default db.entries drops Beta's rows, and
        // setting omitResultsFromInactiveProjects to false keeps them. Naming the projects with
        // proj also keeps them, because the rule applies only when all projects are asked for.
        // db.connect.entries drops them as well.
        assertEquals("""
            omit Alpha:1 Alpha:3;
            keep Alpha:1 Beta:2 Alpha:3 Beta:4;
            proj Alpha:1 Beta:2 Alpha:3 Beta:4;
            connect Alpha:1 Alpha:3;
            """, render("e6", """
            omit<db.entries sql="${all}" coltype="tractionid" colname="spec"> ${entry.id}</db.entries>;
            keep<db.entries sql="${all}" coltype="tractionid" colname="spec" omitResultsFromInactiveProjects="false"> ${entry.id}</db.entries>;
            proj<db.entries sql="${all}" coltype="tractionid" colname="spec" proj="Alpha,Beta"> ${entry.id}</db.entries>;
            connect<db.connect.entries sql="${all}"> ${entry.id}</db.connect.entries>;
            """, "project.2.active=false"));
    }

    @Test
    void maxMinGroupmaxAndChunkingLimitTheLoop() throws Exception {
        // With no max attribute, url.max=1 limits the loop to one entry. max="2" overrides that
        // limit. min="3" raises the limit of 1 up to 3. groupmax="1" with grouping by author keeps
        // one entry per author: ann, bob and cy. supportschunking applies url.offset=1, skipping
        // Alpha:1 and then stopping after one entry.
        assertEquals("""
            request Alpha:1;
            max Alpha:1 Beta:2;
            min Alpha:1 Beta:2 Alpha:3;
            groupmax Alpha:1/ann Beta:2/bob Beta:4/cy;
            chunk Beta:2;
            connect Alpha:1 Beta:2;
            """, render("e7", """
            request<db.entries sql="${all}" coltype="tractionid" colname="spec"> ${entry.id}</db.entries>;
            max<db.entries sql="${all}" coltype="tractionid" colname="spec" max="2"> ${entry.id}</db.entries>;
            min<db.entries sql="${all}" coltype="tractionid" colname="spec" min="3"> ${entry.id}</db.entries>;
            groupmax<db.entries sql="${all}" coltype="tractionid" colname="spec" max="9" grouping="author" groupmax="1"> ${entry.id}/${group}</db.entries>;
            chunk<db.entries sql="${all}" coltype="tractionid" colname="spec" supportschunking="true"> ${entry.id}</db.entries>;
            connect<db.connect.entries sql="${all}" max="2"> ${entry.id}</db.connect.entries>;
            """, "url.max=1", "url.offset=1"));
    }

    @Test
    void groupingDuplicatesAndSortShapeTheLoop() throws Exception {
        // duedategrouping groups rows by their due date. The completed row 2 is grouped as
        // "completed", and row 4, which has no due date, as "no due date". duplicates="false"
        // skips entries already shown on the page, so "rest" continues after the two that "first"
        // printed. suggestedMaxCandidates="2" caps sort="1" at two entries. The two other sort
        // values with entries.type="tasks" still print all four.
        assertEquals("""
            due Alpha:1/2024-06-01 Beta:2/completed Alpha:3/2024-06-01 Beta:4/no due date;
            first Alpha:1 Beta:2;
            rest Alpha:3 Beta:4;
            sorted Alpha:1 Beta:2;
            tasks Alpha:1 Beta:2 Alpha:3 Beta:4;
            due tasks Alpha:1 Beta:2 Alpha:3 Beta:4;
            """, render("e8", """
            due<db.entries sql="${all}" coltype="tractionid" colname="spec" duedategrouping="true" grouping="author"> ${entry.id}/${group}</db.entries>;
            first<db.entries sql="${all}" coltype="tractionid" colname="spec" duplicates="false" max="2"> ${entry.id}</db.entries>;
            rest<db.entries sql="${all}" coltype="tractionid" colname="spec" duplicates="false"> ${entry.id}</db.entries>;
            sorted<db.entries sql="${all}" coltype="tractionid" colname="spec" sort="1" suggestedMaxCandidates="2"> ${entry.id}</db.entries>;
            tasks<db.entries sql="${all}" coltype="tractionid" colname="spec" sort="5603" entries.type="tasks" suggestedMaxCandidates="2"> ${entry.id}</db.entries>;
            due tasks<db.entries sql="${all}" coltype="tractionid" colname="spec" sort="5601" entries.type="tasks" suggestedMaxCandidates="2"> ${entry.id}</db.entries>;
            """));
    }

    @Test
    void noRowsAndFailedQueriesRunNone() throws Exception {
        // An empty result and a failing query both run the none child. The failure is logged as an
        // ERROR by default, and entries.url is still set inside none.
        Pages.Result logged = run("e9", """
            <db.entries sql="select * from t where n > 9" coltype="tractionid" colname="spec">x<none>empty;</none></db.entries>
            <db.entries sql="select * from nosuch" coltype="tractionid" colname="spec" entries.url="/e">x<none>failed ${entries.url};</none></db.entries>
            """);
        assertEquals("empty;failed /e;", logged.page());
        assertTrue(logged.log().contains("ERROR: db.entries encountered an error [select * from nosuch]"), logged.log());
        // failure="silent" keeps the failure out of the log but still fills lastError with H2's
        // message.
        Pages.Result silent = run("e10", """
            <db.entries sql="select * from nosuch" coltype="tractionid" colname="spec" failure="silent">x<none>${lastError}</none></db.entries>
            """);
        assertTrue(silent.page().startsWith("Table \"NOSUCH\" not found"), silent.page());
        assertFalse(silent.log().contains("ERROR"), silent.log());
    }

    @Test
    void dbConnectEntriesRunsNoneWhenItCannotSetUp() throws Exception {
        // An unknown JDBC url leaves no connection, and sdate="never" keeps the request from being
        // set up. In both cases the none child runs instead of the page failing.
        assertEquals("no connection;no request;", render("e11", """
            <db.connect.entries url="jdbc:nosuch:db" sql="${all}">${entry.id}<none>no connection;</none></db.connect.entries>
            <db.connect.entries sdate="never" sql="${all}">${entry.id}<none>no request;</none></db.connect.entries>
            """));
    }

    @Test
    void aCopyOfTheEntryIteratorAndTheOriginalEachGoOnThroughTheRest() throws Exception {
        // Builds a bare journal and context from empty property stores. Engine.journal is static,
        // so setting it changes state shared with the other tests.
        MapPropertyStore none = new MapPropertyStore("host", Map.of());
        AbstractJournalImpl<Entry> journal = new AbstractJournalImpl<>(none, none);
        Engine.journal = journal;
        Context context = new Context(null, new CTractionUrl(none), new SdkFactory(none), journal);
        // The proxy answers every int-returning Options method with 0 and every other method with
        // false.
        DbEntryIterator.Options options = (DbEntryIterator.Options) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {DbEntryIterator.Options.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 0 : false);
        // The result set is scroll-insensitive so the entry iterator and its copy can move through
        // the same rows independently.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:copy");
            ResultSet rows = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                .executeQuery("select 'Alpha:' || x as spec from system_range(1, 4)")) {
            EntryIterator original = DbEntryIterator.getInitializedIterator(EntryIdSchema.getSchema(rows, "tractionid", new String[] {"spec"}),
                new JournalRequest_(context, null), rows, options).getEntryIterator();
            // One entry is consumed before copying, so the copy starts mid-way. Both the copy and
            // the original then yield the same remaining three ids, and draining the copy does not
            // advance the original.
            original.next();
            EntryIterator copy = original.copy();
            assertEquals("Alpha:2 Alpha:3 Alpha:4", ids(copy));
            assertEquals("Alpha:2 Alpha:3 Alpha:4", ids(original));
        }
    }

    /**
     * Consumes what is left of the iterator and joins each entry's tractionId with spaces.
     */
    private static String ids(EntryIterator entries) {
        StringJoiner ret = new StringJoiner(" ");
        entries.forEachRemaining(entry -> ret.add(String.valueOf(entry.getTractionId())));
        return ret.toString();
    }
}
