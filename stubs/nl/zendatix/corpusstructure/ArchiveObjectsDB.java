/*
 * Stand-in for the archive's access rights (outside code): the readers column of the table that
 * stubs/corpusstructure.sql makes.
 */
package nl.zendatix.corpusstructure;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArchiveObjectsDB {
    private final Connection connection;

    public ArchiveObjectsDB(Connection connection) {
        this.connection = connection;
    }

    private List<String> readersOf(String nodeId) {
        List<String> readers = CorpusStructureDB.select(connection, "SELECT readers FROM corpusnodes WHERE node_id = ?", nodeId);
        if (readers.isEmpty() || readers.get(0) == null) {
            return new ArrayList<String>();
        }
        List<String> ids = new ArrayList<String>();
        for (String reader : readers.get(0).split(",")) {
            ids.add(reader.trim());
        }
        return ids;
    }

    public boolean hasReadAccess(String nodeId, String userId) {
        List<String> readers = readersOf(nodeId);
        return readers.contains(userId) || readers.contains("everybody")
            || (readers.contains("anyAuthenticatedUser") && !"everybody".equals(userId));
    }

    /** The named user ids that may read the node. */
    public String[] getReaders(String nodeId) {
        List<String> readers = readersOf(nodeId);
        readers.removeAll(Arrays.asList("everybody", "anyAuthenticatedUser", ""));
        return readers.toArray(new String[0]);
    }
}
