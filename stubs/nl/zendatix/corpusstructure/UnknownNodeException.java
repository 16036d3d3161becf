/*
 * Stand-in for the corpus structure's exception for an unknown node id (outside code).
 */
package nl.zendatix.corpusstructure;

public class UnknownNodeException extends Exception {
    public UnknownNodeException(String nodeId) {
        super("Unknown node: " + nodeId);
    }
}
