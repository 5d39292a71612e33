/*
 * Reads an OPML document and returns its feed subscriptions as Outline values; any parse failure
 * becomes an IllegalArgumentException carrying the parser's message.
 */
package net.dratenix.nojs.feature.feeds;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OpmlImporter {

    /**
     * One Outline for every outline element with an xmlUrl, nested ones too; its title, else its text.
     */
    public List<Outline> parseOpml(String opml) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(opml.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("outline");
            List<Outline> outlines = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Element outline = (Element) nodes.item(i);
                if (outline.hasAttribute("xmlUrl")) {
                    // A present but empty title still wins over text, and getAttribute gives an
                    // empty string when text is absent too.
                    String title = outline.hasAttribute("title") ? outline.getAttribute("title") : outline.getAttribute("text");
                    outlines.add(Outline.from(title, outline.getAttribute("xmlUrl")));
                }
            }
            return outlines;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read OPML: " + e.getMessage(), e);
        }
    }
}
