/*
 * Stand-in for the annotation parser's annotation (outside code): its text and times.
 */
package nl.zendatix.annot.tools.data;

public class AnnexAnnotation {
    public String value;
    /** milliseconds, -1 when unknown */
    public long beginTime = -1;
    public long endTime = -1;

    public AnnexAnnotation(String value, long beginTime, long endTime) {
        this.value = value;
        this.beginTime = beginTime;
        this.endTime = endTime;
    }
}
