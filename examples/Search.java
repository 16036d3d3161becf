import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import nl.zendatix.annot.search.lib.FrequencyInfo;
import nl.zendatix.annot.search.lib.MultiPostgresQuery;
import nl.zendatix.annot.search.lib.SearchClient;
import nl.zendatix.annot.search.lib.SearchHit;
import nl.zendatix.annot.search.lib.SearchStatistics;
import nl.zendatix.annot.search.lib.TierCollection;
import nl.zendatix.annot.search.lib.XmlHelpers;

/**
 * Does the web front end's part of a search: an anonymous user's domain below a top node, a
 * simple query for a pattern, then the statistics, the hits and the frequency list as XML.
 *
 * java -cp target/SearchDBIngester.jar [-Dmatch="exact match"|"regular expression"] [-DcaseSensitive=true]
 *     examples/Search.java URL USER PASSWORD TOPNODE PATTERN [LUCENEDIR]
 */
public class Search {
    /**
     * Needs URL, USER, PASSWORD, TOPNODE and PATTERN; a sixth argument, when given, is the Lucene
     * directory.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("Usage: java -cp target/SearchDBIngester.jar examples/Search.java URL USER PASSWORD TOPNODE PATTERN [LUCENEDIR]");
            System.exit(1);
        }
        SearchClient client = new SearchClient(args[0], args[1], args[2]);
        TierCollection domain = new TierCollection(client, null, Arrays.asList(args[3]));
        MultiPostgresQuery query = new MultiPostgresQuery(args[0], args[1], args[2], args.length > 5 ? new File(args[5]) : null, 2);
        // Boolean.getBoolean is false when the property is absent, so the search is
        // case-insensitive unless -DcaseSensitive=true is given.
        query.setSimpleQuery(args[4], "annotation", !Boolean.getBoolean("caseSensitive"),
            System.getProperty("match", "substring match"), new ArrayList<String>());
        query.doQuery(domain, null, null);
        // doQuery returns at once while the search runs in other threads, so poll until it ends
        // before reading any results.
        while (query.isRunning()) {
            Thread.sleep(50);
        }
        // The statistics are read after the run, so their counts cover every hit and frequency
        // item.
        SearchStatistics stats = query.getSearchStatistics();
        System.out.println("annotations searched: " + stats.nAnnotationsSearched + ", with a hit: " + stats.nAnnotationsWithHit
            + ", hits: " + stats.nHits + ", frequency items: " + stats.nFrequencyInfoItems);
        for (SearchHit hit : query.getHits(0, stats.nHits, 3)) {
            System.out.print(XmlHelpers.getHitAsXML(hit));
        }
        for (FrequencyInfo info : query.getFrequencyInfo(0, stats.nFrequencyInfoItems, true)) {
            System.out.print(XmlHelpers.getFreqInfoAsXML(info));
        }
        query.cancelQuery();
        client.close();
        System.exit(0);
    }
}
