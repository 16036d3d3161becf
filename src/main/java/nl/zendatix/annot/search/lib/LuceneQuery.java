/*
 * Answers keyword queries against an N-gram index by returning the tier IDs of the matching
 * documents. The constructor reads the maximum N-gram length from the index directory's name and
 * opens one searcher, which getTierCandidates reuses for every query until close releases it. Each
 * query becomes a conjunction of term lookups. TierCollector handles the hits, reading only the
 * stored tierid field through TierIdSelector and gathering the IDs into a set.
 */
package nl.zendatix.annot.search.lib;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.NIOFSDirectory;

public class LuceneQuery
{
    private static Logger _logger = Logger.getLogger( "Searchlib.LuceneQuery" );
    private final IndexSearcher _indexSearcher;
    private final int _maxNgramLength;

    public LuceneQuery( File luceneIndexDirectory ) throws IOException
    {
        // The canonical index path must end in a dot and a number, e.g. '/data/annot.5' gives 5;
        // without a dot, lastDot is -1 and the whole path is parsed, which fails and becomes an
        // IOException.
        int lastDot = luceneIndexDirectory.getCanonicalPath().lastIndexOf( '.' );
        try
        {
            _maxNgramLength = Integer.parseInt( luceneIndexDirectory.getCanonicalPath().substring( lastDot + 1 ) );
        }
        catch ( NumberFormatException nfe )
        {
            throw new IOException( "Maximum N-gram size not found in index path name: " + luceneIndexDirectory.getCanonicalPath() );
        }

        if ( _maxNgramLength < 1 )
            throw new IOException( "Index must contain at least 1-grams!" );

        _indexSearcher = new IndexSearcher( IndexReader.open( NIOFSDirectory.open( luceneIndexDirectory ) ) );
    }

    /**
     * Returns the tier IDs of documents matching every non-empty keyword. It returns null when the
     * list holds no non-empty keyword or when the search throws IOException. Keywords are
     * lowercased before lookup.
     */
    public Set<Integer> getTierCandidates( List<String> keywords )
    {
        boolean madeSense = false;
        BooleanQuery booleanQuery = new BooleanQuery();
        for ( String keyword : keywords )
        {
            if ( keyword.length() == 0 )
                continue;
            madeSense = true;
            keyword = keyword.toLowerCase();

            // A keyword shorter than the maximum length is looked up as one whole term in the
            // field for its length, e.g. 'de' with a maximum of 5 becomes the term 'de' in field
            // '2grams'.
            if ( keyword.length() < _maxNgramLength )
            {
                booleanQuery.add(
                            new TermQuery( new Term( Integer.toString( keyword.length() ) + "grams", keyword ) ),
                            BooleanClause.Occur.MUST);
            }
            else
            {
                // Longer keywords are split into every overlapping window of the maximum length,
                // each required in 'contents'; with a maximum of 5, 'vogeltjes' gives 9 - 5 + 1 =
                // 5 terms, 'vogel' through 'ltjes'.
                for ( int i=0; i <= keyword.length() - _maxNgramLength; ++i )
                {
                    String part = keyword.substring( i, i + _maxNgramLength );
                    booleanQuery.add(
                                new TermQuery( new Term( "contents", part ) ), // Query object, but not Weight or Scorer!
                                BooleanClause.Occur.MUST);
                }
            }
        }
        if ( !madeSense )
            return null; // no-op, only empty keywords
        TierCollector tierIdCollector = new TierCollector(new HashSet<Integer>());
        try
        {
            _indexSearcher.search( booleanQuery, tierIdCollector );
        }
        catch ( IOException ioe )
        {
            _logger.warn( "Lucene search caused IOException, not using results: " + ioe );
            return null;
        }
        return tierIdCollector.getTiers();
    }

    public void close() throws IOException
    {
        // The searcher was built from a reader opened in the constructor, so that reader is closed
        // here explicitly as well as the searcher.
        _indexSearcher.getIndexReader().close();
        _indexSearcher.close();
    }

    public static class TierCollector extends Collector // Collector for Lucene3.x
    // "Expert: collectors are primarily meant to be used to gather raw results from a search, and implement sorting or custom result filtering, collation, etc."
    {
        private final Set<Integer> tiers;
        private int lastHitDoc = -1; // used to skip repeated hits on the same document
        private IndexReader indexReader = null;
        private final FieldSelector tierIdOnlySelector;

        public TierCollector( Set<Integer> tierSet )
        {
            tiers = tierSet;
            tierIdOnlySelector = new TierIdSelector();
        }

        /**
         * Set to collect document scores, not used
         */
        @Override
        public void setScorer( Scorer scorer ) throws IOException
        {
        }

        /**
         * Collect matching document's tierid, ignoring its score
         */
        @Override
        public void collect( int doc ) throws IOException
        {
            // Only a hit repeated directly after the same document number is skipped; the set
            // absorbs any other duplicate tier ID.
            if ( lastHitDoc == doc )
                return;
            lastHitDoc = doc;
            Document hitDetails = indexReader.document( doc, tierIdOnlySelector );
            String tierIdString = hitDetails.get( "tierid" );
            if ( tierIdString == null )
                return; // tierid not indexed for nodes with too many tiers
            tiers.add( Integer.parseInt( tierIdString ) );
        }

        /**
         * Switch to the next segment reader, resetting the last hit
         */
        @Override
        public void setNextReader( IndexReader reader, int docBase )
        {
            // Document numbers restart in each segment, so the last hit is reset to keep a number
            // from the previous segment from suppressing a new document.
            indexReader = reader;
            lastHitDoc = -1;
        }

        /**
         * Out-of-order delivery does no harm because the results go into a set and their order is
         * never used.
         */
        @Override
        public boolean acceptsDocsOutOfOrder() { return true; }

        public Set<Integer> getTiers()
        {
            return Collections.unmodifiableSet( tiers );
        }
    }

    public static class TierIdSelector implements FieldSelector
    {
        /**
         * Used by field selector to stop at tierId field (no need to load all fields)
         */
        @Override
        public FieldSelectorResult accept( String fieldName )
        {
            // LOAD_AND_BREAK loads tierid and stops reading the document's remaining stored
            // fields; every other field is left unloaded.
            if ( "tierid".equals( fieldName ) )
                return FieldSelectorResult.LOAD_AND_BREAK;
            return FieldSelectorResult.NO_LOAD;
        }
    }
}
