package nl.zendatix.annot.search.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Counts hits per annotation text and gives the frequency list in order.
 */
public class FrequencyInfoTools {

    /** Counts one hit of the annotation text: a new entry, or one more for the entry there. */
    public static void updateFrequencyStatistics(HashMap<String, FrequencyInfo> frequencyMap, String annotation,
            int annId, int fileIndex, int layerIndex, int patternIndex) {
        // Keyed by text, so equal texts in different annotations share one entry, which keeps the
        // ids of the first hit.
        FrequencyInfo info = frequencyMap.get(annotation);
        if (info == null) {
            info = new FrequencyInfo();
            info.annotation = annotation;
            info.annId = annId;
            info.fileIndex = fileIndex;
            info.layerIndex = layerIndex;
            info.patternIndex = patternIndex;
            frequencyMap.put(annotation, info);
        }
        info.numberOfHits++;
        // Set again on every hit, to the size of the map at that moment.
        info.nOccurences = frequencyMap.size();
    }

    /**
     * Fills the ordered lists from the map when they are empty, then returns count items from
     * fromIndex on, by annotation text or by number of hits (most first).
     */
    public static ArrayList<FrequencyInfo> getFrequencyInfo(HashMap<String, FrequencyInfo> frequencyMap,
            ArrayList<FrequencyInfo> byAnnotation, ArrayList<FrequencyInfo> byFrequency, int fromIndex, int count, boolean sortByFreq) {
        // The lists are built only while byAnnotation is empty; entries added to the map later
        // appear only after the caller clears both lists.
        if (byAnnotation.isEmpty() && !frequencyMap.isEmpty()) {
            byAnnotation.addAll(frequencyMap.values());
            Collections.sort(byAnnotation, new Comparator<FrequencyInfo>() {
                public int compare(FrequencyInfo a, FrequencyInfo b) {
                    return a.annotation.compareTo(b.annotation);
                }
            });
            byFrequency.clear();
            // Copied from the list sorted by text, and Collections.sort is stable, so items with
            // equal counts stay in text order.
            byFrequency.addAll(byAnnotation);
            Collections.sort(byFrequency, new Comparator<FrequencyInfo>() {
                public int compare(FrequencyInfo a, FrequencyInfo b) {
                    return b.numberOfHits - a.numberOfHits;
                }
            });
        }
        ArrayList<FrequencyInfo> ordered = sortByFreq ? byFrequency : byAnnotation;
        int from = Math.max(0, fromIndex);
        // A negative count or a fromIndex past the end gives an empty list; with 10 items, from 8
        // and count 5 gives items 8 and 9.
        int to = Math.min(ordered.size(), from + Math.max(0, count));
        // A copy, so callers cannot change the ordered lists.
        return new ArrayList<FrequencyInfo>(from < to ? ordered.subList(from, to) : new ArrayList<FrequencyInfo>());
    }
}
