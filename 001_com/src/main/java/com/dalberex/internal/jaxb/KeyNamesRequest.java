/*
 * Carries the parameters of a key-names XML request, which is built through its setters and then
 * marshalled by JAXB. Field access is used, so binding follows the fields, and the getter and
 * setter names play no part.
 */
package com.dalberex.internal.jaxb;

import com.dalberex.security.nae.ConjunctiveOperator;
import com.dalberex.security.nae.CustomAttributes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "KeyNamesRequest")
@XmlAccessorType ( XmlAccessType.FIELD )
public class KeyNamesRequest {

	@XmlElement(name = "ID")
	private String id;

	@XmlElement(name = "Fingerprint")
	private String fingerprint;

	// Offset and limit are kept as text and sent exactly as set; no number parsing happens here.
	@XmlElement(name = "KeyOffset")
	private String keyOffset;

	@XmlElement(name = "MaxKeys")
	private String maxKeys;

	// With field access, these two unannotated fields are still bound, with element names taken
	// from the field names; a null one is left out of the output.
	private ConjunctiveOperator conjunctiveOperator;

	private CustomAttributes customAttr;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public void setConjuctiveOperator(ConjunctiveOperator conjuctiveOperator) {
		this.conjunctiveOperator = conjuctiveOperator;
	}

	public void setCustomAttr(CustomAttributes customAttr) {
		this.customAttr = customAttr;
	}

	public CustomAttributes getCustomAttr() {
		return customAttr;
	}
	
}
