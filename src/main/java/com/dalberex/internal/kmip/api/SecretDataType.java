/*
 * Holds the kind of a secret data object and encodes it as its tag followed by the kind's value as
 * an enumeration; SecretData writes it ahead of its key block.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.security.nae.KMIPSecretData;

import java.io.IOException;

public class SecretDataType extends TTLVStructure implements TTLVEncoder {

    KMIPSecretData.SecretDataType secretDataType = null;

    public SecretDataType() {
        super();
        super.setTag(TTLVTag.TagValues.SecretDataType);
    }

    public SecretDataType(KMIPSecretData.SecretDataType sdt) {
        this();
        this.secretDataType = sdt;
    }

    public KMIPSecretData.SecretDataType getSecretDataType() {
        return secretDataType;
    }

    public void setSecretDataType(KMIPSecretData.SecretDataType secretDataType) {
        this.secretDataType = secretDataType;
    }

    /**
     * Sets the type from its encoded value: 1 is Password, 2 is Seed.
     *
     * @throws KMIPValueException for any other value
     */
    public void setSecretDataType(int i) throws KMIPValueException {
                // The field is assigned only in a matching case, so an unknown value such as 3
                // throws and leaves any earlier type in place.
                switch (i) {
                case 1:
                    this.secretDataType = KMIPSecretData.SecretDataType.Password;
                    break;
                case 2:
                    this.secretDataType = KMIPSecretData.SecretDataType.Seed;
                    break;
                default:
                    throw new KMIPValueException("Incorrect value for NameType");
                }
            
    }

    @Override
    public byte[] encode() throws IOException {
        ttlvStream.writeKMIPTag(getTag().getValue());
        // Throws NullPointerException if no type has been set, as the no-argument constructor
        // leaves it null.
        ttlvStream.writeKMIPEnumeration(secretDataType.getValue());
        return ttlvByteStream.toByteArray();
    }

}
