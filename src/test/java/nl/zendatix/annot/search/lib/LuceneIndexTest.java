/*
 * Builds small Lucene indexes with LuceneIndexWriter.main in a temporary folder and checks the
 * tier ids that LuceneQuery.getTierCandidates returns for keywords. Keyword lookup ignores case,
 * needs every keyword in the same tier, and uses separate terms for keywords shorter than the
 * n-gram size. Later steps rerun the writer with -update and check which tiers are replaced. A
 * final test drives LuceneNGramTokenizer directly and checks its order of grams and its reset.
 */
package nl.zendatix.annot.search.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LuceneIndexTest {

    /** Synthetic node 4000000 times 256: the tier id of the first file's first tier. */
    private static final int FIRST = 4000000 * 256;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens a query on the index for each lookup and closes it in finally, so every assertion sees
     * the index as the last writer run left it.
     */
    private Set<Integer> find(File index, String... keywords) throws Exception {
        LuceneQuery query = new LuceneQuery(index);
        try {
            return query.getTierCandidates(Arrays.asList(keywords));
        } finally {
            query.close();
        }
    }

    private static Set<Integer> ids(int... tierIds) {
        Set<Integer> set = new HashSet<Integer>();
        for (int id : tierIds) {
            set.add(id);
        }
        return set;
    }

    @Test
    public void indexerThenLookUp() throws Exception {
        File annotations = new File(tmp.getRoot(), "docs/Annotations");
        TestCorpus.write(annotations, "a.eaf", TestCorpus.eaf("Ik hoor de|vogeltjes fluiten", "de kat"));
        // This file lies outside an Annotations folder; no tier of it turns up in the lookups
        // below, not even for "vogeltjes".
        TestCorpus.write(new File(tmp.getRoot(), "docs/elsewhere"), "skipped.txt", "vogeltjes");
        File index = new File(tmp.getRoot(), "index.5");
        LuceneIndexWriter.main(new String[] { "-index", index.getPath(), "-docs", new File(tmp.getRoot(), "docs").getPath() });

        // "de" occurs in both tiers of a.eaf, so both the first tier and the next id are
        // candidates.
        assertEquals(ids(FIRST, FIRST + 1), find(index, "de"));
        // Two keywords must both be found in the same tier, and upper case matches the lowercased
        // index.
        assertEquals(ids(FIRST), find(index, "VOGELTJES", "hoor"));
        assertEquals(ids(FIRST), find(index, "de vog"));
        // "kat" and "fluiten" lie in different tiers, so no single tier holds both and the set is
        // empty.
        assertEquals(ids(), find(index, "kat", "fluiten"));
        assertEquals(ids(), find(index, "zebra"));
        // An empty keyword gives null rather than an empty set.
        assertNull(find(index, ""));

        // -update adds every tier of a new file; the first one replaces by path
        TestCorpus.write(new File(tmp.getRoot(), "more/Annotations"), "b.eaf", TestCorpus.eaf("zebra", "rent"));
        LuceneIndexWriter.main(new String[] { "-index", index.getPath(), "-docs", new File(tmp.getRoot(), "more").getPath(), "-update" });
        assertEquals(ids(FIRST), find(index, "zebra"));
        assertEquals(ids(FIRST + 1), find(index, "rent"));
        // "fluiten" still gives the first tier id, so the update left that tier of a.eaf in the
        // index.
        assertEquals(ids(FIRST), find(index, "fluiten"));

        // -update of a changed file replaces every tier of it, not only the first
        TestCorpus.write(annotations, "a.eaf", TestCorpus.eaf("Ik hoor de|vogeltjes fluiten", "de hond"));
        LuceneIndexWriter.main(new String[] { "-index", index.getPath(), "-docs", new File(tmp.getRoot(), "docs").getPath(), "-update" });
        // "kat" was in the old second tier; it is no longer found, so that tier was replaced too.
        assertEquals(ids(), find(index, "kat"));
        assertEquals(ids(FIRST + 1), find(index, "hond"));
    }

    @Test
    public void shortAndLongKeywordsUseTheirOwnFields() throws Exception {
        File docs = new File(tmp.getRoot(), "docs/Annotations");
        TestCorpus.write(docs, "a.eaf", TestCorpus.eaf("abcdef", "abcxdef"));
        File index = new File(tmp.getRoot(), "index.3");
        LuceneIndexWriter.main(new String[] { "-index", index.getPath(), "-docs", docs.getParent(), "-ngramsize", "3" });

        // shorter than N: one term of that length; as long as N or longer: every window of N
        assertEquals(ids(FIRST, FIRST + 1), find(index, "bc"));
        // "def" lies in both "abcdef" and "abcxdef", and case is ignored.
        assertEquals(ids(FIRST, FIRST + 1), find(index, "Def"));
        // "cde" is a window only of "abcdef", since the x in "abcxdef" breaks it.
        assertEquals(ids(FIRST), find(index, "cde"));
        assertEquals(ids(FIRST), find(index, "abcdef"));
        // The two-letter term "xy" appears in neither text, so no tier matches.
        assertEquals(ids(), find(index, "xy"));
    }

    private static List<String> grams(LuceneNGramTokenizer tokenizer) throws Exception {
        List<String> grams = new ArrayList<String>();
        CharTermAttribute term = tokenizer.getAttribute(CharTermAttribute.class);
        while (tokenizer.incrementToken()) {
            grams.add(term.toString());
        }
        // end() is called after the last token, as the Lucene token stream contract requires.
        tokenizer.end();
        return grams;
    }

    @Test
    public void tokenizerStartsOverOnReset() throws Exception {
        LuceneNGramTokenizer tokenizer = new LuceneNGramTokenizer(new StringReader("AbC"), 1, 2);
        // With sizes 1 to 2 all single letters come first and then all pairs, every one
        // lowercased.
        assertEquals(Arrays.asList("a", "b", "c", "ab", "bc"), grams(tokenizer));
        // Once the tokens are used up, further calls keep returning false until a reset.
        assertFalse(tokenizer.incrementToken());
        // reset with a new reader starts over at gram size 1 on the new text.
        tokenizer.reset(new StringReader("xY"));
        assertEquals(Arrays.asList("x", "y", "xy"), grams(tokenizer));
        tokenizer.reset(new StringReader(""));
        assertEquals(new ArrayList<String>(), grams(tokenizer));
    }
}
