/*
 * Renders pages that hold sectiontable tags and checks the exact text they print. Most tests go
 * through entries, which loads two rows into a fresh in-memory H2 table and runs the tested body
 * once per row inside db.entries. Any extra strings are host properties handed to Pages.render.
 * The checks cover tables set up by attributes, by an entry's property namespace or serialized
 * map, and by a host variable, along with the encoding read back through SectionTableConfig, the
 * error text shown by else children, and the settings that decide expansion and link filtering.
 */
package com.bralatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.bralatix.sectiontable.SectionTableConfig;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SectionTableTest {

    /**
     * Counts calls to entries, and each call puts the next number into the database name, so table
     * e is always created in a database that no earlier call used.
     */
    private static int databases;

    /** Evaluates the body for each entry of Dev:1 and Ops:2, whose properties are the table's columns. */
    private static String entries(String body, String... host) throws Exception {
        // Dev:1 has labels under topic, topic/java and area, plus a JSON config in cfg, while
        // Ops:2 has a null status and cfg and a single area label. The quoted st.* columns take
        // their defaults in both rows, so each entry gets an st namespace whose columns are state
        // and topic. The first placeholder takes the counter and the second takes the body.
        return Pages.render("""
            <db.connect url="jdbc:h2:mem:sectiontable%d" user="sa">
            <db.update>create table e (proj varchar(9), rec int, title varchar(20), status varchar(9), labels varchar(99),
              cfg varchar(99), "st.columns" varchar(20) default 'state,topic', "st.topic.type" varchar(9) default 'labels')</db.update>
            <db.update>insert into e (proj, rec, title, status, labels, cfg) values
              ('Dev', 1, 'First', 'open', 'topic/java,area/ui,topic/sql,topic,topic/java/old', '{"columns":"t","t.type":"title"}'),
              ('Ops', 2, 'Second', null, 'area/db', null)</db.update>
            <db.entries sql="select * from e order by rec" coltype="projnamerecid" colname="proj,rec">%s</db.entries>
            </db.connect>
            """.formatted(++databases, body), host);
    }

    @Test
    void attributeTableSetsItsVariables() throws Exception {
        String page = entries("""
            <sectiontable columns="name,topic" name.type="title" topic.type="labels" checkboxes="yes">
            ${entry.id} ${sectiontable.colspan} ${sectiontable.showtitle} ${sectiontable.showexpand} ${sectiontable.checkboxes} ${entry.field.shouldfilter}
            </sectiontable>""");
        // The body text is printed once per entry, and each line starts with that entry's id.
        assertEquals("Dev:1 2 false true yes true\nOps:2 2 false true yes true\n", page);
    }

    @Test
    void columnsPrintTheCellsOfEachEntry() throws Exception {
        String page = entries("""
            <sectiontable columns="name,status,topic" name.type="title" status.title="State" topic.type="labels">
            <sectiontable.columns>${sectiontable.column.index}:${sectiontable.column.title}=<sectiontable.column.format/>;</sectiontable.columns>
            <sectiontable.columns><sectiontable.column.labels>(${alias})<none>-</none></sectiontable.column.labels></sectiontable.columns>
            </sectiontable>""");
        // A title defaults to the column id unless one is set, as State shows. Topic lists only
        // the direct children of topic, so topic itself and topic/java/old are left out. The
        // labels loop prints none for each column that has no labels, which gives two dashes
        // before (java)(sql) for Dev:1 and three dashes for Ops:2.
        assertEquals("0:name=First;1:State=open;2:topic=java, sql;--(java)(sql)0:name=Second;1:State=;2:topic=;---", page);
    }

    @Test
    void entryPropertyTableReadsTheEntrysNamespace() throws Exception {
        String page = entries("""
            <sectiontable.entryproperty namespace="st">${sectiontable.colspan}<sectiontable.columns> \
            ${sectiontable.column.index}:<sectiontable.column.format/></sectiontable.columns>|</sectiontable.entryproperty>""");
        // The columns come from each entry's st properties, state and topic, at indexes 1 and 2.
        // State is blank because no column of table e is named state.
        assertEquals("3 1: 2:java, sql|3 1: 2:|", page);
    }

    @Test
    void encodingReadBackGivesTheSameColumns() throws Exception {
        String encoding = entries("""
            <sectiontable columns="name,status,topic" name.type="title" status.title="State" topic.type="labels" \
            sectiontable_expand="-1">${sectiontable.encoding}|</sectiontable>""").split("\\|")[0];
        SectionTableConfig config = SectionTableConfig.fromJson64(null, encoding, null);
        assertFalse(config.hasConfigurationError());
        // Only name is a title column, because only name has type title, and the status title set
        // by attribute survives the round trip.
        assertEquals("name:name:true status:State:false topic:topic:false", config.getColumns().stream()
            .map(c -> c.getId() + ":" + c.getTitle() + ":" + c.isTitleColumn()).collect(Collectors.joining(" ")));
        // An expand value of -1 reads back as HIDE.
        assertEquals(SectionTableConfig.ExpansionMode.HIDE, config.getExpansionMode());
    }

    @Test
    void eachColumnTypeShowsItsPartOfTheEntry() throws Exception {
        // The column list is trimmed and its empty item dropped, which leaves six columns, and
        // type names match in any case.
        String page = entries("""
            <sectiontable columns=" t, rec ,kind,areas,topic,old," t.type="Title" kind.property="status" \
            areas.type="labels" areas.labels="area" topic.type="labels" old.type="LABELS" old.labels="topic/java">
            <sectiontable.columns>${sectiontable.column.id}=<sectiontable.column.format separator="+"/>;</sectiontable.columns>
            </sectiontable>""");
        // Rec has no type, so it prints its property. Kind prints status through kind.property,
        // areas shows the children of area, old shows the children of topic/java, and the +
        // separator joins java and sql.
        assertEquals("t=First;rec=1;kind=open;areas=ui;topic=java+sql;old=old;t=Second;rec=2;kind=;areas=db;topic=;old=;", page);
    }

    @Test
    void columnFlagsAndOtherPropertiesVariable() throws Exception {
        String template = """
            <sectiontable otherPropertiesVariable="x" status.title="State" status.nowrap="true">
            <sectiontable.columns>${sectiontable.column.title}/${sectiontable.column.nowrap}/${sectiontable.column.showicons};</sectiontable.columns>
            <else>${errorMessage}</else></sectiontable>""";
        // Variable x supplies the columns and topic.showicons. Both set status.title, and the
        // tag's State wins over the variable's S.
        assertEquals("State/true/false;topic/false/true;".repeat(2), entries(template,
            "var.x={\"columns\":\"status,topic\",\"status.title\":\"S\",\"topic.showicons\":\"on\"}"));
        // Without the variable no columns are given, so the error is printed once per entry.
        assertEquals("No section table columns were given.".repeat(2), entries(template));
    }

    @Test
    void configurationErrorsRunTheElseChildren() throws Exception {
        // The last else ends in a newline, so taking the first line keeps only the pass for Dev:1.
        // A list of blanks and a namespace with no properties both give no columns.
        String page = entries("""
            <sectiontable columns=" , ">table<else>${errorMessage}|</else></sectiontable>
            <sectiontable columns="a,b" b.type="date">table<else>${errorMessage}|</else></sectiontable>
            <sectiontable.entryproperty namespace="none">table<else>${errorMessage}|</else></sectiontable.entryproperty>
            <sectiontable.entryproperty name="missing">table<else>${errorMessage}|</else></sectiontable.entryproperty>
            <sectiontable.entryproperty>table<else>${errorMessage}
            </else></sectiontable.entryproperty>""").split("\n")[0];
        assertEquals("No section table columns were given.|Unknown type 'date' of section table column 'b'.|"
            + "No section table columns were given.|No entry property 'missing' was found in the entry 'Dev:1' to provide "
            + "the source for section table data.|No 'namespace' or 'name' attributes were specified to indicate what "
            + "entry property or properties to use to retrieve the data for the section table.", page);
        assertEquals("No entry found to provide the source for section table data.",
            Pages.render("<sectiontable.entryproperty namespace=\"st\"><else>${errorMessage}</else></sectiontable.entryproperty>"));
    }

    @Test
    void entryPropertyTableReadsASerializedMap() throws Exception {
        String page = entries("""
            <sectiontable.entryproperty name="cfg"><sectiontable.columns><sectiontable.column.format/>;</sectiontable.columns>
            <else>${errorMessage}|</else></sectiontable.entryproperty>""");
        // The cfg of Dev:1 names one title column, t, which prints First, while the null cfg of
        // Ops:2 is reported as not found.
        assertEquals("First;No entry property 'cfg' was found in the entry 'Ops:2' to provide the source for section table data.|", page);
    }

    @Test
    void expansionFollowsTheTableThenTheProject() throws Exception {
        // The modes are 2, 0, -1 and no attribute, in that order, and the semicolon marks the end
        // of each entry's pass.
        String modes = """
            <sectiontable columns="a" sectiontable_expand="2">${sectiontable.showexpand}</sectiontable>
            <sectiontable columns="a" sectiontable_expand="0">${sectiontable.showexpand}</sectiontable>
            <sectiontable columns="a" sectiontable_expand="-1">${sectiontable.showexpand}</sectiontable>
            <sectiontable columns="a">${sectiontable.showexpand};</sectiontable>""";
        // Project 3 is named Dev, so only Dev:1 sees its false setting, which hides expansion for
        // 0 and for no attribute. Ops:2 still shows it, and in both passes 2 shows it while -1
        // hides it.
        assertEquals("truefalsefalsefalse;truetruefalsetrue;",
            entries(modes, "project.3=Dev", "project.3.sectiontable_expand=false"));
        // A renderer without expansion support turns every mode off, including 2.
        assertEquals("falsefalsefalsefalse;falsefalsefalsefalse;",
            entries(modes, "renderer.sectiontable.supports_expansion=false"));
        String outside = "<journalrequest %s>" + modes + "</journalrequest>";
        // With no proj attribute, the false in project.default turns off 0 and the unset mode.
        assertEquals("truefalsefalsefalse;", Pages.render(outside.formatted(""), "project.default.sectiontable_expand=false"));
        // With proj 5, project.default no longer applies, and because project 5 has no setting of
        // its own, those modes show.
        assertEquals("truetruefalsetrue;", Pages.render(outside.formatted("proj=\"5\""), "project.default.sectiontable_expand=false"));
        // The own value no of project 5 turns those modes off.
        assertEquals("truefalsefalsefalse;", Pages.render(outside.formatted("proj=\"5\""), "project.5.sectiontable_expand=no"));
    }

    @Test
    void linksFilterUnlessTheTableOrTheRendererSaysNo() throws Exception {
        String filters = """
            <sectiontable columns="a">${entry.field.shouldfilter}</sectiontable>
            <sectiontable columns="a" links_filter="false">${entry.field.shouldfilter};</sectiontable>""";
        // Links filter by default, and links_filter=false turns filtering off for that table only.
        assertEquals("truefalse;", Pages.render("<journalrequest>" + filters + "</journalrequest>"));
        // An email renderer turns filtering off for both tables.
        assertEquals("falsefalse;", Pages.render("<journalrequest>" + filters + "</journalrequest>", "renderer.email=true"));
    }
}
