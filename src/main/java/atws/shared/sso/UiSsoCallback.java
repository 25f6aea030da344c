/*
 * Collects the text of an SSO server's XML answer into properties as a SAX parser reports it. The
 * parser calls startElement, characters and endElement in document order, and all three share one
 * text buffer.
 */
package atws.shared.sso;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.Properties;

/**
 * Reads the SSO server's XML answer: the text of each element becomes a property named after the
 * element (URL, ERROR, ...).
 */
public class UiSsoCallback extends DefaultHandler {
    private final Properties properties = new Properties();
    private final StringBuilder text = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // The key is the element's qName, or its localName when qName is null or empty.
        String name = qName != null && !qName.isEmpty() ? qName : localName;
        String value = text.toString().trim();
        // Whitespace-only text sets nothing. If an element name repeats, the last non-empty value
        // wins.
        if (!value.isEmpty()) {
            properties.setProperty(name, value);
        }
        // Clearing here means an enclosing element keeps only the text that follows its last
        // child.
        text.setLength(0);
    }

    public Properties getProperties() {
        return properties;
    }
}
