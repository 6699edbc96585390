package com.dalberex.internal.xml;

import com.dalberex.internal.jaxb.KeyNamesRequest;
import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Class which do marshalling of the key names request object to xml
 * 
 */
public class XMLForKeyNames {

	/**
	 * String.getBytes() uses the platform default charset. The tag names are ASCII, but the values
	 * written later use the same charset.
	 */
	private static final byte[] keyNamesRequestOpenTag = "<KeyNamesRequest>".getBytes();
	private static final byte[] keyNamesRequestCloseTag = "</KeyNamesRequest>\n".getBytes();
	private static final byte[] idOpenTag = "<ID>".getBytes();
	private static final byte[] idCloseTag = "</ID>\n".getBytes();
	private static final byte[] fingerprintOpenTag = "<Fingerprint>".getBytes();
	private static final byte[] fingerprintCloseTag = "</Fingerprint>\n".getBytes();
	private static final byte[] keyOffsetOpenTag = "<KeyOffset>".getBytes();
	private static final byte[] keyOffsetCloseTag = "</KeyOffset>\n".getBytes();
	private static final byte[] maxKeysOpenTag = "<MaxKeys>".getBytes();
	private static final byte[] maxKeysCloseTag = "</MaxKeys>\n".getBytes();
	private static final byte[] conjunctiveOperatorOpenTag = "<ConjunctiveOperator>".getBytes();
	private static final byte[] conjunctiveOperatorCloseTag = "</ConjunctiveOperator>\n".getBytes();

	/**
	 * Utility method to write the KeyNames request on client side
	 * 
	 * @param con
	 *            The connection object to be used for writing
	 * @param request
	 *            The keyNamesRequest object to be marshaled
	 * @throws IOException
	 */
	public static void writeKeyNamesRequest(Connection con, KeyNamesRequest request)
			throws IOException, JAXBException {

		// The batch is closed here; writeRequest does not close it.
		con.closeBatch();
		OutputStream os = con.getOutputStream();

		// A new JAXBContext is built on every call.
		JAXBContext jaxbContext = JAXBContext.newInstance(KeyNamesRequest.class);
		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		// Fragment mode omits the XML declaration, so the request can be streamed onto an open
		// connection.
		jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		jaxbMarshaller.marshal(request, os);

		os.flush();
	}

	/**
	 * Convenience method that turns a String into a byte array.
	 * 
	 * @param value
	 *            the String you want to turn into a byte array
	 * @return byte array representing the String value
	 */
	public static byte[] convertToByte(String value) {
		return DalberexProvider.toByteArray(value);
	}

	public static void writeRequest(Connection con, KeyNamesRequest request) throws IOException {

		OutputStream out = con.getOutputStream();

		// write the starting tag of the request
		out.write(keyNamesRequestOpenTag);

		// id
		out.write(idOpenTag);
		// The ID is required; a null ID throws before anything else is written.
		out.write(request.getId().getBytes());
		out.write(idCloseTag);

		// The conjunctive operator is sent only alongside custom attributes; set on its own, it is
		// ignored.
		if (request.getCustomAttr() != null && request.getCustomAttr().size() != 0) {

			// conjunctive operator
			if (request.getConjuctiveOperator() != null) {
				out.write(conjunctiveOperatorOpenTag);
				out.write(request.getConjuctiveOperator().toString().getBytes());
				out.write(conjunctiveOperatorCloseTag);
			}
			// custom attribute
			request.getCustomAttr().writeForKeyName(out);
		}

		// write the keyOffset element
		if (request.getKeyOffset() != null) {
			// Elements follow a fixed order: ID, operator, custom attributes, KeyOffset,
			// Fingerprint, MaxKeys. Null optional values are omitted.
			out.write(keyOffsetOpenTag);
			out.write(request.getKeyOffset().getBytes());
			out.write(keyOffsetCloseTag);
		}

		// write the fingerprint element
		if (request.getFingerprint() != null) {
			out.write(fingerprintOpenTag);
			out.write(request.getFingerprint().getBytes());
			out.write(fingerprintCloseTag);
		}

		// write the maxKeys element
		if (request.getMaxKeys() != null) {
			out.write(maxKeysOpenTag);
			out.write(request.getMaxKeys().getBytes());
			out.write(maxKeysCloseTag);
		}

		// write the close tag
		out.write(keyNamesRequestCloseTag);

		out.flush();
	}
}
