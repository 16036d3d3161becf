/*
 * Ingests the test corpus once per class and runs queries through PostgresQuery, a single worker,
 * and MultiPostgresQuery, here with two workers. Queries are built either with setSimpleQuery or
 * as encoded strings made of layers, with fields joined by FIELD_SPLITTER, tier constraints by
 * TIER_SPLITTER and layers by LAYER_SPLITTER. Every query is asynchronous: doQuery starts it and
 * the helpers poll isRunning before reading statistics, hits or frequencies. Global time
 * constraints persist on a worker between its queries.
 */
package nl.zendatix.annot.search.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The mode field of a pattern: the field name, a case mode and a match mode joined by
     * MODE_SPLITTER.
     */
    private static final String SUBSTRING = mode(" case insensitive", " substring match");
    private static File index;
    private static SearchClient client;
    private static TierCollection domain;

    @BeforeClass
    public static void ingest() throws Exception {
        index = TestCorpus.ingest(tmp.getRoot());
        client = new SearchClient(TestCorpus.SEARCH_DB, "postgres", "");
        // The domain holds the corpus root N1#, so a run on it covers every ingested node under
        // it.
        domain = new TierCollection(2, client, "Special:Admin", Arrays.asList("N1#"));
    }

    @AfterClass
    public static void close() {
        client.close();
    }

    private static String mode(String caseMode, String matchMode) {
        return "annotation" + PostgresQuery.MODE_SPLITTER + caseMode + PostgresQuery.MODE_SPLITTER + matchMode;
    }

    /** A layer: its tier constraints, then pattern, mode, inner and outer constraint of each pattern. */
    private static String layer(String... fields) {
        StringBuilder layer = new StringBuilder(fields[0]);
        for (int i = 1; i < fields.length; i++) {
            layer.append(PostgresQuery.FIELD_SPLITTER).append(fields[i]);
        }
        return layer.toString();
    }

    private static PostgresQuery worker(File luceneDirectory) throws Exception {
        return new PostgresQuery(TestCorpus.SEARCH_DB, "postgres", "", luceneDirectory, "test");
    }

    private static void waitFor(PostgresQuery query) throws InterruptedException {
        // Polls every 10 ms; the statistics and hits are read only once the query has stopped.
        while (query.isRunning()) {
            Thread.sleep(10);
        }
    }

    private static void runOnDomain(QueryServer query) throws InterruptedException {
        // A null encoded query makes the run use the query set earlier by setSimpleQuery.
        query.doQuery(domain, null, null);
        while (query.isRunning()) {
            Thread.sleep(10);
        }
    }

    /** Per hit, the annotations of its non-empty patterns, '|' between them. */
    private static List<String> found(PostgresQuery query, String encodedQuery) throws Exception {
        // Searches the three ingested nodes by id, bypassing the domain, then reads every hit the
        // statistics report.
        query.doQuery(new HashSet<String>(Arrays.asList("N4#", "N5#", "N8#")), null, encodedQuery);
        waitFor(query);
        List<String> found = new ArrayList<String>();
        for (SearchHit hit : query.getHits(0, query.getSearchStatistics().nHits, 0)) {
            StringBuilder annotations = new StringBuilder();
            for (List<HitField> fields : hit.hitFields) {
                for (HitField field : fields) {
                    // An empty pattern leaves a null field, which adds nothing; '|' goes only
                    // between annotations, e.g. "Ik hoor de|vogeltjes fluiten".
                    annotations.append(field == null ? "" : (annotations.length() > 0 ? "|" : "") + field.annotation);
                }
            }
            found.add(annotations.toString());
        }
        return found;
    }

    private static Map<String, Integer> frequencies(List<FrequencyInfo> infos) {
        Map<String, Integer> frequencies = new HashMap<String, Integer>();
        for (FrequencyInfo info : infos) {
            frequencies.put(info.annotation, info.numberOfHits);
        }
        return frequencies;
    }

    @Test
    public void searchGivesHitsAndFrequenciesAsXml() throws Exception {
        MultiPostgresQuery query = new MultiPostgresQuery(TestCorpus.SEARCH_DB, "postgres", "", null, 2);
        query.setSimpleQuery("DE", "annotation", true, "substring match", new ArrayList<String>());
        runOnDomain(query);
        SearchStatistics stats = query.getSearchStatistics();
        assertEquals(4, stats.nHits);
        // All nine annotations of the corpus are searched, because no index narrows the tiers.
        assertEquals(9, stats.nAnnotationsSearched);
        assertEquals(4, stats.nFrequencyInfoItems);
        StringBuilder xml = new StringBuilder();
        for (SearchHit hit : query.getHits(0, 4, 1)) {
            xml.append(XmlHelpers.getHitAsXML(hit));
        }
        // With a context size of 1 the left context holds only the annotation just before "de
        // vogel", and the right context is empty because nothing follows it in the tier.
        assertTrue(xml.toString(), xml.toString().contains("<hit complex=\"false\" beginTime=\"2000\" endTime=\"2900\""
            + " transcriptionNodeId=\"N4#\" transcriptionName=\"a.eaf\" transcriptionURL=\"" + tmp.getRoot() + "/Annotations/a.eaf\" >\n"
            + "\t<leftContext>vogeltjes fluiten</leftContext>\n\t<rightContext></rightContext>\n"
            + "\t<layer tierName=\"tier0\" tierType=\"orth\" aligned=\"true\" >\n\t\t<field beginTime=\"2000\" endTime=\"2900\""
            + " hitPositionInAnnotation=\"0\" hitLength=\"2\" hitNumberInAnnotation=\"1\" positionInTier=\"2\" >de vogel</field>"));
        assertTrue(xml.toString().contains("transcriptionName=\"auth.txt\""));
        StringBuilder frequencies = new StringBuilder();
        for (FrequencyInfo info : query.getFrequencyInfo(0, 4, false)) {
            frequencies.append(XmlHelpers.getFreqInfoAsXML(info));
        }
        // Unsorted, the frequency list begins with the first annotation hit, "Ik hoor de".
        assertTrue(frequencies.toString().startsWith("<hit><annotation>Ik hoor de</annotation>"));
        assertTrue(frequencies.toString().contains("<annotation>de kat</annotation><occurences>"));
    }

    @Test
    public void patternsAndConstraintsOfALayer() throws Exception {
        PostgresQuery query = worker(null);
        assertEquals(Arrays.asList("Ik hoor de", "de vogel", "de hond blaft", "de kat"), found(query, layer("", "de", SUBSTRING, "", "")));
        assertEquals(Arrays.asList(), found(query, layer("", "De", mode(" case sensitive", " substring match"), "", "")));
        assertEquals(Arrays.asList("de kat"), found(query, layer("", "DE KAT", mode(" case insensitive", " exact match"), "", "")));
        assertEquals(Arrays.asList("de vogel", "de hond blaft", "de kat"),
            found(query, layer("", "^de\\b", mode(" case sensitive", " regular expression"), "", "")));
        // An invalid regular expression yields no hits rather than an error.
        assertEquals(Arrays.asList(), found(query, layer("", "([", mode(" case sensitive", " regular expression"), "", "")));
        // inner constraints: the next annotation, or N further; an empty pattern matches any; NOT
        assertEquals(Arrays.asList("Ik hoor de|vogeltjes fluiten"), found(query, layer("", "hoor", SUBSTRING, "", "", "vogel", SUBSTRING, "", "")));
        // An inner constraint of 2 skips one annotation: "hoor" pairs with "de vogel", not with
        // "vogeltjes fluiten".
        assertEquals(Arrays.asList("Ik hoor de|de vogel"), found(query, layer("", "hoor", SUBSTRING, "2", "", "vogel", SUBSTRING, "", "")));
        assertEquals(Arrays.asList("de kat"), found(query, layer("", "", "", "", "", "kat", SUBSTRING, "", "")));
        // NOT(de) matches the next annotation only if it does not contain "de".
        assertEquals(Arrays.asList("Ik hoor de|vogeltjes fluiten"), found(query, layer("", "de", SUBSTRING, "", "", "NOT(de)", SUBSTRING, "", "")));
        // tier constraints: a tier meets all of its layer's
        String tier1 = "tier_name=tier1";
        assertEquals(Arrays.asList("birds whistle", "birds again"), found(query, layer(tier1, "birds", SUBSTRING, "", "")));
        assertEquals(Arrays.asList(), found(query, layer(tier1 + PostgresQuery.TIER_SPLITTER + "tier_type=gloss", "birds", SUBSTRING, "", "")));
        assertEquals(Arrays.asList(), found(query, layer("tier_id=1025", "birds", SUBSTRING, "", "")));
        // outer constraints against the previous layer, in the same file
        String vogel = layer("", "vogel", SUBSTRING, "", "") + PostgresQuery.LAYER_SPLITTER;
        assertEquals(Arrays.asList("vogeltjes fluiten|birds whistle", "de vogel|birds whistle"), found(query, vogel + layer("", "birds", SUBSTRING, "", "")));
        // With "overlap" only "birds again" qualifies, because its time span overlaps "vogeltjes
        // fluiten" and no other pairing does.
        assertEquals(Arrays.asList("vogeltjes fluiten|birds again"), found(query, vogel + layer("", "birds", SUBSTRING, "", "overlap")));
        assertEquals(Arrays.asList("vogeltjes fluiten"), found(query, vogel + layer(tier1, "", "", "", "aligned")));
        assertEquals(Arrays.asList(), found(query, vogel + layer("", "kat", SUBSTRING, "", "")));
    }

    @Test
    public void globalTimeConstraintsOnTheHitsSpan() throws Exception {
        PostgresQuery query = worker(null);
        String de = layer("", "de", SUBSTRING, "", "");
        // Zero leaves a bound unset; a minimum start of 1500 keeps only "de vogel", which begins
        // at 2000.
        query.setGlobalTimeConstraints(0, 0, 1500, 0);
        assertEquals(Arrays.asList("de vogel"), found(query, de));
        query.setGlobalTimeConstraints(0, 0, 0, 2000);
        assertEquals(Arrays.asList("Ik hoor de"), found(query, de));
        // This minimum duration stays set for the next query too; there a two-pattern hit covering
        // two annotations is long enough.
        query.setGlobalTimeConstraints(1000, 0, 0, 0);
        assertEquals(Arrays.asList(), found(query, de));
        assertEquals(Arrays.asList("Ik hoor de|vogeltjes fluiten"), found(query, layer("", "hoor", SUBSTRING, "", "", "vogel", SUBSTRING, "", "")));
        // "de vogel" lasts 900 ms (2000 to 2900), more than the maximum of 800, and the other "de"
        // hits fail too.
        query.setGlobalTimeConstraints(0, 800, 0, 0);
        assertEquals(Arrays.asList(), found(query, de));
    }

    @Test
    public void hitsAndFrequenciesAcrossTheWorkers() throws Exception {
        MultiPostgresQuery farm = new MultiPostgresQuery(TestCorpus.SEARCH_DB, "postgres", "", null, 2);
        farm.setSimpleQuery("e", "annotation", true, "substring match", new ArrayList<String>());
        runOnDomain(farm);
        int nHits = farm.getSearchStatistics().nHits;
        assertEquals(15, nHits);
        List<String> all = new ArrayList<String>();
        for (SearchHit hit : farm.getHits(0, nHits, 0)) {
            all.add(hit.transcriptionNodeId + hit.hitFields.get(0).get(0).positionInTier + ":" + hit.hitFields.get(0).get(0).hitPositionInAnnotation);
        }
        // Node, position in tier and position within the annotation differ for every hit, so the
        // workers returned no duplicates.
        assertEquals(nHits, new HashSet<String>(all).size());
        for (int from = 0; from < nHits; from++) {
            // Counts of 1, 5, 9 and so on from each start must return exactly count hits, ending
            // with the same hit as the full list at from + count - 1.
            for (int count = 1; from + count <= nHits; count += 4) {
                List<SearchHit> slice = farm.getHits(from, count, 0);
                assertEquals(count, slice.size());
                SearchHit last = slice.get(count - 1);
                assertEquals(all.get(from + count - 1), last.transcriptionNodeId + last.hitFields.get(0).get(0).positionInTier
                    + ":" + last.hitFields.get(0).get(0).hitPositionInAnnotation);
            }
        }
        // the merged frequency list counts as one worker does
        PostgresQuery one = worker(null);
        one.doQuery(new HashSet<String>(Arrays.asList("N4#", "N5#", "N8#")), null, layer("", "e", SUBSTRING, "", ""));
        waitFor(one);
        int nItems = farm.getSearchStatistics().nFrequencyInfoItems;
        assertEquals(8, nItems);
        assertEquals(frequencies(one.getFrequencyInfo(0, nItems, false)), frequencies(farm.getFrequencyInfo(0, nItems, false)));
        List<FrequencyInfo> byFrequency = farm.getFrequencyInfo(0, nItems, true);
        assertEquals("nog een regel", byFrequency.get(0).annotation);
        // Sorted by frequency, "nog een regel" comes first with 4 hits.
        assertEquals(4, byFrequency.get(0).numberOfHits);
        assertEquals("vogeltjes fluiten", byFrequency.get(1).annotation);
        assertEquals(Arrays.asList("birds whistle", "de hond blaft"), Arrays.asList(farm.getFrequencyInfo(1, 2, false).get(0).annotation,
            farm.getFrequencyInfo(1, 2, false).get(1).annotation));
    }

    @Test
    public void viewerParametersLuceneAndCancel() throws Exception {
        MultiPostgresQuery farm = new MultiPostgresQuery(TestCorpus.SEARCH_DB, "postgres", "", index, 2);
        farm.setSimpleQuery("DE KAT", "annotation", true, "exact match", new ArrayList<String>());
        runOnDomain(farm);
        FrequencyInfo kat = farm.getFrequencyInfo(0, 1, false).get(0);
        // The auth.txt annotation has no times, so both time parameters are -1.
        assertEquals(Arrays.<Object>asList("N8#", tmp.getRoot() + "/Annotations/auth.txt", "text", -1, -1), farm.getViewerParametersFor(kat.annId, kat.fileIndex));
        // A file index of 4 gives an empty list instead of parameters.
        assertEquals(Arrays.asList(), farm.getViewerParametersFor(kat.annId, 4));

        // the index narrows the tiers searched to those that hold every keyword
        PostgresQuery narrowed = worker(index);
        assertEquals(Arrays.asList("vogeltjes fluiten", "de vogel"), found(narrowed, layer("", "VOGEL", SUBSTRING, "", "")));
        // With the index only the tiers holding "vogel" are searched, 3 annotations instead of the
        // 9 in the corpus.
        assertEquals(3, narrowed.getSearchStatistics().nAnnotationsSearched);
        assertEquals(Arrays.asList("de hond blaft|de kat"), found(narrowed, layer("", "de", SUBSTRING, "", "", "kat", SUBSTRING, "", "")));
        // Both keywords must be in one tier, which leaves a single tier of two annotations.
        assertEquals(2, narrowed.getSearchStatistics().nAnnotationsSearched);

        narrowed.doQuery(new HashSet<String>(Arrays.asList("N4#", "N5#", "N8#")), null, layer("", "e", SUBSTRING, "", ""));
        narrowed.cancelQuery();
        // Right after cancelQuery the worker no longer reports itself as running.
        assertFalse(narrowed.isRunning());
    }
}
