/*
 * Base SAX handler that parses one XML response section from a connection's read buffer and checks
 * its error and header elements. processResponse asks the Connection for the bounds between
 * responseStart and responseEnd, which subclasses set in their constructors. It parses that slice
 * into two tables keyed by element name, then skips past it. processHeader throws for FatalError
 * or NonFatalError, reads Version when expected, checks ID against the transaction ID, and
 * requires Success to be true or false before calling the processHeader() hook, which subclasses
 * must override. The tables outlive a parse, so getValue and doesElementExist report everything
 * this instance has seen.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Common processor for all responses.
 *
 */
public abstract class AbstractResponseProcessor extends HandlerBase
{
	protected static final String ALGORITHM = "Algorithm";

    private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.xml.AbstractResponseProcessor");
    
    static final SAXParserFactory parserFactory;

    static {
        //create the parser factory

        parserFactory = SAXParserFactory.newInstance();
        parserFactory.setValidating(false);
        // disable namespace awareness on runtimes older than 1.4
        if( System.getProperty("java.specification.version", "").compareTo("1.4") == -1) {
        	parserFactory.setNamespaceAware(false);
        }
    }
	
	protected byte [] response;
	protected byte[] responseStart;
	protected byte[] responseEnd;
	private ProtocolVersion protocolVersion = null;
	public ProtocolVersion getProtocolVersion() {
		return protocolVersion;
	}
	
	SAXParser parser = null;

    protected String qualifiedName = null;

    /**
     * Maps an element name to its text content. Names are flat, so an ID element at any depth
     * shares one entry. Text is appended rather than replaced: parsing <ID>7</ID> twice with the
     * same instance yields "77" unless clearValue("ID") runs in between.
     */
    Hashtable values = new Hashtable();

    /**
     * Holds the element names seen in any parse by this instance. It is never cleared, so an
     * element from an earlier response still counts as present.
     */
    Hashtable seenElements = new Hashtable();


    protected AbstractResponseProcessor()  throws XMLException
    {
        super();
        // The factory is shared by every instance, and a SAXParserFactory is not required to be
        // thread-safe, so parser creation is serialized on it.
        synchronized( parserFactory ) {
            try
            {
                parser = parserFactory.newSAXParser(); 
            }
            catch (ParserConfigurationException pe)
            { throw new XMLException(pe); 
            }
            catch (SAXException x)
            { throw new XMLException(x); 
            }
        }
    }
	
    protected void processHeader(byte [] request, int offset, int length, String transactionID, boolean versionExpected) 
    	throws java.io.IOException, XMLException
    {
        boolean foundError = false;
        boolean isFatalError = false;
        int errorCode = 0;
        String errorMessage = null;

        try { parser.parse(new ByteArrayInputStream(request, offset, length), this);  }
        catch (SAXException x) { throw new XMLException(x); }
        
        // ErrorString is read first so it can be appended to either error message. Without it, a
        // FatalError of X yields the message "X: null".
        if (doesElementExist("ErrorString"))
            errorMessage = getValue("ErrorString");
        
        if (doesElementExist("FatalError"))
        {
        	String errorString = getValue("FatalError");
            foundError = true;
            isFatalError = true;
            throw new FatalErrorFromServerException(errorString + ": " + errorMessage);
        }

        if (doesElementExist("NonFatalError"))
        {
            foundError = true; 
            String errorString = getValue("NonFatalError");
            throw new NonFatalErrorFromServerException(errorString + ": " + errorMessage);
        }
 
    	// Version is read only when the connection expects it for each request; otherwise
    	// getProtocolVersion keeps returning null or an earlier value.
    	if (versionExpected) {
    		if (!doesElementExist("Version" ))
    			throw new InvalidServerResponseException("Missing protocol version");
    		protocolVersion = new ProtocolVersion(getValue("Version"));
    	}
    	
        if (doesElementExist("ID"))
        {
            if (!transactionID.equals(getValue("ID")))
                throw new InvalidServerResponseException("Invalid transaction ID in server response. Expected:" + transactionID + "Received: " + getValue("ID"));
        } 
        else
            throw new InvalidServerResponseException("Missing transaction ID version");

        // Both true and false reach the hook, so a false Success is not an error here. An empty
        // Success element leaves getValue null and fails this check.
        if (doesElementExist("Success"))
        {
            if ("true".equals(getValue("Success")) || "false".equals(getValue("Success")) )
                processHeader();
            else
                throw new InvalidServerResponseException("Expected true or false as <Success> value ");
        }
        else
        	throw new InvalidServerResponseException("Missing <Success> element");
    }

    /**
     * Parses one section that follows a response header (for example <code>&lt;Data&gt;</code> or
     * <code>&lt;EphemeralPubKey&gt;</code>). Such a section carries no Version, ID or Success, so
     * only the FatalError and NonFatalError checks of processHeader apply, and the hook is not
     * called. transactionID and versionExpected are not checked.
     */
    protected void processHeaderForData(byte [] request, int offset, int length, String transactionID, boolean versionExpected)
    	throws java.io.IOException, XMLException
    {
        try { parser.parse(new ByteArrayInputStream(request, offset, length), this);  }
        catch (SAXException x) { throw new XMLException(x); }

        String errorMessage = getValue("ErrorString");
        if (doesElementExist("FatalError"))
            throw new FatalErrorFromServerException(getValue("FatalError") + ": " + errorMessage);
        if (doesElementExist("NonFatalError"))
            throw new NonFatalErrorFromServerException(getValue("NonFatalError") + ": " + errorMessage);
    }
    
    protected void processHeader() throws XMLException
    {
    	// Reached only through a valid Success value, so a subclass that keeps this version fails
    	// every well-formed response.
    	throw new UnsupportedOperationException("Invalid operation");
    }

	
	public void processResponse(Connection conn, String requestID) throws java.io.IOException, XMLException
	{
		// Parsing reads the buffer from getPosition onward, so skip must come after it.
		int responseLen = conn.locateResponse(responseStart, responseEnd);
        processHeader( conn.getReadBuffer(), conn.getPosition(), responseLen, requestID,
                 conn.getVersionPerRequest());
		conn.skip(responseLen);
	}
	
	
	/**
	 * Content handler methods for the sax case below.
	 */
    /* (non-Javadoc)
     * @see org.xml.sax.HandlerBase#characters(char[], int, int)
     */
    public void characters(char[] buf, int offset, int len)
        throws SAXException
    {
        // endElement clears qualifiedName, so text that follows a closing tag is dropped.
        // Whitespace before a child element is still stored under the parent's name.
        if (qualifiedName == null)
            return;

        String currentValue = (String)values.get(qualifiedName);
        
        String value;
        if (currentValue != null)
        {
            // SAX may deliver one element's text in several chunks, so the chunks are
            // concatenated.
            value = currentValue + new String(buf, offset, len);
        }
        else
        {
            value = new String(buf, offset, len);
        }
        
        values.put(qualifiedName, value);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.HandlerBase#endDocument()
     */
    public void endDocument() throws SAXException {}

    /* (non-Javadoc)
     * @see org.xml.sax.HandlerBase#endElement(java.lang.String)
     */
    public void endElement(String s) throws SAXException { qualifiedName = null; }

    /* (non-Javadoc)
     * @see org.xml.sax.HandlerBase#error(org.xml.sax.SAXParseException)
     */
    public void error(SAXParseException saxparseexception) throws SAXException {}

    /* (non-Javadoc)
     * @see org.xml.sax.HandlerBase#fatalError(org.xml.sax.SAXParseException)
     */
    public void fatalError(SAXParseException saxparseexception) throws SAXException  
    {
        // Only fatal parse errors stop parsing; the error and warning callbacks ignore what they
        // receive.
        throw saxparseexception; // Fatal, escaping
    }

    /* (non-Javadoc)
     * @see org.xml.sax.HandlerBase#ignorableWhitespace(char[], int, int)
     */
    public void ignorableWhitespace(char[] ac, int i, int j) throws SAXException {}

    /* (non-Javadoc)
     * @see org.xml.sax.HandlerBase#notationDecl(java.lang.String, java.lang.String, java.lang.String)
     */
    public void notationDecl(java.lang.String s, java.lang.String s1, java.lang.String s2) {}

    /* (non-Javadoc)
     * @see org.xml.sax.HandlerBase#processingInstruction(java.lang.String, java.lang.String)
     */
    public void processingInstruction(java.lang.String s, java.lang.String s1) throws SAXException {}

    /* (non-Javadoc)
     * @see org.xml.sax.HandlerBase#resolveEntity(java.lang.String, java.lang.String)
     */
    // external entities are never fetched; they resolve to empty content
    public InputSource resolveEntity(java.lang.String s, java.lang.String s1) throws SAXException { return new InputSource(new StringReader("")); }

    /* (non-Javadoc)
     * @see org.xml.sax.HandlerBase#setDocumentLocator(org.xml.sax.Locator)
     */
    public void setDocumentLocator(Locator locator) { }

    /* (non-Javadoc)
     * @see org.xml.sax.HandlerBase#startDocument()
     */
    public void startDocument() throws SAXException {}

    /* (non-Javadoc)
     * @see org.xml.sax.HandlerBase#startElement(java.lang.String, org.xml.sax.AttributeList)
     */
    public void startElement(String qualifiedName, AttributeList attributelist)  {
        this.qualifiedName = qualifiedName;
        // Attributes are not read; only the name and the fact that it appeared are recorded.
        seenElements.put(qualifiedName, new Boolean(true));
    }

    /* (non-Javadoc)
     * @see org.xml.sax.HandlerBase#unparsedEntityDecl(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public void unparsedEntityDecl(String s, String s1, String s2, String s3) {}

    /* (non-Javadoc)
     * @see org.xml.sax.HandlerBase#warning(org.xml.sax.SAXParseException)
     */
    public void warning(SAXParseException saxparseexception) throws SAXException {}

    /**
     * @param element The element name to look for.
     * @return true if the element was seen in the parsed response
     */
    public boolean doesElementExist(String element)
    {
        Object o = seenElements.get(element);
        return (o != null);
    }

    /**
     * Null when the element was never seen or held no text.
     */
    public String getValue(String key)
    { return (String)values.get(key); }
    
    /**
     * Removes only the text; doesElementExist still reports the element.
     */
    public void clearValue(String key)
    { values.remove(key); }

}
