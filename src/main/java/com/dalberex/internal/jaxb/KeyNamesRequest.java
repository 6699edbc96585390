/*
 * Carries the filters of a KeyNamesRequest XML element: JAXB marshals the ID, attribute name and
 * value, fingerprint, offset and max-keys fields as child elements, while the conjunctive operator
 * and custom attributes are kept only in memory, outside JAXB. A field left null is omitted from
 * the marshaled XML by JAXB's default, so a caller sets only the filters it needs.
 */
package com.dalberex.internal.jaxb;

import com.dalberex.security.nae.ConjunctiveOperator;
import com.dalberex.security.nae.CustomAttributes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * With FIELD access, JAXB binds the annotated fields rather than the getters, so element names
 * come only from these annotations.
 */
@XmlRootElement(name = "KeyNamesRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class KeyNamesRequest {

	/**
	 * Serialized as the ID child element; unlike AbstratResponseInfo, the accessors here are getId
	 * and setId.
	 */
	@XmlElement(name = "ID")
	private String id;

	@XmlElement(name = "AttributeName")
	private String attributeName;
	

	/**
	 * Marshaled as its own element alongside AttributeName; nothing in this class requires the two
	 * to be set together or checks either value.
	 */
	@XmlElement(name = "AttributeValue")
	private String attributeValue;
	
	@XmlElement(name = "Fingerprint")
	private String fingerprint;
	
	/**
	 * KeyOffset and MaxKeys travel as strings, and nothing here checks that they hold numbers.
	 */
	@XmlElement(name = "KeyOffset")
	private String keyOffset;
	
	@XmlElement(name = "MaxKeys")
	private String maxKeys;

	/**
	 * Written by XMLForKeyNames itself, so JAXB leaves them out.
	 */
	@XmlTransient
	private ConjunctiveOperator conjunctiveOperator;

	/**
	 * Stored as given by setCustomAttr and returned as the same reference by getCustomAttr; JAXB
	 * neither writes nor reads it.
	 */
	@XmlTransient
	private CustomAttributes customAttr;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public String getKeyOffset() {
		return keyOffset;
	}

	public void setKeyOffset(String keyOffset) {
		this.keyOffset = keyOffset;
	}

	public String getMaxKeys() {
		return maxKeys;
	}

	public void setMaxKeys(String maxKeys) {
		this.maxKeys = maxKeys;
	}

	public ConjunctiveOperator getConjuctiveOperator() {
		return conjunctiveOperator;
	}

	public void setConjunctiveOperator(ConjunctiveOperator conjunctiveOperator) {
		this.conjunctiveOperator = conjunctiveOperator;
	}

	public void setCustomAttr(CustomAttributes customAttr) {
		this.customAttr = customAttr;
	}

	public CustomAttributes getCustomAttr() {
		return customAttr;
	}
}
