package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.ApplicationData;
import com.dalberex.internal.kmip.api.ApplicationNamespace;
import com.dalberex.internal.kmip.api.ApplicationSpecificInformation;
import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeIndex;
import com.dalberex.internal.kmip.api.AttributeName;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.CertificateIssuerAlternativeName;
import com.dalberex.internal.kmip.api.CertificateIssuerDistinguishedName;
import com.dalberex.internal.kmip.api.CertificateSubjectAlternativeName;
import com.dalberex.internal.kmip.api.CertificateSubjectDistinguishedName;
import com.dalberex.internal.kmip.api.CryptographicAlgorithms;
import com.dalberex.internal.kmip.api.DigestValue;
import com.dalberex.internal.kmip.api.EncodingOption;
import com.dalberex.internal.kmip.api.EncryptionKeyInformation;
import com.dalberex.internal.kmip.api.HashingAlgorithm;
import com.dalberex.internal.kmip.api.Issuer;
import com.dalberex.internal.kmip.api.KeyWrappingSpecification;
import com.dalberex.internal.kmip.api.LinkType;
import com.dalberex.internal.kmip.api.LinkedObjectIdentifier;
import com.dalberex.internal.kmip.api.MACSignatureKeyInformation;
import com.dalberex.internal.kmip.api.NameType;
import com.dalberex.internal.kmip.api.NameValue;
import com.dalberex.internal.kmip.api.ObjectGroup;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.SerialNumber;
import com.dalberex.internal.kmip.api.WrappingMethod;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class encapsulates attributes for a Key Management Interoperability Protocol (KMIP) object.
 * It provides utility functions for creating attributes as well as finding an attribute.
 * The available attributes are described in KMIPAttribute class.
 * 
 * @see	    KMIPAttributeNames.KMIPAttribute
 */
public class KMIPAttributes {
	
	/**
	 * Array list of KMIP attributes.
	 */
	public ArrayList<Attribute> attributes = new ArrayList<Attribute>();
	
	/**
	 * Shared by every instance. It is filled once in the static block below and returned as-is by
	 * getAllAttributeNames.
	 */
	private static HashSet<String> attributeNames = new HashSet<String>();
	/**
	 * The initializer runs before the static block, so buildAttributesByName finds this empty map
	 * and fills this same instance.
	 */
	private static HashMap<String,KMIPAttributeNames.KMIPAttribute> attributesByName = new HashMap<String,KMIPAttributeNames.KMIPAttribute> ();
	
	private static HashSet<KMIPAttributeNames.KMIPAttribute> settableDateAttributes = new HashSet<KMIPAttributeNames.KMIPAttribute>( Arrays.asList ( new KMIPAttributeNames.KMIPAttribute[] { 
		    KMIPAttributeNames.KMIPAttribute.ActivationDate,
		    KMIPAttributeNames.KMIPAttribute.ProcessStartDate,
		    KMIPAttributeNames.KMIPAttribute.ProtectStopDate,
		    KMIPAttributeNames.KMIPAttribute.DeactivationDate } ) );

	static {
		// Order matters: attributesByName must be filled before attributeNames copies its key set.
		attributesByName = buildAttributesByName();
		attributeNames = new HashSet<String>(attributesByName.keySet());
	}

	/**
	 * Constructor for building an empty set of KMIP attributes
	 */
	public KMIPAttributes() {
		
	}
	/**
	 * Constructor for making a copy of list of Attributes used in the Key object
	 * @param attrs
	 */
	public KMIPAttributes(ArrayList<Attribute> attrs) {
		// Copies the element references into this object's own list. Later add or clear calls here
		// leave the caller's list unchanged, but the Attribute objects are shared, so clearValues
		// also changes them.
		for (Attribute attribute: attrs) {
			attributes.add(attribute);
		}
	}
	
	/**
	 * Add an attribute to the list of attributes
	 * @param attribute
	 */
	public void add(Attribute attribute) {
		attributes.add(attribute);
	}

	/**
	 * Add a kmip name attributes to a kmip attribute list
	 * @param attr
	 * @param na
	 * @return
	 */
	public Attribute add(KMIPAttributeNames.KMIPAttribute attr, KMIPNameAttribute na) {
		// NAEException carries no throws clause here, so it is unchecked. The pairing of attribute
		// and value type is enforced only at run time.
		if (attr != KMIPAttributeNames.KMIPAttribute.Name) {
			throw new NAEException("KMIP Attribute value mismatch. Must be KMIPNameAttribute.");
		}
		AttributeValue av = new AttributeValue();
		av.setNameAttributeValue(na);
		Attribute attribute = new Attribute(new AttributeName(attr),av);
		attributes.add(attribute);
		return attribute;
	}

	/**
	 * Add a name attribute with name type defaulted to "UninterpretedTextString"
	 * @param attr
	 * @param name
	 * @return
	 */
	public Attribute addName(KMIPAttributeNames.KMIPAttribute attr, String name) {
		// Only the Name attribute may be given a plain string here.
		if (attr != KMIPAttributeNames.KMIPAttribute.Name) {
			throw new NAEException("KMIP Attribute value mismatch. Must be KMIPNameAttribute.");
		}
		// Trimming means a whitespace-only name such as "   " is rejected as well as an empty one.
		if (name == null || name.trim().length() == 0) {
			throw new NAEException("Attribute Name value can't be null or blank");
		}
		NameValue nameValue = new NameValue(name);
		// The name type is always UninterpretedTextString. Use add(attr, KMIPNameAttribute) to
		// choose another.
		NameType nameType = new NameType(KMIPNameAttribute.NameTypes.UninterpretedTextString);
		AttributeValue attributeValue = new AttributeValue();
		attributeValue.addAttribute(nameValue);
		attributeValue.addAttribute(nameType);
		// No index is attached, so the indexed getNameAttribute lookups will not find this
		// attribute.
		Attribute attribute = new Attribute(attr, attributeValue);
		attributes.add(attribute);
		return attribute;
	}
	
	/**
	 * Add settable calendar value
	 * 
	 * Only some date values will be accepted.
	 * 
	 * @param attr
	 * @param calendar
	 * @return
	 */
	public Attribute addDate(KMIPAttributeNames.KMIPAttribute attr, Calendar calendar) {
		// Only ActivationDate, ProcessStartDate, ProtectStopDate and DeactivationDate are
		// accepted. Any other attribute throws before the list is touched.
		if (!settableDateAttributes.contains(attr)) {
			throw new NAEException("Attribute " + attr.getName() + " is not a valid settable date");
		}
		AttributeValue av = new AttributeValue();
		av.setCalendarVal(calendar);
		Attribute attribute = new Attribute(new AttributeName(attr),av);
		attributes.add(attribute);
		return attribute;
	}

	/**
	 * Add a Certificate Issuer value into an attribute
	 * @param attr
	 * @param ci
	 * @return
	 */
	public Attribute add(KMIPAttributeNames.KMIPAttribute attr, KMIPCertificateIssuer ci) {
		// The issuer object is stored whole as one member of the value.
		if (attr != KMIPAttributeNames.KMIPAttribute.CertificateIssuer) {
			throw new NAEException("KMIP Attribute value mismatch. Must be KMIPCertificateIssuer.");
		}
		AttributeValue av = new AttributeValue();
		av.addAttribute(ci);
		Attribute attribute = new Attribute(new AttributeName(attr),av);
		attributes.add(attribute);
		return attribute;
	}
	/**
	 * Add an instance of KMIPNameAttribute with the specified attribute index
	 * @param na - instance of KMIPNameAttribute
	 * @param index - attribute index (int)
	 */
	public Attribute add(KMIPNameAttribute na, int index) {
		AttributeIndex ai = new AttributeIndex(index);
		// The index is set on the caller's own object, which is then stored by reference, so later
		// changes to it also show here.
		na.setAttributeIndex(ai);
		attributes.add(na);
		return na;
	}
	/**
	 * Add an instance of KMIPNameAttribute
	 * @param na
	 */
	protected Attribute add(KMIPNameAttribute na) {
		attributes.add(na);
		return na;
	}	
	/**
	 * Add an instance of KMIPObjectGroup with the specified attribute index
	 * @param og - instance of KMIPObjectGroup
	 * @param index - attribute index (int)
	 */
	public Attribute add(KMIPObjectGroup og, int index) {
		AttributeIndex ai = new AttributeIndex(index);
		// Same as the Name form: the caller's object is given the index and stored by reference.
		og.setAttributeIndex(ai);
		attributes.add(og);
		return og;
	}
	/**
	 * Add an instance of KMIPObjectGroup
	 * @param og
	 */
	public Attribute add(KMIPObjectGroup og) {
		attributes.add(og);
		return og;
	}	
	/**
	 * Add an attribute without any value
	 * @param attr
	 */
	public void add(KMIPAttributeNames.KMIPAttribute attr) {
		// The value stays null, so getters and set that read the value throw NullPointerException
		// on this attribute.
		Attribute attribute = new Attribute(new AttributeName(attr),null);
		attributes.add(attribute);
	}
	/**
	 * Add an attribute with an enum value
	 * @param attr
	 * @param value
	 */
	public void add(KMIPAttributeNames.KMIPAttribute attr, Enum<?> value) {
		// A null index means no AttributeIndex is attached.
		this.add(attr,null,value);
	}
	/**
	 * Add an attribute with an int value
	 * @param attr
	 * @param value
	 */
	public void add(KMIPAttributeNames.KMIPAttribute attr, int value) {
		this.add(attr,null,value);
	}
	/**
	 * Add a custom attribute with no value
	 * @param customName
	 */
	public void add(String customName) {
		// The default index 0 matches the one-argument custom getters, which all look up index 0.
		this.add(customName,0);
	}
	/**
	 * Add a custom attribute with no value, with the specified index
	 * @param customName
	 * @param index
	 */
	public void add(String customName, int index) {
		Attribute attribute = new Attribute(new AttributeName(customName),null);
		attribute.setAttributeIndex(new AttributeIndex(index));
		attributes.add(attribute);
	}
	/**
	 * Add a custom attribute with an int value, with the specified index
	 * @param customName
	 * @param index
	 * @param value
	 */
	public void add(String customName, int index, int  value) {
		Attribute attribute = new Attribute(new AttributeName(customName),null);
		attribute.setAttributeIndex(new AttributeIndex(index));
		AttributeValue av = new AttributeValue();
		av.setIntegerVal(value);
		attribute.setAttributeValue(av);
		attributes.add(attribute);
	}
	/**
	 * Add a custom attribute with an long value, with the specified index
	 * @param customName
	 * @param index
	 * @param value
	 */
	public void add(String customName, int index, long  value) {
		Attribute attribute = new Attribute(new AttributeName(customName),null);
		attribute.setAttributeIndex(new AttributeIndex(index));
		AttributeValue av = new AttributeValue();
		av.setLongVal(value);
		attribute.setAttributeValue(av);
		attributes.add(attribute);
	}
	
	/**
	 * Add a custom attribute with an BigInteger value, with the specified index
	 * @param customName
	 * @param index
	 * @param value
	 */
	public void add(String customName, int index, BigInteger  value) {
		Attribute attribute = new Attribute(new AttributeName(customName),null);
		attribute.setAttributeIndex(new AttributeIndex(index));
		AttributeValue av = new AttributeValue();
		av.setBigIntegerVal(value);
		attribute.setAttributeValue(av);
		attributes.add(attribute);
	}
	
	
	/**
	 * Add a custom attribute with an boolean value, with the specified index
	 * @param customName
	 * @param index
	 * @param value
	 */
	public void add(String customName, int index, boolean  value) {
		Attribute attribute = new Attribute(new AttributeName(customName),null);
		attribute.setAttributeIndex(new AttributeIndex(index));
		AttributeValue av = new AttributeValue();
		av.setBooleanVal(value);
		attribute.setAttributeValue(av);
		attributes.add(attribute);
	}
	
	/**
	 * Add a custom attribute with an TextString value, with the specified index
	 * @param customName
	 * @param index
	 * @param value
	 */
	public void add(String customName, int index, String  value) {
		Attribute attribute = new Attribute(new AttributeName(customName),null);
		attribute.setAttributeIndex(new AttributeIndex(index));
		AttributeValue av = new AttributeValue();
		av.setTextStringVal(value);
		attribute.setAttributeValue(av);
		attributes.add(attribute);
	}
	
	
	/**
	 * Add a custom attribute with an byte array, with the specified index
	 * @param customName
	 * @param index
	 * @param value
	 */
	public void add(String customName, int index, byte [] value) {
		Attribute attribute = new Attribute(new AttributeName(customName),null);
		attribute.setAttributeIndex(new AttributeIndex(index));
		AttributeValue av = new AttributeValue();
		av.setByteStringVal(value);
		attribute.setAttributeValue(av);
		attributes.add(attribute);
	}
	
	
	/**
	 * Add a custom attribute with an calendar, with the specified index
	 * @param customName
	 * @param index
	 * @param value
	 */
	public void add(String customName, int index, Calendar value) {
		Attribute attribute = new Attribute(new AttributeName(customName),null);
		attribute.setAttributeIndex(new AttributeIndex(index));
		AttributeValue av = new AttributeValue();
		av.setDateTimeVal(value);
		attribute.setAttributeValue(av);
		attributes.add(attribute);
	}
	

	/**
	 * Set a value into an existing custom attribute.  The underlying attribute
	 * type must already be set.
	 * 
	 * @param customName
	 * @param index
	 * @param obj
	 */
	public void set(String customName, int index, Object obj) {
		Attribute attribute = findCustomAttribute(customName,index);
		if (attribute != null) {
			// Precondition: the attribute must already hold a value, because its TTLV type is read
			// from it. A custom attribute added by add(String) has a null value and fails here.
			// The existing type decides how obj is cast, so an obj of another class throws
			// ClassCastException.
			int type = attribute.getAttributeValue().getType();
			// A fresh AttributeValue replaces the old one instead of changing it, so other holders
			// of the old value are not affected.
			AttributeValue av = new AttributeValue();
			setValueByType(type,obj,av);
			attribute.setAttributeValue(av);
		} else {
			throw new NAEException("Attribute " + customName + "not found");
		}
		
	}

	
	/**
	 * Add an enum KMIP attribute.
	 * 
	 * If the index value is not needed for TTLV 1.0, set it to null
	 * @param attr
	 * @param index
	 * @param value
	 */
	public void add(KMIPAttributeNames.KMIPAttribute attr, Integer index, Enum<?> value) {
		AttributeValue av = new AttributeValue();
		// Enumerations are stored as ordinal + 1, so the first constant (ordinal 0) encodes as 1.
		// The enum-returning getters subtract 1 to map back, so the declaration order of each enum
		// must match its encoded numbering.
		av.setEnumerationVal(value.ordinal() + 1);
		attributes.add(createAttribute(attr, index, av));
	}

	/**
	 * Add an int KMIP attribute.
	 * 
	 * If the index value is not needed for TTLV 1.0, set it to null
	 * @param attr
	 * @param index
	 * @param number
	 */
	public void add(KMIPAttributeNames.KMIPAttribute attr, Integer index, int number) {
		AttributeValue av = new AttributeValue();
		// LeaseTime is encoded as a TTLV Interval. Every other int attribute is encoded as an
		// Integer.
		if (attr == KMIPAttributeNames.KMIPAttribute.LeaseTime) {
			av.setIntervalVal(number);
		} else {
			av.setIntegerVal(number);
		}
		attributes.add(createAttribute(attr, index, av));
	}

	/**
	 * Add an long KMIP attribute.
	 * 
	 * If the index value is not needed for TTLV 1.0, set it to null
	 * @param attr
	 * @param index
	 * @param number
	 */
	public void add(KMIPAttributeNames.KMIPAttribute attr, Integer index, long number) {
		AttributeValue av = new AttributeValue();
		av.setLongVal(number);
		attributes.add(createAttribute(attr, index, av));
	}

	/**
	 * Add an String KMIP attribute.
	 * 
	 * If the index value is not needed for TTLV 1.0, set it to null
	 * @param attr
	 * @param index
	 * @param text
	 */
	public void add(KMIPAttributeNames.KMIPAttribute attr, Integer index, String text) {
		AttributeValue av = new AttributeValue();
		av.setTextStringVal(text);
		attributes.add(createAttribute(attr, index, av));
	}

	/**
	 * Add an Calendar KMIP attribute.
	 * 
	 * If the index value is not needed for TTLV 1.0, set it to null
	 * @param attr
	 * @param index
	 * @param c
	 */
	public void add(KMIPAttributeNames.KMIPAttribute attr, Integer index, Calendar c) {
		AttributeValue av = new AttributeValue();
		av.setDateTimeVal(c);
		attributes.add(createAttribute(attr, index, av));
	}

	/**
	 * Add an byte[] KMIP attribute.
	 * 
	 * If the index value is not needed for TTLV 1.0, set it to null
	 * @param attr
	 * @param index
	 * @param bytes
	 */
	public void add(KMIPAttributeNames.KMIPAttribute attr, Integer index, byte[] bytes) {
		AttributeValue av = new AttributeValue();
		av.setByteStringVal(bytes);
		attributes.add(createAttribute(attr, index, av));
	}

	/**
	 * Add an boolean KMIP attribute.
	 * 
	 * If the index value is not needed for TTLV 1.0, set it to null
	 * @param attr
	 * @param index
	 * @param value
	 */
	public void add(KMIPAttributeNames.KMIPAttribute attr, Integer index, boolean value) {
		AttributeValue av = new AttributeValue();
		av.setBooleanVal(value);
		attributes.add(createAttribute(attr, index, av));
	}
	
	/**
	 * Add an BigInteger KMIP attribute.
	 * 
	 * If the index value is not needed for TTLV 1.0, set it to null
	 * @param attr
	 * @param index
	 * @param bigInteger
	 */
	public void add(KMIPAttributeNames.KMIPAttribute attr, Integer index, BigInteger bigInteger) {
		AttributeValue av = new AttributeValue();
		av.setBigIntegerVal(bigInteger);
		attributes.add(createAttribute(attr, index, av));
	}

	/**
	 * Build an attribute with the given value; the attribute index is only
	 * set when one is given.
	 * @param attr
	 * @param index
	 * @param av
	 * @return
	 */
	private Attribute createAttribute(KMIPAttributeNames.KMIPAttribute attr, Integer index,AttributeValue av) {
		// With a null index no AttributeIndex is attached, and findAttributeByIndex skips such
		// attributes. The indexed getters (getNameAttribute, getDigest, getLink and the like)
		// therefore never return them.
		if (index != null)
			return new Attribute(new AttributeName(attr),new AttributeIndex(index),av);
		else
			return new Attribute(new AttributeName(attr),av);
	}
	
	/**
	 * Add an attribute with a specific index
	 * @param obj
	 * @param index
	 */
	public <T extends Attribute> void add(T obj, int index) {
		((Attribute)obj).setAttributeIndex(new AttributeIndex(index));
		attributes.add(obj);
	}
	
	/**
	 * Set the attribute value based on a TTLV type.
	 *  
	 * @param type
	 * @param value
	 * @param av
	 */
	@SuppressWarnings("unused")
	private void setValueByType(int type, Object value, AttributeValue av ) {
		
		// Codes follow the TTLV item types noted on each case. Any other code leaves av empty and
		// raises no error.
		switch (type) {
		case 2:   // Integer
			av.setIntegerVal((Integer) value);
			break;
		case 3:   // Long
			av.setLongVal((Long) value);
			break;
		case 4:   // BigInteger
			av.setBigIntegerVal((BigInteger) value);
			break;
		case 5:   // Enumeration
			if (value instanceof Enum) {
				Enum<?> enumValue = (Enum<?>) value;
				// Enum input uses the same ordinal + 1 encoding as add. Any other input must be a
				// Long that already holds the encoded number.
				av.setEnumerationVal(Long.valueOf( (enumValue.ordinal() + 1)).longValue());
			} else {
				av.setEnumerationVal(((Long)value).longValue());
			}
			break;
		case 6:   // Boolean
			av.setBooleanVal((Boolean) value);
			break;
		case 7:  // String
			av.setTextStringVal((String)value);
			break;
		case 8:  // ByteString
			av.setByteStringVal((byte[])value);
			break;
		case 9:  // Date
			if (value instanceof Calendar) {
				av.setCalendarVal( (Calendar) value );
			} else {
				// A Long is read as epoch milliseconds and placed in a Calendar for the default
				// time zone and locale.
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis((Long) value);
				av.setCalendarVal(calendar);
			}
			break;
		case 10:  // Interval
			// The interval must arrive as a Long. An Integer throws ClassCastException.
			av.setIntervalVal((Long)value);
			break;
		}
		
	}
	/**
	 * Clear the attributes
	 */
	public void clear() {
		attributes.clear();
	}
	/**
	 * Clear the values of attributes
	 */
	public void clearValues() {
		for (Attribute attribute : attributes) {
			// Names and indexes are kept and only values are dropped. Attributes shared with a
			// list given to the constructor change as well.
			attribute.setAttributeValue(null);
		}
	}

	/**
	 * Return a reference to the internal list of attributes
	 * @return
	 */
	protected ArrayList<Attribute> getAttributeList() {
		// Returns the live list, so changes made through it show up in this object.
		return attributes;
	}
	
	/**
	 * Return a list of all of the attribute names that this library supports.
	 * 
	 * @return
	 */
	public Set<String> getAllAttributeNames() {
		// Returns the shared static set itself, not a copy. A change made by a caller is seen by
		// every instance.
		return attributeNames;
	}

	/**
	 * Return a list (ArrayList) with the attributes.  For standard attributes, this list
	 * will contain the KMIPAttributeNames.KMIPAttribute objects and for custom attributes
	 * the list will contain String values.
	 * @return
	 */
	public ArrayList getAttributes() {
		ArrayList result = new ArrayList();
        for (Attribute attribute : attributes) {
			// Custom attributes are reported by their custom name, so the raw result mixes enum
			// constants and Strings.
			if ( attribute.getAttributeName().getAttributeName().equals(KMIPAttributeNames.KMIPAttribute.CustomAttribute)) {
				result.add(attribute.getAttributeName().getCustomName());
			} else {
				result.add(attribute.getAttributeName().getAttributeName());
			}
		}
		return result;
	}

	/**
	 * Return a list of String representation of attributes within this set of attributes
	 * @return
	 */
	public ArrayList<String> getAttributeNames() {
		ArrayList<String> result = new ArrayList<String>();
        for (Attribute attribute : attributes) {
        	result.add(attribute.getAttributeName().toString());
		}
		return result;
	}
	/**
	 * Find the attribute by its given name and return its integer value
	 * @param attr
	 * @return
	 * @throws NAEException
	 */
    public int getInteger(KMIPAttributeNames.KMIPAttribute attr) throws NAEException {
        int integer = 0;
        Attribute attribute = findAttribute(attr);
        // Precondition: the attribute must be present. findAttribute returns null otherwise, and
        // this call then throws NullPointerException.
        integer = attribute.getAttributeValue().getIntegerVal();
        return integer;
    }

	/**
	 * Find the attribute by its given name and return its String value
	 * @param attr
	 * @return
	 * @throws NAEException
	 */
    public String getString(KMIPAttributeNames.KMIPAttribute attr) throws NAEException {
        String text = null;
        Attribute attribute = findAttribute(attr);
        // Same precondition as getInteger: a missing attribute throws NullPointerException.
        text = attribute.getAttributeValue().getTextStringVal();
        return text;
    }

	/**
	 * Find the attribute based on the attribute type
	 * @param attr
	 * @return attribute or null if the attribute can't be found
	 * @throws NAEException
	 */
	private Attribute findAttribute(KMIPAttributeNames.KMIPAttribute attr) throws NAEException {
        for (Attribute attribute : attributes) {
			// Enum constants are singletons, so identity comparison is enough. The first match in
			// list order is returned.
			if ( attribute.getAttributeName().getAttributeName() == attr) {
				return attribute;
			}
		}
		return null;
	}
	
	/**
	 * Find an attribute by name and a specific index.  This will be used mostly
	 * for attributes that have multiple instances (e.g. application specific
	 * data).
	 * 
	 * @param attr
	 * @param index
	 * @return
	 * @throws NAEException
	 */
	private Attribute findAttributeByIndex(KMIPAttributeNames.KMIPAttribute attr, int index) throws NAEException {
        Attribute finalAttr = null;
		for (Attribute attribute : attributes) {
			// Scanning does not stop at a match, so with duplicate name and index the attribute
			// added last wins, while findAttribute returns the first. Attributes with no index are
			// always skipped.
			if ( attribute.getAttributeName().getAttributeName() == attr && attribute.getAttributeIndex() != null &&
					attribute.getAttributeIndex().getAttributeIndex() == index) {
				finalAttr = attribute;
			}
		}
		return finalAttr;
	}
	
	
	/**
	 * Find an attribute by name and a specific index.  This will be used mostly
	 * for attributes that have multiple instances (e.g. application specific
	 * data).
	 * 
	 * @param name
	 * @param index
	 * @return
	 * @throws NAEException
	 */
	private Attribute findCustomAttribute(String name, int index) throws NAEException {
		for (Attribute attribute : attributes) {
			// The custom name must match exactly and so must the index. The add(String ...)
			// methods always set an index, and the first match is returned.
			if ( attribute.getAttributeName().getCustomName() != null &&
				 attribute.getAttributeName().getCustomName().equals(name)
				&& attribute.getAttributeIndex().getAttributeIndex() == index) {
				return attribute;
			}
		}
		return null;
	}

	
	/**
	 * Find a member of structures like Digest, Name, Link, etc. which live
	 * inside an attribute value.
	 *  
	 * @param attribute
	 * @param tag
	 * @return
	 * @throws NAEException
	 */
	private TTLVEncoder findStructureMember(Attribute attribute, TTLVTag.TagValues tag) throws NAEException {
		
		AttributeValue av = attribute.getAttributeValue();
         for (TTLVEncoder structureMember : av.getAttributes()) {
			// Members are matched by exact runtime class, not by subclass. If no member matches,
			// the result is null.
			if ( structureMember.getClass() == tag.getClazz()) {
				 return structureMember;
			}
		}
		return null;
     }
	
	/**
	 * Build the list symbolic KMIP Attribute names
	 * @return
	 */
	static synchronized HashMap<String,KMIPAttributeNames.KMIPAttribute> buildAttributesByName() {
		// Fills only when empty, so repeat calls return the existing map without adding entries
		// again. Entries are keyed by getName(), so two constants with one name leave only the
		// later one.
		if (attributesByName.size() == 0) {
			for (KMIPAttributeNames.KMIPAttribute kmipAttribute: KMIPAttributeNames.KMIPAttribute.values()) {
				attributesByName.put(kmipAttribute.getName(),kmipAttribute );
			}
		}
		return attributesByName;
	}

	/**
	 * The KMIP CryptographicAlgorithm attribute.  Returns the native
	 * algorithm value rather than the algorithm as a string.
	 * @return
	 */
	public CryptographicAlgorithms.Algorithm getCryptographicAlgorithm() {
		
		Attribute ca = findAttribute(KMIPAttributeNames.KMIPAttribute.CryptographicAlgorithm);
		if ( ca == null )  {
			return null;
		}
		// Maps the one-based encoded value to a zero-based position in Algorithm.values(),
		// reversing the ordinal + 1 used when enums are added.
		int index = (int) ca.getAttributeValue().getEnumerationVal()-1;
		if ( ca != null && index >= 0 && index < CryptographicAlgorithms.Algorithm.values().length ) {
			return CryptographicAlgorithms.Algorithm.values()[index];
		} else {
			return null;
		}
	}
	/**
	 * The KMIP DigitalSignatureAlgorithm attribute.  Returns the native
	 * algorithm value rather than the algorithm as a string.
	 * @return
	 */
	public CryptographicAlgorithms.Algorithm getDigitalSignatureAlgorithm() {
		
		Attribute ca = findAttribute(KMIPAttributeNames.KMIPAttribute.DigitalSignatureAlgorithm);
		if ( ca == null )  {
			return null;
		}
		// Same one-based to zero-based mapping as getCryptographicAlgorithm.
		int index = (int) ca.getAttributeValue().getEnumerationVal()-1;
		if ( ca != null && index >= 0 && index < CryptographicAlgorithms.Algorithm.values().length ) {
			return CryptographicAlgorithms.Algorithm.values()[index];
		} else {
			return null;
		}
	}

	/**
	 * The KMIP CryptographicLength attribute.
	 * @return
	 */
	public int getCryptographicLength() {
		Attribute cl = findAttribute(KMIPAttributeNames.KMIPAttribute.CryptographicLength);
		if ( cl == null )  {
			return 0;
		}
		
		return cl.getAttributeValue().getIntegerVal();
		
	}
	/**
	 * The KMIP ObjectType attribute
	 * @return
	 */
	public ObjectType.ObjectTypes getObjectType() {
		Attribute ot = findAttribute(KMIPAttributeNames.KMIPAttribute.ObjectType);
		if ( ot == null )  {
			return null;
		}
		// This reverses the ordinal + 1 encoding, so an encoded 1 gives values()[0]. An encoded 0,
		// or one above values().length, throws ArrayIndexOutOfBoundsException.
		return ObjectType.ObjectTypes.values()[(int) ot.getAttributeValue().getEnumerationVal() - 1 ];
	}
	/**
	 * The first KMIP Name attribute (as a KMIPNameAttribute)
	 * @return
	 */
	public KMIPNameAttribute getNameAttribute() {
		// Only an indexed Name is found here. A Name added through addName, or with a null index,
		// carries no index and is skipped.
		return getNameAttribute(0);
	}
	
	/**
	 * A KMIP Name attribute from a set of attributes with a specific index
	 * @param index
	 * @return
	 */
	public KMIPNameAttribute getNameAttribute(int index) {

        Attribute name = findAttributeByIndex(KMIPAttributeNames.KMIPAttribute.Name,index);
		if ( name == null )  {
			return null;
		}
		NameValue nameValue = (NameValue) findStructureMember(name,TTLVTag.TagValues.NameValue);
		NameType  nameType = (NameType) findStructureMember(name,TTLVTag.TagValues.NameType);
		// Both NameValue and NameType must be present, because the results are dereferenced
		// without a null check.
		return new KMIPNameAttribute(nameType.getNameType(),nameValue.getNameValue());
	}
	/**
	 * KMIP Unique identifier
	 * @return
	 */
	public String getUniqueIdentifier() {
		Attribute uid = findAttribute(KMIPAttributeNames.KMIPAttribute.UniqueIdentifier);
		if ( uid == null )  {
			return null;
		}
		return uid.getAttributeValue().getTextStringVal();
	}
	
	/**
	 * Return the first (or only) instance of a KMIP Digest value
	 * @return
	 */
	public KMIPDigestAttribute getDigest() {
		return getDigest(0);
	}
	
	/**
	 * Return an instance of a KMIP Digest value for the specified attribute
	 * index (this is for supporting TTLV 1.0 encoding)
	 * @param index
	 * @return
	 */
	public KMIPDigestAttribute getDigest(int index) {
		
        Attribute digest = findAttributeByIndex(KMIPAttributeNames.KMIPAttribute.Digest,index);
		if ( digest == null )  {
			return null;
		}
		DigestValue dv = (DigestValue) findStructureMember(digest,TTLVTag.TagValues.DigestValue);
		HashingAlgorithm ha = (HashingAlgorithm) findStructureMember(digest,TTLVTag.TagValues.HashingAlgorithm);
		// Both HashingAlgorithm and DigestValue must be present, because both are dereferenced.
		return new KMIPDigestAttribute(ha.getHashingAlgorithm(),dv.digestValue);
	}

	/**
	 * Return the first (or only) instance of a KMIP Link value
	 * @return
	 */
	public KMIPLinkAttribute getLink() {
		return getLink(0);
	}
	
	/**
	 * Return an instance of a KMIP Link value for the specified attribute
	 * index (this is for supporting TTLV 1.0 encoding)
	 * @param index
	 * @return
	 */
	public KMIPLinkAttribute getLink(int index) {
        Attribute link = findAttributeByIndex(KMIPAttributeNames.KMIPAttribute.Link,index);
		if ( link == null )  {
			return null;
		}
		LinkType lt = (LinkType) findStructureMember(link,TTLVTag.TagValues.LinkType);
		LinkedObjectIdentifier loi = (LinkedObjectIdentifier) findStructureMember(link,TTLVTag.TagValues.LinkedObjectIdentifier);
		// Both LinkType and LinkedObjectIdentifier must be present, because both are dereferenced.
		return new KMIPLinkAttribute(lt.getLinkType(),loi.getLinkedObjectIdentifier());
	}


	
	/**
	 * Return a gregorian calendar based on a given attribute value.
	 * @return
	 */
	public Calendar getDate(KMIPAttributeNames.KMIPAttribute ka) {
        Attribute idate = findAttribute(ka);
		if ( idate == null )  {
			return null;
		}
		// The cast requires the stored value to be a GregorianCalendar. Any other Calendar
		// subclass throws ClassCastException.
		return (GregorianCalendar) idate.getAttributeValue().getDateTimeVal();
	}

	/**
	 * KMIP Initial Date
	 * @return
	 */
	public Calendar getInitialDate() {
		Attribute idate = findAttribute(KMIPAttributeNames.KMIPAttribute.InitialDate);
		if ( idate == null )  {
			return null;
		}
		// Same GregorianCalendar requirement as getDate.
		return (GregorianCalendar) idate.getAttributeValue().getDateTimeVal();
	}

	/**
	 * KMIP Contact Information
	 * @return
	 */
	public String getContactInformation() {
		Attribute ci = findAttribute(KMIPAttributeNames.KMIPAttribute.ContactInformation);
		if ( ci == null )  {
			return null;
		}
		return ci.getAttributeValue().getTextStringVal();
	}

	/**
	 * Return the first (or only) instance of KMIP Application Specific Information
	 * @return
	 */
	public ApplicationSpecificInformation getApplicationSpecificInformation() {
		return getApplicationSpecificInformation(0);
	}
	
	/**
	 * Return an instance of a KMIP Application Specific Information
	 * index (this is for supporting TTLV 1.0 encoding)
	 * @param index
	 * @return
	 */
	public ApplicationSpecificInformation getApplicationSpecificInformation(int index) {
		Attribute asi = findAttributeByIndex(KMIPAttributeNames.KMIPAttribute.ApplicationSpecificInformation,index);
		if ( asi == null )  {
			return null;
		}
		ApplicationNamespace an = (ApplicationNamespace) findStructureMember(asi,TTLVTag.TagValues.ApplicationNamespace);
		ApplicationData ad = (ApplicationData) findStructureMember(asi,TTLVTag.TagValues.ApplicationData);
		// Missing namespace or data members are passed on as null, not rejected.
		return new ApplicationSpecificInformation(an,ad);
	}
	
	/**
	 * KMIP Key WrappingSpecification
	 * @return
	 */
	public KeyWrappingSpecification getKeyWrappingSpecification() {
		return getKeyWrappingSpecification(0);
	}
	
	/**
	 * Finds only an indexed KeyWrappingSpecification. Index 0 is the first one.
	 */
	public KeyWrappingSpecification getKeyWrappingSpecification(int index) {
		Attribute keyWrappingSpecification = findAttributeByIndex(KMIPAttributeNames.KMIPAttribute.KeyWrappingSpecification,index);
		if ( keyWrappingSpecification == null )  {
			return null;
		}
		WrappingMethod wrappingMethod = (WrappingMethod) findStructureMember(keyWrappingSpecification,TTLVTag.TagValues.WrappingMethod);
		EncryptionKeyInformation  encryptionKeyInformation = (EncryptionKeyInformation)findStructureMember(keyWrappingSpecification,TTLVTag.TagValues.EncryptionKeyInformation);
		MACSignatureKeyInformation macSignatureKeyInformation = (MACSignatureKeyInformation) findStructureMember(keyWrappingSpecification,TTLVTag.TagValues.MACSignatureKeyInformation);
		EncodingOption encodingOption = (EncodingOption) findStructureMember(keyWrappingSpecification,TTLVTag.TagValues.EncodingOption);
		// Each member may be null when it is absent from the structure.
		return new KeyWrappingSpecification(wrappingMethod, encryptionKeyInformation,macSignatureKeyInformation, encodingOption);
	}
	
	/**
	 * KMIP Object Group in an instance of KMIPObjectGroup
	 * @return
	 */
	public List<KMIPObjectGroup> getObjectGroupList() {
		ArrayList<KMIPObjectGroup> list = new ArrayList<KMIPObjectGroup>();
        for (Attribute attribute : attributes) {
			if ( attribute.getAttributeName().getAttributeName() == KMIPAttributeNames.KMIPAttribute.ObjectGroup) {
				AttributeValue av = attribute.getAttributeValue();
				// Collects every ObjectGroup whatever its index, in list order. Unindexed groups
				// are included here, unlike in getObjectGroup(int).
				list.add(new KMIPObjectGroup(av.getTextStringVal()));
			}
		}
		return list;
	}

	/**
	 * KMIP Object Group
	 * @return
	 */
	public ObjectGroup getObjectGroup() {
		return getObjectGroup(0);
	}
	
	/**
	 * Finds only an indexed ObjectGroup. When the same index appears twice, the last one added
	 * wins.
	 */
	public ObjectGroup getObjectGroup(int index) {
		Attribute group = findAttributeByIndex(KMIPAttributeNames.KMIPAttribute.ObjectGroup,index);
		if ( group == null )  {
			return null;
		}
		return new ObjectGroup(group.getAttributeValue().getTextStringVal());
	}
	
	/**
	 * Return a TTLVType for a given custom attribute.
	 * @param name
	 * @return
	 */
	public TTLVType.TTLVtypes getCustomAttributeType(String name) {
		return getCustomAttributeType(name,0);
	}
	/**
	 * Return a TTLVType for a given custom attribute and index.
	 * 
	 * @param name
	 * @param index
	 * @return
	 */
	public TTLVType.TTLVtypes getCustomAttributeType(String name, int index) {
		Attribute attribute = findCustomAttribute(name, index);
		// The stored type code is used directly as a position in TTLVtypes.values(), so code 7
		// maps to values()[7]. That enum's declaration order must line up with the codes used in
		// setValueByType.
		return TTLVType.TTLVtypes.values()[attribute.getAttributeValue().getType()];
	}

	/**
	 * Get the attribute value for an custom attribute.  Useful for non-primitive
	 * values like BigInteger.
	 * 
	 * @param <T>
	 * @param name   
	 * @param index
	 * @param value  Unused except for providing specificity of type.
	 * @return
	 */
	
	public <T> T getCustomAttributeValue(String name, int index, T value) {
		Attribute attribute = findCustomAttribute(name, index);
		// The third argument is used only to fix T. A missing attribute throws
		// NullPointerException.
		return  attribute.getAttributeValue().getValue(value);
		
	}
	/**
	 * Get an integer value with the specified name
	 * @param name
	 * @return int value
	 */
	public int getCustomAttributeInt(String name) {
		return getCustomAttributeInt(name,0);
	}
	
	/**
	 * Get an integer value with the specified name and index
	 * @param name
	 * @param index
	 * @return int value
	 */
	public int getCustomAttributeInt(String name, int index) {
		Attribute attribute = findCustomAttribute(name, index);
		// Each typed getter requires the stored TTLV code to match and throws NAEException rather
		// than converting. A value stored as Long (code 3) and read with getCustomAttributeInt
		// fails.
		if ( attribute.getAttributeValue().getType() == 2) {  // Integer
			return attribute.getAttributeValue().getIntegerVal();
		} else {
			throw new NAEException("Type error for attribute " + name + " index " + index);
		}
	}

	/**
	 * Get a long value with the specified name
	 * @param name
	 * @return long value
	 */
	public long getCustomAttributeLong(String name) {
		return getCustomAttributeLong(name,0);
	}

	/**
	 * Get a long value with the specified name and index
	 * @param name
	 * @param index
	 * @return long value
	 */
	public long getCustomAttributeLong(String name, int index) {
		Attribute attribute = findCustomAttribute(name, index);
		if ( attribute.getAttributeValue().getType() == 3) {  // Long
			return attribute.getAttributeValue().getLongVal();
		} else {
			throw new NAEException("Type error for attribute " + name + " index " + index);
		}
	}
	/**
	 * Get a BigInteger value with the specified name
	 * @param name
	 * @return BigInteger value
	 */
	public BigInteger getCustomAttributeBigInteger(String name) {
		return getCustomAttributeBigInteger(name,0);
	}
	

	/**
	 * Get a BigInteger value with the specified name and index
	 * @param name
	 * @param index
	 * @return BigInteger value
	 */
	public BigInteger getCustomAttributeBigInteger(String name, int index) {
		Attribute attribute = findCustomAttribute(name, index);
		if ( attribute.getAttributeValue().getType() == 4) {  // BigInteger
			return attribute.getAttributeValue().getBigIntegerVal();
		} else {
			throw new NAEException("Type error for attribute " + name + " index " + index);
		}
	}
	

	/**
	 * Get a String value with the specified name
	 * @param name
	 * @return String value
	 */
	public String getCustomAttributeString(String name) {
		// Reads index 0 through the TextString getter.
		return getCustomAttributeTextString(name,0);
	}

	/**
	 * Get a String value with the specified name and index
	 * @param name
	 * @param index
	 * @return String value
	 */
	public String getCustomAttributeTextString(String name, int index) {
		Attribute attribute = findCustomAttribute(name, index);
		if ( attribute.getAttributeValue().getType() == 7) {  // TextString
			return attribute.getAttributeValue().getTextStringVal();
		} else {
			throw new NAEException("Type error for attribute " + name + " index " + index);
		}
	}
	/**
	 * Get a boolean value for the specified name
	 * @param name
	 * @return boolean value
	 */
	public boolean getCustomAttributeBoolean(String name) {
		return getCustomAttributeBoolean(name,0);
	}
	

	/**
	 * Get a boolean value with the specified index
	 * @param name
	 * @param index
	 * @return boolean value
	 */
	public boolean getCustomAttributeBoolean(String name, int index) {
		Attribute attribute = findCustomAttribute(name, index);
		if ( attribute.getAttributeValue().getType() == 6) {  // Boolean
			return attribute.getAttributeValue().getBooleanVal();
		} else {
			throw new NAEException("Type error for attribute " + name + " index " + index);
		}
	}

	/**
	 * Get a Calendar value for a Calendar value
	 * @param name
	 * @return
	 */
	public Calendar getCustomAttributeCalendar(String name) {
		return getCustomAttributeCalendar(name,0);
	}
	
	/**
	 * Get a Calendar value for a Calendar value
	 * @param name
	 * @param index
	 * @return
	 */
	public Calendar getCustomAttributeCalendar(String name, int index) {
		Attribute attribute = findCustomAttribute(name, index);
		if ( attribute.getAttributeValue().getType() == 9) {  // DateTime
			return attribute.getAttributeValue().getDateTimeVal();
		} else {
			throw new NAEException("Type error for attribute " + name + " index " + index);
		}
	}

	/**
	 * Get a long interval value for a custom field
	 * @param name
	 * @return
	 */
	public long getCustomAttributeInterval(String name) {
		return getCustomAttributeInterval(name,0);
	}
	
	/**
	 * Get a long interval value for a custom field
	 * @param name
	 * @param index
	 * @return
	 */
	public long getCustomAttributeInterval(String name, int index) {
		Attribute attribute = findCustomAttribute(name, index);
		if ( attribute.getAttributeValue().getType() == 10) {  // Interval
			return attribute.getAttributeValue().getIntervalVal();
		} else {
			throw new NAEException("Type error for attribute " + name + " index " + index);
		}
	}
	

	/**
	 * Get a byte array for a custom field
	 * @param name
	 * @return
	 */
	public byte[] getCustomAttributeByteString(String name) {
		return getCustomAttributeByteString(name,0);
	}
	
	/**
	 * Get a byte array for a custom field
	 * @param name
	 * @param index
	 * @return
	 */
	public byte[] getCustomAttributeByteString(String name, int index) {
		Attribute attribute = findCustomAttribute(name, index);
		if ( attribute.getAttributeValue().getType() == 8) {  // ByteString
			return attribute.getAttributeValue().getByteStringVal();
		} else {
			throw new NAEException("Type error for attribute " + name + " index " + index);
		}
	}
	

	/**
	 * Get an enumeration value for a custom field
	 * @param name
	 * @param index
	 * @return
	 */
	public int getCustomAttributeEnumeration(String name, int index) {
	
		Attribute attribute = findCustomAttribute(name, index);
		if ( attribute.getAttributeValue().getType() == 5) {  // Enumeration
			// Returns the raw encoded number, which is ordinal + 1 when the value came from an
			// enum, not a zero-based index.
			return (int) attribute.getAttributeValue().getEnumerationVal();
		} else {
			throw new NAEException("Type error for attribute " + name + " index " + index);
		}
	}
	
	public KMIPCertificateIdentifier getCertificateIdentifier() {
		return this.getCertificateIdentifier(0);
	}
	
	/**
	 * Certificate Identifier attribute
	 * @param index
	 * @return
	 */
	public KMIPCertificateIdentifier getCertificateIdentifier(int index) {
        Attribute ci = findAttributeByIndex(KMIPAttributeNames.KMIPAttribute.CertificateIdentifier,index);
		if ( ci == null )  {
			return null;
		}
		Issuer issuer = (Issuer) findStructureMember(ci,TTLVTag.TagValues.Issuer);
		SerialNumber sn = (SerialNumber) findStructureMember(ci,TTLVTag.TagValues.SerialNumber);
		
		// Issuer and serial number are passed on as null when absent.
		return new KMIPCertificateIdentifier(issuer, sn);
	}
	/**
	 * Return the first (or only) instance of a KMIP Certificate Issuer
	 * @return
	 */
	public KMIPCertificateIssuer getCertificateIssuer() {
		return this.getCertificateIssuer(0);
	}
	
	/**
	 * Finds only an indexed CertificateIssuer. The add(attr, KMIPCertificateIssuer) form attaches
	 * no index.
	 */
	public KMIPCertificateIssuer getCertificateIssuer(int index) {
        Attribute ci = findAttributeByIndex(KMIPAttributeNames.KMIPAttribute.CertificateIssuer,index);
		if ( ci == null )  {
			return null;
		}
		CertificateIssuerDistinguishedName dn = (CertificateIssuerDistinguishedName) findStructureMember(ci,TTLVTag.TagValues.CertificateIssuerDistinguishedName);
		CertificateIssuerAlternativeName an = (CertificateIssuerAlternativeName) findStructureMember(ci,TTLVTag.TagValues.CertificateIssuerAlternativeName);
		
		// Either name may be null when it is absent.
		return new KMIPCertificateIssuer(dn, an);
	}
	/**
	 * Return the first (or only) instance of a KMIP Certificate Subject
	 * @return
	 */
	public KMIPCertificateSubject getCertificateSubject() {
		return this.getCertificateSubject(0);
	}
	
	/**
	 * Return the Certificate Subject
	 * @param index
	 * @return
	 */
	public KMIPCertificateSubject getCertificateSubject(int index) {
        Attribute ci = findAttributeByIndex(KMIPAttributeNames.KMIPAttribute.CertificateSubject,index);
		if ( ci == null )  {
			return null;
		}
		CertificateSubjectDistinguishedName dn = (CertificateSubjectDistinguishedName) findStructureMember(ci,TTLVTag.TagValues.CertificateSubjectDistinguishedName);
		CertificateSubjectAlternativeName an = (CertificateSubjectAlternativeName) findStructureMember(ci,TTLVTag.TagValues.CertificateSubjectAlternativeName);
		
		// Either name may be null when it is absent.
		return new KMIPCertificateSubject(dn, an);
	}
	
	
	/**
	 * Return the certificate type attribute
	 * @return
	 */
	public KMIPCertificateTypes getCertificateType() {
		Attribute ct = findAttribute(KMIPAttributeNames.KMIPAttribute.CertificateType);
		if ( ct == null )  {
			return null;
		}
		// Same one-based to zero-based mapping as getObjectType: an encoded 2 gives values()[1].
		return KMIPCertificateTypes.values()[(int) ct.getAttributeValue().getEnumerationVal() - 1 ];
	}
	/**
	 * Get the key state.  Returns null if no state is set.
	 * @return
	 */
	public KMIPStates getState() {
		Attribute state = findAttribute(KMIPAttributeNames.KMIPAttribute.State);
		if ( state == null )  {
			return null;
		}
		// Same one-based to zero-based mapping: an encoded 1 gives the first KMIPStates constant.
		return KMIPStates.values()[ (int) (state.getAttributeValue().getEnumerationVal() -   1)];
	}
}
