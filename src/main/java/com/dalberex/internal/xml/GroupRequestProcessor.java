/*
 * Handles user-group admin replies by unmarshalling them with JAXB instead of SAX. The constructor
 * turns the AdminRequestTags value into start and end tag bytes. processResponse locates the
 * reply, strips a byte order mark with UTF8ToAnsiUtils.removeUTF and unmarshals into the response
 * class for that tag. It then validates the result with checkResponse. The info and query replies
 * are also written into the caller-supplied params map, which is how their data reaches the
 * caller.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.enums.AdminParams;
import com.dalberex.internal.enums.AdminRequestTags;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.jaxb.AbstratResponseInfo;
import com.dalberex.internal.jaxb.UserGroupAddUsersResponse;
import com.dalberex.internal.jaxb.UserGroupCreateResponse;
import com.dalberex.internal.jaxb.UserGroupDeleteResponse;
import com.dalberex.internal.jaxb.UserGroupInfoResponse;
import com.dalberex.internal.jaxb.UserGroupQueryResponse;
import com.dalberex.internal.jaxb.UserGroupRemoveUsersResponse;
import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;
import com.dalberex.security.nae.NAEException;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to process to jaxb admin responses
 */
public class GroupRequestProcessor {

	/**
	 * Caller-owned map that receives parsed info and query replies. It is null when the
	 * one-argument constructor is used.
	 */
	private Map<AdminParams, Object> params;
	/**
	 * Selects which branch of processResponse parses the reply, and also supplies the tag bytes.
	 */
	private AdminRequestTags responseTag;
	private byte[] startTag;
	private byte[] endTag;
	/**
	 * Charset used to turn the cleaned string back into bytes for the unmarshaller.
	 */
	private final String charsetName = "UTF-8";
	private static final DalberexLogger logger =
			new DalberexLogger("dalberex.internal.xml.JAXBAdminResponseProcessor");

	/**
	 * Enough only for tags whose branch does not write to params: create, delete, add users and
	 * remove users.
	 */
	public GroupRequestProcessor(AdminRequestTags responseTag) throws XMLException {
		this.startTag = toBytes(responseTag.getStartTag());
		this.endTag = toBytes(responseTag.getEndTag());
		this.responseTag = responseTag;
	}

	/**
	 * Needed for UserGroupInfoResponse and UserGroupQueryResponse, whose parsed objects are put
	 * into params.
	 */
	public GroupRequestProcessor(AdminRequestTags responseTag,
			Map<AdminParams, Object> params) throws XMLException {
		this.startTag = toBytes(responseTag.getStartTag());
		this.endTag = toBytes(responseTag.getEndTag());
		this.params = params;
		this.responseTag = responseTag;
	}

	public void processResponse(Connection conn, String requestID) throws NAEException {
		logger.entry("processResponse");
		logger.info("processResponse", "processing the response from the server");
		try {

			// The length from locateResponse bounds the slice of the read buffer that each branch
			// decodes.
			int responseLen = conn.locateResponse(startTag, endTag, false);
			logger.info("processResponse", "got response length: " + responseLen);
			// Each branch compares against a different tag, so at most one branch parses the
			// reply. A tag that none of them lists is located but never parsed or checked.
			if(responseTag.equals(AdminRequestTags.UserGroupCreateResponse)) {
				// A new JAXBContext is created on each call, for the single response class this
				// branch expects.
				JAXBContext context = JAXBContext.newInstance(UserGroupCreateResponse.class);
				// removeUTF decodes the slice as UTF-8 line by line and drops a leading byte order
				// mark from the first line. It rejoins the lines with the platform line separator.
				// The string is then re-encoded as UTF-8 for unmarshal.
				String xml = UTF8ToAnsiUtils.removeUTF(
						new ByteArrayInputStream(conn.getReadBuffer(), conn.getPosition(),
								responseLen)).toString();
				UserGroupCreateResponse info = (UserGroupCreateResponse) context.createUnmarshaller()
						.unmarshal(new ByteArrayInputStream(xml.getBytes(charsetName)));
				checkResponse(info, requestID);
			}
			if(responseTag.equals(AdminRequestTags.UserGroupDeleteResponse)) {
				JAXBContext context = JAXBContext.newInstance(UserGroupDeleteResponse.class);
				String xml = UTF8ToAnsiUtils.removeUTF(
						new ByteArrayInputStream(conn.getReadBuffer(), conn.getPosition(),
								responseLen)).toString();
				UserGroupDeleteResponse info = (UserGroupDeleteResponse) context
						.createUnmarshaller()
						.unmarshal(new ByteArrayInputStream(xml.getBytes(charsetName)));
				checkResponse(info, requestID);
			}else if(responseTag.equals(AdminRequestTags.UserGroupAddUsersResponse)) {

				JAXBContext context = JAXBContext.newInstance(UserGroupAddUsersResponse.class);
				String xml = UTF8ToAnsiUtils.removeUTF(
						new ByteArrayInputStream(conn.getReadBuffer(), conn.getPosition(),
								responseLen)).toString();
				UserGroupAddUsersResponse info = (UserGroupAddUsersResponse) context
						.createUnmarshaller()
						.unmarshal(new ByteArrayInputStream(xml.getBytes(charsetName)));
				checkResponse(info, requestID);
			} else if(responseTag.equals(AdminRequestTags.UserGroupRemoveUsersResponse)) {

				JAXBContext context = JAXBContext.newInstance(UserGroupRemoveUsersResponse.class);
				String xml = UTF8ToAnsiUtils.removeUTF(
						new ByteArrayInputStream(conn.getReadBuffer(), conn.getPosition(),
								responseLen)).toString();
				UserGroupRemoveUsersResponse info = (UserGroupRemoveUsersResponse) context
						.createUnmarshaller()
						.unmarshal(new ByteArrayInputStream(xml.getBytes(charsetName)));
				checkResponse(info, requestID);
			} else if(responseTag.equals(AdminRequestTags.UserGroupInfoResponse)) {

				JAXBContext context = JAXBContext.newInstance(UserGroupInfoResponse.class);
				String xml = UTF8ToAnsiUtils.removeUTF(
						new ByteArrayInputStream(conn.getReadBuffer(), conn.getPosition(),
								responseLen)).toString();
				UserGroupInfoResponse info = (UserGroupInfoResponse) context
						.createUnmarshaller()
						.unmarshal(new ByteArrayInputStream(xml.getBytes(charsetName)));
				checkResponse(info, requestID);
				// With the one-argument constructor params is null and this put fails. The failure
				// reaches the caller as NAEException.
				params.put(AdminParams.GroupUserInfo, info);

			}else if(responseTag.equals(AdminRequestTags.UserGroupQueryResponse)) {

				JAXBContext context = JAXBContext.newInstance(UserGroupQueryResponse.class);
				String xml = UTF8ToAnsiUtils.removeUTF(
						new ByteArrayInputStream(conn.getReadBuffer(), conn.getPosition(),
								responseLen)).toString();
				UserGroupQueryResponse info = (UserGroupQueryResponse) context
						.createUnmarshaller()
						.unmarshal(new ByteArrayInputStream(xml.getBytes(charsetName)));
				checkResponse(info, requestID);
				// The query result is stored under AllGroupUserInfo, so a caller reads the info
				// and query results under different keys.
				params.put(AdminParams.AllGroupUserInfo, info);
			}
		}catch (Exception e) {
			logger.error("processResponse", "got exception", e);
			// JAXB, decoding and validation failures are all reported as NAEException, with only
			// the message text kept.
			throw new NAEException(e.getMessage());
		}
		logger.exit("processResponse", "processing is done");
	}

	/**
	 * Check response from server
	 * 
	 * @param userInfo
	 * @param requestId
	 * @throws FatalErrorFromServerException
	 * @throws InvalidServerResponseException
	 * @throws NonFatalErrorFromServerException
	 */
	private void checkResponse(AbstratResponseInfo userInfo, String requestId)
			throws FatalErrorFromServerException, InvalidServerResponseException,
			NonFatalErrorFromServerException {
		String errorMessage = null;
		// The shared checks use the getters of AbstratResponseInfo, so one method serves every
		// group response class. Here "present" means non-null and non-empty, as
		// StringUtils.isNotEmpty tests.
		if (StringUtils.isNotEmpty(userInfo.getErrorString())) {
			errorMessage = userInfo.getErrorString();
		}

		// Order matters: a fatal error is reported first, then a non-fatal error, then ID and
		// Success problems. Each appends ErrorString when present, for example "9: group exists".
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
		// The ID must be present and equal requestId exactly. Only then is Success examined, so a
		// missing ID is reported even when Success is also absent.
		if (StringUtils.isNotEmpty(userInfo.getID())) {
			if (!requestId.equals(userInfo.getID()))
				throw new InvalidServerResponseException("Invalid transaction ID in server "
						+ "response. Expected:" + requestId + "Received: " + userInfo.getID());
			if (StringUtils.isNotEmpty(userInfo.getSuccess())) {
				// Success is compared ignoring case, so "TRUE" and "False" are accepted. Any other
				// non-empty value is rejected.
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

	private static byte[] toBytes(String s) {
		return DalberexProvider.toByteArray(s);
	}

}
