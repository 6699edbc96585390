/*
 * Builds NAEKey objects for every key listed in a KeyQueryResponse while the response is being
 * parsed. characters buffers element text, and startElement renews buffers and sets permission
 * flags by element presence. endElement parses numbers and calls buildKeys, which turns the
 * collected state into one secret key or a public/private pair and then resets that state. A key
 * is emitted when the next KeyName closes or the response ends, so each key's attributes must
 * follow its own KeyName. processHeader copies the accumulated list into keys, so it must run
 * after parsing.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

class KeyQueryResponseProcessor extends AbstractResponseProcessor {
    /**
     * processHeader fills this array; it is null before that.
     */
    NAEKey[] keys;

    private static final byte[] START_TAG = DalberexProvider.toByteArray("<KeyQueryResponse>");

    private static final byte[] END_TAG = DalberexProvider.toByteArray("</KeyQueryResponse>");

    KeyQueryResponseProcessor() throws XMLException {
        responseStart = START_TAG;
        responseEnd = END_TAG;
    }

    @Override
    protected void processHeader() throws NAEException {
        keys = new NAEKey[keyList.size()];
        keyList.copyInto(keys);
    }

    /**
     * buildKeys resets the flags, key size, name, algorithms and the four version counts after
     * each key.
     */
    Vector keyList = new Vector();
    /**
     * Name of the key whose attributes are being collected. When it is null or empty, buildKeys
     * emits nothing.
     */
    String currentKeyName = null;
    int numKeyVersions = 0;
    int numActiveVersions = 0;
    int numRestrictedVersions = 0;
    int numRetiredVersions = 0;
    int keySize = 0;
    /**
     * Each flag is true only if its element started since the last reset.
     */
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
    Vector algorithmNames = new Vector();
    /**
     * keyNameBuffer keeps the last KeyName text after that element closes, which is how the name
     * reaches the next KeyName start or the response end.
     */
    private StringBuffer keyNameBuffer = new StringBuffer();
    private StringBuffer algorithmBuffer = new StringBuffer();
    private StringBuffer keySizeBuffer = new StringBuffer();
    private StringBuffer numKeyVersionsBuffer = new StringBuffer();
    private StringBuffer numActiveVersionsBuffer = new StringBuffer();
    private StringBuffer numRestrictedVersionsBuffer = new StringBuffer();
    private StringBuffer numRetiredVersionsBuffer = new StringBuffer();

    @Override
    public void startElement(String qualifiedName, AttributeList attributelist) {
        super.startElement(qualifiedName, attributelist);

        // Trace for names k1 then k2: the first KeyName start takes the empty buffer, so its close
        // builds nothing and clears state. k1's attributes then accumulate. The second KeyName
        // start makes k1 current and its close emits k1. The response end then emits k2 from the
        // buffer.
        if (qualifiedName.equals("KeyName")) {
            currentKeyName = keyNameBuffer.toString();
            keyNameBuffer = new StringBuffer();
        } else if (qualifiedName.equals("Algorithm")) {
            // Buffers are renewed at each element start so that chunks of a previous value never
            // leak into the next.
            algorithmBuffer = new StringBuffer();
        } else if (qualifiedName.equals("KeySize")) {
            keySizeBuffer = new StringBuffer();
        } else if (qualifiedName.equals("Deletable")) {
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
        }  else if (qualifiedName.equals("VersionedKey")) {
            versionedKey = true;
        } else if (qualifiedName.equals("NumKeyVersions")) {
        	numKeyVersionsBuffer = new StringBuffer();
        } else if (qualifiedName.equals("NumActiveVersions")) {
        	numActiveVersionsBuffer = new StringBuffer();
        } else if (qualifiedName.equals("NumRestrictedVersions")) {
        	numRestrictedVersionsBuffer = new StringBuffer();
        } else if (qualifiedName.equals("NumRetiredVersions")) {
        	numRetiredVersionsBuffer = new StringBuffer();
        }
    }

    @Override
    public void endElement(String qualifiedName) throws SAXException {
        super.endElement(qualifiedName);

        if (qualifiedName.equals("KeyName")) {
            buildKeys();
        } else if (qualifiedName.equals("Algorithm")) {
            algorithmNames.addElement(algorithmBuffer.toString());
        } else if (qualifiedName.equals("KeySize")) {
            // Numbers are parsed without trimming, so the text must be a bare integer; any failure
            // aborts the parse with a SAXException.
            try {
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
        	// The last key has no following KeyName, so its name is taken from the buffer and the
        	// key is built here.
        	currentKeyName = keyNameBuffer.toString();
        	buildKeys();
        }
    }
    
    public void buildKeys() {
    	try {
			if (currentKeyName != null && currentKeyName.length() > 0) {
				// algorithmArray is copied before the finally block clears algorithmNames, so the
				// built keys keep their algorithms. Only entries exactly equal to "RSA" or "EC"
				// select the asymmetric path.
				String[] algorithmArray = new String[algorithmNames.size()];
				algorithmNames.copyInto(algorithmArray);

				// if algorithm is RSA or EC, you'll get a public & private key 
				// instead of symmetric key.
				if (algorithmNames.contains("RSA") || algorithmNames.contains("EC")) { // RSA and EC can be only Asymmetric
					
					// The public and private entries share one algorithms array and the same
					// flags. MAC is copied to wrappable, MACV to unwrappable, UsePublic to
					// derivable and UsePrivate to keyAgreeable.
					NAEKey key = new NAEPublicKey(currentKeyName, null);
					key.keyName = new KeyNameRequest(currentKeyName);
					key.algorithms = algorithmArray;
					key.deletable = deletable;
					key.exportable = exportable;
					key.encryptable = encrypt;
					key.decryptable = decrypt;
					key.signable = sign;
					key.verifiable = signVerify;
					key.wrappable = mac;
					key.unwrappable = macVerify;
					key.derivable = usePublic;
					key.keyAgreeable = usePrivate;
					key.keySize = keySize;
                    key.allKeyVersionCount = numKeyVersions;
                    key.activeKeyVersionCount = numActiveVersions;
                    key.restrictedKeyVersionCount = numRestrictedVersions;
                    key.retiredKeyVersionCount = numRetiredVersions;
                    key.versioned  = versionedKey;
					key.infoLoaded = true;

					keyList.addElement(key);

					key = new NAEPrivateKey(currentKeyName, null);
					key.keyName = new KeyNameRequest(currentKeyName);
					key.algorithms = algorithmArray;
					key.deletable = deletable;
					key.exportable = exportable;
					key.encryptable = encrypt;
					key.decryptable = decrypt;
					key.signable = sign;
					key.verifiable = signVerify;
					key.wrappable = mac;
					key.unwrappable = macVerify;
					key.derivable = usePublic;
					key.keyAgreeable = usePrivate;
					key.keySize = keySize;
                    key.versioned  = versionedKey;
                    key.allKeyVersionCount = numKeyVersions;
                    key.activeKeyVersionCount = numActiveVersions;
                    key.restrictedKeyVersionCount = numRestrictedVersions;
                    key.retiredKeyVersionCount = numRetiredVersions;
					key.infoLoaded = true;

					keyList.addElement(key);
				} else {
					// Any other algorithm list, including an empty one, yields a single
					// NAESecretKey.
					NAEKey key = new NAESecretKey(currentKeyName, null);
					key.keyName = new KeyNameRequest(currentKeyName);
					key.algorithms = algorithmArray;
					key.deletable = deletable;
					key.exportable = exportable;
					key.encryptable = encrypt;
					key.decryptable = decrypt;
					key.signable = sign;
					key.verifiable = signVerify;
					key.wrappable = mac;
					key.unwrappable = macVerify;
					key.derivable = usePublic;
					key.keyAgreeable = usePrivate;
					key.keySize = keySize;
                    key.versioned  = versionedKey;
                    key.allKeyVersionCount = numKeyVersions;
                    key.activeKeyVersionCount = numActiveVersions;
                    key.restrictedKeyVersionCount = numRestrictedVersions;
                    key.retiredKeyVersionCount = numRetiredVersions;
					key.infoLoaded = true;

					keyList.addElement(key);
				}
			}
    	} catch (Exception ex) {
			// A failure while building a key is printed and swallowed. The finally block still
			// resets all collected state so the next key starts clean.
			ex.printStackTrace();
		} finally {
			currentKeyName = null;
			keySize = 0;
			numKeyVersions = 0;
			numActiveVersions = 0;
			numRestrictedVersions = 0;
			numRetiredVersions = 0;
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
		}
    }

    @Override
    public void characters(char buf[], int offset, int len) throws SAXException {
    	
        super.characters(buf, offset, len);

        // Only text of the seven buffered elements is kept, and chunks are appended so that text
        // split across several calls is joined.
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
        }
    }
}
