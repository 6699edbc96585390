/*
 * Reads a KeyNamesResponse reply from a connection, unmarshals it with JAXB, validates it and
 * returns it to the caller. processResponse locates the reply bytes between the tags set in the
 * constructor and strips a byte order mark via UTF8ToAnsiUtils.removeUTF. It then unmarshals the
 * result into KeyNamesResponse and runs checkResponse before consuming the reply with skip.
 * Failures are not wrapped: the JAXB, IO and server-error exceptions propagate as declared.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.jaxb.KeyNamesResponse;
import com.dalberex.internal.session.Connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;

public class KeyNamesResponseProcessor {

	private final byte[] startTag;
	private final byte[] endTag;
	/**
	 * Charset used to re-encode the BOM-stripped text before unmarshalling.
	 */
	private final String charsetName = "UTF-8";

		public KeyNamesResponseProcessor() {

			// The tag bytes come from the platform default charset, not from
			// DalberexProvider.toByteArray.
			startTag = "<KeyNamesResponse>".getBytes();
			endTag = "</KeyNamesResponse>".getBytes();
		}

		/**
		 * Process reponse
		 * 
		 * @param conn
		 * @param requestID
		 * @return
		 * @throws JAXBException
		 * @throws FatalErrorFromServerException
		 * @throws InvalidServerResponseException
		 * @throws NonFatalErrorFromServerException
		 * @throws SocketTimeoutException
		 * @throws IOException
		 */
		public KeyNamesResponse processResponse(Connection conn, String requestID) throws
				JAXBException,
				FatalErrorFromServerException, InvalidServerResponseException,
				NonFatalErrorFromServerException, SocketTimeoutException, IOException {

			int responseLen = conn.locateResponse(startTag, endTag, false);
			// A new JAXBContext is built for every call.
			JAXBContext context = JAXBContext.newInstance(KeyNamesResponse.class);

			// Decodes the located slice as UTF-8, removes a byte order mark from the first line
			// and rejoins the lines with the platform line separator.
			String xml = UTF8ToAnsiUtils.removeUTF(
					new ByteArrayInputStream(conn.getReadBuffer(), conn.getPosition(), responseLen))
					.toString();

			KeyNamesResponse info = (KeyNamesResponse) context.createUnmarshaller()
					.unmarshal(new ByteArrayInputStream(xml.getBytes(charsetName)));

			checkResponse(info, requestID);
			// The reply is skipped only after validation passes. Any exception from the steps
			// above leaves skip uncalled.
			conn.skip(responseLen);
			return info;
		}

		/**
		 * Check response
		 * 
		 * @param userInfo
		 * @param requestId
		 * @throws FatalErrorFromServerException
		 * @throws InvalidServerResponseException
		 * @throws NonFatalErrorFromServerException
		 */
		private void checkResponse(KeyNamesResponse userInfo, String requestId)
				throws FatalErrorFromServerException, InvalidServerResponseException,
				NonFatalErrorFromServerException {
			String errorMessage = null;
			if (StringUtils.isNotEmpty(userInfo.getErrorString())) {
				errorMessage = userInfo.getErrorString();
			}

			// Error checks run before the ID and Success checks. For example, FatalError "5" with
			// ErrorString "no access" throws with "5: no access", giving error code 5.
			if (StringUtils.isNotEmpty(userInfo.getFatalError())) {
				String errorString = userInfo.getFatalError();
				if (errorMessage != null) {
					errorString += ": " + errorMessage;
				}
				throw new FatalErrorFromServerException(errorString);
			}
			if (StringUtils.isNotEmpty(userInfo.getNonFatalError())) {
				String errorString = userInfo.getNonFatalError();
				throw new NonFatalErrorFromServerException(errorString + ": " + errorMessage);
			}
			// ID and Success must both be non-null and non-empty. The ID must equal requestId
			// exactly, and Success must be "true" or "false" in any case.
			if (StringUtils.isNotEmpty(userInfo.getID())) {
				if (!requestId.equals(userInfo.getID()))
					throw new InvalidServerResponseException("Invalid transaction ID in server "
							+ "response. Expected:" + requestId + "Received: " + userInfo.getID());
				if (StringUtils.isNotEmpty(userInfo.getSuccess())) {
					if (!"true".equalsIgnoreCase(userInfo.getSuccess())
							&& !"false".equalsIgnoreCase(userInfo.getSuccess()))
						throw new InvalidServerResponseException("Expected true or false as <Success>"
								+ " value ");
				} else {
					throw new InvalidServerResponseException("Missing <Success> element");
				}
			} else {
				throw new InvalidServerResponseException("Missing transaction ID version");
			}

		}
}
