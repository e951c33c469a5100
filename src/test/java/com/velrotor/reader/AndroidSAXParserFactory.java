package com.velrotor.reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The SAX parser factory of the test JVM made to behave as Android's: Android's parser reports the local name of
 * each element, which the app's handlers read, where the JDK's reports it only when namespace aware.
 * Set as javax.xml.parsers.SAXParserFactory in surefire's system properties.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {

    /**
     * newDefaultInstance takes the JDK's built-in factory without reading the system property.
     * Otherwise this class, set as that property, would create itself again and again.
     */
    private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

    public AndroidSAXParserFactory() {
        factory.setNamespaceAware(true);
    }

    /**
     * Only newSAXParser and features reach the wrapped factory. setValidating and similar setters
     * change only this wrapper's fields, which are never used.
     */
    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return factory.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        factory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return factory.getFeature(name);
    }
}
