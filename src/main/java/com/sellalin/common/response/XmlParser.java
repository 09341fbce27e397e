/*
 * Feeds the events of a namespace-aware SAX reader into one ElementHandler tree. setHandler must
 * be called before parse, since every forwarded callback uses handler directly. Document, element,
 * text and prefix events are passed on, while ignorable whitespace, processing instructions and
 * declarations are dropped. Warnings and recoverable errors are only logged, while a fatal error
 * is logged and rethrown, ending the parse.
 */
package com.sellalin.common.response;

import android.util.Log;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser extends DefaultHandler {
    public XmlParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // handlers match on the local name, which a parser only reports when namespace-aware
        spf.setNamespaceAware(true);
        // refuse external entities where the parser lets them be turned off
        disableFeature(spf, "http://xml.org/sax/features/external-general-entities");
        disableFeature(spf, "http://xml.org/sax/features/external-parameter-entities");
        // This object is both the content handler and the error handler of the reader, so all the
        // callbacks below come from it.
        parser = spf.newSAXParser();
        reader = parser.getXMLReader();
        reader.setContentHandler(this);
        reader.setErrorHandler(this);
    }

    private static void disableFeature(SAXParserFactory spf, String feature) {
        try {
            spf.setFeature(feature, false);
        } catch (ParserConfigurationException | SAXException e) {
            // parser does not know the feature; keep its defaults
        }
    }

    /**
     * Wraps a character stream, so the parser reads characters that are already decoded and the
     * document's declared encoding does not apply.
     */
    public void parse(Reader xml) throws IOException, SAXException {
        reader.parse(new InputSource(xml));
    }

    public void parse(InputSource is) throws IOException, SAXException {
        reader.parse(is);
    }

    /**
     * The handler can be replaced between parses, and each handler keeps its own active state from
     * one parse to the next.
     */
    public void setHandler(ElementHandler handler) {
        this.handler = handler;
    }

    @Override
    public void startDocument() {
        handler.startDocument2();

    }

    @Override
    public void endDocument() {
        handler.endDocument2();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // The boolean from the handler is ignored, since the tree's own state decides where later
        // events go.
        handler.startElement(namespaceURI, localName, qName, atts);
    }

    @Override
    public void endElement(String namespaceURI, String sName, String qName) {
        handler.endElement(namespaceURI, sName, qName);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
        handler.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) {
        handler.endPrefixMapping(prefix);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        handler.characters(ch, start, length);
    }

    /**
     * Whitespace that the parser classes as ignorable is never added to any handler's text.
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    @Override
    public void processingInstruction(String target, String data) {
    }

    @Override
    public void notationDecl(String name, String publicId, String systemId) {
    }

    @Override
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) {
    }


    @Override
    public void warning(SAXParseException e) {
        // This is only logged, and the parser goes on.
        Log.e("XmlParser", "warning", e);
    }

    @Override
    public void error(SAXParseException e) {
        Log.e("XmlParser", "error", e);
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        Log.e("XmlParser", "fatalError", e);
        // DefaultHandler rethrows the exception, so parse stops and the caller receives it.
        super.fatalError(e);
    }


    /**
     * These are created once in the constructor and reused for every parse.
     */
    SAXParser parser = null;
    XMLReader reader = null;
    ElementHandler handler = null;
}
