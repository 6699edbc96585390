/*
 * Encrypts and decrypts data with a cached key and a local JCE or FIPS cipher, or by sending the
 * data over a server connection as XML requests and reading the results back. All state for one
 * operation lives in the shared CipherContext: key, mode, IV, spec, connection, send buffer, byte
 * counters and header flags. The context also holds a reference back to this cipher as its spi,
 * which the helper methods use. Callers must initialize through init, engineInit or engineInitDI
 * before update or doFinal. A remote doFinal frees the connection and resets connection state so
 * the cipher can be used again. A three-byte version header marks versioned ciphertext and can be
 * moved into or out of an external-version parameter spec.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.enums.CipherState;
import com.dalberex.internal.enums.NAEXmlFeaturesCollection;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.fips.FipsUtility;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.session.AbstractLoadBalancer;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.Session;
import com.dalberex.internal.xml.FatalErrorFromServerException;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Base for NAE cipher engines. Subclasses supply initSpi, setSpecForlocal, resetState and
 * isOperationValid. This class answers the engine hooks of AbstractNAECipher and does the local,
 * remote, bulk and encrypt-all work on top of the shared context.
 */
public abstract class AdvAbstractNAECipher extends AbstractNAECipher{
	
	/**
	 * Holds all per-operation state that the state objects, validators and the methods below read
	 * and update; equals and hashCode are derived from it.
	 */
	CipherContext context;
	
	protected byte[] authTagByte;
	protected int _opmode = -1;
	
	/**
	 * The context starts in the NONE state and gets a back-reference to this cipher, so code that
	 * only holds the context can call remoteUpdate, obtainConnection and the other spi methods.
	 */
	AdvAbstractNAECipher(AlgorithmName algName) {
		super(algName);
		context = new  CipherContext();
		context.set_algName(algName);
		context.setState(new CipherState().new NONE());
		context.set_spi(this);
		
	}
	
	/**
	 * Raw and hex IV kept by the get_iv/set_iv and get_hexiv/set_hexiv overrides; the remote paths
	 * read the IV through the context instead.
	 */
	byte[] iv2 = null;
	byte[] hexIv2=null;
	@Override
	public byte[] get_iv(){
		return iv2;
	}
	@Override
	public void set_iv(byte[] _iv){
		this.iv2 = _iv;
	}
	@Override
	public byte[] get_hexiv(){
		return hexIv2;
	}
	@Override
	public void set_hexiv(byte[] _hexiv){
		this.hexIv2 = _hexiv;
	}
	
	/**
	 * AAD stored by setAad and returned by getAad; nothing else in this class reads it.
	 */
	private byte[] aad2;


	@Override
	public byte[] getAad() {
		return aad2;
	}
	@Override
	public void setAad(byte[] aad) {
		
		this.aad2 = aad;
	}

	/**
	 * Built while the object is constructed, by calling createBulkOperation, which returns null
	 * here; setBulkDefaultSpec only acts when a subclass override returns an object.
	 */
	protected final BulkOperation bulkOperation = createBulkOperation();

	private final static	DalberexLogger logger5 =
			new DalberexLogger("dalberex.security.nae.AbstractNAECipher");

	/**
	 * A single shared instance, thrown whenever a caller's output buffer has less room than the
	 * result needs.
	 */
	protected static final ShortBufferException sbe =
			new ShortBufferException("Buffer too short");

	boolean remoteInitDone=false;	
	protected static final int INSUFFICIENT_PERMISSION = 1401;
	
	/**
	 * Builds a key-export request with the cipher's own key as the wrapping key and returns the
	 * exported key bytes. The connection is taken first, so every failure path below has to hand
	 * it back before throwing.
	 */
	@Override
	 protected byte[] engineWrap(Key keyToBeWrapped) {	
		NAESessionInterface session = context.get_key().getSession();
		KeyNameRequest keyName = ((NAEKey)keyToBeWrapped).getKeyName();
		int versionRequested = ((NAEKey)keyToBeWrapped).getV();
		Connection conn;
		try{
			// A non-zero cluster synchronization delay asks for a connection chosen by key name;
			// otherwise any connection from the session is used.
			if(Config.s_clusterSynchronizationDelay != 0){				
				conn = NAESessionBase.getConnection(session, keyName.getKeyName());
			}else{			
				conn = NAESessionBase.getConnection(session);
			}
		}catch(Exception e){
			throw new NAEException(e);
		}
		
		// Only public and secret keys can wrap; the connection taken above is freed with flag
		// false before the exception is thrown.
		if (!(context.get_key() instanceof NAEPublicKey) && !(context.get_key() instanceof NAESecretKey)) {
			logger5.error("engineWrap","Wrapping key must be an NAEPublic or NAESecret Key");
			try {
				NAESessionBase.freeConnectionImpl(session, conn, false);
			} catch (IOException e1) { }
			throw new NAEException("Wrapping key must be an NAEPublic or NAESecret Key");
		}
		// Null unless an NAEParameterSpec with a wrap format was given at init; it is passed on
		// for public-key wraps and for wrapped keys that are not secret keys.
		String wrapFormat = context.get_paramSpec() != null && ((NAEParameterSpec)context.get_paramSpec()).getWrapFormat() != null
				? ((NAEParameterSpec)context.get_paramSpec()).getWrapFormat().toString() : null;
		long requestID = conn.nextRequestID();
		try {
			// A public wrapping key sends the target key's name with PKCS1v1.5 and the exported
			// public key. A secret wrapping key sends the wrapping key's name and the target key,
			// which is the AES form.
			if (context.get_key() instanceof NAEPublicKey) {
				XMLRequest.writeKeyWrapRequest(conn, requestID, new KeyName(keyName.getKeyName()), "PKCS1v1.5", conn.getVersionString(),
						conn.getVersionPerRequest(), ((NAEPublicKey)context.get_key()).export(), versionRequested, wrapFormat);
			} else {
				XMLRequest.writeKeyWrapRequestUsingAES(conn, requestID, new KeyName(context.get_key().getName()), conn.getVersionString(),
						conn.getVersionPerRequest(), (NAEKey)keyToBeWrapped, keyToBeWrapped instanceof NAESecretKey ? null : wrapFormat);
			}
		} catch (IOException e) {
			 // After a failed write the connection's stream state is unknown, so it is closed and
			 // freed with flag true, the form every failure path in this class uses.
			 conn.close(); try
			 {
				 NAESessionBase.freeConnectionImpl(session, conn, true); }
			 catch (IOException e1) { }
			 throw new NAEException("Could not write key wrap request", e);
		}

		try {
			KeyExportResponseProcessor processor =new KeyExportResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));
			logger5.info("engineWrap", "[{}] [-] [{}] [{}] [op={}] [{}] {}", conn.getLogString(), (session != null) ? session.getUser() : "", new Long(
					requestID), "KeyExport", keyName.getKeyName(), "Success");
			byte[] output = null;
			// Each exported key is Base64-decoded and appended. The buffer is sized from the first
			// decoded length times the count, so with 2 keys of 40 decoded bytes the output is 80
			// bytes, with the second key at offset 40.
			for (int i = 0; i < processor.exportedKeys.length; i++) {
				byte[] encoded = processor.exportedKeys[i].keyData.getBytes();
				byte[] decoded = Base64.decode(encoded, 0, encoded.length);
				if (output == null) {
					output = new byte[decoded.length * processor.exportedKeys.length];
				}
				System.arraycopy(decoded, 0, output, i * decoded.length, decoded.length);
			}
			NAESessionBase.freeConnectionImpl(session, conn, false);
			return output;
		} catch (Exception e) {
			conn.close(); try
			 {
				 NAESessionBase.freeConnectionImpl(session, conn, true); }
			 catch (IOException e1) { }
			 throw new NAEException("Could not process key wrap response", e);
		}
	}
        
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
	            int wrappedKeyType)  {	 
		 logger5.error("engineUnwrap","KeyUnwrap operation is not supported");
		 throw new UnsupportedOperationException("Operation is not supported");		 		 
	}
	
	/**
	 * Chained-operation keys report size 0. A non-NAE key is rejected. If the size lookup throws
	 * InvalidParameterException, the error is logged and 0 is returned.
	 */
	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException{
		int keySize = 0;
		logKeyDebugInfo(key);
		if(key instanceof ChainedOperations){
			return 0;// Setting 0 as keySize for ChainedOperation
		}else if(!(key instanceof NAEKey)){
			logger5.error("engineGetKeySize","This key is not an NAE key");
			throw new InvalidKeyException("This key is not an NAE key");
		}else{
			try {
				keySize = ((NAEKey) key).getKeySize();
			} catch (InvalidParameterException ex) {
				logger5.error("engineGetKeySize","Connection error while getting size"
						+ ex.getMessage());
			}
		}
		
		return keySize;
	}
	
	/**
	 * Debug aid for keys loaded by another class loader. It logs the key's class and its hash,
	 * then walks the context class loader chain. The first loader is logged once, then each
	 * parent, and the walk stops at a loader whose parent is null.
	 */
	private void logKeyDebugInfo(Key key) {
		boolean init = true;
		if (key != null) {
			if (logger5.isDebugEnabled()) {
				logger5.debug("debugInformmation", "engineGetKeySize : Object Type Recieved: "
						+ key.getClass().getName() + "  | expected key was NAEKey");
				logger5.debug("debugInformmation", "engineGetKeySize : Class id of NAEKey class: "
						+ key.getClass().hashCode());
				ClassLoader loader = java.lang.Thread.currentThread().getContextClassLoader();

				while (loader != null) {
					if ((loader.getParent() == null)) {// if any class loader has
														// its delegate parent
														// loader
														// set to null then that
														// is always parent
														// classloader.
						break;
					}
					if (init)
						logger5.debug("debugInformmation", "ClassLoader : " + loader);
					logger5.debug("debugInformmation", "Parent " + loader.getParent());
					loader = loader.getParent();

					init = false;
				}
			}
		}
	}


	/** Whether this operation's version header has yet to pass between the data and an external-version spec. */
	private boolean externalHeaderPending = true;

	 public CipherContext getContext() {
		return context;
	}

	/**
	 * Two ciphers are equal when their contexts are equal. setupConnection relies on this to tell
	 * whether the connection's last cipher is this one.
	 */
	@Override
	public boolean equals(Object o){
	
		if(o==null){
			return false;
		}
		if(!(o instanceof AbstractNAECipher)) {
			return false;
		}
		
		AdvAbstractNAECipher c=(AdvAbstractNAECipher) o;
		
		if(c.getContext()==null) {
			return false;
		}
		if(c.getContext().equals(context)) {
			return true;
		}
		return false;
		
	}
	 
	/**
	 * Consistent with equals: the hash comes from the same context.
	 */
	@Override
	public int hashCode(){
		return context.hashCode();	
	}
	
	 @Override
	public HashKey hashKey(){
		return context.get_hashKey();
	}
	
	/**
	 * Chained operations report no IV. A copy is returned, so callers cannot alter the context's
	 * IV.
	 */
	@Override
	protected byte[] engineGetIV() {
		if(context.get_chainedOperations()!=null) {
			return null;
		}
		if(context.get_iv()==null) {
			return null;
		}
		return context.get_iv().clone();
		
		
	}

	/**
	 * Chained operations report no parameters; otherwise the parameters kept in the context are
	 * returned.
	 */
	@Override
	protected AlgorithmParameters engineGetParameters() {
		if(context.get_chainedOperations() !=null){
			return null;
		}
		else {
		return context.get_params();}
	}
	
	/**
	 * The size comes only from the local cipher; without one, for example after
	 * setRemoteModeForFPE cleared it, this throws.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		if (context.getLocalCipher() != null) {
			return context.getLocalCipher().getOutputSize(inputLen);
		} else {
			throw new UnsupportedOperationException("Operation not supported");
		}
	}

	
	//Internal methods
	protected int cryptoOperation_final(byte[] ciphertext,
			int offset,int len,byte output[],int outputOffset){
			// Finishes a local operation on the FIPS utility or on the JCE cipher, then adds the
			// version header in encrypt mode (opmode 1).
			int ret = 0;
			try {	 						

				// In FIPS mode only algorithms whose name starts with "AES" may run locally; any
				// other name fails before crypto_final is reached.
				if (Config.s_fipsMode) {
					if (!context.get_algName().getAlgorithmName().startsWith("AES")) {
						logger5.error("engineUpdate",
								"Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",context.get_algName().getAlgorithmName());
						throw new NAEException("Local encryption failed with FIPS provider. "+
								context.get_algName().getAlgorithmName()+" algorithm is not supported in FIPS mode.");
					}
				
					ret = context.getFu().crypto_final(ciphertext, offset, len, output, outputOffset);
				} else {
					ret = context.getLocalCipher().doFinal(ciphertext, offset,len, output,outputOffset);
				}
				
				// The header flags are per operation: read is cleared, the header is written once
				// if not already, and written is cleared at the end so the next doFinal writes a
				// header again.
				context.setHeaderRead(false);
				if (context.get_opmode()==1 && !context.isHeaderWritten()) {
					ret = context.get_spi().writeVersionHeader(context.get_key().getKeyVersion(), output, outputOffset, ret);
					context.setHeaderWritten(true);
				}
				context.setHeaderWritten(false);
			}catch(FipsException e) {
				logger5.error("engineDoFinal", "Local encryption failed with FIPS provider. {}", e);
				throw new NAEException( e);
			} catch (ShortBufferException e) {
				logger5.error("engineDoFinal", "Local encryption failed . {}", e);
				throw new NAEException( e);
			} catch (IllegalBlockSizeException e) {
				logger5.error("engineDoFinal", "Local encryption failed. {}", e);
				throw new NAEException( e);
			} catch (BadPaddingException e) {
				logger5.error("engineDoFinal", "Local encryption failed . {}", e);
				throw new NAEException( e);
			}
			return ret;
	}
	/**
	 * Subclasses can override this method to perform (re)initialization
	 * specific to the given class.
	 * 
	 * @param opmode a value of <tt>Cipher.ENCRYPT_MODE</tt> or 
	 * <tt>Cipher.DECRYPT_MODE</tt>
	 * @param key the key to use
	 * @param specForBackend parameters 
	 * @throws InvalidKeyException if the key is invalid
	 * @throws InvalidAlgorithmParameterException if the parameters are invalid
	 */
	abstract void initSpi(int opmode, Key key,
			AlgorithmParameterSpec specForBackend)
					throws InvalidAlgorithmParameterException, InvalidKeyException;

	/**
	 * AbstractNAECipher's init hook, answered by initSpi.
	 */
	@Override
	void initCipher(int opmode, Key key, AlgorithmParameterSpec paramSpec)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		initSpi(opmode, key, paramSpec);
	}
	
	abstract void setSpecForlocal();
	
	/**
	 * Obtains a connection for this cipher, retrying until the connection
	 * could be set up.
	 */
	@Override
	protected void obtainConnection() throws IOException, XMLException, GeneralSecurityException {
		// Loops until the context holds a connection. Chained operations use their own session. A
		// non-zero cluster synchronization delay picks the connection by key name. On an
		// IOException in setupConnection the state is reset and cleanBadConnection sets the
		// connection to null, so the loop tries again. The loop also repeats if no connection was
		// set.
		logger5.entry("obtainConnection");
		do {
			if (context.get_chainedOperations() != null) {
				context.set_connection(NAESessionBase.getConnectionForCipher(context.get_chainedOperations().getSession(), this));
			} else if (Config.s_clusterSynchronizationDelay != 0L) {
				context.set_connection(NAESessionBase.getConnectionForCipher(context.get_key().getSession(), this,
						getKeyLogName(context.get_key())));
			} else {
				context.set_connection(NAESessionBase.getConnectionForCipher(context.get_key().getSession(), this));
			}
			try {
				setupConnection();
			} catch (IOException e) {
				logger5.warn("obtainConnection", "Failed to get NAE Connection, retrying: {}", e);
				resetConnectionState();
				cleanBadConnection();
			}
		} while (context.get_connection() == null);
		logger5.exit("obtainConnection");
	}
	
	abstract void resetState();

	/**
	 * AbstractNAECipher's reset hook, answered by resetState.
	 */
	@Override
	void resetCipherState() {
		resetState();
	}
	
	/**
	 * Creates a BulkOperation subclass that is appropriate for this subclass.
	 */
	@Override
	BulkOperation createBulkOperation() {
		// Returning null means init leaves the bulk operation unset; subclasses return a
		// BulkOperation when they support doFinalBulk with specs.
		return null;
	}
	
	

	/**
	 * check if we are moving from the old crypto session to the new one or if
	 * we are moving into first crypto session
	 * notify the backend if something changed
	 */
	@Override
	void setupConnection() throws IOException {
		logger5.entry("setupConnection");
		
		// The connection remembers the last cipher that used it. When that differs from this one,
		// or a DI search is running, or batching is off, the connection is taken over and any open
		// batch is ended before new requests are written.
		Object prevCipher = context.get_connection().getCipher();
		logger5.debug("setupConnection","setupConnection _sendingBatched "+context.is_sendingBatched()+ " _connection.getBatch() "+context.get_connection().getBatch());
		// A connection already in batch mode while this cipher is not batching means the header
		// went out earlier, so the cipher joins the batch and only a data-start element is needed
		// later.
		if (!context.is_sendingBatched() && context.get_connection().getBatch()) {
			logger5.debug("setupConnection","setupConnection set sentHeder to true");
			context.set_sendingBatched(true);
			context.set_sentHeader(true);
			context.set_needDataStart(true);
		}
		// This is where the takeover happens: an open batch is closed with writeBatchEnd, and the
		// header flag is cleared so setConnectionReset sends a new request header.
		if (context.is_disearch() || !context.is_sendingBatched() || !this.equals(prevCipher))
		{
			context.get_connection().setCipher(this);
			if (context.get_connection().getBatch()) {
				XMLRequest.writeBatchEnd(context.get_connection().getOutputStream());
				context.get_connection().setBatch(false);
			}
			
			if(context.is_sendingBatched()) {
				context.set_sendingBatched(false);
				context.set_sentHeader(false);
			}
			// Batching is turned on only when the server supports it and there are no chained
			// operations, because chained requests are not sent in batches.
			if(context.get_connection().supportsBatch() && context.get_chainedOperations() == null){
				context.set_sendingBatched(true);
			} else {
				context.set_sendingBatched(false);
			}
		}
		logger5.exit("setupConnection");
	}

	/**
	 * Resets the connection related members of the cipher and then the
	 * backend specific state.
	 */
	@Override
	protected void resetConnectionState() {
		if (logger5.isInfoEnabled()) {
			logger5.entry("resetConnectionState","resetConnectionState");
		}

		// On a batched connection the header stays valid, so sentHeader is kept; the counters and
		// the auth-written flag are always cleared before the subclass state is reset.
		if(!context.is_sendingBatched())
			context.set_sentHeader(false);
		context.set_updateCalled(false);
		context.set_sendBufferCount(0);
		context.set_sentBytes(0);
		context.set_readBytes(0);
		context.setAuthAlreadyWritten(false);
		resetState();

		if (logger5.isInfoEnabled()) {
			logger5.exit("resetConnectionState");
		}
	}
	

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	 throws IllegalStateException {
			if(logger5.isInfoEnabled()) {
				logger5.entry("engineUpdate");
			}
		    
			try{		       
				// The buffer is sized by engineGetOutputSize, so this form needs a local cipher.
				// The five-argument update returns -999 on a socket timeout, which becomes an
				// IllegalStateException. A result of 0 or less gives null, and any error ends up
				// as an NAEException.
				byte[] tmp = new byte[engineGetOutputSize(inputLen)];
				int result = 0;
				try {
					result = engineUpdate(input, inputOffset, inputLen, tmp, 0);
				} catch (ShortBufferException e) {
					logger5.error("engineUpdate", "Short output buffer: {}", e);
					throw new IllegalStateException(e.getMessage());
				}
				if (result == -999) {
					throw new IllegalStateException("Socket time out error in remote update");
				}
				if (result <= 0) {
					return null;
				} else {
					byte[] retBuf = new byte[result];
					System.arraycopy(tmp, 0, retBuf, 0, result);
					if(logger5.isInfoEnabled()) {
						logger5.exit("engineUpdate", result);
					}
					return retBuf;
				}

			}catch(Exception e1){
				throw new NAEException(e1);
			}

	}
	
	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException , IllegalStateException
	{
		try{
				
			if(logger5.isInfoEnabled()) {
				logger5.entry("engineUpdate");
			}
		    
			if(logger5.isDebugEnabled()){
				if(context.get_key()!=null)
					logger5.debug("engineUpdate", "...................engineUpdate2................." +context.get_key().currentOperation +" version: "+context.get_key().getKeyVersion());
				logger5.debug("engineUpdate","param input.length = {}", (input == null)?-1:input.length);
		    	logger5.debug("engineUpdate","param inputOffset = {}", inputOffset);
		    	logger5.debug("engineUpdate","param inputLen = {}", inputLen);
				logger5.debug("engineUpdate","param output.length = {}", (output==null)?-1:output.length);
		   		logger5.debug("engineUpdate","param outputOffset = {}", outputOffset);
		    	logger5.debug("engineUpdate","at start _sendBufferCount = {}", context.get_sendBufferCount());
		    	logger5.debug("engineUpdate","at start _sentBytes = {}", context.get_sentBytes());
		    }
			
			// With the local key cache on, an expired local cipher is handed to the state object
			// before the data is processed, so the key is fetched again.
			if(isLocalCacheEnabled() && isLocalCipherExpired() ){ 
				context.getState().doCipherExpired(this.context);	
			}
			
			// On the first decrypt input of an external-version operation, the spec's version
			// header is put in front of the data, and the data then runs as if it carried the
			// header itself.
			byte[] withHeader = addExternalHeader(input, inputOffset, inputLen);
			if (withHeader != null) {
				input = withHeader;
				inputOffset = 0;
				inputLen = withHeader.length;
			}
			int initialInputLen = inputLen;
			// Opmode 2 is Cipher.DECRYPT_MODE; versioned keys let the state check the version
			// header before the update runs.
			if(context.get_opmode() == 2 && context.get_key().keyVersion > 0 ){
				context.getState().doValidateVersionInit(initialInputLen,input,inputOffset, this.context);	
			}
			context.getState().doUpdate(input,inputOffset,initialInputLen,output,outputOffset, this.context);	
		}catch(Exception e1){
				throw new NAEException(e1);
		}
		
		// In encrypt mode the first output's three-byte header is moved into the spec, and the
		// returned length drops by 3.
		return takeExternalHeader(output, outputOffset, this.context.getOutputSize());
			
	}


	@Override
	public void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			// Init without parameters. An InvalidAlgorithmParameterException is re-thrown as an
			// InvalidKeyException with the same message and cause, to fit this overload's throws
			// clause.
			engineInit(opmode, key, (AlgorithmParameters) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			logger5.error("engineInit", "InvalidAlgorithmParameter: {}", e);
			InvalidKeyException ikException = new InvalidKeyException(e.getMessage());
			if (e.getCause() != null) {
				ikException.initCause(e.getCause());
			}
			throw ikException;
		}
	}
	
	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException ,
			InvalidAlgorithmParameterException{
		if(logger5.isInfoEnabled()) {
    		logger5.entry("engineInit");
    	}
		try {
			AlgorithmParameterSpec spec = null;
			// Only an IvParameterSpec can be taken from the parameters. Any exception from here or
			// from the nested engineInit, including InvalidKeyException, is re-thrown as an
			// InvalidAlgorithmParameterException.
			if (params != null) {
				spec = params.getParameterSpec(IvParameterSpec.class);
				if (spec == null) {
					throw new InvalidAlgorithmParameterException("Invalid algorithm parameter");
				}
			}
			engineInit(opmode, key, spec, random);
		} catch (Exception e) {
			logger5.error("engineInit", "Null algorithm parameters: {}", e);
			InvalidAlgorithmParameterException iapException = new InvalidAlgorithmParameterException(e.getMessage());
			if (e.getCause() != null) {
				iapException.initCause(e.getCause());
			}
			throw iapException;
		}
		logger5.exit("engineInit");
	}

	/**
	 * Initiate DI search
	 */
	@Override
	public void engineInitDI(int opmode, Key key, SecureRandom random,
							 String instanceID, byte [] hash)throws InvalidKeyException{
		// The DI flag, MAC hash and instance ID are set before delegating. setConnectionReset
		// reads them when writing the DI header, the batch MAC and the instance ID.
		context.set_disearch(true);
		context.set_macHash(hash);
		context.set_insId(instanceID);

		logger5.debug("engineInitDI", "Reset the bUpdateInit to false");

		try {
			engineInitDI(opmode, key, (AlgorithmParameters) null, random,instanceID, hash);
		} catch (InvalidAlgorithmParameterException e) {
			logger5.error("engineInitDI", "InvalidAlgorithmParameter: ", e);
			InvalidKeyException ikException = new InvalidKeyException(e.getMessage());
			if (e.getCause() != null) {
				ikException.initCause(e.getCause());
			}
			throw ikException;
		}
	}
	
	@Override
	public void engineInitDI(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random, String instanceID, byte[] hash) throws InvalidKeyException, InvalidAlgorithmParameterException {
		logger5.entry("engineInitDI");
		// A null AlgorithmParameters leaves spec null, which the spec overload accepts. A non-null
		// one must give an IvParameterSpec.
		AlgorithmParameterSpec spec = null;
		try {
			if (params != null) {
				spec = params.getParameterSpec(IvParameterSpec.class);
				// test it here rather than below because we already have this
				// vs we'd have to set it to null if param spec is null
				if (spec == null) {
					logger5.error("engineInitDI", "Null algorithm parameters.");
					throw new InvalidAlgorithmParameterException("Invalid algorithm parameter");
				}
			}
			context.set_disearch(true);
			context.set_macHash(hash);
			context.set_insId(instanceID);
			engineInitDI(opmode, key, spec, random,instanceID, hash);
		}catch (InvalidParameterSpecException e) {
			logger5.error("engineInitDI", "Null algorithm parameters: {}", e);
			InvalidAlgorithmParameterException iapException = new InvalidAlgorithmParameterException(e.getMessage());
			if (e.getCause() != null) {
				iapException.initCause(e.getCause());
			}
			throw iapException;
		}
		
		logger5.exit("engineInitDI");
		
	}
	
	@Override
	public void engineInitDI(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random,String instanceID,
			byte[]hash) throws InvalidAlgorithmParameterException,
					InvalidKeyException, NAEException{								
		try{
			context.set_disearch(true);
			context.set_macHash(hash);
			context.set_insId(instanceID);
			
			// The validator runs in a fixed order: db column ID, parameter spec, key check for the
			// mode, key init, then the hash key. Only after that does the state move through
			// doInit; every failure is wrapped in an NAEException.
			CipherValidator validator = new CipherValidator(this.context);
			validator.applyDbColumnId(params);
			validator.applyParamSpec(params);
			validator.validateKeyForOpmode(opmode, key);
			validator.initKey(opmode, key, random);
			validator.createHashKey();
			context.getState().doInit(context);
		}catch(InvalidParameterSpecException e){
			throw new NAEException(e);
		}catch(Exception e1){
			throw new NAEException(e1);
		}
	}
	
	/**
	 * engineInitDI keeps the DI settings in the context, which engineDoFinal reads.
	 */
	@Override
	public byte[] engineDoFinalDI(byte[] input, int inputOffset, int inputLen, int actualLen)
			throws IllegalBlockSizeException, BadPaddingException {
		// actualLen is not used; the DI settings from engineInitDI decide how engineDoFinal sizes
		// and reads the output.
		return engineDoFinal(input, inputOffset, inputLen);
	}
	
	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidAlgorithmParameterException,
			InvalidKeyException,NAEException{
			
		// Each new init re-arms the external-version header, so the first update or doFinal of the
		// new operation moves it again.
		externalHeaderPending = true;
		CipherValidator validator = new CipherValidator(this.context);
		try {
			// InvalidParameterSpecException from the validator becomes an NAEException.
			// InvalidKeyException and InvalidAlgorithmParameterException pass through as declared.
			validator.applyDbColumnId(params);
			validator.applyParamSpec(params);
			validator.validateKeyForOpmode(opmode, key);
			validator.initKey(opmode, key, random);
		} catch (InvalidParameterSpecException e1) {
			throw new NAEException(e1);
		}	
		
		try {
			// doInit runs before createHashKey here, the reverse of engineInitDI, so the hash key
			// reflects the state after init.
			context.getState().doInit(context);
			validator.createHashKey();  //Create hashKey to know the state
			
		} catch (NAEException e) {
			// With a db column ID set, an NAEException from init is logged and swallowed, and the
			// cipher stays in whatever state init reached.
			if(context.get_dbColumnId() == null){
				throw e;
			}else{
				logger5.error("engineInit: Consuming error for replacement ", e.getMessage());
			} 
		}
	}
	
	
	/**
	 * Initializes FIPS mode once for the given session.
	 */
	synchronized void initFipsSession(FipsUtility fu,NAESessionInterface session) throws FipsException {		
		// Synchronized so that two ciphers sharing a session cannot both see it as uninitialized;
		// the session is marked first, then the FIPS utility is set up.
		if (!session.isFipsInit()) {
			session.fipsInit();
			fu.initFips();
		}
	}
	
	@Override
	protected byte[] generateDefaultIvFromKey() {
		// Converts the key's hex default IV to bytes; returns null when there is no key or no
		// default IV.
		byte[] iv=null;
		if(context.get_key() !=null && context.get_key().getDefaultIV()!=null){
			
			iv = DalberexProvider.hex2ByteArray(context.get_key().getDefaultIV());
		}
		return iv;
	}
	
	static boolean isProtocolOne() {
		// Reads the first configured protocol value: 1 gives true, and 0 or any other value gives
		// false.
		int protocol = ((Integer) Config.s_protocol.elementAt(0)).intValue();
		if (protocol == 0) {
			return false;
		}else if( protocol == 1) {
			return true;
		}
		return false;
	}
	
	abstract boolean isOperationValid(int len); 

	/**
	 * AbstractNAECipher's length check, answered by isOperationValid.
	 */
	@Override
	boolean isValidOpMode(int len) {
		return isOperationValid(len);
	}
	
	/**
	 * Writes nothing and returns 0 here; remoteUpdate calls it for AES/GCM/NoPadding decryption so
	 * that subclasses can send the tag.
	 */
	int writeGcmAuthTag(byte input[],int inputLen, byte[] tagByte) throws IOException {
		return 0;
	}
	
	protected void intializeLocalCipher() throws IOException, XMLException, NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException {
		// FPE algorithms run locally on an AES/CBC/NoPadding instance. Any other name is requested
		// from the configured provider as is. The time is recorded for isLocalCipherExpired.
		if (context.get_algName() != null) {
			String s = context.get_algName().getAlgorithmName();
			if (s.startsWith("FPE")) {
				context.setLocalCipher(Cipher.getInstance("AES/CBC/NoPadding", Config.s_JCEProvider));
				context.setLocalCipherLastUpdateTime(System.currentTimeMillis());
				return;
			}
		}
		context.setLocalCipher(Cipher.getInstance(context.get_algName().getAlgorithmName(), Config.s_JCEProvider));
		context.setLocalCipherLastUpdateTime(System.currentTimeMillis());
	}
	
	/**
	 * The cached key to use locally: "name#version" when decrypting a known version.
	 */
	@Override
	protected ImmutableNAEKey getCachedKey() {
		// For example, key "k1" with decrypt version 3 looks up "k1#3"; with no decrypt version
		// the key's own cached name is used. A key missing from the session cache is an error.
		String keyname = null;
		if (context.getDecrptVersion() > 0) {
			keyname = context.get_key().getName() + "#" + context.getDecrptVersion();
		} else {
			keyname = context.get_key().getCachedKeyName();
		}
		ImmutableNAEKey cachedKey = context.getSession().getKeyUnchecked(keyname);
		if (cachedKey == null) {
			throw new NAEException(Config.s_JCEProvider + ": Cannot get key for local encryption.");
		}
		return cachedKey;
	}

	/**
	 * The key state checked against the context's mode (this class keeps its own).
	 */
	@Override
	void checkKeyState(ImmutableNAEKey key) {
		// Uses the mode kept in the context, not a mode passed in by the caller.
		checkKeyState(key, context.get_opmode());
	}

	/**
	 * Initializes the local cipher with the local key and the IV to use.
	 */
	void initializeCipher() {
		byte[] iv = null;
		Key _encKey = null;
		try {
			// The cached key is stored in the context first, because usesExternalVersion and later
			// checks read it, and its state is checked against the mode before any IV is chosen.
			ImmutableNAEKey cachedKey = getCachedKey();
			context.setImmutableNaeKey(cachedKey);
			checkKeyState(cachedKey);
			// A user-supplied IV in the spec wins; otherwise the IV depends on the mode segment of
			// the algorithm name.
			if (context.get_paramSpec() != null && ((IvParameterSpec) context.get_paramSpec()).getIV() != null
					&& context.isUserSuppiedIv()) {
				if (context.get_paramSpec() != null) {
					if (logger5.isDebugEnabled()) {
						logger5.debug("initilizeCipher", "iv is set ");
					}
					iv = ((IvParameterSpec) context.get_paramSpec()).getIV();
				}
			} else {
				if (logger5.isDebugEnabled()) {
					logger5.debug("initilizeCipher",
							"this._paramSpec == null or (IvParameterSpec) _paramSpec).getIV() == null)");
				}
				// For "AES/CBC/PKCS5Padding" the mode is "CBC". A name without '/' gives no mode,
				// and neither that nor ECB gets an IV. For other modes the session's default IV
				// for "name#version" is tried first, then the key's hex default IV.
				int firstIndex = context.get_algName().getAlgorithmName().indexOf('/');
				int lastIndex = context.get_algName().getAlgorithmName().lastIndexOf('/');
				String algMode = null;
				if (firstIndex != -1 && lastIndex != -1) {
					algMode = context.get_algName().getAlgorithmName().substring(firstIndex + 1, lastIndex);
				}
				if (algMode != null && !algMode.equals("ECB")) {
					String keyName = context.get_key().getName();
					keyName = keyName + "#" + context.get_key().getKeyVersion();
					iv = context.get_key().getSession().getLocalDefaultIV(keyName);
					if (iv == null) {
						iv = generateDefaultIvFromKey();
					}
					context.set_paramSpec(new IvParameterSpec(iv));
				}
			}
			// In FIPS mode the FIPS utility is also initialized for the same mode, key and IV, so
			// cryptoOperation_final can finish on it; the JCE cipher below is still initialized
			// either way.
			if (Config.s_fipsMode) {
				if (!context.get_algName().getAlgorithmName().startsWith("AES")) {
					logger5.error("initilizeCipher",
							"Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",
							context.get_algName().getAlgorithmName());
					throw new NAEException("Local encryption failed with FIPS provider. "
							+ context.get_algName().getAlgorithmName() + " algorithm is not supported in FIPS mode.");
				}
				context.setFu(FipsUtility.getInstance());
				initFipsSession(context.getFu(), context.get_key().getSession());
				_encKey = DalberexUtils.getCacheKey(cachedKey, context.getKeyProtector());
				if (context.get_opmode() == Cipher.ENCRYPT_MODE) {
					context.getFu().encrypt_init(_encKey.getEncoded(), context.get_algName().getAlgorithmName(), iv);
				} else {
					context.getFu().decrypt_init(_encKey.getEncoded(), context.get_algName().getAlgorithmName(), iv);
				}
			}
			// The key is unwrapped from the cache again for the JCE init, so the FIPS branch's
			// copy is not reused.
			_encKey = DalberexUtils.getCacheKey(cachedKey, context.getKeyProtector());
			context.getLocalCipher().init(context.get_opmode(), _encKey, context.get_paramSpec());
		} catch (InvalidKeyException e) {
			logger5.error("initilizeCipher", "Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
			throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			logger5.error("initilizeCipher", "Invalid Algorithm Parameter. {}", e);
			throw new NAEException(e);
		} catch (FipsException e) {
			logger5.error("initilizeCipher", "Local encryption failed with FIPS provider. {}", e);
			throw new NAEException(e);
		} finally {
			// Runs on success and failure alike: the key's data is cleared and the unwrapped key
			// material is released.
			if (context.get_key() != null) {
				context.get_key().clearKeyData();
			}
			DalberexUtils.clearSpecKeyData(_encKey);
		}
	}

	/**
	 * Sends the crypto request header, or only the data start when the header
	 * was already sent.
	 */
	void setConnectionReset(boolean oneShot) throws SocketTimeoutException, IOException, XMLException, GeneralSecurityException {
		// Non-bulk form: additional headers and the IV go out together with the data start.
		setConnectionReset(oneShot, false);
	}

	void setConnectionReset(boolean oneShot, boolean isBulkOperation) throws SocketTimeoutException, IOException, XMLException, GeneralSecurityException {
		logger5.entry("sendHeaderIfNeeded");
		OutputStream os = context.get_connection().getOutputStream();
		logger5.debug("sendHeaderIfNeeded",
				"sendHeaderIfNeeded() encryptAll: " + context.is_encryptAll() + " encryptAllHeader: " + context.isEncryptAllHeader()
				+ " sentHeader: " + context.is_sentHeader() + "_needDataStart: " + context.is_needDataStart() + " _sendingBatched "
				+ context.is_sendingBatched());
		// Outside a DI search, once the header has been sent only a data-start element is written,
		// single or streamed. The IV is added as hex, computed once and kept in the context, and
		// needDataStart is cleared so the next call writes nothing.
		if (!context.is_disearch() && context.is_sentHeader()) {
			if (context.is_needDataStart()) {
				if (oneShot) {
					XMLRequest.writeDataSingleStart(os);
				} else {
					XMLRequest.writeDataStart(os);
				}
				if (context.get_iv() != null && context.get_iv().length != 0) {
					if (context.get_hexiv() == null) {
						context.set_hexiv(DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(context.get_iv())));
					}
					XMLRequest.writeIV(context.get_connection(), context.get_hexiv());
				}
				writeAdditionalHeaders(context.get_connection());
				context.set_needDataStart(false);
			}
			logger5.exit("sendHeaderIfNeeded");
			return;
		}
		// Full path: a new request ID, a header naming the operations, an optional batch start,
		// the data start, then a wait for the server's reply to that ID.
		NAESessionInterface session = null;
		if (context.get_chainedOperations() != null) {
			session = context.get_chainedOperations().getSession();
		} else {
			session = context.get_key().getSession();
		}
		CryptoResponseProcessor processor = new CryptoResponseProcessor();
		long requestID = context.get_connection().nextRequestID();
		// DI encryption lists the DI operations, which carry the IV; every other case lists the
		// plain operations.
		if (context.is_disearch() && context.get_opName() == CipherContext.encryptOperation) {
			XMLRequest.writeCryptoRequestHeader(context.get_connection(), requestID, getDIOperations(),
					context.get_connection().getVersionString(), context.get_connection().getVersionPerRequest());
		} else {
			XMLRequest.writeCryptoRequestHeader(context.get_connection(), requestID, getOperations(),
					context.get_connection().getVersionString(), context.get_connection().getVersionPerRequest());
		}
		// A batch is opened only when the server supports it and there are no chained operations;
		// the IV is recorded on the connection for the batch.
		if (context.get_connection().supportsBatch() && context.get_chainedOperations() == null) {
			XMLRequest.writeBatchStart(os);
			context.get_connection().setBatch(true);
			context.set_sendingBatched(true);
			context.get_connection().setIV(context.get_iv());
		}
		if (oneShot) {
			XMLRequest.writeDataSingleStart(os);
		} else {
			XMLRequest.writeDataStart(os);
		}
		// Bulk requests write their per-record spec parameters in doFinalBulkWork, so additional
		// headers and the IV are skipped here.
		if (!isBulkOperation) {
			writeAdditionalHeaders(context.get_connection());
		}
		if (context.is_sendingBatched() && context.get_iv() != null && context.get_iv().length != 0 && !isBulkOperation) {
			if (context.get_hexiv() == null) {
				context.set_hexiv(DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(context.get_iv())));
			}
			XMLRequest.writeIV(context.get_connection(), context.get_hexiv());
		}
		if (context.is_disearch() && context.get_opName() == CipherContext.encryptOperation) {
			XMLRequest.writeBatchMAC(context.get_connection(), context.get_macHash());
			XMLRequest.writeBatchInsId(context.get_connection(), context.get_insId());
		}
		// Flushed before the reply is read, otherwise the server would not see the header. The
		// flags are set before processResponse, so a failure there leaves them set until
		// resetConnectionState runs.
		os.flush();
		logger5.debug("sendHeaderIfNeeded", "sendHeaderIfNeeded set sentHeder to true");
		context.set_sentHeader(true);
		context.set_needDataStart(false);
		processor.processResponse(context.get_connection(), Long.toString(requestID));
		logger5.info("sendHeaderIfNeeded", "[{}] [-] [{}] [{}] [op={}] [{}] {}", context.get_connection().getLogString(),
				(session != null) ? session.getUser() : "", new Long(requestID), "CryptoOp",
				getKeyLogName(context.get_key()), "Success");
		logger5.exit("sendHeaderIfNeeded");
	}

	/**
	 * Writes nothing here; subclasses add their own elements after the data start.
	 */
	void writeAdditionalHeaders(Connection connection) {
	}
	
	/**
	 * gets the operations for a DI search
	 */
	@Override
	Operations getDIOperations() {
		logger5.entry("getDIOperations");
		// Chained operations supply their own list. Otherwise one operation is built that, unlike
		// getOperations, carries the IV and a final true flag. Encrypt-all also marks the context
		// so a header is expected.
		if (context.get_chainedOperations() != null) {
			return context.get_chainedOperations().getOperations();
		}
		Operations ops = new Operations();
		Operation op = new Operation(context.get_opName(), context.get_key().getKeyName(), context.get_key().getV(),
				context.is_encryptAll(), context.get_algName(), context.get_iv(), context.get_dbColumnIdBytes(), false, true);
		if (context.is_encryptAll()) {
			context.setEncryptAllHeader(true);
		}
		ops.add2(op);
		ops.finishAdd2();
		logger5.exit("getDIOperations", ops);
		return ops;
	}


	@Override
	protected void cleanBadConnection()
	{
		logger5.entry("cleanBadConnection");

		try
		{
			// Closes the connection and hands it back with flag true, logging and swallowing any
			// error. The finally block always nulls the connection, which is what
			// obtainConnection's retry loop checks.
			if (context.get_connection() == null)
				return;
			context.get_connection().close();
			
			if (context.get_chainedOperations() != null)
				NAESessionBase.freeConnectionImpl(context.get_chainedOperations().getSession(), context.get_connection(), true);
			else
				NAESessionBase.freeConnectionImpl(context.get_key().getSession(), context.get_connection(), true);
		}
		catch (Exception e)
		{
			logger5.catching("cleanBadConnection", e);
		}
		finally
		{
			context.set_connection( null);
			logger5.exit("cleanBadConnection");
		}
	}
	
	/**
	 * gets the operations that we want the backend to perform
	 */
	@Override
	protected Operations getOperations()
	{
		logger5.entry("getOperations");
		if (context.get_chainedOperations() != null)
		{

			return context.get_chainedOperations().getOperations();
			
		}
		// Single operation from the context; the IV argument is null here, since the IV is written
		// separately after the data start.
		Operations ops = new Operations();
		Operation op = new Operation(context.get_opName(), context.get_key().getKeyName(), context.get_key().getV(), context.is_encryptAll(), context.get_algName(), null, context.get_dbColumnIdBytes(), false);
		logger5.debug("getOperations", "getOperations() " + context.is_encryptAll());
		if(context.is_encryptAll()) {
			context.setEncryptAllHeader(true);
		}
		ops.add2(op);
		ops.finishAdd2();

		logger5.exit("getOperations", ops);


		return ops;
	}	
	
	/**
	 * @return the default spec of the bulk operation.
	 */
	AlgorithmParameterSpec getDefaultSpec()
	{
		// Reads the spec saved by init on the context's bulk operation; this needs that bulk
		// operation to exist.
		return   context.getBulkOperation().getDefaultSpec();
	}

	/**
	 * AbstractNAECipher's bulk check, on the connection this cipher keeps in its context.
	 */
	@Override
	public boolean isFeatureSupported() throws IOException, XMLException, GeneralSecurityException {
		// The feature check needs the server's version string, so a connection is obtained first
		// if there is none.
		if (context.get_connection() == null) {
			obtainConnection();
		}
		return NAEXmlFeatureUtility.isFeatureSupported(NAEXmlFeaturesCollection.BULKENCRYPTION,
				context.get_connection().getVersionString());
	}


	/**
	 * Returns the new value for _sendBytes if an additional len bytes get
	 * written to the backend.
	 * @param len
	 * @return
	 */
	@Override
	long getTotalBytes(int len) {
		// For example, 8192 bytes already sent, 100 still in the send buffer and 50 more gives
		// 8342.
		return  context.get_sentBytes() +  context.get_sendBufferCount() + len;
	}

	static String getKeyLogName(NAEKey key) {
		// Name used in log lines; a null key logs as "<null key>".
		return (key == null) ? "<null key>" : key.getKeyName().getKeyName();
	}


	/**
	 * Used to write a version header to the output buf for EncryptAll.  No functionality
	 * for other operations.
	 * @param ver
	 * @param ciphertext
	 */
	@Override
	int writeVersionHeader(int ver, byte[] ciphertext, int offset, int lenIn) {
		int v;
		byte [] b = null;
		BigInteger b2 ;
		// Versions below 1 leave the data alone. Otherwise byte 0 is the marker 16 and bytes 1 and
		// 2 hold ver << 4 as big-endian. For ver 3, v is 48 and the header is 16, 0, 48. For ver
		// 300, v is 4800 and the header is 16, 0x12, 0xC0.
		if (ver < 1) {
			return lenIn;
		} else {
			// out[0] holds the marker, out[1] and out[2] hold the version shifted left by 4 bits
			v = (ver << 4);
			b2 = BigInteger.valueOf(v);

			byte [] b3 = b2.toByteArray();
			byte [] out = new byte[3 + lenIn];

			out[0] = (byte)16;

			// toByteArray gives a minimal signed array: the last byte is the low byte, and a
			// second byte, when present, is taken as the high byte.
			out[2] = b3[b3.length - 1];
			if (b3.length > 1) {
				out[1] = b3[0];
			} else {
				out[1] = 0;
			}
			System.arraycopy(ciphertext, offset, out, 3, lenIn);
			// The data is shifted right by three within the caller's array, so the array must have
			// room for lenIn + 3 bytes from offset.
			System.arraycopy(out, 0, ciphertext, offset, (3 + lenIn));
			return (3 + lenIn);
		}
	}
	/**
	 * Used to read a version header on ciphertext for EncryptAll.  No functionality
	 * for other operations.
	 * @param ciphertext
	 * @param output receives the ciphertext without the header
	 */
	@Override
	int readVersionHeader(byte[] ciphertext, int offset, int len, byte[] output) {
		int ret;
		byte marker;
		int v;
		BigInteger v2;
		// Returns -1 when the first byte is not the marker 16. Callers such as
		// checkHeaderDifference treat that as "no header".
		marker = ciphertext[offset];


		if (marker != (byte)16) {
			return -1;
		}

		byte [] in = new byte [2];
		in[0] = ciphertext[offset + 1];
		in[1] = ciphertext[offset + 2];

		// Bytes 1 and 2 are read as a signed big-endian value and shifted back, so 0x12, 0xC0
		// gives 4800 and then version 300.
		v2 = new BigInteger(in);

		v = v2.intValue();

		ret = (v >> 4);

		// The data after the header is copied to the start of output, which needs room for len - 3
		// bytes.
		System.arraycopy(ciphertext, offset + 3, output, 0, len - 3);

		return ret;
	}
	
	/**
	 * Platform specific SecureRandom implementation to be returned during cipher.init()
	 * @throws NoSuchProviderException 
	 * @throws NoSuchAlgorithmException 
	 */
	@Override
	public SecureRandom getSecureRandom() throws NoSuchAlgorithmException, NoSuchProviderException {
		SecureRandom rng = null;
		try {
			// SHA1PRNG is requested from the SUN provider when the configured JCE provider is
			// SunJCE, and otherwise from the configured provider.
			if (Config.s_JCEProvider.equals("SunJCE")) {
				rng = SecureRandom.getInstance("SHA1PRNG", "SUN");
			} else {
				rng = SecureRandom.getInstance("SHA1PRNG", Config.s_JCEProvider);
			}
		}catch (GeneralSecurityException exc) {
			String ksProvider ;
			// If that fails, the provider is chosen from the java.vm.info and java.vm.vendor
			// system properties; a failure of this second lookup propagates.
			if ( ((System.getProperty("java.vm.info") != null) && System.getProperty("java.vm.info").indexOf("IBM") >= 0)  ||
				    ((System.getProperty("java.vm.vendor") != null) && System.getProperty("java.vm.vendor").indexOf("IBM") >= 0)) {
				ksProvider  = "IBMJCE";
			} else {
				ksProvider  = "SUN";
			}
			rng = SecureRandom.getInstance("SHA1PRNG", ksProvider);
		}
		return rng;
	}	
	
	/**
	 * This method will perform the cryptographic operation on an array of records. 
	 * Any exception occurred during crypto will be written to the response array errors.
	 */
	@Override
	public final byte[][] doFinalBulk(byte[][] data,
			AlgorithmParameterSpec[] specs, Map<Integer, String> errors) {
		// Bulk form with per-record specs; errors for individual records are put in the errors
		// map.
		return  context.getBulkOperation().doFinalBulk(data,specs,errors);
	}
	
	
	//Overriding of Cipher methods
	@Override
	 public void init(int opmode, Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, NAEException, InvalidAlgorithmParameterException {
		// Only modes 1 and 2 (Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE) pass, and a null key is
		// rejected before anything changes in the context.
		validateOpmode(opmode);
		requireNonNull(key, "Not a valid key");
		// if user need to do bulk encrypt decrypt or if cache is enabled then create a opration
		context.setBulkOperation(this.createBulkOperation());
		if(context.getBulkOperation() != null ){
		context.getBulkOperation().setBulkOperation(true);
		context.getBulkOperation().setDefaultSpec(params);
		}	
		engineInit(opmode, key, params, new SecureRandom());
		

	}
	
	private <T> void requireNonNull(T item, String message) {
		if (item == null) {
			throw new NAEException(message);
		}
	}
	
	private void validateOpmode(int opmode) {
		if ((opmode <= 2) && (opmode >= 1)) {
			return;
		} else {
			throw new NAEException("Invalid operation mode");
		}

	}
	

	@Override
	 public boolean isKeyInfoError() {	
	
		//check key info error from context
		if(context.isKeyInfoError()) {
			return context.isKeyInfoError();
		}
		//if context does not have error then check policy like previous behaviour.
		return isNonExportablePolicyActive();
	}
	
	private boolean isNonExportablePolicyActive() {
		logger5.entry("checkNonExportablePolicy");
		String policy = Config.Key_non_exportable_policy;
		logger5.debug("checkNonExportablePolicy","policy::::: "+policy);
		// A policy of "yes" in any case gives false; any other value, including null, gives true.
		if (policy != null && (policy.equalsIgnoreCase("yes"))){
			return false;
		}
		logger5.exit("checkNonExportablePolicy");

		return true;

	}

	
	void setAuthTagByte(byte[] authTagByte) {
		this.authTagByte = authTagByte;
	}


    /**
	 * This method will check the timeout of local cipher.
	 */
	@Override
	boolean isLocalCipherExpired(){
		// Times are in milliseconds. A configured expiry of 0 means always expired. A negative
		// value uses the key cache expiry, configured in seconds and multiplied by 1000. A
		// positive value is capped by that expiry. With a cache expiry of 600, a configured 900000
		// is checked against 600000, and 300000 is checked against 300000.
		long localCipherExpiry = Config.s_local_cipher_expiry_timeout;
		long updateTime = System.currentTimeMillis() - context.getLocalCipherLastUpdateTime();
		long symmetricCacheExpiry = (long) Config.s_keyCacheExpiry * 1000;
			
		if(localCipherExpiry == 0){
			return true;
		}else if(localCipherExpiry < 0){
			return (updateTime > symmetricCacheExpiry) ? true : false;
		}else{
			if(localCipherExpiry > symmetricCacheExpiry){
				return (updateTime > symmetricCacheExpiry) ? true : false;
			}else{
				return (updateTime > localCipherExpiry) ? true : false;
			}
		}
	}
	/**
	 * Sends the input to the server in 4096 byte chunks and reads back the
	 * output available so far.
	 * @throws ShortBufferException
	 */
	@Override
	protected synchronized int remoteUpdate(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset)
					throws ShortBufferException  {
    	
    	if(logger5.isInfoEnabled()) {
    		logger5.entry("remoteUpdate");
    	}
    			
    	if(logger5.isDebugEnabled()){
    		logger5.debug("remoteUpdate", "remoteUpdate: init > "+ context.isRemoteUpdateInit());
    	}
    	
    	if(logger5.isDebugEnabled()){
			if(context.get_key()!=null)
				logger5.debug("remoteUpdate", "operation: " +context.get_key().currentOperation +" version: "+context.get_key().getKeyVersion());
			logger5.debug("remoteUpdate","param input.length = {}", (input == null)?-1:input.length);
	    	logger5.debug("remoteUpdate","param inputOffset = {}", inputOffset);
	    	logger5.debug("remoteUpdate","param inputLen = {}", inputLen);
			logger5.debug("remoteUpdate","param output.length = {}", (output==null)?-1:output.length);
	   		logger5.debug("remoteUpdate","param outputOffset = {}", outputOffset);
	    	logger5.debug("remoteUpdate","at start _sendBufferCount = {}", context.get_sendBufferCount());
	    	logger5.debug("remoteUpdate","at start _sentBytes = {}", context.get_sentBytes());
	    }
    	
    	// When a local-cache decryption falls back to the server, the remote cipher is set up once
    	// per operation, and the context flag keeps later chunks from doing it again.
    	if(context.get_spi().isLocalCacheEnabled() && context.get_opName() == CipherContext.getDecryptOperation() && !context.isRemoteUpdateInit()){
    		context.get_spi().initRemoteCipher();
    		context.setRemoteUpdateInit(true);
    	}
    	context.set_updateCalled(true);
		
		try {
			// A closed connection is discarded; with none left, a new one is obtained and prepared
			// before anything is written.
			if (context.get_connection() != null && context.get_connection().isClosed())
				context.get_spi().cleanBadConnection();
			if (context.get_connection() == null) {
				context.get_spi().obtainConnection();
				context.get_spi().setupConnection();
			}

			OutputStream os =  null ;
			// Under protocol one the buffered stream is always used; otherwise inputs of 200000
			// bytes or more are written to the raw stream.
			if(AdvAbstractNAECipher. isProtocolOne()) {
				os = context.get_connection().getOutputStream();
			} else {
				if(inputLen < 200000){
					os = context.get_connection().getOutputStream();
				}else{
					os = context.get_connection().getRawOutputStream();
				}
			}

			if(logger5.isDebugEnabled()){				
				logger5.debug("remoteUpdate", "Send request to NAE Server {}", context.get_connection().getIPAddress());
			}
				
			int curOffset = outputOffset;
		
			// Sends the request header or the data start as needed, so the chunks below follow a
			// valid element.
			context.get_spi().setConnectionReset(false);
			int length =  0;
			AlgorithmName algorithm = context.get_algName();
			// For GCM decryption the tag is sent first. An input array of length 0 then returns at
			// once, and no data element is written.
			if( algorithm !=null && algorithm.getAlgorithmName().equals("AES/GCM/NoPadding") && context.get_opmode() == 2){
					context.get_spi().writeGcmAuthTag(input, inputLen, context.getAuthTagByte());
					if(input.length == 0){// for empty string
						return inputLen;
					}
			}

			// Input that fits in the rest of the 4096-byte send buffer is only buffered, and the
			// call returns 0. For example, with 1000 bytes buffered, 500 more bytes stay in the
			// buffer.
			if(inputLen < 4096 - context.get_sendBufferCount()){
				System.arraycopy(input, inputOffset, context.get_sendBuffer(), context.get_sendBufferCount(), inputLen);
				context.set_sendBufferCount(context.get_sendBufferCount() + inputLen);

				if(logger5.isDebugEnabled()){
					logger5.debug("remoteUpdate","when leaving _sendBufferCount = {}", context.get_sendBufferCount());
					logger5.debug("remoteUpdate","when leaving _sentBytes = {}", context.get_sentBytes());
				}
				if(logger5.isInfoEnabled()) {
					logger5.exit("remoteUpdate", 0);
				}
				return 0;
			}

			// Otherwise the buffer is topped up to 4096 bytes and sent. With 1000 buffered and
			// 10000 new bytes, 3096 bytes complete the block and 6904 remain.
			XMLRequest.writeSize(os, 4096L);
			int tmpLen = 4096 - context.get_sendBufferCount();
			System.arraycopy(input, inputOffset, context.get_sendBuffer(),
					context.get_sendBufferCount(), tmpLen);
			inputLen -= tmpLen;
			inputOffset += tmpLen;
			os.write(context.get_sendBuffer());
			context.set_sentBytes(context.get_sentBytes() + 4096);
			os.flush();
			context.set_sendBufferCount(0);
			
			int retVal,defaultBuffSize;
			defaultBuffSize = Config.s_buffer_size;
			if(logger5.isDebugEnabled()){
				logger5.debug("remoteUpdate", "bufferSize confgured to "+ defaultBuffSize);
			}
			// read until no more than the configured buffer size is pending on the server

			if (context.is_encryptAll()){
				// Output is read until no more than the configured buffer size remains unread on
				// the server or the output is full, so the server never holds too much pending
				// data.
				do {
					retVal = context.get_spi().readEncryptChunk(output, curOffset);
					context.set_readBytes(context.get_readBytes() + retVal);
					curOffset += retVal;
				}while(((context.get_sentBytes() - context.get_readBytes()) > defaultBuffSize) && curOffset < output.length );
			} else {
				do {
					retVal = context.get_spi().readDataChunk(output, curOffset);
					context.set_readBytes(context.get_readBytes() + retVal);
					curOffset += retVal;
				}while(((context.get_sentBytes() - context.get_readBytes()) > defaultBuffSize) && (curOffset < output.length) );
			}

			// The rest goes out in whole 4096-byte blocks, each followed by one chunk read. In the
			// 6904-byte example one block is sent, and 2808 bytes stay in the send buffer for the
			// next update or doFinal.
			while ((inputLen / 4096) > 0) {
				XMLRequest.writeSize(os, 4096L);
				os.write(input, inputOffset, 4096);
				
				context.get_connection().getOutputStream().flush();
				inputOffset += 4096;
				context.set_sentBytes(context.get_sentBytes() + 4096);
				inputLen -= 4096;
				retVal = context.get_spi().readDataChunk(output, curOffset);
				context.set_readBytes(context.get_readBytes() + retVal);
				curOffset += retVal;
			}

			// The leftover starts the send buffer at position 0, because the buffer was emptied
			// after the first block was sent.
			if (inputLen > 0) {
				System.arraycopy(input, inputOffset, context.get_sendBuffer(),
						0, inputLen);
				context.set_sendBufferCount(inputLen);
			}
			NAESessionInterface session = (context.get_key() == null) ? 
			context.get_chainedOperations().getSession() : context.get_key().getSession();
			if(logger5.isInfoEnabled()) {
				logger5.info("remoteUpdate", "[{}] [-] [{}] [{}] [op={}] [{}] {}", context.get_connection().getLogString(),
						(session != null) ? session.getUser() : "", new Long(context.get_connection().getConnectionID()),
						"CryptUpdate",AdvAbstractNAECipher.getKeyLogName(context.get_key()), "Success");	
			}
			if(logger5.isDebugEnabled()){
				logger5.debug("remoteUpdate","when leaving _sendBufferCount = {}", context.get_sendBufferCount());
				logger5.debug("remoteUpdate","when leaving _sentBytes = {}", context.get_sentBytes());
			}
			logger5.exit("remoteUpdate",(curOffset - outputOffset));
			return (curOffset - outputOffset);
			
		} catch (SocketTimeoutException e) {
			// A timeout resets and drops the connection and returns -999 instead of throwing;
			// engineUpdate and remoteDoFinal turn that value into their own errors.
			context.get_spi().resetConnectionState();
			context.get_spi().cleanBadConnection();
			logger5.error("remoteUpdate", "Socket time out error while in remote update: ", e);
			return -999;
		} catch (ShortBufferException e) {
			context.get_spi().resetConnectionState();
			context.get_spi().cleanBadConnection();
			logger5.error("remoteUpdate", "Read error: {}", e);
			throw e;
		}catch (IllegalStateException e){
			context.get_spi().resetConnectionState();
			context.get_spi().cleanBadConnection();
			logger5.error("remoteUpdate", "Crypto error: {}", e);
			throw e;
		} catch (IOException e) {
			context.get_spi().resetConnectionState();
			context.get_spi().cleanBadConnection();
			logger5.error("remoteUpdate", "Read error: {}", e);
			NAEException.throwChainedException("Read error", e);
			return -1; // will never get here
		} catch (Exception e) {
			context.get_spi().resetConnectionState();
			context.get_spi().cleanBadConnection();
			logger5.error("remoteUpdate", "Read error: {}", e);
			NAEException.throwChainedException("Read error", e);
			return -1; // will never get here
		}
	}
	
	
	@Override
	protected int remoteDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset, boolean  invokeDoFinal)throws ShortBufferException, IllegalBlockSizeException, BadPaddingException{
		// The number of attempts equals the connection pool count of the current load balancer; a
		// count of 0 or less fails before any work.
		int numberOfRetry = context.get_spi().getIPCountInAvailableLoadBalancers();
		if(numberOfRetry <=0){
			throw new NAEException("Could not get Connection, out of Connection Pools");
		}
		
		int result = 0;
		// The output is copied so that a timed-out attempt can restore the caller's buffer and
		// offset before the next try.
		byte[] initialOutput = output.clone();
		int initialOutputOffset = outputOffset;
	
		while (numberOfRetry > 0 ){ 
			numberOfRetry--;
			logger5.info("remoteDoFinal","Number of retries left: "+numberOfRetry);
			
			logger5.entry("remoteDoFinal");
			
			logger5.debug("remoteDoFinal", "...................remoteDoFinal.................");
			
			// Local-cache decryption sets up the remote cipher if needed. For a plain doFinal with
			// no earlier update outside bulk mode, the flag is cleared again so the next operation
			// sets it up anew.
			if(context.get_spi().isLocalCacheEnabled() && context.get_opName() == CipherContext.decryptOperation){
				logger5.debug("remoteDoFinal", "remoteDecryption cache enabled , doing remote ops as key is made non exportable");
				if(!context.isRemoteUpdateInit()){
					context.get_spi().initRemoteCipher();
					context.setRemoteUpdateInit(true);
				}
				if(invokeDoFinal && !context._updateCalled && !context.isBulkOperation()){
					// Resetting the remote init if the update is not called during decryption			
					logger5.debug("remoteDoFinal", "We are reseting the remote init");
					context.setRemoteUpdateInit(false);
				}
			}

			int retVal = 0;
			try {
				if (!context.is_disearch()) {
					// Outside a DI search the output must already have room for
					// engineGetOutputSize(inputLen) from the offset, or the shared
					// ShortBufferException is thrown before any I/O.
					if (output.length - outputOffset < context.get_spi().engineGetOutputSize(inputLen)) {
						logger5.error("remoteDoFinal", "Output buffer is too short.");
						throw sbe;
					}
				}
				
				if (context.get_connection() != null && context.get_connection().isClosed())
					context.get_spi().cleanBadConnection();
				if (context.get_connection() == null) {
					context.get_spi().obtainConnection();
					context.get_spi().setupConnection();
				}
				logger5.debug("remoteDoFinal", "Send request to NAE Server {}", context.get_connection().getIPAddress());
				String sOpToLog;// this is for just the one data string log
				// The streamed path is taken after an update, for more than 3500 bytes, or when
				// the server cannot do one-shot requests; otherwise the data goes out as one
				// single element.
				if (context.getState() instanceof CipherState.UPDATED|| inputLen > 3500 || !context.get_connection().supportsOneShot()){
					sOpToLog = "CryptFinal";
					int length = 0;
					AlgorithmName algorithm = context.get_algName();
					// For AES/GCM/NoPadding decryption the trailing tag is split off the input.
					// File encryption keeps the data whole but holds back tagLength bytes from the
					// update.
					if( algorithm !=null && algorithm.getAlgorithmName().equals("AES/GCM/NoPadding") && (context.get_opmode() == 2 || context.isFileEncryption())){
						int tagLength = ((GCMParameterSpec)context.get_paramSpec()).getTagLength() / 8;
						
						if(inputLen == 0){
							length =0;
						}else {
							if(!context.isFileEncryption()) {
								// split the authentication tag off the end of the input
								byte[] authTagByte = new byte[ tagLength ];
								// The tag length is in bits, so a 128-bit tag is 16 bytes. With a
								// 40-byte input the last 16 bytes become the tag and the first 24
								// are sent.
								System.arraycopy(input, inputOffset + inputLen - tagLength, authTagByte, 0, tagLength);
								byte[] data = new byte[inputLen - tagLength];
								System.arraycopy(input, inputOffset, data, 0, inputLen  - tagLength);
								input = data;
								inputLen -=  tagLength;
								inputOffset = 0;
								context.setAuthTagByte(authTagByte);
							}
							
							length = (context.isFileEncryption()) ? tagLength : 0 ;
						}
					}
					retVal = context.get_spi().remoteUpdate(input, inputOffset, 
							inputLen - length, output, outputOffset);
					if (retVal == -999) {
						throw new SocketTimeoutException("Socket time out error in remote update");
					}
					// If the update never got the header sent, the data is still only buffered,
					// and its count is returned as is.
					if (!context.is_sentHeader()) {
						return retVal;
					}
					outputOffset += retVal;
					
					context.get_spi().isOperationValid(context.get_sendBufferCount());
					OutputStream os = null;
					// The bytes left in the send buffer go out with an optional crypto message
					// before them. The data end then closes the element, and needDataStart is set
					// for the next operation on this connection.
					if(context.get_sendBufferCount() < 200000){
						os = context.get_connection().getOutputStream();
					}else{
						os = context.get_connection().getRawOutputStream();
					}

					// An empty send buffer writes no size or data, only the data end.
					if (!(context.get_sendBufferCount() == 0)) {
						@SuppressWarnings("unused")
						NAESessionInterface session = (context.get_key() == null) ? 
						context.get_chainedOperations().getSession() : context.get_key().getSession();
						String msg = context.getCipherMessage();
						if (msg != null) {
							XMLRequest.writeCryptoMessage(os, msg);
						}
						
						XMLRequest.writeSize(os, context.get_sendBufferCount());
						os.write(context.get_sendBuffer(), 0, context.get_sendBufferCount());
					}
					XMLRequest.writeDataEnd(os);
					context.set_needDataStart(true);
					os.flush();
					// readData adds the final output after the bytes the update already returned.
					retVal += context.get_spi().readData(output, outputOffset); 
				} 
				else {
					sOpToLog = "Crypt";
					try {
						// One-shot failures carrying "Unknown server error" close the connection
						// and drop its pool, then move on to the next attempt while any remain.
						// Other failures are rethrown.
						retVal = context.get_spi().doOneShot(input, inputOffset, inputLen,output, outputOffset);
					} catch (Exception e) {
						// an unknown server error drops the server's pools and retries on the next one
						if (numberOfRetry > 0 && e.getMessage() != null
								&& (e instanceof FatalErrorFromServerException || e instanceof InvalidServerResponseException)
								&& e.getMessage().contains("Unknown server error")) {
							try {
								NAESessionInterface session = (context.get_key() == null) ?
										context.get_chainedOperations().getSession() : context.get_key().getSession();
								if (session != null) {
									NAESessionBase.closeConnAndRemoveConnPool(session, context.get_connection(), false, true);
								}
							} catch (Exception e1) {
								logger5.error("remoteDoFinal", "failed while removing connection from pool ", e1);
							}
							continue;
						}
						throw e;
					}
					logger5.debug("remoteDoFinal","doOne Shot return : "+retVal);
					@SuppressWarnings("unused")
					NAESessionInterface session = (context.get_key() == null) ? 
					context.get_chainedOperations().getSession() : context.get_key().getSession();
					logger5.debug("remoteDoFinal", "After Session: ");
				}
										
				// the server's GCM tag is also handed back in the caller's spec
				if (context.get_algName() != null && context.get_algName().getAlgorithmName().equals("AES/GCM/NoPadding")
						&& context.get_opmode() == Cipher.ENCRYPT_MODE) {
					((GCMParameterSpec) context.get_paramSpec()).setAuthTag(context.get_connection().getAuthTagByte());
				}
				NAESessionInterface session = (context.get_key() == null) ? 
				context.get_chainedOperations().getSession() : context.get_key().getSession();
				logger5.info("remoteDoFinal", "[{}] [-] [{}] [{}] [op={}] [{}] {}", context.get_connection().getLogString(),
						(session != null) ? session.getUser() : "", new Long(
								context.get_connection().getConnectionID()), sOpToLog,
								AdvAbstractNAECipher.getKeyLogName(context.get_key()), "Success");				
				// On success the connection is tagged with this cipher and handed back. sentHeader
				// is kept only while the batch is still open, because the next operation then
				// reuses the header.
				context.get_connection().setCipher(context.get_spi());
				if (context.get_chainedOperations() != null)
					NAESessionBase.freeConnectionImpl(context.get_chainedOperations().getSession(),
							context.get_connection(), false);
				else
					NAESessionBase.freeConnectionImpl(context.get_key().getSession(), context.get_connection(),	false);

				if (!context.get_connection().getBatch() || !context.is_sendingBatched()) {
					context.set_sentHeader(false);
				}
			
				context.set_connection(null);
				// The connection is nulled before the reset, so the next operation obtains a new
				// one; the decrypt flag for the written tag is cleared as well.
				context.get_spi().resetConnectionState();
				if(context.get_opName() == CipherContext.decryptOperation){
					context.setAuthAlreadyWritten(false);
				}
				  logger5.debug("remoteDoFinal","returning doOneshot remoteDoFinal");
				logger5.exit("remoteDoFinal", retVal);
				return retVal;
			} catch (SocketTimeoutException e) {
				context.get_spi().resetConnectionState();
				context.get_spi().cleanBadConnection();
				logger5.error("remoteDoFinal", "Got time out error. {}", e);
				// after an update part of the data was already processed, so no retry
				if (context.getState() instanceof CipherState.UPDATED) {
					throw new NAEException(e);
				}
				// A timeout before any update restores the output copy and the offset, then loops
				// for another attempt. If every attempt times out, -998 reaches the check after
				// the loop.
				System.arraycopy(initialOutput, 0, output, 0, initialOutput.length);
				outputOffset = initialOutputOffset;
				result = -998;
			}catch (ShortBufferException e) {
				context.get_spi().resetConnectionState();
				context.get_spi().cleanBadConnection();
				logger5.error("remoteDoFinal", "Read error: {}", e);
				throw e;
			}catch (GeneralSecurityException e) {
				context.get_spi().resetConnectionState();
				context.get_spi().cleanBadConnection();
				logger5.error("remoteDoFinal", "Crypto error: {}", e);
				// IllegalBlockSizeException, and NoSuchPaddingException or BadPaddingException,
				// are rebuilt as the declared types with the cause kept; other security errors
				// become NAEException.
				if(e instanceof IllegalBlockSizeException){
					IllegalBlockSizeException ibsException = new IllegalBlockSizeException(e.getMessage());
					if (e.getCause() != null) {
						ibsException.initCause(e.getCause());
					}
					
					throw ibsException;
				}else if(e instanceof NoSuchPaddingException || e instanceof BadPaddingException){
					BadPaddingException bpException = new BadPaddingException(e.getMessage());
					if (e.getCause() != null) {
						bpException.initCause(e.getCause());
					}
					throw bpException;
				}
				throw new NAEException(e);
			} catch (IOException e) {
				context.get_spi().resetConnectionState();
				context.get_spi().cleanBadConnection();
				logger5.error("remoteDoFinal", "Read error: {}", e);
				NAEException.throwChainedException("Read error", e);
				return -1; // will never get here
			} catch(NAEException e){
				context.get_spi().resetConnectionState();
				context.get_spi().cleanBadConnection();
				logger5.error("remoteDoFinal", "Error {}", e);
				throw e;
			}
			catch (Exception e) {
				context.get_spi().resetConnectionState();
				context.get_spi().cleanBadConnection();
				logger5.error("remoteDoFinal", "Error {}", e);
				NAEException.throwChainedException("Error", e);
				return -1;// will never get here
			}
		}
		if (result == -998) {
			throw new NAEException("Crypto failed due to time out.");
		}
		return result;
	}
	
	@Override
	protected int getIPCountInAvailableLoadBalancers(){
		
		AbstractLoadBalancer []loadBalancer = null;		
		NAESessionInterface session = null;
		try{
			// The session comes from the key, then from the chained operations, then from the
			// provider's global session. With several load balancers the last successful one is
			// counted.
			if(context.get_key() != null){
				session = context.get_key().getSession();
				loadBalancer = session.getLoadBalancers();
			}else if(context.get_chainedOperations() != null){
				session = context.get_chainedOperations().getSession();
				loadBalancer = session.getLoadBalancers();
			}
			else{
				session = DalberexProvider.getSession();				
				loadBalancer = session.getLoadBalancers();
			}
			
			if(session == null || loadBalancer == null){
				throw new NAEException("Could not get NAESession");
			}
		
			logger5.debug("getIPCountInAvailableLoadBalancers","loadbalancer count: "+loadBalancer.length+" current loadbalancer id: "+ ((Session) session).getCurrentLoadBalancer()+
					" successful LB "+(((Session) session).getCurrentLoadBalancer()));
			if (loadBalancer.length > 1) {
				return loadBalancer[((Session) session).get_lastSuccessFulBalancer()].connectionPoolsCount();
			}
			return loadBalancer[0].connectionPoolsCount();
		}catch(Exception e){
			throw new NAEException(e);
		}
	}      	  
	

	@Override
	boolean isLocalCacheEnabled(){
			
			// Symmetric keys follow the symmetric cache setting and asymmetric keys the asymmetric
			// one. Either of the two enabled values counts, and a null key means disabled.
			if(
					context.get_key() != null &&
					((context.get_key().isSymmetric() && (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || 
							Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)) ||
					(!context.get_key().isSymmetric() && (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED || 
							Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))))
			{
				return true;
			}
			else {
				return false;
			}
			
		}
	
	@Override
	public byte[][] doFinalBulk(byte[][] data) 				
			throws IOException , XMLException, GeneralSecurityException {
		logger5.entry("doFinalBulk");

		// do some parameter checking as the commands that call this method
		// do not make any checks first
		if(logger5.isDebugEnabled()){
			if(data == null){
				logger5.debug("doFinalBulk", "Input is null.");
			}else{
				logger5.debug("doFinalBulk", "Number of records: {0}", data.length);
			}
		}
		// A null array is rejected before any branch, and a null element is rejected when the loop
		// reaches it.
		if (data == null) {
			String errMsg = "Null passed to doFinalBulk.";
			throw new IllegalArgumentException(errMsg);
		}
		
		// With the key cache on, each record runs through engineDoFinal after one re-init. FPE
		// keeps its spec; other algorithms re-init without parameters.
		if((context.get_key().isSymmetric() && (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || 
				Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)) ||
				(!context.get_key().isSymmetric() && (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED || 
				Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))){
			if (context.get_algName().getAlgorithmName().startsWith("FPE")) {
				this.engineInit(context.get_opmode(), context.get_key(), context.get_paramSpec(), new SecureRandom());
			} else {
				this.engineInit(context.get_opmode(), context.get_key(), new SecureRandom());
			}
			byte[][] output = new byte[data.length][];
			for (int i = 0; i < data.length; i++) {
					if (data[i] == null) {
						String errMsg = "Data element, " + i + ", is null, which " +
										"is not allowed.";
						logger5.debug("doFinalBulk", errMsg);
						throw new IllegalArgumentException(errMsg);
					}
					output[i] = engineDoFinal(data[i], 0, data[i].length);
			}
			return output;
		}else {
			// The server path accepts at most 10000 records and sizes each output by
			// engineGetOutputSize, so it needs a local cipher.
			if (data.length > 10000) {
				String errMsg = "Too many data elements.  Number of elements " +
					"passed in: " + data.length + ".  Max number of " +
					"elements allowed: " + 10000 + ".";
				logger5.debug("doFinalBulk", errMsg);
				throw new IllegalArgumentException(errMsg);
			}

			byte[][] output = new byte[data.length][];
			for (int i = 0; i < data.length; i++) {
				if (data[i] == null) {
					String errMsg = "Data element, " + i + ", is null, which " +
									"is not allowed.";
					logger5.debug("doFinalBulk", errMsg);
					throw new IllegalArgumentException(errMsg);
				}
				output[i] = new byte[engineGetOutputSize(data[i].length)];
			}
			// The cipher is re-initialized after the work so that the connection goes back to one
			// record at a time. The connection is then handed back, and sentHeader is kept only
			// while a batch stays open.
			doFinalBulkWork(data, output);

			//set the connection back to the one-at-a-time mode
			// by re-initialing the cipher
			this.engineInit(context.get_opmode(), context.get_key(), new SecureRandom());

			//free the connection
			context.get_connection().setCipher(this);
			if (context.get_chainedOperations() != null)
				NAESessionBase.freeConnectionImpl(context.get_chainedOperations().getSession(), 
						context.get_connection(), false);
			else
				NAESessionBase.freeConnectionImpl(context.get_key().getSession(), context.get_connection(), false);
			if(!context.get_connection().getBatch() || !context.is_sendingBatched()) {
				context.set_sentHeader(false);
			}
			context.set_connection(null);
				
			this.resetConnectionState();
			return output;
		}	
		
	}

	private void doFinalBulkWork(byte[][] inputData, byte[][] outputData)
	throws IOException, XMLException, GeneralSecurityException {
		logger5.entry("doFinalBulkWork");
		int retval = -1;
		// Bulk work reuses an existing connection; obtainConnection is only called when there is
		// none.
		if (context.get_connection() == null) {
			obtainConnection();
		}
	
		try {
			AlgorithmParameterSpec spec = getDefaultSpec();
			// With a GCM default spec the connection gets a tag buffer before the header is sent.
			if (spec instanceof GCMParameterSpec) {
				context.get_connection().setAuthTagByte(new byte[((GCMParameterSpec) spec).getTagLength()]);
			}
			// Sends the header with the bulk flag, which leaves out the additional headers and the
			// IV; each record writes its own spec parameters below.
			this.setConnectionReset(false, true);
			// always DATASINGLESTART and INTERNALDATAEND, we won't use the
			// rawos for bulk ops
			OutputStream os = null ;
			os = context.get_connection().getOutputStream();

			for (int i = 0; i < inputData.length; i++) {
				// The first record's single-element start was written with the header, so only
				// later records write their own.
				if (i > 0) {
					XMLRequest.writeDataSingleStart(os);
				}
				byte[] record = inputData[i];
				if (spec instanceof GCMParameterSpec && context.get_opmode() == Cipher.DECRYPT_MODE) {
					// the auth tag is the last tagLength / 8 bytes of the record
					int tagBytes = ((GCMParameterSpec) spec).getTagLength() / 8;
					((GCMParameterSpec) spec).setAuthTag(Arrays.copyOfRange(record, record.length - tagBytes, record.length));
					// In GCM decryption the record's trailing tag goes into the shared spec, so
					// writeSpecParameters sends it for this record.
					record = Arrays.copyOf(record, record.length - tagBytes);
				}
				if (spec != null) {
					writeSpecParameters(spec);
				}
				XMLRequest.writeSize(os, record.length);
				os.write(record, 0, record.length);
				XMLRequest.writeDataSingleEnd(os);
			}
			// Set before the results are read, so the next operation on this connection starts
			// with a data-start element.
			context.set_needDataStart(true);
			os.flush();
			// All records were written before any result is read; the connection then fills every
			// output array in one pass.
			retval = readBulkData(outputData);
		} catch(IOException e) {
			logger5.warn("doFinalBulkWork", "got an IOException: {} retry operation", e);
			this.resetConnectionState();
			this.cleanBadConnection();	
			throw e;
		}
		logger5.exit("doFinalBulkWork", retval);
	}

	/**
	 * Writes the spec's IV, tweak algorithm, tweak data, AAD and auth tag, skipping null or empty ones.
	 */
	void writeSpecParameters(AlgorithmParameterSpec spec) throws IOException {
		// The IV is taken from either spec type and sent as hex. Tweak algorithm and tweak data
		// are sent only for tweak specs, and AAD and auth tag only for GCM specs.
		byte[] iv = spec instanceof IvParameterSpec ? ((IvParameterSpec) spec).getIV()
				: spec instanceof GCMParameterSpec ? ((GCMParameterSpec) spec).getIV() : null;
		if (iv != null && iv.length != 0) {
			XMLRequest.writeIV(context.get_connection(), DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv)));
		}
		if (spec instanceof NAEIvAndTweakDataParameter) {
			NAEIvAndTweakDataParameter tweak = (NAEIvAndTweakDataParameter) spec;
			if (tweak.get_tweakAlgorithm() != null && tweak.get_tweakAlgorithm().length() != 0) {
				XMLRequest.writeTweakAlgorithm(context.get_connection(), tweak.get_tweakAlgorithm());
			}
			if (tweak.get_tweakData() != null && tweak.get_tweakData().length() != 0) {
				XMLRequest.writeTweakData(context.get_connection(), tweak.get_tweakData());
			}
		}
		if (spec instanceof GCMParameterSpec) {
			GCMParameterSpec gcm = (GCMParameterSpec) spec;
			if (gcm.getAad() != null && gcm.getAad().length != 0) {
				XMLRequest.writeAAD(context.get_connection(), gcm.getAad());
				// When AAD is present the connection also gets a tag buffer of the spec's tag
				// length.
				context.get_connection().setAuthTagByte(new byte[gcm.getTagLength()]);
			}
			if (gcm.getAuthTag() != null && gcm.getAuthTag().length != 0) {
				XMLRequest.writeAuthTag(context.get_connection(), gcm.getAuthTag());
			}
		}
	}
	

	/**
	 * Sends the whole input as a single data element and reads the result.
	 */
	@Override
	int doOneShot(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
	IllegalBlockSizeException, BadPaddingException, SocketTimeoutException,
	IOException, XMLException,GeneralSecurityException {
		logger5.entry("doOneShot","doOneShot");
		int retval = -1;

		// Opmode 2 is decryption; an empty input there returns 0 without touching the connection.
		if (inputLen == 0 && context.get_opmode() == 2) {
			return 0;
		}

		// -1 means no retry count yet; it is read on the first IOException. With a count of 3 the
		// loop makes three attempts, and the third failure is rethrown.
		int retriesLeft = -1;
		for (;;) {
			if (context.get_connection() == null){
				logger5.debug("doOneShot","obtain connection");
				obtainConnection();
			}

			try {	
							
				// FPE tweak inputs of 56 bytes or less are sent without an IV.
				if(inputLen <= 56 && context.get_TweakData()!=null){
					context.set_iv(null);
				} 
				setConnectionReset(true);
				// One-shot data has to fit in the remaining send buffer; larger inputs must take
				// the streamed path in remoteDoFinal.
				if(inputLen >= (4096 - context.get_sendBufferCount())){
					logger5.error("doOneShot", "excessive buffer size in doOneShot");
					throw new NAEException("excessive buffer size in doOneShot");
				}
					
				System.arraycopy(input, inputOffset, context.get_sendBuffer(),
						context.get_sendBufferCount(), inputLen);
				context.set_sendBufferCount(context.get_sendBufferCount() + inputLen);
				this.isOperationValid(inputLen);

				OutputStream os = null ;
				
				// Inputs of 200000 bytes or more use the raw stream.
				if(inputLen < 200000){
					os = context.get_connection().getOutputStream();
				}else{
					os = context.get_connection().getRawOutputStream();
				}
					
				NAESessionInterface session = (context.get_key() == null) ? context.get_chainedOperations().getSession() : context.get_key().getSession();
				String msg = context.getCipherMessage();
				if (msg != null) {
					XMLRequest.writeCryptoMessage(os, msg);
				}
								
				AlgorithmName algorithm = context.get_algName();
				if(algorithm == null){
					XMLRequest.writeSize(os, inputLen);
					os.write(input, inputOffset, inputLen);
				}else{
					String algorithmName = algorithm.getAlgorithmName();
					// AES/GCM/NoPadding decryption hands the data to writeGcmAuthData, which
					// writes nothing here, so subclasses send data and tag their own way. Every
					// other case writes the size and then the data.
					if(algorithmName.equals("AES/GCM/NoPadding")){
						if(context.get_opmode() == 2){
							writeGcmAuthData(os,input,inputOffset,inputLen);
						}else{					
							//Writing the input data ...
							XMLRequest.writeSize(os, inputLen);
							os.write(input, inputOffset, inputLen);
						}
					}else{
						XMLRequest.writeSize(os, inputLen);
						os.write(input, inputOffset, inputLen);
					}
				}
			
				XMLRequest.writeDataSingleEnd(os);
				context.set_needDataStart(true);
				os.flush();
				retval = readData(output, outputOffset);
			} catch (SocketTimeoutException e) {
				// Timeouts are not retried here; remoteDoFinal decides on them with its own
				// attempt count.
				throw e;
			}catch (IOException e) {
				logger5.warn("doOneShot", "got an IOException: {} retry operation", e);
				this.resetConnectionState();
				this.cleanBadConnection();
				logger5.debug("doOneShot","Cleaned bad connection");
				if (retriesLeft < 0) {
					retriesLeft = getConnectionRetryCount();
				}
				if (--retriesLeft <= 0) {
					throw e;
				}
				continue;
			}
			break;
		}
		logger5.exit("doOneShot", "doOneShot"+retval);
		return retval;
	}

	
	/**
	 * Writes nothing here; subclasses override it to send GCM ciphertext and tag in the one-shot
	 * request.
	 */
	void writeGcmAuthData(OutputStream os, byte[] input, int inputOffset, int inputLen) throws IOException {
	}

	int restoreLastMak(NAESessionInterface session ,NAEKey key){

		logger5.entry("createAndRestoreLastMak");

		// Returns -1 for a null key, and also when the session is not an NAESession or has no
		// entry for the key name.
		if(key == null){
			return -1;
		}
		// A generic request uses the key's maKey as its version before the session map is
		// consulted.
		if (key.isGenericRequest()) {
			key.setKeyVersion(key.maKey);
		}
		int lastMak = -1;
		logger5.debug("createAndRestoreLastMak","restoreKeyToLastMak Session: "+session);
		// A maKey of 0 or more is stored in the session's map under the key name and returned, so
		// later calls for the same name get it back.
		if(key.maKey >= 0  && session!= null && session instanceof NAESession){				
			NAESession naeSession = (NAESession)session;
			Map<String, Integer> maks = naeSession.getMaks();
			String keyName = key.getName();
			maks.put(keyName,key.maKey);
			if (maks.get(keyName) != null) {
				lastMak = maks.get(keyName);
			}
			logger5.debug("createAndRestoreLastMak","restoreKeyToLastMak() MAK ="+ key.maKey+" session >lastMAK = "+lastMak+" map updated against key: "+keyName);	
		}	
		else {
			// Otherwise the last stored value is read, and a generic request adopts it as its
			// version; with no entry that version becomes -1.
			if(session !=null && session instanceof NAESession){
				String keyName = key.getName();					
				NAESession naeSession = (NAESession)session;
				Map<String, Integer> maks = naeSession.getMaks();
				logger5.debug("createAndRestoreLastMak","KeyName: "+keyName+" Maks: "+maks);
				if(maks != null && (maks.size() > 0) && maks.get(keyName) != null){
					lastMak = maks.get(keyName);
				}  											
			}
			if (key.isGenericRequest()) {
				key.setKeyVersion(lastMak);
			}
		}
		logger5.exit("createAndRestoreLastMak", lastMak);

		return lastMak;
	}
	
	@Override
	protected boolean applyNonExportablePloicy(NAEKey key,boolean keyInfoError,boolean iskeyExportable,boolean reset){				
			if (logger5.isInfoEnabled()) {
				logger5.entry("applyNonExportablePloicy", keyInfoError, iskeyExportable);
			}
			 
			 
			 // Returns false, skipping export, only when there is no key-info error and the key is
			 // not exportable; reset is not read.
			 if(!keyInfoError && !iskeyExportable){
				 if(logger5.isDebugEnabled()){
					 logger5.debug("applyNonExportablePloicy", "Skip Export");
				 }
				return false;
			}
			 
			if (logger5.isInfoEnabled()) {
				logger5.exit("applyNonExportablePloicy");
			}
		return true;
	}
	
	
	@Override
	protected int handleLocalEncryptAll(byte[] input, int inputOffset,
            int inputLen, byte[] output, int outputOffset)throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {

	     logger5.entry("handleLocalEncryptAll");
	     // A key without a session gets the provider's global session, and it is stored on the key
	     // because the local-key lookups below need it.
	     NAESessionInterface session = context.get_key().getSession();
	      if(session == null){
	              try {
	                      session =  DalberexProvider.getSession();
	              } catch (IOException e1) {
	                      logger5.error("handleLocalEncryptAll", "Error in getting session: "+e1.getMessage());
	                      throw new NAEException(e1);
	              } catch (XMLException e1) {
	            	  logger5.error("handleLocalEncryptAll", "Error in getting session: "+e1.getMessage());
	            	  throw new NAEException(e1);
	              }  
	      }	             
	     context.get_key().setSession(session);
	     //Restoring key to last version again if the key is set new
	     int lastMak = restoreLastMak(session, context.get_key());
	     logger5.debug("handleLocalEncryptAll","handleLocalEncryptAll() lastMak: "+lastMak);
	     // Encrypt-all needs a versioned key or a last MAK above 0; anything else is rejected.
	     if (isKeyVersioned() || lastMak > 0) {	
			int encryptAllResult = 0;
 		            
 		            if(logger5.isDebugEnabled()){
						logger5.debug("handleLocalEncryptAll", "...................handleLocalEncryptAll................." +context.get_key().isGenericRequest()+"operation: "+context.get_key().currentOperation + " encryptAll : "+context.is_encryptAll());
			 		logger5.debug("handleLocalEncryptAll","param input.length = {}", (input == null)?-1:input.length);
			 		logger5.debug("handleLocalEncryptAll","param inputOffset = {}", inputOffset);
			 		logger5.debug("handleLocalEncryptAll","param inputLen = {}", inputLen);
					logger5.debug("handleLocalEncryptAll","param output.length = {}", (output==null)?-1:output.length);
			 		logger5.debug("handleLocalEncryptAll","param outputOffset = {}", outputOffset);
			 		logger5.debug("handleLocalEncryptAll","at start _sendBufferCount = {}", context.get_sendBufferCount());
			 		logger5.debug("handleLocalEncryptAll","at start _sentBytes = {}", context.get_sentBytes());
 			   }		             
			boolean error = false;
			Key _encKey = null;			
             	
			// The key-info list is copied so that a later change to the key's list can be
			// detected. An empty list triggers a refresh, and a failed refresh sets error.
			KeyInfoData[] keyInfoDataList = copyKeyInfoList(context.get_key().keyInfos);
           		if(keyInfoDataList == null || keyInfoDataList.length == 0){
           			try {
						logger5.debug("handleLocalEncryptAll","handleLocalEncryptAll keyInfoList Empty, calling keyinfo");
             				context.get_key().refreshInfo();
             				keyInfoDataList = context.get_key().keyInfos;
             			}catch(NAEException ex){
						logger5.error("handleLocalEncryptAll", "Error in keyInfo in handleLocalEncryptAll: "+ex.getMessage());
             				error = true;
             			}
            		}
			NAESession naeSession = null;
			if(session instanceof NAESession){
 		                 naeSession = (NAESession)session; 
 		        }

			// Only versions in state "Active", in any case, are encrypted. After an error, a
			// session of type NAESession makes the call throw; otherwise the list stays empty and
			// 0 is returned.
			List<Integer> list = new ArrayList<>();
           		if(!error && keyInfoDataList != null ){
	             		for (KeyInfoData data: keyInfoDataList) {
	             			if(data.getKeyVersionState() != null && data.getKeyVersionState().equalsIgnoreCase("Active")){
	             				list.add(data.getKeyVersion());

	             			}
	             		}	             		

	             	}else {
	             		 if(naeSession != null){
							 logger5.debug("handleLocalEncryptAll", "this._key.getName()" + context.get_key().getName() + "get maks" + naeSession.getMaks());
	             			 lastMak = (int) naeSession.getMaks().get(context.get_key().getName());
 							 logger5.error("handleLocalEncryptAll", "HandleLocalEncrypt DS Down, Can not get Snapshot: " +  lastMak);
 		            	 	 throw new NAEException("Can not get Key for local Encryption");
 		             	 }
             			Integer[] integers = list.toArray(new Integer[list.size()]);
           		}	     
           		logger5.debug("handleLocalEncryptAll", "Key Set for encryptAll: "+list);
 		         

           		int keyVersion = -1;
			// Versions are processed in ascending order. Each gets a new local cipher instance, so
			// no cipher state carries over from the previous version.
			Collections.sort(list);
			for(int i=0; i<list.size();++i){
 		        	 keyVersion = (int)list.get(i);
 				try {
					//Reinitialize localCipher instance.
					context.setLocalCipher(Cipher.getInstance(context.get_algName().getAlgorithmName(), Config.s_JCEProvider));

 					context.setVersionedKey(false);
					logger5.debug("handleLocalEncryptAll", "HandleLocalEncrypt Set key Version to : " +  keyVersion + " Request same from DS or cache");
 					context.get_key().setKeyVersion(keyVersion);
					logger5.debug("handleLocalEncryptAll", "Getting size original : "+context.get_key().keyInfos.length+" copied one after getLocalKey" + keyInfoDataList.length);
					boolean isRestrictedKey = false;
 					// If the key's info list no longer matches the copy, the version list is
 					// rebuilt. A new output sized versions × output size is stored as the
 					// encrypt-all buffer, and the whole call restarts on it; engineDoFinal later
 					// takes its result from that buffer.
 					if (isKeyDataDifferent(keyInfoDataList, context.get_key().keyInfos)) {
						logger5.debug("handleLocalEncryptAll", "Update List is needed as keyinfo has been updated");
 						updateEncryptAllList(list, context.get_key().keyInfos);
 						int len = list.size() * engineGetOutputSize(inputLen);
 						output = new byte[len];
 						context.set_encryptAllBuf(output);
 						return handleLocalEncryptAll(input, inputOffset, inputLen, output, outputOffset);
 					}
					// skip versions restricted in the local cache when key info is unavailable
					LocalKey localKey = null;
					if(naeSession instanceof NAESession){
						localKey = naeSession.getLocalKey();
					}
					// After a key-info error, versions the local key marks as restricted for this
					// key name are skipped.
					if(error && localKey != null && localKey.isRestrictedInLocalCache(keyVersion, context.get_key().getName())) {
						continue;
					}
 					// The version's key is fetched only to check that it is cached; a missing key
 					// fails, and a fresh copy is fetched again before the cipher init.
 					_encKey = getLocalVersionKey();
					DalberexUtils.clearSpecKeyData(_encKey);
 					if (_encKey == null) {
						logger5.error("handleLocalEncryptAll", "Cannot get key for local encryption.");
 		                     	throw new InvalidKeyException("Cannot get key for local encryption.");
 		                }
 					byte[] iv = null;
 						// The IV is chosen as in initializeCipher, using the session of this call
 						// and the version just set.
 						if ((context.get_paramSpec() != null) && (((IvParameterSpec) context.get_paramSpec()).getIV() != null) && context.isUserSuppiedIv()) {
 							logger5.debug("handleLocalEncryptAll", "iv is set ");
 		                    	iv = ((IvParameterSpec) context.get_paramSpec()).getIV();
 		                   	} else {
							logger5.debug("handleLocalEncryptAll",
										"this._paramSpec == null or (IvParameterSpec) _paramSpec).getIV() == null)");

 		                  		int firstIndex = context.get_algName().getAlgorithmName().indexOf('/');
 		                    	int lastIndex = context.get_algName().getAlgorithmName().lastIndexOf('/');
 		                    	String algMode = null;
 		                    	if (firstIndex != -1 && lastIndex != -1) {
 		                        	algMode = context.get_algName().getAlgorithmName().substring(firstIndex + 1, lastIndex);
 		                        }
 		                    	if (algMode != null && !algMode.equals("ECB")) {
 		                                String keyName = context.get_key().getName();
 		                                keyName =keyName + "#" + context.get_key().getKeyVersion();
 		                                iv = session.getLocalDefaultIV(keyName);    
 		                              if (iv == null) {
 		                            	  iv = generateDefaultIvFromKey();            
 		                              }
 		                              context.set_paramSpec(new IvParameterSpec(iv));
 		                    	}
 		                   }         
 			                 if (Config.s_fipsMode) {
 			              		if (!context.get_algName().getAlgorithmName().startsWith("AES")) {
									logger5.error("handleLocalEncryptAll",
											"Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",context.get_algName().getAlgorithmName());
 			              			throw new NAEException("Local encryption failed with FIPS provider. "+
 			              						context.get_algName().getAlgorithmName()+" algorithm is not supported in FIPS mode.");
 			              		}
 			              		context.setFu(FipsUtility.getInstance());
 			              		initFipsSession(context.getFu(),session);
 								_encKey = getLocalVersionKey();
 			              		if (context.get_opmode() == Cipher.ENCRYPT_MODE) {
 			              			context.getFu().encrypt_init(_encKey.getEncoded(), context.get_algName().getAlgorithmName(), iv);
 				             	} else {
 				             		context.getFu().decrypt_init(_encKey.getEncoded(), context.get_algName().getAlgorithmName(), iv);
 				              	}
 			                 }	
							 // The JCE cipher is initialized in every case, including FIPS mode,
							 // and the key copy is released right after.
							 _encKey = getLocalVersionKey();
 			                context.getLocalCipher().init(context.get_opmode(), _encKey, context.get_paramSpec());
 			                DalberexUtils.clearSpecKeyData(_encKey);
 				} catch (NoSuchAlgorithmException e) {
					logger5.error("handleLocalEncryptAll", "Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
 					throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
 				} catch (NoSuchPaddingException e) {
					logger5.error("handleLocalEncryptAll", "Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
 					throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
 		            } catch (NoSuchProviderException e) {
					logger5.error("handleLocalEncryptAll", "Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
 					throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
 				} catch (FipsException e) {
					logger5.error("handleLocalEncryptAll", "Local encryption failed with FIPS provider. {}", e);
 	             	throw new NAEException(e);
 	              	} catch (InvalidKeyException e) {
					logger5.error("handleLocalEncryptAll", "Invalid key. {}", e);
 		            throw new NAEException(e);
 	             	} catch (InvalidAlgorithmParameterException e) {
					logger5.error("handleLocalEncryptAll", "Invalid Algorithm Parameter. {}", e);
 	             	throw new NAEException(e);
 	              	} finally {
 	              		if (context.get_key() != null ){
 	              			context.get_key().clearKeyData();
 	              		}
 		               	DalberexUtils.clearSpecKeyData(_encKey);
 		             }
 		            // The first version is written at the caller's offset, and each later one at
 		            // the running total. Two versions of 35 bytes each put the second at 35 and
 		            // return 70.
 		            if (encryptAllResult == 0) {
 		            	encryptAllResult += doHandleLocalEncryptAll(input, inputOffset, inputLen, output, outputOffset);
						logger5.debug("handleLocalEncryptAll", "encryptAllResult: "+encryptAllResult);
		            }else {
		            	encryptAllResult += doHandleLocalEncryptAll(input, inputOffset, inputLen, output, encryptAllResult);
						logger5.debug("handleLocalEncryptAll", "encryptAllResult: "+encryptAllResult);
 		            }

 		            } 
 		            
 		            return encryptAllResult;
 	     } else {
			throw new NAEException("Key is not valid");
 	     }
 		       
 	}
	
	/**
	 * The cached key of the version encrypt-all is at ("name#version"), or null.
	 */
	Key getLocalVersionKey() {
		// Looks up the cache entry "name#version" for the key's current version; a missing entry
		// gives null instead of an exception.
		ImmutableNAEKey cached = context.getSession()
				.getKeyUnchecked(context.get_key().getName() + "#" + context.get_key().getKeyVersion());
		return cached == null ? null : DalberexUtils.getCacheKey(cached, context.getKeyProtector());
	}

	@Override
	protected boolean isKeyDataDifferent(KeyInfoData[] keyInfoDataList, KeyInfoData[] otherKeyInfoDataList){
	    logger5.entry("isKeyDataDifferent", "isKeyDataDifferent");
		// A different count means changed. Otherwise an active version in the first list whose
		// match in the second has a different non-null state also means changed.
		if (otherKeyInfoDataList.length != keyInfoDataList.length) {
			return true;
		} else {
			for (KeyInfoData data: keyInfoDataList) {
				if(data.getKeyVersionState() != null && data.getKeyVersionState().equalsIgnoreCase("Active")){
					int version = data.getKeyVersion();
					for (KeyInfoData thisData: otherKeyInfoDataList) {
						if(thisData.getKeyVersion() == version) {
							if(thisData.getKeyVersionState() != null && !data.getKeyVersionState().equalsIgnoreCase(thisData.getKeyVersionState())) {
								logger5.debug("isKeyDataDifferent", "isKeyDataDifferent() key state Data is changes, need to change existing list"); 
								return true;
							}
						}							
					}
				}
			}
		} 	
		logger5.exit("isKeyDataDifferent", "isKeyDataDifferent");
		return false; 	 			
	}
	
	void updateEncryptAllList(List<Integer> list , KeyInfoData[] keyInfoDataList) {
	    logger5.entry("updateEncryptAllList", "updateEncryptAllList");
		// Refills the caller's list in place, with the same active-only filter and ascending order
		// as handleLocalEncryptAll.
		list.clear();
	    for (KeyInfoData data : keyInfoDataList) {
			if (data.getKeyVersionState() != null && data.getKeyVersionState().equalsIgnoreCase("Active")) {
				list.add(data.getKeyVersion());
			}
		}
	    Collections.sort(list);
	    logger5.exit("updateEncryptAllList", "List Updated: "+list);
	}
	
	KeyInfoData[] copyKeyInfoList(KeyInfoData[] keyInfoDataList) {
	     // Returns null for a null or empty list; the copy is shallow, so the two arrays share the
	     // same KeyInfoData objects.
	     if (keyInfoDataList == null || (keyInfoDataList != null && keyInfoDataList.length == 0)) {
	           return null;
	     }
	     KeyInfoData[] copyData =  new KeyInfoData[keyInfoDataList.length];
	     System.arraycopy(keyInfoDataList, 0, copyData, 0, keyInfoDataList.length);
		logger5.debug("copyDataList", "copyDataList: Copied Array: "+copyData);
	     return copyData;		
	}
	
	@Override
	protected int doHandleLocalEncryptAll(byte[] input, int inputOffset,
            int inputLen, byte[] output, int outputOffset)throws ShortBufferException, IllegalBlockSizeException, BadPaddingException{
			logger5.entry("doHandleLocalEncryptAll");
		int ret = 0; 
		if(logger5.isDebugEnabled()){
	    	if(context.get_key()!=null)
				logger5.debug("doHandleLocalEncryptAll", "...................doHandleLocalEncryptAll................." +context.get_key().currentOperation + " encryptAll : "+context.get_key());
    		logger5.debug("doHandleLocalEncryptAll","param input.length = {}", (input == null)?-1:input.length);
    		logger5.debug("doHandleLocalEncryptAll","param inputOffset = {}", inputOffset);
    		logger5.debug("doHandleLocalEncryptAll","param inputLen = {}", inputLen);
			logger5.debug("doHandleLocalEncryptAll","param output.length = {}", (output==null)?-1:output.length);
    		logger5.debug("doHandleLocalEncryptAll","param outputOffset = {}", outputOffset);
    		logger5.debug("doHandleLocalEncryptAll","at start _sendBufferCount = {}", context.get_sendBufferCount());
    		logger5.debug("doHandleLocalEncryptAll","at start _sentBytes = {}", context.get_sentBytes());
    	}	   	
			// A null input is replaced by the context's empty array, so the local cipher always
			// gets a non-null array.
			if (input == null) {
				input = CipherContext.getEmpty();
			}
		Key _encKey = null;
			if (context.getLocalCipher() != null) { 
				
			    byte[]	ciphertext = null;
				byte[] iv = null;
			    
					try {						
							if (Config.s_fipsMode) {
								if (!context.get_algName().getAlgorithmName().startsWith("AES")) {
									logger5.error("doHandleLocalEncryptAll",
											"Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",context.get_algName().getAlgorithmName());
								throw new NAEException("Local encryption failed with FIPS provider. "+
										context.get_algName().getAlgorithmName()+" algorithm is not supported in FIPS mode.");
								}
							
								ret = context.getFu().crypto_final(input, inputOffset, inputLen, output, outputOffset);
							} else {
								// pad the input to the block size when padding is disabled
								String s = context.get_algName().getAlgorithmName();
								byte[] input2 = input;
								// With NoPadding and a key that is not the same key as before, the
								// input is padded with zero bytes to the block size. AES uses 16
								// and DES or DESede uses 8, so 20 AES bytes become 32 and 10 DES
								// bytes become 16.
								if(s.indexOf("NoPadding") != -1 && !context.isSameKey()){
									String alg = context.get_key().getAlgorithm();
									if(alg.equalsIgnoreCase("AES") && (inputLen % 16) != 0 ){
										int newLen = (inputLen/16) + 1;
										inputLen = newLen * 16;
										input2 = new byte[inputLen];
										System.arraycopy(input, 0, input2, 0, input.length);
									}else if((alg.equalsIgnoreCase("DES") || alg.equalsIgnoreCase("DESede")) 
											&& (inputLen % 8) != 0 ){
										int newLen = (inputLen/8) + 1;
										inputLen = newLen * 8;
										input2 = new byte[inputLen];
										System.arraycopy(input, 0, input2, 0, input.length);
									}
								}
								logger5.debug("doHandleLocalEncryptAll","2 headerRead && (ciphertext != null doFinal");
								// The padded copy starts at 0; the unpadded input keeps the
								// caller's offset.
								ret = context.getLocalCipher().doFinal(input2, input2 == input ? inputOffset : 0, inputLen, output,outputOffset);
								logger5.debug("doHandleLocalEncryptAll", "Return value: "+ret);

							}
							logger5.info("doHandleLocalEncryptAll", "[{}] [-] [{}] [{}] [op={}] [{}] {}", null,
									(context.get_key().getSession() != null) ? context.get_key().getSession().getUser() : "",
									null,
									"CryptFinal", getKeyLogName(context.get_key()), "Success");
						// Only encryption (opmode 1) writes the version header, which adds three
						// bytes to ret, and the flag is cleared for the next version.
						context.setHeaderRead(false);
						if(context.get_opmode()==1 && !context.isHeaderWritten()) {
							logger5.debug("doHandleLocalEncryptAll","write header");
							ret= writeVersionHeader(context.get_key().getKeyVersion(), output, outputOffset, ret);
						}
						context.setHeaderWritten(false);						
						if (Config.s_fipsMode) {
							if (!context.get_algName().getAlgorithmName().startsWith("AES")) {
								logger5.error("doHandleLocalEncryptAll",
										"Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",context.get_algName().getAlgorithmName());
								throw new NAEException("Local encryption failed with FIPS provider. "+
										context.get_algName().getAlgorithmName()+" algorithm is not supported in FIPS mode.");
							}

							// In FIPS encryption the utility is initialized again with this
							// version's key and the spec's IV, ready for the next call.
							_encKey = getLocalVersionKey();
							if (context.get_opmode() == Cipher.ENCRYPT_MODE) {
								if(context.get_paramSpec() != null){
									iv = ((IvParameterSpec)context.get_paramSpec()).getIV();
								}							
								context.getFu().encrypt_init(_encKey.getEncoded(), context.get_algName().getAlgorithmName(), iv);
							}
						}	
						logger5.debug("doHandleLocalEncryptAll","return: engineDoFinal2");
						return ret;
					} catch (FipsException e) {
						logger5.error("doHandleLocalEncryptAll", "Local encryption failed with FIPS provider. {}", e);
						throw new NAEException(e);
					}finally {
						DalberexUtils.clearSpecKeyData(_encKey);
					}
				} 	
          return ret;
      }
	
	public boolean checkHeaderDifference(int inputLen, byte[] input,int inputOffset){
		int version = -1;
		byte[] ciphertext = null;
		String name = context.get_key().getName();
		int thisKeyVersion = -1;
		try {
			thisKeyVersion = context.get_key().getKeyVersion();
		} catch (NAEException ex) {
			logger5.error("engineDoFinal",
					"DECRYPT MODE: Error in getting KeyVersion: " + ex.getMessage());
		} catch (InvalidParameterException ex) {
			logger5.error("engineDoFinal",
					"DECRYPT MODE: Error in getting KeyVersion: " + ex.getMessage());
		}
		// For a versioned key a three-byte header is read when the input is longer than three
		// bytes. A key version of 0 reads no header, so the result is false.
		if((name != null) || (thisKeyVersion != 0)) {
			if(thisKeyVersion == 0) {
				ciphertext = new byte[inputLen];	
			}else{
				int size = inputLen - 3;
				if(size > 0) {
				ciphertext = new byte[size];
				version = readVersionHeader(input,inputOffset,inputLen,ciphertext);
				}
			}
			// A header naming another version switches the key, maKey and decrypt version to that
			// version, and the caller re-inits the state before decrypting.
			if (version > 0) {
				if (version != thisKeyVersion){
					context.setDecrptVersion(version);
					context.get_key().setKeyVersion(version);
					context.get_key().maKey = version;
					return true;
				}
			}
		}

		return false;
	}
	
	@Override
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
	IllegalBlockSizeException, BadPaddingException {

		if (logger5.isDebugEnabled()) {
			if (context.get_key() != null) {
				logger5.debug("engineDoFinal",
						"...................engineDoFinal 2................." + context.get_opmode() + " encryptAll : "
								+ context.is_encryptAll());
				logger5.debug("engineDoFinal", "Key state now  : " + context.get_key());
			}
			logger5.debug("engineDoFinal", "param input.length = {}", (input == null) ? -1 : input.length);
			logger5.debug("engineDoFinal", "param inputOffset = {}", inputOffset);
			logger5.debug("engineDoFinal", "param inputLen = {}", inputLen);
			logger5.debug("engineDoFinal", "param output.length = {}", (output == null) ? -1 : output.length);
			logger5.debug("engineDoFinal", "param outputOffset = {}", outputOffset);
			logger5.debug("engineDoFinal", "at start _sendBufferCount = {}", context.get_sendBufferCount());
			logger5.debug("engineDoFinal", "at start _sentBytes = {}", context.get_sentBytes());
		}

		// the version header is written (encrypt) or read (decrypt) in a buffer of its own
		boolean external = externalHeaderPending && usesExternalVersion();
		// external is computed before addExternalHeader, because that call clears
		// externalHeaderPending.
		byte[] withHeader = addExternalHeader(input, inputOffset, inputLen);
		if (withHeader != null) {
			input = withHeader;
			inputOffset = 0;
			inputLen = withHeader.length;
		}
		// With an external header the work runs in a temporary buffer, so the header can be moved
		// out before the result is copied to the caller.
		byte[] target = external ? new byte[engineGetOutputSize(inputLen)] : output;
		int targetOffset = external ? 0 : outputOffset;
		try {

			int initialInputLen = inputLen;
			// An expired local cipher is renewed only for plain operations; encrypt-all and bulk
			// requests manage their own keys.
			if (isLocalCipherExpired() && !context.is_encryptAll() && !context.isBulkOperation()) {
				context.getState().doCipherExpired(context);
			}
			
			// Decryption whose header names another key version re-inits the state first, so
			// doFinal runs with that version's key.
			if(context.get_opmode() == 2  && (checkHeaderDifference(initialInputLen, input, inputOffset))) { // decryption case
				context.getState().doInit(context);	
			}
			
			context.getState().doFinal(input, inputOffset, initialInputLen, target, targetOffset, context);
		} catch (Exception e) {
			throw new NAEException(e);
		}
		int result = takeExternalHeader(target, targetOffset, context.getOutputSize());
		// Re-armed after every doFinal, so the next operation moves its header again even without
		// a new init.
		externalHeaderPending = true;
		if (external) {
			// The caller's buffer must hold the result without the header; otherwise the shared
			// ShortBufferException is thrown after the work is done.
			if (output.length - outputOffset < result) {
				throw sbe;
			}
			System.arraycopy(target, 0, output, outputOffset, result);
		}
		return result;
	}
	
	int doFinalLocal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException  {
		
		// Finishes on the local JCE cipher only, without the FIPS branch or the version header of
		// cryptoOperation_final.
		return context.getLocalCipher().doFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	void enforcePolicy(String keyName, int opmode) {
		if (logger5.isInfoEnabled()) {
			logger5.entry("enforcePolicy");
		}
		// The cached key's permissions are checked for the mode first. A key with a policy whose
		// caller is not the policy owner then has a policy encrypt or decrypt operation recorded.
		checkCachedPermissions(context.getImmutableNaeKey(), opmode);
		if (context.getPolicyEnforcer().isPolicyExist(context.get_key()) && !context.get_key().isPolicyOwner()) {
			if (logger5.isDebugEnabled()) {
				logger5.debug("enforcePolicy", "Not a policy owner for operation " + opmode);
			}
			if (opmode == Cipher.ENCRYPT_MODE) {
				context.getPolicyEnforcer().policyOperation(keyName, "PolicyEncrypt", false);
			} else if (opmode == Cipher.DECRYPT_MODE) {
				context.getPolicyEnforcer().policyOperation(keyName, "PolicyDecrypt", false);
			}
		}
	}
	
	@Override
	void initRemoteCipher() {
		if (logger5.isDebugEnabled()) {
			logger5.debug("remoteCipherInit","remoteCipherInit");
    	}
		
		try {
			// Re-runs the subclass init with the context's mode, key and spec, and turns key and
			// parameter errors into NAEException.
			context.get_spi().initSpi(context.get_opmode(), context.get_key(), context.get_paramSpec());
		} catch (InvalidKeyException e1) {
			logger5.debug("remoteCipherInit",e1.getMessage());
			throw new NAEException(e1);
		}catch (InvalidAlgorithmParameterException e1) {
			logger5.debug("remoteCipherInit",e1.getMessage());
			throw new NAEException(e1);
		}
		// An IV-and-column spec sets the column ID and its byte form, which getOperations and the
		// hash key then include.
		if (context.get_paramSpec() instanceof NAEIvAndDbColumnIdParameterSpec) {
			
			context.set_dbColumnId(((NAEIvAndDbColumnIdParameterSpec)context.get_paramSpec()).getDbColumnId());
			if (context.get_dbColumnId() != null) {
				logger5.debug("remoteCipherInit","dbColumnId = {}", context.get_dbColumnId());
				context.set_dbColumnIdBytes(DalberexProvider.toByteArray(context.get_dbColumnId()));
			}
		}

		// The hash key is rebuilt with the values just set, and the connection counters are
		// cleared before any remote data is sent.
		context.set_hashKey( new HashKey(context.get_opmode(), context.get_key(), context.get_chainedOperations(), context.get_dbColumnId(),context.get_algName(),context.get_iv(),false));
    		
		context.get_spi().resetConnectionState(); 
		NAESessionInterface session = null;
		if(context.get_chainedOperations() != null){
			session = context.get_chainedOperations().getSession();
		}else{
			session = context.get_key().getSession();
		}
    		
		// An existing session only has its timed-out connections closed. Without one, the
		// provider's global session is attached to the key or to the chained operations.
		try {    			    			    			
			if (session != null) {
				session.closeTimedoutConnections();    			    			   			
			}
			else if(context.get_key() != null){
				session =  DalberexProvider.getSession();
				context.get_key().setSession(session);   			    			   			
			} else if (context.get_chainedOperations() != null) {
				session =  DalberexProvider.getSession();
				context.get_chainedOperations().session = session;
			}
		} catch (IOException e) {
			logger5.error("remoteCipherInit", "Cannot get global session {}", e);
			throw new NAEException(e);
		} catch (XMLException e) {
			logger5.error("remoteCipherInit", "Cannot get global session {}", e);
			throw new NAEException(e);
		}    	
	}
	
	boolean isKeyVersioned() {
				
		int thisKeyVersion = -1;
		try {
			// A version above 0 means versioned; any exception while reading it counts as not
			// versioned.
			thisKeyVersion = context.get_key().getKeyVersion();
			return (thisKeyVersion > 0) ? true : false;
		} catch (Exception ex) {
			logger5.error("isVersioned", " Error in getting KeyVersion: " + ex.getMessage());
			return false;
		}
	}
	
	@Override
	protected int readData(byte[] output, int outputOffset)
			throws ShortBufferException,IOException, InvalidServerResponseException, GeneralSecurityException {
		logger5.entry("readData", "readData");
		int curOffset = outputOffset;
		int tmp = 1;
		int retVal = 0;

		// Encrypt-all and DI results are read with the encrypt-all reader until the output is full
		// or the reader returns 0.
		if(context.is_encryptAll() || context.is_disearch()){
			while(curOffset < output.length){
				tmp = context.get_connection().processEncryptAllData(output, curOffset, output.length - curOffset);
				retVal += tmp;
				curOffset += tmp;
				if(tmp == 0){
					break;
				}
			}

			if(output.length != curOffset && tmp != 0){
				tmp = context.get_connection().processEncryptAllData(context.get_sendBuffer(), 0, 4096);
				if (tmp != 0) {
					cleanBadConnection();
					logger5.error("readData", "processDataInternal returned a {} throwing a ShortBufferException",tmp);
					throw new ShortBufferException("Buffer unexpectedly short");
				}
			}
		}else{
			// Other results are read until the output is full or the reader returns 0.
			while(curOffset < output.length){
				tmp = context.get_connection().processDataInternal(output,curOffset,output.length - curOffset);
				retVal += tmp;
				curOffset += tmp;

				if(tmp == 0){
					break;
				}
			}

			// If the output filled with more data still pending, one more read into the send
			// buffer must return 0; anything else means the caller's buffer was too small, so the
			// connection is dropped and ShortBufferException is thrown.
			if(tmp != 0){
				tmp = context.get_connection().processDataInternal(context.get_sendBuffer(),0,4096);

				if (tmp != 0) {
					cleanBadConnection();
					logger5.error("readData", "processDataInternal returned a {} throwing a ShortBufferException",tmp);
					throw new ShortBufferException("Buffer unexpectedly short");
				}
			}
		}
		logger5.exit("readData","readData"+retVal);
		return retVal;
	}

	private int readBulkData(byte[][] output) throws ShortBufferException,
	IOException, InvalidServerResponseException, GeneralSecurityException {
		logger5.entry("readData");

		// One call fills every record's output array; its result is returned as is.
		int result = context.get_connection().processDataBulkInternal(output);

		logger5.exit("readData", result);

		return result;
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		// Padding comes only from the algorithm name given at init, so every padding request is
		// refused.
		throw new NoSuchPaddingException("This algorithm does not support paddings");
	}

	/**
	 * Reads the encrypt-all output available from the server.
	 * @param output
	 * @param outputOffset
	 * @return the number of bytes read
	 * @throws ShortBufferException
	 * @throws InvalidServerResponseException
	 */
	int readEncryptChunk(byte[] output, int outputOffset)
			throws InvalidServerResponseException, IOException, ShortBufferException, GeneralSecurityException {
		logger5.entry("remoteUpdate");
		// A full output reads nothing and returns 0. A server result of 0 or less drops the
		// connection and throws.
		int len = output.length - outputOffset;
		if (len == 0) {
			return 0;
		}
		int retVal = context.get_connection().processEncryptAllData(output, outputOffset, len);
		if (retVal <= 0) { 
			logger5.error("processEncryptAllData", "Invalid server reponse");
			cleanBadConnection();
			throw new InvalidServerResponseException("Invalid server reponse");
		}
		logger5.exit("processEncryptAllData",retVal);
		return retVal;
	}

	
	int readDataChunk(byte[] output, int outputOffset)
			throws InvalidServerResponseException, IOException, ShortBufferException, GeneralSecurityException {
		logger5.entry("processData");
		int len = output.length - outputOffset;
		if (len == 0) {
			return 0;
		}
		// Same rule as readEncryptChunk, using the plain data reader.
		int retVal = context.get_connection().processData(output, outputOffset, len);
		if (retVal <= 0) { 
			logger5.error("processData", "Invalid server response");
			cleanBadConnection();
			throw new InvalidServerResponseException("Invalid server reponse");
		}
		logger5.exit("processData",retVal);
		return retVal;
	}
	
	@Override
	public void setRemoteModeForFPE(){
		// Remote setup runs only once. The finally block marks it done even when it fails, so a
		// failed attempt is not repeated by the next call.
		if(!context.is_remoteCipherInit()){
			
			try{
				initRemoteCipher();
			}catch(InvalidParameterException e){
				// With the disk cache enabled, those two specific failures are reported as "Could
				// not get connection".
				if(e.getMessage().contains("Cannot read cache from disk") & Config.s_persistCacheEnabled){					
					throw new NAEException("Could not get connection");					
				}
				throw e;
			}
			catch(NAEException nae){
				if(nae.getMessage().contains("export is failed due to time out") & Config.s_persistCacheEnabled){
					throw new NAEException("Could not get connection");
				}
				throw nae;
			}
			finally{
				context.set_remoteCipherInit(true);
			}
		}
		// Clearing the local cipher routes later work to the server, and engineGetOutputSize then
		// throws because it has no local cipher.
		context.setLocalCipher(null);
	}

	/**
	 * @param input - data to be encrypted or decrypted
	 * @param inputOffset - offset of the data
	 * @param inputLen - length of the data
	 * @return - ciphertext or plaintext in case of decryption
	 */
	@Override
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		if(logger5.isDebugEnabled()){
			if(context.get_key()!=null)
				logger5.debug("engineDoFinal", "engineDoFinal 1: .......................Operation"+context.get_key().currentOperation +".........................");
			logger5.debug("engineDoFinal","param input.length = {}", (input == null)?-1:input.length);
			logger5.debug("engineDoFinal","param inputOffset = {}", inputOffset);
			logger5.debug("engineDoFinal","param inputLen = {}", inputLen);
			logger5.debug("engineDoFinal","at start _sendBufferCount = {}", context.get_sendBufferCount());
			logger5.debug("engineDoFinal","at start _sentBytes = {}", context.get_sentBytes());
		}
		int result = 0;
		// FPE inputs of 56 bytes or less run without a parameter spec.
		if (context.get_algName()!=null && input != null &&
				inputLen <= 56 &&
				context.get_algName().getAlgorithmName().startsWith("FPE")) {
			context.set_paramSpec(null);
		}
		
		
		byte[] tmp = null;
		// In bulk mode a spec supplied by the user, instead of the default, re-inits the state
		// before this record.
		if(context.isBulkOperation()){
			BulkOperationImpl bulkOperation = (BulkOperationImpl)context.getBulkOperation();
			if(!BulkOperationImpl.isDefaultSpecInUse() && ((BulkOperationImpl)context.getBulkOperation()).getUserProvidedSpec()!=null){
				context.getState().doInit(context);
			}
		}
		if (input == null) {
			input = CipherContext.getEmpty();
		}

		// The temporary buffer size depends on the case: 8196 bytes for chained operations, one
		// output per active version for encrypt-all, and one per active or restricted version for
		// DI.
		if (context.get_chainedOperations() != null) {
			tmp = new byte[8196];
		} else if(context.is_encryptAll()){

			int len = 0;
			try {
				len = context.get_key().getActiveKeyVersions() * engineGetOutputSize(inputLen);
			} catch (NAEException ex) {
				logger5.error("engineDoFinal",
						"Cannot get active versions of the key " + ex.getMessage());
			} catch (InvalidParameterException ex) {
				logger5.error("engineDoFinal",
						"Cannot get active versions of the key " + ex.getMessage());
			}
			// Encrypt-all may start with an empty buffer only when the local cache is on, since
			// the local encrypt-all then supplies its own buffer.
			if (len == 0 && !isLocalCacheEnabled()) {
				logger5.error("engineDoFinal",
						"Cannot get active versions of the key.");
				throw new NAEException("Cannot get active versions of the key.");
			}
			tmp = new byte[len];
		} else if(context.is_disearch()){		
			int len = context.get_key().getActiveKeyVersions() * engineGetOutputSize(inputLen);
			len += context.get_key().getRestrictedKeyVersions() * engineGetOutputSize(inputLen);
			if (len == 0) {
				logger5.error("engineDoFinal", "Cannot get active versions of the key.");
				throw new NAEException("Cannot get active versions of the key.");
			}
			tmp = new byte[len];
		} else if (!(context.get_key() instanceof NAESecretKey)) {
			// the output size is not computed for keys other than secret keys
			tmp = new byte[1024];
		} else {
			// Secret keys get exactly the local output size, which needs a local cipher.
			tmp = new byte[this.engineGetOutputSize(inputLen)];
		}
		// In FIPS mode an empty buffer is replaced by 1024 bytes.
		if (Config.s_fipsMode && tmp.length == 0) {
			tmp = new byte[1024];
		}

		
		try {		
			result = engineDoFinal(input, inputOffset, inputLen, tmp, 0);
			
			if(logger5.isDebugEnabled()){
				logger5.debug("engineDoFinal","engineDoFinal1 engineDoFinal2 call result : "+ result);
			}
			
		} catch (ShortBufferException e) {
			logger5.error("engineDoFinal", "Short output buffer: {}", e);
			throw new NAEException(e.getMessage());
		}
		
		// -1 from the five-argument doFinal means failure, and it becomes an NAEException.
		if (result == -1) {
			logger5.error("engineDoFinal", "Crypto failed.");
			throw new NAEException("Crypto failed");
		}
		byte[] retBuf = new byte[result];

		// take the output from the encrypt-all buffer if one was allocated
		if (context.get_encryptAllBuf() != null && context.get_encryptAllBuf().length > 0) {
			// A buffer left by encrypt-all replaces tmp as the source and is cleared either way,
			// so it is never read by a later call.
			if (context.is_encryptAll()) {
				tmp = context.get_encryptAllBuf();
			}
			context.set_encryptAllBuf(null);
		}
		
		if(logger5.isDebugEnabled()) {
			logger5.debug("engineDoFinal","Tmp: " + tmp.length + "retbuf: " + retBuf.length + "result: " + result);
		}
		System.arraycopy(tmp, 0, retBuf, 0, result);
	
		if(logger5.isInfoEnabled()) {
			logger5.exit("engineDoFinal",result);
		}
		return retBuf;
	}

	/**
	 * With an external-version spec on a versioned key, decryption puts the spec's version header
	 * in front of the operation's first input. Returns that input, or null when nothing is added.
	 */
	byte[] addExternalHeader(byte[] input, int inputOffset, int inputLen) {
		// Nothing is added for empty input or once the header has been moved; the flag is cleared
		// on first use, so only the first chunk of an operation gets the header.
		if (input == null || inputLen == 0 || externalHeaderLength() == 0) {
			return null;
		}
		externalHeaderPending = false;
		// The version is read from bytes 1 and 2 of the spec's header; a spec without a header
		// uses version 0.
		byte[] header = readKeyVersionFromSpec(context.get_paramSpec());
		byte[] withHeader = DalberexUtils.writeVersionHeader(
				header == null ? 0 : DalberexUtils.readVersionHeader(new byte[] { header[1], header[2] }), inputLen);
		// The input goes after the three header bytes, so the result is inputLen + 3 long.
		System.arraycopy(input, inputOffset, withHeader, 3, inputLen);
		return withHeader;
	}

	/**
	 * Encryption moves the version header from the front of the operation's first output into the
	 * external-version spec. Returns the output length left.
	 */
	int takeExternalHeader(byte[] output, int outputOffset, int result) {
		// Only the first encryption output of at least three bytes is changed, and only with an
		// external-version spec.
		if (!externalHeaderPending || context.get_opmode() != Cipher.ENCRYPT_MODE || result < 3 || !usesExternalVersion()) {
			return result;
		}
		externalHeaderPending = false;
		// For a 35-byte result the first three bytes become the spec's key version, the remaining
		// 32 move to the front, and 32 is returned.
		setVersionForSpec(context.get_paramSpec(), Arrays.copyOfRange(output, outputOffset, outputOffset + 3));
		System.arraycopy(output, outputOffset + 3, output, outputOffset, result - 3);
		return result - 3;
	}

	/** The version header an external-version decryption puts in front of the caller's input (3 bytes), or 0. */
	int externalHeaderLength() {
		// Three bytes are added only on the first decryption input with an external-version spec;
		// otherwise the size is 0.
		return externalHeaderPending && context.get_opmode() == Cipher.DECRYPT_MODE && usesExternalVersion() ? 3 : 0;
	}

	boolean usesExternalVersion() {
		// Encrypt-all writes its own headers, so it never uses the external form, and an
		// unversioned key has no header to move.
		return isExternalVersion(context.get_paramSpec()) && !context.is_encryptAll()
				&& DalberexUtils.isVersioned(context.get_key(), context.getImmutableNaeKey());
	}

	boolean isExternalVersion(AlgorithmParameterSpec spec) {
		// Only a hex IV spec or a GCM spec can ask for an external version; any other spec gives
		// false.
		return spec instanceof HexIVParameterSpec ? ((HexIVParameterSpec) spec).getIsExternalVersion()
				: spec instanceof GCMParameterSpec && ((GCMParameterSpec) spec).getIsExternalVersion();
	}

	void setVersionForSpec(AlgorithmParameterSpec spec, byte[] header) {
		// Any spec that is not a hex IV spec is cast to a GCM spec; usesExternalVersion only
		// allows those two types here.
		if (spec instanceof HexIVParameterSpec) {
			((HexIVParameterSpec) spec).setKeyVersion(header);
		} else {
			((GCMParameterSpec) spec).setKeyVersion(header);
		}
	}

	byte[] readKeyVersionFromSpec(AlgorithmParameterSpec spec) {
		// Same two-type rule as setVersionForSpec; the result may be null, which addExternalHeader
		// treats as version 0.
		return spec instanceof HexIVParameterSpec ? ((HexIVParameterSpec) spec).getKeyVersion()
				: ((GCMParameterSpec) spec).getKeyVersion();
	}

	void setBulkDefaultSpec(AlgorithmParameterSpec spec) {
		// Acts on the field created at construction, not on the context's bulk operation that init
		// sets.
		if (bulkOperation != null) {
			bulkOperation.setDefaultSpec(spec);
		}
	}

	public int doCryptoOperations(byte[] input, int inputOffset,
			byte[] output, int outputOffset) {
		// Does no work here and returns 0.
		return 0;
	}
	
}
