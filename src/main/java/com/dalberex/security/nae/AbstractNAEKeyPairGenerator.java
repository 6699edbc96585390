/*
 * Creates a key pair on the key server from the values initialize copies out of an
 * NAEParameterSpec into the instance fields. generateKeyPair takes a connection from the session,
 * writes an XML key generation request, and reads the answer as a KMIP response message for a
 * KMIPSession or through KeyGenResponseProcessor otherwise. When cluster synchronization is on, it
 * then records which server made the key. It hands the connection back and returns key objects
 * that carry only the key name and the session. Both public entry points are synchronized, since
 * they share these fields.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.session.Connection;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The base KeyPairGenerator class. Like the key generators, it is initialized with an
 * {@link NAEParameterSpec NAEParameterSpec} naming the key and its options; each
 * generateKeyPair() then creates the pair on the server and needs a new initialize.
 */
abstract class AbstractNAEKeyPairGenerator extends KeyPairGeneratorSpi {

	static final DalberexLogger s_logger = new DalberexLogger("dalberex.security.nae.AbstractNAEKeyPairGenerator");

	/**
	 * On the non-KMIP path this may be replaced, after generation, by the name the server returns
	 * for a random key.
	 */
	KeyName _keyName;
	int _keyLength;
	final AlgorithmName _algorithmName;
	PermissionList _permissions;
	boolean _exportable;
	boolean _deletable;
	/**
	 * Holds the spec's versioned flag, which is sent as the key generation options.
	 */
	boolean _keyGenOptions;
	CustomAttributes _attributes;
	NAESessionInterface _session;
	String _keyowner;
	/**
	 * Set only by a successful initialize with a spec, and cleared at the start of every
	 * generateKeyPair, even one that then fails.
	 */
	boolean _inited = false;

	AbstractNAEKeyPairGenerator(String algorithmName) {
		_algorithmName = new AlgorithmName(algorithmName);
	}

	/**
	 * This method is not supported: the key name and options come with an NAEParameterSpec.
	 */
	@Override
	public void initialize(int keysize, SecureRandom random) {
		s_logger.error("initialize", "This method is not supported.");
		throw new UnsupportedOperationException(
				"This method is not supported.  Call initialize(NAEParameterSpec) to set the key name and other key params before generating the key pair");
	}

	@Override
	public synchronized void initialize(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		// The SecureRandom is never used. Any other spec type, including null, is rejected before
		// any field changes.
		if (!(params instanceof NAEParameterSpec)) {
			throw new InvalidAlgorithmParameterException("NAEParameterSpec expected");
		}
		NAEParameterSpec spec = (NAEParameterSpec) params;
		// spec.name must be set; only its key name text is copied into a new KeyName.
		_keyName = new KeyName(spec.name.getKeyName());
		_keyLength = spec.length;
		// A null permission list stays null, and no list is built for it.
		_permissions = (spec.permissions != null) ? new PermissionList(spec.permissions) : null;
		_exportable = spec.exportable;
		_deletable = spec.deletable;
		_keyGenOptions = spec.versioned;
		_attributes = spec.attributes;
		_session = spec.session;
		_keyowner = spec.getKeyowner();
		_inited = true;
	}

	/**
	 * Writes the key generation request for the key pair.
	 */
	void writeKeyGenRequest(Connection conn, long requestID) throws IOException {
		// The version string comes from the connection, and getVersionPerRequest decides whether
		// it is written into this request.
		XMLRequest.writeKeyGenRequest(conn, requestID, _keyName, _keyLength, _algorithmName, _permissions,
				_exportable, _deletable, _keyGenOptions, _attributes, conn.getVersionString(),
				conn.getVersionPerRequest(), _keyowner);
	}

	@Override
	public synchronized KeyPair generateKeyPair() {

        s_logger.entry("generateKeyPair");
        if (!_inited) {
            s_logger.error("generateKeyPair", "The key pair generator should be initalized");
            throw new IllegalStateException(
                    "The key pair generator should be initialized using  "
                            + "initialize(NAEParameterSpec) before each  invocation "
                            + "of generateKeyPair()");
        }

        // after the key pair generator has been used to generate a key pair, then it is de-initalized
        _inited = false;

        Connection conn = null;

        try {

            // Any failure, checked or not, becomes an NAEException. Since _inited is already
            // false, a retry needs a new initialize.
            conn = NAESessionBase.getConnection(_session) ;

        } catch (Exception e) {
            s_logger.error("generateKeyPair", "Cannot get connection. ", e);
            throw new NAEException(e);
        }

        s_logger.debug("generateKeyPair", "Send request to NAE Server "
                + conn.getIPAddress());

        // The id is also passed as text to the response processor, which uses it to match the
        // answer to this request.
        long requestID = conn.nextRequestID();

        try {
        	writeKeyGenRequest(conn, requestID);
        } catch (IOException e) {
            // The connection is closed and then handed back with true, while the success path uses
            // false. An IOException while freeing is dropped, so the caller sees the write error.
            conn.close();
            s_logger.error("generateKeyPair", "Could not write key gen request {}",e);
            try {
                NAESessionBase.freeConnectionImpl(_session,conn,true);
            } catch (IOException e1) {
            }
            throw new NAEException("Could not write key gen request", e);
        }

        try {
			// This branch only checks result statuses. It neither renames a random key nor logs
			// success.
			if (_session instanceof KMIPSession) {
				KMIPResponse r = new KMIPResponse();
				ResponseMessage rm = r.getResponseMessage(conn);
				// fail on the first batch item that did not succeed
				for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
					KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
					if (rs != KMIPResultStatuses.Statuses.Success) {
						// The server's result message becomes the text of this exception. The
						// catch below wraps it again in "Could not process key gen response".
						throw new NAEException(rbi.getResultMessage().getResultMessage());
					}
				}
			}else {
			 KeyGenResponseProcessor processor = new KeyGenResponseProcessor();
	            processor.processResponse(conn, Long.toString(requestID));

	            // Renamed only when the spec's name was marked random and the server sent a name
	            // back.
	            if (_keyName != null && _keyName.isRandomKey()
	                    && processor.getKeyName() != null) {
	                _keyName = new KeyName(processor.getKeyName());
	            }

	            s_logger.info("generateKeyPair", "[" + conn.getLogString() + "] [-] ["
	                    + new Long(requestID)
	                    + "] [op=KeyGen] [" + _keyName.getKeyName() + "] Success");
			}
        } catch (Exception e) {
            conn.close();
            s_logger.error("generateKeyPair", "Could not process key gen response. {}",e);
            try {
                NAESessionBase.freeConnectionImpl(_session,conn,true);
            } catch (IOException e1) {
            }
            throw new NAEException("Could not process key gen response", e);
        }
        try {
            // Runs only when the delay is non-zero. Any failure here is logged and ignored, and
            // the pair is still returned.
            if(Config.s_clusterSynchronizationDelay != 0 ) {
                // save ip address of box , from where key is generated.
                if (_session == null) {
                    // A null session is replaced by the provider's session, which is then also
                    // used to free the connection and to build the returned keys.
                    _session = DalberexProvider.getSession();
                }
                _session.recordKeytoDeviceIPMapping(_keyName.getKeyName(),conn.getIPAddress());
            }
        } catch (Exception e) {
            s_logger.error("generateKeyPair","Could not save sticky key.");
        }

        try {
            NAESessionBase.freeConnectionImpl(_session,conn,false);
        } catch (IOException e) {
        }

        // No key material is fetched here: both keys refer to the server key by name through the
        // session.
        NAEPublicKey publicKey = new NAEPublicKey(_keyName.getKeyName(), _session);

        NAEPrivateKey privateKey = new NAEPrivateKey(_keyName.getKeyName(), _session);

        KeyPair toReturn = new KeyPair(publicKey, privateKey);

        s_logger.exit("generateKeyPair: " + toReturn);
        return toReturn;
    }
}
