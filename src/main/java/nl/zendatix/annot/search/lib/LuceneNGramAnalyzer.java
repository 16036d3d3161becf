package nl.zendatix.annot.search.lib;

import java.io.Reader;

import org.apache.lucene.analysis.ReusableAnalyzerBase;

/**
 * LuceneNGramAnalyzer for use as a Lucene Analyzer object
 *
 * Implementation of Reusable Analyzer factory object
 *
 * Usage: Analyzer an = new LuceneNGramAnalyzer(_maxNgramLength, _maxNgramLength); must be re-usable
 */
public final class LuceneNGramAnalyzer extends ReusableAnalyzerBase
{
	private int minLen;
	private int maxLen;

	/**
	 * Called with minLen == maxLen, so each stream yields fixed-length N-grams only.
	 */
	public LuceneNGramAnalyzer( int minLen, int maxLen )
	{
        this.minLen = minLen;
        this.maxLen = maxLen;
	}

	@Override
	protected TokenStreamComponents createComponents( String fieldName, Reader reader )
	{
        // ReusableAnalyzerBase caches these components per thread and resets the tokenizer with
        // each new reader.
        final LuceneNGramTokenizer src = new LuceneNGramTokenizer( reader, minLen, maxLen );
        return new TokenStreamComponents( src );
	}
}
