package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A list of custom attributes. Each entry in the list comprises a caller
 * specified string name and an associated string value.
 */
public class CustomAttributes implements Serializable {

	private final static DalberexLogger logger = new DalberexLogger("dalberex.security.nae.CustomAttributes");

	/**
	 * Hashtable accepts no null names or values. Empty ones are rejected by the public methods.
	 */
	private final Hashtable attributes = new Hashtable();

	private static final byte[] listStartTag = DalberexProvider.toByteArray("<CustomAttributeList>\n");
	private static final byte[] listEndTag = DalberexProvider.toByteArray("</CustomAttributeList>\n");
	private static final byte[] attributeStartTag = DalberexProvider.toByteArray("<CustomAttribute>\n");
	private static final byte[] attributeEndTag = DalberexProvider.toByteArray("</CustomAttribute>\n");
	private static final byte[] nameStartTag = DalberexProvider.toByteArray("<Name>");
	private static final byte[] nameEndTag = DalberexProvider.toByteArray("</Name>\n");
	private static final byte[] valueStartTag = DalberexProvider.toByteArray("<Value>");
	private static final byte[] valueEndTag = DalberexProvider.toByteArray("</Value>\n");

	/**
	 * Construct an empty CustomAttribute list.
	 */
	public CustomAttributes() {
	}

	/**
	 * Construct a list of CustomAttribute.
	 * 
	 * @param attributes
	 *            The list of attributes to load
	 */
	protected CustomAttributes(final Hashtable attributes) {
		// Entries copied this way skip the empty and duplicate checks. A null table throws
		// NullPointerException.
		this.attributes.putAll(attributes);
	}

	/**
	 * Construct a CustomAttribute list consisting of a single entry.
	 * 
	 * @param attrName
	 *            The attribute element name
	 * @param value
	 *            The associated attribute value
	 */
	public CustomAttributes(final String attrName, final String value) {
		if ((attrName == null) || (attrName.length() == 0))
			throw (new NAEException("Custom attribute name is not set."));
		if ((value == null) || (value.length() == 0))
			throw (new NAEException("Custom attribute value is not set."));
		attributes.put(attrName, value);
	}

	/**
	 * Add an attribute to this attribute list.
	 * 
	 * @param attrName
	 *            The attribute element name
	 * @param value
	 *            The associated attribute value
	 * @exception NAEException
	 *                if the supplied name field is a duplicate.
	 */
	public void addAttribute(final String attrName, final String value) {
		if ((attrName == null) || (attrName.length() == 0))
			throw (new NAEException("Custom attribute name is not set."));
		if ((value == null) || (value.length() == 0))
			throw (new NAEException("Custom attribute value is not set."));
		// A duplicate name is rejected, not overwritten. To change a value, remove the name first.
		if (attributes.containsKey(attrName))
			throw (new NAEException("Duplicate custom attribute."));
		attributes.put(attrName, value);
	}

	/**
	 * Get the value of a specific attribute.
	 * 
	 * @param attrName
	 *            Name of attribute
	 * @return attrValue Value associated with attribute or null if the
	 *         attribute is not present
	 */
	public String getAttribute(final String attrName) {
		if ((attrName == null) || (attrName.length() == 0))
			throw (new NAEException("Custom attribute name is not set."));
		return (String) attributes.get(attrName);
	}

	/**
	 * Retrieve the set of attributes in this list.
	 * 
	 * @return A table representing the name of each attribute and its associated
	 *         value
	 */
	public Hashtable getAttributes() {
		// This is the live table. Changes made through it skip the checks in this class.
		return attributes;
	}

	/**
	 * Removes the specified attribute from this attribute list.
	 * 
	 * @param attrName
	 *            The name of the attribute to remove.
	 */
	public void removeAttribute(final String attrName) {
		if ((attrName == null) || (attrName.length() == 0))
			throw (new NAEException("Custom attribute name is not set."));
		// Removing a name that is not present does nothing.
		attributes.remove(attrName);
	}

	/**
	 * Compare the current CustomAttribute list with the supplied list and return the
	 * result.
	 * 
	 * @param ca
	 *            object to compare current object with
	 * @return returns true if both the CustomAttribute objects are same or false
	 */
	public boolean equals(CustomAttributes ca) {
		if (attributes.equals(ca.attributes))
			return true;
		else
			return false;
	}

	public boolean equals(Object o) {
		return (o instanceof CustomAttributes) && equals((CustomAttributes) o);
	}

	public int hashCode() {
		return attributes.hashCode();
	}

	/**
	 * Store a representation of this custom attribute list to an output stream.
	 * 
	 * @param os
	 *             OutputStream to write the data
	 * @throws IOException
	 *             in case of any I/O error
	 */
	protected void write(final OutputStream os) throws IOException {
		os.write(listStartTag);
		// Attributes are written in Hashtable enumeration order, not insertion order.
		for (Enumeration keys = attributes.keys(); keys.hasMoreElements();) {
			String name = (String) keys.nextElement();
			String value = (String) attributes.get(name);
			os.write(attributeStartTag);
			os.write(nameStartTag);
			os.write(DalberexProvider.toByteArray(name));
			os.write(nameEndTag);
			os.write(valueStartTag);
			// Values are Base64 encoded, so any characters survive. Names are written as given.
			String encodedValue = Base64.encodeBytes(DalberexProvider.toByteArray(value));
			os.write(DalberexProvider.toByteArray(encodedValue));
			os.write(valueEndTag);
			os.write(attributeEndTag);
		}
		os.write(listEndTag);
	}
}
