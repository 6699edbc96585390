/*
 * Reads one administrative user or key response from a server connection, decodes it and checks it
 * against the request that produced it. A processor is built for a single response tag, whose
 * start and end tags are converted to bytes up front. processResponse then locates that tagged
 * span in the connection's read buffer, strips a leading byte order mark via UTF8ToAnsiUtils,
 * unmarshals the text with JAXB into the matching response class and passes it to
 * validateResponse. Info and query results are handed back by storing them in the caller's params
 * map.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.enums.AdminParams;
import com.dalberex.internal.enums.AdminRequestTags;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.jaxb.AbstratResponseInfo;
import com.dalberex.internal.jaxb.KeyModifyResponse;
import com.dalberex.internal.jaxb.UserCreateResponse;
import com.dalberex.internal.jaxb.UserDeleteResponse;
import com.dalberex.internal.jaxb.UserInfoResponse;
import com.dalberex.internal.jaxb.UserModifyResponse;
import com.dalberex.internal.jaxb.UserQueryResponse;
import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;
import com.dalberex.security.nae.NAEException;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Utility class for processing responses and sending data back to the client
 *
 */

public class UserResponseProcessor {

	private String userName;
	/**
	 * Output map shared with the caller; only the two-argument constructor sets it, and
	 * processResponse writes the UserInfo or AllUser entry into it.
	 */
	private Map<AdminParams, Object> params;
	private AdminRequestTags responseTag;
	/**
	 * Byte forms of the tag's start and end markers, computed once in the constructor and given to
	 * Connection.locateResponse on each call.
	 */
	private byte[] startTag;
	private byte[] endTag;
	/**
	 * Charset used to turn the cleaned text back into bytes for the unmarshaller, matching the
	 * UTF-8 decoding done in UTF8ToAnsiUtils.removeUTF.
	 */
	private final String encoding = "UTF-8";

	private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.xml.UserResponseProcessor");

	public UserResponseProcessor(AdminRequestTags responseTag) throws XMLException {

		startTag = toBytes(responseTag.getStartTag());
		endTag = toBytes(responseTag.getEndTag());
		this.responseTag = responseTag;

	}

	public UserResponseProcessor(AdminRequestTags responseTag, Map<AdminParams, Object> params) throws XMLException {

		startTag = toBytes(responseTag.getStartTag());
		endTag = toBytes(responseTag.getEndTag());
		this.params = params;
		this.responseTag = responseTag;

	}

	/**
	 * Locate the response start and end XML tag try to get rid of late and
	 * unmatched response before real response
	 * 
	 * @throws NAEException
	 * 
	 */
	public void processResponse(Connection conn, String requestID) throws NAEException {

		logger.entry("processResponse");
		logger.info("processResponse", "processing the response from the server");

		try {
			// responseLen is the byte length of the located response; the branches below read
			// exactly that many bytes from the read buffer, starting at conn.getPosition().
			int responseLen = conn.locateResponse(startTag, endTag, false);
			logger.info("processResponse", "got response length: " + responseLen);

			// Only one branch can match because the tag is compared with distinct constants;
			// create, delete, modify and key-modify responses are validated, but nothing is
			// returned to the caller.
			if (responseTag.equals(AdminRequestTags.UserCreateResponse)) {
				JAXBContext context = JAXBContext.newInstance(UserCreateResponse.class);

				// Decoding and re-encoding drops a leading byte order mark and rejoins lines with
				// the platform line separator before JAXB parses the text.
				String xml = UTF8ToAnsiUtils
						.removeUTF(
								new ByteArrayInputStream(conn.getReadBuffer(), conn.getPosition(), responseLen))
						.toString();

				AbstratResponseInfo info = (UserCreateResponse) context.createUnmarshaller()
						.unmarshal(new ByteArrayInputStream(xml.getBytes(encoding)));

				validateResponse(info, requestID);
			}

			if (responseTag.equals(AdminRequestTags.UserInfoResponse)) {
				JAXBContext context = JAXBContext.newInstance(UserInfoResponse.class);

				String xml = UTF8ToAnsiUtils
						.removeUTF(
								new ByteArrayInputStream(conn.getReadBuffer(), conn.getPosition(), responseLen))
						.toString();

				UserInfoResponse info = (UserInfoResponse) context.createUnmarshaller()
						.unmarshal(new ByteArrayInputStream(xml.getBytes(encoding)));

				validateResponse(info, requestID);
				// Hands the parsed info back to the caller through the shared map.
				params.put(AdminParams.UserInfo, info);

			} else if (responseTag.equals(AdminRequestTags.UserQueryResponse)) {
				JAXBContext context = JAXBContext.newInstance(UserQueryResponse.class);

				String xml = UTF8ToAnsiUtils
						.removeUTF(
								new ByteArrayInputStream(conn.getReadBuffer(), conn.getPosition(), responseLen))
						.toString();

				UserQueryResponse info = (UserQueryResponse) context.createUnmarshaller()
						.unmarshal(new ByteArrayInputStream(xml.getBytes(encoding)));

				validateResponse(info, requestID);
				params.put(AdminParams.AllUser, info);
			} else if (responseTag.equals(AdminRequestTags.UserDeleteResponse)) {
				JAXBContext context = JAXBContext.newInstance(UserDeleteResponse.class);

				String xml = UTF8ToAnsiUtils
						.removeUTF(
								new ByteArrayInputStream(conn.getReadBuffer(), conn.getPosition(), responseLen))
						.toString();

				UserDeleteResponse info = (UserDeleteResponse) context.createUnmarshaller()
						.unmarshal(new ByteArrayInputStream(xml.getBytes(encoding)));

				validateResponse(info, requestID);
			} else if (responseTag.equals(AdminRequestTags.UserModifyResponse)) {
				JAXBContext context = JAXBContext.newInstance(UserModifyResponse.class);

				String xml = UTF8ToAnsiUtils
						.removeUTF(
								new ByteArrayInputStream(conn.getReadBuffer(), conn.getPosition(), responseLen))
						.toString();

				UserModifyResponse info = (UserModifyResponse) context.createUnmarshaller()
						.unmarshal(new ByteArrayInputStream(xml.getBytes(encoding)));

				validateResponse(info, requestID);

			} else if (responseTag.equals(AdminRequestTags.KeyModifyResponse)) {
				JAXBContext context = JAXBContext.newInstance(KeyModifyResponse.class);

				String xml = UTF8ToAnsiUtils
						.removeUTF(
								new ByteArrayInputStream(conn.getReadBuffer(), conn.getPosition(), responseLen))
						.toString();

				KeyModifyResponse info = (KeyModifyResponse) context.createUnmarshaller()
						.unmarshal(new ByteArrayInputStream(xml.getBytes(encoding)));

				validateResponse(info, requestID);

			}

		} catch (Exception e) {

			// Every failure, including the server-error and invalid-response exceptions from
			// validateResponse, reaches the caller as an NAEException carrying only the original
			// message.
			logger.error("processResponse", "got exception", e);

			throw new NAEException(e.getMessage());
		}

		logger.exit("processResponse", "processing is done");

	}

	/**
	 * Checks run in a fixed order, so a response carrying both a fatal and a non-fatal error
	 * reports the fatal one. An ErrorString, when present, is appended to either error: FatalError
	 * "Timeout" with ErrorString "retry later" gives "Timeout: retry later".
	 */
	private void validateResponse(AbstratResponseInfo userInfo, String requestId)

			throws FatalErrorFromServerException, InvalidServerResponseException, NonFatalErrorFromServerException {

		String errorMessage = null;
		if (StringUtils.isNotEmpty(userInfo.getErrorString())) {
			errorMessage = userInfo.getErrorString();
		}

		if (StringUtils.isNotEmpty(userInfo.getFatalError())) {
			String errorString = userInfo.getFatalError();

			if (errorMessage != null) {
				errorString = errorString + ": " + errorMessage;
			}
			throw new FatalErrorFromServerException(errorString);
		}

		if (StringUtils.isNotEmpty(userInfo.getNonFatalError())) {
			String errorString = userInfo.getNonFatalError();

			if (errorMessage != null) {
				errorString = errorString + ": " + errorMessage;
			}
			throw new NonFatalErrorFromServerException(errorString);
		}

		// A response with no errors must echo the request ID and carry a Success element; a
		// mismatched ID, such as expected "7" but received "8", is rejected.
		if (StringUtils.isNotEmpty(userInfo.getID())) {

			if (!requestId.equals(userInfo.getID())) {

				throw new InvalidServerResponseException(
						"Invalid transaction ID in server response. Expected:" + requestId + "Received: "
								+ userInfo.getID());
			}

			if (StringUtils.isNotEmpty(userInfo.getSuccess())) {

				// Only the form is checked: "TRUE" or "False" pass, and a false value does not
				// raise an error here.
				if (!"true".equalsIgnoreCase(userInfo.getSuccess())
						&& !"false".equalsIgnoreCase(userInfo.getSuccess())) {

					throw new InvalidServerResponseException(
							"Expected true or false as <Success> value ");
				}
			} else {
				throw new InvalidServerResponseException("Missing <Success> element");
			}

		} else {
			throw new InvalidServerResponseException("Missing transaction ID version");
		}

	}

	/**
	 * Convenience method that turns a String into a byte array.
	 * 
	 * @param value the String you want to turn into a byte array
	 * @return byte array representing the String value
	 */
	private static byte[] toBytes(String value) {
		return DalberexProvider.toByteArray(value);
	}

	public String getUserName() {
		return userName;
	}

}
