package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds custom attributes for keys. A custom attribute is a name-value pair
 * with an optional type.
 */
public class CustomAttributes implements Serializable {
	/** Logger for this class. */
    private static final DalberexLogger logger = new DalberexLogger(
    		"dalberex.security.nae.CustomAttributes");

    /**
     * Maps each attribute name to its single String value. Only the constructors and addAttribute
     * fill it, and only write() sends it. Values added through addAttributeForKeyName are kept
     * apart in keyNameValues.
     */
    private final Hashtable attributes = new Hashtable();
    private static final byte[] listOpenTag = DalberexProvider.toByteArray("<CustomAttributeList>\n");
    private static final byte[] listCloseTag = DalberexProvider.toByteArray("</CustomAttributeList>\n");
    private static final byte[] attributeOpenTag = DalberexProvider.toByteArray("<CustomAttribute>\n");
    private static final byte[] attributeCloseTag = DalberexProvider.toByteArray("</CustomAttribute>\n");
    private static final byte[] nameOpenTag = DalberexProvider.toByteArray("<Name>");
    private static final byte[] nameCloseTag = DalberexProvider.toByteArray("</Name>\n");
    private static final byte[] valueOpenTag = DalberexProvider.toByteArray("<Value>");
    private static final byte[] valueCloseTag = DalberexProvider.toByteArray("</Value>\n");
    private static final byte[] typeOpenTag = DalberexProvider.toByteArray("<Type>");
    private static final byte[] typeCloseTag = DalberexProvider.toByteArray("</Type>");

    // store each custom attribute name and their values
	private final HashMap<String, List<String>> keyNameValues = new HashMap<String, List<String>>();
	/**
	 * Keyed by the same names as attributes. A name with no entry here is written with no <Type>
	 * element and reported with a null type.
	 */
	private final HashMap<String, AttributeType> attributeTypes = new HashMap<String, AttributeType>();
	
    // types and descriptions for custom attributes
    public static enum AttributeType {
		/**
		 * The label, not the constant name, is what toString returns, what fromString matches and
		 * what goes into the <Type> element, e.g. "Long Integer" or "Date/Time".
		 */
		String("String"), Integer("Integer"), LongInteger("Long Integer"), BigInteger("Big Integer"), Enumeration("Enumeration"), Boolean("Boolean"), ByteString("Byte String"), DateTime("Date/Time"), Interval("Interval");
		private final String label;
		AttributeType(String typetxt) {
			label = typetxt;
		}
		public String toString() {
			return label;
		}
		/**
		 * Matching is against labels and ignores case, so "long integer" gives LongInteger while
		 * "LongInteger" throws. A null text matches nothing and also throws
		 * IllegalArgumentException.
		 */
		public static AttributeType fromString(String text) {
			AttributeType[] types = AttributeType.values();
		    for (int i = 0; i < types.length; i++) {
		         if (types[i].label.equalsIgnoreCase(text)) {
		             return types[i];
		         }
		     }
		  throw new IllegalArgumentException(
		    "No enum constant " + AttributeType.class.getCanonicalName() + "." + text);
		}
    }

    /**
     * Constructs a CustomAttributes object without specifying any custom attribute.
     *
     */
    public CustomAttributes() {
    	// do nothing
    }
    
    /**
     * Constructor for internal use
     */
	protected CustomAttributes(Hashtable attributes) {
    	// Copies entries as given, with none of the name or value checks the public constructors
    	// apply.
    	this.attributes.putAll(attributes);
    }

    protected CustomAttributes(Hashtable attributes, Hashtable attrstype) {
    	this.attributes.putAll(attributes);
    	this.attributeTypes.putAll(attrstype);
    }

    /**
     * Constructor for internal use. Pairs names and values by index, as KeyInfoResponseProcessor
     * collects them, with no checks and no types.
     */
    protected CustomAttributes(Vector names, Vector values) {
    	for (int i = 0; i < names.size(); i++) {
    		this.attributes.put(names.elementAt(i), values.elementAt(i));
    	}
    }
    
    /**
	 * Constructs a CustomAttributes object with specified custom attribute.
	 *
	 * @param attrName
	 *            custom attribute name.
	 * @param value
	 *            custom attribute value.
	 */
    public CustomAttributes(String attrName, String value) {
    	// Empty and null checks run first because validateAttributeName calls length() and trim()
    	// on the name.
    	if (attrName == null || attrName.length() == 0) {
    		throw new NAEException("Custom attribute name is not set.");
    	}
    	if (value == null || value.length() == 0) {
    		throw new NAEException("Custom attribute value is not set.");
    	}
    	validateAttributeName(attrName);
    	attributes.put(attrName, value);
    }
    
    /**
	 * Constructs a CustomAttributes object with specified custom attribute.
	 *
	 * @param attrName
	 *            custom attribute name.
	 * @param value
	 *            custom attribute value.
	 * @param type
     *            custom attribute type (optional).
	 */
    public CustomAttributes(String attrName, String value, AttributeType type) {
    	if (attrName == null || attrName.length() == 0) {
    		throw new NAEException("Custom attribute name is not set.");
    	}
    	if (value == null || value.length() == 0) {
    		throw new NAEException("Custom attribute value is not set.");
    	}
    	validateAttributeName(attrName);
    	attributes.put(attrName, value);
    	if(type != null)
    		attributeTypes.put(attrName,type);
    }
    
    /**
	 * Adds an attribute to CustomAttributes.
	 *
	 * @param attrName
	 *            custom attribute name.
	 * @param value
	 *            custom attribute value.
	 */
    public void addAttribute(String attrName, String value) {
    	addAttribute(attrName, value, null);
    }

    /**
	 * Adds an attribute to CustomAttributes.
	 *
	 * @param attrName
	 *            custom attribute name.
	 * @param value
	 *            custom attribute value.
	 * @param type
	 * 	         custom attribute type (optional).
	 */
    public void addAttribute(String attrName, String value, AttributeType type) {
    	if (attrName == null || attrName.length() == 0) {
    		throw new NAEException("Custom attribute name is not set.");
    	}
    	if (value == null || value.length() == 0) {
    		throw new NAEException("Custom attribute value is not set.");
    	}
    	// Only this path rejects a name already present. Its type is left as it was, so a rejected
    	// duplicate cannot replace it.
    	if (attributes.containsKey(attrName)) {
    		throw new NAEException("Duplicate custom attribute.");
    	}
    	validateAttributeName(attrName);
    	attributes.put(attrName, value);
    	if(type != null)
    		attributeTypes.put(attrName,type);
    }
    
    /**
	 * Gets a custom attribute's value.
	 *
	 * @param attrName
	 *            custom attribute name.
	 */
    public String getAttribute(String attrName) {
    	if (attrName == null || attrName.length() == 0) {
    		throw new NAEException("Custom attribute name is not set.");
    	}
    	// Returns null when no attribute has this name.
    	return (String) (String)attributes.get(attrName);
    }
    
    /**
	 * Gets all custom attributes.
	 *
	 * @return hash table consisting of all custom attribute entries.
	 */
    public Hashtable getAttributes() {
    	// Returns the live table, not a copy. Entries put here skip name validation and get no
    	// type.
    	return attributes;
    }

    /**
     * Class to hold a Custom Attribute for Key
     */
    public class KeyCustomAttribute {

        private String name;
        private String type;
        private String value;

        protected KeyCustomAttribute(String attrname, String attrtype, String attrvalue) {
            this.name = attrname;
            this.type = attrtype;
            this.value = attrvalue;
        }

        public String getName()  { return name;  }
        public String getType()  { return type;  }
        public String getValue() { return value; }
    }

    /**
     * Get List of Custom Attributes (Names, Types & Values)
     * @return List of Custom Attributes (Names, Types & Values)
     */
    public List<KeyCustomAttribute> getCustomAttributesForKey() {
        // Order follows Hashtable enumeration, not the order attributes were added.
        List<KeyCustomAttribute> customattributes = new ArrayList<KeyCustomAttribute>();
        Enumeration keys = attributes.keys();
        while (keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            String value = (String)attributes.get(name);
            String type = attributeTypes.get(name)!=null?attributeTypes.get(name).toString():null;
            customattributes.add(new KeyCustomAttribute(name,type,value));
        }
        return customattributes;
    }

    /**
     * Get a Custom Attribute for Key by supplying a Name
     *
     * @param attrName  Name of the Custom Attribute to get
     * @return          Custom Attribute (Name, Type & Value)
     */
    public KeyCustomAttribute getCustomAttributeForKey(String attrName) {
        if (attrName == null || attrName.length() == 0) {
            throw new NAEException("Custom attribute name is not set.");
        }
        String name = attrName;
        String value = (String) attributes.get(attrName);
        // An unknown name gives null rather than an attribute with a null value.
        if (value == null) return null;
        String type = attributeTypes.get(name)!=null?attributeTypes.get(name).toString():null;
        return new KeyCustomAttribute(name,type,value);
    }

    /**
     * Remove specified custom attribute.
     *
     * @param attrName
     *            custom attribute name.
     */
    public void removeAttribute(String attrName) {
        if (attrName == null || attrName.length() == 0) {
            throw new NAEException("Custom attribute name is not set.");
        }
        attributes.remove(attrName);
        // The type is dropped as well, so re-adding the name without a type does not inherit the
        // old one.
        attributeTypes.remove(attrName);
    }

    /**
	 * Compare with other object
	 * 
	 * @param ca
	 *            CustomAttributes object to compare
	 * @return Return true if two objects have same values
	 */
    public boolean equals(CustomAttributes ca) {
    	//compare the contents of the Hashtable
    	if(this.attributes.equals(ca.attributes) 
    			&& this.attributeTypes.equals(ca.attributeTypes))
    		return true;
    	else
    		return false;
    }

    public boolean equals(Object o) {
    	return (o instanceof CustomAttributes) && equals((CustomAttributes) o);
    }

    public int hashCode() {
    	return 31 * attributes.hashCode() + attributeTypes.hashCode();
    }
    
    /**
     * The 64 limit counts UTF-16 chars of the untrimmed name. The further check receives the
     * trimmed name.
     */
    private static final void validateAttributeName(String attrName) {
        if(attrName.length() > 64) {
            throw new NAEException("Maximum Length greater than 64 bytes ");
        }
    	DalberexUtils.validateAttrName(attrName.trim());
    }
    
    /**
	 * Adds an attribute to CustomAttributes.
	 * 
	 * @param attrName
	 *            custom attribute name.
	 * @param value
	 *            custom attribute value.
	 */
    public void addAttributeForKeyName(String attrName, String value) {
    	if (attrName == null || attrName.length() == 0) {
    		throw new NAEException("Custom attribute name is not set.");
    	}
    	
    	if (value == null || value.length() == 0) {    		
    		throw new NAEException("Custom attribute value is not set.");
    	}
    	
    	// Values pile up per name and may repeat. Names here get no validateAttributeName check
    	// and no duplicate check.
    	List<String> list = keyNameValues.get(attrName);
    	if(list == null) {
    		list = new ArrayList<String>();
    	}
    	list.add(value);
    	// Needed for a newly created list. For an existing list it puts back the same object.
    	keyNameValues.put(attrName, list);
    }
    
    /**
	 * Convert the custom attributes to XML in the format understood by the
	 * NAE server, and write the generated XML to the given stream.
	 * 
	 * @param os
	 *            OutputStream to output the XML representation
	 * @throws IOException
	 *             if any error occurs when writing to OutputStream
	 */

    public void write(OutputStream os) throws IOException {
        // if attributes are present, then only we have to write it on buffer
    	if(attributes != null && attributes.size() > 0) {
    		// With no attributes nothing is written, not even the list tags.
    		os.write(listOpenTag);
    		Enumeration keys = attributes.keys();
    		while (keys.hasMoreElements()) {
    			String name = (String)keys.nextElement();
    			String value = (String)attributes.get(name);
    			String attrtype = attributeTypes.get(name)!=null?attributeTypes.get(name).toString():null;
    			os.write(attributeOpenTag);
    			os.write(nameOpenTag);
    			// Name and type are written as given, with no XML escaping. Only the value is
    			// Base64-encoded, so it may hold any characters.
    			os.write(DalberexProvider.toByteArray(name));
    			os.write(nameCloseTag);
                if (attrtype!=null) {
                    os.write(typeOpenTag);
                    os.write(DalberexProvider.toByteArray(attrtype));
                    // typeCloseTag has no trailing newline, so <Value> follows on the same line.
                    os.write(typeCloseTag);
                }
    			os.write(valueOpenTag);
    			String str = Base64.encodeBytes(DalberexProvider.toByteArray(value));
    			os.write(DalberexProvider.toByteArray(str));
    			os.write(valueCloseTag);
    			os.write(attributeCloseTag);
    		}
    		os.write(listCloseTag);
    	}
    }
    
    /**
	 * Writes the key name along with custom attributes on to the stream in a
	 * correct format to be processed by the NAE server.
	 * 
	 * @param os
	 *            OutputStream to output the XML.
	 * @throws IOException
	 *             if the write is unsuccessful.
	 */
    public void writeForKeyName(OutputStream os) throws IOException {
    	// Unlike write(), the list tags are always written, even with no values.
    	os.write(listOpenTag);
    	for(Map.Entry<String, List<String>> entry : keyNameValues.entrySet()) {
    		String name = entry.getKey();
    		List<String> values = entry.getValue();
    		for(String value : values) {
    			os.write(attributeOpenTag);
    			os.write(nameOpenTag);
    			os.write(DalberexProvider.toByteArray(name));
    			os.write(nameCloseTag);
    			os.write(valueOpenTag);
    			String str = Base64.encodeBytes(DalberexProvider.toByteArray(value));
    			os.write(DalberexProvider.toByteArray(str));
    			os.write(valueCloseTag);
    			os.write(attributeCloseTag);
    		}
    	}
    	os.write(listCloseTag);
    }
    
    /**
	 * Gets the number of CustomAttributes for which the value has to be set.
	 * 
	 * @return number of CustomAttributes for which the value has to be set.
	 */
    public int size() {
    	// Counts distinct names in keyNameValues, not values, and ignores attributes.
    	return keyNameValues.size();
    }
        
}
