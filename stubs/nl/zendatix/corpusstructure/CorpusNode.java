/*
 * Stand-in for a node of the corpus structure (outside code).
 */
package nl.zendatix.corpusstructure;

public class CorpusNode {
    private final int nodeType;
    private final String vpath;

    public CorpusNode(int nodeType, String vpath) {
        this.nodeType = nodeType;
        this.vpath = vpath;
    }

    /** 2 corpus, 1 session, 8 annotation file */
    public int getNodeType() {
        return nodeType;
    }

    /** the path of the node's ancestors, '' for the root */
    public String getCanonicalVPath() {
        return vpath;
    }
}
