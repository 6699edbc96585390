/*
 * Encrypts and decrypts with the ARIA block cipher in CBC or ECB mode, with or without PKCS5
 * padding, as a JCE cipher implementation. When key caching is configured, data is processed
 * locally with a Bouncy Castle buffered block cipher keyed from the session's cached key. Keys
 * that may not be exported send the work to a remote cipher instead. initializeCipher prepares
 * local encryption, while engineDoFinal prepares local decryption on first use, because decryption
 * may first need a 3-byte version header to pick the key version. Encryption with a versioned key
 * adds that header to the output. Shared fields such as bufferedBlockCipher, localCipher,
 * localInit, _paramSpec and the header-read and header-written flags carry state between these
 * calls. engineDoFinal and update run initializeCipher before processing when isUpdateInit is
 * false.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.fips.FipsUtility;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.xml.XMLException;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Base ARIA cipher for the JCE. The nested final subclasses fix the mode and padding through the
 * package-private constructor, and the public constructor accepts any transformation string.
 */
public class NAEARIACipher extends AbstractNAECipher {
	private static final DalberexLogger log = new DalberexLogger(
	"dalberex.security.nae.NAEARIACipher");
	
	/**
	 * Bouncy Castle cipher used for local processing. It stays null unless symmetric key caching
	 * is enabled at construction and the name is one of the five ARIA transformations. It is set
	 * to null when work moves to the remote cipher, and it is reset after each local final call.
	 */
	protected BufferedBlockCipher bufferedBlockCipher;

	/**
	 * Package-private constructor used by the mode/padding subclasses
	 * 
	 */
	NAEARIACipher(AlgorithmName algName) {
		super(algName);
		// The local block cipher is chosen here, at construction, so it exists before
		// initBlockCipher calls init on it.
		isNumeric(algName.getName());
	}

	public NAEARIACipher(String strAlgName) {
		this(new AlgorithmName(strAlgName));
	}
	
	/**
	 * Builds the Bouncy Castle cipher for the name, ignoring case, and only when the symmetric key
	 * cache setting is one of its two enabled values. "ARIA" on its own gets the same ECB cipher
	 * with padding as "ARIA/ECB/PKCS5Padding". Any other name leaves bufferedBlockCipher
	 * unchanged. Any failure is wrapped in NAEException.
	 */
	void isNumeric(String algorithmName){
		try {
			if (((Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED) || (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))
				) {
				if ("ARIA/CBC/NoPadding".equalsIgnoreCase(algorithmName)) {
					bufferedBlockCipher =
						new BufferedBlockCipher(
							new CBCBlockCipher(new ARIAEngine()));
				} else if ("ARIA/CBC/PKCS5Padding".equalsIgnoreCase(algorithmName)) {
					bufferedBlockCipher =
						new PaddedBufferedBlockCipher(
							new CBCBlockCipher(new ARIAEngine()));
				} else if ("ARIA/ECB/NoPadding".equalsIgnoreCase(algorithmName)) {
					bufferedBlockCipher = new BufferedBlockCipher(new ARIAEngine());
				} else if ("ARIA".equalsIgnoreCase(algorithmName)) {
					bufferedBlockCipher =
						new PaddedBufferedBlockCipher(new ARIAEngine());
				} else if ("ARIA/ECB/PKCS5Padding".equalsIgnoreCase(algorithmName)) {
					bufferedBlockCipher =
						new PaddedBufferedBlockCipher(new ARIAEngine());
				}
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}
	}
	
	@Override
	void initializeCipher() {
		String methodName = "initilizeCipher";
		if (log.isInfoEnabled()) {
			log.entry(methodName);
		}
		// Holds the unwrapped key material so that the finally block can clear it on every exit
		// path.
		Key cachedKey = null;
		
		if ((_key != null)
			&& ((_key.isSymmetric()
				&& ((Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED)
					|| (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)))
				|| (!_key.isSymmetric()
					&& ((Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED)
						|| (Config.a_keyCacheEnabled
							== Config.KEY_CACHE_ENABLED_TCP_OK))))) { 
			String alertMsg = null;
			try {			
				// A key without its own session falls back to the provider-wide session. That
				// session is stored back on the key so that later calls, such as the decrypt setup
				// in engineDoFinal, reuse it.
				NAESessionInterface session = _key.getSession();
				if(session == null){
					session = DalberexProvider.getSession();					
				}
				_key.setSession(session);
				NAEPolicyEnforcer policyEnforcer = ((NAESession) _key.getSession()).getPolicyEnforcer();
				setPolicyEnforcer(policyEnforcer);
				String algorithmName = _algName.getName();          
				// A non-null localCipher is what sends engineDoFinal down the local path. If the
				// name matches none of the five transformations, it stays null and engineDoFinal
				// uses remoteDoFinal.
				if(localCipher == null) { 
					if (algorithmName != null) {
						if ("ARIA/CBC/NoPadding".equalsIgnoreCase(algorithmName)) {
							localCipher = Cipher.getInstance("ARIA/CBC/NoPadding", "DalberexProvider");
						} else if ("ARIA/CBC/PKCS5Padding".equalsIgnoreCase(algorithmName)) {
							localCipher = Cipher.getInstance("ARIA/CBC/PKCS5Padding", "DalberexProvider");
						} else if ("ARIA/ECB/NoPadding".equalsIgnoreCase(algorithmName)) {
							localCipher = Cipher.getInstance("ARIA/ECB/NoPadding", "DalberexProvider");
						} else if ("ARIA".equalsIgnoreCase(algorithmName)) {
							localCipher = Cipher.getInstance("ARIA", "DalberexProvider");
						} else if ("ARIA/ECB/PKCS5Padding".equalsIgnoreCase(algorithmName)) {
							localCipher = Cipher.getInstance("ARIA/ECB/PKCS5Padding", "DalberexProvider");
						}
						// The creation time is recorded so that isLocalCipherExpired can later
						// force a full re-initialization from engineDoFinal.
						setLocalCipherUpdateTime(System.currentTimeMillis());
					}
				}
				// Cleared on every pass. It becomes true only after local encryption setup
				// succeeds below. In decrypt mode it stays false, so engineDoFinal knows it must
				// still set up decryption.
				localInit = false;
				setVersionedKey(false);
				// only encryption is prepared here; decryption is set up in engineDoFinal
				if (_opmode == Cipher.ENCRYPT_MODE) {
					
					// Resolves the key by its cached name without the usual checks. A null result
					// ends the operation with NAEException just below.
					ImmutableNAEKey encryptionKey = session.getKeyUnchecked(_key.getCachedKeyName());
					
						if ((!isSameKey() && !isLocalCipherFlag()) || cachedKey == null) {
							if(log.isDebugEnabled()){
								log.debug("initilizeCipher", "All version: "+_key.allVersions);				
							}
						}
					 if (encryptionKey == null ) {
						throw new NAEException("Can not get key for local encryption.");
					}
					// The local branch is entered when key info failed, the key is exportable, or
					// the non-exportable policy check passes. Inside it, a key that is not
					// exportable throws, so only exportable keys reach local setup. A
					// non-exportable key with neither condition goes to the else branch and runs
					// remotely.
					if (encryptionKey == null || isKeyInfoError() || encryptionKey.isExportable() || 	checkNonExportablePolicy()) {
						if(encryptionKey != null && !encryptionKey.isExportable()){
								throw new NAEException("Key is not exportable");
						}
						// The unwrapped key is cleared in the finally block, whichever branch
						// follows.
						cachedKey = DalberexUtils.getCacheKey(encryptionKey, this.protector);				
						// default iv if required
						byte[] defaultIvArray = null;
						
						// In bulk operations the IV comes from the bulk settings: the
						// user-supplied spec if there is one, otherwise the default spec. Either
						// one replaces any _paramSpec given at init.
						if (bulkOperation != null && bulkOperation.isBulkOperation()) {
							AlgorithmParameterSpec spec = bulkOperation.getUserProvidedSpec();
							if (spec != null){
								_paramSpec = spec;
							}else{  
								_paramSpec = bulkOperation.getDefaultSpec(); 
							}
						}
						// _paramSpec is cast to IvParameterSpec. initCipher only ever accepts that
						// type, so any other spec here would fail with ClassCastException.
						if (_paramSpec != null && ((IvParameterSpec) _paramSpec).getIV() != null){
							if(log.isDebugEnabled()){
								log.debug("initilizeCipher", "iv is set ");
							}
							defaultIvArray = ((IvParameterSpec) _paramSpec).getIV();
						} else {
							if(log.isDebugEnabled()){
								log.debug("initilizeCipher", "this._paramSpec == null or (IvParameterSpec) _paramSpec).getIV() == null)");									
							}
							// Finds the mode between the first and last slash. For
							// "ARIA/CBC/PKCS5Padding", i is 4 and j is 8, so the mode is
							// substring(5, 8) = "CBC". A plain "ARIA" has no slash, so the mode
							// stays null and no default IV is made.
							int i = _algName.getName().indexOf('/');
							int j = _algName.getName().lastIndexOf('/');
							String _algMode = null;

							if (i != -1 && j != -1) {

								_algMode = _algName.getName().substring(i + 1, j);
							}
							// For non-ECB modes without an IV, the key's stored default IV is
							// used, or one is generated from the key when none is stored. It is
							// placed in _paramSpec because the CBC branch of initBlockCipher reads
							// the IV from there and fails when it is absent.
							if (_algMode != null && !_algMode.equals("ECB")) {
								String defaultIvKeyName = _key.getName();	
								defaultIvKeyName += "#" + _key.getKeyVersion();	
								defaultIvArray = encryptionKey.getDefaultIv();
								if(defaultIvArray == null){
									defaultIvArray = generateDefaultIvFromKey();
								} 
								_paramSpec = new IvParameterSpec(defaultIvArray);										
							}
						}	
						
						// In FIPS mode the FIPS utility is also initialized with the raw key bytes
						// and the IV. Those bytes are cleared straight after the init call.
						if (Config.s_fipsMode) {
							if (!_algName.getName().startsWith("ARIA")) {
								alertMsg =
										"Local encryption failed with FIPS provider. "+ _algName.getName() + " algorithm is not supported in FIPS mode.";
								log.error(methodName, alertMsg);
								throw new NAEException(alertMsg);		
							} else {
								fu = FipsUtility.getInstance();
								initFips(fu,session);							

								cachedKey = DalberexUtils.getCacheKey(
									encryptionKey, this.protector);

								if (_opmode == Cipher.ENCRYPT_MODE) {							
									fu.encrypt_init(cachedKey.getEncoded(),_algName.getName(),defaultIvArray);
								} else {
									fu.decrypt_init(cachedKey.getEncoded(),_algName.getName(),defaultIvArray);
								}
								DalberexUtils.clearSpecKeyData(cachedKey); 
							}

						} //Config.s_fipsMode
						
						// The key is recorded before the block cipher is initialized. localInit is
						// set last, so a failure in initBlockCipher leaves it false.
						setCachedKey(encryptionKey);
						initBlockCipher(encryptionKey);
						
						localInit = true;
					}else {
						if (log.isWarnEnabled()) {
							log.warn(
								methodName,
								"initilizeCipher() Key is not Exportable doing operation remotely: "
									+ isRemoteCipherInit());
						}

						// The remote cipher is initialized only once per object, and the flag
						// prevents repeated remote setup on later calls.
						if (!isRemoteCipherInit()) {

							initRemoteCipher();                              
							setRemoteCipherInit(true);

						}
						// Clearing both local ciphers makes engineDoFinal take the remoteDoFinal
						// branch for this operation.
						localCipher = null;
						bufferedBlockCipher = null;
						return;
					}
				}
			} catch (NoSuchAlgorithmException e) {
				// Each checked failure is logged and rethrown as NAEException. The provider name
				// in the message comes from configuration.
				alertMsg = "Local encryption failed with " + Config.s_JCEProvider + " provider.";
				log.error(methodName, alertMsg, e);
				throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
			} catch (NoSuchPaddingException e) {
				alertMsg = "Local encryption failed with " + Config.s_JCEProvider + " provider. ";
				log.error(methodName, alertMsg, e);
				throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
			} catch (NoSuchProviderException e) {
				alertMsg = "Local encryption failed with " + Config.s_JCEProvider + " provider. ";
				log.error(methodName, alertMsg, e);
				throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
			} catch(IOException e){
				alertMsg = "Local encryption failed with " + Config.s_JCEProvider + " provider.";
				log.error(methodName, alertMsg, e);
				throw new NAEException(e);
			} catch(XMLException e){
				alertMsg = "Local encryption failed with {} provider. ";
				log.error(methodName, alertMsg, e);
				throw new NAEException(e);
			} catch (FipsException e) {
				alertMsg = "Local encryption failed with FIPS provider. {}";
				log.error(methodName, alertMsg, e);
				throw new NAEException( e);
				} 
			finally{
				// Runs on every exit, including the early return for remote work, so cached key
				// bytes do not outlive this call.
				if (_key != null) {
					_key.clearKeyData();
				}
				DalberexUtils.clearSpecKeyData(cachedKey);
			}
		}
			
        if (log.isInfoEnabled()) {
            log.exit(methodName);
        }
    }
	
	/**
	 * Validates the parameters given at init. A spec that is not an IvParameterSpec is rejected. A
	 * non-empty IV is stored, along with its hex form when one was given, and must be exactly 16
	 * bytes: a 12-byte IV throws InvalidAlgorithmParameterException. A null or empty IV clears
	 * both stored forms, so a default IV is derived later where the mode needs one.
	 */
	@Override
	void initCipher(int opmode, Key key, AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException, InvalidKeyException{
		// Initialize the IV parameter
		if (params != null && !(params instanceof IvParameterSpec)) {
			log.error("initSpi", "Missing IvParameters");
			throw new InvalidAlgorithmParameterException("IvParameters expected");
		}
		if (params != null && ((IvParameterSpec)params).getIV().length != 0) {
			setIv(((IvParameterSpec)params).getIV());
			if(params instanceof HexIVParameterSpec){
				setHexIv(((HexIVParameterSpec)params).getHexIV());
			}else{
				setHexIv((byte[]) null);
			}
			if (getIv().length != 16) {
				log.error("initSpi", "Iv length must be 16");
				throw new InvalidAlgorithmParameterException("Iv length must be 16");
			}
		}
		else{
			setIv((byte[])null);
			setHexIv((byte[])null);
		}
	}

	
	@Override
	protected int engineGetBlockSize() {
		// ARIA always works on 16-byte blocks, whatever the key length.
		return 16;
	}

	
	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (padding == null) throw new IllegalArgumentException("Null padding");
		if (!padding.equals("PKCS5Padding") && !padding.equals("NoPadding")) {
			log.error("engineSetPadding", "No such padding: " + padding);
			throw new NoSuchPaddingException("No such padding: " + padding);
		}
	}

	@Override
	protected void engineSetMode(String aesMode) throws NoSuchAlgorithmException {
		if (aesMode == null){ throw new IllegalArgumentException("Null padding");}
		if (!(aesMode.equals("CBC")) && !(aesMode.equals("ECB")) ){
			log.error("engineSetMode", "No such algorithm mode: " + aesMode);
			throw new NoSuchAlgorithmException(
				"No such algorithm mode: " + aesMode);
		}
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		int outputSize = 0;
		if(localCipher != null && localInit){
			try{
				outputSize =  bufferedBlockCipher.getOutputSize(inputLen);
				if(_opmode == Cipher.ENCRYPT_MODE && _key.isVersioned())
					outputSize +=3;
			}catch(Exception ex){
				log.error("engineGetOutputSize", "Exception occurred. {}", ex);
				throw new NAEException(ex);
			}
		}else{
			
			if(_opmode == Cipher.DECRYPT_MODE){
				outputSize = (int) (getTotalBytes(inputLen) - getProcessedBytes());
			}else{
				if( _key.isVersioned() ){
					outputSize = (int) (((getTotalBytes(inputLen) / 16) + 1) * 16 - getProcessedBytes() + 3);
				}else{
					outputSize = (int) (((getTotalBytes(inputLen) / 16) + 1) * 16 - getProcessedBytes());
				}
			}
		}
		
		return outputSize;
	}

	/**
	 * Fixed transformation names passed by the nested subclasses to the package-private
	 * constructor.
	 */
	private static final AlgorithmName CBC_NO_PADDING =
		new AlgorithmName("ARIA/CBC/NoPadding");
	private static final AlgorithmName CBC_PKCS5_PADDING =
		new AlgorithmName("ARIA/CBC/PKCS5Padding");
	private static final AlgorithmName ECB_NO_PADDING =
		new AlgorithmName("ARIA/ECB/NoPadding");
	private static final AlgorithmName ECB_PKCS5_PADDING =
		new AlgorithmName("ARIA/ECB/PKCS5Padding");

	/**
	 * CBC without padding: the input total must be a multiple of 16, and no padding block is
	 * added.
	 */
	public static final class CBCNoPadding extends NAEARIACipher {
		public CBCNoPadding() {
			super(CBC_NO_PADDING);
		}
		
		@Override
		boolean isValidOpMode(int count){
			// Accepts only whole 16-byte blocks, because without padding the cipher cannot finish
			// a partial block.
			return count % 16 == 0;
		}
		
		@Override
		protected int engineGetOutputSize(int inputLen) {
			// An aligned total needs no extra block: a total of 32 with 16 already processed gives
			// 16, or 19 with the 3-byte version header. An unaligned total such as 20 is rounded
			// up to 32. If isVersioned throws, a key version above zero is treated as versioned.
			long totalBytes = getTotalBytes(inputLen);
			boolean versioned = false;
			try {
				versioned = this._key.isVersioned();
			} catch (NAEException e) { 
				if(this._key.getKeyV()>0)
					versioned = true;
			}
			if(totalBytes % 16 == 0)
			{
				if(!versioned)
				{
					return (int)(totalBytes - getProcessedBytes());
				}
				else
				{
					// added 3 for storing key version
					return (int)(totalBytes - getProcessedBytes()+3);
				}
			}
			else
			{
				if(versioned){
					// added 3 for storing key version 
					return (int)(((totalBytes / 16) + 1) * 16 - getProcessedBytes()+3);
				}
				else{
					return (int) (((totalBytes / 16) + 1) * 16 - getProcessedBytes());
				}
			}
		}
	}

	/**
	 * CBC with PKCS5 padding uses the base output-size and length rules.
	 */
	public static final class CBCPKCS5Padding extends NAEARIACipher {
		public CBCPKCS5Padding() {
			super(CBC_PKCS5_PADDING);
		}
	}

	/**
	 * ECB without padding follows the same 16-byte block rule and size calculation as
	 * CBCNoPadding.
	 */
	public static final class ECBNoPadding extends NAEARIACipher {
		public ECBNoPadding() {
			super(ECB_NO_PADDING);
		}
		
		@Override
		boolean isValidOpMode(int count){
			return count % 16 == 0;
		}
		
		@Override
		protected int engineGetOutputSize(int inputLen) {
			// For example, a total of 48 gives 48 minus the processed bytes. The 3 header bytes
			// are added only when the key is versioned or its version is above zero.
			long totalBytes = getTotalBytes(inputLen);
			boolean versioned = false;
			try {
				versioned = this._key.isVersioned();
			} catch (NAEException e) { 
				if(this._key.getKeyV()>0)
					versioned = true;
			}
			if(totalBytes % 16 == 0)
			{
				if(!versioned)
				{
					return (int)(totalBytes - getProcessedBytes());
				}
				else
				{
					// added 3 for storing key version
					return (int)(totalBytes - getProcessedBytes()+3);
				}
			}
			else
			{
				if(versioned)
				{
					// added 3 for storing key version 
					return (int)(((totalBytes / 16) + 1) * 16 - getProcessedBytes()+3);
				}
				else
				{
					return (int) (((totalBytes / 16) + 1) * 16 - getProcessedBytes());
				}
			}
		}

	}

	/**
	 * ECB with PKCS5 padding uses the base output-size and length rules.
	 */
	public static final class ECBPKCS5Padding extends NAEARIACipher {
		public ECBPKCS5Padding() {
			super(ECB_PKCS5_PADDING);
		}
	}
	
	@Override
	void resetCipherState() {
    }

	@Override
	boolean isValidOpMode(int count) {
		return true;
    }	

	@Override
	public byte[] engineDoFinal(byte[] input,int inputOffset,int inputLen) throws IllegalBlockSizeException, BadPaddingException{
		String methodName = "engineDoFinal";
        if (log.isInfoEnabled()) {
            log.entry(methodName);
        }
        if(log.isDebugEnabled()){
        	if ( _key != null){
			    log.debug(methodName, "engineDoFinal 1: .......................Operation"+ _key.currentOperation + 
				".........................");
        	}
			log.debug(methodName, "param input.length = " + ((input == null) ? -1 : input.length));
			log.debug(methodName, "param inputOffset = " + inputOffset);
			log.debug(methodName, "param inputLen = " + inputLen);
			log.debug(methodName, "at start _sendBufferCount = " + getSendBufferCount());
			log.debug(methodName, "at start _sentBytes = " + getSentBytes());
        }
        int result = 0;
        byte[] tmp = null;        
        // Encrypt-all calls skip initialization here, because the five-argument form sends them to
        // handleLocalEncryptAll when the local cache is enabled.
        if (!isUpdateInit() && encryptAll == false) {
			initializeCipher();
			setUpdateInit(true);
		}      
        if (input == null) input = getNormalArray();        
		int tmpLength = 0;
		if(_chainedOperations!=null){
			// Chained operations and keys that are not NAESecretKey get a fixed 8196-byte buffer.
			// Only secret keys get a buffer sized exactly by engineGetOutputSize.
			tmp = new byte[8196];
		}
		else if(encryptAll)
		{
			tmpLength = 0;
			try {
				tmpLength = (_key.getActiveKeyVersions() * engineGetOutputSize(inputLen));	
			} catch (NAEException e) {
				log.error(methodName,"Cannot get active versions of the key "+e.getMessage());
	        } catch (InvalidParameterException e1) {
	        	log.error(methodName,"Cannot get active versions of the key "+e1.getMessage());
			}
			// A size of zero (no active versions, or the lookup failed) is accepted only with the
			// local cache enabled. In that case tmp is empty and the result is taken from the
			// encrypt-all buffer.
			if(tmpLength == 0){
				if (!isLocalCacheEnabled()) {
					log.error(methodName,"Cannot get active versions of the key.");
					throw new NAEException("Cannot get active versions of the key.");
				}
			}
			tmp = new byte[tmpLength];
		}
		else if(_disearch) 
		{
			tmpLength = 0;
			// Search output holds one result per active and per restricted key version, so both
			// counts multiply the per-version output size.
			tmpLength = (_key.getActiveKeyVersions() * engineGetOutputSize(inputLen));
			tmpLength += (_key.getRestrictedKeyVersions() * engineGetOutputSize(inputLen));
			if(tmpLength == 0){
				log.error(methodName,"Cannot get active versions of the key.");
				throw new NAEException("Cannot get active versions of the key.");
			}
			tmp = new byte[tmpLength];
		}
		else
		{
			if(!(_key instanceof NAESecretKey)){
				tmp = new byte[8196];
			}
			else{
				tmp = new byte[engineGetOutputSize(inputLen)];
			}
		}
			   
        try {
        	result = engineDoFinal(input,inputOffset,inputLen,tmp,0); 
        	if(log.isDebugEnabled()){
        		log.debug(methodName, "engineDoFinal1 engineDoFinal2 call result : " + result);
        	}
        	
		} catch (ShortBufferException sbe) {
			log.error(methodName, "Short output buffer: {}", sbe);
			throw new NAEException(sbe.getMessage());
		}
        // The five-argument form reports failure by returning -1, which is turned into an
        // exception here.
        if (result == -1) {
			log.error(methodName, "Crypto failed.");
			throw new NAEException("Crypto failed");
		}    	
		byte[] retBuf = new byte[result];
		// Encrypt-all results are held in a separate buffer, which replaces tmp for the copy. The
		// buffer is cleared whenever it holds data, so a later call does not pick it up.
		if(get_encryptAllBuf() != null && get_encryptAllBuf().length > 0)
		{
			if(encryptAll)
				tmp = get_encryptAllBuf();
			set_encryptAllBuf(null);
		}	
		if(log.isDebugEnabled()){
        	log.debug(methodName, "Tmp: "+tmp.length+"retbuf: "+retBuf.length+"result: "+result);
        }
		System.arraycopy(tmp,0,retBuf,0,result);   
		if(log.isInfoEnabled()) {
			 log.exit(methodName+": "+result);
		}
		return retBuf;		
	}	
	
    
	@Override
	public int engineDoFinal(byte[] input,int inputOffset,int inputLen,byte[] output,int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException{
		String methodName = "engineDoFinal";
		if(log.isDebugEnabled()){
        	if ( _key != null){
			    log.debug(methodName, "...................engineDoFinal 2................."+
					isUpdateInit()+"operation: "+ _opmode + " encryptAll : "+ encryptAll);
			    log.debug(methodName, "Key state now  : "+ _key);
        	}
			log.debug(methodName, "param input.length = " + ((input == null) ? -1 : input.length));
			log.debug(methodName, "param inputOffset = " + inputOffset);
			log.debug(methodName, "param inputLen = " + inputLen);
			log.debug(methodName, "param output.length = " + ((output == null) ? -1 : output.length));
			log.debug(methodName, "param outputOffset = " + outputOffset);
			log.debug(methodName, "at start _sendBufferCount = " + getSendBufferCount());
			log.debug(methodName, "at start _sentBytes = " + getSentBytes());
        }
		// Keeps the full input length, header included, because inputLen may shrink by 3 below
		// while remote calls need the whole input.
		int inputLen1 = inputLen;
		ImmutableNAEKey cachedKey = null;
		// Encrypt-all runs locally only for symmetric keys. A key that is not exportable, when key
		// info is available, is set up remotely, and its local ciphers are cleared so execution
		// falls through to remoteDoFinal.
		if(encryptAll && _opName == getEncryptOp() && isLocalCacheEnabled()){
			if(!_key.isSymmetric()){
				throw new NAEException("EncryptAll with Asymetric key, Operation Not Supported");
			}				
			if (isKeyInfoError() == false) {				
				if (!_key.isExportable()) { 					
					if (log.isWarnEnabled()) {
						log.warn(methodName, "Key is not Exportable doing operation remotely #all");
						}
					initRemoteCipher();
					localCipher = null;
					bufferedBlockCipher = null;
					}
				else {
					return handleLocalEncryptAll(input,inputOffset,inputLen,output,outputOffset);
					}
				}
			else {
				return handleLocalEncryptAll(input,inputOffset,inputLen,output,outputOffset);
				}
			}

		// An expired local cipher clears both init flags, so the block below runs initializeCipher
		// again.
		if (isLocalCipherExpired()) {
			setUpdateInit(false);
			updateLocalInit = false;
			}

		if (!isUpdateInit() && encryptAll == false) {
			initializeCipher();
			setUpdateInit(true);
			}
		else if(_opmode == Cipher.DECRYPT_MODE && _key != null && _key.isVersioned() && isDifferentKeyVersion(inputLen,input,inputOffset)){
			initializeCipher();
			}
			
		if (input == null) input = getNormalArray();
		
		if (localCipher != null) {
			byte[] plainText = null;
			try {
				int _out = 0;
				byte[] _iv = null;
				// Decryption setup is done here rather than in initializeCipher, because the key
				// version may only be known once the header in the input has been read.
				if (_opmode == Cipher.DECRYPT_MODE && !localInit) {
					if(log.isDebugEnabled()){
						log.debug(methodName, ".................DECRYPT MODE......................");
					}
					NAESessionInterface session = _key.getSession();
					if(session == null){
						session = DalberexProvider.getSession();					
					}

		 			String keyAndVersion = _key.getName();
					NAEKey tempKey = null;					
					if (_key instanceof NAESecretKey) {
						tempKey = NAEKey.getSecretKey(keyAndVersion, session);
					} else if (_key instanceof NAEPublicKey) {
						tempKey = NAEKey.getPublicKey(keyAndVersion, session);
					} else {
						tempKey = NAEKey.getPrivateKey(keyAndVersion, session);								
						if(_key != null)
							
							tempKey._encryptAll = _key._encryptAll;
					}
					// Stays -1 if the version lookup fails. That makes the header-reading path
					// below run.
					int thisKeyVersion = -1;
					try{
						thisKeyVersion = _key.getKeyVersion();
					} catch (NAEException ex) {
						log.error(methodName,"DECRYPT MODE: Error in getting KeyVersion: " + ex.getMessage());
					} catch (InvalidParameterException ex) {
						log.error(methodName,"DECRYPT MODE: Error in getting KeyVersion: " + ex.getMessage());
					}
					
					
					if(keyAndVersion != null || thisKeyVersion != 0){

						int original_length = -1;
						// Version 0 means the input carries no header. Any other version means the
						// first 3 bytes are a header. Input of 3 bytes or fewer has no data after
						// the header: a non-exportable key goes remote when decrypting, throws
						// otherwise, and an exportable key produces 0 bytes.
						if(thisKeyVersion == 0){
							plainText = new byte[inputLen];
						}else {
							int size = (inputLen-3);
							if(size <= 0)
							{
								if(!isKeyInfoError() && !_key.isExportable() && _opName == getDecryptOp())
								{
									_out = remoteDoFinal(input,inputOffset,inputLen1,output,outputOffset,false);
									return _out;
								}
								if(!_key.isExportable()){
									throw new NAEException("Key is not exportable");
								}
								return 0;
							}
							plainText = new byte[size];
							// plainText is sized to the input minus the 3-byte header. It is
							// passed to readVersionHeader and later given to the block cipher in
							// place of input.
							original_length = readVersionHeader(input,inputOffset,inputLen,plainText);
						}
							
						// A positive header version selects the key: with header version 2, key
						// "k" is looked up as "k#2". inputLen drops by 3 and the header is marked
						// as read. A non-exportable key goes remote when decrypting, provided key
						// info is available, and otherwise throws.
						if(original_length>0)
						{
							if(log.isDebugEnabled()){
								log.debug(methodName, "this key version " + thisKeyVersion + " Header Version info: " + original_length);
							}
							if(original_length != thisKeyVersion)
							{
								if(log.isDebugEnabled()){
									log.debug(methodName, "Setting Keyversion and calling resetinfo");
								}
								_key.setKeyVersion(original_length);
								
							}
							inputLen = inputLen-3;
							setVersionedKey(true);
							setHeaderRead(true);
							checkDifferentVersion();
							keyAndVersion = _key.getName() + "#" + original_length;
							cachedKey = session.getKeyUnchecked(keyAndVersion);
							if(cachedKey == null){
								throw new NAEException("Cannot get key for local encryption.");
							}							
							if(!isKeyInfoError() && !cachedKey.isExportable() && _opName == getDecryptOp())
							{
								_out = remoteDoFinal(input,inputOffset,inputLen1,output,outputOffset,false);
								return _out;
							}
							if(!cachedKey.isExportable()){
								throw new NAEException("Key is not exportable");
							}
						}
						else
						{
							// Without a usable header, version 0 is assumed and the key is
							// resolved by its cached name, with the same exportability rules.
							_key.setKeyVersion(0);
							checkDifferentVersion();
							cachedKey = session.getKeyUnchecked(_key.getCachedKeyName());
							if(cachedKey == null){
								throw new NAEException("Cannot get key for local encryption.");
							}
							if(!isKeyInfoError() && !cachedKey.isExportable() && _opName == getDecryptOp())
							{
								_out = remoteDoFinal(input,inputOffset,inputLen1,output,outputOffset,false);
								return _out;
							}
							if(!cachedKey.isExportable()){
								throw new NAEException("Key is not exportable");
							}

						}
					}
					
					// If no cached key was resolved, the version state is checked again and
					// InvalidKeyException is thrown. The catch below wraps it in NAEException.
					if(cachedKey == null){						
						keyAndVersion = null;
						if (!isSameKey() || cachedKey == null) {
							checkDifferentVersion();							
						} 
						if(cachedKey == null){	
							throw new InvalidKeyException("Cannot get key for local encryption.");
						}
					}

					if (log.isDebugEnabled()) {
						log.debug(methodName, "User Supplied Iv: " + isUserSuppiedIv());
					}

					// Bulk operations supply the IV. A user-provided spec also sets the
					// user-supplied flag that picks the branch below.
					if (bulkOperation != null && bulkOperation.isBulkOperation()) {
						AlgorithmParameterSpec spec = bulkOperation.getUserProvidedSpec();
						if (spec != null) {
							setUserSuppiedIv(true);
							_paramSpec = spec;
						} else {
							setUserSuppiedIv(false);
							_paramSpec = bulkOperation.getDefaultSpec();
						}
					}

					int i = _algName.getName().indexOf('/');
					int j = _algName.getName().lastIndexOf('/');
					String _algMode = null;
					if (i != -1 && j != -1) {
						_algMode = _algName.getName().substring(i + 1, j);
					}

					// A user-supplied, non-empty IV is rejected in ECB mode. In other modes it is
					// used as given. Non-ECB modes without one use the key's default IV, or
					// generate one from the key, and store it in _paramSpec for initBlockCipher.
					if (_paramSpec!=null && isUserSuppiedIv()) {
						if(((IvParameterSpec) _paramSpec).getIV()!= null && ((IvParameterSpec) _paramSpec).getIV().length >0 
								&& "ECB".equalsIgnoreCase(_algMode)){
							String alertMsg =
									"IV is not required in case of ECB mode". concat(_algName.getName());
							log.error("initilizeCipher", alertMsg);
							throw new NAEException(alertMsg);
						}
						_iv = ((IvParameterSpec) _paramSpec).getIV();
					} else if (_algMode != null && !_algMode.equals("ECB") && !_algMode.equals(" ")) {
						String defaultIvKeyName = _key.getName();                                                
						defaultIvKeyName += "#" + _key.getKeyVersion();
						_iv = cachedKey.getDefaultIv();
						if(_iv == null){
							_iv = generateDefaultIvFromKey();
						} 
						_paramSpec = new IvParameterSpec(_iv);										
					}

					// Local decryption is refused in FIPS mode.
					if (Config.s_fipsMode) {
						String alertMsg = "Local encryption failed with FIPS provider. "+ _algName.getName() + "  algorithm is not supported in FIPS mode.";
						log.error(methodName, alertMsg);
						throw new NAEException(alertMsg);
					}
					setCachedKey(cachedKey);
					initBlockCipher(cachedKey);
					if (log.isDebugEnabled()) {
						log.debug(methodName, "engineDoFinal3 bufferedBlockCipher initialized ");
					}
					localInit = true;
				}
				// Policy is enforced after setup and before any data is processed, in both modes.
				enforcePolicy(_opmode);

				// A versioned key whose header was not read during setup, for example when setup
				// had already been done, still needs its 3 header bytes removed here.
				if (inputLen > 0 && isVersionedKey() && !isHeaderRead()) {
					if(log.isDebugEnabled()){
						log.debug(methodName, "versionedKey && !headerRead");
					}
					plainText = new byte[(inputLen-3)];
					readVersionHeader(input,inputOffset,inputLen,plainText);
					setHeaderRead(true);
				}
				

				// Processes the header-stripped plainText when a header was read, and the raw
				// input slice otherwise. The result is built in a temporary buffer sized by
				// engineGetOutputSize and then copied to output at outputOffset. processBytes is
				// skipped for empty data, but doFinal still runs, so empty input encrypted with
				// PKCS5 padding gives one 16-byte padding block.
				if(isHeaderRead() && plainText != null){ 
					if (Config.s_fipsMode) {						
						String alertMsg = "Local encryption failed with FIPS provider. "+ _algName.getName() + " algorithm is not supported in FIPS mode.";
						log.error(methodName, alertMsg);
						throw new NAEException(alertMsg);
					}
					else{   
						byte[] tempresults = new byte[engineGetOutputSize(plainText.length)];
						if(plainText.length != 0){
							_out = bufferedBlockCipher.processBytes(plainText,0,plainText.length,tempresults,0);
						}
						_out += bufferedBlockCipher.doFinal(tempresults, _out);
						System.arraycopy(tempresults, 0, output, outputOffset, _out);
					}
				}
				else{     
					if (Config.s_fipsMode) {
						String alertMsg = "Local encryption failed with FIPS provider. "+ _algName.getName() + " algorithm is not supported in FIPS mode.";
						log.error(methodName, alertMsg);
						throw new NAEException(alertMsg);
					}
					else{
						byte[] tempresults = new byte[engineGetOutputSize(inputLen)];	
						if(inputLen != 0){
							_out = bufferedBlockCipher.processBytes(input,inputOffset,inputLen,tempresults,0);
						}
						_out += bufferedBlockCipher.doFinal(tempresults, _out);
						System.arraycopy(tempresults, 0, output, outputOffset, _out);
					}
				}
				
				if (log.isInfoEnabled()) {
					log.info(methodName, "[op=CryptFinal] [" + getKeyDisplayName(_key) + "] Success");
				}
				// The header flags are reset for the next message. Encryption adds the version
				// header unless the file path already wrote it. writeVersionHeader returns the new
				// total length.
				setHeaderRead(false);
				if(_opmode == Cipher.ENCRYPT_MODE && !isHeaderWritten()){
					_out = writeVersionHeader(_key.getKeyVersion(),output,outputOffset,_out);
				}
				setHeaderWritten(false);
				return _out;
			} catch (IOException e) {
				log.error(methodName,"Local encryption failed with " + Config.s_JCEProvider + " provider. ", e);
				throw new NAEException(e);
			} catch (XMLException e) {
				log.error(methodName,"Local encryption failed with " + Config.s_JCEProvider + " provider. ", e);
				throw new NAEException(e);
			} catch (InvalidKeyException e) {
				log.error(methodName,"Local encryption failed with " + Config.s_JCEProvider + " provider. ", e);
				throw new NAEException(e);
			}catch (IllegalStateException e) {
				log.error(methodName,"Local encryption failed with " + Config.s_JCEProvider + " provider. ", e);
				throw new NAEException(e);
			}catch (IllegalArgumentException e) {
				log.error(methodName, "Invalid Algorithm Parameter. {}", e);
				throw new NAEException(e);
			}catch (SecurityException e) {
				log.error(methodName, "Security exception. {}", e);
				throw new NAEException(e);
			} 
			catch (Exception e) {
				log.error(methodName, "Exception occurred. {}", e);
				throw new NAEException(e);
			} finally{				
				// Resets the block cipher so it can be reused with the same key and IV, and clears
				// key data. Errors here are only logged, so they cannot replace the result or the
				// first exception.
				try{
				    log.debug(methodName, " resetting Cipher");				
					bufferedBlockCipher.reset();
					if (_key != null) {
					       _key.clearKeyData();
					}			       
				}catch(Throwable th){
					log.error("engineFinal", "Local cipher reset error: "+ th.getMessage());
				}

			}
		} else {
			// No local cipher: the whole original input, including any header, is processed
			// remotely.
			int _out = 0;
			_out = remoteDoFinal(input,inputOffset,inputLen1,output,outputOffset,true);
			return _out;
		}
	}
	
	/**
	 * Checks the key state, unwraps the key, and initializes the Bouncy Castle cipher for the
	 * current direction. Names containing "CBC" need an IvParameterSpec in _paramSpec: a null spec
	 * turns into "CBC requires IV", and an IV other than 16 bytes is rejected. ECB and plain
	 * "ARIA" use the key alone. Any failure becomes NAEException, and the key bytes are cleared in
	 * the finally block.
	 */
	void initBlockCipher(ImmutableNAEKey key) throws NAEException {
	    CipherParameters cipherParams = null;		
	    String alertMsg = null;
		Key cachedKey = null;

		try {
			NAESessionInterface session = _key.getSession();
			// A failed session lookup is only logged here and does not stop initialization.
			if (session == null) {
				try {
					session = DalberexProvider.getSession();
				} catch (IOException e) {
					log.error("Local encryption failed with " + Config.s_JCEProvider + " provider. {}", Config.s_JCEProvider, e);
				} catch (XMLException e) {
					log.error("Local encryption failed with " + Config.s_JCEProvider + " provider. {}", Config.s_JCEProvider, e);
				}
			}
			checkKeyState(key);
			
			cachedKey = DalberexUtils.getCacheKey(key, this.protector);			

			if (this._algName.getName()!= null && this._algName.getName().contains("CBC")){ 
					byte [] iv = null;
					try{
					    iv = ((IvParameterSpec)_paramSpec).getIV(); 
					    if(iv != null && iv.length != 16) {
						throw new InvalidAlgorithmParameterException("IV length must be 16");
					    } 
					}catch(NullPointerException e){ 
						throw new InvalidAlgorithmParameterException("CBC requires IV.");	
					}
					cipherParams = new ParametersWithIV(new KeyParameter(cachedKey.getEncoded()),  iv ); 

			}else{
				cipherParams = new KeyParameter(cachedKey.getEncoded()); 
			}

			this.bufferedBlockCipher.init((_opmode == 	Cipher.ENCRYPT_MODE)?true:false, cipherParams); 
			// Records the cached key's current version on the key, for writeVersionHeader and
			// later version comparisons.
			_key.keyVersion = key.getCurrentVersion();	
			
		} catch (Exception e) { 
			alertMsg = "Local encryption failed with {} provider. {}";
			log.error(alertMsg, "DalberexProvider", e);
			throw new NAEException(e.getMessage());
		} finally {
			DalberexUtils.clearSpecKeyData(cachedKey); 
		}
	}
	
	/**
	 * Encrypts or decrypts a whole file. With the local cache enabled, it uses the Bouncy Castle
	 * cipher according to the opmode (1 encrypt, 2 decrypt, as in Cipher). Otherwise it streams
	 * the file through the given JCE Cipher. Every failure is rethrown as NAEException carrying
	 * only the message.
	 */
	public void update(String sourceFile, String destFile, int bufferSize, Cipher cipher) throws ShortBufferException, IllegalStateException, IOException, InvalidKeyException, XMLException, FipsException, InvalidAlgorithmParameterException, NAEException {
	try {
		if (!this.isUpdateInit()) {
			initializeCipher();
			setUpdateInit(true);
		}
		if (isLocalCacheEnabled()) {
			if (this._opmode == 1) {
				encryptFile(sourceFile, destFile, bufferSize);
			} else if (this._opmode == 2) {
				decryptFile(sourceFile, destFile, bufferSize);
			}
		} else {
			setFileEncryption(true);
			processFileWithCipher(sourceFile,destFile,bufferSize,cipher);		
		}
	}catch(Exception e){
		log.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
		throw new NAEException(e.getMessage());
	} 
}
	/**
	 * Encrypts by reading the source through a Bouncy Castle CipherInputStream, which encrypts as
	 * it reads. For a versioned key, the first chunk is read into a buffer with 3 spare bytes so
	 * writeVersionHeader can add the header. The header-written flag is then set so engineDoFinal
	 * does not add a second one.
	 */
	private void encryptFile(String sourceFile,String destFile,int bufferSize) throws IOException, NAEException
	{
		  String methodName = "doFileEncryptOperation";
		  if (log.isInfoEnabled()) {
	            log.entry(methodName);
	        }
		  FileInputStream fin = null;
		  FileOutputStream fos = null;
		  FilterInputStream cipherinputStream = null;
		try{

			fin = new FileInputStream(sourceFile);
			cipherinputStream = new CipherInputStream(fin,this.bufferedBlockCipher); 
 
			 fos = new FileOutputStream(destFile);
			byte [] inbuf = new byte[bufferSize];
			if(this._key.isVersioned()){
				byte [] output = new byte[inbuf.length+3];				
				int in = cipherinputStream.read(output, 0, inbuf.length); 
				int write = writeVersionHeader(this._key.getKeyVersion(), output, 0, in);
				fos.write(output,0,write); 				
				this.setHeaderWritten(true);
			}
			int inlen = 0;
			// Copies the remaining encrypted stream in chunks of bufferSize until end of stream.
			// The final padded block is produced when the stream reaches the end of the source.
			while((inlen = cipherinputStream.read(inbuf)) != -1){
					fos.write(inbuf,0,inlen); 				
			}
					
		} catch (Exception e) { 
			log.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
			throw new NAEException(e.getMessage());
		} 
		finally{
			// Closing the cipher stream also closes the file stream it wraps.
			if(fos != null)
				fos.close();
			if(cipherinputStream != null)
				cipherinputStream.close();
		}
	}
	
	/**
	 * Decrypts a file. For a versioned key, the 3-byte header is read from the raw file before the
	 * cipher stream wraps it, and initFromVersionHeader picks the key version and initializes the
	 * cipher. Unversioned keys resolve an IV for non-ECB modes: the given spec first, then the
	 * key's default IV, then one generated from the key. The cipher is then initialized with the
	 * cached key.
	 */
	private void decryptFile(String sourceFile,String destFile,int bufferSize) throws IOException, XMLException, InvalidKeyException, FipsException, InvalidAlgorithmParameterException, NAEException
	{
		String methodName = "doFileDecryptOperation";
        if (log.isInfoEnabled()) {
            log.entry(methodName);
        }
		FileOutputStream fos = null;
		FileInputStream fin = null;
		FilterInputStream cipherinputStream = null;
		try{
			fin = new FileInputStream(sourceFile);
			
			if(this._key.isVersioned()){
				byte[] version = new byte[3];
			    fin.read(version,0,3);
			    initFromVersionHeader(version);
			}
			else{
			
			   	byte [] iv = null;
			   	if(this._algName != null && !this._algName.getName().contains("ECB")){	 				  
			   	    String _defaultIvKeyName = null;
			   	   	try{
			   		    iv = ((IvParameterSpec)_paramSpec).getIV();			    	
			   	    }catch(NullPointerException npe){  
			   	    	_defaultIvKeyName = _key.getName();
				        _defaultIvKeyName += "#" + _key.getKeyVersion();				        
			   		    try{		    		 
						    iv = _key.session.getKeyUnchecked(_defaultIvKeyName).getDefaultIv();
			   		    }catch(NullPointerException npe1){
				   		    iv = generateDefaultIvFromKey();
			   		    }
			   		    if(iv == null){
				   		    iv = generateDefaultIvFromKey();
			   		    }
			   	     	_paramSpec = new IvParameterSpec(iv);
			   		}
			   				   		
			    }  
			   				   	
			   	// Initializes the block cipher with the key under its cached name, using the IV
			   	// placed in _paramSpec above.
			   	initBlockCipher(_key.session.getKeyUnchecked(_key.getCachedKeyName())); 
			}
			cipherinputStream = new CipherInputStream(fin,this.bufferedBlockCipher);
		 fos = new FileOutputStream(destFile);
		byte [] inbuf = new byte[bufferSize];
		
		int inlen = 0;
		while((inlen = cipherinputStream.read(inbuf)) != -1){
				fos.write(inbuf,0,inlen);
		}		
		
		} catch (Exception e) { 
			log.error("Local File encryption failed with {} provider. {}", Config.s_JCEProvider, e);
			throw new NAEException(e.getMessage());
		} 
		finally{
			if(fos != null)
				fos.close();
			if(fin != null)
				fin.close();
			if(cipherinputStream != null)
				cipherinputStream.close();
		}
	}
	
	private void processFileWithCipher(String sourceFile,String destFile,int bufferSize, Cipher cipher) throws IOException{
		// Uses the caller's JCE Cipher as is. The nested finally closes the output file even if
		// closing the input stream throws.
		javax.crypto.CipherInputStream cipherInputStream = new javax.crypto.CipherInputStream(new FileInputStream(
				sourceFile), cipher);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(destFile);
			byte[] inbuf = new byte[bufferSize];
			int inlen = 0;
			while((inlen = cipherInputStream.read(inbuf)) != -1) {
				fos.write(inbuf,0,inlen);
			}		
		} finally {
			try {
				cipherInputStream.close();
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		}
	}	
	
	/**
	 * Sets up local decryption from a 3-byte file header. This happens only when a local cipher
	 * exists, the mode is decrypt, and updateLocalInit is false. Only secret keys are allowed. A
	 * header version that differs from the key's version switches the key to it and refreshes the
	 * key info. The key is then fetched as name#version, an IV is resolved, and the block cipher
	 * is initialized.
	 */
	private void initFromVersionHeader(byte[] versionData)
	{
		String methodName = "update";
		if (log.isInfoEnabled()) {
			log.entry(methodName);
		}
		NAEKey key = null;
		if (localCipher != null) {
			try {			
				ImmutableNAEKey encryptKey = null;
				if (_opmode == Cipher.DECRYPT_MODE && !updateLocalInit) {
					
					NAESessionInterface session = _key.getSession();
					if(session == null){						
						session = DalberexProvider.getSession();
					}

		 			String name = _key.getName();
					// A fresh secret-key object is built for the non-exportable policy check. Any
					// other key type is rejected with NAEException.
					if (_key instanceof NAESecretKey) {
						key = NAEKey.getSecretKey(name, session);
					} else {
						throw new NAEException(name + " is not secret key.");
					}
					int thisKeyVersion = _key.getKeyVersion();
					if(_key != null && thisKeyVersion >= 0)			
					{
					if(log.isDebugEnabled()){
						log.debug(methodName, "Restore key verison to "+thisKeyVersion);
					}
					key.setKeyVersion(thisKeyVersion);
					}
					// The key is fetched by its cached name only when the policy check allows it.
					// A null result with a non-exportable key on a decrypt operation clears the
					// header flag and throws.
					if(applyNonExportablePloicy(key, isKeyInfoError(), _key.isExportable(), false))
					{
						encryptKey = session.getKey(_key.getCachedKeyName());
					}
					if(encryptKey == null)
					{
						log.error(methodName, "Cannot get key for local encryption.");
						if (isKeyInfoError() == false){ 							
							if(!_key.isExportable() && get_opName() == getDecryptOp()){
								if (log.isWarnEnabled()) {
									log.warn(methodName, "engineUpdate() Key is not Exportable doing operation remotely");
								}
								setHeaderRead(false);
								throw new NAEException("Key is unexportable");
							}
						}
					}
					if(log.isDebugEnabled()){
						log.debug(methodName, "name: "+name+" thisKeyVersion: "+thisKeyVersion);
					}
					if(name != null || thisKeyVersion != 0){
				
						int original_length = -1;
	
						// The header is read only when the current version is not zero, so
						// version-0 keys keep original_length at -1 and skip the version switch.
						if(thisKeyVersion != 0)
						{
							original_length = readVersionHeader(versionData,0,3,versionData);
	
						}
						if(original_length>0)
						{
		
							if(original_length != thisKeyVersion)
							{
								if(log.isDebugEnabled()){
									log.debug(methodName, "engineUpdate() version != thisKeyVersion Update the thisKeyVersion to version: "+original_length);				
								}
								
								// If refreshing the key info fails, the header version is set
								// again, so the key still points at the version named in the file.
								_key.setKeyVersion(original_length);
								try {
									_key.refreshInfo();
									if(log.isDebugEnabled()){					
										log.debug(methodName, "After reset key info "+_key.getKeyVersion());
									}
								} catch (NAEException e) {				
									log.error(methodName, "Error while reseting info:" + e.getMessage());
									log.debug(methodName, "After reset key info "+_key.getKeyVersion());
									_key.setKeyVersion(original_length);
								} catch (InvalidParameterException e) {				
									log.error(methodName, "Error while reseting info:" + e.getMessage());
									log.debug(methodName, "After reset key info "+_key.getKeyVersion());
									_key.setKeyVersion(original_length);
								}
							}
							setVersionedKey(true);
							setHeaderRead(true);
							// The versioned lookup uses the original key name plus the header
							// version, for example "k#3" for header version 3.
							encryptKey = session.getKeyUnchecked(_key.getOrgName() +"#"+original_length);
							if(encryptKey == null)
							{
								log.error(methodName, "Cannot get key for local encryption.");
								if (isKeyInfoError() == false) {
									if(!_key.isExportable() && get_opName() == getDecryptOp()){
										setVersionedKey(true);
										setHeaderRead(false);
										
										throw new NAEException("Key is unexportable");
									}
								}
								throw new InvalidKeyException("Cannot get key for local encryption.");
							}
						}
					}
					
					byte[] _iv = null;
					// Non-ECB names need an IV: the current spec first, then the key's default IV,
					// then one generated from the key. A missing spec surfaces as
					// NullPointerException and leads to these fallbacks.
					if(this._algName != null && !this._algName.getName().contains("ECB")){	 				
			
						try{
				    		_iv = ((IvParameterSpec)_paramSpec).getIV();
			    		}catch(NullPointerException npe){
				    		String defaultIvKeyName = _key.getName();				        
					        defaultIvKeyName += "#" + _key.getKeyVersion();
					        try{
					    		_iv = encryptKey.getDefaultIv();
				    		}catch(NullPointerException npe1){
				    			_iv = generateDefaultIvFromKey(); 
				    		}
				    		if(_iv == null){
				    			_iv = generateDefaultIvFromKey();
				    		}
					    	this._paramSpec = new IvParameterSpec(_iv);			    		
				    	}
					}
					// Both flags are set after the cipher is initialized, so later calls do not
					// repeat this setup.
					initBlockCipher(encryptKey);
					setUpdateInit(true);
					localInit = true;					
	
				} 
			} catch (IOException e) {
				log.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (XMLException e) {
				log.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (InvalidKeyException e) {
				log.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
				throw new NAEException(e);
			} catch (Exception e) {
				log.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
				throw new NAEException(e);
			} finally{
				// Clears key data on both the session key and the temporary key on every exit.
				if (_key != null){ 
					_key.clearKeyData();
				}
				if(key != null){
					key.clearKeyData();
					key = null;
				}
			}
		}
	}

}
