/*
 * Runs one search in parallel over a fixed pool of PostgresQuery workers and presents the pool as
 * a single QueryServer. Query settings and cancellation go to every worker, and doQuery splits the
 * domain's node ids round-robin so each worker searches its own share. Statistics are summed
 * across workers. Hits are paged by treating each worker's hit list as one consecutive segment in
 * array order. Frequency info is merged once no worker is running; the synchronized methods share
 * the merged map and its two ordering lists, which doQuery empties so the next read rebuilds them
 * from the new results.
 */
package nl.zendatix.annot.search.lib;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import nl.zendatix.annot.tools.data.AnnexFileTypes;

import org.apache.log4j.Logger;

/**
 * The Class MultiPostgresQuery.
 */
public class MultiPostgresQuery implements QueryServer {

    /**
     * The _logger.
     */
    private static Logger _logger = Logger.getLogger("Searchlib.MultiPostgresQuery");
    
    /**
     * The query farm.
     */
    private PostgresQuery[] _queryFarm;
    
    /**
     * The _query start time for the current query.
     */
    private long _queryStartTime;
    
    /**
     * The _searched annotations.
     */
    private int _searchedAnnotations;

    /**
     * The _frequency map.
     */
    private HashMap<String, FrequencyInfo> _frequencyMap;
    
    /**
     * The _ordered frequency info by annotation.
     */
    private ArrayList<FrequencyInfo> _orderedFrequencyInfoByAnnotation;
    
    /**
     * The _ordered frequency info by frequency.
     */
    private ArrayList<FrequencyInfo> _orderedFrequencyInfoByFrequency;   
    
    /**
     * Instantiates a new multi PostgreSQL query tool.
     * 
     * @param url 
     * @param usr 
     * @param pwd 
     * @param luceneDirectory
     * @param farmSize 
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     */
    public MultiPostgresQuery(String url, String usr, String pwd, File luceneDirectory, int farmSize) throws IOException, SQLException {
        // Until doQuery resets it, the age reported by getSearchStatistics counts from
        // construction.
        this._queryStartTime = System.currentTimeMillis();
        this._searchedAnnotations = 0;
        this._frequencyMap = new HashMap<String, FrequencyInfo>();
        this._orderedFrequencyInfoByAnnotation = new ArrayList<FrequencyInfo>();
        this._orderedFrequencyInfoByFrequency = new ArrayList<FrequencyInfo>();

        // farmSize fixes the number of workers for the object's life; each worker is named with
        // its 1-based index and the creation time in milliseconds, e.g. "MultiThreaded_2_"
        // followed by that clock value.
        this._queryFarm = new PostgresQuery[farmSize];
        for (int i=0; i<this._queryFarm.length; ++i) {
            this._queryFarm[i] = new PostgresQuery(url, usr, pwd, luceneDirectory, "MultiThreaded_"+(i+1)+"_"+System.currentTimeMillis());
        }
    }

    /* (non-Javadoc)
     * @see nl.zendatix.annot.search.lib.QueryServer#setSimpleQuery(java.lang.String, java.lang.String, boolean, java.lang.String, java.util.ArrayList)
     */
    @Override
    public void setSimpleQuery(
            String pattern, 
            String matchScope, 
            boolean caseInsensitive, 
            String matchMode, 
            ArrayList<String> tierConstraints) {
        // Every worker gets identical settings; only the node subset handed out in doQuery differs
        // between them.
        for (int i=0; i<this._queryFarm.length; ++i) {
            this._queryFarm[i].setSimpleQuery(pattern, matchScope, caseInsensitive, matchMode, tierConstraints);
        }
    }
    
    /* (non-Javadoc)
     * @see nl.zendatix.annot.search.lib.QueryServer#setGlobalTimeConstraints(long, long, long, long)
     */
    @Override
    public void setGlobalTimeConstraints(long minDuration, long maxDuration, long minStart, long maxEnd) {
        for (int i=0; i<this._queryFarm.length; ++i) {
            this._queryFarm[i].setGlobalTimeConstraints(minDuration, maxDuration, minStart, maxEnd);
        }
    }
    
    /* (non-Javadoc)
     * @see nl.zendatix.annot.search.lib.QueryServer#createLayers(java.lang.String)
     */
    @Override
    public void createLayers(String encodedQuery) {
        for (int i=0; i<this._queryFarm.length; ++i) {
            this._queryFarm[i].createLayers(encodedQuery);
        }
    }

    /* (non-Javadoc)
     * @see nl.zendatix.annot.search.lib.QueryServer#isRunning()
     */
    @Override
    public boolean isRunning() {
        // The loop stops at the first running worker, so the result is false only when no worker
        // is running.
        boolean isRunning = false;
        for (int i=0; i<this._queryFarm.length; ++i) {
            if (this._queryFarm[i].isRunning()) {
                isRunning = true;
                break;
            }
        }
         // if any query is still running return true:
        return isRunning;
    }
    
    /* (non-Javadoc)
     * @see nl.zendatix.annot.search.lib.QueryServer#getSearchStatistics()
     */
    @Override
    synchronized public SearchStatistics getSearchStatistics() {
        SearchStatistics combinedStats = new SearchStatistics();

        /* TODO: does this query start time show correct age for the entire farm?
         *       a better approach would be to make sure our own query start time
         *       equals that of one of (or the active part of) the query-farm. */
        combinedStats.setStartTime(this._queryStartTime);

        // Progress is averaged with equal weight per worker, whatever the size of its share:
        // workers at 0.5 and 1.0 give 0.75. Hit counts are plain sums.
        for (int i=0; i<this._queryFarm.length; ++i) {
            SearchStatistics oneStat = this._queryFarm[i].getSearchStatistics();
            combinedStats.progress += oneStat.progress;
            combinedStats.nAnnotationsWithHit += oneStat.nAnnotationsWithHit;
            combinedStats.nHits += oneStat.nHits;
        }
        combinedStats.progress /= this._queryFarm.length;
        // Frequency items show as 0 while any worker runs, because merging waits for all workers;
        // once all are done this call triggers the merge and reports the number of distinct
        // annotations in the merged map.
        if (this.isRunning()) {
            combinedStats.nFrequencyInfoItems = 0;
        }
        else {
            this.setupFrequencyInfo();
            combinedStats.nFrequencyInfoItems = this._frequencyMap.size();
        }
        // This is the domain total computed in doQuery, not a figure reported by the workers.
        combinedStats.nAnnotationsSearched = this._searchedAnnotations;
        
        return combinedStats;
    }

    /* (non-Javadoc)
     * @see nl.zendatix.annot.search.lib.QueryServer#doQuery(nl.zendatix.annot.search.lib.TierCollection, java.util.List, java.lang.String)
     */
    @Override
    synchronized public void doQuery(
            TierCollection domain, 
            List<Integer> fileTypes, 
            String encodedQuery) {
        HashSet<String> domainNodeIds = new HashSet<String>();
        this._queryStartTime = System.currentTimeMillis();
        // Clearing the merged frequency data makes setupFrequencyInfo rebuild it from the new
        // results instead of returning the previous query's merge.
        this._frequencyMap.clear();
        this._orderedFrequencyInfoByAnnotation.clear();
        this._orderedFrequencyInfoByFrequency.clear();
        int i, annotationsInDomain = 0;
        // With a null list every file type from 0 to AnnexFileTypes.getFileTypeCount()-1 is
        // included. Node ids go into a set, so a node listed under several types is searched once,
        // while annotation counts are summed per type.
        if (fileTypes != null) {
            for (i=0; i<fileTypes.size(); ++i) {
                domainNodeIds.addAll(domain.getNodesForType(fileTypes.get(i)));
                annotationsInDomain += domain.getAnnoCountForType(fileTypes.get(i));
            }
        }
        else {
            for (i=0; i<AnnexFileTypes.getFileTypeCount(); ++i) {
                domainNodeIds.addAll(domain.getNodesForType(i));
                annotationsInDomain += domain.getAnnoCountForType(i);
            }
        }
        this._searchedAnnotations = annotationsInDomain;
        
        List<HashSet<String>> subDomains = new ArrayList<HashSet<String>>();
        for (i=0; i<this._queryFarm.length; ++i) {
            subDomains.add(new HashSet<String>());
        }
        // Nodes are dealt out in the set's iteration order: with 5 nodes and 2 workers, the first
        // worker gets the 1st, 3rd and 5th node and the second gets the 2nd and 4th.
        i = 0;
        for (String nodeId : domainNodeIds) {
            subDomains.get(i).add(nodeId);
            ++i;
            if (i >= this._queryFarm.length) {
                i = 0;
            }
        }
        
        // The tier filter is built once from the same fileTypes, null included, and shared by all
        // workers.
        String tierConstraintSQL = domain.getRawSQLFilter(fileTypes);
        for (i=0; i<this._queryFarm.length; ++i) {
            this._queryFarm[i].doQuery(subDomains.get(i), tierConstraintSQL, encodedQuery);
        }
    }
 
    /* (non-Javadoc)
     * @see nl.zendatix.annot.search.lib.QueryServer#cancelQuery()
     */
    @Override
    public void cancelQuery() {
        for (int i=0; i<this._queryFarm.length; ++i) {
            this._queryFarm[i].cancelQuery();
        }
    }
 
    
    /* (non-Javadoc)
     * @see nl.zendatix.annot.search.lib.QueryServer#getViewerParametersFor(int, int)
     */
    @Override
    public ArrayList<Object> getViewerParametersFor(int annId, int fileId) {
        // any worker can answer this, so ask the first one
        return this._queryFarm[0].getViewerParametersFor(annId, fileId);
    }
 
    /* (non-Javadoc)
     * @see nl.zendatix.annot.search.lib.QueryServer#getHits(int, int, int)
     */
    @Override
    public ArrayList<SearchHit> getHits(int fromIndex, int count, int contextSize) {
        ArrayList<SearchHit> hitList = new ArrayList<SearchHit>();
        SearchHit errorHit = null;
        int originalCount = count, i, workerOffset, nextOffset, workerSize, subFrom, subCount;
        workerOffset = 0;
        // Worker i covers global indices from the sum of the earlier workers' nHits up to that sum
        // plus its own nHits. With sizes 10, 5, 8, fromIndex 12 and count 6: worker 1 (0 to 10) is
        // skipped, worker 2 gives subFrom 2 and subCount clipped to 3, worker 3 gives subFrom
        // clamped from -3 to 0 and subCount 3, and count reaches 0.
        for (i=0; i<this._queryFarm.length; ++i) {
            workerSize = this._queryFarm[i].getSearchStatistics().nHits;
            nextOffset = workerOffset + workerSize;
            if (fromIndex < nextOffset) {
                subFrom = fromIndex - workerOffset;
                // Later workers start at their own index 0, since the requested range runs
                // straight on into them.
                if (subFrom < 0) {
                    subFrom = 0;
                }
                subCount = count;
                if ((subFrom + subCount) > workerSize) {
                    subCount = workerSize - subFrom;
                }
                ArrayList<SearchHit> workerHits = this._queryFarm[i].getHits(subFrom, subCount, contextSize);
                // A short reply is taken to end with an error item, which is removed and kept as
                // errorHit (a later short worker replaces it); count then drops only by the real
                // hits.
                if (workerHits.size() < subCount) {
                    _logger.debug("Hit list truncated at "+hitList.size()+" of "+originalCount+" hits, offset: "+fromIndex+" by worker: "+(i+1)+" of "+this._queryFarm.length);
                    if (!workerHits.isEmpty()) {
                        errorHit = workerHits.remove(workerHits.size()-1);
                    }
                }
                count -= workerHits.size();
                hitList.addAll(workerHits);
            }
            // count reaches 0 only when every requested hit has arrived as a real hit.
            if (count == 0) {
                break;
            }
            workerOffset = nextOffset;
        }
        if (count == 0) {
            // everything OK
            return hitList;
        }
        // With no error item captured, the partial list is returned unchanged.
        if (errorHit == null) {
            _logger.error("Returned "+hitList.size()+" real hits while "+originalCount+" were requested, offset: "+fromIndex
                    +" (caller too optimistic about stats?)");
            return hitList;
        }
        // With one hit missing and no real hits, the error item is dropped rather than returned on
        // its own.
        if ((count == 1) && hitList.isEmpty()) {
            _logger.warn("One item requested at offset "+fromIndex+" but none available, returning nothing, not even an error item");
            return hitList;
        }
        // With exactly one hit missing, the last real hit is removed before the error item is
        // appended: 5 requested and 4 real gives 3 real hits plus the error item.
        if (count == 1) {
            hitList.remove(hitList.size()-1);
        }
        _logger.warn("Returned "+hitList.size()+" real hits and 1 error item while "+originalCount+" were requested, offset: "+fromIndex
                +" (caller too optimistic about stats?)");
        // In every other case the error item goes after all real hits.
        hitList.add(errorHit);
        return hitList;
    }
 
    /* (non-Javadoc)
     * @see nl.zendatix.annot.search.lib.QueryServer#getFrequencyInfo(int, int, boolean)
     */
    @Override
    synchronized public ArrayList<FrequencyInfo> getFrequencyInfo(int fromIndex, int count, boolean sortByFreq) {
        // While a worker still runs and nothing is cached, the map stays empty and the helper gets
        // empty collections; the ordering lists are passed along with the map and were emptied
        // when it was last rebuilt.
        this.setupFrequencyInfo();
        return FrequencyInfoTools.getFrequencyInfo(this._frequencyMap, this._orderedFrequencyInfoByAnnotation, this._orderedFrequencyInfoByFrequency, fromIndex, count, sortByFreq);
    }
    
    synchronized private void setupFrequencyInfo() {
        int items;
        // A non-empty map marks the cache, so an empty merge result is recomputed on every call.
        if (this._frequencyMap.size() > 0) {
            // frequency info has already been collected
            return;
        }
        // Merging is refused while any worker runs, so partial worker results are never cached.
        if (this.isRunning()) {
            return;            
        }
        
        this._frequencyMap.clear();
        this._orderedFrequencyInfoByAnnotation.clear();
        this._orderedFrequencyInfoByFrequency.clear();
        for (int i=0; i<this._queryFarm.length; ++i) {
            // Each worker's full list is fetched in one unsorted call sized by its own item count;
            // workers with no items are skipped.
            items = this._queryFarm[i].getSearchStatistics().nFrequencyInfoItems;
            if (items == 0) {
                continue;
            }
            ArrayList<FrequencyInfo> subInfo = this._queryFarm[i].getFrequencyInfo(0, items, false);
            for (int j=0; j<subInfo.size(); ++j) {
                FrequencyInfo info = subInfo.get(j);
                // The helper records this annotation in the merged map, which the lookup below
                // shows is keyed by the annotation text.
                FrequencyInfoTools.updateFrequencyStatistics(
                    this._frequencyMap,
                    info.annotation, 
                    info.annId, 
                    info.fileIndex,
                    info.layerIndex,
                    info.patternIndex);
                FrequencyInfo mergedInfo = this._frequencyMap.get(info.annotation);
                if (mergedInfo != null) {
                    // On top of the helper call, the merged hit count grows by this worker's
                    // numberOfHits minus one, so a worker entry with 1 hit adds nothing here.
                    mergedInfo.numberOfHits += info.numberOfHits - 1;
                    // Position and length are copied only when at least one is non-zero, so a zero
                    // pair from a later worker never overwrites values already set.
                    if ((info.hitLength != 0) || (info.hitPositionInAnnotation != 0)) {
                        mergedInfo.hitLength = info.hitLength;
                        mergedInfo.hitPositionInAnnotation = info.hitPositionInAnnotation;
                    }
                    // nOccurences takes the number of distinct annotations merged so far, so
                    // entries last touched early in the merge hold smaller values.
                    mergedInfo.nOccurences = this._frequencyMap.size();
                }
            }
        }
    }
}
