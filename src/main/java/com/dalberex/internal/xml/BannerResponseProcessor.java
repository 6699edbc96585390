/*
 * Reads the optional Banner section. processResponse parses it only when the Connection finds one.
 * The processHeader override replaces the base checks: a FatalError throws, Version must parse as
 * a number and is expected to be 1.0, ServerVersion is parsed for getVersion, and the remaining
 * fields are only logged. No ID or Success element is required, and the transactionID and
 * versionExpected arguments go unused.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Processor for server's banner message.
 *
 */
public class BannerResponseProcessor extends AbstractResponseProcessor { 

    private static final byte [] bannerStartTag = DalberexProvider.toByteArray("<Banner>");
    private static final byte [] bannerEndTag   = DalberexProvider.toByteArray("</Banner>");
    
    
    final String versionKey = "Version";
    final String serverVersionKey = "ServerVersion";
    final String serverTypeKey = "ServerType";
    final String serverNameKey = "ServerName";
    final String authNonceKey = "AuthNonce";
    
    /**
     * A separate logger, because the base class's logger is private.
     */
    private static final DalberexLogger logger2 = new DalberexLogger("dalberex.internal.xml.BannerResponseProcessor");
    
    

    ServerVersion serverVersion = null;
    
    public BannerResponseProcessor() throws XMLException 
    {
        super();
        responseStart = bannerStartTag;
        responseEnd = bannerEndTag;
    }
    protected void processHeader()  {
    	
    }
    
    public void processResponse(Connection conn, String transactionID) throws IOException, XMLException
    {
        // the banner is optional: only process it when one was found
        int responseLen = conn.locateResponse(responseStart, responseEnd, false);
        // A length of zero or less means there is no banner; nothing is parsed or skipped, so the
        // read position stays where it was.
        if( responseLen > 0 ) {
            processHeader( conn.getReadBuffer(), conn.getPosition(), responseLen, transactionID,
                               conn.getVersionPerRequest());
            conn.skip(responseLen);
        }
    }
    
    protected void processHeader(byte [] request, int offset, int length, String transactionID, boolean versionExpected) 
        throws java.io.IOException, XMLException
    {
        logger2.entry("processHeader");
        boolean foundError = false;
        boolean isFatalError = false;
        int errorCode = 0;
        String errorMessage = null;

        try { parser.parse(new ByteArrayInputStream(request, offset, length), this);  }
        catch (SAXException x) { throw new XMLException(x); }
        
        if (doesElementExist("ErrorString"))
            errorMessage = getValue("ErrorString");
        
        if (doesElementExist("FatalError"))
        {
            String errorString = getValue("FatalError");
            foundError = true;
            isFatalError = true;
            // ErrorString is appended only when present, so a bare FatalError of X gives the
            // message X.
            if( errorMessage != null)
                errorString += ": " + errorMessage;
            throw new FatalErrorFromServerException(errorString);
        }

        if (doesElementExist(versionKey)) {
            try {
                // Compared as a float: "1.0" and "1" pass quietly, "2.0" is logged as unsupported
                // but processing continues, and a non-number such as "v1" throws
                // InvalidServerResponseException.
                if( 1.0 != Float.parseFloat(getValue(versionKey))) {
                    logger2.error("processHeader", "Banner Message Version: {} not supported.", getValue(versionKey));
                }
                logger2.debug("processHeader", "Server Version: {}", getValue(versionKey));
            } catch( NumberFormatException nfe ) {
                throw new InvalidServerResponseException("Invalid Banner Version " + getValue(versionKey));
            }
        }
        
        if( doesElementExist(serverNameKey)) {
            logger2.debug("processHeader", "Server Name: {}", getValue(serverNameKey));
        }
        
        if( doesElementExist(serverVersionKey)) {
            logger2.debug("processHeader", "Server Version: {}", getValue(serverVersionKey));
            
            try {
                // A NumberFormatException while building ServerVersion becomes
                // InvalidServerResponseException, and serverVersion then keeps its earlier value.
                serverVersion = new ServerVersion(getValue(serverVersionKey));
            } catch( NumberFormatException nfe ) {
                throw new InvalidServerResponseException("Invalid Banner Version " + getValue(serverVersionKey));
            }
        }
        
        if( doesElementExist(serverTypeKey)) {
            logger2.debug("processHeader", "Server Version: {}", getValue(serverTypeKey));            
        }
        
        if( doesElementExist(authNonceKey)) {
        }
        
        logger2.exit("processHeader");
    }

    /**
     * Null until a banner with a ServerVersion element has been processed.
     */
    public final ServerVersion getVersion() {
        return serverVersion;
    }
}
