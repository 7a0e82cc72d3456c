/*
 * Builds a small XML tree in memory and writes it out with a declaration naming UTF-8. An element
 * holds text, children or nothing; writeDocument emits the declaration, then writeElement recurses
 * depth-first from the root, adding three spaces of indent per level. Write failures are reported
 * through KKMIDlet.showError instead of being thrown.
 */
package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

import java.io.OutputStreamWriter;
import java.util.Vector;

import unnamed.Exportable;

public final class XmlElement implements Exportable {

    private String tagName;
    private String textValue;
    /**
     * Child elements in insertion order; they are not written when textValue is set.
     */
    private Vector children;

    public XmlElement(String s) {
        tagName = s;
        children = new Vector();
    }

    public XmlElement(String s, String s1) {
        this(s);
        textValue = s1;
    }

    public XmlElement(String s, int i) {
        this(s);
        // Example: new XmlElement("n", 42) stores the text 42 and writes <n>42</n>.
        textValue = (new StringBuffer()).append("").append(i).toString();
    }

    public final void addChild(XmlElement xmlelement) {
        children.addElement(xmlelement);
    }

    private String openTag() {
        return (new StringBuffer()).append("<").append(tagName).append(">").toString();
    }

    private String closeTag() {
        return (new StringBuffer()).append("</").append(tagName).append(">").toString();
    }

    /**
     * Each write catches its own exception, so a failed write shows an error and output continues
     * with the next piece.
     */
    private static void writeText(OutputStreamWriter outputstreamwriter, String s) {
        try {
            outputstreamwriter.write(s);
        } catch (Exception exception) {
            KKMIDlet.showError(exception.toString());
        }
    }

    /**
     * Text wins over children: an element with text prints on one line, one with children prints
     * its open tag, the children indented by s plus three spaces, then its close tag, and an empty
     * one prints <tag/>.
     */
    private void writeElement(OutputStreamWriter outputstreamwriter, String s) {
        if (textValue != null) {
            String s1 = (new StringBuffer()).append(openTag()).append(textValue).append(closeTag()).toString();
            writeText(outputstreamwriter, (new StringBuffer()).append(s).append(s1).append("\n").toString());
        } else if (children.size() > 0) {
            writeText(outputstreamwriter, (new StringBuffer()).append(s).append(openTag()).append("\n").toString());
            for (int i = 0; i < children.size(); i++) {
                XmlElement xmlelement = (XmlElement) children.elementAt(i);
                xmlelement.writeElement(outputstreamwriter, (new StringBuffer()).append(s).append("   ").toString());
            }
            writeText(outputstreamwriter, (new StringBuffer()).append(s).append(closeTag()).append("\n").toString());
        } else {
            String s2 = (new StringBuffer()).append("<").append(tagName).append("/>").toString();
            writeText(outputstreamwriter, (new StringBuffer()).append(s).append(s2).append("\n").toString());
        }
    }

    public final void writeDocument(OutputStreamWriter outputstreamwriter) {
        try {
            writeText(outputstreamwriter, (new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n").toString());
            writeElement(outputstreamwriter, "");
            // The writer is flushed once after the whole tree and is not closed here.
            outputstreamwriter.flush();
        } catch (Exception exception) {
            KKMIDlet.showError(exception.toString());
        }
    }
}
