package nl.zendatix.annot.search.lib;

/**
 * One item of a frequency list: an annotation text and how often a query hit it.
 */
public class FrequencyInfo {
    public String annotation;
    /**
     * Raised once per hit, so an annotation text hit twice in one annotation counts 2.
     */
    public int numberOfHits;
    /** the number of items of the frequency list when this one was counted */
    public int nOccurences;
    public int hitPositionInAnnotation;
    public int hitLength;
    /** where the annotation text was first hit */
    public int annId;
    public int fileIndex;
    public int layerIndex;
    public int patternIndex;
}
