/*
 * Builds a tree of handlers, each reacting to one XML element matched by local name and receiving
 * SAX events passed down from a parser. A handler turns active when its element starts, then
 * routes each nested event to the child that claimed the current nested start, or else keeps the
 * event itself. It collects text into a buffer, and when its own end tag arrives it calls onText
 * and then onElementEnd. Subclasses override these hooks and read attributes through the typed
 * getters.
 */
package com.sellalin.common.response;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ElementHandler {
    private String name;
    private Attributes attributes;
    private List<ElementHandler> children = null;
    /**
     * True from this handler's matching start tag until its matching end tag; it is protected so a
     * subclass can start already active.
     */
    protected boolean active = false;

    /**
     * Counts the elements opened inside the matched one and not yet closed; 0 means an event
     * concerns the matched element itself.
     */
    private int depth = 0;
    /**
     * Index of the child now receiving events, or -1 when no child has claimed the current nested
     * element.
     */
    private int childIndex = -1;
    /**
     * Holds the character data of the matched element, and parseDate also uses it as scratch
     * space.
     */
    private StringBuffer text = new StringBuffer();

    public ElementHandler(String name){
        this.name = name;
        children = new ArrayList<>();
    }
    public final String getName() {
        return name;
    }
    public final Attributes getAttributes() {
        return this.attributes;
    }

    public final String getText() {
        return text.toString();
    }
    public void addChild(ElementHandler elementHandler) {
        children.add(elementHandler);
    }

    protected final void startDocument2() {
        Log.d("ElementHandler", "startDocument() " + name);
        onDocumentStart();
    }

    protected final void endDocument2() {
        Log.d("ElementHandler", "endDocument() " + name);
        onDocumentEnd();
    }

    /**
     * Returns true when this handler or one of its children took the start tag. While inactive,
     * only a matching local name is accepted. While active, each nested start raises depth and
     * goes to the claiming child, or is offered to the children in order, and the first child to
     * accept is remembered.
     */
    protected final boolean startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        if (!active) {
            if (name.equals(localName)) {
                active = true;
                depth = 0;
                this.attributes = attributes;
                // Clears text left from an earlier occurrence of the same element, so each
                // occurrence reports only its own text.
                text.setLength(0);
                onElementStart();
                return true;
            }
        } else {
            depth++;
            if (childIndex >= 0) {
                return children.get(childIndex).startElement(namespaceURI, localName, qName, attributes);
            } else {
                for (int i = 0; i < children.size(); i++) {
                    if (children.get(i).startElement(namespaceURI, localName, qName, attributes)) {
                        childIndex = i;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected final boolean endElement(String namespaceURI, String sName, String qName) {
        boolean result = false;
        if (active) {
            // level keeps depth from before the decrement, so level 0 marks this handler's own end
            // tag: for <a><b/></a> handled by a, the end of b sees level 1 and the end of a sees
            // level 0 and closes.
            int level = depth;
            if (depth > 0) {
                depth--;
            }
            if (childIndex >= 0) {
                if (children.get(childIndex).endElement(namespaceURI, sName, qName)) {
                    // The child closed its own element, so later nested starts are offered to all
                    // children again.
                    childIndex = -1;
                }
            } else {
                if (level == 0 && name.equals(sName)) {
                    // onText runs only for non-empty text, and always before onElementEnd.
                    if (getText().length() > 0) {
                        onText(getText());
                    }
                    onElementEnd();
                    active = false;
                    result = true;
                }
            }
        }
        return result;
    }

    protected final void characters(char[] ch, int start, int length) {
        if (active) {
            if (childIndex >= 0) {
                children.get(childIndex).characters(ch, start, length);
            } else {
                // Text inside nested elements that no child claimed is appended here as well.
                text.append(ch, start, length);
            }
        }
    }

    public void onText(String text) {
    }

    protected final void startPrefixMapping(String prefix, String uri) {
    }

    protected final void endPrefixMapping(String prefix) {
    }

    /**
     * Looks up the attribute by empty namespace URI and local name and gives null when it is
     * absent; like the typed getters below, it needs a start tag to have set attributes first.
     */
    protected final String getAttributeValue(String attributeName) {
        int index = getAttributes().getIndex("", attributeName);
        if (index >= 0) {
            return getAttributes().getValue(index);
        }
        return null;
    }
    protected final Integer getIntAttribute(String attributeName) {

        Integer result = null;
        int index = getAttributes().getIndex("", attributeName);
        if (index >= 0) {
            try {
                // A value that is not a valid integer gives null, the same as a missing attribute.
                result = Integer.parseInt(getAttributes().getValue(index));
            } catch (NumberFormatException e) {

            }
        }
        return result;
    }
    protected final Long getLongAttribute(String attributeName) {

        Long result = null;
        int index = getAttributes().getIndex("", attributeName);
        if (index >= 0) {
            try {
                result = Long.parseLong(getAttributes().getValue(index));
            } catch (NumberFormatException e) {

            }
        }
        return result;
    }
    protected final Double getDoubleAttribute(String attributeName) {

        Double result = null;
        int index = getAttributes().getIndex("", attributeName);
        if (index >= 0) {
            try {
                result = Double.parseDouble(getAttributes().getValue(index));
            } catch (NumberFormatException e) {

            }
        }
        return result;
    }
    protected final Boolean getBooleanAttribute(String attributeName) {

        Boolean result = null;
        int index = getAttributes().getIndex("", attributeName);
        if (index >= 0) {
            // Any present value other than true, in any letter case, gives false, not null.
            result = Boolean.parseBoolean(getAttributes().getValue(index));
        }
        return result;
    }

    protected final Date getDateAttribute(String attributeName) {

        Date result = null;
        int index = getAttributes().getIndex("", attributeName);
        if (index >= 0) {
            result = parseDate(getAttributes().getValue(index));
        }
        return result;
    }

    /**
     * Expects non-null input. A 25-character input is tried only with the zone pattern. Any other
     * input tries date and time, then date only, then whole seconds since the epoch times 1000, so
     * 1500000000 becomes 1500000000000 ms. If every attempt fails, the failure is logged and the
     * result is null.
     */
    protected final Date parseDate(String input) {
        Date result = null;
        if (input.length() == 25) {
            // date, separator, then time with zone; the separator is replaced by a space
            text.setLength(0);
            // Keeps characters 0 to 9 and 11 to 24, dropping only index 10.
            text.append(input.substring(0, 10)).append(" ").append(input.substring(11, 25));
            try {
                result = dateTimeZoneFormat.parse(text.toString());
            } catch (ParseException e) {
                Log.e("ElementHandler", "getDateAttribute: " + input, e);
            }
        } else {
            try {
                result = dateTimeFormat.parse(input);
            } catch (ParseException e) {
                try {
                    result = dateFormat.parse(input);
                } catch (ParseException ee) {
                    try {
                        Long time = Long.parseLong(input);
                        result = new Date();
                        result.setTime(time * 1000);
                    } catch (NumberFormatException eee) {
                        Log.e("ElementHandler", "parseDateString() unable to parse date [" + input + "]");
                    }
                }
            }
        }

        // Clearing the shared buffer discards any text gathered so far for the current element,
        // and getText returns empty afterwards.
        text.setLength(0);
        return result;
    }

    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static SimpleDateFormat dateTimeZoneFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssz", Locale.getDefault());
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public void onDocumentStart() {

    }

    public void onDocumentEnd() {

    }

    public void onElementStart() throws SAXException {

    }
    public void onElementEnd() {

    }

    /**
     * Turns newlines into spaces, strips leading whitespace, folds runs of two or more whitespace
     * characters between words into one space, and removes carriage returns last: a\r\nb becomes
     * a\r b, then a b. Trailing spaces are kept.
     */
    protected static final String normalizeText(String input) {
        String result = input.replaceAll("\n", " ");
        result = result.replaceAll("^\\s+", "");
        result = result.replaceAll("\\b\\s{2,}\\b", " ");
        result = result.replaceAll("\r", "");

        return result;
    }
}
