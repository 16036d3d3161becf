/*
 * Stand-in for the archive's corpus structure database (outside code), on the table that
 * stubs/corpusstructure.sql makes.
 */
package nl.zendatix.corpusstructure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CorpusStructureDB {
    private final Connection connection;

    public CorpusStructureDB(Connection connection) {
        this.connection = connection;
    }

    /** The first column of the rows that the query finds, for the stand-ins of this database. */
    public static List<String> select(Connection connection, String sql, Object... parameters) {
        List<String> values = new ArrayList<String>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                ps.setObject(i + 1, parameters[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Corpus structure query failed: " + e, e);
        }
        return values;
    }

    public String getRootNodeId() {
        List<String> root = select(connection, "SELECT node_id FROM corpusnodes WHERE vpath = ''");
        return root.isEmpty() ? null : root.get(0);
    }

    /** The nodes below nodeId of that type and one of those formats, ordered by node id. */
    public String[] getDescendants(String nodeId, int nodeType, String[] formats, String unused, boolean unused2) {
        List<String> nodes = select(connection, "SELECT node_id FROM corpusnodes WHERE vpath LIKE '%/' || ? || '%'"
            + " AND node_type = ? AND format = ANY(?) ORDER BY node_id", nodeId, nodeType, formats);
        return nodes.toArray(new String[0]);
    }

    public CorpusNode getCorpusNode(String nodeId) throws UnknownNodeException {
        List<String> node = select(connection, "SELECT node_type || ' ' || vpath FROM corpusnodes WHERE node_id = ?", nodeId);
        if (node.isEmpty()) {
            throw new UnknownNodeException(nodeId);
        }
        String[] typeAndPath = node.get(0).split(" ", 2);
        return new CorpusNode(Integer.parseInt(typeAndPath[0]), typeAndPath[1]);
    }
}
