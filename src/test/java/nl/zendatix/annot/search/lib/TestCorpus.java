package nl.zendatix.annot.search.lib;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The test corpus: corpus N1# with sessions N2# and N3#, and the files below them, loaded into the
 * corpus structure database and ingested into the search database (both on localhost).
 */
public class TestCorpus {
    /**
     * The search database; column() and TierCollectionTest read it as postgres with an empty
     * password.
     */
    public static final String SEARCH_DB = "jdbc:postgresql://localhost/annex";

    /** Writes the files and the corpus structure, ingests them and returns the Lucene index. */
    public static File ingest(File dir) throws Exception {
        File files = new File(dir, "Annotations");
        // Two tiers: tier0 has three annotations and tier1 has two, five in all, and the tests
        // count on these numbers.
        write(files, "a.eaf", eaf("Ik hoor de|vogeltjes fluiten|de vogel", "birds whistle|birds again"));
        // secret.txt and auth.txt have two non-blank lines each, so a user who may read both gets
        // four plain-text annotations.
        write(files, "secret.txt", "geheim woord\nnog een regel\n");
        write(files, "c.cha", "*CHI: hallo\n");
        write(files, "auth.txt", "de hond blaft\nde kat\n");
        // The url column holds this path plus the file name, so the trailing slash is needed.
        String path = files.getAbsolutePath() + "/";
        Connection cs = DriverManager.getConnection("jdbc:postgresql://localhost/corpusstructure", "postgres", "");
        Statement st = cs.createStatement();
        // The path is resolved against the working directory, and the script must make corpusnodes
        // before the rows below go in.
        st.execute(new String(Files.readAllBytes(new File("stubs/corpusstructure.sql").toPath()), StandardCharsets.UTF_8));
        // With no column list, values follow the table's column order: node id, node type (2
        // corpus, 1 session, 8 file), ancestor path, format, file and readers. missing.eaf is
        // never written.
        st.execute("INSERT INTO corpusnodes VALUES ('N1#', 2, '', NULL, NULL, 'everybody'),"
            + " ('N2#', 1, '/N1#', NULL, NULL, 'everybody'), ('N3#', 1, '/N1#', NULL, NULL, 'everybody,alice'),"
            + " ('N4#', 8, '/N1#/N2#', 'text/x-eaf+xml', '" + path + "a.eaf', 'everybody'),"
            + " ('N5#', 8, '/N1#/N2#', 'text/plain', '" + path + "secret.txt', 'alice,bob'),"
            + " ('N6#', 8, '/N1#/N3#', 'text/x-eaf+xml', '" + path + "missing.eaf', 'everybody'),"
            + " ('N7#', 8, '/N1#/N3#', 'text/x-chat', '" + path + "c.cha', 'everybody'),"
            + " ('N8#', 8, '/N1#/N3#', 'text/plain', '" + path + "auth.txt', 'anyAuthenticatedUser')");
        cs.close();
        return runIngester(new File(dir, "index.5"), "postgres");
    }

    /**
     * Runs the ingester in 6-argument mode with a Lucene index, as every run in this JVM must: the
     * ingester keeps its index writer, closed, for the next run.
     */
    public static File runIngester(File index, String searchUser) {
        // The property is set only for this run and cleared even when the ingester throws, so it
        // never carries over into a later run.
        System.setProperty("lucene.indexdir", index.getPath());
        try {
            SearchCorpusDB.main(new String[] { "localhost", "postgres", "", "localhost", searchUser, "" });
        } finally {
            System.clearProperty("lucene.indexdir");
        }
        return index;
    }

    /** An .eaf file with a tier per text, '|' between its annotations; annotation i from i s to i.9 s. */
    static String eaf(String... tierTexts) {
        StringBuilder xml = new StringBuilder("<ANNOTATION_DOCUMENT><TIME_ORDER>");
        // Nine slot pairs, so a tier holds at most nine annotations; for example, slot b2 is 2000
        // ms and e2 is 2900 ms.
        for (int i = 0; i < 9; i++) {
            xml.append("<TIME_SLOT TIME_SLOT_ID=\"b").append(i).append("\" TIME_VALUE=\"").append(i * 1000).append("\"/>");
            xml.append("<TIME_SLOT TIME_SLOT_ID=\"e").append(i).append("\" TIME_VALUE=\"").append(i * 1000 + 900).append("\"/>");
        }
        xml.append("</TIME_ORDER>");
        for (int t = 0; t < tierTexts.length; t++) {
            xml.append("<TIER TIER_ID=\"tier").append(t).append("\" LINGUISTIC_TYPE_REF=\"orth\">");
            // Values go into the XML unescaped, so they must hold no markup; split drops trailing
            // empty values, so "a|" gives one annotation.
            String[] values = tierTexts[t].split("\\|");
            for (int i = 0; i < values.length; i++) {
                xml.append("<ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID=\"a").append(t).append('_').append(i)
                    .append("\" TIME_SLOT_REF1=\"b").append(i).append("\" TIME_SLOT_REF2=\"e").append(i)
                    .append("\"><ANNOTATION_VALUE>").append(values[i]).append("</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION>");
            }
            xml.append("</TIER>");
        }
        return xml.append("</ANNOTATION_DOCUMENT>").toString();
    }

    static void write(File dir, String name, String content) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The first column of a query's rows in the search database, as strings. */
    public static List<String> column(String sql) throws Exception {
        List<String> values = new ArrayList<String>();
        Connection c = DriverManager.getConnection(SEARCH_DB, "postgres", "");
        try {
            ResultSet rs = c.createStatement().executeQuery(sql);
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        } finally {
            c.close();
        }
        return values;
    }
}
