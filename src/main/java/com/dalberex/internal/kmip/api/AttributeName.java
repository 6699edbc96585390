package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.security.nae.KMIPAttributeNames;

import java.io.IOException;

/**
 * An Attribute Name is a structure used to name an attribute. The Attribute Name is a text string
 * (e.g., "Unique Identifier"). It can either be set to a predefined attribute name or to a
 * user-defined string that references a name extension of the attribute.
 */

public class AttributeName extends TTLVStructure implements TTLVEncoder{
	
	KMIPAttributeNames.KMIPAttribute kmipAttribute = null; //Required
	/**
	 * Only the String constructor and setter fill this, and only for names not found in
	 * KMIPAttributeNames.
	 */
	String customName = null; //Set only for custom attributes
	
	public AttributeName(){
		setTag(TTLVTag.TagValues.AttributeName);
	}
	

	public AttributeName(KMIPAttributeNames.KMIPAttribute kmipAttributeName){
		this();
		kmipAttribute = kmipAttributeName;
	}
	
	/**
	 * Supports predefined string names or a user-defined string that references a name extension
	 * of the attribute.  For the latter, we store the specified name as a custom name and flag
	 * the kmipAttribute as CustomAttribute
	 * 
	 * @param attrName predefined or user-defined attribute name
	 */
	public AttributeName(String attrName){
		this();
		// Names are matched exactly against the predefined set. Anything else becomes a
		// CustomAttribute carrying the given text.
		if (KMIPAttributeNames.getAttributeNames().contains(attrName)) {
			kmipAttribute = KMIPAttributeNames.attributeNameMap.get(attrName);
		} else {
			kmipAttribute = KMIPAttributeNames.KMIPAttribute.CustomAttribute;
			customName = attrName;
		}
	}
	
	@Override
	public String toString() {
		// A custom name takes precedence over the enum's display name.
		if (customName!= null) {
			return customName;
		}
		else {
			return kmipAttribute.getName();
		}
	}
	
	
	public AttributeName(int atrIdx) {
		this();
		setAttributeName(atrIdx);
	}

	
	public KMIPAttributeNames.KMIPAttribute getAttributeName(){
		return kmipAttribute;
	}
	
	public void setAttributeName(KMIPAttributeNames.KMIPAttribute kmipAttributeName){
		this.kmipAttribute = kmipAttributeName;
		if (this.kmipAttribute != KMIPAttributeNames.KMIPAttribute.CustomAttribute) customName = null;
	}
	
	public void setAttributeName(int atrIdx){
		// atrIdx is an enum ordinal. Values outside 0 to values().length - 1 throw
		// ArrayIndexOutOfBoundsException.
		this.kmipAttribute = KMIPAttributeNames.KMIPAttribute.values()[atrIdx];
		if (this.kmipAttribute != KMIPAttributeNames.KMIPAttribute.CustomAttribute) customName = null;
	}
	
	/**
	 * Supports predefined string names or a user-defined string that references a name extension
	 * of the attribute.  For the latter, we store the specified name as a custom name and flag
	 * the kmipAttribute as CustomAttribute
	 * 
	 * @param attrName predefined or user-defined attribute name
	 */
	public void setAttributeName(String attrName) {

		if (KMIPAttributeNames.getAttributeNames().contains(attrName)) {
			kmipAttribute = KMIPAttributeNames.attributeNameMap.get(attrName);
			customName = null;
		} else {
			kmipAttribute = KMIPAttributeNames.KMIPAttribute.CustomAttribute;
			customName = attrName;
		}
	}
	

	public String getCustomName(){
		return customName;
	}
	
	/**
	 * Compares only the enum constant, so two custom names with different text are equal. This
	 * overloads rather than overrides Object.equals, so collections and hashCode ignore it.
	 */
	public boolean equals(AttributeName attributeName) {
		return (this.kmipAttribute == attributeName.getAttributeName());
	}
	
	@Override
	public byte[] encode() throws IOException{
		String strVal = null;
		
		// Custom attributes encode their stored text. Predefined ones encode the enum's display
		// name.
		if (this.kmipAttribute == KMIPAttributeNames.KMIPAttribute.CustomAttribute) {
			strVal = customName;
		}
		else {
			if (this.kmipAttribute != null) {
				strVal = kmipAttribute.getName();
			} else {
				throw new IOException("Attribute Name cannot be null");
			}
		}
		
		ttlvStream.writeKMIPTag(this.getTag().getValue());
		ttlvStream.writeKMIPTextString(strVal);
		return ttlvByteStream.toByteArray();
	}
}
