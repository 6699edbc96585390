/*
 * Rebuilds object trees from TTLV bytes by reflection. decode reads each field in turn. A leaf
 * becomes an object through readLeaf, which picks a class via classFor and calls a setter with the
 * value from readValue. A structure's bytes are decoded recursively; then a new instance of its
 * class receives each member through a setter named after the member's class, or through
 * add(TTLVEncoder) when no such setter exists. setRequestMode must be called before decode for
 * batch items and payloads to map to the request classes.
 */
package com.dalberex.internal.ttlv.decoder;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.kmip.api.Extension;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVInputStream;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class KMIPDecoder {

    int depth = 0;
    boolean debug = false;
    boolean requestMode = false;
    
    /**
     * Filled once when the class loads. tagsByCode maps a numeric tag to its TagValues entry, and
     * classesByType maps a type code to the Java class that setters for that type take.
     */
    private static HashMap<Integer, TTLVTag.TagValues> tagsByCode = null;
    private static HashMap<Integer, Class<?>> classesByType = null;
    
    private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.ttlv.decoder.KMIPDecoder");

    static {
        if (tagsByCode == null) {
            tagsByCode = new HashMap<Integer, TTLVTag.TagValues>();
            for (TTLVTag.TagValues t : TTLVTag.TagValues.values()) {
                tagsByCode.put(t.getValue(), t);
            }
        }
        if (classesByType == null) {
            classesByType = new HashMap<Integer, Class<?>>();
            for (TTLVType.TTLVtypes t : TTLVType.TTLVtypes.values()) {
                classesByType.put(t.getType(), t.getNativeClazz());
            }

        }
    }

    public KMIPDecoder() {
        super();
        debug = logger.isDebugEnabled(); 
    }

    public KMIPDecoder(boolean debug) {
        super();
        this.debug = debug;
    }

    public void setRequestMode() {
        requestMode = true;
    }

    public ArrayList<Object> decode( byte[] encoded) throws Exception {
        TTLVInputStream tin = new TTLVInputStream(new ByteArrayInputStream(encoded));
        
        ArrayList<Object> structureMembers = new ArrayList<Object>();
        Method setterMethod = null;
        try {
            while (tin.available() > 0) {
                tin.readNextField();
                int type = tin.getType();
                // Null when the tag number is not a known TagValues entry; classFor then yields
                // Extension.
                TTLVTag.TagValues tag = tagsByCode.get(tin.getTag());
                if (type == 1) {
                    // Structure: decode its members and set them on a new instance
                    
                    Class<?> structure = classFor(tag);
                    ArrayList<Object> childStructureMembers = new ArrayList<Object>();
                    int structureLength = tin.getLength();
                    byte[] contents = new byte[structureLength];
                    
                    debugLog(indentString(depth) + "Structure: " + structure.getSimpleName());
                    tin.read(contents, 0, tin.getLength());
                    depth += 4;
                    // Decode all the members of the structure
                    childStructureMembers = decode(contents);
                    depth -= 4;
                    // Members are set only after the whole body is decoded. The structure class
                    // therefore needs an accessible no-arg constructor, and its setters receive
                    // members in the order they were read.
                    Object structureObject = structure.newInstance();
                    for( Object member : childStructureMembers) {
                        
                        debugLog(indentString(depth) + "    Member: " + member.toString());
                        Class<?> memberClazz = member.getClass();
                        String setter = setterName(memberClazz.getSimpleName());
                        debugLog(indentString(depth) + "Looking for method " + setter + " in " + structure.getName() + 
                                " for class " + memberClazz.getName());
                        try {
                            // getMethod matches the parameter type exactly, so a setter declared
                            // for a supertype of the member's class is not found and the add
                            // fallback is used. If add is missing too, NoSuchMethodException
                            // leaves decode.
                            setterMethod = structure.getMethod(setter, memberClazz);
                        } catch( NoSuchMethodException nsme) {
                            // no dedicated setter: fall back to the generic add method
                            setterMethod = structure.getMethod("add", TTLVEncoder.class);
                        }
                        
                        Object[] arglist = new Object[1];
                        arglist[0] = member;
                        setterMethod.invoke(structureObject, arglist);
                    }
                    structureMembers.add(structureObject);
                } else {
                    Object leafObject = readLeaf(tin, type, tag);
                    structureMembers.add(leafObject);
                }
            }
            return structureMembers;
        } catch (Exception e) {
            // Every enclosing decode level catches, logs and rethrows. One failure deep in the
            // tree is therefore logged once per level, innermost first.
            logger.error("decode", indentString(depth) + "Error on " + tagsByCode.get(tin.getTag()));
            throw e;
        }

    }

    private String setterName(String name) {
        // For a member of class RequestBatchItem this gives setRequestBatchItem; only the first
        // character is upper-cased.
        String setter = "set" + name.toUpperCase().substring(0, 1) + name.substring(1);
        return setter;
    }

    private Object readLeaf(TTLVInputStream tin, int type, TTLVTag.TagValues tag) throws ClassNotFoundException,
            NoSuchMethodException, IOException,
            InstantiationException, IllegalAccessException, InvocationTargetException {
        
        Class<?> leafClazz = classFor(tag);

        Method m = null;
        // An attribute value may have any TTLV type, so the setter name is built from the type:
        // set, then the type's enum name, then Val, taking classesByType's class for that type.
        if( tag == TTLVTag.TagValues.AttributeValue ) {
            m =leafClazz.getMethod( "set" + TTLVType.lookup(type).name() + "Val", classesByType.get(type));
        } else {
            // Tags that classFor maps to Extension, including unknown tag numbers, keep the raw
            // tag number and the value's text instead of going through a typed setter.
            if( leafClazz == Extension.class) {
                Object o = readValue(tin);
                return new Extension(tin.getTag(), o.toString());
            }
            m =leafClazz.getMethod( tag.getSetterMethod(), classesByType.get(type));
        }
        
        
        Object[] arglist = new Object[1];
        // Each path calls readValue once: here after the setter lookup, or on the Extension path
        // before returning.
        arglist[0] = readValue(tin);
        Object leafObject = leafClazz.newInstance();

        m.invoke(leafObject, arglist);
        
        return leafObject;
    }


    private Object readValue(TTLVInputStream tin) throws IOException {
        
        // TTLV item type codes
        switch (tin.getType()) {
        
        // Codes follow the KMIP item types: 2 Integer, 3 Long Integer, 4 Big Integer, 5
        // Enumeration, 6 Boolean, 7 Text String, 8 Byte String, 9 Date-Time, 10 Interval. Integers
        // and enumerations are cast to int. Any other code, including 1 for a structure, returns
        // null.
        case 2:
            return new Integer((int) tin.readKMIPInteger());
        case 3:
            return new Long(tin.readKMIPLong());
        case 4:
            return tin.readKMIPBigInteger();
        case 5:
            return new Integer((int) tin.readKMIPEnumeration());
        case 6:
            return tin.readKMIPBoolean();
        case 7:
            return tin.readKMIPTextString();
        case 8:
            return tin.readKMIPByteString();
        case 9:
            return tin.readKMIPDateTime();
        case 10:
            return tin.readKMIPInterval();
        }
        return null;
    }

    private Class<?> classFor(TTLVTag.TagValues tag) throws ClassNotFoundException {
        if (tag == null) {
            return Extension.class;
        }
        // The same BatchItem and RequestPayload tags are decoded for both requests and responses.
        // requestMode picks the matching class, and every other tag resolves through its own
        // class's name.
        if (tag == TTLVTag.TagValues.BatchItem) {
            if (requestMode) {
                return Class.forName("com.dalberex.internal.kmip.api.RequestBatchItem");
            } else {
                return Class.forName("com.dalberex.internal.kmip.api.ResponseBatchItem");
            }
        }
        if (tag == TTLVTag.TagValues.RequestPayload && !requestMode) {
            return Class.forName("com.dalberex.internal.kmip.api.ResponsePayload");
        }
        return Class.forName(tag.getClazz().getName());
    }

    private static String indentString(int pad) {
        // pad must stay within the literal's length, or substring throws; this caps how deep the
        // debug indentation can go.
        return "                                                                                            "
                .substring(0, pad);
    }

    public static byte[] toByteArray(String stream) throws DecoderException {
        byte[] s;
        s = Hex.decodeHex(stream.toCharArray());
        return s;
    }

    private void debugLog(String s) {
        logger.debug("debugMessage", indentString(depth) + s);
        // Messages always go to the logger at debug level; the debug flag adds a copy on standard
        // error.
        if (debug) {
            System.err.println(indentString(depth) + s);
        }

    }

}
