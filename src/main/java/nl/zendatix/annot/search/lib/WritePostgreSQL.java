/*
 * Transcriptions flow from sendFileToDb through a FIFO queue to run, which writes them one by one
 * until it takes one whose type is MARKER_TYPE. getStats joins the thread before merging its
 * counters, so the totals are complete only after the marker has been queued and reached. With a
 * connection, each transcription's rows in the nodes, vpaths, users, tiers, annotations and
 * fingerprints tables are written in a single transaction, and a failure rolls that transcription
 * back and is counted as a database problem. The counters in _stats are changed only by write on
 * the writer thread and read by getStats after the join.
 */
package nl.zendatix.annot.search.lib;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;

import nl.zendatix.annot.tools.data.AnnexAnnotation;
import nl.zendatix.annot.tools.data.AnnexTier;
import nl.zendatix.annot.tools.data.AnnexTranscription;
import nl.zendatix.annot.tools.data.CorpusStructDB;
import nl.zendatix.corpusstructure.ArchiveObjectsDB;
import nl.zendatix.corpusstructure.NodeIdUtils;

import org.apache.log4j.Logger;

/**
 * Writes transcriptions into the tables of schema search_new. As a thread, it writes those queued
 * by sendFileToDb until the marker transcription (type 42) ends it. Without a connection (user
 * 'simulate') it writes nothing but counts the same.
 */
public class WritePostgreSQL extends Thread {
    private static final Logger _log = Logger.getLogger("SearchCorpusDB-writer");
    /**
     * A transcription of this type is never written; run returns on it, so every transcription
     * queued after it is left unwritten.
     */
    static final int MARKER_TYPE = 42;

    private final Connection _connection;
    /**
     * Unbounded, so sendFileToDb never blocks the producer however far the writer falls behind.
     */
    private final LinkedBlockingQueue<AnnexTranscription> _queue = new LinkedBlockingQueue<AnnexTranscription>();
    private final IngestStats _stats = new IngestStats();

    public WritePostgreSQL(String url, String usr, String pwd) throws SQLException {
        // For user "simulate" the url and password are ignored and no connection is opened; write
        // then skips the database but still counts.
        _connection = "simulate".equals(usr) ? null : DriverManager.getConnection(url, usr, pwd);
    }

    /** A writer thread on a connection that it shares, and does not close. */
    public WritePostgreSQL(Connection connection) {
        _connection = connection;
    }

    public boolean isSimulation() {
        return _connection == null;
    }

    public Connection getConnection() {
        return _connection;
    }

    public Statement createStatement() throws SQLException {
        return _connection.createStatement();
    }

    /**
     * Closes only a connection that is present and still open, so a simulation writer or a second
     * call does nothing.
     */
    public void close() {
        try {
            if (_connection != null && !_connection.isClosed()) {
                _connection.close();
            }
        } catch (SQLException e) {
            _log.warn("Failed to close search database connection: " + e);
        }
    }

    public void sendFileToDb(AnnexTranscription transcription) {
        _queue.add(transcription);
    }

    /** Waits for the marker, then adds this thread's counts to stats. */
    public IngestStats getStats(IngestStats stats) {
        // Loops because join can be interrupted; this returns only after run has ended, so a
        // marker must be queued first or the call waits forever.
        while (isAlive()) {
            try {
                join();
            } catch (InterruptedException ie) {
            }
        }
        // Adds to the caller's totals rather than replacing them, so several writers can be merged
        // into one IngestStats by passing it to each in turn.
        stats.nTiers += _stats.nTiers;
        stats.nAnnotations += _stats.nAnnotations;
        stats.annotationsSize += _stats.annotationsSize;
        stats.nEmpty += _stats.nEmpty;
        stats.nDBProblems += _stats.nDBProblems;
        return stats;
    }

    @Override
    public void run() {
        while (true) {
            AnnexTranscription transcription;
            try {
                // An interrupt does not stop the thread: the take is simply retried, so only the
                // marker ends run.
                transcription = _queue.take();
            } catch (InterruptedException ie) {
                continue;
            }
            if (transcription.getType() == MARKER_TYPE) {
                return;
            }
            write(transcription);
        }
    }

    private void write(AnnexTranscription transcription) {
        // Counts annotations and the total length of their values first, so that an empty
        // transcription can be skipped before any database work.
        int nAnnotations = 0;
        long size = 0;
        for (AnnexTier tier : transcription.getTiers()) {
            nAnnotations += tier.annotations.size();
            for (AnnexAnnotation annotation : tier.annotations) {
                size += annotation.value.length();
            }
        }
        // A transcription with no annotations at all is counted as empty and gets no rows, not
        // even in the nodes table.
        if (nAnnotations == 0) {
            _stats.nEmpty++;
            return;
        }
        if (_connection != null) {
            try {
                // Auto-commit is turned off so that all inserts of one transcription are committed
                // together or rolled back together.
                _connection.setAutoCommit(false);
                insert(transcription);
                _connection.commit();
            } catch (Exception e) {
                _log.error("Database problem, skipped: " + transcription.getNodeId() + ": " + e, e);
                _stats.nDBProblems++;
                try {
                    _connection.rollback();
                } catch (SQLException sqle) {
                    _log.warn("Rollback failed: " + sqle);
                }
                // Returns before the counters below, so a rolled-back transcription adds nothing
                // to nTiers, nAnnotations or annotationsSize.
                return;
            } finally {
                // Auto-commit is restored on both success and failure, since the connection may be
                // shared with other code through the constructor that takes one.
                try {
                    _connection.setAutoCommit(true);
                } catch (SQLException sqle) {
                    _log.warn("Cannot restore auto-commit: " + sqle);
                }
            }
        }
        // Reached after a commit or in simulation, so both count the same transcriptions.
        _stats.nTiers += transcription.getTiers().size();
        _stats.nAnnotations += nAnnotations;
        _stats.annotationsSize += size;
    }

    private void insert(AnnexTranscription transcription) throws Exception {
        String nodeId = transcription.getNodeId();
        String url = CorpusStructDB.getFilePathFor(nodeId);
        // The stored name is the last element of the file path, e.g. a.eaf for a path ending in
        // /Annotations/a.eaf.
        execute("INSERT INTO search_new.nodes (node_id, transcription_type, name, url) VALUES (?, ?, ?, ?)",
            nodeId, transcription.getType(), new File(url).getName(), url);

        String vpath = CorpusStructDB.getCorpusStructureDB().getCorpusNode(nodeId).getCanonicalVPath();
        ArchiveObjectsDB aodb = CorpusStructDB.getArchiveObjectsDB();
        boolean freeForAll = aodb.hasReadAccess(nodeId, "everybody");
        boolean freeAllUsers = aodb.hasReadAccess(nodeId, "anyAuthenticatedUser");
        String sql = "INSERT INTO search_new.vpaths (node_id, vpath, free_for_all, free_all_users, group_id) VALUES (?, ?, ?, ?, ?)";
        // One row with a null group_id carries the public access flags; below, each reader gets
        // its own row with the same vpath and flags.
        execute(sql, nodeId, vpath, freeForAll, freeAllUsers, null);
        for (String reader : aodb.getReaders(nodeId)) {
            execute(sql, nodeId, vpath, freeForAll, freeAllUsers, reader);
            // ON CONFLICT DO NOTHING keeps a single users row for a reader who can read several
            // nodes.
            execute("INSERT INTO search_new.users (user_id, group_id) VALUES (?, ?) ON CONFLICT DO NOTHING", reader, reader);
        }

        MessageDigest md5 = md5();
        PreparedStatement tiers = _connection.prepareStatement("INSERT INTO search_new.tiers (tier_id, node_id, transcription_type,"
            + " tier_name, tier_type, participant, annotator, aligned, n_annotations) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
        PreparedStatement annotations = _connection.prepareStatement("INSERT INTO search_new.annotations"
            + " (tier_id, position, begin_time, end_time, annotation) VALUES (?, ?, ?, ?, ?)");
        try {
            int tierIndex = 0;
            for (AnnexTier tier : transcription.getTiers()) {
                // Tier ids come from the node number and the tier's index in the transcription;
                // the ingest test expects 1024 and 1025 for the two tiers of N4#.
                int tierId = NodeIdUtils.TOINT(nodeId) * LuceneIndexWriter.MAX_TIERS_PER_NODE + tierIndex++;
                boolean aligned = false;
                for (int position = 0; position < tier.annotations.size(); position++) {
                    AnnexAnnotation annotation = tier.annotations.get(position);
                    // A tier counts as aligned if any of its annotations has both a begin and an
                    // end time of zero or more; a tier whose times are all -1 stays unaligned.
                    aligned |= annotation.beginTime >= 0 && annotation.endTime >= 0;
                    // The digest covers every annotation value of every tier, in tier and position
                    // order, so reordering annotations changes the fingerprint.
                    md5.update(annotation.value.getBytes(StandardCharsets.UTF_8));
                    set(annotations, tierId, position, annotation.beginTime, annotation.endTime, annotation.value);
                    annotations.addBatch();
                }
                set(tiers, tierId, nodeId, transcription.getType(), tier.name, tier.type, tier.participant,
                    tier.annotator, aligned, tier.annotations.size());
                // The tier row is added only after its annotations, because aligned and the
                // annotation count are known only once the loop has finished.
                tiers.addBatch();
            }
            // Tier rows are sent before annotation rows; both batches run inside the transaction
            // opened by write.
            tiers.executeBatch();
            annotations.executeBatch();
        } finally {
            tiers.close();
            annotations.close();
        }
        StringBuilder fingerprint = new StringBuilder();
        // Two lowercase hex digits per byte turn the 16-byte MD5 digest into the 32-character
        // fingerprint that the ingest test matches.
        for (byte b : md5.digest()) {
            fingerprint.append(String.format("%02x", b));
        }
        execute("INSERT INTO search_new.fingerprints (node_id, fingerprint) VALUES (?, ?)", nodeId, fingerprint.toString());
    }

    /**
     * Every Java platform must provide MD5, so the checked exception is rethrown unchecked.
     */
    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Binds values to parameters 1, 2 and so on in argument order; a null value is passed through
     * setObject as-is, as for the vpaths group_id.
     */
    private static void set(PreparedStatement ps, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
    }

    /**
     * Prepares, runs and closes a statement for a single update; the finally block closes it even
     * when the update fails.
     */
    private void execute(String sql, Object... values) throws SQLException {
        PreparedStatement ps = _connection.prepareStatement(sql);
        try {
            set(ps, values);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Returns wall-clock milliseconds; stop_stopwatch logs the difference between this value and
     * the current time under a label.
     */
    public static long start_stopwatch() {
        return System.currentTimeMillis();
    }

    public static void stop_stopwatch(String label, long start) {
        _log.info(label + ": " + (System.currentTimeMillis() - start) + " ms");
    }
}
