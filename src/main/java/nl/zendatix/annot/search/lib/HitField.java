package nl.zendatix.annot.search.lib;

/**
 * The annotation that one pattern of a hit matched, and where in it.
 */
public class HitField {
    public long beginTime;
    public long endTime;
    public int hitPositionInAnnotation;
    public int hitLength;
    /**
     * 1 for the first occurrence; it selects which occurrence gives the position and length.
     */
    public int hitNumberInAnnotation;
    public int positionInTier;
    public String annotation;
}
