/*
 * Reads a CSR-create reply from a connection, parses it with the inherited SAX parser and stores
 * the CSR text. processResponse finds the bytes between the CSRCreateResponse tags and hands them
 * to processHeader. processHeader parses them with this object as the handler and then runs
 * verifyResponse. Only after that is CSRData read back through doesElementExist and getValue. The
 * parsed values and csrData are kept on the instance, so getCsrData returns the CSR only after
 * processResponse has returned without throwing.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;
import com.dalberex.security.nae.NAEException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Class to process responses to csr create
 */
public class CSRResponseProcessor extends AbstractResponseProcessor {

    /**
     * Byte forms of the tags that delimit this reply type. The constructor copies them into the
     * inherited responseStart and responseEnd so that locateResponse searches for a
     * CSRCreateResponse.
     */
    private static final byte[] startTag = toBytes("<CSRCreateResponse>");
    private static final byte[] endTag = toBytes("</CSRCreateResponse>");
    /**
     * Set by processResponse and null until a reply has been processed successfully.
     */
    private String csrData;
	private static final DalberexLogger logger3 =
        new DalberexLogger("dalberex.internal.xml.CSRResponseProcessor");
    
	public CSRResponseProcessor() throws XMLException {
        responseStart = startTag;
        responseEnd = endTag;
    }

    @Override
    public void processResponse(Connection conn, String requestID) 
        throws NAEException {
    	logger3.entry("processResponse");
        logger3.info("processResponse", "processing the response from the server");
        try {
            // Only a positive length is parsed and then consumed with skip. The next read then
            // starts after this reply.
            int responseLen = conn.locateResponse(responseStart, responseEnd, false);
            logger3.info("processResponse", "got response length: " + responseLen);
            if (responseLen >  0 ) {
                processHeader(conn.getReadBuffer(), conn.getPosition(), 
                		responseLen, requestID, conn.getVersionPerRequest());  
                // skip comes after processHeader, so it is not reached when parsing or
                // verification throws.
                conn.skip(responseLen);
            }
            csrData = extractCsrData();
            // A reply that passed verification but had no CSRData element ends here, with this
            // message.
            if(csrData == null) {
            	 throw new NullPointerException("CSR data cannot be null");
            }
         
        } catch (Exception e) {
            logger3.error("processResponse", "got exception", e);
            // Every failure is rethrown as NAEException built from e.getMessage() alone, including
            // the typed server exceptions from verifyResponse. The caller therefore gets neither
            // the original exception type nor its parsed error code.
            throw new NAEException(e.getMessage());
        }
        logger3.exit("processResponse", "processing is done");
    }

    /**
     * Returns null when the parsed reply has no CSRData element, and processResponse turns that
     * into an exception.
     */
    private String extractCsrData()  {
        String localName  = "CSRData";
    	String key = null;
    	if (doesElementExist(localName)) {
    		key = getValue(localName);
    	}
    	return key;
  }

    @Override
    public void processHeader(byte[] request, int start, int length, 
    		String requestId, boolean versionPerRequest) 
    		throws IOException, XMLException, FatalErrorFromServerException, 
    		InvalidServerResponseException, NonFatalErrorFromServerException {
        logger3.entry("processHeader");
		logger3.info("processHeader", "processing header");
        try {
            // Parses the slice of length bytes starting at start in the read buffer, with this
            // processor as the SAX handler. The element values checked afterwards come from this
            // parse.
            parser.parse(new ByteArrayInputStream(request, start, length), this);
        }catch (SAXException e) {
            logger3.error("processHeader", "got exception", e);
            throw new XMLException(e);
        }
		verifyResponse(requestId);
        logger3.exit("processHeader", "header processing done");
    }
    
    /**
     * Verifies that xml response is valid
     * @param requestId
     * @throws FatalErrorFromServerException
     * @throws InvalidServerResponseException
     * @throws NonFatalErrorFromServerException
     */
    private void verifyResponse(String requestId) throws FatalErrorFromServerException,
			InvalidServerResponseException, NonFatalErrorFromServerException {
		// The order of checks matters, and the first failing check throws. A server error is
		// reported as fatal or non-fatal before the ID and Success checks run, so an error reply
		// that lacks those elements is not reported as a missing element.
		checkFatalError();
		checkNonFatalError();
        checkTransactionId(requestId);
        checkSuccess();
	}
    
    private void checkSuccess() throws InvalidServerResponseException {
        if (doesElementExist("Success")) {
        // Either literal passes, compared case-sensitively, so Success "false" still verifies.
        // "TRUE", any other text or a missing element is rejected.
        if (! "true".equals(getValue("Success")) && ! "false".equals(getValue("Success")))
            throw new InvalidServerResponseException("Expected true or false as <Success>" +
                    " value ");
        } else {
          throw new InvalidServerResponseException("Missing <Success> element");
        }
	}
	private void checkTransactionId(String requestId) throws InvalidServerResponseException {
         if (doesElementExist("ID")) {
         // equals is called on requestId, so the caller must pass a non-null ID.
         if (! requestId.equals(getValue("ID")))
             throw new InvalidServerResponseException("Invalid transaction ID in server " +
                     "response. Expected:" + requestId +"Received: "+getValue("ID")); 
         } else { 
           throw new InvalidServerResponseException("Missing transaction ID version"); 
         }
	}
	private void checkFatalError() throws FatalErrorFromServerException {
        String errorMessage = null;
		String localName;
		// ErrorString is appended after the FatalError value. For example, FatalError "17" with
		// ErrorString "Key not found" gives "17: Key not found", from which
		// FatalErrorFromServerException parses error code 17.
		if (doesElementExist(localName = "ErrorString")) {
        	errorMessage = getValue(localName);
        }
		if (doesElementExist(localName = "FatalError")) {
        	String errorString = getValue(localName);
        	if (errorMessage != null) {
				errorString += ": " + errorMessage;
			}
            throw new FatalErrorFromServerException(errorString);
        }
	}
	private void checkNonFatalError() throws NonFatalErrorFromServerException {
        String errorMessage = null;
		String localName;
		if (doesElementExist(localName = "ErrorString")) {
        	errorMessage = getValue(localName);
        }
        if (doesElementExist(localName = "NonFatalError")) {
        	String errorString = getValue(localName);
            throw new NonFatalErrorFromServerException(errorString	+": " + errorMessage);
        }
		
	}

	private static byte[] toBytes(String s) {
		return DalberexProvider.toByteArray(s);
		}

	public String getCsrData() {
		return csrData;
	}



}
