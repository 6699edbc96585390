package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeName;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.Credential;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.Session;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents a secret like a password or a seed, held as 
 * an arbitrary byte string.
 */
public class KMIPSecretData implements Serializable {	
	/**
	 * Set only by the constructor and read to build every request. Operations on an existing
	 * secret identify it by this name.
	 */
	String name;		
	/**
	 * Transient: a deserialized instance has a null session and a null identifier until these are
	 * assigned again.
	 */
	transient KMIPSession session = null;
	transient UniqueIdentifier uniqueIdentifier = null;
	/**
	 * Sent with the register request, so change it before calling register() for it to take
	 * effect.
	 */
	SecretDataType type = null;
	
	/**
	 * The enumerated values in this Enum signify the type of an Secret data object
	 *
	 */
	public enum SecretDataType{
		/**
		 * The second argument is the numeric code returned by getValue(); printName is only the
		 * display text.
		 */
		Password("Password", 0X01),
		Seed("Seed", 0X02);
		
		String printName;
		long value;
		
		private SecretDataType(String printName, long value){
			this.printName = printName;
			this.value = value;
		}
		
		public String getPrintName(){
			return printName;
		}
		
		public long getValue(){
			return value;
		}
	}
		
	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.KMIPSecretData");	
	
	/**
	 * Returns the name of this secret.
	 * @return the name of this secret
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the KMIPSession associated with this object.
	 * @return the KMIPSession associated with this object
	 */
	public NAESessionInterface getSession() {
		return session;
	}	

	/**
	 * Returns the unique identifier assigned by a server<br> 
	 * when the secret is registered.
	 * 
	 * @return unique identifier assigned by the server when the
	 * secret is registered.
	 */
	public UniqueIdentifier getKmipUniqueIdentifier() {
		return uniqueIdentifier;
	}
	
	/**
	 * Returns the type of the secret. 
	 * @return the secret data type.
	 */
	public SecretDataType getType() {
		return type;
	}

	/**
	 * Sets the type of the secret.
	 * @param type the type of the secret.
	 */
	public void setType(SecretDataType type) {
		this.type = type;	
	}

	/**
	 * Constructs a new KMIPSecretData object. 
	 * <p>A KMIPSecretData object created 
	 * with this constructor is not yet associated with any secret. 
	 * <p>Call the <code>register()</code> method to create a new object
	 *  on the NAE Server.
	 * @param name a <code>String</code> containing the name you are 
	 * assigning to the object.
	 * @param type the type of the object being created
	 * @param session the KMIPSession that you obtained with 
	 * 		<code>SessionFactory.getSession()</code>.
	 */
	public KMIPSecretData(String name, SecretDataType type, KMIPSession session) {			
		this.name = name;
		this.session = session;
		this.type = type;		
	}
	
	/**
	 * Registers this secret data in the NAE Server.
	 * @param secretData the secret data to register.
	 * @param keySpec the NAEParameterSpec containing parameters for the registration 
	 * (see <a href="NAEParameterSpec.html#constructor_summary">constructor summary</a>).
	 * @return the unique identifier of the registered secret data
	 * @throws NAEException if an NAE or KMS error occurs
	 * @throws Exception if a general error occurs
	 */
	public String register(byte[] secretData, NAEParameterSpec keySpec) throws NAEException, Exception {
		// Checked in this order so that a null spec fails before its session or key name is read.
		if (keySpec == null) {
			throw new IllegalArgumentException("NAEParameterSpec is null");
		}	
		else if (!(keySpec.session instanceof KMIPSession)) {
			throw new NAEException("registerKey applies only to KMIP sessions");
		}	
		else if (!keySpec.name.getKeyName().equals(name)) {
			throw new IllegalArgumentException("NAEParameterSpec key name does not match key name parameter");
		}	

		Connection conn;

		try {
			// The name-based lookup is used under the same condition in which saveStickyKeyMapping
			// records the name against a host. This pairs the lookups with those records.
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(keySpec.session, name);
			} else {
				conn = NAESessionBase.getConnection(keySpec.session);
			}
		} catch (Exception e) {
			logger.error("register", "Cannot get connection. {}", e);
			throw new NAEException(e);
		}
		try {
			logger.debug("register", "Sending request via KMIP " + conn.getIPAddress()); 
			// The response is matched by comparing each batch ID, as a string, with this number in
			// decimal. For example, request 42 matches batch ID "42".
			long requestID = conn.nextRequestID();
			Credential cred = null;
			// Credentials come from this object's session, while the connection comes from
			// keySpec.session. If this session is not a KMIP session, the request is sent without
			// credentials.
			if (session != null && (session instanceof KMIPSession)) {
				KMIPSession kmipsession = (KMIPSession)session;
				cred = kmipsession.getCredentials();
			}
			KMIPRequest.writeSecretDataRegisterRequest(conn, requestID, this.name, keySpec.permissions, type, secretData, cred);
			// read response
			KMIPResponse response = new KMIPResponse();
			ResponseMessage responseMessage = readResponse(response, conn);
			// Released as soon as the whole response is read. Errors thrown while reading the
			// payload below do not reach the IOException handler.
			this.releaseConnection(conn);
				
			// Batch items with another ID are skipped. Only the first UniqueIdentifier in the
			// matching payload is kept and returned.
			for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
				if (new String(batchItem.getBatchId().getBatchID()).equals(Long.toString(requestID))) {
					// A null payload counts as a failure and carries the server's result message.
					if (batchItem.getResponsePayload() == null) {
						throw new NAEException(batchItem.getResultMessage().getResultMessage());
					}
					for (Object attr : batchItem.getResponsePayload().getAllResponsePayload()) {
						if (attr instanceof UniqueIdentifier) {
							uniqueIdentifier = (UniqueIdentifier)attr;
							// The sticky mapping is recorded only after the server has returned an
							// identifier.
							saveStickyKeyMapping(keySpec.session, conn);
							return uniqueIdentifier.getUniqueIdentifier();
						}
					}
				}
			}
			// no matching batch item with a unique identifier
			return null;
		} catch (IOException e) {
			// On a write or read failure, the connection is closed and handed back with the flag
			// true instead of the false used on the normal path. An error while handing it back is
			// ignored, so the original failure is the one reported.
			logger.error("register", "Could not write key register request. {}", e);	
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(keySpec.session, conn, true);
			} catch (IOException e1) {		
			} 
			NAEException.throwChainedException("Could not write key register request", e);
		}
		return null;
	}

	/**
	 * Runs only when the cluster synchronization delay is nonzero. Failures are logged and
	 * swallowed, so a successful registration still returns its identifier.
	 */
	private void saveStickyKeyMapping(NAESessionInterface session, Connection conn) {	
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				session.recordKeytoDeviceIPMapping(name, conn.getHostName());
			}
		} catch (Exception e) {
			logger.error("makeConnectionSkicky", "Could not save sticky key.");
		}
	}

	/**
	 * Downloads and returns the SecretData of this object. The SecretData returned 
	 * is in its raw form.
	 * @return the SecretData, or <code>null</code> if an error occurs
	 */
	
	public byte[] export() {
		// Every failure is logged and turned into a null return, so callers must check for null.
		// The connection is chosen without the name.
		KMIPResponse resp = new KMIPResponse();
		Connection conn = null;
		try {
			conn = Session.getConnection(this.session);
			KMIPRequest.writeGetKeyRequest(conn, this.name, this.session);
			byte[] exp = resp.processGetKeyResponse(conn);
			releaseConnection(conn);
			return exp;
		} catch (Exception e) {
			logger.error("export", e.getMessage());
			if (conn != null) {
				discardConnection(conn);
			}
		}
		return null;
	}
	
	
	/**
	 * Same as export(): each call makes a new round trip to the server.
	 */
	public byte[] getSecretData() {
		return export();
	}
	
	
	/**
	 * Provides the list of supported attribute names.
	 * @return An unconstrained, modifiable Set containing all supported attributes. 
	 * @throws NAEException if an NAE error occurs
	 * @throws Exception if a general error occurs
	 */
	public Set<String> listKMIPAttributes() throws NAEException, Exception {
		// Stays empty when no batch item matches or the payload holds no attribute names.
		Set<String> attrs = new HashSet<String>();
		Connection conn;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, name);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}

		logger.debug("listKMIPAttributes", "Send request to NAE Server " + conn.getIPAddress()); 
		long requestID = conn.nextRequestID();
		// Matching uses the batch ID returned by the writer, not requestID.
		long batchid = KMIPRequest.writeAttributeListRequest(conn, requestID, new KeyNameRequest(name), session);
		// read response
		KMIPResponse response = new KMIPResponse();
		ResponseMessage responseMessage = readResponse(response, conn);
		this.releaseConnection(conn);
		for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
			if (new String(batchItem.getBatchId().getBatchID()).equals(Long.toString(batchid))) {
				// Assumes the matching item has a payload. A null payload throws
				// NullPointerException.
				for (Object attr : batchItem.getResponsePayload().getAllResponsePayload()) {
					if (attr instanceof AttributeName) {
						AttributeName attributeName = (AttributeName)attr;
						attrs.add(attributeName.getAttributeName().getName());
					}
				}
			}
		}
		return attrs;
	}

	/**
	 * Deletes this Secret Data object on the NAE Server.
	 */

	public synchronized void delete() {
		Connection conn;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, name);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}
		logger.debug("delete", "Send request to NAE Server " + conn.getIPAddress()); 
		long requestID = conn.nextRequestID();
		// The writer's return value replaces requestID and becomes the ID that the response is
		// matched against.
		requestID = sendDeleteRequest(conn, requestID);
		processDeleteResponse(conn, requestID);
	}

	/**
	 * On a write failure the connection is closed before the chained exception is raised.
	 */
	private long sendDeleteRequest(Connection conn, long requestID) {
		try {
			requestID = KMIPRequest.writeDelRequest(conn, requestID, new KeyNameRequest(name), session);
		} catch (Exception e) {
			discardConnection(conn);
			NAEException.throwChainedException("Could not write secret data del request", e);
		}
		return requestID;
	}

	/**
	 * The name-to-host mapping is removed only after no matching batch item has reported a
	 * failure.
	 */
	private void processDeleteResponse(Connection conn, long requestID) {
		try {
			KMIPResponse processor  = new KMIPResponse();
			ResponseMessage responseMessage = processor.getResponseMessage(conn); 

			for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
				if (new String(batchItem.getBatchId().getBatchID()).equals(Long.toString(requestID))) {
					// Only items with the matching ID are checked. Items with any other ID never
					// fail the delete.
					if (batchItem.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success) {
						throw new NAEException(batchItem.getResultMessage().getResultMessage());
					}
				}
			}	
			logger.info("processKMIPDeleteResponse", "Destroy " + name + " Success");
			if (Config.s_clusterSynchronizationDelay != 0) {
				if (session != null)  session.removeKeyToDeviceIPMapping(name);
			}
			this.releaseConnection(conn);
		} catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {		
			} 
			NAEException.throwChainedException(e);
		}
	}

	/**
	 * Closes the connection and returns it to the pool with the flag true. An error while
	 * returning it is ignored.
	 */
	private void discardConnection(Connection conn) {
		conn.close();
		try {
			NAESessionBase.freeConnectionImpl(session, conn, true);
		} catch (IOException e) {
		}
	}

	/**
	 * Reads the KMIP response; a failed read discards the connection.
	 */
	private ResponseMessage readResponse(KMIPResponse response, Connection conn) {
		try {
			return response.getResponseMessage(conn);
		} catch (RuntimeException e) {
			discardConnection(conn);
			throw e;
		}
	}

	/**
	 * The flag false marks a normal return of the connection. An IOException is wrapped as
	 * NAEException.
	 */
	private void releaseConnection(Connection conn) throws NAEException {
		try {
			NAESessionBase.freeConnectionImpl(session, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		} 
	}

	/**
	 * Gets the values of the specified list of attributes.<br>
	 * The values are returned as a {@link com.dalberex.security.nae.KMIPAttributes} object. <br> 
	 * If the server does not return a requested attribute, it is because the 
	 * server did not recognize the attribute, or there was no value.	
	 * 
	 * @param attributes attributes whose values will be returned
	 * @return KMIP attributes
	 * 
	 * @throws NAEException  if an NAE error occurs
	 * @throws Exception  if a general error occurs
	 */
	public KMIPAttributes getKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
		// The session type is checked before any connection is taken, so a non-KMIP session costs
		// no round trip.
		KMIPAttributes kmipAttributes = new KMIPAttributes();
		if (!(session instanceof KMIPSession)) {
			throw new NAEException("Not a KMIP Session");
		}
		Connection conn;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, this.name);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}

		logger.debug("getKMIPAttributes", "Send get attribute request to server " + conn.getIPAddress()); 
		long requestID = conn.nextRequestID();
		// attributes must not be null; its list selects which values the server returns.
		long batchid = KMIPRequest.writeGetAttributesRequest(conn, requestID, name, ObjectType.ObjectTypes.SecretData, attributes.getAttributes(), session);
		// read response
		KMIPResponse response = new KMIPResponse();
		ResponseMessage responseMessage = readResponse(response, conn);
		this.releaseConnection(conn);
		for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
			if (new String(batchItem.getBatchId().getBatchID()).equals(Long.toString(batchid))) {
				for (Object attr: batchItem.getResponsePayload().getAllResponsePayload()) {
					if (attr instanceof Attribute) {
						kmipAttributes.add((Attribute)attr);
					}
					// A returned identifier is repackaged as an Attribute named UniqueIdentifier
					// with a text value, so callers find it alongside the other attributes.
					if (attr instanceof UniqueIdentifier) {
						Attribute uid = new Attribute();
						uid.setAttributeName(new AttributeName(KMIPAttributeNames.KMIPAttribute.UniqueIdentifier));
						AttributeValue av = new AttributeValue();
						av.setTextStringVal(((UniqueIdentifier)attr).getUniqueIdentifier());
						uid.setAttributeValue(av);
						kmipAttributes.add(uid);
					}
				}
			}
		}
		return kmipAttributes;
	}

	/**
	 * Deletes a list of KMIP attributes associated with a Object.
	 * 
	 * @param attributes  attributes that are to be deleted
	 * @return list of {@link KMIPDeleteResult} for the deleted attributes.
	 * 
	 * @throws NAEException  if an NAE error occurs
	 * @throws Exception  if a general error occurs
	 */
	public ArrayList<KMIPDeleteResult> deleteKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
		// Every entry added to the list carries Success, because any other status throws first.
		ArrayList<KMIPDeleteResult> result = new ArrayList<KMIPDeleteResult>();
		if (!(session instanceof KMIPSession)) {
			throw new NAEException("Not a KMIP Session");
		}
		Connection conn;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, this.name);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}
		logger.debug("deleteKMIPAttributes", "Send delete attribute request to server " + conn.getIPAddress()); 
		long requestID = conn.nextRequestID();
		KMIPRequest.writeDeleteAttributesRequest(conn, requestID, name, ObjectType.ObjectTypes.SecretData, attributes, session);
		// read response
		KMIPResponse response = new KMIPResponse();
		ResponseMessage responseMessage = readResponse(response, conn);
		this.releaseConnection(conn);
		// All batch items are checked without matching on ID. The first failing item throws, and
		// results gathered so far are discarded.
		for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
			KMIPResultStatuses.Statuses resultStatus = batchItem.getResultStatus().getResultStatus(); 
			if (resultStatus != KMIPResultStatuses.Statuses.Success) {
				throw new NAEException(batchItem.getResultMessage().getResultMessage());
			}
			for (Object attr: batchItem.getResponsePayload().getAllResponsePayload()) {
				if (attr instanceof Attribute) {
					AttributeName attributeName = ((Attribute)attr).getAttributeName();
					result.add(new KMIPDeleteResult(attributeName.toString(), resultStatus));
				}
			}
		}
		return result;
	}

	/**
	 * Creates a list of custom KMIP attributes and associates them with the KMIPSecretData.
	 * 
	 * @param attributes custom KMIP attributes that are to be added 
	 * 
	 * @throws NAEException  if an NAE error occurs
	 * @throws Exception  if a general error occurs
	 */
	public void addKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
		if (!(session instanceof KMIPSession)) {
			throw new NAEException("Not a KMIP Session");
		}
		Connection conn;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, this.name);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}
		logger.debug("addKMIPAttributes", "Send add attribute request to server " + conn.getIPAddress()); 
		long requestID = conn.nextRequestID();
		KMIPRequest.writeAddAttributesRequest(conn, requestID, name, ObjectType.ObjectTypes.SecretData, attributes, session);
		// read response
		KMIPResponse response = new KMIPResponse();
		ResponseMessage responseMessage = readResponse(response, conn);
		this.releaseConnection(conn);
		// Any batch item with a non-success status throws. Success returns nothing.
		for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
			KMIPResultStatuses.Statuses resultStatus = batchItem.getResultStatus().getResultStatus(); 
			if (resultStatus != KMIPResultStatuses.Statuses.Success) {
				throw new NAEException(batchItem.getResultMessage().getResultMessage());
			}	
		}
		return;
	}

	/**
	 * Modifies the value of a KMIP attribute applied to an secret data. 
	 * <p>To add an attribute, use KMIPSecretData.addKMIPAttributes()</p>
	 * 
	 * @param attributes custom KMIP attributes that are to be modified
	 * 
	 * @throws NAEException  if an NAE error occurs
	 * @throws Exception  if a general error occurs
	 */
	public void modifyKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
		if (!(session instanceof KMIPSession)) {
			throw new NAEException("Not a KMIP Session");
		}
		Connection conn;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, this.name);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}
		logger.debug("modifyKMIPAttributes", "Send modify attribute request to server " + conn.getIPAddress()); 
		long requestID = conn.nextRequestID();
		KMIPRequest.writeModifyAttributesRequest(conn, requestID, name, ObjectType.ObjectTypes.SecretData, attributes, session);
		// read response
		KMIPResponse response = new KMIPResponse();
		ResponseMessage responseMessage = readResponse(response, conn);
		this.releaseConnection(conn);
		// Same rule as addKMIPAttributes: any non-success item throws.
		for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
			KMIPResultStatuses.Statuses resultStatus = batchItem.getResultStatus().getResultStatus(); 
			if (resultStatus != KMIPResultStatuses.Statuses.Success) {
				throw new NAEException(batchItem.getResultMessage().getResultMessage());
			}	
		}
		return;
	}

	/**
	 * Activates this secret.
	 * @return the unique identifier returned by the server when the 
	 * Secret Data is activated.
	 * @throws Exception if a general error occurs
	 */
	public String activate() throws Exception {
		// Needs the identifier set by register() on this instance. It is read before the session
		// check, so an unregistered instance fails here first.
		String uid = uniqueIdentifier.getUniqueIdentifier();
		if (!(session instanceof KMIPSession)) {
			throw new NAEException("Not a KMIP Session");
		}
		Connection conn;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, this.name);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}
		logger.debug("activate", "Send activate request to server " + conn.getIPAddress()); 
		long requestID = conn.nextRequestID();
		KMIPRequest.writeActivateRequest(conn, requestID, uid, session);

		// read response
		KMIPResponse response = new KMIPResponse();
		ResponseMessage responseMessage = readResponse(response, conn);
		try {
			NAESessionBase.freeConnectionImpl(session, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}	
		for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
			if (new String(batchItem.getBatchId().getBatchID()).equals(Long.toString(requestID))) {
				if (batchItem.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success){ 
					throw new NAEException("Could not revoke: " + batchItem.getResultMessage().getResultMessage());
				}
				for (Object attr: batchItem.getResponsePayload().getAllResponsePayload()) {
					if (attr instanceof UniqueIdentifier) {
						// The server's identifier replaces the local one when present. Otherwise
						// the local identifier is returned.
						uid = ((UniqueIdentifier)attr).getUniqueIdentifier();
						break;
					}
				}
			}
		}	
		return uid;
	}
}
