/*
 * Turns search results into XML text. getFreqInfoAsXML writes a frequency entry as a hit element
 * made of name/value children built by XmlUtil. getHitAsXML writes a full hit: time and
 * transcription attributes, left and right context, and one layer element per hit layer holding
 * that layer's fields. Text values written directly are escaped with XmlUtil.escapeXML, while
 * numbers and booleans are appended as they are.
 */
package nl.zendatix.annot.search.lib;

import java.util.List;

import nl.zendatix.annot.tools.util.XmlUtil;

public class XmlHelpers {

	public static String getFreqInfoAsXML(FrequencyInfo info) {
		final StringBuilder xml = new StringBuilder(256);
		xml.append("<hit>");
		xml.append(XmlUtil.xmlifyNameValuePair("annotation", info.annotation));
		xml.append(XmlUtil.xmlifyNameValuePair("occurences", info.nOccurences));
		xml.append(XmlUtil.xmlifyNameValuePair("numberOfHits", info.numberOfHits));
		xml.append(XmlUtil.xmlifyNameValuePair("hitPositionInAnnotation", info.hitPositionInAnnotation));
		xml.append(XmlUtil.xmlifyNameValuePair("hitLength", info.hitLength));
		xml.append(XmlUtil.xmlifyNameValuePair("annId", info.annId));
		xml.append(XmlUtil.xmlifyNameValuePair("fileIndex", info.fileIndex));		
		xml.append("</hit>\n");
		return xml.toString();
	}
	
	public static String getHitAsXML(SearchHit hit) {
		
		final StringBuilder xml = new StringBuilder(512);
		xml.append("<hit complex=\"").append(hit.isComplex() ? "true" : "false").append("\"");
		xml.append(" beginTime=\"").append(hit.beginTime).append("\"");
		xml.append(" endTime=\"").append(hit.endTime).append("\"");

		xml.append(" transcriptionNodeId=\"").append(XmlUtil.escapeXML(hit.transcriptionNodeId)).append("\"");
		xml.append(" transcriptionName=\"").append(XmlUtil.escapeXML(hit.transcriptionName)).append("\"");
		xml.append(" transcriptionURL=\"").append(XmlUtil.escapeXML(hit.transcriptionURL)).append("\"");
		// The PID attribute is left out when it is null or empty.
		if (hit.transcriptionPID != null && hit.transcriptionPID.length() > 0) {
			xml.append(" transcriptionPID=\"").append(XmlUtil.escapeXML(hit.transcriptionPID)).append("\"");
		}
		xml.append(" >");

		String beforeString = "";
		// Prepending reverses the list and uses two spaces as the separator; e.g. [a, b, c] builds
		// "c  b  a  ", which is trimmed to "c  b  a".
		for (int i = 0; i < hit.leftContext.size(); i++) {
			// prepend each element, reversing the list order
			beforeString = hit.leftContext.get(i) + "  " + beforeString;
		}
		xml.append("\n\t");
		xml.append(XmlUtil.xmlifyNameValuePair("leftContext", beforeString.trim()));
		xml.append("\n\t<rightContext>");
		// Right context keeps list order, escaping each item and adding a space after each one,
		// including the last.
		for (int i = 0; i < hit.rightContext.size(); i++) {
			xml.append(XmlUtil.escapeXML(hit.rightContext.get(i))).append(" ");
		}
		xml.append("</rightContext>");

		// n pairs each layer with the field list at the same position, so hitFields needs at least
		// as many entries as layerTiers.
		int n = 0;
		for (HitLayer layer : hit.layerTiers) {

			final List<HitField> fields = hit.hitFields.get(n);

			xml.append("\n\t<layer tierName=\"").append(XmlUtil.escapeXML(layer.tierName));
			xml.append("\" tierType=\"").append(XmlUtil.escapeXML(layer.tierType));
			xml.append("\"");
			if (layer.participant != null) {
				xml.append(" participant=\"").append(XmlUtil.escapeXML(layer.participant)).append('\"');
			}
			if (layer.annotator != null) {
				xml.append(" annotator=\"").append(XmlUtil.escapeXML(layer.annotator)).append('\"');
			}
			xml.append(" aligned=\"").append(layer.aligned ? "true" : "false").append("\"");
			xml.append(" >");

			for (HitField field : fields) {
				// A null field still writes an empty element, so field positions stay aligned
				// across layers.
				if (field == null) {
					xml.append("\n\t\t<field />");
				} else {
					xml.append("\n\t\t<field beginTime=\"").append(field.beginTime).append("\"");
					xml.append(" endTime=\"").append(field.endTime).append("\"");
					xml.append(" hitPositionInAnnotation=\"").append(field.hitPositionInAnnotation).append("\"");
					xml.append(" hitLength=\"").append(field.hitLength).append("\"");
					xml.append(" hitNumberInAnnotation=\"").append(field.hitNumberInAnnotation).append("\"");
					xml.append(" positionInTier=\"").append(field.positionInTier).append("\"");
					xml.append(" >");
					xml.append(XmlUtil.escapeXML(field.annotation));
					xml.append("</field>");
				}
			}

			xml.append("\n\t</layer>");
			n++;

		}
		xml.append("\n</hit>\n");

		return xml.toString();
	}
}
