/*
 * Base for objects that collect child TTLV items and encode them. ttlvStream writes into
 * ttlvByteStream, so bytes written through the stream collect in that buffer. The root tag is
 * optional. Every field is transient, so none of them is included in Java serialization.
 */
package com.dalberex.internal.ttlv;

import com.dalberex.internal.ttlv.TTLVTag.TagValues;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public abstract class TTLVStructure {
    public transient ArrayList<TTLVEncodedObjectImpl> structures = new ArrayList<>();
    
    public transient ByteArrayOutputStream ttlvByteStream = new ByteArrayOutputStream();
    public transient TTLVOutputStream ttlvStream = new TTLVOutputStream(ttlvByteStream);
    
    transient TagValues tag = null; // Root tag, when one exists

    public TagValues getTag() {
        return tag;
    }

    public void setTag(TagValues tag) {
        this.tag = tag;
    }

    public ArrayList<TTLVEncodedObjectImpl> getStructures() {
        return structures;
    }

    /**
     * Replaces the list reference itself rather than copying its contents.
     */
    public void setStructures(ArrayList<TTLVEncodedObjectImpl> structures) {
        this.structures = structures;
    }
    

    
}
