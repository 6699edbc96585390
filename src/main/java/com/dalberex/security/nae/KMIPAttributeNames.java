package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.AttributeNames;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The KMIP attribute names this library knows. The enum KMIPAttribute comes from AttributeNames;
 * this class adds the lookup of an attribute by its KMIP display name, e.g. "Activation Date".
 */
public class KMIPAttributeNames implements AttributeNames {

	/**
	 * Display name to attribute, for every KMIPAttribute constant.
	 */
	public static final Map<String, KMIPAttribute> attributeNameMap;

	static {
		HashMap<String, KMIPAttribute> map = new HashMap<String, KMIPAttribute>();
		for (KMIPAttribute attribute : KMIPAttribute.values()) {
			map.put(attribute.getName(), attribute);
		}
		attributeNameMap = Collections.unmodifiableMap(map);
	}

	/**
	 * @return the display names of all known attributes
	 */
	public static Set<String> getAttributeNames() {
		return attributeNameMap.keySet();
	}
}
