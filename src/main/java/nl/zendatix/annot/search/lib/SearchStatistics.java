package nl.zendatix.annot.search.lib;

/**
 * The Class SearchStatistics.
 */
public class SearchStatistics {
    public float progress;
    public int nAnnotationsSearched;
    public int nAnnotationsWithHit;
    public int nHits;
    public int nFrequencyInfoItems;
    /**
     * Holds a start timestamp in milliseconds, not an age. getAge returns the milliseconds elapsed
     * since that time.
     */
    private long startAge;
    public SearchStatistics() {
        this.reset();
    }
    public long getAge() {
        return System.currentTimeMillis() - this.startAge;
    }
    public void setStartTime(long startTime) {
        this.startAge = startTime;
    }
    public void reset() {
        this.progress = 0;
        this.nAnnotationsSearched = 0;
        this.nAnnotationsWithHit = 0;
        this.nHits = 0;
        this.nFrequencyInfoItems = 0;
        // reset also restarts the age clock, unless setStartTime is called afterwards.
        this.startAge = System.currentTimeMillis();
    }
}
