/*
 * Turns TTLV-encoded bytes into indented text lines and writes them to the debug log and, if
 * asked, to standard output. decode walks the fields and appends to the shared lines list. For
 * each structure it recurses with four more spaces of indent, then adds the structure's own line
 * after its members. prettyPrint clears the list, runs decode, reverses the list and emits it.
 * Password fields go through parseFields so that their Value entry is masked.
 */
package com.dalberex.internal.ttlv.decoder;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ttlv.TTLVInputStream;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class KMIPDebugPrinter {
	private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.xml.KMIPDebugPrinter");
	ArrayList<String> lines = new ArrayList<String>();
	boolean printToConsole = false;

	public KMIPDebugPrinter() {
		this.printToConsole = false;
	}

	public KMIPDebugPrinter(boolean printToConsole) {
		this.printToConsole = printToConsole;
	}

	int indent = 0;

	public void decode( byte[] encoded) throws Exception {

		TTLVInputStream tin = new TTLVInputStream(new ByteArrayInputStream(encoded));
		try {
			while (tin.available() > 0) {
				tin.readNextField();
				int type = tin.getType();
				if (type == 1) {
					
					int structureLength = tin.getLength();
					byte[] contents = new byte[structureLength];
                    tin.read(contents, 0, tin.getLength());
                    // The nested call on this same instance shares lines and indent. Indent is
                    // lowered again before the structure's own line is added at the outer level.
                    indent += 4;
					// Decode all the members of the structure
					decode( contents);
					indent -= 4;
					lines.add(indentString(indent) + tin.toString());
				} else {
					String data = tin.toString();
					if (tin.getTag() != TTLVTag.TagValues.Password.getValue())
						lines.add(indentString(indent) + data);
					else {
						lines.add(indentString(indent) + parseFields(data));
					}
				}
			}
		} catch (Exception e) {
			logger.debug("decode", e.getMessage());
			// Rethrows as a plain Exception carrying only the message, so the caller sees neither
			// the original exception type nor its stack trace.
			throw new Exception(e.getMessage());
		}

	}
	
	/**
	 * Expects text containing "{...}" with comma-separated key=value pairs and a closing brace
	 * after the opening one. Only pairs split into exactly two parts are kept. A key of "Value",
	 * spaces around it aside, gets asterisks. HashMap output does not keep the input order.
	 */
	static String parseFields(String tin) {		
		// For input "Tag {Value=abc, Type=7}" the text between the braces is "Value=abc, Type=7".
		// That yields the entries Value=***** and " Type"=7, and the second key keeps its leading
		// space.
		tin = tin.substring(tin.indexOf("{")+1, tin.indexOf("}"));
		Map<String,String> map = new HashMap<String,String>();
		if (tin != null && !"".equals(tin)) {
			String tinValues[] = tin.toString().split(",");
			for (String str : tinValues) { 
				String[] values = str.split("=");
				if(str != null && !"".equals(str) && values.length == 2) {
					if (values[0] != null && values[0].trim().equals("Value")) {
						values[1] = "*****";
					}
					map.put(values[0], values[1]);
				}
			}
		}
		return map.toString();
	}

	public void prettyPrint( byte [] encoded) throws Exception {
		lines.clear();
		decode( encoded);
		// Reversing puts each structure line ahead of its members, but siblings also come out
		// last-first. Fields A{a1,a2} and B are stored as a1, a2, A, B and printed as B, A, a2,
		// a1.
		Collections.reverse(lines);
		for (String tin : lines) {
			if (logger.isDebugEnabled()) {
				logger.debug("prettyPrint", tin);
			}
			if (printToConsole) {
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
