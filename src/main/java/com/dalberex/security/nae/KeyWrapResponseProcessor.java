/*
 * Rebuilds a KeyExportResponse as an array of KeyExportData from SAX text callbacks. The
 * characters method collects KeyVersion, KeyData and Fingerprint text into parallel vectors, with
 * each entry completed by its fingerprint. processHeader then combines the entries at the same
 * index into KeyExportData objects.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * This class processes the key export response document
 */
class KeyWrapResponseProcessor extends AbstractResponseProcessor {
	/**
	 * Null until processHeader finds a KeyExportDataList element.
	 */
	KeyExportData[] exportedKeys;

	/**
	 * Index i of this vector pairs with index i of fingerprintList and keyDataList; a null element
	 * means no version was sent for that entry.
	 */
	Vector versionList = new Vector();

	Vector exportedKeyList = new Vector();

	Vector fingerprintList = new Vector();

	Vector keyDataList = new Vector();

	boolean hasKeyVersion = false;

	/**
	 * True while further text chunks of the same Fingerprint element arrive; KeyVersion or KeyData
	 * text resets it.
	 */
	boolean hasFingerprint = false;

	boolean hasKeyData = false;

	// key data read before its fingerprint, held until the fingerprint arrives
	String pendingKeyData = null;

	private static final byte[] startTagBytes = DalberexProvider.toByteArray("<KeyExportResponse>");

	private static final byte[] endTagBytes = DalberexProvider.toByteArray("</KeyExportResponse>");

	KeyWrapResponseProcessor() throws XMLException {
		super();
		this.responseStart = startTagBytes;
		this.responseEnd = endTagBytes;
	}

	@Override
	protected void processHeader() throws InvalidServerResponseException {
		try{
			if (doesElementExist("KeyExportDataList")) {
				// The count of key data entries drives the loop, and each entry's fingerprint and
				// version are read at the same index.
				for( int i=0;i<keyDataList.size();i++) {
					int keyVersion = 0;
					if( versionList.elementAt(i) !=null) {
						try {
							// A null version becomes 0. Text such as " 3 " is trimmed and parsed
							// as 3, while non-numeric text rejects the whole response.
							keyVersion = Integer.parseInt(((String)versionList.elementAt(i)).trim());
						} catch (NumberFormatException e) {
							throw new InvalidServerResponseException("Invalid key version in server response");
						}
					}
					KeyExportData ked = new KeyExportData(keyVersion,
									(String)fingerprintList.elementAt(i),
									(String)keyDataList.elementAt(i));
					exportedKeyList.addElement(ked);
				}
				exportedKeys = new KeyExportData[exportedKeyList.size()];
				exportedKeyList.copyInto(exportedKeys);
			}
		}finally{
			// Runs even when parsing fails, clearing the pending data and the collected key data;
			// the version and fingerprint vectors are not cleared here.
			pendingKeyData = null;
			exportedKeyList.clear();
			keyDataList.clear();
		}
	}

	@Override
	public void characters(char[] buf, int offset, int len) throws SAXException {
		super.characters(buf, offset, len);
		// Text outside any named element is ignored.
		if (qualifiedName == null) { 
			return;
		}
		if (qualifiedName.equals("KeyVersion")) {
			hasFingerprint = false;
			String version = new String(buf, offset, len);
			versionList.addElement(version);
		}
		if (qualifiedName.equals("KeyData")) {
			hasFingerprint = false;
			String data = new String(buf, offset, len);
			// Empty or newline-only chunks are skipped; otherwise, the pending data is taken from
			// the base processor's KeyData value rather than from this chunk.
			if(data == null || data.length() == 0 || data.equals("\n")) return;
			pendingKeyData = this.getValue("KeyData");
			
		}
		if (qualifiedName.equals("Fingerprint")) {
			// SAX may split one fingerprint across calls, so later chunks are appended: "AB" and
			// then "CD" yields "ABCD".
			if (hasFingerprint) {
				int last = fingerprintList.size() - 1;
				fingerprintList.setElementAt((String) fingerprintList.elementAt(last) + new String(buf, offset, len), last);
				return;
			}
			hasFingerprint = true;
			// The first Fingerprint chunk closes an entry by storing the pending key data, which
			// may be null, and clearing KeyData for the next entry.
			keyDataList.addElement(pendingKeyData);
			pendingKeyData = null;
			this.clearValue("KeyData");
			
			String fingerprint = new String(buf, offset, len);

			fingerprintList.addElement(fingerprint);
			
			// After the third entry, for example, the key data and fingerprint vectors each hold
			// three items, but versions might hold two. In that case, a null is added so the
			// vectors stay aligned.
			if(keyDataList.size() == fingerprintList.size() && versionList.size() < fingerprintList.size()){
				// no KeyVersion came for this entry, so record a null version
				versionList.addElement((String)null);
			}
		}
	}
}
