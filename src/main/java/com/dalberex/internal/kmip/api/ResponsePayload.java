package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Payload of a response batch item
 */
public class ResponsePayload extends TTLVStructure {

    /**
     * The first ObjectType is kept in this field. objectTypeAdded records whether it has
     * already been copied into payloadObjects.
     */
    ObjectType objectType = null;
    boolean objectTypeAdded = false;
    // payload entries, encoded in insertion order
    ArrayList<Object> payloadObjects = new ArrayList();

    /**
     * Class constructor
     */
    public ResponsePayload() {
        super();
        super.setTag(TTLVTag.TagValues.ResponsePayload);
    }

    public ResponsePayload(TTLVStructure t) {
        this();
        payloadObjects.add(t);
    }

    public void add(TTLVEncoder rp) {
        payloadObjects.add(rp);
    };

    public ArrayList<Object> getAllResponsePayload() {
        return payloadObjects;
    }

    public Object getManagedObject() {
        // Returns the first key, secret data, private or public key in insertion order, or null if
        // the payload holds none.
        for (Object payloadObject : payloadObjects) {
            if ((payloadObject instanceof SymmetricKey) || (payloadObject instanceof SecretData)
                    || (payloadObject instanceof PrivateKey) || (payloadObject instanceof PublicKey)) {
                return payloadObject;
            }
        }
        return null;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    /**
     * The first call stores the value in the field and appends it to the payload. From the
     * second call on, the new one is appended, so every type ends up in the payload.
     */
    public void setObjectType(ObjectType objectType) {
        if (this.objectType != null) {
            if (!objectTypeAdded) {
                add(this.objectType);
                objectTypeAdded = true;
            }
            add(objectType);
        }
        else {
            this.objectType = objectType;
            add(objectType);
            objectTypeAdded = true;
        }

    }

    public byte[] encode() throws IOException {
        // The members must be encoded before the header because the length goes in front of them.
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

        for (Object t : payloadObjects) {
            // Every entry must implement TTLVEncoder; any other entry makes this cast throw
            // ClassCastException.
            ttlv.write(((TTLVEncoder) t).encode());
        }
        return memberBytes;
    }

}
