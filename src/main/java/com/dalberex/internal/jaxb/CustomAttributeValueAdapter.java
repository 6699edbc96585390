/*
 * Turns Base64 text from XML into a plain string when reading, and writes the string back
 * unchanged on output.
 */
package com.dalberex.internal.jaxb;

import com.dalberex.security.nae.Base64;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class CustomAttributeValueAdapter extends XmlAdapter<String, String>{

	@Override
	public String unmarshal(String v) throws Exception {
		return new String(Base64.decode(v));
	}

	@Override
	public String marshal(String v) throws Exception {
		return v;
	}
	
}
