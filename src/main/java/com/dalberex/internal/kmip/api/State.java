/*
 * Holds an object state and encodes it as its tag followed by the state's value as an enumeration.
 * getResultReason() and setResultReason() read and write the same state field as setState().
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.kmip.annotation.KMIPElement;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.security.nae.KMIPStates;

import java.io.IOException;

/**
 * A state value, encoded as an enumeration
 */
@KMIPElement
public class State extends TTLVStructure {

    KMIPStates state = null;
    /**
     * Kept as one shared array for the class, because values() allocates a fresh copy on each
     * call.
     */
    static KMIPStates[] states = KMIPStates.values();

    public KMIPStates getResultReason() {
        return state;
    }

    public void setResultReason(KMIPStates state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return state.name();
    }

    public void setState(int i) {
        // One-based: 1 selects the first declared state; 0 or a value past the end throws
        // ArrayIndexOutOfBoundsException.
        this.state = states[i - 1];
    }

    public void setState(KMIPStates state) {
        this.state = state;
    }

    public State(KMIPStates state) {
        this();
        this.state = state;
    }

    public State() {
        super();
        super.setTag(TTLVTag.TagValues.State);
    }

    public byte[] encode() throws IOException {
        ttlvStream.writeKMIPTag(getTag().getValue());
        ttlvStream.writeKMIPEnumeration(state.getValue());
        return ttlvByteStream.toByteArray();
    }
}
