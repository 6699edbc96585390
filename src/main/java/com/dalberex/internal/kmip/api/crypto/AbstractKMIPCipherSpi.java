/*
 * Holds the state shared by every KMIP cipher variant and runs one encrypt or decrypt round trip
 * with the key server. An init overload records mode, spec and session with either a key name or a
 * key UID, and subclasses then set the cryptographic parameters. doFinal requires a prior init. It
 * borrows a connection from the session, resolves the UID by name lookup when needed, asks the
 * subclass for the IV, sends the request and returns the parsed result. After each call, a finally
 * block hands the connection back and cleans the parameters.
 */
package com.dalberex.internal.kmip.api.crypto;

import com.dalberex.internal.kmip.api.CryptographicParameters;
import com.dalberex.internal.kmip.api.IVCounterNonce;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.XMLException;
import com.dalberex.security.nae.KMIPAttributeNames;
import com.dalberex.security.nae.KMIPAttributes;
import com.dalberex.security.nae.KMIPRequest;
import com.dalberex.security.nae.KMIPResponse;
import com.dalberex.security.nae.KMIPSession;
import com.dalberex.security.nae.NAEException;
import com.dalberex.security.nae.NAESessionBase;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

/**
 * This class provides encryption and decryption operations for various AES and RSA algorithms using
 * DalberexProvider session.
 **/
public abstract class AbstractKMIPCipherSpi {
	
	/**
	 * doFinal compares this only with KMIPCipher.ENCRYPT_MODE, so any other value is treated as
	 * decrypt.
	 */
	private int opmode;
	private String keyName;
	private KMIPParameterSpec spec;
	private KMIPSession session;
	/**
	 * Server identifier of the key. The UID init sets it directly; otherwise doFinal fills it in
	 * after a name lookup and caches it.
	 */
	private String uid;
	private boolean initialized;
	protected CryptographicParameters param;

	/**
	 * @param opmode one of the following constants
	 * {@value com.dalberex.internal.kmip.api.crypto.KMIPCipher#ENCRYPT_MODE} or
	 * {@value com.dalberex.internal.kmip.api.crypto.KMIPCipher#DECRYPT_MODE} indicating work mode.
	 * 
	 * @param keyName key name
	 * 
	 * @param spec Initialization vector details
	 * 
	 * @param session DalberexProvider session
	 */
	public void init(int opmode, String keyName, KMIPParameterSpec spec, KMIPSession session) {
		// Clearing uid stops a UID cached for an earlier key from being reused, so doFinal looks
		// it up again from the new name.
		this.opmode = opmode;
		this.keyName = keyName;
		this.spec = spec;
		this.session = session;
		this.initialized = true;
		this.uid = null;
	}
	
	/**
	 * @param opmode one of the following constants
	 * {@value com.dalberex.internal.kmip.api.crypto.KMIPCipher#ENCRYPT_MODE} or
	 * {@value com.dalberex.internal.kmip.api.crypto.KMIPCipher#DECRYPT_MODE} indicating work mode.
	 * 
	 * @param spec Initialization vector details
	 * 
	 * @param session DalberexProvider session
	 * 
	 * @param uid key unique identifier
	 */
	public void init(int opmode, KMIPParameterSpec spec, KMIPSession session, String uid) {
		this.opmode = opmode;
		this.uid = uid;
		this.spec = spec;
		this.session = session;
		this.initialized = true;
		// Only the UID is kept, so doFinal sends it as given and never performs a name lookup.
		this.keyName = null;
	}

	public int getOpmode() {
		return opmode;
	}
	

	public String getKeyName() {
		return keyName;
	}
	

	public KMIPParameterSpec getSpec() {
		return spec;
	}


	public KMIPCryptoResult doFinal(byte[] data) {
		checkForCipherIntialization();
		long batchID = 0;
		Connection conn = getConnection();
		// Each request gets a fresh ID from this connection to use as its batch ID.
		batchID = conn.nextRequestID();
		KMIPCryptoResult result = null;
		try {
			try {
				// The resolved UID is stored, so later doFinal calls on this cipher skip the
				// locate round trip.
				if(getUid() == null){
					setUid(fetchUID());
					if(getUid() == null){
						throw new NAEException("Key not found: " + getKeyName());
					}
				}
				IVCounterNonce iv = null;
				// Without a spec no IV is sent; for CBC encryption the subclass has asked the
				// server to generate one instead.
				if(spec != null) {
					iv = new IVCounterNonce(getIV(spec));
				}
				if (getOpmode() ==  KMIPCipher.ENCRYPT_MODE){
					result = sendEncrypt(data, batchID, conn, iv);
				}else{
					result = sendDecrypt(data, batchID, conn, iv);
				}
				// Rejects a response that names a different key than the one the request used.
				if(!getUid().equals(result.getUid())){
					throw new NAEException("Request and Response Id doesn't match.");
				}
			}catch (Exception e) {
				// Every failure, including the checks above, reaches the caller as an NAEException
				// carrying only the original message.
				throw new NAEException(e.getMessage());
			}
		} finally {
			try {
				// Runs after success and failure alike, and the connection is released back
				// through the session.
				if(param != null ) {
					param.clean();
				}
				NAESessionBase.freeConnectionImpl(getSession(), conn, false);
			} catch (IOException e) {
				throw new NAEException(e);
			}
		}
		return result;
	}
	
	public abstract byte[] getIV(KMIPParameterSpec spec);
	
		
	private KMIPCryptoResult sendDecrypt(byte[] data, long batchID, Connection conn,
			IVCounterNonce iv) throws IOException {
		KMIPRequest.writeDecryptRequest(conn, batchID, getUid(), getSession(), data, param, iv);
		KMIPResponse response = new KMIPResponse();
		return response.getDecryptedResult(response
				.getResponseMessage(conn));
	}
	
	private KMIPCryptoResult sendEncrypt(byte[] data, long batchID, Connection conn,
			IVCounterNonce iv) throws IOException {
		KMIPRequest.writeEncryptRequest(conn, batchID, getUid(), getSession(), data, param, iv);
		KMIPResponse response = new KMIPResponse();
		return response
				.getEncryptedResult(response.getResponseMessage(conn));
	}

	protected Connection getConnection() {
		Connection conn = null;
		try {
			conn = NAESessionBase.getConnection(getSession());
		} catch (XMLException x) {
			throw new NAEException("Exception getting KMIP connection to server");
		} catch (IOException x) {
			throw new NAEException("Exception getting KMIP connection to server");
		}
		return conn;
	}
	
	/**
	 * Returns the first identifier the locate result yields. If several objects share the name,
	 * which one wins depends on the set's iteration order, and null means none matched.
	 */
	protected String fetchUID(){
		KMIPAttributes queryAttributes = new KMIPAttributes();
		queryAttributes.addName(KMIPAttributeNames.KMIPAttribute.Name, keyName);
		Set<String> managedObjectIdentifiers = session.locate(queryAttributes);
		Iterator<String> iterator = managedObjectIdentifiers.iterator();
		if(iterator.hasNext()){
			String uid = (String)iterator.next();
			return uid;
		}
		return null;
	}
	
	
	protected void checkForCipherIntialization() {
		if (!isCipherInitialized()) {
			throw new NAEException("KMIPCipher is not initialized");
		}
	}

	public KMIPSession getSession() {
		return session;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public boolean isCipherInitialized() {
		return this.initialized;
	}

	protected CryptographicParameters getParam() {
		return param;
	}

	protected void setParam(CryptographicParameters param) {
		this.param = param;
	}
	
}
