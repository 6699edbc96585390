package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * An Attribute Index is the position of an attribute in an ordered set and is used to reference a specific
 * occurrence of an attribute. An Attribute Index of 0 is not written when the attribute is encoded.
 */

public class AttributeIndex extends TTLVStructure
                            implements TTLVEncoder {
	
	/**
	 * Defaults to 0, which Attribute leaves out when encoding.
	 */
	int index;
	
	public AttributeIndex(){
		setTag(TTLVTag.TagValues.AttributeIndex);
	}
	
	public AttributeIndex(int index){
		this();
		this.index = index;
	}
	
	/**
	 * Unboxes the argument, so a null Integer throws NullPointerException here, as in
	 * setAttributeIndex(Integer).
	 */
	public AttributeIndex(Integer index){
		this();
		this.index = index;
	}
	
	public int getAttributeIndex(){
		return index;
	}
	
	public void setAttributeIndex(int index){
		this.index = index;
		
	}
	
	public void setAttributeIndex(Integer index){
		this.index = index;
	}

	@Override
	public String toString() {
		return Integer.toString(index);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(this.getTag().getValue());
		// Written as a KMIP integer under the Attribute Index tag.
		ttlvStream.writeKMIPInteger(index);
		return ttlvByteStream.toByteArray();
	}
}
