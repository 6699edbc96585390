/*
 * Builds the same indented TTLV dump as KMIPDebugPrinter, but each decode call returns its own
 * list rather than appending to a shared one. Where a structure's header line goes depends on its
 * tag. prettyPrint reverses the top-level list and emits each line to the debug log and, if asked,
 * to standard output. A failure anywhere in decode makes it log at debug level and return null,
 * and prettyPrint then prints nothing.
 */
package com.dalberex.internal.ttlv.decoder;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ttlv.TTLVInputStream;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.LinkedList;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class KMIPDebugPrinter2 {
	private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.ttlv.decoder.KMIPDebugPrinter");
	
    /**
     * Only cleared by prettyPrint; decode builds and returns fresh lists instead.
     */
    LinkedList<String> lines = new LinkedList<String>();
    boolean printToConsole = false;
    
    public KMIPDebugPrinter2() {
        printToConsole = false;
    }
    
    public KMIPDebugPrinter2(boolean printToConsole) {
        this.printToConsole = printToConsole;
    }

    int indent = 0;

    public LinkedList<String> decode( byte[] encoded ) throws Exception {
        
        TTLVInputStream tin = new TTLVInputStream(new ByteArrayInputStream (encoded));
        LinkedList<String> sequence = new LinkedList<String>();
        try {
            while (tin.available() > 0) {
                tin.readNextField();
                int type = tin.getType();
                if (type == 1) {
                    // Read the types and output them separately so the values are properly indented
                    int structureLength = tin.getLength();
                    byte[] contents = new byte[structureLength];
                    tin.read(contents, 0, tin.getLength());
                    indent += 4;
                    // Decode all the members of the structure, and reverse them.
                    LinkedList<String> children = decode(contents);
                    Collections.reverse(children);
                    indent -= 4;
                    // Each level reverses its children once and prettyPrint reverses once more. So
                    // a RequestMessage or ResponseMessage header added at the end prints first: a
                    // message M with leaf members h, b is stored as b, h, M and printed as M, h,
                    // b. Any other structure gets its header at the front.
                    if( tin.getTag() == TTLVTag.TagValues.RequestMessage
                           .getValue() ||
                        tin.getTag() == TTLVTag.TagValues.ResponseMessage
                           .getValue() ) {
                        children.add(indentString(indent) + tin.toString());
                        
                    } else {
                        children.addFirst(indentString(indent) + tin.toString());   
                    }
                    sequence.addAll( children );
                    
                } else if (tin.getTag() == TTLVTag.TagValues.Password.getValue()) {
                    // Password values are masked, as KMIPDebugPrinter masks them.
                    sequence.add(indentString(indent) + KMIPDebugPrinter.parseFields(tin.toString()));
                } else {
                    sequence.add(indentString(indent) + tin.toString());
                }
            }
            return sequence;
        } catch (Exception e) {
            logger.debug("KMIPDebugPrinter2", e.getMessage(), e);
            // A nested call that returns null makes the caller's Collections.reverse throw, and
            // the caller's own catch turns that into null too. So a failure at any depth reaches
            // prettyPrint as null.
            return null;
        }

    }

    public void prettyPrint( byte [] encoded ) throws Exception {
        lines.clear();
        LinkedList<String> is = decode( encoded );
        if (is == null) {
            return;
        }
        
        Collections.reverse(is);
        for (String tin : is) {
            if (logger.isDebugEnabled()) {
                logger.debug("prettyPrint", tin);
            }
            if( printToConsole) {
                System.out.println(tin);
            }
        }

    }

    private static String indentString(int pad) {
        return "                                                                                            "
                .substring(0, pad);
    }

    public static byte[] toByteArray(String stream) throws DecoderException {
        byte[] s;
        s = Hex.decodeHex(stream.toCharArray());
        return s;
    }

}
