/*
 * Reads a server reply from a Connection in up to three sections, taken in this order: an
 * ephemeral public key, a data payload and a MAC. Each section lies between its open and close
 * tags, and the three expect flags decide which sections are read. The key and MAC sections are
 * parsed as XML through processHeader, and the characters callback captures their text into
 * ephemeralKey and macData. The data section is instead sliced by hand in procesData, which reads
 * a <Size> count and copies that many bytes. Callers read the results back through the getters
 * after processResponse returns.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;

import org.xml.sax.SAXException;

public class EcResponseProcessor extends AbstractResponseProcessor {
    /**
     * The tags are kept as byte arrays so they can be matched directly against the connection's
     * raw read buffer.
     */
    private static final byte[] dataOpenTag = DalberexProvider.toByteArray("<Data>");
    private static final byte[] ephemeralKeyOpenTag = DalberexProvider.toByteArray("<EphemeralPubKey>");
    private static final byte[] ephemeralKeyCloseTag = DalberexProvider.toByteArray("</EphemeralPubKey>");
    private static final byte[] macOpenTag = DalberexProvider.toByteArray("<MacData>");
    private static final byte[] macCloseTag = DalberexProvider.toByteArray("</MacData>");
    private static final byte[] dataCloseTag = DalberexProvider.toByteArray("</Data>");

    String ephemeralKey;
    String macData;
    byte[] data;
    byte[] versions;

    /**
     * All three sections are expected by default; the three-argument constructor lets a caller
     * skip sections whose tags will not appear in the reply.
     */
    boolean expectEphemeralKey = true;
    boolean expectData = true;
    boolean expectMac = true;
    
    protected EcResponseProcessor() throws XMLException {
        super();
    }

    protected EcResponseProcessor(boolean locEphKey, boolean locData, boolean locMac) throws XMLException {
        super();
        expectEphemeralKey = locEphKey;
        expectData = locData;
        expectMac = locMac;
    }
    
    @Override
    public void processResponse(Connection conn, String requestID) throws IOException, XMLException {
        int responseLen = 0;
        try {
            // Each locateResponse starts from the connection's current position and each skip
            // advances past the section just handled, so the key must be read before the data and
            // the data before the MAC.
            if(expectEphemeralKey) {
            responseLen = conn.locateResponse(ephemeralKeyOpenTag, ephemeralKeyCloseTag);
            this.processHeader(conn.getReadBuffer(), conn.getPosition(), responseLen, requestID, conn.getVersionPerRequest());
            conn.skip(responseLen);
            }
            if(expectData) {
            responseLen = conn.locateResponse(dataOpenTag, dataCloseTag);
            // The data section is copied out of the shared read buffer before skip moves the
            // position past it.
            byte[] resArr = new byte[responseLen];
            System.arraycopy(conn.getReadBuffer(), conn.getPosition(), resArr, 0, responseLen);
            byte[] tmp = procesData(resArr);                 
            // An odd-length payload is taken as three leading version bytes followed by the data.
            // For example, a 35-byte result gives 3 version bytes and 32 data bytes, while a
            // 32-byte result is stored whole and versions stays null.
            if(tmp.length % 2 != 0) {
                versions = new byte[3];
                data = new byte[tmp.length - 3];
                System.arraycopy(tmp, 0, versions, 0, 3);
                System.arraycopy(tmp, 3, data, 0, data.length);
            } else {
                data = tmp;
            }
            conn.skip(responseLen);
            }
            if(expectMac) {
                responseLen = conn.locateResponse(macOpenTag, macCloseTag);
                this.processHeader(conn.getReadBuffer(), conn.getPosition(), responseLen, requestID, conn.getVersionPerRequest());
                conn.skip(responseLen);
            }
        } catch (Exception e) {
            // When the message matches, the Data section is still parsed through processHeader
            // before the caught exception is rethrown wrapped in an NAEException.
            if("Invalid server response".equalsIgnoreCase(e.getMessage())) {
                responseLen = conn.locateResponse(dataOpenTag, dataCloseTag);
                this.processHeader(conn.getReadBuffer(), conn.getPosition(), responseLen, requestID, conn.getVersionPerRequest());
            }
            throw new NAEException(e);
        }
    }

    
    @Override
    protected void processHeader(byte[] request, int offset, int length, String requestID, boolean versionExpected) throws IOException, XMLException {
        // Both header parses go to the parent's data-oriented handling, which is told whether the
        // connection expects a version per request.
        super.processHeaderForData(request, offset, length, requestID, versionExpected);
    }
    
    @Override
    public void characters (char[] buf, int offset, int len)
        throws SAXException
    {
        // The parent sees the characters first; the text is then kept only when the current
        // element is EphemeralPubKey or MacData.
        super.characters(buf, offset, len);
        if (qualifiedName == null)
            return;
        if(qualifiedName.equals("EphemeralPubKey"))
            ephemeralKey = new String(buf, offset, len);
        if(qualifiedName.equals("MacData"))
            macData = new String(buf, offset, len);
    }

    /**
     * The input must hold <Size>digits</Size> directly followed by the payload. For
     * "<Size>4</Size>abcd", sizeStart is 6 and sizeEnd is 7, the digit "4" parses to 4, and the
     * four bytes after the close tag are returned. Any bytes after those are ignored.
     */
    public byte[] procesData(byte[] data) {
        
        // Data contains 2 tags: <Size> and <Data>
        // First the index of <Size> </Size> should be found.
        // Copy the offset and length from <Size> tags. This will give
        // us the length of the actual data.
        int sizeStart = indexOf(data, "<Size>".getBytes()) + "<Size>".length();
        int sizeEnd = indexOf(data, "</Size>".getBytes());
        
        byte[] size = new byte[sizeEnd - sizeStart];
        System.arraycopy(data, sizeStart, size, 0, size.length);
        byte[] res = new byte[(int)parseDecimal(size, 0, size.length)];
        System.arraycopy(data, sizeEnd + "</Size>".length(), res, 0, res.length);
        
        return res;
    }
    
    /**
     * Brute-force search that returns the first offset where smallerArray occurs in outerArray, or
     * -1. The loop stops at the last start that still fits the whole pattern, so an empty pattern
     * matches at 0 and a pattern longer than the outer array gives -1.
     */
    public int indexOf(byte[] outerArray, byte[] smallerArray) {
        for(int i = 0; i < outerArray.length - smallerArray.length+1; ++i) {
            boolean found = true;
            for(int j = 0; j < smallerArray.length; ++j) {
               if (outerArray[i+j] != smallerArray[j]) {
                   found = false;
                   break;
               }
            }
            if (found) return i;
         }
       return -1;  
    }
    public String getEphermalKey() {
        return ephemeralKey;
    }
    
    public String getMacData() {
        return macData;
    }
    
    public byte[] getData() {
        return data;
    }
    
    public byte[] getVersions() {
        return versions;
    }

    /**
     * The first byte produced for the character "0" is the base from which digit bytes are turned
     * into values.
     */
    private static byte zeroByte = (DalberexProvider.toByteArray("0"))[0];

    /**
     * Parses a long value from a byte string representation.
     * 
     * @param buf buffer containing a decimal
     * @param start offset of the first digit
     * @param len number of digits
     * @return a long
     * @throws NumberFormatException if there is a character that is not a decimal
     */
    static final long parseDecimal(byte[] buf, int start, int len)
        throws NumberFormatException
    {
        long ret = 0;
        for (int i=0;i<len;i++) {
            // Each byte minus zeroByte must fall in 0..9. The bytes for "305" accumulate as 3,
            // then 30, then 305, and a length of zero returns 0.
            int b = buf[i+start] - zeroByte;
            if (b < 0 || b > 9)
                throw new NumberFormatException();
            ret = (ret*10) + b;
        }
        return ret;
    }

}
