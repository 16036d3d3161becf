/*
 * Stand-in for the archive's node id utilities (outside code): node ids are "N" + number + "#".
 */
package nl.zendatix.corpusstructure;

public class NodeIdUtils {

    public static boolean isNodeId(String nodeId) {
        return nodeId != null && nodeId.matches("N[0-9]{1,9}#");
    }

    public static int TOINT(String nodeId) {
        if (!isNodeId(nodeId)) {
            throw new IllegalArgumentException("Not a node id: " + nodeId);
        }
        return Integer.parseInt(nodeId.substring(1, nodeId.length() - 1));
    }

    public static String TONODEID(int nodeNumber) {
        return "N" + nodeNumber + "#";
    }
}
