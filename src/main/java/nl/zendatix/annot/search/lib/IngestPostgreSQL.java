package nl.zendatix.annot.search.lib;

/**
 * Settings of the ingest into the search database.
 */
public class IngestPostgreSQL {
    /** Annotation times are milliseconds; INTEGER columns hold more than 24 days of them. */
    private static final boolean _longTimes = false;

    /** @return true when annotation times are stored as BIGINT rather than INTEGER */
    public static boolean usesLongTimes() {
        // With INTEGER columns, 2^31 - 1 milliseconds is about 24.8 days.
        return _longTimes;
    }
}
