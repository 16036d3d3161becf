/*
 * Fills a PostgreSQL search database, and optionally a Lucene index, from the annotation files
 * listed in a corpus structure database. main reads connection settings either from six arguments
 * or from a properties file, opens a WritePostgreSQL writer and an optional LuceneIndexWriter, and
 * then calls fillDatabase. fillDatabase creates the tables and runs process once for "Unspecified"
 * and once for each searchable format. It then logs statistics and problem lists, and creates
 * indexes, swaps tables and analyzes them. process parses each file into an AnnexTranscription and
 * hands it to a per-format writer thread. The four problem lists and the Lucene writer are static
 * state shared by these methods, so fillDatabase resets the lists before any process call.
 */
package nl.zendatix.annot.search.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import nl.zendatix.annot.tools.data.AnnexFileTypes;
import nl.zendatix.annot.tools.data.AnnexTranscription;
import nl.zendatix.annot.tools.data.CorpusStructDB;
import nl.zendatix.corpusstructure.CorpusStructureDB;

import org.apache.log4j.Logger;

public class SearchCorpusDB {
    private static final Logger _log = Logger.getLogger("SearchCorpusDB-ingester");
    private static final boolean _showProgress = true;

    /**
     * Each entry is the format, a two-letter code (np, ne, pd or em) and the file path, so a path
     * can be traced back to its format and problem; the lists are read back only in fillDatabase
     * for the final summary.
     */
    private static ArrayList<String> permissionDenied, notExisting, emptyTranscriptions, notParsable;
    /**
     * Stays null when lucene.indexdir is empty or the index cannot be opened; process checks for
     * null before indexing, and main closes it after fillDatabase.
     */
    private static LuceneIndexWriter _luceneIndexWriter = null;

    /**
     * Runs the whole ingest in a fixed order: table setup, parsing per format, statistics, then
     * index creation and the table swap; in simulation mode both database phases are skipped but
     * parsing and logging still run.
     */
    private static void fillDatabase(WritePostgreSQL writer) {
        long totalStart = WritePostgreSQL.start_stopwatch();
        // Get a Statement object out of the connection.
        Statement st = null;
        if (!writer.isSimulation()) {
            try {
                st = writer.createStatement();
                boolean usesLongTimes = IngestPostgreSQL.usesLongTimes();
                ManagePostgreSQLTables.initTables(st, usesLongTimes);
            } catch (SQLException e) {
                _log.error("Error creating database tables, giving up: " + e, e);
                // Returning here skips all parsing; the writer is still closed by the finally
                // block in main.
                return;
            } finally {
                // close the Statement
                try {
                    if (st != null) {
                        st.close();
                    }
                } catch (SQLException e) {
                    // Do nothing: we're abandoning this statement anyway.
                }
            }
        }
        WritePostgreSQL.stop_stopwatch("DB table setup", totalStart);
        _log.info("Database tables created" + (writer.isSimulation() ? " (simulation)" : ""));

        //
        // show locale settings
        //
        _log.info( "Current default locale: " + Locale.getDefault().toString()
            + " String \"café\".toUpperCase() is: \"" + "café".toUpperCase()
            + "\", Character: '\u00E9' to '" + Character.toUpperCase('\u00E9') + "'" );
        // Uses the system properties as defaults, so getProperty falls back to the JVM values and
        // then to the empty string.
        Properties props = new Properties(System.getProperties());
        _log.info( "user.language=\"" + props.getProperty("user.language", "") + "\""
            + " user.region=\"" + props.getProperty("user.region", "") + "\""
            + " file.encoding=\"" + props.getProperty("file.encoding", "") + "\"" );

        //
        // process all annotation files per format and calculate statistics.
        //
        permissionDenied = new ArrayList<String>();
        notExisting = new ArrayList<String>();
        notParsable = new ArrayList<String>();
        emptyTranscriptions = new ArrayList<String>();
        // Slot 0 holds "Unspecified" and slots 1..n copy getSearchableFormats in order, so
        // stats[i] lines up with mimetypes[i]; for example, two searchable formats give an array
        // of three.
        String[] mimetypes = new String[SearchClient.getSearchableFormats().length + 1];
        mimetypes[0] = "Unspecified";
        for( int i = 1; i < mimetypes.length; ++i ) mimetypes[i] = SearchClient.getSearchableFormats()[i - 1];
        IngestStats[] stats = new IngestStats[mimetypes.length];
        for( int i = 0; i < mimetypes.length; ++i ) {
            long stm = WritePostgreSQL.start_stopwatch();
            stats[i] = process(mimetypes[i], writer);
            // Shortens the mime type for the log; for example "text/x-foo-text" becomes
            // "x-foo-text", then "foo-text", then "foo".
            String type = mimetypes[i].replaceAll("^text/", "").replaceAll("^x-", "").replaceAll("-text$", "");
            WritePostgreSQL.stop_stopwatch("read " + stats[i].nFiles + " " + type + " files", stm);
        }
        _log.info("Ready parsing at " + new Date());
            
        // printStats adds each format's counts into totalStats; the last call passes a throwaway
        // IngestStats because the grand total needs no further sum.
        IngestStats totalStats = new IngestStats();
        for( int i = 0; i < mimetypes.length; ++i ) {
            String type = mimetypes[i].replaceAll("^text/", "").replaceAll("^x-", "").replaceAll("-text$", "");
            printStats(stats[i], type, totalStats);
        }
        printStats(totalStats, "*/*", new IngestStats());

        // The summary uses list sizes, so a file counts once per problem it was listed for;
        // per-file details follow, one warn line per path.
        _log.warn("Overview of problematic files: "
            + (notExisting.size() > 0? "" + notExisting.size() + " missing, ": "[all exist], ")
            + (permissionDenied.size() > 0? "" + permissionDenied.size() + " not readable, ": "[all readable], ")
            + (emptyTranscriptions.size() > 0? "" + emptyTranscriptions.size() + " without transcriptions, ": "[none empty], ")
            + (notParsable.size() > 0? "" + notParsable.size() + " not parseable": "[all parse okay]"));
        if( notExisting.size() > 0 ) _log.error("Not existing: " + notExisting.size());
        for( String neFile : notExisting ) {
            _log.warn(neFile);
        }
        if( permissionDenied.size() > 0 ) _log.error("Permission denied: " + permissionDenied.size());
        for( String pdFile : permissionDenied ) {
            _log.warn(pdFile);
        }
        if( emptyTranscriptions.size() > 0 ) _log.error("Empty Transcriptions: " + emptyTranscriptions.size());
        for( String etFile : emptyTranscriptions ) {
            _log.warn(etFile);
        }
        if( notParsable.size() > 0 ) _log.error("Not parsable: " + notParsable.size());
        for( String npFile : notParsable ) {
            _log.warn(npFile);
        }

        // Runs only after every format has been parsed and handed to its writer thread; the steps
        // follow the logged order of indexes, dropping old data and renaming, and ANALYZE then
        // refreshes PostgreSQL planner statistics for the six search tables.
        if (!writer.isSimulation()) {
            try {
                st = writer.createStatement();
                _log.info("Creating indexes, dropping old tables, renaming tables at: " + new Date());
                ManagePostgreSQLTables.createIndexes(st);
                long stw = WritePostgreSQL.start_stopwatch();
                ManagePostgreSQLTables.dropOldData(st);
                ManagePostgreSQLTables.renameTables(st);
                WritePostgreSQL.stop_stopwatch("drop / move tables", stw);
                stw = WritePostgreSQL.start_stopwatch();
                st.execute("ANALYZE search.users");
                st.execute("ANALYZE search.nodes");
                st.execute("ANALYZE search.vpaths");
                st.execute("ANALYZE search.fingerprints");
                st.execute("ANALYZE search.tiers");
                st.execute("ANALYZE search.annotations");
                WritePostgreSQL.stop_stopwatch("analyze tables", stw);
            } catch (SQLException e) {
                _log.error("Error swapping database content: " + e, e);
            } finally {
                try {
                    st.close();
                } catch (SQLException e) {
                    // Do nothing: we're abandoning this statement anyway.
                }
            }
        }
        _log.info("Ready!!");
        WritePostgreSQL.stop_stopwatch("all " + totalStats.nFiles + " done", totalStart);
        if (!writer.isSimulation()) {
            writer.close();
        }
    }

    /**
     * Fetches from the corpus structure database the descendants of the root node that are
     * filtered to this one format, classifies each file, parses the readable ones, and passes
     * valid transcriptions to a writer thread; the returned stats combine the counts made here
     * with those the writer thread reports.
     */
    private static IngestStats process(String annotationFormat, WritePostgreSQL writer) {
        CorpusStructureDB csdb = CorpusStructDB.getCorpusStructureDB();
        String[] format = {annotationFormat};
        String[] desc = csdb.getDescendants(csdb.getRootNodeId(), 8, format, "ignore", true);
        String shortFormat = annotationFormat.replaceAll("^text/", "").replaceAll("^x-", "").replaceAll("-text$", "");
        _log.info(shortFormat + " processing: " + desc.length + " '" + annotationFormat + "' files");
        int feedBackStep = desc.length / 100;
        if (feedBackStep < 1) {
            feedBackStep = 1;
        }
        AnnexTranscription transcription = null;
        IngestStats stats = new IngestStats();
        System.err.print(annotationFormat + ": ");

        _log.debug("writer thread: constructing for " + annotationFormat);
        // Each format gets its own WritePostgreSQL thread on the writer's connection, so database
        // writes run beside the parsing done in this loop.
        WritePostgreSQL writerThread = new WritePostgreSQL(writer.getConnection());
        writerThread.setName("Process_" + annotationFormat + "_writer");
        writerThread.start();
        writerThread.setName("Process_" + annotationFormat + "_writer");

        for (int i = 0; i < desc.length; i++) {
            if (i % feedBackStep == 0) {
                System.err.print((100 * i / desc.length) + " ");
            }
            // nFiles counts every descendant, including those whose path lookup fails below.
            stats.nFiles++;
            String filePath = null;
            File file = null;
            try {
                filePath = CorpusStructDB.getFilePathFor(desc[i]);
                file = new File(filePath);
            } catch (RuntimeException re) {
                _log.error("Invalid URL or filename or corpusstructure error for: " + desc[i] + " Exception: " + re, re);
                notParsable.add(annotationFormat + "  np  " + filePath);
                continue;
            }
            // A missing file is listed but not added to nExist, so printStats leaves it out of the
            // ingested count.
            if (!file.exists()) {
                notExisting.add(annotationFormat + "  ne  " + filePath);
            } else {
                stats.nExist++;
                if (!file.canRead()) {
                    permissionDenied.add(annotationFormat + "  pd  " + filePath);
                    stats.nPermissionDenied++;
                } else {
                    // Reset on every readable file, so a transcription from an earlier file is
                    // never reused when the type stays -1.
                    transcription = null;
                    int type = AnnexFileTypes.getTypeFor(CorpusStructDB.getMimeTypeFor(desc[i]));
                    // When the mime type is unknown, the type is guessed from the extension; the
                    // checks are case-sensitive, so "x.CHA" stays -1 while "x.TextGrid" needs that
                    // exact case.
                    if (type == -1) {
                        // unknown mime type: guess the type from the file extension
                        if (filePath.endsWith(".cha")) {
                            type = 1;
                        } else if (filePath.endsWith(".txt")) {
                            type = 3;
                        } else if (filePath.endsWith(".sht") || filePath.endsWith(".tbt")) {
                            type = 2;
                        } else if (filePath.endsWith(".html") || filePath.endsWith(".htm")) {
                            type = 4;
                        } else if (filePath.endsWith(".xml") || filePath.endsWith(".rt")) {
                            type = 5;
                        } else if (filePath.endsWith(".csv")) {
                            type = 6;
                        } else if (filePath.endsWith(".eaf")) {
                            type = 0;
                        } else if (filePath.endsWith(".pdf")) {
                            type = 7;
                        } else if (filePath.endsWith(".srt")) {
                            type = 8;
                        } else if (filePath.endsWith(".TextGrid")) {
                            type = 9;
                        } else {
                            type = -1;
                        }
                        // A file whose type is still -1 continues to the size check and, with no
                        // transcription built, ends up in notParsable.
                        if (type == -1) {
                            _log.error("process: Cannot guess type from file name for: " + filePath);
                        } else {
                            _log.info("process: Had to guess type from file name, please fix metadata for: " + filePath);
                        }
                    }
                    // Type 7 (.pdf by extension) has no size limit, type 0 (.eaf) is allowed
                    // 20,000,000 bytes and every other type 10,000,000; for example, a
                    // 15,000,000-byte file of type 1 is skipped, but the same size of type 0 is
                    // parsed.
                    if (type != 7 && file.length() > (type == 0 ? 20000000 : 10000000)) {
                        // 20Mb for EAF or 10Mb for all other files, no limit for PDF
                        _log.warn("Too big file, skipped: " + file.length() + " bytes in: " + file.getAbsolutePath());
                        notParsable.add(annotationFormat + "  np  " + filePath);
                        stats.nNotParsable++;
                    } else {
                        if (type != -1) {
                            try {
                                transcription = new AnnexTranscription(desc[i], type, file);
                            } catch (RuntimeException e) {
                                _log.error("process: Exception in AnnexTranscription for: "
                                    + file + " " + type + " " + desc[i] + ": " + e, e);
                                notParsable.add(annotationFormat + "  np  " + filePath);
                                stats.nNotParsable++;
                                // A parser exception skips only this file; the loop goes on with
                                // the next descendant.
                                continue;
                            }
                        }
                        // A valid transcription with no tiers is listed as empty but is still
                        // indexed and sent to the database.
                        if (transcription != null && transcription.isValid()) {
                            if (transcription.getTiers().size() == 0) {
                                emptyTranscriptions.add(annotationFormat + "  em  " + filePath);
                            }

                            // create/add to Lucene index
                            if (_luceneIndexWriter != null) {
                                try {
                                    // A Lucene failure is only logged; the file is still sent to
                                    // the search database on the next step.
                                    _luceneIndexWriter.indexTranscription(transcription, file);
                                } catch(IOException ioe) {
                                    _log.error("Failed to add to Lucene index: " + filePath );
                                    _log.debug( "Lucene indexTranscription call threw IOException: " + ioe, ioe);
                                }
                            }

                            // add file to AnnEx search DB
                            writerThread.sendFileToDb(transcription);
                        } else {
                            notParsable.add(annotationFormat + "  np  " + filePath);
                            stats.nNotParsable++;
                        }
                    }
                }
            }
        }

        _log.debug("writer thread: draining queue");
        // After all real files, a marker transcription with MARKER_TYPE and no file is sent, named
        // after this format.
        writerThread.sendFileToDb(new AnnexTranscription("Last@" + annotationFormat, WritePostgreSQL.MARKER_TYPE, null));
        // The counts made here are passed to the writer thread, and the returned object replaces
        // stats.
        stats = writerThread.getStats(stats);
        _log.debug("writer thread: fetched stats");
        // Joins with a 10 ms timeout until the thread ends and ignores interruptions, so process
        // returns only after its writer thread has finished and the next format's thread does not
        // overlap it.
        do {
            try {
                writerThread.join(10);
            } catch (InterruptedException ie) {
            }
            _log.debug("writer thread: waiting for join");
        } while (writerThread.isAlive());
        _log.debug("writer thread: completed");

        System.err.println(annotationFormat + " done.");
        return stats;
    }

    /**
     * Logs one block of counts and adds them into totalStats. aal is the average annotation length
     * times 100, in integer math, printed with two decimals; for example, a size of 1205 over 100
     * annotations gives aal 1205, printed as "12.05" with the zero padded.
     */
    private static void printStats(IngestStats stats, String title, IngestStats totalStats) {
        long aal = 0;
        if (stats.nAnnotations > 0) {
            aal = 100L * stats.annotationsSize / stats.nAnnotations;
        }
        // For example, 10 existing files with 1 unreadable and 2 unparsable, and no empty or
        // database problems, give 7 ingested.
        int nIngested = stats.nExist - stats.nPermissionDenied - stats.nEmpty
            - stats.nNotParsable - stats.nDBProblems;
        
        _log.info("# statistics for " + title + " files:" );
        _log.info("#     files: " + stats.nFiles + "    existing: " + stats.nExist + "   ingested: " + nIngested);
        if (stats.nPermissionDenied + stats.nEmpty + stats.nNotParsable + stats.nDBProblems > 0) {
            _log.info("# " + (stats.nPermissionDenied > 0 ? "not accessible: " + stats.nPermissionDenied : "")
                + (stats.nEmpty > 0 ? "    empty: " + stats.nEmpty : "")
                + (stats.nNotParsable > 0 ? "    not parsable: " + stats.nNotParsable : "")
                + (stats.nDBProblems > 0 ? "    database problem: " + stats.nDBProblems : "")
                + "    [some errors]");
        }
        _log.info("#     tiers: " + stats.nTiers
            + "    annotations: " + stats.nAnnotations
            + "    average annotation length: " + (aal / 100) + "." + (aal % 100 < 10 ? "0" : "") + (aal % 100));

        totalStats.nFiles += stats.nFiles;
        totalStats.nExist += stats.nExist;
        totalStats.nPermissionDenied += stats.nPermissionDenied;
        totalStats.nNotParsable += stats.nNotParsable;
        totalStats.nDBProblems += stats.nDBProblems;
        totalStats.nEmpty += stats.nEmpty;
        totalStats.nTiers += stats.nTiers;
        totalStats.nAnnotations += stats.nAnnotations;
        totalStats.annotationsSize += stats.annotationsSize;
    }

    private static void usage() {
        System.out.println("\nFill searchdb/annex DB using all annotation files found in corpusstructure DB");
        System.out.println("\nUsage:");
        System.out.println("java -jar SearchDBIngester.jar"
            + " corpusdb-server[:port] user password searchdb-server[:port][/searchdbname] user password\n"
        );
        System.out.println("Sample Usage:");
        System.out.println("java -jar SearchDBIngester.jar corpushost webuser xxxx localhost annex yyyy\n");
        System.out.println("Simulation mode:");
        System.out.println("use 'simulate' as the second (searchdb) user name to work without a searchdb");
        System.out.println("JDBC URLs used: jdbc:postgresql://...");
        System.out.println("CORPUSDBSERVER/corpusstructure SEARCHDBSERVER/annex (or .../SEARCHDBNAME)");
        System.out.println("Properties mode:");
        System.out.println("java -jar SearchDBIngester.jar SearchDBIngester.properties");
        System.out.println("Expects the following keys in SearchDBIngester.properties:");
        System.out.println("corpusstructuredb.host corpusstructuredb.user corpusstructuredb.pass");
        System.out.println("searchdb.host searchdb.user searchdb.pass");
        System.out.println("Optional keys:");
        System.out.println("lucene.indexdir, lucene.incremental, lucene.ngramsize,");
        System.out.println("lucene.maxnfrequencies, lucene.indexpositions");
        System.out.println("Set indexdir for Lucene index, default is replace (false), 1- to 5-grams (5),");
        System.out.println("no n-gram freqs (0, keeps tiername/type freqs), no n-gram positions (false).");
    }

    public static void main(String[] args) {
        // Zero arguments read SearchDBIngester.properties, one argument names a properties file
        // and six give the settings directly; two to five or more than six print the usage text.
        if (args.length != 6 && args.length > 1) {
            usage();
            return;
        }
        if (args.length == 6) {
            CorpusStructDB.setCorpusDB("jdbc:postgresql://" + args[0] + "/corpusstructure", args[1], args[2]);
        } else {
            Properties p = new Properties(System.getProperties());
            try (FileInputStream in = new FileInputStream(args.length == 0 ? "SearchDBIngester.properties" : args[0])) {
                p.load(in);
                // Installing the loaded properties as system properties lets the later getProperty
                // calls, including the lucene keys, see them; in six-argument mode the lucene keys
                // come only from the JVM's own system properties.
                System.setProperties(p);
            } catch (IOException ioe) {
                usage();
                System.out.println("Cannot load " + (args.length == 0 ? "SearchDBIngester.properties" : args[0]) + " file.");
                return;
            }
            CorpusStructDB.setCorpusDB("jdbc:postgresql://"
                + System.getProperty("corpusstructuredb.host", "localhost") + "/corpusstructure",
                System.getProperty("corpusstructuredb.user", "imdiArchive"),
                System.getProperty("corpusstructuredb.pass", ""));
        }
        String url = args.length == 6 ? args[3]
            : System.getProperty("searchdb.host", "localhost/annex");
        if (url.contains("//")) {
            System.out.println("Warning: Full JDBC URL specified, better only specify host or host/dbname");
        } else if (url.contains("/")) {
            url = "jdbc:postgresql://" + url;
        } else {
            url = "jdbc:postgresql://" + url + "/annex";
        }
        String usr = args.length == 6 ? args[4] : System.getProperty("searchdb.user", "webuser");
        String pwd = args.length == 6 ? args[5] : System.getProperty("searchdb.pass", "");
        WritePostgreSQL writer;
        try {
            writer = new WritePostgreSQL(url, usr, pwd);
        } catch (SQLException sqle) {
            System.out.println("Cannot connect to database: " + sqle);
            usage();
            return;
        }
        String indexDir = System.getProperty("lucene.indexdir", "");
        // Only the exact string "true" turns these options on; any other value, including "TRUE",
        // leaves them off.
        boolean indexUpdate = "true".equals( System.getProperty("lucene.incremental", "false"));
        boolean indexPositions = "true".equals( System.getProperty("lucene.indexpositions", "false"));
        String indexFrequenciesString = System.getProperty("lucene.maxnfrequencies", "0");
        String indexSizeString = System.getProperty("lucene.ngramsize", "5");
        _log.debug("lucene.indexdir: " + indexDir);
        // Lucene is used only when lucene.indexdir is set. Both numeric keys must parse as
        // integers, and only an IOException from opening the index is caught, after which ingest
        // goes on without Lucene.
        if (indexDir.length() > 0) {
            try {
                int indexSize = Integer.parseInt( indexSizeString);
                int indexFrequencies = Integer.parseInt( indexFrequenciesString);
                _log.debug("lucene.incremental: " + indexUpdate);
                _log.debug("lucene.indexpositions: " + indexPositions);
                _log.debug("lucene.maxnfrequencies: " + indexFrequencies);
                _log.debug("lucene.ngramsize: " + indexSize);
                _luceneIndexWriter = new LuceneIndexWriter(new File(indexDir), indexUpdate,
                    indexSize, indexPositions, indexFrequencies);
                // A negative frequency setting prints " no frequencies", a positive one adds "up
                // to N-grams", and 0 prints just " frequencies".
                System.err.println("Opened Lucene index at: " + indexDir + " for "
                    + (indexUpdate ? "update" : "replace") + " at N-Gram size " + indexSize
                    + " with" + (indexPositions ? "" : "out") + " positions,"
                    + (indexFrequencies < 0 ? " no" : "") + " frequencies"
                    + (indexFrequencies > 0 ? " up to " + indexFrequencies + "-grams" : ""));
            } catch(IOException ioe) {
                System.err.println("Cannot open Lucene index at: " + indexDir + " - continuing without Lucene!");
                _luceneIndexWriter = null;
                _log.error("Failed to open Lucene index at: " + indexDir + " Exception: " + ioe);
            }
        }
        // The finally block closes the writer even if fillDatabase throws; the Lucene index is
        // closed only after the database work ends.
        try {
            fillDatabase(writer);
        } finally {
            writer.close();
        }
        if (_luceneIndexWriter != null) {
            try {
                _log.info( "Closing Lucene index...");
                _luceneIndexWriter.close();
                _log.info( "Closed Lucene index.");
            } catch( IOException ioe) {
                // If closing fails, the failure is logged and printed but main still returns
                // normally.
                _log.error( "Failed to close the Lucene index, updates there lost! Exception: " + ioe);
                System.err.println("Error while closing Lucene index!");
            }
        }
    }
}
