/*
 * Stand-in for the parser library's file type codes (outside code), on the search's type table:
 * a type is the index of its MIME type in SearchClient.getSearchableFormats().
 */
package nl.zendatix.annot.tools.data;

import java.util.Arrays;

import nl.zendatix.annot.search.lib.SearchClient;

public class AnnexFileTypes {

    /** The type of a MIME type, -1 for any other. */
    public static int getTypeFor(String mimeType) {
        return Arrays.asList(SearchClient.getSearchableFormats()).indexOf(mimeType);
    }

    public static int getFileTypeCount() {
        return SearchClient.getSearchableFormats().length;
    }
}
