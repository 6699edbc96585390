/*
 * Generates a named secret key on a server through the JCE KeyGeneratorSpi contract. Only the
 * NAEParameterSpec form of engineInit is accepted. It copies the spec into fields and sets
 * initialized. engineGenerateKey requires that flag and clears it, so every key needs a fresh
 * init. It then takes a connection, sends an XML or KMIP request depending on kmipMode, reads the
 * reply, optionally records which host holds the key, releases the connection, and returns a key
 * handle.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.kmip.api.Credential;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.session.Connection;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

class NAEKeyGenerator extends KeyGeneratorSpi {
	
	private static final DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.AbstractNAEKeyGenerator");
	
	/**
	 * Its getKeyName value is used in logs, in the key-to-host mapping and in the returned key.
	 */
	private KeyNameRequest keyName = null;

	/**
	 * Stays -1 until engineInit copies the spec length.
	 */
	private int keyLength = -1;

	/**
	 * May be null. engineGenerateKey replaces null with DalberexProvider.getSession() only when
	 * the cluster synchronization delay is nonzero.
	 */
	private NAESessionInterface session = null;

	/**
	 * Set true last in the typed engineInit and cleared at the start of each engineGenerateKey, so
	 * two generateKey calls need two init calls.
	 */
	private boolean initialized = false;
	
	AlgorithmName algorithm;
	boolean isExportable = true;
	boolean isDecryptable = true;
	boolean isRequired = false;
	PermissionList objectGroup = null;
	
	/**
	 * Value of Custom Attributes
	 */
	CustomAttributes customAttributes = null;
	
	/**
	 * Kept because writeKmipRequest reads paramSpec.permissions directly, while the XML path uses
	 * the objectGroup wrapper.
	 */
	NAEParameterSpec paramSpec;

	/**
	 * Value of KMIP attributes
	 */
	KMIPAttributes kmipAttributes;
	
	/**
	 * Chooses between the KMIP writer and reader (true) and the XML ones (false).
	 */
	boolean kmipMode = false;

	/**
	 * The null check runs before AlgorithmName, which also rejects empty names and names over 256
	 * bytes.
	 */
	NAEKeyGenerator(String algoName) {
		if (algoName == null)
			throw new IllegalArgumentException("Null algorithm name");
		algorithm = new AlgorithmName(algoName);
	}

	/**
	 * Always throws. Only the NAEParameterSpec overload can supply the name and session that key
	 * generation needs.
	 */
	@Override
	protected void engineInit(SecureRandom rand) {
		logger.error("engineInit", "This method is not supported.");
		throw new UnsupportedOperationException("This method is not supported."
				+ "  Call init(NAEParameterSpec) to set the key name and other key params before generating the key");
	}

	/**
	 * The random source is ignored. Being synchronized with engineGenerateKey keeps fields from
	 * changing during a generation.
	 */
	@Override
	protected synchronized void engineInit(AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidAlgorithmParameterException {
		logger.entry("engineInit");
		// Null also fails instanceof, so any non-NAEParameterSpec input throws before a field is
		// touched, leaving earlier settings intact.
		if (!(params instanceof NAEParameterSpec)) {
			logger.error("engineInit",
					"An instance of NAEParameterSpec expected");
			throw new InvalidAlgorithmParameterException(
					"An instance of NAEParameterSpec expected");
		}

		paramSpec = (NAEParameterSpec) params;
		keyName = paramSpec.name;
		keyLength = paramSpec.length;
		session = paramSpec.session;
		isExportable = paramSpec.exportable;
		isDecryptable = paramSpec.deletable;
		isRequired = paramSpec.versioned;
		customAttributes = paramSpec.attributes;
		kmipAttributes = paramSpec.kmipAttributes;
		kmipMode = paramSpec.kmip;
		// Permissions are wrapped only when present; a null list clears objectGroup.
		objectGroup = null;
		if (paramSpec.permissions != null) {
			objectGroup = new PermissionList(paramSpec.permissions);
		}
		
		logger.exit("engineInit");
		initialized = true;
	}

	@Override
	protected void engineInit(int keysize, SecureRandom random) {
		logger.error("engineInit", "This method is not supported.");
		throw new UnsupportedOperationException("This method is not supported."
				+ "call "
				+ "KeyGenerator"
				+ ".init(NAEParameterSpec) to"
				+ "set the key name and other key params before generating the key");
	}

	@Override
	protected synchronized SecretKey engineGenerateKey() {
		logger.entry("engineGenerateKey");
		if (!initialized) {
			logger.error("engineGenerateKey",
					"The key generator should be initialized using\n "
							+ "init(NAEParameterSpec) before each invocation of generateKey()");
			throw new IllegalStateException(
					"The key generator should be initialized using\n "
							+ "init(NAEParameterSpec) before each invocation of "
							+ "  generateKey()");
		}
		// Cleared before connecting, so even a failed attempt requires a new init.
		initialized = false;
		Connection conn = null;
		KeyGenResponseProcessor response = null;
		try {
			// No connection exists yet on failure, so the error is only wrapped in NAEException.
			conn = NAESessionBase.getConnection(session);
		} catch(Exception e) {
			logger.error("engineGenerateKey", "Cannot get connection. {}", e);
			throw new NAEException(e);
		}
		
		// The same id is passed to the writer and the reader so the response can be matched to
		// this request. The XML reader takes it as a string.
		long id = conn.nextRequestID();

		if (!kmipMode) {
			writeXmlRequest(conn, id);			
			processXmlResponse(conn, id);
		} else {
			writeKmipRequest(conn, id);
			// processKmipResponse declares Exception, so everything it throws is rewrapped in
			// NAEException here.
			try {
				processKmipResponse(conn, id);
			} catch (Exception e1) {
				logger.error("engineGenerateKey", "Error processing KMIPSecretKeyResponse {}", e1);
				throw new NAEException(e1);
			}
		}
		try {
			// Recording the key's host only happens with a nonzero delay. Failures are logged and
			// do not stop key generation.
			if (Config.s_clusterSynchronizationDelay != 0) {
				if (session == null) {
					session = DalberexProvider.getSession();
				}
				session.recordKeytoDeviceIPMapping(keyName.getKeyName(), conn.getHostName());
			}
		} catch (Exception e1) {
			logger.error("engineGenerateKey", "Could not save sticky key.");

		}

		try {
			// The success path releases with false. If the release fails, NAEException is thrown
			// even though the key was already generated on the server.
			NAESessionBase.freeConnectionImpl(session, conn, false);
		} catch (Exception e) {
			logger.error("engineGenerateKey", "Could not replicate key: {}", e);
			throw new NAEException("Could not replicate key", e); 
		}

		// The handle carries only the key name and session, not key material.
		SecretKey key = new NAESecretKey(keyName.getKeyName(), session);

		logger.exit("engineGenerateKey", key);
		return key;
	}

	/**
	 * On write failure it closes the connection, releases it with true, ignores an IOException
	 * from the release, and throws. The caller must not release the connection again.
	 */
	private void writeXmlRequest(Connection conn, long id) throws NAEException {
		logger.debug("generateXMLSecretKeyRequest",
				"Send XML request to NAE Server {}",
				conn.getIPAddress());
		try {
			// The protocol version values come from the connection, so each request uses the
			// version that connection reports.
			XMLRequest.writeKeyGenRequest(conn, id, keyName, keyLength, algorithm, objectGroup, isExportable, isDecryptable,isRequired,customAttributes, conn.getVersionString(), conn.getVersionPerRequest());
		} catch (Exception ex) {
			conn.close();
			logger.error("generateXMLSecretKeyRequest", 
					"Could not write key gen request: {}", ex);
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ie) {
				// ignore.
			}
			throw new NAEException("Could not write key gen request", ex);
		}
	}

	/**
	 * Reads the XML key generation response; on failure the connection is closed and released.
	 */
	private void processXmlResponse(Connection conn, long id) throws NAEException {
		try {
			// A new processor is built per call, so no parse state carries over between keys.
			KeyGenResponseProcessor response = new KeyGenResponseProcessor();
			response.processResponse(conn, Long.toString(id));
			// The user field logs as an empty string when no session was supplied.
			logger.info("processXMLSecretKeyResponse", "[{}] [-] [{}] [{}] [op={}] [{}] {}",
					conn.getLogString(), (session != null) ? session.getUser() : "", new Long(id), "KeyGen", keyName.getKeyName(), "Success");
		} catch (Exception ex) {
			logger.error("processXMLSecretKeyResponse", "Could not process key gen response: {}", ex);
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ie) {
				logger.error("processXMLSecretKeyResponse", "got exception while free connection:"+ie);
			}
			throw new NAEException("Could not process key gen response", ex);
		}
	}
	
	/**
	 * On failure it releases the connection with true and throws NAEException. A release
	 * IOException is logged, not rethrown.
	 */
	private void writeKmipRequest(Connection conn, long id) throws NAEException {
		logger.debug("generateKMIPSecretKeyRequest",
				"Send KMIP request to NAE Server {}",
				conn.getIPAddress());
		try {
			Credential cred = null;
			// Credentials are only taken from a KMIPSession. Any other session, or none, sends
			// null credentials.
			if(session instanceof KMIPSession && session != null) {
				cred = ((KMIPSession) session).getCredentials();
			}

			// The raw permissions from the spec are passed, not the objectGroup wrapper, and the
			// object type is always SymmetricKey.
			KMIPRequest.writeKeyGenRequest(conn, id, keyName, ObjectType.ObjectTypes.SymmetricKey, keyLength, 
					paramSpec.permissions, algorithm, kmipAttributes, cred);
		} catch (Exception ex) {
			logger.error("generateKMIPSecretKeyRequest", 
					"Exception writing KMIP key gen request: {}", ex);
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ie) {
				logger.error("generateKMIPSecretKeyRequest", "Exception closing connection: {}", ie);
			}
			throw new NAEException("Could not write KMIP key gen request", ex);
		}
	}
	
	/**
	 * Reads the KMIP key generation response; on failure the connection is closed and released.
	 */
	private void processKmipResponse(Connection conn, long id) throws Exception {
		try {
			// On any error the connection is closed and released with true before the exception is
			// rethrown as NAEException.
			KMIPResponse response = new KMIPResponse();
			response.processSecretKeyResponse(conn, id);
			logger.info("processKMIPSecretKeyResponse", "[{}] [-] [{}] [{}] [op={}] [{}] {}",
					conn.getLogString(), (session != null) ? session.getUser() : "", new Long(id), "KeyGen", keyName.getKeyName(), "Success");
		} catch (Exception ex) {
			logger.error("processKMIPSecretKeyResponse", "Could not process key gen response: {}", ex);
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ie) {
				// ignore
			}
			throw new NAEException("Could not process key gen response", ex);
		}
	}
}
