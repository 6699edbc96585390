package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.Credential;
import com.dalberex.internal.kmip.api.KMIPValueException;
import com.dalberex.internal.kmip.api.NameValue;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.RequestMessage;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.LoadBalancerFactory;
import com.dalberex.internal.session.Session;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.security.Key;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A session whose connections speak KMIP on the KMIP_Port of each configured server. There is no
 * separate login: every request carries the session's Credential in its header.
 */
public class KMIPSession extends Session implements NAESessionInterface {

	private static final DalberexLogger log = new DalberexLogger("dalberex.security.nae.KMIPSession");

	/**
	 * While true, KMIP requests written on this session's connections are queued by KMIPBatch
	 * instead of being sent.
	 */
	public AtomicBoolean isBatching = new AtomicBoolean(false);

	private final String userName;
	private final char[] password;

	KMIPSession(String userName, char[] password, NAEClientCertificate clientCertificate)
			throws IOException, XMLException {
		super(clientCertificate == null
				? LoadBalancerFactory.createLoadBalancer(LoadBalancerFactory.BalancerType.KMIP)
				: LoadBalancerFactory.createLoadBalancer(LoadBalancerFactory.BalancerType.KMIP,
						clientCertificate.getAlias(), clientCertificate.getPassword(), null));
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Opens a KMIP session that authenticates with the given user and password.
	 * 
	 * @param userName the user
	 * @param password the user's password
	 * @return the session
	 * @exception NAEException if the session cannot be opened
	 */
	public static KMIPSession getSession(String userName, String password) throws NAEException {
		return getSession(userName, password == null ? null : password.toCharArray(), null);
	}

	public static KMIPSession getSession(String userName, char[] password) throws NAEException {
		return getSession(userName, password, null);
	}

	/**
	 * Opens a KMIP session over TLS with the given client certificate, and with the user and
	 * password when both are given.
	 */
	public static KMIPSession getSession(String userName, char[] password, NAEClientCertificate certificate)
			throws NAEException {
		try {
			return new KMIPSession(userName, password, certificate);
		} catch (Exception e) {
			log.error("getSession", "Cannot get KMIP session. {}", e);
			throw new NAEException(e);
		}
	}

	/**
	 * @return the Credential to put in each request header, or null when the session has no user
	 */
	public Credential getCredentials() {
		if (userName == null || password == null) {
			return null;
		}
		try {
			return new Credential(userName, new String(password));
		} catch (KMIPValueException e) {
			throw new NAEException(e.getMessage());
		}
	}

	/**
	 * Finds the objects whose attributes match; with no attributes, every object the user may see.
	 * 
	 * @param attrs the attributes to match, or null
	 * @return the unique identifiers found, in the server's order
	 */
	public Set<String> locate(KMIPAttributes attrs) {
		Set<String> found = new LinkedHashSet<String>();
		for (Object item : send("locate", attrs, null)) {
			if (item instanceof UniqueIdentifier) {
				found.add(((UniqueIdentifier) item).getUniqueIdentifier());
			}
		}
		return found;
	}

	/**
	 * Reads the object type and name of an object and returns the key object for it: an
	 * NAEPublicKey, NAEPrivateKey or NAESecretKey, or null for any other kind of object.
	 */
	public Object getManagedObject(String uid) {
		ObjectType.ObjectTypes type = null;
		String name = null;
		for (Object item : send("getManagedObject", null, uid)) {
			if (!(item instanceof Attribute)) {
				continue;
			}
			Attribute attr = (Attribute) item;
			AttributeValue value = attr.getAttributeValue();
			if (attr.getAttributeName().getAttributeName() == KMIPAttributeNames.KMIPAttribute.ObjectType) {
				for (ObjectType.ObjectTypes t : ObjectType.ObjectTypes.values()) {
					if (t.getValue() == value.getEnumerationVal()) {
						type = t;
					}
				}
			} else if (attr.getAttributeName().getAttributeName() == KMIPAttributeNames.KMIPAttribute.Name) {
				for (Object member : value.getAttributes()) {
					if (member instanceof NameValue) {
						name = ((NameValue) member).getNameValue();
					}
				}
			}
		}
		if (type == ObjectType.ObjectTypes.PublicKey) {
			return new NAEPublicKey(name, this);
		} else if (type == ObjectType.ObjectTypes.PrivateKey) {
			return new NAEPrivateKey(name, this);
		} else if (type == ObjectType.ObjectTypes.SymmetricKey) {
			return new NAESecretKey(name, this);
		}
		return null;
	}

	/**
	 * While the session is batching, connections come through NAESessionBase.getFirstConnection,
	 * which maps them to this session for KMIPBatch. (Session's constructor already takes one,
	 * before isBatching is set.)
	 */
	@Override
	public Connection getConnectionImpl() throws IOException, XMLException {
		return isBatching != null && isBatching.get() ? NAESessionBase.getFirstConnection(this) : super.getConnectionImpl();
	}

	/**
	 * Ends a batch: clears isBatching and sends the requests queued since it was set, all in one
	 * message.
	 * 
	 * @return the unique identifiers the answer carries, in the order of its batch items
	 * @exception NAEException if the message cannot be sent or an item failed
	 */
	public List<String> sendBatch() {
		isBatching.set(false);
		RequestMessage batch = KMIPBatch.takeBatch(this);
		List<String> uids = new ArrayList<String>();
		if (batch == null) {
			return uids;
		}
		Connection conn = null;
		try {
			conn = getConnectionImpl();
			KMIPRequest.writeRequest(conn, batch, "sendBatch", "Writing KMIP batch");
			KMIPResponse response = new KMIPResponse();
			ResponseMessage rm = response.getResponseMessage(conn);
			freeConnectionImpl(conn, false);
			conn = null;
			response.checkAllBatchResults(rm);
			for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
				for (Object item : rbi.getResponsePayload().getAllResponsePayload()) {
					if (item instanceof UniqueIdentifier) {
						uids.add(((UniqueIdentifier) item).getUniqueIdentifier());
					}
				}
			}
			return uids;
		} catch (IOException | XMLException e) {
			log.error("sendBatch", "KMIP batch failed. {}", e);
			throw new NAEException(e);
		} finally {
			if (conn != null) {
				try {
					freeConnectionImpl(conn, true);
				} catch (IOException e) {
					// the batch has already failed
				}
			}
		}
	}

	/**
	 * Sends a Locate (uid null) or a GetAttributes of type and name (uid given) and returns the
	 * payload items of the answer.
	 */
	private ArrayList<Object> send(String op, KMIPAttributes attrs, String uid) {
		Connection conn = null;
		try {
			conn = getConnectionImpl();
			long id = conn.nextRequestID();
			if (uid == null) {
				KMIPRequest.writeLocateRequest(conn, id, attrs == null ? null : attrs.attributes, this);
			} else {
				KMIPRequest.writeTypeNameRequest(conn, id, uid, this);
			}
			KMIPResponse response = new KMIPResponse();
			ResponseMessage rm = response.getResponseMessage(conn);
			freeConnectionImpl(conn, false);
			conn = null;
			response.checkAllBatchResults(rm);
			ArrayList<Object> items = new ArrayList<Object>();
			for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
				if (rbi.getResponsePayload() != null) {
					items.addAll(rbi.getResponsePayload().getAllResponsePayload());
				}
			}
			return items;
		} catch (IOException | XMLException e) {
			log.error(op, "KMIP request failed. {}", e);
			throw new NAEException(e);
		} finally {
			if (conn != null) {
				try {
					freeConnectionImpl(conn, true);
				} catch (IOException e) {
					// the request has already failed
				}
			}
		}
	}

	@Override
	public String getUser() {
		return userName == null ? super.getUser() : userName;
	}

	/**
	 * KMIP sessions keep no local key cache: no cache passphrase, no cached keys.
	 */
	public char[] getPassphrase() {
		return null;
	}

	public Key getLocalKey(NAEKey key) {
		return null;
	}

	public byte[] getLocalDefaultIV(String keyName) {
		return null;
	}

	public void cacheLocalKey(NAEKey key, KeyExportData[] keyData, boolean allVersion) {
	}

	public ImmutableNAEKey getKeyUnchecked(String keyName) {
		return null;
	}

	public ImmutableNAEKey getKey(String keyName) {
		return null;
	}

	/**
	 * Audit records are an XML request; KMIP has none.
	 */
	public void logEvent(String action) {
		throw new NAEException("logEvent is not supported on KMIP sessions");
	}

	public boolean isFipsInit() {
		return false;
	}

	public void fipsInit() {
	}

	/**
	 * The crypto message is set only on NAESession.
	 */
	@Deprecated
	public String getCryptoMessage() {
		return null;
	}
}
