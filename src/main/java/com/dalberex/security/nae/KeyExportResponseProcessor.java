/*
 * Collects exported key entries from a KeyExportResponse as SAX text events arrive, then builds an
 * array of KeyExportData in processHeader. characters fills three parallel lists (versions,
 * fingerprints, key data), which processHeader reads by index.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

import java.util.Vector;

import org.xml.sax.SAXException;

class KeyExportResponseProcessor extends AbstractResponseProcessor {

	/**
	 * Set only when a KeyExportDataList element exists, otherwise left unchanged.
	 */
	KeyExportData[] exportedKeys;

	// Following temp vectors are used in generating the resulting array of KeyExportData
	Vector keyVersions = new Vector();
	Vector exportedData = new Vector();
	Vector fingerprints = new Vector();
	Vector keyDataValues = new Vector();

	/**
	 * Marks that Fingerprint text was last seen, so a split chunk is appended. Only KeyVersion or
	 * KeyData text resets it.
	 */
	boolean inKeyVersion = false;
	boolean inKeyData = false;
	boolean inFingerprint = false;

	/**
	 * KeyData text waiting for the Fingerprint that follows. It moves into keyDataValues when that
	 * Fingerprint starts.
	 */
	String pendingKeyData = null;

	private static final byte[] openTagBytes = DalberexProvider.toByteArray("<KeyExportResponse>");
	private static final byte[] closeTagBytes = DalberexProvider.toByteArray("</KeyExportResponse>");

	KeyExportResponseProcessor() throws XMLException {
		responseStart = openTagBytes;
		responseEnd = closeTagBytes;
	}

	@Override
	protected void processHeader() throws InvalidServerResponseException {
		try {
			if (doesElementExist("KeyExportDataList")) {
				for (int index = 0; index < keyDataValues.size(); index++) {
					// Indexes align across the three lists. For example, a version of " 2 " parses
					// to 2, a null version gives 0, and "x" throws InvalidServerResponseException.
					int keyVersion = 0;
					// if KeyVersion is null then keyversion can be skipped
					if (keyVersions.elementAt(index) != null) {
						try {
							keyVersion = Integer.parseInt(((String) keyVersions.elementAt(index)).trim());
						} catch (NumberFormatException e) {
							throw new InvalidServerResponseException("Invalid key version in server response");
						}
					}
					KeyExportData keyExportData = new KeyExportData(keyVersion, (String) fingerprints.elementAt(index),
							(String) keyDataValues.elementAt(index));
					exportedData.addElement(keyExportData);
				}

			
				exportedKeys = new KeyExportData[exportedData.size()];
				exportedData.copyInto(exportedKeys);

			}
		} finally {
			// Only pendingKeyData, exportedData and keyDataValues are reset, whether parsing
			// succeeded or not.
			pendingKeyData = null;
			exportedData.clear();
			keyDataValues.clear();
		}
	}

	@Override
	public void characters(char[] buf, int off, int l) throws SAXException {

		super.characters(buf, off, l);
		if (qualifiedName == null) {
			return;
		}

		if (qualifiedName.equals("KeyVersion")) {
			inFingerprint = false;
			String version = new String(buf, off, l);
			keyVersions.addElement(version);
		}

		if (qualifiedName.equals("KeyData")) {
			inFingerprint = false;
			String keyValue = new String(buf, off, l);
			// Empty or lone-newline text is skipped so whitespace does not replace pendingKeyData.
			// Otherwise the accumulated value from getValue is taken.
			if (keyValue == null || keyValue.length() == 0 || keyValue.equals("\n")) {
				return;
			}
			pendingKeyData = getValue("KeyData");

		}

		if (qualifiedName.equals("Fingerprint")) {
			// Further chunks of the same Fingerprint text are appended to the current entry.
			if (inFingerprint) {
				int last = fingerprints.size() - 1;
				fingerprints.setElementAt((String) fingerprints.elementAt(last) + new String(buf, off, l), last);
				return;
			}
			inFingerprint = true;
			keyDataValues.addElement(pendingKeyData);
			pendingKeyData = null;
			clearValue("KeyData");

			String fingerPrint = new String(buf, off, l);
			fingerprints.addElement(fingerPrint);
			// When key data and a fingerprint exist but no KeyVersion text arrived, a null version
			// keeps the lists the same length.
			if (keyDataValues.size() == fingerprints.size() && keyVersions.size() < fingerprints.size()) {
				keyVersions.addElement((String) null);
			}
		}

	}

}
