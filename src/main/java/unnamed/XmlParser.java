package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a UTF-8 XML document and hands its start tags, texts and end tags to an XmlHandler. kXML
 * does the tokenising. The state is static, so one document is parsed at a time.
 */
public final class XmlParser {

    private static boolean stopped;
    private static String status;

    private XmlParser() {
    }

    /**
     * Parses the document in in, which may start with a UTF-8 byte order mark. White space after
     * the root element is allowed. The stream is not closed. A failure, including an exception
     * thrown by the handler, ends the parse and is kept for getStatus.
     */
    public static void parse(InputStream in, XmlHandler handler) {
        stopped = false;
        status = null;
        try {
            XmlPullParser parser = new KXmlParser();
            parser.setInput(new BomSkippingReader(new InputStreamReader(in, "UTF-8")));
            boolean rootSeen = false;
            while (!stopped) {
                int type = parser.next();
                if (type == XmlPullParser.START_TAG) {
                    rootSeen = true;
                    handler.startElement(parser.getName());
                } else if (type == XmlPullParser.TEXT) {
                    if (!parser.isWhitespace()) {
                        handler.characters(parser.getText());
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    handler.endElement(parser.getName());
                } else if (type == XmlPullParser.END_DOCUMENT) {
                    // kXML itself accepts an empty document and one that ends inside an element.
                    if (!rootSeen || parser.getDepth() != 0) {
                        throw new XmlPullParserException("unexpected end of document");
                    }
                    return;
                }
            }
        } catch (Exception e) {
            status = "解析 XML 失敗: " + e;
        }
    }

    /**
     * Ends the running parse once the handler method that calls this returns. A stopped parse is
     * not an error.
     */
    public static void stop() {
        stopped = true;
    }

    /**
     * Returns what went wrong in the last parse, or null when it read the whole document or was
     * stopped.
     */
    public static String getStatus() {
        return status;
    }

    /**
     * Drops a byte order mark at the start of the text. The underlying stream is left open.
     */
    private static final class BomSkippingReader extends Reader {
        private final Reader in;
        private boolean atStart = true;

        BomSkippingReader(Reader in) {
            this.in = in;
        }

        public int read(char[] buf, int off, int len) throws IOException {
            int n = in.read(buf, off, len);
            if (atStart && n > 0) {
                atStart = false;
                if (buf[off] == '\uFEFF') {
                    System.arraycopy(buf, off + 1, buf, off, n - 1);
                    n--;
                    if (n == 0) {
                        return read(buf, off, len);
                    }
                }
            }
            return n;
        }

        public void close() {
        }
    }
}
