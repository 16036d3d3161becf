/*
 * Holds one search's progress and counts as public fields, which MultiPostgresQuery sums across
 * its workers, plus a start time for measuring age.
 */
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
     * A start timestamp in milliseconds. getAge returns the milliseconds elapsed since that time.
     */
    private long startTime;
    public SearchStatistics() {
        this.reset();
    }
    public long getAge() {
        return System.currentTimeMillis() - this.startTime;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    /**
     * The constructor calls this, so a new instance starts with zero counters and an age near 0
     * until setStartTime moves the start.
     */
    public void reset() {
        this.progress = 0;
        this.nAnnotationsSearched = 0;
        this.nAnnotationsWithHit = 0;
        this.nHits = 0;
        this.nFrequencyInfoItems = 0;
        this.startTime = System.currentTimeMillis();
    }
}
