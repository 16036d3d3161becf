package nl.zendatix.annot.search.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * One hit of a query: its file, time span and context, and per layer its tier and per pattern
 * the annotation it matched. An error item has no layers and holds the error in its
 * transcriptionName.
 */
public class SearchHit {
    public String transcriptionNodeId;
    public String transcriptionName;
    public String transcriptionURL;
    public String transcriptionPID;
    /**
     * -1 means no time is set, as for an unaligned hit.
     */
    public long beginTime = -1;
    public long endTime = -1;
    /** the annotations before the hit, nearest first */
    public List<String> leftContext = new ArrayList<String>();
    public List<String> rightContext = new ArrayList<String>();
    public List<HitLayer> layerTiers = new ArrayList<HitLayer>();
    /** per layer, a field per pattern: null for an empty pattern */
    public List<List<HitField>> hitFields = new ArrayList<List<HitField>>();

    /** @return true when the hit has more than one layer or pattern */
    public boolean isComplex() {
        // One layer with one pattern is simple. Two patterns in it, or two layers, make it
        // complex. An error item has no layers and is simple.
        return hitFields.size() > 1 || (hitFields.size() == 1 && hitFields.get(0).size() > 1);
    }
}
