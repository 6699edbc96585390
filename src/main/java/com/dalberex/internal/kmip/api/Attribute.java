package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;
import com.dalberex.security.nae.KMIPAttributeNames;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An attribute is a property associated with a Cryptographic Object or Managed Object that is either 
 * visible to the clients or is used by the server to organize and manage objects.
 * An Attribute object is a structure used in various operations or messages to identify and 
 * convey information about an attribute of a managed object.
 */
public class Attribute extends TTLVStructure implements TTLVEncoder{
	AttributeName name = null;  //Required
	AttributeIndex index = null; //May be omitted 
	/**
	 * Starts as an empty AttributeValue, so add can be called without setting a value first.
	 */
	AttributeValue value = new AttributeValue();  
	
	/**
	 * Constructor for specifying this attribute's name and value. 
	 * @param name 
	 * @param value
	 */
	public Attribute (AttributeName name, AttributeValue value){
		this();
		this.name = name;
		this.value = value;
	}
	
	/**
	 * Constructor for specifying this attribute's name, index and value.  
	 * 
	 * @param name 
	 * @param index
	 * @param value
	 */
	public Attribute (AttributeName name, AttributeIndex index, AttributeValue value){
		this();
		this.name = name;
		this.index = index;
		this.value = value;
	}
	
	/**
	 * Constructor for specifying this attribute's name.  The attribute's value can
	 * be added after by calling its "add" method.  
	 * @param name
	 */
	public Attribute(KMIPAttributeNames.KMIPAttribute  name){
		this();
		this.name = new AttributeName(name);
	}
	
	public Attribute(KMIPAttributeNames.KMIPAttribute  name,  AttributeValue value){
		this();
		this.name = new AttributeName(name);
		this.value = value;
	}
	
	/**
	 * Constructs an attribute structure.  
	 */
	public Attribute(){
		// Every constructor runs this, so name and index are non-null unless a setter replaces
		// them. The default index is 0, which is not encoded.
		setTag(TTLVTag.TagValues.Attribute);
		name = new AttributeName();
		index = new AttributeIndex();
	}	
	
	/**
	 * Constructor for specifying this attribute's custom name and value. 
	 * @param name the custom name
	 * @param value
	 */
	public Attribute(String name, AttributeValue value){
		this();
		this.name = new AttributeName(name);
		this.value = value;
	}
	
	/**
	 * @return the name object 
	 */
	public AttributeName getAttributeName1() {
		return name;
	}
	
	public AttributeName getAttributeName() {
		return name;
	}
	
	/**
	 * Set the name of this attribute
	 * @param name
	 */
	public void setAttributeName(AttributeName name){
		this.name = name;
	}
	
	/**
	 * Modifies the current AttributeName in place, so any other holder of that object sees the
	 * change.
	 */
	public void setAttributeName(String name){
		this.name.setAttributeName(name);
	}
	
	/**
	 * @return the value of this attribute 
	 */
	public AttributeValue getAttributeValue() {
		return value;
	}

	/**
	 * Sets the value of this attribute
	 * @param value
	 */
	public void setAttributeValue(AttributeValue value){
		this.value = value;
	}
	
	/**
	 * Treated as an ordinal into KMIPAttributeNames.KMIPAttribute. An out-of-range value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setAttributeName(int atrIdx){
		this.name = new AttributeName(atrIdx);
	}
	
	/**
	 * @param value an arbitrary value for this attribute.  
	 */
	public void add(TTLVEncoder value){
		this.value.addAttribute(value);
	}

	public AttributeIndex getAttributeIndex() {
		return index;
	}

	public void setAttributeIndex(AttributeIndex index) {
		this.index = index;
	}
	
	@Override
	public byte[] encode() throws IOException {
		// Once bytes have been written, later calls return them unchanged, so edits made after the
		// first encode are not reflected.
		if (ttlvStream.size() != 0) {
			return ttlvByteStream.toByteArray();
		}
		else
		{
			// Custom attributes skip the check. Any other name must declare the same type as the
			// value, or encoding fails before anything is written.
			if (this.name.getAttributeName() != KMIPAttributeNames.KMIPAttribute.CustomAttribute) 
			{
				if (this.name.getAttributeName().getType()!= this.value.getType())
				{
					throw new IOException("Attribute Name type mismatch for "+
										  this.name.getAttributeName().getName());
				}
			}
			// Members go into their own buffer first so the Sequence length is known before the
			// header is written.
			ByteArrayOutputStream objectBytes = encodeMembers();
			ttlvStream.writeKMIPTag(this.getTag().getValue());
			ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
			ttlvStream.writeKMIPLength(objectBytes.toByteArray().length);
			ttlvStream.write(objectBytes.toByteArray());
			return ttlvByteStream.toByteArray();
		}

	}
	
	private ByteArrayOutputStream encodeMembers() throws IOException {

		ByteArrayOutputStream objectBytes = new ByteArrayOutputStream();
		TTLVOutputStream objectStream = new TTLVOutputStream(objectBytes);
		
		if (name != null) {
			objectStream.write(name.encode());
		}
		
		// An index of 0 is the default from the no-argument constructor and is left out of the
		// output.
		if ((index != null) && (index.getAttributeIndex()!= 0)) {
			objectStream.write(index.encode());
		}
		
		if (value != null) {
			objectStream.write(value.encode());
		}
		
		return objectBytes;
	}
}
