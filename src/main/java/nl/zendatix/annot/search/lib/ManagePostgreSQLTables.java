/*
 * Builds the search database's tables in a second schema, search_new, and then puts them in place
 * of schema search. initTables drops and recreates search_new with its six tables, and the time
 * columns are BIGINT or INTEGER as the caller asks. createIndexes adds primary keys and lookup
 * indexes to that new schema. The calls go in the order initTables, loading the data,
 * createIndexes, dropOldData and renameTables, because the rename can only take the name search
 * once no schema of that name is left.
 */
package nl.zendatix.annot.search.lib;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Makes the search database's tables in schema search_new, indexes them and swaps them in for
 * those of schema search.
 */
public class ManagePostgreSQLTables {

    public static void initTables(Statement st, boolean usesLongTimes) throws SQLException {
        String time = usesLongTimes ? "BIGINT" : "INTEGER";
        // Dropping search_new first lets a run start over after an earlier run left a half-built
        // schema behind.
        st.execute("DROP SCHEMA IF EXISTS search_new CASCADE");
        st.execute("CREATE SCHEMA search_new");
        st.execute("CREATE TABLE search_new.nodes (node_id TEXT, transcription_type INTEGER, name TEXT, url TEXT)");
        st.execute("CREATE TABLE search_new.vpaths (node_id TEXT, vpath TEXT, free_for_all BOOLEAN, free_all_users BOOLEAN, group_id TEXT)");
        st.execute("CREATE TABLE search_new.users (user_id TEXT PRIMARY KEY, group_id TEXT)");
        st.execute("CREATE TABLE search_new.fingerprints (node_id TEXT, fingerprint TEXT)");
        st.execute("CREATE TABLE search_new.tiers (tier_id INTEGER, node_id TEXT, transcription_type INTEGER, tier_name TEXT,"
            + " tier_type TEXT, participant TEXT, annotator TEXT, aligned BOOLEAN, n_annotations INTEGER)");
        // SERIAL numbers the annotations in insert order, and those ann_id values are what the
        // search keeps per hit.
        st.execute("CREATE TABLE search_new.annotations (ann_id SERIAL, tier_id INTEGER, position INTEGER,"
            + " begin_time " + time + ", end_time " + time + ", annotation TEXT)");
    }

    public static void createIndexes(Statement st) throws SQLException {
        // Adding a key here fails if the loaded data holds a duplicate id, and in that case
        // search_new is not swapped in.
        st.execute("ALTER TABLE search_new.nodes ADD PRIMARY KEY (node_id)");
        st.execute("ALTER TABLE search_new.fingerprints ADD PRIMARY KEY (node_id)");
        st.execute("ALTER TABLE search_new.tiers ADD PRIMARY KEY (tier_id)");
        st.execute("ALTER TABLE search_new.annotations ADD PRIMARY KEY (ann_id)");
        st.execute("CREATE INDEX ON search_new.vpaths (node_id)");
        st.execute("CREATE INDEX ON search_new.vpaths (vpath)");
        st.execute("CREATE INDEX ON search_new.tiers (node_id)");
        // This index serves the reads of a tier's annotations by tier_id ordered by position, and
        // the context reads by position range.
        st.execute("CREATE INDEX ON search_new.annotations (tier_id, position)");
    }

    public static void dropOldData(Statement st) throws SQLException {
        st.execute("DROP SCHEMA IF EXISTS search CASCADE");
    }

    /**
     * PostgreSQL refuses the rename while a schema named search still exists, so dropOldData must
     * come first.
     */
    public static void renameTables(Statement st) throws SQLException {
        st.execute("ALTER SCHEMA search_new RENAME TO search");
    }
}
