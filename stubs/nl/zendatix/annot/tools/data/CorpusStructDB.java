/*
 * Stand-in for the parser library's access to the corpus structure database (outside code), on
 * the table that stubs/corpusstructure.sql makes.
 */
package nl.zendatix.annot.tools.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import nl.zendatix.corpusstructure.ArchiveObjectsDB;
import nl.zendatix.corpusstructure.CorpusStructureDB;

public class CorpusStructDB {
    private static Connection connection = null;
    private static CorpusStructureDB corpusStructureDB = null;
    private static ArchiveObjectsDB archiveObjectsDB = null;

    public static void setCorpusDB(String url, String user, String pass) {
        try {
            connection = DriverManager.getConnection(url, user, pass);
        } catch (SQLException e) {
            throw new RuntimeException("Cannot connect to the corpus structure database " + url + ": " + e, e);
        }
        corpusStructureDB = new CorpusStructureDB(connection);
        archiveObjectsDB = new ArchiveObjectsDB(connection);
    }

    public static CorpusStructureDB getCorpusStructureDB() {
        return corpusStructureDB;
    }

    public static ArchiveObjectsDB getArchiveObjectsDB() {
        return archiveObjectsDB;
    }

    private static String column(String nodeId, String sql) {
        List<String> value = CorpusStructureDB.select(connection, sql, nodeId);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Unknown node: " + nodeId);
        }
        return value.get(0);
    }

    public static String getFilePathFor(String nodeId) {
        return column(nodeId, "SELECT url FROM corpusnodes WHERE node_id = ?");
    }

    public static String getMimeTypeFor(String nodeId) {
        return column(nodeId, "SELECT format FROM corpusnodes WHERE node_id = ?");
    }
}
