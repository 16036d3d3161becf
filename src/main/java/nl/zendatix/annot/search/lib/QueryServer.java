package nl.zendatix.annot.search.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * A search over the search database: set a query, run it on a domain, then read its statistics,
 * hits and frequency list.
 */
public interface QueryServer {

    void setSimpleQuery(String pattern, String matchScope, boolean caseInsensitive, String matchMode, ArrayList<String> tierConstraints);

    /**
     * A zero leaves that limit off.
     */
    void setGlobalTimeConstraints(long minDuration, long maxDuration, long minStart, long maxEnd);

    void createLayers(String encodedQuery);

    boolean isRunning();

    SearchStatistics getSearchStatistics();

    /**
     * Runs in the background: poll isRunning until it is false before reading statistics, hits or
     * frequencies.
     */
    void doQuery(TierCollection domain, List<Integer> fileTypes, String encodedQuery);

    void cancelQuery();

    ArrayList<Object> getViewerParametersFor(int annId, int fileId);

    ArrayList<SearchHit> getHits(int fromIndex, int count, int contextSize);

    ArrayList<FrequencyInfo> getFrequencyInfo(int fromIndex, int count, boolean sortByFreq);
}
