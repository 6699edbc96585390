package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.session.Connection;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The {@code ECCKeyPairGenerator} class is used to generate ECC key pairs.
 * 
 * 
 * @see ECCParameterSpec
 */
public class ECCKeyPairGenerator extends AbstractNAEKeyPairGenerator {
	/**
	 * Set by initialize and kept after generateKeyPair resets _inited.
	 */
	protected ECCParameterSpec.CurveId curveId = null;
	
	public ECCKeyPairGenerator() {
		super("EC");
	}
	
	@Override
	public synchronized void initialize(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		
		
		// A null or non-ECC spec throws NAEException, not InvalidAlgorithmParameterException.
		if(!(params instanceof ECCParameterSpec)) {
			// if not instance of ECCParameterSpec
			throw new NAEException("Invalid parameter spec");
		}
		
		// Updated before super.initialize, so it changes even if that call throws.
		curveId = ((ECCParameterSpec) params).curveId;
		super.initialize(params, random);
		
		
	}
	
	
	@Override
	public synchronized KeyPair generateKeyPair() {

        s_logger.entry("generateKeyPair");
        // The initialized flag is cleared below, before any network call, so every call, even a
        // failed one, needs a new initialize.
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

            conn = NAESessionBase.getConnection(_session) ;

        } catch (Exception e) {
            s_logger.error("generateKeyPair", "Cannot get connection. ", e);
            throw new NAEException(e);
        }

        s_logger.debug("generateKeyPair", "Send request to NAE Server "
                + conn.getIPAddress());

        long requestID = conn.nextRequestID();

        try {
        	XMLRequest.writeKeyGenRequestForECC(conn, requestID, _keyName, _keyLength,
                    _algorithmName, _permissions, _exportable,
                    _deletable, _keyGenOptions, _attributes, conn.getVersionString(), conn
                            .getVersionPerRequest(), curveId, _keyowner);
        } catch (IOException e) {
            conn.close();
            s_logger.error("generateKeyPair", "Could not write key gen request {}",e);
            try {
                NAESessionBase.freeConnectionImpl(_session,conn,true);
            } catch (IOException e1) {
            }
            throw new NAEException("Could not write key gen request", e);
        }

        try {
			// For KMIP sessions only batch statuses are checked, and a random key name is never
			// replaced.
			if (_session instanceof KMIPSession) {
				KMIPResponse r = new KMIPResponse();
				ResponseMessage rm = r.getResponseMessage(conn);
				// fail on the first batch item that did not succeed
				for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
					KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
					if (rs != KMIPResultStatuses.Statuses.Success) {
						throw new NAEException(rbi.getResultMessage().getResultMessage());
					}
				}
			}else {
			 KeyGenResponseProcessor processor = new KeyGenResponseProcessor();
	            processor.processResponse(conn, Long.toString(requestID));

	            // A random key name is swapped for the name the server assigned, so the returned
	            // keys refer to the stored key.
	            if (_keyName != null && _keyName.isRandomKey()
	                    && processor.getKeyName() != null) {
	                _keyName = new KeyName(processor.getKeyName());
	            }

	            s_logger.info("generateKeyPair", "[" + conn.getLogString() + "] [-] ["
	                    + new Long(requestID)
	                    + "] [op=KeyGen] [" + _keyName.getKeyName() + "] Success");
			}
        } catch (Exception e) {
            // Any response error closes the connection and frees it as bad before rethrowing.
            conn.close();
            s_logger.error("generateKeyPair", "Could not process key gen response. {}",e);
            try {
                NAESessionBase.freeConnectionImpl(_session,conn,true);
            } catch (IOException e1) {
            }
            throw new NAEException("Could not process key gen response", e);
        }
        try {
            // Records which device holds the new key so later requests by key name can go to it. A
            // failure here is only logged and the key pair is still returned.
            if(Config.s_clusterSynchronizationDelay != 0 ) {
                // save ip address of box , from where key is generated.
                if (_session == null) {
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

        // Both keys refer to the key by name and session. No key material is returned.
        NAEPublicKey publicKey = new NAEPublicKey(_keyName.getKeyName(), _session);

        NAEPrivateKey privateKey = new NAEPrivateKey(_keyName.getKeyName(), _session);

        KeyPair toReturn = new KeyPair(publicKey, privateKey);

        s_logger.exit("generateKeyPair: " + toReturn);
        return toReturn;
    }

	
}
