/*
 * Parses a KeyGenResponse and keeps the trimmed KeyName, which AbstractNAEKeyGenerator uses to
 * rename a key when it reports isRandomKey.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

/**
 * This class processes the key gen response document
 */
class KeyGenResponseProcessor extends AbstractResponseProcessor {

	private static final byte[] startTagBytes = DalberexProvider.toByteArray("<KeyGenResponse>");

	private static final byte[] endTagBytes = DalberexProvider.toByteArray("</KeyGenResponse>");

	/**
	 * The element name is looked up twice: once to test existence and once to read the value.
	 */
	private final String keyNameTag = "KeyName";

	private String keyName;

	/**
	 * Constructor
	 * 
	 * @throws XMLException
	 */
	KeyGenResponseProcessor() throws XMLException {
		super();
		this.responseStart = startTagBytes;
		this.responseEnd = endTagBytes;
	}

	@Override
	protected void processHeader() throws XMLException {
		if (!doesElementExist(keyNameTag)){
			throw new InvalidServerResponseException("No key name in response");
		}else {		
			// A present element whose value is null is rejected, just as a missing one is.
			keyName = this.getValue(keyNameTag);
			if (keyName == null) {
				throw new InvalidServerResponseException("Invalid key name");
			} else {
				// Trimmed so that, for example, " key1\n" is returned as "key1".
				keyName = keyName.trim();
			}	
		}
	}

	/*
	 * @return String key name
	 */
	String getKeyName() {
		return keyName;
	}

}
