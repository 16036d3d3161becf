package nl.zendatix.annot.search.lib;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import nl.zendatix.annot.tools.data.AnnexAnnotation;
import nl.zendatix.annot.tools.data.AnnexTier;
import nl.zendatix.annot.tools.data.AnnexTranscription;
import nl.zendatix.corpusstructure.NodeIdUtils;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;

/**
 * Indexes each tier of an annotation file as one Lucene document, with id fields plus full-length
 * and shorter N-gram fields. Not thread-safe: the per-length tokenizers are shared and reset for
 * every tier.
 */
public class LuceneIndexWriter
{
    static private Logger _logger = Logger.getLogger( LuceneIndexWriter.class.getName() );
    static public final int MAX_NGRAM_LEN = 5;
    /**
     * 256 tiers fit in the low byte of a tier id, so a node id below 2^23 keeps the tier id under
     * 2^31; LuceneQuery parses it back as an int.
     */
    static public final int MAX_TIERS_PER_NODE = 256; // tierid's to be encoded as (nodeid << 8) | i (0 <= i < MAX_TIERS_PER_NODE)

    private final int       _maxNgramLength;
    private final boolean 	_withPositions; // positions on full content Field
    /**
     * Highest N-gram length that records frequencies; 0 gives frequencies on tiername and tiertype
     * only, and a negative value turns them off everywhere.
     */
    private final int	 	_withFrequencies; // frequencies on 1..N-grams
    private int				_fileCount = 0;
    private int				_tierCount = 0;
    private long			_charCount = 0;

    final IndexWriter       _writer;
    final Tokenizer[]       _tokenizers;

    /**
     * Class constructor for Lucene indexer, initializing an IndexWriter and Tokenizers for N-gram fields.
     * <p>Uses NIOFSDirectory for file access.</p>
     * 
     * @param  indexDirectory The directory into which the Lucene index files (segments) should be written.
     * @param  update True for append/update/create, false to only create
     * @param  maxNgramLength Maximum N-gram size up to which to index linguistic annotation tiers.
     * @param  withPositions Record positions on the full contents field.
     * @param  maxNgramFrequencies Record frequency counts for N-grams up to this length.
     * @throws IOException Lucene failed to initialize an IndexWriter for the specified directory.
     */
    public LuceneIndexWriter( File indexDirectory, boolean update, int maxNgramLength, boolean withPositions, int maxNgramFrequencies ) throws IOException
    {
        _maxNgramLength = maxNgramLength;
        _withPositions = withPositions;
    	_withFrequencies = maxNgramFrequencies;
		Directory dir = NIOFSDirectory.open(indexDirectory);

		// The analyzer only produces the full-length N-grams for the "contents" field; the shorter
		// lengths use the tokenizers built below.
		Analyzer analyzer = new LuceneNGramAnalyzer(_maxNgramLength, _maxNgramLength); // fixed-length N-gram tokenizer analyzer
        IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_36, analyzer);
       	// Slot 0 is never filled; index j holds the j-gram tokenizer for j from 1 to
       	// _maxNgramLength-1, so a length of 1 leaves the array with no tokenizers.
       	_tokenizers = new Tokenizer[_maxNgramLength];
       	for ( int i=1; i < _maxNgramLength; ++i ) // provide Tokenizers for the shorter N-gram fields: 1 .. _maxNgramLength-1 grams
			_tokenizers[ i ] = new LuceneNGramTokenizer( new StringReader( "deadbeef" ), i, i ); // arbitrary initial content; will be swapped later

    	if ( update )
    		iwc.setOpenMode(OpenMode.CREATE_OR_APPEND);
    	else
    		iwc.setOpenMode(OpenMode.CREATE);

    	_writer = new IndexWriter( dir, iwc );
    }

    /**
     * Closes the Lucene indexer's IndexWriter, after logging statistics.
     * <p>Flushes and closes all Lucene segments.</p>
     * 
     * @throws IOException Lucene failed to close the IndexWriter for the specified directory.
     */
    public void close() throws IOException
    {
    	_logger.info( "# Statistics: " + _fileCount + " files, " + _tierCount + " tiers, " + _charCount + " chars processed" );
    	_writer.close();

    	System.err.println( "Lucene index closed (" + _fileCount + " files, " + _tierCount + " tiers, " + _charCount + " chars)" );
    }

    /**
     * Lucene indexes the linguistic/annotation file represented by the AnnexTranscription.
     * <p>A tiername Field is stored but not analyzed, to be used as filter on the search results.</p>
     * <p>A full-text, analyzed contents field, and a range of N-gram Fields are indexed.</p>
     *
     * @param  transcription A linguistic annotation file, parsed via ANNEX.
     * @param  filesystemLocation A Java File to identify the location of the indexed linguistic annotation file.
     * @throws IOException Lucene fails, for example due to a too full disk.
     */
    public void indexTranscription( AnnexTranscription transcription, File filesystemLocation ) throws IOException
    {
	    if ( transcription == null || !transcription.isValid() )
	    {
	    	_logger.error( "Skipped file, parse failed: " + filesystemLocation.getPath() );
	    	return; // failed to parse file
	    }

	    int nTiers = transcription.getTiers().size();
	    if ( nTiers == 0 )
	    {
	    	_logger.error( "Skipped file, empty text body: " + filesystemLocation.getPath() );
	    	return; // valid but empty
	    }
	    // Presizes each tier buffer from the file size, with a floor of 1000 chars. A 50000-byte
	    // file with 10 tiers gives 5000. The int cast truncates files above 2 GB.
	    int averageTierSize = (int)filesystemLocation.length() / nTiers;
	    if ( averageTierSize < 1000 )
	    	averageTierSize = 1000;
	    long nodeNumber = NodeIdUtils.TOINT( transcription.getNodeId() );
	    // At node 2^23 and above, nodeNumber * 256 no longer fits a positive int, and
	    // LuceneQuery's Integer.parseInt of the tier id will fail.
	    if ( nodeNumber >= 1 << 23 )
	    	_logger.warn( "NodeID >= 2^23, non-int32 TierID for: " + transcription.getNodeId() );

	    // TierID determination: one byte for the tier and the remaining bytes for the node in each TierID
	    if ( nTiers > 64 )
	    {
    		_logger.info( "Many tiers: " + nTiers + " tiers for: " + transcription.getNodeId() );
	    	if ( nTiers > MAX_TIERS_PER_NODE )
	    		_logger.error( "More than 256 tiers, not indexing TierID for: " + transcription.getNodeId() + " (" + nTiers + " tiers)" );
	    }
	    	
	    for ( int i=0; i < nTiers; ++i )
	    {
	    	Document doc = new Document();

	    	AnnexTier tier = transcription.getTiers().get( i );
	    	int nAnnotations = tier.annotations.size();
	    	if ( nAnnotations > 32767 )
	    		_logger.warn( "Tier with > 32k annotations: " + nAnnotations + " in '" + tier.name + "' in: " + transcription.getNodeId() + " (" + nTiers + " tiers) File: " + filesystemLocation.getAbsolutePath() );

	    	// add id fields to identify tiers and source files
	    	Field nodeIdField = new Field(
	                "nodeid",
	                transcription.getNodeId(),
	                Field.Store.YES, // retrievable
	                Field.Index.NOT_ANALYZED_NO_NORMS);
	    	nodeIdField.setIndexOptions( FieldInfo.IndexOptions.DOCS_ONLY );
	    	doc.add( nodeIdField );
	    	// With more than 256 tiers the low byte would overflow into the next node's ids, so
	    	// this file's documents carry only nodeid.
	    	if ( nTiers <= MAX_TIERS_PER_NODE ) // If too many tiers, not indexing tierids, only nodeids. Else, tierids would collide.
	    	{
	    		// Example: node 5, tier 3 gives 5*256+3 = 1283, the same as (5 << 8) | 3.
	    		long tierNumber = nodeNumber * MAX_TIERS_PER_NODE + i;
		    	Field tierIdField = new Field(
		                "tierid",
		                Long.toString( tierNumber ),
		                Field.Store.YES, // retrievable, a long int
		                Field.Index.NOT_ANALYZED_NO_NORMS);
		    	tierIdField.setIndexOptions( FieldInfo.IndexOptions.DOCS_ONLY );
		    	doc.add( tierIdField );
	    	}
	    	// Every tier's document is indexed by path, so that an update below deletes all of the
	    	// file's old documents; only the first tier's document stores the path.
	    	Field pathField = new Field(
	                "path",
	                filesystemLocation.getAbsolutePath(),
	                i == 0 ? Field.Store.YES : Field.Store.NO, // retrievable absolute file path
	                Field.Index.NOT_ANALYZED_NO_NORMS);
	    	pathField.setIndexOptions( FieldInfo.IndexOptions.DOCS_ONLY );
	    	doc.add( pathField );

	    	// add short tiername field for UI only
	    	Field tnField = new Field(
	                "tiername",
	                tier.name,
	                Field.Store.YES, // retrievable
		            Field.Index.NOT_ANALYZED);
	    	tnField.setIndexOptions( _withFrequencies >= 0 ? FieldInfo.IndexOptions.DOCS_AND_FREQS : FieldInfo.IndexOptions.DOCS_ONLY );
	    	doc.add( tnField );

	    	// add long tiertype field for UI only
	    	Field ttField = new Field(
	                "tiertype",
	                tier.type,
	                Field.Store.YES, // retrievable
		            Field.Index.NOT_ANALYZED);
	    	ttField.setIndexOptions( _withFrequencies >= 0 ? FieldInfo.IndexOptions.DOCS_AND_FREQS : FieldInfo.IndexOptions.DOCS_ONLY );
	    	doc.add( ttField );

	    	StringBuilder tierContent = new StringBuilder( averageTierSize );
	    	for ( int j=0; j < nAnnotations; ++j )
	    	{
	    		AnnexAnnotation annotation = tier.annotations.get( j );
	    		tierContent.append( annotation.value );
	    		// A single space between annotations lets N-grams span annotation boundaries; no
	    		// space is added after the last one.
	    		if ( j != nAnnotations - 1 )
	    			tierContent.append( ' ' ); // separator between annotations
	    	}
	    	_charCount += tierContent.length();
	    	String tierContentString = tierContent.toString();

			// add contents Field for generic, non-partial, full-text search
	    	Field contentField = new Field(
	                "contents",
	                tierContentString,
	                Field.Store.NO, // indexed but not stored, e.g. "ik hoor de vogeltjes fluiten"
	                Field.Index.ANALYZED, // tokenized by the writer's analyzer
	                Field.TermVector.NO);
	    	// Positions include frequencies. Frequencies on contents need _withFrequencies to
	    	// reach the full N-gram length.
	    	if ( _withPositions )
	    		contentField.setIndexOptions( FieldInfo.IndexOptions.DOCS_AND_FREQS_AND_POSITIONS );
	    	else if ( _withFrequencies >= _maxNgramLength )
		    	contentField.setIndexOptions( FieldInfo.IndexOptions.DOCS_AND_FREQS );
	    	else
	    		contentField.setIndexOptions( FieldInfo.IndexOptions.DOCS_ONLY );
	        doc.add( contentField );

			// add N-gram fields for partial search
			for ( int j=1; j < _maxNgramLength; ++j )
			{
				// Reusing the per-length tokenizer means each Field must be consumed by
				// addDocument before the next tier resets it.
				_tokenizers[ j ].reset( new StringReader( tierContentString ) );
				Field shortField = new Field(
	                    Integer.toString(j) + "grams",
	                    _tokenizers[ j ] ); // pass TokenStream instead of Reader and skip an.tokenStream call to get TokenStream
		    	if ( _withFrequencies >= j )
		    		shortField.setIndexOptions( FieldInfo.IndexOptions.DOCS_AND_FREQS );
		    	else
		    		shortField.setIndexOptions( FieldInfo.IndexOptions.DOCS_ONLY );
				doc.add( shortField );
			}

		    _tierCount += 1;
		    // In update mode the first tier document replaces all documents matching this file's path.
		    // The later tiers are added after it, so that delete leaves them.
		    if ( _writer.getConfig().getOpenMode() == OpenMode.CREATE || i != 0 )
		    	_writer.addDocument( doc );
		    else
		    	_writer.updateDocument(new Term("path", filesystemLocation.getAbsolutePath()), doc );
	    }

		_fileCount += 1;
	    if ( _fileCount % 1000 == 0 )
	    	_logger.info( "Progress: " + _fileCount + " files, " + _tierCount + " tiers, " + _charCount + " chars processed :-)" );
	    else if ( _fileCount % 100 == 0 )
	    	_logger.debug( "Progress: " + _fileCount + " files, " + _tierCount + " tiers, " + _charCount + " chars processed" );
    }

    /**
	 * Recursive file traversal, parsing ANNEX transcriptions into Lucene index, using ANNEX parsers. 
	 * 
	 * @param  file A directory to index recursively.
     * @throws IOException Lucene fails, for example due to a too full disk.
	 */
    void walkDirectory( File file ) throws IOException
    {
        String[] files;
        if ( !file.canRead() ) return;

        if (file.isDirectory())
        {
        	String dirName = file.getName();
        	// Listed directory names are pruned along with their whole subtree, even if annotation
        	// files sit below them.
        	if ( "sessions".equals( dirName )
	        		|| "corpman".equals( dirName )
	                || "Metadata".equals( dirName ) // watch out, might be an annotations *subdir*, still
	                || "Media".equals( dirName ) // watch out, might be an annotations *subdir*, still
	                || "Corpusstructure".equals( dirName )
            	)
	        {
        		_logger.debug( "Skipped directory: " + file.getPath() );
 	            return;
    	    }
        	else if ( "infoFiles".equals( dirName )
        			|| "TRASH".equals( dirName )
        			|| "replaced-files".equals( dirName )
        			|| "eaf_old".equals( dirName )
        			|| "tst-cgn".equals( dirName ) )
        	{
        		_logger.debug( "Skipped special directory: " + file.getPath() );
        		return;
        	}
        		

        	// list() returns null on an I/O error, and that directory is then skipped.
        	files = file.list();

        	if ( files != null )
        		for (int i = 0; i < files.length; i++)
        		{
        			walkDirectory( new File( file, files[i] ) );
        		}
        }
        else
        {
            String fileName = file.getName();
            int fileType; // ANNEX parser file type code
            // Suffix tests are case sensitive and run in this order. The numbers are ANNEX parser
            // type codes.
            if ( fileName.endsWith(".cha") )
            	fileType = 1;
            else if ( fileName.endsWith(".txt") )
            	fileType = 3;
            else if ( fileName.endsWith(".sht") || fileName.endsWith(".tbt") )
            	fileType = 2;
            else if ( fileName.endsWith(".html") || fileName.endsWith(".htm") )
            	fileType = 4;
            else if ( fileName.endsWith(".xml") || fileName.endsWith(".rt") )
            	fileType = 5;
            else if ( fileName.endsWith(".csv") )
            	fileType = 6;
            else if ( fileName.endsWith(".eaf") )
            	fileType = 0;
            else if ( fileName.endsWith(".pdf") )
            	fileType = 7;
            else if ( fileName.endsWith(".srt") )
            	fileType = 8;
            else if ( fileName.endsWith(".TextGrid") )
            	fileType = 9;
            else
            {
            	fileType = -1; // no ANNEX parser for this file type
	        	if ( file.getPath().indexOf( "/Annotations/" ) != -1 )
	        	{
	        	    // exclude speech twin alignment files .tr in *_tr directories
	    			if ( file.getPath().endsWith( "tr" ) )
	            		_logger.info( "Skipped *.*tr file, not indexable: " + file.getPath() );
	    			else
	            		_logger.warn( "Skipped file, not indexable: " + file.getPath() );
	        	}
            	return; // unknown file type
            }

            // Only files under an Annotations or eaf directory are indexed; the separators are
            // hard-coded as '/'.
            if ( file.getPath().indexOf( "/Annotations/" ) == -1 && file.getPath().indexOf( "/eaf/" ) == -1 ) // don't index source files and such
        	{
            	if ( file.getPath().indexOf( "/CGN/" ) == -1 )
                    _logger.info( "Skipped file, not in Annotations (or CGN eaf) dir: " + file.getPath() ); // normal behaviour, so not logged as warning
            	else
                    _logger.debug( "Skipped CGN file, not in Annotations or CGN eaf dir: " + file.getPath() );
            	return;
        	}

            long fileSize = file.length();
            // Limit is 23 * 1024 * 1024 = 24117248 bytes.
            if ( fileSize > (23 * 1024 * 1024) )
        	{
        		_logger.error( "Skipped file, " + fileSize + " bytes (more than 23 MB) in size: " + file.getPath() );
    	        return; // too large to parse
        	}
            
            AnnexTranscription  transcription = null;

            try
            {
		        transcription = new AnnexTranscription(
                    NodeIdUtils.TONODEID( 4000000 + this._fileCount ), // synthetic node id per processed file
		        	fileType,
		        	file );
            }
        	catch ( RuntimeException re ) // parser errors
        	{
        		_logger.error("Skipped file, parse error: " + file.getPath() + " Error: " + re);
    	        return; // failed to parse
        	}
            indexTranscription( transcription, file );
        }
    }

    /** Index all text files under a directory. */
    public static void main(String[] args)
    {
        String usage =
        	"java " + LuceneIndexWriter.class.getName()
        	+ " [-ngramsize MAX_NGRAM_LENGTH] [-indexpositions]"
        	+ " [-indexfrequencies MAX_LENGTH] [-index INDEX_PATH] [-docs DOCS_PATH] [-update]\n"
        	+ "\nThis indexes the documents in DOCS_PATH, creating a Lucene index in"
        	+ "\nINDEX_PATH that can be searched with the SearchFiles Lucene demo etc."
        	;
        String indexPath = null;
        String docsPath = null;
        boolean create = true;
        int max_ngram_len = MAX_NGRAM_LEN;
        boolean indexPositions = false;
        int indexFrequencies = 0;
        for (int i=0;i<args.length;i++)
        {
            if ( "-index".equals( args[i] ) )
            {
                // A flag given as the last argument with no value throws
                // ArrayIndexOutOfBoundsException. Unknown arguments are ignored.
                indexPath = args[i+1];
                i++;
            }
            else if ( "-docs".equals( args[i] ) )
            {
                docsPath = args[i+1];
                i++;
            }
            else if ( "-update".equals( args[i] ) )
            {
                create = false; // incremental indexing; deletes and adds any document
            }
            else if ( "-indexpositions".equals( args[i] ) ) // needed for Phrase, etc. queries (field must be tokenized, but not necessarily stored)
            {
                indexPositions = true;
            }
            else if ( "-indexfrequencies".equals( args[i] ) ) // needed for frequency listing per index or document
            {
                // Defaults to 0, which still records frequencies on tiername and tiertype; a
                // negative number disables them.
                indexFrequencies = Integer.parseInt( args[i+1] );
                i++;
            }
            else if ( "-ngramsize".equals( args[i] ) )
            {
            	max_ngram_len = Integer.parseInt( args[i+1] );
                i++;
            }
        }
        
        if (docsPath == null || indexPath == null)
        {
            System.err.println("Usage: " + usage);
            System.exit(1);
        }
        File docDir = new File(docsPath);
        if ( !docDir.exists() || !docDir.canRead() )
        {
        	_logger.error( "Document directory '" + docDir.getAbsolutePath()+ "' does not exist or is not readable, please check the path");
            System.err.println("Document directory does not exist or is not readable!");
            System.exit(1);
        }

        StringBuilder initMessage = new StringBuilder( 128 );
        initMessage.append( "Indexing N-grams up to length: " );
        initMessage.append( max_ngram_len );
        initMessage.append( " (with" + (indexPositions ? "" : "out") );
        initMessage.append( " positions," );
        initMessage.append( " with" + (indexFrequencies >= 0 ? "" : "out" ) );
        initMessage.append( " frequencies" );
        initMessage.append( ( indexFrequencies > 0 ? " for 1.." + indexFrequencies + "-grams" : "" ) + ")" );
        initMessage.append( " to directory: " );
        initMessage.append( indexPath );
		System.err.println( initMessage.toString() );
		_logger.warn( initMessage.toString() );
		
        Date start = new Date();
        try
        {
        	LuceneIndexWriter liw = new LuceneIndexWriter(new File(indexPath), !create, max_ngram_len, indexPositions, indexFrequencies);
        	try
        	{
        		liw.walkDirectory(docDir);
        	}
        	finally
        	{
        		liw.close();
        	}
        }
        catch (IOException e)
        {
        	_logger.error( "caught a " + e.getClass() + " saying " + e.getMessage(), e );
        }
        Date end = new Date();
        
        System.err.println( "Elapsed time: " + (end.getTime() - start.getTime()) + " total milliseconds" );
        _logger.info( "Done, max_ngram_length = " + max_ngram_len + ", elapsed time: " + (end.getTime() - start.getTime()) + " msec" );
    }
}
