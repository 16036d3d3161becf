package nl.zendatix.annot.search.lib;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * A client of the search database: holds one connection to it.
 */
public class SearchClient {
    private static Logger _logger = Logger.getLogger("Searchlib.SearchClient");

    /** The MIME types of the searchable formats; the index of each is its AnnexFileTypes type. */
    private static final String[] _searchableFormats = {
        "text/x-eaf+xml", "text/x-chat", "text/x-toolbox-text", "text/plain", "text/html",
        "text/xml", "text/csv", "application/pdf", "text/x-subrip", "text/praat-textgrid"
    };

    /**
     * Kept so getNewSearchClient can reconnect as the same user.
     */
    private final String _url;
    private final String _usr;
    private final String _pwd;
    private final Connection _connection;

    public SearchClient(String url, String usr, String pwd) throws SQLException {
        _url = url;
        _usr = usr;
        _pwd = pwd;
        // The connection opens here, so a bad URL or login makes the constructor throw
        // SQLException.
        _connection = DriverManager.getConnection(url, usr, pwd);
    }

    /** Opens another connection to the same database, as the same user. */
    public SearchClient getNewSearchClient() throws SQLException {
        return new SearchClient(_url, _usr, _pwd);
    }

    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        // The caller owns the statement and must close it.
        return _connection.prepareStatement(sql);
    }

    public void close() {
        try {
            _connection.close();
        } catch (SQLException sqle) {
            _logger.warn("Failed to close search database connection: " + sqle);
        }
    }

    public static String[] getSearchableFormats() {
        // A copy, so a caller cannot change the index-to-type mapping; text/plain stays type 3, as
        // a.eaf is type 0.
        return _searchableFormats.clone();
    }
}
