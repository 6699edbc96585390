/*
 * Creates a named secret key on the key server through the JCE KeyGeneratorSpi contract.
 * engineInit copies an NAEParameterSpec or HKDFParameterSpec into the instance fields, and
 * engineGenerateKey consumes that state. Generation borrows a connection, sends an XML or KMIP
 * key-gen request, and reads the reply under the same request ID. It can then record which device
 * holds the key, frees the connection, and returns an NAESecretKey that refers to the key by name.
 * Both methods are synchronized because they share the fields, and every generateKey call needs
 * its own init beforehand.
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

/**
 * The base KeyGenerator class. Key Generation is a two-step process. First,
 * {@link NAEParameterSpec NAEParameterSpec} is used to specify the key name,
 * key size, key algorithm, and various options through the init method. Second,
 * the {@link javax.crypto.KeyGenerator KeyGenerator}'s
 * {@link javax.crypto.KeyGenerator#generateKey generateKey()}method is invoked,
 * which initiates the key generation and stores the key on the server.
 */
class AbstractNAEKeyGenerator extends KeyGeneratorSpi {

    /**
     * Shared by all instances; each method logs entry, exit or errors under its own method name.
     */
    private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.AbstractNAEKeyGenerator");

    /**
     * Set by engineInit, and replaced by the server-returned name in processXmlKeyGenResponse when
     * the name reports isRandomKey.
     */
    private KeyName keyIdentifier = null;

    /**
     * Stays -1 until an init copies the length from the spec.
     */
    private int keyLength = -1;

    /**
     * May stay null after init; when the cluster synchronization delay is nonzero,
     * engineGenerateKey fills it from DalberexProvider.getSession().
     */
    private NAESessionInterface session = null;

    /**
     * Set true only after engineInit finishes a recognized branch, and cleared at the start of
     * engineGenerateKey, so each key needs a fresh init.
     */
    private boolean initialized = false;

    /**
     * Built from the constructor argument and sent in both the XML and the KMIP requests.
     */
    AlgorithmName algorithmName;

    boolean extractable = true;

    boolean encryptable = true;

    boolean sensitive = false;

    /**
     * Built from the spec's permissions and reset to null on each NAEParameterSpec init that has
     * none; only the XML request sends it.
     */
    PermissionList keyAttributes = null;

    CustomAttributes customAttributes = null;
    
	/**
	 * The spec type chosen here decides which XML request is written, and the KMIP path casts it
	 * to NAEParameterSpec.
	 */
	AlgorithmParameterSpec paramSpec;
	
	/**
	 * Only the KMIP request uses these attributes.
	 */
	KMIPAttributes kmipAttributes;

    /**
     * Only an NAEParameterSpec can set this to true; it picks the KMIP path over the XML path in
     * engineGenerateKey.
     */
    boolean useKmip = false;
    
    /**
     * Holds the HKDF ikmKeyName; when it is non-null and the cluster delay is nonzero, the
     * connection is requested for this value.
     */
    String deviceAddress=null;
    
    /**
     * Passed only to the NAEParameterSpec XML request.
     */
    String keyOwner;

    AbstractNAEKeyGenerator(String algorithmName) {
        // A null name is rejected before the AlgorithmName is built.
        if (algorithmName == null) {
            throw new IllegalArgumentException("Null algorithm name");
        }
        this.algorithmName = new AlgorithmName(algorithmName);
    }

    /**
     * This method is not supported. The NAEParameterSpec must be set with a
     * call to init(NAEParameterSpec).
     * 
     * @param rand
     *            the RNG instance
     * @exception UnsupportedOperationException
     *                thrown every invocation
     */
    @Override
    protected void engineInit(SecureRandom rand) {
        logger.error("engineInit", "This method is not supported.");
        // Always throws, so a KeyGenerator cannot be initialized with only a random source.
        throw new UnsupportedOperationException(
                        "This method is not supported.  Call init(NAEParameterSpec) to set the key name and other key params before generating the key");
    }

    /**
     * Initializes this key generator with the specified parameter set and the
     * specified random source.
     * 
     * @param params <code>NAEParameterSpec</code> or <code>HKDFParameterSpec</code>
     *            instance encapsulating the various key parameters
     * @param random
     *            the RNG instance
     * @exception InvalidAlgorithmParameterException
     *                if params is neither an NAEParameterSpec nor an HKDFParameterSpec
     */
    @Override
    protected synchronized void engineInit(AlgorithmParameterSpec params,SecureRandom random)
                    throws InvalidAlgorithmParameterException {
        logger.entry("engineInit");
        // Each NAEParameterSpec field is copied here. keyOwner changes only when the spec supplies a
        // non-null value, so otherwise it keeps what an earlier init set; keyAttributes is cleared.
        if(params instanceof NAEParameterSpec){
	        paramSpec = (NAEParameterSpec) params;
	        // A new KeyName is built from the spec name's string rather than sharing the spec's
	        // object.
	        keyIdentifier = new KeyName(((NAEParameterSpec) paramSpec).name.getKeyName());
	        keyLength = ((NAEParameterSpec) paramSpec).length;
	        session = ((NAEParameterSpec) paramSpec).session;
	        extractable = ((NAEParameterSpec) paramSpec).exportable;
	        encryptable = ((NAEParameterSpec) paramSpec).deletable;
	        sensitive = ((NAEParameterSpec) paramSpec).versioned;
            customAttributes =((NAEParameterSpec) paramSpec).attributes;
	        kmipAttributes =((NAEParameterSpec) paramSpec).kmipAttributes;
	        useKmip =((NAEParameterSpec) paramSpec).kmip;
	        if(((NAEParameterSpec) paramSpec).getKeyowner()!=null){
	            keyOwner = ((NAEParameterSpec) paramSpec).getKeyowner();
	        }
	        // Cleared first so permissions from an earlier init do not leak into this key.
	        keyAttributes = null;
	        if (((NAEParameterSpec) paramSpec).permissions != null){
	        	keyAttributes =  new PermissionList(((NAEParameterSpec) paramSpec).permissions);	
	        }
        }else if(params instanceof HKDFParameterSpec){
        	// The HKDF branch sets only the key, length, session and ikmKeyName, and clears useKmip.
        	// Fields such as extractable and keyAttributes keep their prior values.
        	paramSpec = (HKDFParameterSpec) params;
        	// HKDF keys always go over XML, even if an earlier NAEParameterSpec init selected
        	// KMIP.
        	useKmip = false;
	        keyIdentifier = ((HKDFParameterSpec) paramSpec).key;
	        keyLength = ((HKDFParameterSpec) paramSpec).length;
	        session = ((HKDFParameterSpec) paramSpec).session;
	        deviceAddress = ((HKDFParameterSpec) paramSpec).ikmKeyName;
        }
        else{
            logger.error("engineInit","An instance of NAEParameterSpec or HKDFParameterSpec expected" );
            // Any other spec type fails here and leaves initialized unchanged.
            throw new InvalidAlgorithmParameterException(
                            "An instance of NAEParameterSpec or HKDFParameterSpec expected");
        }
        logger.exit("engineInit");
        // Reached only after one of the two branches copied its fields.
        initialized = true;
    }

    /**
     * This method is not supported. The NAEParameterSpec must be set with a
     * call to init(NAEParameterSpec).
     * 
     * @param keyLength
     *            the key size
     * @param rand
     *            the RNG instance
     * @exception UnsupportedOperationException
     *                thrown every invocation
     */
    @Override
    protected void engineInit(int keyLength, SecureRandom rand) {
        logger.error("engineInit", "This method is not supported." );
        // Always throws; key size comes only from the parameter spec.
        throw new UnsupportedOperationException(
                        "This method is not supported.call KeyGenerator.init(NAEParameterSpec) toset the key name and other key params before generating the key");
    }

    /**
     * Generate a secret key.
     * 
     * @return a SecretKey encapsulating a reference to the generated key
     */
    @Override
    protected synchronized SecretKey engineGenerateKey() {
        logger.entry("engineGenerateKey");
        // Guards against a generateKey without an init since the last generateKey.
        if (!initialized) {
            logger.error("engineGenerateKey", "The key generator should be initialized using\n init(NAEParameterSpec) before each invocation of generateKey()" );
            throw new IllegalStateException(
            "The key generator should be initialized using\n init(NAEParameterSpec) before each invocation of   generateKey()");
        }
        // Cleared before any network work, so a failed generation still needs a new init.
        initialized = false;
        Connection conn = null;
        try {
        	// With no cluster delay or no device address, any connection from the session is
        	// taken. Otherwise, the connection for deviceAddress is requested.
        	if (Config.s_clusterSynchronizationDelay == 0 || deviceAddress==null) {
        		conn = NAESessionBase.getConnection(session);
        	} else {
        		conn = NAESessionBase.getConnection(session,deviceAddress);
        	}
        } catch (Exception ex) {
            logger.error("engineGenerateKey", "Cannot get connection. {}", ex);
            throw new NAEException(ex);
        }
        // This ID is handed to both the send and the process step so that the reply can be matched
        // to the request.
        long requestID = conn.nextRequestID();
        if (!useKmip) {
			// On failure, each XML helper closes and frees the connection with true and then
			// throws, so the free below is never reached.
			sendXmlKeyGenRequest(conn, requestID);
			
			processXmlKeyGenResponse(conn, requestID);
		} else {
			sendKmipKeyGenRequest(conn, requestID);
			
			try {
				// The KMIP response step declares Exception, so any failure is rewrapped as
				// NAEException here.
				processKmipKeyGenResponse(conn, requestID);
			} catch (Exception ex) {
				logger.error("engineGenerateKey", "Error processing KMIPSecretKeyResponse {}", ex);
				throw new NAEException(ex);
			}
		}
        
        try {
        	// Recording the key-name-to-IP mapping is best effort: a failure is only logged,
        	// because the key already exists on the server.
        	if (Config.s_clusterSynchronizationDelay != 0) {
        		// The default provider session found here is also the one given to the returned
        		// key.
        		if (session == null)
        			session = DalberexProvider.getSession();
        		session.recordKeytoDeviceIPMapping(keyIdentifier.getKeyName(), conn.getIPAddress());
        	}
        } catch (Exception ex) {
        	logger.error("engineGenerateKey", "Could not save sticky key.");
        }
        
        try {
        	// Frees the connection with false after a successful exchange; a failure here is
        	// thrown even though the key was created.
        	NAESessionBase.freeConnectionImpl(session, conn, false);
        } catch (Exception ex) {
            logger.error("engineGenerateKey", "Could not replicate key: {}", ex);
            throw new NAEException("Could not replicate key", ex);
        }
        
        // The returned key carries only the name and session; on the XML path, the name may be the
        // server-assigned one.
        SecretKey key = new NAESecretKey(keyIdentifier.getKeyName(), session);
        logger.exit("engineGenerateKey: " + key);
        return key;
    }

    private void sendXmlKeyGenRequest(Connection conn, long requestID)
                    throws NAEException {
        logger.debug("generateXMLSecretKeyRequest", "Send XML request to NAE Server " + conn.getIPAddress() );
        try {
            // An NAEParameterSpec sends the plain request with keyOwner. An HKDFParameterSpec adds
            // its ikmKeyName, salt, info and hkdfAlgorithm.
            if (paramSpec instanceof NAEParameterSpec) {
	            XMLRequest.writeKeyGenRequest(conn, requestID, keyIdentifier,
	                            keyLength, algorithmName, keyAttributes,
	                            extractable, encryptable, sensitive,customAttributes,
	                            conn.getVersionString(),
	                            conn.getVersionPerRequest(),keyOwner);
            } else if(paramSpec instanceof HKDFParameterSpec) {
            	XMLRequest.writeKeyGenRequestForHKDF(conn, requestID, keyIdentifier, keyLength, algorithmName, 
            										keyAttributes, extractable, encryptable, sensitive, 
            										customAttributes, conn.getVersionString(), conn.getVersionPerRequest(),
            										((HKDFParameterSpec) paramSpec).ikmKeyName, ((HKDFParameterSpec) paramSpec).salt, 
            										((HKDFParameterSpec) paramSpec).info, ((HKDFParameterSpec) paramSpec).hkdfAlgorithm);
            }
        } catch (Exception ex) {
        	// The connection is closed and then freed with true; an IOException from freeing is
        	// ignored so that the write failure is what propagates.
        	conn.close();
        	logger.error("generateXMLSecretKeyRequest", "Could not write key gen request: {}", ex);
        	try{
    			NAESessionBase.freeConnectionImpl(session, conn, true);
    		}catch(IOException eio){
    			
    		}
        	throw new NAEException("Could not write key gen request", ex);
        }
    }

    private void processXmlKeyGenResponse(Connection conn, long requestID)
                    throws NAEException {
        try {
            KeyGenResponseProcessor processor = new KeyGenResponseProcessor();
            // The processor matches the reply by the request ID as a decimal string, for example
            // 42 becomes "42".
            processor.processResponse(conn,Long.toString(requestID));
            // Only a name reporting isRandomKey is replaced, and only when the response carried a
            // key name.
            if ( keyIdentifier != null && keyIdentifier.isRandomKey() ) {
               if(processor.getKeyName() != null){
            	   keyIdentifier = new KeyName(processor.getKeyName());
               }
            }
            logger.info("processXMLSecretKeyResponse", "[" + conn.getLogString() + "]" + " [-] [" +  new Long(requestID) + "]"
                            + " [op=KeyGen]" + " [" + keyIdentifier.getKeyName() + "] "  + "Success");
        } catch (Exception e2) {
            logger.error("processXMLSecretKeyResponse", "Could not process key gen response: {}", e2);
            // Mirrors the send failure path: close, free with true, log any freeing error, then
            // throw.
            conn.close();
            try{
    			NAESessionBase.freeConnectionImpl(session, conn, true);
    		}catch(IOException eio){
    			logger.error("processXMLSecretKeyResponse", "got exception while free connection:"+eio);
    		}
            throw new NAEException("Could not process key gen response", e2);
        }
    }
    
    private void sendKmipKeyGenRequest(Connection conn, long requestID)
                    throws NAEException {
        logger.debug("generateKMIPSecretKeyRequest", "Send KMIP request to NAE Server " + conn.getIPAddress());
        try {
        	Credential cred = null;
        	
        	// Credentials are sent only when the session is a KMIPSession; otherwise cred stays
        	// null.
        	if (session != null
        			&& session instanceof KMIPSession) {
        		cred = ((KMIPSession) session).getCredentials();
        	}
        	
        	// The cast is reached only when useKmip is true, which only an NAEParameterSpec init
        	// sets; the object type is always SymmetricKey.
        	KMIPRequest.writeKeyGenRequest(conn, requestID, new KeyNameRequest(keyIdentifier.getKeyName()), ObjectType.ObjectTypes.SymmetricKey, keyLength, ((NAEParameterSpec) paramSpec).permissions, algorithmName, kmipAttributes, cred);
        } catch (Exception ex) {
        	logger.error("generateKMIPSecretKeyRequest", "Exception writing KMIP key gen request: {}", ex);
        	try {
        		// On this path, the connection is freed with true without a prior conn.close().
        		NAESessionBase.freeConnectionImpl(session, conn, true);
        	} catch (IOException eio) {
        		logger.error("generateKMIPSecretKeyRequest", "Exception closing connection: {}", eio);
        	}
        	
        	throw new NAEException("Could not write KMIP key gen request", ex);
        }
    }
    
    private void processKmipKeyGenResponse(Connection conn, long requestID)
                    throws Exception {
        try {
        	KMIPResponse processor = new KMIPResponse();
            // Unlike the XML path, the key name is not updated from the KMIP response.
            processor.processSecretKeyResponse(conn, requestID);
            
            logger.info("processKMIPSecretKeyResponse", "[" + conn.getLogString() + "]" + " [-] [" +  new Long(requestID) + "]"
                            + " [op=KeyGen]" + " [" + keyIdentifier.getKeyName() + "] "  + "Success");
        } catch (Exception e2) {
            logger.error("processKMIPSecretKeyResponse", "Could not process key gen response: {}", e2);
            // Closes and frees with true before rethrowing, so engineGenerateKey never reaches its
            // own free after this failure.
            conn.close();
            try{
            	NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch(IOException eio){
            	
            }
            
            throw new NAEException("Could not process key gen response", e2);
        }
    }
}
