package com.dalberex.internal.kmip.api;

import com.dalberex.security.nae.KMIPAttributeNames;

/**
 * The Name attribute: its value is a structure of a Name Value and a Name Type.
 */
public class NameAttribute extends Attribute {

	public NameAttribute(String name, NameType nameType) {
		super(KMIPAttributeNames.KMIPAttribute.Name);
		add(new NameValue(name));
		add(nameType);
	}

	/**
	 * @return the name text, or null when the value holds no Name Value
	 */
	public String getName() {
		for (Object member : getAttributeValue().getAttributes()) {
			if (member instanceof NameValue) {
				return ((NameValue) member).getNameValue();
			}
		}
		return null;
	}

	/**
	 * @return the name type, or null when the value holds no Name Type
	 */
	public NameType getNameType() {
		for (Object member : getAttributeValue().getAttributes()) {
			if (member instanceof NameType) {
				return (NameType) member;
			}
		}
		return null;
	}
}
