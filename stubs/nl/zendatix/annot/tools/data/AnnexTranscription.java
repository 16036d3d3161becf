/*
 * Stand-in for the annotation parser (outside code). It reads two of the archive's formats:
 * type 0, ELAN .eaf XML, and type 3, plain text (one tier "text", an annotation per non-blank
 * line). Any other type, a null file or a file that cannot be read leaves it invalid.
 */
package nl.zendatix.annot.tools.data;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AnnexTranscription {
    private final String nodeId;
    private final int type;
    private final List<AnnexTier> tiers = new ArrayList<AnnexTier>();
    private boolean valid = false;

    public AnnexTranscription(String nodeId, int type, File file) {
        this.nodeId = nodeId;
        this.type = type;
        if (file == null || !file.canRead()) {
            return;
        }
        try {
            if (type == 0) {
                readEaf(file);
                valid = true;
            } else if (type == 3) {
                AnnexTier tier = new AnnexTier("text", "text", null, null);
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (line.trim().length() > 0) {
                        tier.annotations.add(new AnnexAnnotation(line.trim(), -1, -1));
                    }
                }
                tiers.add(tier);
                valid = true;
            }
        } catch (Exception e) {
            tiers.clear();
        }
    }

    private void readEaf(File file) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        Map<String, Long> slots = new HashMap<String, Long>();
        NodeList slotList = doc.getElementsByTagName("TIME_SLOT");
        for (int i = 0; i < slotList.getLength(); i++) {
            Element slot = (Element) slotList.item(i);
            String value = slot.getAttribute("TIME_VALUE");
            slots.put(slot.getAttribute("TIME_SLOT_ID"), value.length() > 0 ? Long.parseLong(value) : -1L);
        }
        // annotation id to its annotation, and a referring annotation to the id it refers to
        Map<String, AnnexAnnotation> byId = new HashMap<String, AnnexAnnotation>();
        Map<AnnexAnnotation, String> refs = new HashMap<AnnexAnnotation, String>();
        NodeList tierList = doc.getElementsByTagName("TIER");
        for (int i = 0; i < tierList.getLength(); i++) {
            Element t = (Element) tierList.item(i);
            AnnexTier tier = new AnnexTier(t.getAttribute("TIER_ID"), t.getAttribute("LINGUISTIC_TYPE_REF"),
                attribute(t, "PARTICIPANT"), attribute(t, "ANNOTATOR"));
            NodeList annList = t.getElementsByTagName("ANNOTATION");
            for (int j = 0; j < annList.getLength(); j++) {
                Element a = (Element) ((Element) annList.item(j)).getElementsByTagName("*").item(0);
                NodeList values = a.getElementsByTagName("ANNOTATION_VALUE");
                String value = values.getLength() > 0 ? values.item(0).getTextContent() : "";
                AnnexAnnotation annotation;
                if ("ALIGNABLE_ANNOTATION".equals(a.getTagName())) {
                    annotation = new AnnexAnnotation(value, time(slots, a.getAttribute("TIME_SLOT_REF1")),
                        time(slots, a.getAttribute("TIME_SLOT_REF2")));
                } else {
                    annotation = new AnnexAnnotation(value, -1, -1);
                    refs.put(annotation, a.getAttribute("ANNOTATION_REF"));
                }
                byId.put(a.getAttribute("ANNOTATION_ID"), annotation);
                tier.annotations.add(annotation);
            }
            tiers.add(tier);
        }
        for (AnnexAnnotation annotation : refs.keySet()) {
            AnnexAnnotation parent = annotation;
            // follow the chain of references to an aligned annotation, at most once round
            for (int n = 0; n <= refs.size() && parent != null && refs.containsKey(parent); n++) {
                parent = byId.get(refs.get(parent));
            }
            if (parent != null) {
                annotation.beginTime = parent.beginTime;
                annotation.endTime = parent.endTime;
            }
        }
    }

    private static long time(Map<String, Long> slots, String slotId) {
        Long time = slots.get(slotId);
        return time == null ? -1 : time;
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public boolean isValid() {
        return valid;
    }

    public String getNodeId() {
        return nodeId;
    }

    public int getType() {
        return type;
    }

    public List<AnnexTier> getTiers() {
        return tiers;
    }
}
