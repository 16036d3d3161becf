/*
 * Runs a full ingest through TestCorpus and checks the rows of each search table and the Lucene
 * candidates for a keyword. A second ingest and a run with the user "simulate" must leave the same
 * number of annotation rows. The last test checks that SearchCorpusDB.main prints its usage when
 * given too few arguments.
 */
package nl.zendatix.annot.search.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchCorpusDBTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void ingestFillsTheTablesAndTheIndex() throws Exception {
        File index = TestCorpus.ingest(tmp.newFolder());
        // the missing file, the unreadable format and none of the corpus and sessions are written
        assertEquals(Arrays.asList("N4#|0|a.eaf", "N5#|3|secret.txt", "N8#|3|auth.txt"),
            TestCorpus.column("SELECT node_id || '|' || transcription_type || '|' || name FROM search.nodes ORDER BY node_id"));
        // N5# has readers alice and bob, so it has a row with a null group_id followed by one row
        // per reader; N4# is free for everyone and N8# only for authenticated users.
        assertEquals(Arrays.asList("N4#|/N1#/N2#|t|t|", "N5#|/N1#/N2#|f|f|", "N5#|/N1#/N2#|f|f|alice",
            "N5#|/N1#/N2#|f|f|bob", "N8#|/N1#/N3#|f|t|"),
            TestCorpus.column("SELECT concat_ws('|', node_id, vpath, free_for_all, free_all_users, coalesce(group_id, ''))"
                + " FROM search.vpaths ORDER BY node_id, group_id NULLS FIRST"));
        assertEquals(Arrays.asList("alice|alice", "bob|bob"), TestCorpus.column("SELECT user_id || '|' || group_id FROM search.users ORDER BY 1"));
        // Each tier id is the node number times 256 plus the tier index, e.g. N5# gives 1280; the
        // text files' tiers have no times, so they are not aligned.
        assertEquals(Arrays.asList("1024|tier0|t|3", "1025|tier1|t|2", "1280|text|f|2", "2048|text|f|2"),
            TestCorpus.column("SELECT concat_ws('|', tier_id, tier_name, aligned, n_annotations) FROM search.tiers ORDER BY tier_id"));
        assertEquals(Arrays.asList("1025|1|1000|1900|birds again"), TestCorpus.column("SELECT concat_ws('|', tier_id, position,"
            + " begin_time, end_time, annotation) FROM search.annotations WHERE tier_id = 1025 AND position = 1"));
        // One 32-hex-digit fingerprint per written node, three in all.
        assertEquals(3, TestCorpus.column("SELECT fingerprint FROM search.fingerprints WHERE fingerprint ~ '^[0-9a-f]{32}$'").size());

        LuceneQuery query = new LuceneQuery(index);
        assertEquals(new HashSet<Integer>(Arrays.asList(1024, 2048)), query.getTierCandidates(Arrays.asList("de")));
        query.close();

        // a second run replaces the data; a simulation writes nothing
        TestCorpus.ingest(tmp.newFolder());
        TestCorpus.runIngester(new File(tmp.newFolder(), "index.5"), "simulate");
        // The tiers hold 3 + 2 + 2 + 2 = 9 annotations, so the second ingest replaced the rows
        // rather than adding to them, and the simulation added none.
        assertEquals(Arrays.asList("9"), TestCorpus.column("SELECT count(*) FROM search.annotations"));
    }

    @Test
    public void wrongNumberOfArgumentsPrintsTheUsage() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured and System.out is restored in finally, so later tests still print to
        // the console.
        System.setOut(new PrintStream(printed));
        try {
            SearchCorpusDB.main(new String[] { "localhost", "postgres" });
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Usage:"));
    }
}
