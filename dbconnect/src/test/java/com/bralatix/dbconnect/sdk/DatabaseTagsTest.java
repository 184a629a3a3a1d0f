/*
 * Tests the database template tags by rendering small templates through Pages against H2 in-memory
 * databases, then checking the printed page and the captured standard-error log. Host properties
 * given as name=value strings supply the connection settings, page variables and configured
 * defaults. Most tests use their own database name, so tables from one test never appear in
 * another. Where a test opens the same name again, it does so on purpose to share or inspect state
 * across connections.
 */
package com.bralatix.dbconnect.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.sdk.TractionRuntimeException;

import org.junit.jupiter.api.Test;

class DatabaseTagsTest {

    @Test
    void connectTakesAttributesThenEclipselinkVariablesThenJournalDatabase() throws Exception {
        // The first db.connect names its database by attribute. The second has no attributes, so
        // its database must come from properties. H2's database() returns the in-memory database
        // name, and the expected output shows it in upper case.
        String xml = """
            <journalrequest>
            <db.connect url="jdbc:h2:mem:attr" user="sa"><db.sql>select database() as D</db.sql></db.connect>
            <db.connect><db.sql>select database() as D</db.sql></db.connect>
            </journalrequest>
            """;
        String journal = "journal.jdbc.url=jdbc:h2:mem:aux";
        // With both the eclipselink variables and journal.jdbc.url present, the bare connect
        // prints ECL. This shows the eclipselink variables are used before the journal database.
        assertEquals("<D>ATTR</D><D>ECL</D>", Pages.render(xml, journal,
            "var.eclipselink.jdbc.url=jdbc:h2:mem:ecl", "var.eclipselink.jdbc.username=sa"));
        // Without eclipselink variables, the bare connect falls back to journal.jdbc.url and takes
        // its user from journal.jdbc.user, printing AUX.
        assertEquals("<D>ATTR</D><D>AUX</D>", Pages.render(xml, journal, "journal.jdbc.user=sa"));
    }

    @Test
    void connectSetsIsolationSharesNestedConnectionUnlessOverriddenAndClosesAfter() throws Exception {
        // The outer connect's serial="Y" shows up as SERIALIZABLE. The nested connect to the same
        // url without override reuses the outer connection, so it has the same session id. The
        // override connect opens its own session with repeatable isolation. The outer ${tables}
        // query prints 1 because t exists. The final connect prints 0 because H2 drops an
        // in-memory database once its last connection closes, which proves the outer connection
        // was closed.
        String xml = """
            <journalrequest>
            <db.connect url="jdbc:h2:mem:iso" user="sa" serial="Y">
            <db.update>create table t (a int)</db.update>
            <db.query sql="${who}">${ISOLATION_LEVEL}/${S};</db.query>
            <db.connect url="jdbc:h2:mem:iso" user="sa"><db.query sql="${who}">${ISOLATION_LEVEL}/${S};</db.query></db.connect>
            <db.connect url="jdbc:h2:mem:iso" user="sa" override="true" transactionIsolationLevel="repeatable">
            <db.query sql="${who}">${ISOLATION_LEVEL}/${S};</db.query>
            </db.connect>
            <db.query sql="${tables}">${N};</db.query>
            </db.connect>
            <db.connect url="jdbc:h2:mem:iso" user="sa"><db.query sql="${tables}">${N}</db.query></db.connect>
            </journalrequest>
            """;
        // The sql attributes expand ${who} and ${tables} from host variables. Each result column
        // then becomes a page variable such as ${ISOLATION_LEVEL}, ${S} or ${N}.
        String page = Pages.render(xml,
            "var.who=select isolation_level, session_id() as S from information_schema.sessions where session_id = session_id()",
            "var.tables=select count(*) as N from information_schema.tables where table_name = 'T'");
        // The backreference \1 requires the nested query's session id to equal the outer one. The
        // lookahead (?!\1;) requires the override session's id to differ from it.
        assertTrue(page.matches("SERIALIZABLE/(\\d+);SERIALIZABLE/\\1;REPEATABLE READ/(?!\\1;)\\d+;1;0"), page);
    }

    @Test
    void connectWithoutParametersFailsToLoad() throws Exception {
        // No url, eclipselink variables or journal database are given. The connect fails while
        // loading, and its else child prints lastError.
        Pages.Result result = Pages.run("""
            <db.connect>connected<else>failed: ${lastError}</else></db.connect>
            """);
        assertEquals("failed: There was an unexpected error connecting to the database.", result.page());
        // The log line names the tag with its template name and line, in the form used by the tag
        // error messages.
        assertTrue(result.log().startsWith("ERROR: db.connect (test.xml:1): Loading OPEN failed"), result.log());
    }

    @Test
    void checkInstalledTestsTableAndReadsVersion() throws Exception {
        // The result traces as follows. "a": table app exists. "-b": table nope does not, so the
        // else branch runs. "c7": appver exists, so installedVersion reads 7 from it. "d-1": the
        // version table nover is missing, so the body still runs because app exists, but
        // installedVersion becomes -1.
        assertEquals("a-bc7d-1", Pages.render("""
            <db.connect url="jdbc:h2:mem:chk" user="sa">
            <db.update>create table app (a int)</db.update>
            <db.update>create table appver (version int)</db.update>
            <db.update>insert into appver values (7)</db.update>
            <db.checkinstalled tableName="app">a</db.checkinstalled>
            <db.checkinstalled tableName="nope">b<else>-b</else></db.checkinstalled>
            <db.checkinstalled tableName="app" versionTableName="appver">c${installedVersion}</db.checkinstalled>
            <db.checkinstalled tableName="app" versionTableName="nover">d${installedVersion}</db.checkinstalled>
            </db.connect>
            """));
    }

    @Test
    void checkInstalledIsFalseForBlankTableAndFailsOutsideConnection() throws Exception {
        // A tableName of only a space counts as not installed, so the else branch prints "no".
        assertEquals("no", Pages.render("""
            <db.connect url="jdbc:h2:mem:blank" user="sa">
            <db.update>create table app (a int)</db.update>
            <db.checkinstalled tableName=" ">yes<else>no</else></db.checkinstalled>
            </db.connect>
            """));
        // Outside any db.connect, db.checkinstalled does not fall back to its else child.
        // Rendering the page throws instead.
        RuntimeException e = assertThrows(RuntimeException.class, () -> Pages.render("""
            <journalrequest><db.checkinstalled tableName="app">yes<else>no</else></db.checkinstalled></journalrequest>
            """));
        assertTrue(e.getMessage().startsWith("db.checkinstalled must be nested inside of a db.connect tag"), e.getMessage());
    }

    @Test
    void queryLoopsOverRowsWithMaxAndNone() throws Exception {
        // Column variables resolve whatever case the template writes: ${id}, ${Name} and ${ID}.
        // With max="2" the loop stops after two rows and prints "12". A query with no rows runs
        // only its none child.
        assertEquals("1=apple;2=pear;3=plum;12none", Pages.render("""
            <db.connect url="jdbc:h2:mem:query" user="sa">
            <db.update>create table item (id int, name varchar(9))</db.update>
            <db.update>insert into item values (1, 'apple'), (2, 'pear'), (3, 'plum')</db.update>
            <db.query sql="select id, name from item order by id">${id}=${Name};</db.query>
            <db.query sql="select id from item order by id" max="2">${ID}</db.query>
            <db.query sql="select id from item where id > 9">x<none>none</none></db.query>
            </db.connect>
            """));
    }

    @Test
    void queryFinishedEndsTheLoopOfItsId() throws Exception {
        // The q loop is ended by its own queryfinished and prints only 1 and 2 of its four rows.
        // The r loop's queryfinished names a different id, so all four rows print. The newline
        // comes from the template text after the first ";".
        assertEquals("12;\n1234", Pages.render("""
            <db.connect url="jdbc:h2:mem:finished" user="sa">
            <db.query id="q" sql="select x from system_range(1, 4)">${X}<db.queryfinished id="q"/></db.query>;
            <db.query id="r" sql="select x from system_range(1, 4)">${X}<db.queryfinished id="other"/></db.query>
            </db.connect>
            """));
    }

    @Test
    void sqlRunsItsEvaluatedChildrenAndPrintsEachRow() throws Exception {
        // The body of db.sql is evaluated before it runs, so ${n}=3 gives Y values 3 and 6. Each
        // row prints as one element per column, in column order. The string the XML parser decoded
        // to a <b> & c is escaped again on output.
        assertEquals("<X>1</X><Y>3</Y><X>2</X><Y>6</Y><V>a &lt;b&gt; &amp; c</V>", Pages.render("""
            <db.connect url="jdbc:h2:mem:sql" user="sa">
            <db.sql>select x, x * ${n} as Y from system_range(1, 2)</db.sql>
            <db.sql>select 'a &lt;b&gt; &amp; c' as V</db.sql>
            </db.connect>
            """, "var.n=3"));
    }

    @Test
    void updateSetsItsCountInTheEnclosingScope() throws Exception {
        // The insert sets _dbupdatestatus to 3. Inside the query, the delete of rows with a > 1
        // removes 2 rows, and [2] appears there. After the query, the outer value is still 3, so
        // the inner update wrote the count into the query's own scope.
        assertEquals("[3]\n[2][3]\n", Pages.render("""
            <db.connect url="jdbc:h2:mem:update" user="sa">
            <db.update>create table t (a int)</db.update>
            <db.update>insert into t values (1), (2), (${n})</db.update>
            [${_dbupdatestatus}]
            <db.query sql="select 1 as one"><db.update>delete from t where a > ${ONE}</db.update>[${_dbupdatestatus}]</db.query>
            [${_dbupdatestatus}]
            </db.connect>
            """, "var.n=3"));
    }

    @Test
    void failureModesOfQueryAndUpdate() throws Exception {
        // failure="SILENT" logs nothing but still fills lastError. The lower-case "log_warning" is
        // accepted, logs a warning and runs the none child. The failing db.update has no failure
        // attribute, logs an ERROR line, and rendering carries on.
        Pages.Result result = Pages.run("""
            <db.connect url="jdbc:h2:mem:failure" user="sa">
            <db.query sql="select nope1" failure="SILENT">x</db.query>
            [${lastError}]
            <db.query sql="select nope2" failure="log_warning">x<none>none</none></db.query>
            <db.update>insert into nope3 values (1)</db.update>
            </db.connect>
            """);
        // (?s) lets .* cross the line breaks inside the H2 error message before "]\nnone".
        assertTrue(result.page().matches("(?s)\\[Column \"NOPE1\" not found.*\\]\nnone"), result.page());
        assertFalse(result.log().contains("nope1"), result.log());
        assertTrue(result.log().contains("WARNING: db.query encountered an error [select nope2]"), result.log());
        assertTrue(result.log().contains("ERROR: db.update encountered an error [insert into nope3 values (1)]"), result.log());

        // failure="ERROR" aborts the page with an exception, so "after" is never rendered.
        TractionRuntimeException e = assertThrows(TractionRuntimeException.class, () -> Pages.render("""
            <db.connect url="jdbc:h2:mem:failure" user="sa">
            <db.update failure="ERROR">insert into nope4 values (1)</db.update>
            after
            </db.connect>
            """));
        assertEquals("The database query failed.", e.getMessage());
    }

    @Test
    void transactionTurnsAutoCommitOffForItsChildrenThenRestoresIt() throws Exception {
        // Inside db.transaction, autocommit() reports FALSE. An override connection counts 0 rows
        // because the insert is not yet committed. After the transaction, autocommit is TRUE again
        // and a fresh connection counts 1, so the transaction committed when it ended.
        assertEquals("FALSE0TRUE1", Pages.render("""
            <db.connect url="jdbc:h2:mem:tx" user="sa">
            <db.update>create table t (a int)</db.update>
            <db.transaction>
            <db.query sql="select autocommit() as AC">${AC}</db.query>
            <db.update>insert into t values (1)</db.update>
            <db.connect url="jdbc:h2:mem:tx" user="sa" override="true"><db.query sql="${count}">${N}</db.query></db.connect>
            </db.transaction>
            <db.query sql="select autocommit() as AC">${AC}</db.query>
            <db.connect url="jdbc:h2:mem:tx" user="sa" override="true"><db.query sql="${count}">${N}</db.query></db.connect>
            </db.connect>
            """, "var.count=select count(*) as N from t"));
    }

    @Test
    void failedCommitIsHandledByCommitFailedElseTheDefaultConfigurationElseError() throws Exception {
        // The update "shutdown" closes the H2 database inside the transaction, so the commit at
        // its end fails. ${n} gives each run its own database because the previous one was shut
        // down.
        String xml = """
            <db.connect url="jdbc:h2:mem:commit${n}" user="sa">
            <db.transaction commitFailed="${mode}"><db.update>shutdown</db.update>in</db.transaction>
            after
            </db.connect>
            """;
        // The commitFailed attribute ("silent") wins over default.commitFailed=LOG_ERROR. Nothing
        // about the commit is logged and "after" still renders.
        Pages.Result silent = Pages.run(xml, "var.n=1", "var.mode=silent", "default.commitFailed=LOG_ERROR");
        assertEquals("inafter\n", silent.page());
        assertFalse(silent.log().contains("Commit failed"), silent.log());
        // With no mode variable, the configured default LOG_WARNING decides. A warning with the
        // tag location is logged and rendering goes on.
        Pages.Result configured = Pages.run(xml, "var.n=2", "default.commitFailed=LOG_WARNING");
        assertEquals("inafter\n", configured.page());
        assertTrue(configured.log().contains("WARNING: db.transaction (test.xml:2): Commit failed: There was an unexpected error."),
            configured.log());
        // With neither the attribute value nor a configured default, the failed commit throws. The
        // tag location is part of the message.
        TractionRuntimeException e = assertThrows(TractionRuntimeException.class, () -> Pages.render(xml, "var.n=3"));
        assertEquals("db.transaction (test.xml:2): Commit failed", e.getMessage());
    }

    @Test
    void transactionWithoutConnectionFailsToLoad() throws Exception {
        // Without an enclosing connect, db.transaction fails in its SETUP loading stage, and its
        // else child prints lastError.
        Pages.Result result = Pages.run("""
            <journalrequest><db.transaction>in<else>failed: ${lastError}</else></db.transaction></journalrequest>
            """);
        assertEquals("failed: No current Connection.", result.page());
        assertTrue(result.log().startsWith("ERROR: db.transaction (test.xml:1): Loading SETUP failed"), result.log());
    }
}
