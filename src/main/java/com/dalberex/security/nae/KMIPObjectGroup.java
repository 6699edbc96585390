package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeValue;

/**
 * A KMIP Object Group attribute, whose value is the group name as a text string.
 */
public class KMIPObjectGroup extends Attribute {

	public KMIPObjectGroup(String objectGroup) {
		super(KMIPAttributeNames.KMIPAttribute.ObjectGroup, new AttributeValue());
		getAttributeValue().setTextStringVal(objectGroup);
	}

	public String getObjectGroup() {
		return getAttributeValue().getTextStringVal();
	}
}
