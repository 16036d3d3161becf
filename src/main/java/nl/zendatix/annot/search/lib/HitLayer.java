package nl.zendatix.annot.search.lib;

/**
 * The tier in which one layer of a hit was found.
 */
public class HitLayer {
    public String tierName;
    public String tierType;
    public String participant;
    public String annotator;
    /**
     * The aligned column of search.tiers for this tier.
     */
    public boolean aligned;
}
