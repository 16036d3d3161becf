package nl.zendatix.annot.search.lib;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * LuceneNGramTokenizer gives every lower-cased character N-gram of the whole text, first all of
 * length minGram, then the longer ones up to maxGram, each with its offsets in the text.
 *
 * Usage: new LuceneNGramTokenizer( reader, n, n ); reset( newReader ) starts it over on new text
 */
public final class LuceneNGramTokenizer extends Tokenizer
{
	private final int minGram;
	private final int maxGram;
	private final CharTermAttribute termAtt = addAttribute( CharTermAttribute.class );
	private final OffsetAttribute offsetAtt = addAttribute( OffsetAttribute.class );

	/** The lower-cased text, read from the input at the first token; null until then. */
	private char[] text = null;
	private int gramSize;
	private int pos;

	public LuceneNGramTokenizer( Reader input, int minGram, int maxGram )
	{
		super( input );
		this.minGram = minGram;
		this.maxGram = maxGram;
	}

	@Override
	public boolean incrementToken() throws IOException
	{
		clearAttributes();
		// The whole input is read at the first token, so memory grows with the length of the text.
		if ( text == null )
		{
			StringBuilder all = new StringBuilder();
			char[] buffer = new char[1024];
			for ( int n = input.read( buffer ); n != -1; n = input.read( buffer ) )
				all.append( buffer, 0, n );
			text = new char[all.length()];
			// Lower-casing one char at a time keeps the text as long as the input, so gram offsets
			// are input positions.
			for ( int i=0; i < text.length; ++i )
				text[i] = Character.toLowerCase( all.charAt( i ) );
			gramSize = minGram;
			pos = 0;
		}
		// All grams of one size come before the next size starts over at 0: "abc" with sizes 1 to
		// 2 gives a, b, c, ab, bc.
		for ( ; gramSize <= maxGram; ++gramSize, pos = 0 )
		{
			// A text shorter than gramSize gives no token of that size.
			if ( pos + gramSize <= text.length )
			{
				termAtt.copyBuffer( text, pos, gramSize );
				offsetAtt.setOffset( correctOffset( pos ), correctOffset( pos + gramSize ) );
				++pos;
				return true;
			}
		}
		return false;
	}

	@Override
	public void end()
	{
		// When no token was asked for, the text was never read and the final offset is 0.
		int finalOffset = correctOffset( text == null ? 0 : text.length );
		offsetAtt.setOffset( finalOffset, finalOffset );
	}

	@Override
	public void reset( Reader input ) throws IOException
	{
		super.reset( input );
		// Clearing the text makes the next token read the new input.
		text = null;
	}
}
