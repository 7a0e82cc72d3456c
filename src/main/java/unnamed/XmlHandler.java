package unnamed;

/**
 * Receives the parts of an XML document from XmlParser, in document order.
 */
public interface XmlHandler {

    /**
     * Called for each start tag. An empty element such as &lt;a/&gt; gives startElement and then
     * endElement.
     */
    void startElement(String name);

    /**
     * Called with a text between tags. Text made only of white space is not passed on.
     */
    void characters(String text);

    /**
     * Called for each end tag.
     */
    void endElement(String name);
}
