/*
 * Checks TierCollection against the test corpus. The class ingests that corpus once into a
 * temporary folder and the search database. It then shares one SearchClient across all tests and
 * closes it at the end. domainOfAUser reads per-type nodes, counts, tier names and the SQL filter
 * from collections built for a user or for no user. accessRules runs the WHERE condition from
 * getDomainSQL directly against search.nodes and compares the node ids it selects. Both tests need
 * PostgreSQL on localhost.
 */
package nl.zendatix.annot.search.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TierCollectionTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static SearchClient client;

    @BeforeClass
    public static void ingest() throws Exception {
        TestCorpus.ingest(tmp.getRoot());
        client = new SearchClient(TestCorpus.SEARCH_DB, "postgres", "");
    }

    @AfterClass
    public static void close() {
        client.close();
    }

    /**
     * Sorts by node_id as text, so every expected list must be in string order, as in N4#, N5#,
     * N8#.
     */
    private static List<String> domain(String userId, String... topNodes) throws Exception {
        List<String> nodes = TestCorpus.column("SELECT node_id FROM search.nodes WHERE "
            + TierCollection.getDomainSQL(Arrays.asList(topNodes), userId) + " ORDER BY node_id");
        return nodes;
    }

    @Test
    public void domainOfAUser() {
        // The same assertions run for the constructor with and without the leading int argument.
        for (TierCollection domain : Arrays.asList(new TierCollection(3, client, "alice", Arrays.asList("N1#")),
                new TierCollection(client, "alice", Arrays.asList("N1#")))) {
            assertEquals(new HashSet<String>(Arrays.asList("N4#")), domain.getNodesForType(0));
            // N5# (readers alice,bob) and N8# (anyAuthenticatedUser) are alice's plain-text files;
            // their two lines each give the 4 annotations and the 2 tiers of type text checked
            // below.
            assertEquals(new HashSet<String>(Arrays.asList("N5#", "N8#")), domain.getNodesForType(3));
            assertEquals(Collections.emptySet(), domain.getNodesForType(1));
            assertEquals(2, domain.getTierCountForType(0));
            assertEquals(4, domain.getAnnoCountForType(3));
            assertEquals(new HashSet<String>(Arrays.asList("tier0", "tier1")), domain.getTierNamesForType(0).keySet());
            assertEquals(Integer.valueOf(2), domain.getTierTypesForType(3).get("text"));
            // The 5 annotations are the 3 of tier0 plus the 2 of tier1 in a.eaf; the corpus writes
            // no PARTICIPANT or ANNOTATOR attribute on its tiers, hence the zeros.
            assertEquals("1 nodes, 5 annotations, 0 participants, 2 tier names, 1 tier types, 0 tier annotators", domain.getInfoForType(0));
            assertEquals("No data!", domain.getInfoForType(1));
        }
        // With a null user only nodes readable by everybody count, so N5# drops out while N4#
        // stays.
        TierCollection anonymous = new TierCollection(2, client, null, Arrays.asList("N2#"));
        assertEquals(Collections.emptySet(), anonymous.getNodesForType(3));
        assertEquals(new HashSet<String>(Arrays.asList("N4#")), anonymous.getNodesForType(0));
        String filter = anonymous.getRawSQLFilter(null);
        // Type filters are appended to the unfiltered condition with exactly this spacing.
        assertEquals(filter + " AND transcription_type = 3", anonymous.getRawSQLFilter(Arrays.asList(3)));
        assertEquals(filter + " AND transcription_type IN ( 0, 3 )", anonymous.getRawSQLFilter(Arrays.asList(0, 3)));
    }

    @Test
    public void accessRules() throws Exception {
        // a corpus or session: the files below it that the user may read
        assertEquals(Arrays.asList("N4#"), domain(null, "N1#"));
        assertEquals(Arrays.asList("N4#", "N8#"), domain("anyAuthenticatedUser", "N1#"));
        assertEquals(Arrays.asList("N4#", "N5#", "N8#"), domain("alice", "N1#"));
        // Special:Admin gets N5# although it is not among that node's readers.
        assertEquals(Arrays.asList("N4#", "N5#"), domain("Special:Admin", "N2#"));
        assertEquals(Arrays.asList("N8#"), domain("bob", "N3#"));
        // a file: itself, when the user may read it
        assertEquals(Arrays.asList("N5#"), domain("bob", "N5#"));
        assertEquals(Arrays.asList(), domain("anonymous", "N5#"));
        // N5#, reached both directly and through N2#, is listed once.
        assertEquals(Arrays.asList("N4#", "N5#"), domain("alice", "N5#", "N2#"));
        // unknown and malformed top nodes are skipped
        assertEquals(Arrays.asList(), domain("alice", "N99#", "N1'#"));
        // fail throws an AssertionError, which is not a RuntimeException, so it escapes the catch
        // and fails the test.
        try {
            domain("alice' OR 'x", "N1#");
            fail("user id with a quote accepted");
        } catch (RuntimeException expected) {
        }
    }
}
