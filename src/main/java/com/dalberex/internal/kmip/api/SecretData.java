/*
 * Models secret data as a managed object made of a secret data type and a key block, encoded as a
 * TTLV Sequence with the type first and the key block second. ResponsePayload.getManagedObject()
 * recognises instances of this class in a payload.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SecretData extends TTLVStructure implements ManagedObject, TTLVEncoder {

    SecretDataType secretDataType = null;
    KeyBlock keyBlock = null;

    public SecretData() {
        super();
        super.setTag(TTLVTag.TagValues.SecretData);
    }

    /**
     * Sets only the key block; setSecretDataType() must still be called before encode().
     */
    public SecretData(KeyBlock keyBlock) {
        this();
        this.keyBlock = keyBlock;
    }

    @Override
    public KeyBlock getKeyBlock() {
        return keyBlock;
    }

    @Override
    public void setKeyBlock(KeyBlock keyBlock) {
        this.keyBlock = keyBlock;
    }

    public SecretDataType getSecretDataType() {
        return secretDataType;
    }

    public void setSecretDataType(SecretDataType secretDataType) {
        this.secretDataType = secretDataType;
    }

    @Override
    public byte[] encode() throws IOException {
        ByteArrayOutputStream memberBytes = encodeMembers();

        ttlvStream.writeKMIPTag(getTag().getValue());
        ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
        ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
        ttlvStream.write(memberBytes.toByteArray());

        return ttlvByteStream.toByteArray();
    }

    private ByteArrayOutputStream encodeMembers() throws IOException {

        ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
        TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
        // Both members are required: if either one is null, encode() throws NullPointerException.
        // No bytes reach the inherited stream in that case, because the members are built before
        // anything is written there.
        ttlv.write(secretDataType.encode());
        ttlv.write(keyBlock.encode());
        return memberBytes;
    }

}
