/*
 * Stand-in for the annotation parser's tier (outside code).
 */
package nl.zendatix.annot.tools.data;

import java.util.ArrayList;
import java.util.List;

public class AnnexTier {
    public String name;
    public String type;
    public String participant;
    public String annotator;
    public List<AnnexAnnotation> annotations = new ArrayList<AnnexAnnotation>();

    public AnnexTier(String name, String type, String participant, String annotator) {
        this.name = name;
        this.type = type;
        this.participant = participant;
        this.annotator = annotator;
    }
}
