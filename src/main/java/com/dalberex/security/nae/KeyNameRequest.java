package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

/**
 * KeyNameRequest extends ByteArrayValue and is used to create key name request.
 * 
 */
class KeyNameRequest extends ByteArrayValue {
    /**
     * Each closing tag ends with a newline. The name bytes go between the tags unchanged.
     */
    private static final byte[] KEY_NAME_START = DalberexProvider
            .toByteArray("<KeyName>");

    private static final byte[] KEY_NAME_END = DalberexProvider
            .toByteArray("</KeyName>\n");
    
    private static final byte[] NEW_KEY_NAME_START = DalberexProvider
    .toByteArray("<NewKeyName>");

	private static final byte[] NEW_KEY_NAME_END = DalberexProvider
	.toByteArray("</NewKeyName>\n");

    private String keyName;

    /**
     * KeyNameRequest constructor.
     * 
     * @param keyName
     *            keyName
     */
    public KeyNameRequest(String keyName) {
        // A null name is rejected before encoding; empty and over-long names are rejected after
        // it.
        if (keyName == null) {
            throw new IllegalArgumentException("Null key name");
        }

        this.keyName = keyName;
        setData(DalberexProvider.toByteArray(keyName));
        // The limits apply to the encoded byte length, not the character count, so 1 to 128 bytes
        // are accepted.
        if (data.length == 0) {
            throw new IllegalArgumentException("Empty key name");
        }
        
        if (data.length > 128) {
            throw new IllegalArgumentException(
                    "Key name length exceeds 128");
        }
    }

    /**
     * writeTo writes the keyname to the provided OutputStream
     * 
     * @param os
     *            OutputStream
     * 
     * @throws IOException
     *             IOException
     */
    public void writeTo(OutputStream os) throws IOException {
        os.write(KEY_NAME_START);
        os.write(data);
        os.write(KEY_NAME_END);
    }
    
    
    /**
     * writeTo writes the keyname to the provided OutputStream
     * 
     * @param os
     *            OutputStream
     * @param newName
     *            whether to write the name as a NewKeyName element
     * 
     * @throws IOException
     *             IOException
     */
    public void writeToWithNewName(OutputStream os, boolean newName) throws IOException {
    	// NewKeyName carries the same bytes under another element. With false the output is the
    	// same as writeTo.
    	if (newName) {
        os.write(NEW_KEY_NAME_START);
        os.write(data);
        os.write(NEW_KEY_NAME_END);
    	} else {
        writeTo(os);
    	}

    }

    /**
     * getKeyName.
     * 
     * @return String
     */
    String getKeyName() {
        return keyName;
    }

    /**
     * Get a String representation of this key name
     * 
     * @return String string representation
     */
    @Override
    public String toString() {
        return keyName;
    }
}
