package nl.zendatix.annot.search.lib;

/**
 * Counts of one ingest run, per format or in total.
 */
public class IngestStats {
    public int nFiles;
    public int nExist;
    public int nPermissionDenied;
    public int nNotParsable;
    public int nDBProblems;
    public int nEmpty;
    public int nTiers;
    /**
     * The size below is a long because characters summed over a whole ingest can pass the int
     * range.
     */
    public int nAnnotations;
    /** characters of all annotation values */
    public long annotationsSize;
}
