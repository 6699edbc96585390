/*
 * Turns a KeyQueryResponse into NAEKey objects as SAX callbacks arrive. startElement resets a text
 * buffer or sets a permission flag. characters appends element text to the buffer for the current
 * element. endElement parses numbers, gathers algorithm names and calls createKeys. Fields are
 * read into shared working state, so createKeys emits the key whose KeyName came before the one
 * now closing, or the last key when KeyQueryResponse closes, and then resets that state.
 * processHeader copies the collected list into keys.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

class KeyQueryResponseProcessor extends AbstractResponseProcessor {
	private static final DalberexLogger LOGGER = new DalberexLogger(
			"dalberex.security.nae.KeyQueryResponseProcessor");

	/**
	 * Filled only by processHeader from keyList; null until then.
	 */
	NAEKey keys[];

	/**
	 * Byte forms of the root element tags, handed to the superclass as responseStart and
	 * responseEnd in the constructor.
	 */
	private static final byte startTag[] = DalberexProvider
			.toByteArray("<KeyQueryResponse>");
	private static final byte endTag[] = DalberexProvider
			.toByteArray("</KeyQueryResponse>");

	KeyQueryResponseProcessor() throws XMLException {
		this.responseStart = startTag;
		this.responseEnd = endTag;
	}

	protected void processHeader() throws NAEException {
		// Takes what createKeys has added to keyList so far, so the key flushed when
		// KeyQueryResponse closes must already be in it; the array is sized exactly, zero length
		// when no key was built.
		keys = new NAEKey[keyList.size()];
		keyList.copyInto(keys);
	}

	/**
	 * Keys in response order; an RSA or EC key contributes two entries, public then private.
	 */
	Vector<NAEKey> keyList = new Vector<NAEKey>();
	/**
	 * Name of the key whose fields are being collected. It is set at the start of the next KeyName
	 * or at the end of the response, not at the end of its own KeyName.
	 */
	String keyName = null;
	String curveId = null;
	int numKeyVersions = 0; 
	int numActiveVersions = 0; 
	int numRestrictedVersions = 0; 
	int numRetiredVersions = 0; 
	int keySize = 0;
	boolean deletable = false;
	boolean exportable = false;
	boolean encrypt = false;
	boolean decrypt = false;
	boolean sign = false;
	boolean signVerify = false;
	boolean mac = false;
	boolean macVerify = false;
	boolean usePublic = false;
	boolean usePrivate = false;
	boolean versionedKey = false;
	/**
	 * One entry per closed Algorithm element of the current key.
	 */
	Vector algorithmNames = new Vector();
	/**
	 * characters appends to the buffer matching the current element and startElement replaces it,
	 * so text split over several callbacks is joined into one value.
	 */
	private StringBuffer curveIdBuffer = new StringBuffer();
	private StringBuffer keyNameBuffer = new StringBuffer();
	private StringBuffer algorithmBuffer = new StringBuffer();
	private StringBuffer keySizeBuffer = new StringBuffer();
	private StringBuffer numKeyVersionsBuffer = new StringBuffer();
	private StringBuffer numActiveVersionsBuffer = new StringBuffer();
	private StringBuffer numRestrictedVersionsBuffer = new StringBuffer();
	private StringBuffer numRetiredVersionsBuffer = new StringBuffer();

	public void startElement(String qualifiedName, AttributeList attributelist) {
		super.startElement(qualifiedName, attributelist);
		
		if (qualifiedName.equals("KeyName")) {
			// Takes the previous KeyName's text before the buffer is cleared for this one. Trace
			// for keys a then b: at the first KeyName, keyName becomes empty, so its end emits
			// nothing. At the second it becomes a, and the end of that KeyName emits key a with
			// the fields read since. b is emitted when KeyQueryResponse closes.
			keyName = keyNameBuffer.toString();
			keyNameBuffer = new StringBuffer();			
		} else if (qualifiedName.equals("Algorithm")) {
			algorithmBuffer = new StringBuffer();
		} else if (qualifiedName.equals("KeySize")) {
			keySizeBuffer = new StringBuffer();
		} else if (qualifiedName.equals("Deletable")) {
			// Only the element's presence counts; its text is ignored and the flag stays true
			// until createKeys resets it.
			deletable = true;

		} else if (qualifiedName.equals("Exportable")) {
			exportable = true;

		} else if (qualifiedName.equals("Encrypt")) {
			encrypt = true;

		} else if (qualifiedName.equals("Decrypt")) {
			decrypt = true;

		} else if (qualifiedName.equals("Sign")) {
			sign = true;

		} else if (qualifiedName.equals("SignV")) {
			signVerify = true;

		} else if (qualifiedName.equals("MAC")) {
			mac = true;

		} else if (qualifiedName.equals("MACV")) {
			macVerify = true;

		} else if (qualifiedName.equals("UsePublic")) {
			usePublic = true;

		} else if (qualifiedName.equals("UsePrivate")) {
			usePrivate = true;

		} else if (qualifiedName.equals("VersionedKey")) {
			versionedKey = true;

		} else if (qualifiedName.equals("NumKeyVersions")) {
			numKeyVersionsBuffer = new StringBuffer();
		} else if (qualifiedName.equals("NumActiveVersions")) {
			numActiveVersionsBuffer = new StringBuffer();
		} else if (qualifiedName.equals("NumRestrictedVersions")) {
			numRestrictedVersionsBuffer = new StringBuffer();
		} else if (qualifiedName.equals("NumRetiredVersions")) {
			numRetiredVersionsBuffer = new StringBuffer();
		} else if (qualifiedName.equals("CurveID")) { 
			curveIdBuffer = new StringBuffer();
		}
	}

	/**
	 *this method gets called for every element within the KeyQueryResponse XML, such as KeyName, KeySize, Deletable
	 */
	public void endElement(String qualifiedName) throws SAXException {
		super.endElement(qualifiedName);
		if (qualifiedName.equals("KeyName")) {
			// Emits the previous key; the name lags one KeyName behind, as set up in startElement.
			createKeys();
		} else if (qualifiedName.equals("Algorithm")) {
			algorithmNames.addElement(algorithmBuffer.toString());
		} else if (qualifiedName.equals("KeySize")) {
			try {
				// Empty or non-numeric text, or text with surrounding spaces, makes parseInt throw
				// and stops parsing with a SAXException; the count elements below behave the same.
				keySize = Integer.parseInt(keySizeBuffer.toString());
			} catch (Exception e) {
				throw new SAXException("Invalid key size in server response");
			}
		} else if (qualifiedName.equals("NumKeyVersions")) {
			try {
				numKeyVersions = Integer.parseInt(numKeyVersionsBuffer.toString());
			} catch (Exception e) {
				throw new SAXException("Invalid key size in server response");
			}
		} else if (qualifiedName.equals("NumActiveVersions")) {
			try {
				numActiveVersions = Integer.parseInt(numActiveVersionsBuffer.toString());
			} catch (Exception e) {
				throw new SAXException("Invalid key size in server response");
			}
		} else if (qualifiedName.equals("NumRestrictedVersions")) {
			try {
				numRestrictedVersions = Integer.parseInt(numRestrictedVersionsBuffer.toString());
			} catch (Exception e) {
				throw new SAXException("Invalid key size in server response");
			}
		} else if (qualifiedName.equals("NumRetiredVersions")) {
			try {
				numRetiredVersions = Integer.parseInt(numRetiredVersionsBuffer.toString());
			} catch (Exception e) {
				throw new SAXException("Invalid key size in server response");
			}
		} else if (qualifiedName.equals("KeyQueryResponse")) {
			// No KeyName follows the last key, so its buffer is read here and the key emitted
			// before parsing ends.
			keyName = keyNameBuffer.toString();
			createKeys();
		} else if (qualifiedName.equals("CurveID")) {
			// Stored as sent, without trimming.
			curveId = curveIdBuffer.toString();
		}		
	}

	/**
	 * Builds key objects only if keyName is non-empty, then always resets the working state so
	 * flags, counts and algorithms never carry over to the next key. Exceptions while building are
	 * logged, not rethrown, and the reset still runs.
	 */
	public void createKeys() {
		try {
			if (keyName != null && keyName.length() > 0) {
				// Copied out before the finally block clears algorithmNames; both keys of a pair
				// share this one array.
				String algNames[] = new String[algorithmNames.size()];
				algorithmNames.copyInto(algNames);
				NAEKey key;
				// asymmetric keys are listed as a public and a private key
				if (algorithmNames.contains("RSA") || algorithmNames.contains("EC")) {
					// Exact, case-sensitive match: Algorithm texts RSA and AES give a
					// public/private pair, AES alone gives a secret key.
					key = new NAEPublicKey(keyName,null);
					// KeyName rejects names over 128 bytes; that exception lands in the catch
					// below before this key is added.
					key.keyNameElement = new KeyName(keyName);
					key.algorithms = algNames;
					key.deletable = deletable;
					key.exportable = exportable;
					key.encrypt = encrypt;
					key.decrypt = decrypt;
					key.sign = sign;
					key.signVerify = signVerify;
					key.mac = mac;
					key.macVerify = macVerify;
					key.usePublic = usePublic;
					key.usePrivate = usePrivate;
					key.keySize = keySize;
					key.numKeyVersions = numKeyVersions;
					key.numActiveVersions = numActiveVersions;
					key.numRestrictedVersions = numRestrictedVersions;
					key.numRetiredVersions = numRetiredVersions;
					key.versioned = versionedKey;
					key.infoRetrieved = true;
					key.curveId = curveId;
					keyList.addElement(key);

					key = new NAEPrivateKey(keyName,null);
					key.keyNameElement = new KeyName(keyName);
					key.algorithms = algNames;
					key.deletable = deletable;
					key.exportable = exportable;
					key.encrypt = encrypt;
					key.decrypt = decrypt;
					key.sign = sign;
					key.signVerify = signVerify;
					key.mac = mac;
					key.macVerify = macVerify;
					key.usePublic = usePublic;
					key.usePrivate = usePrivate;
					key.keySize = keySize;
					key.versioned = versionedKey;
					key.numKeyVersions = numKeyVersions;
					key.numActiveVersions = numActiveVersions;
					key.numRestrictedVersions = numRestrictedVersions;
					key.numRetiredVersions = numRetiredVersions;
					key.curveId = curveId;
					key.infoRetrieved = true;
					keyList.addElement(key);
				} else {
					// Secret keys get the same fields except curveId.
					key = new NAESecretKey(keyName,null);
					key.keyNameElement = new KeyName(keyName);
					key.algorithms = algNames;
					key.deletable = deletable;
					key.exportable = exportable;
					key.encrypt = encrypt;
					key.decrypt = decrypt;
					key.sign = sign;
					key.signVerify = signVerify;
					key.mac = mac;
					key.macVerify = macVerify;
					key.usePublic = usePublic;
					key.usePrivate = usePrivate;
					key.keySize = keySize;
					key.versioned = versionedKey;
					key.numKeyVersions = numKeyVersions;
					key.numActiveVersions = numActiveVersions;
					key.numRestrictedVersions = numRestrictedVersions;
					key.numRetiredVersions = numRetiredVersions;
					key.infoRetrieved = true;
					keyList.addElement(key);
				}
			}
		} catch (Exception e) {
			LOGGER.info("endKey", "Got exception while creating key objects {}",
					e);
		} finally {
			keyName = null;
			keySize = 0;
			deletable = false;
			exportable = false;
			encrypt = false;
			decrypt = false;
			sign = false;
			signVerify = false;
			mac = false;
			macVerify = false;
			usePublic = false;
			usePrivate = false;
			versionedKey = false;
			algorithmNames.clear();
			algorithmNames.clear();
			curveId = null;
			numKeyVersions = 0;
			numActiveVersions = 0;
			numRestrictedVersions = 0;
			numRetiredVersions = 0;
		}
	}

	/**
	 * qualifiedName is the inherited current element name; when it is null the text is ignored, as
	 * is text of the flag elements.
	 */
	public void characters(char[] buf, int offset, int len) throws SAXException {
		super.characters(buf, offset, len);
		if (qualifiedName == null) {
			return;
		}
		if (qualifiedName.equals("KeyName")) {
			keyNameBuffer.append(buf, offset, len);
		} else if (qualifiedName.equals("Algorithm")) {
			algorithmBuffer.append(buf, offset, len);
		} else if (qualifiedName.equals("KeySize")) {
			keySizeBuffer.append(buf, offset, len);
		} else if (qualifiedName.equals("NumKeyVersions")) {
			numKeyVersionsBuffer.append(buf, offset, len);
		} else if (qualifiedName.equals("NumActiveVersions")) {
			numActiveVersionsBuffer.append(buf, offset, len);
		} else if (qualifiedName.equals("NumRestrictedVersions")) {
			numRestrictedVersionsBuffer.append(buf, offset, len);
		} else if (qualifiedName.equals("NumRetiredVersions")) {
			numRetiredVersionsBuffer.append(buf, offset, len);
		} else if (qualifiedName.equals("CurveID")) {
			curveIdBuffer.append(buf, offset, len);
		}
	}
}
