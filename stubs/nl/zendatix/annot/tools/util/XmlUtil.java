/*
 * Stand-in for the parser library's XML helpers (outside code).
 */
package nl.zendatix.annot.tools.util;

public class XmlUtil {

    /** The text with & < > " ' as entities; null as "". */
    public static String escapeXML(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static String xmlifyNameValuePair(String name, String value) {
        return "<" + name + ">" + escapeXML(value) + "</" + name + ">";
    }

    public static String xmlifyNameValuePair(String name, int value) {
        return xmlifyNameValuePair(name, Integer.toString(value));
    }
}
