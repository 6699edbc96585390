/*
 * Implements format-preserving AES encryption for three alphabet sizes (digits, 26 symbols and 62
 * symbols), one nested subclass each, on top of the generic NAE cipher base. engineInit and
 * initBackend copy the IV, tweak algorithm, tweak data, format and database column id from an
 * NAEIvAndTweakDataParameter into shared state and rebuild the stored parameter spec.
 * initializeCipher then either prepares a local AES/CBC/NoPadding cipher from a locally available
 * key or falls back to remote processing. processFpe runs the format-preserving transform over
 * that local cipher, while getOperations and sendTweakParams describe the same operation and tweak
 * settings for the server path. When a format is set, engineDoFinal strips non-data characters,
 * encrypts only the extracted part and reassembles the result.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.fips.FipsUtility;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * A generic FPE Cipher class. Various format-preserving algorithms derive from
 * this class. <br>
 * 
 * The following algorithms are supported
 * <LI>FPE/AES/CARD10
 * <LI>FPE/AES/CARD26
 * <LI>FPE/AES/CARD62
 */

public class NAEFPECipher extends
AbstractNAECipher {

	private static final DalberexLogger logger9 = new DalberexLogger(
			"dalberex.internal.xml.NAEFPECipher");

	/**
	 * Algorithm name as a plain string, taken from whichever constructor was used.
	 */
	private final String algName;

	/**
	 * Set by engineInit from the parameter object; null makes engineDoFinal skip all token
	 * handling and delegate straight to the base cipher.
	 */
	private FPEFormat fpeFormat;

	/**
	 * Used by the nested cardinality subclasses, which pass their shared static AlgorithmElement.
	 */
	NAEFPECipher(AlgorithmElement algName) {
		super(algName);
		this.algName = algName.getAlgorithmName();
	}

	public NAEFPECipher(String strAlgName) {
		super(new AlgorithmElement(strAlgName));
		this.algName = strAlgName;
	}

	/**
	 * A non-null params that is not an NAEIvAndTweakDataParameter fails on the cast below with
	 * ClassCastException. All IV, tweak and format state is recorded before the base init runs.
	 */
	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NAEException {
		if(params != null){
			NAEIvAndTweakDataParameter param = (NAEIvAndTweakDataParameter) params;
			byte[] iv =  param.getIV();
			String tweakAlgo =  param.get_tweakAlgorithm();
			String tweakData  =  param.get_tweakData();
			fpeFormat = param.getFpeFormat();
			// Null tweak data is allowed, but a string that is empty or only whitespace, such as "
			// ", is rejected.
			if((tweakData!= null) && ( tweakData.trim().length()==0))
				throw new NAEException("Tweak Data could not be empty") ;

			set_iv(iv);
			set_TweakAlgorithm(tweakAlgo);
			set_TweakData(tweakData);
		}
		else{
			// Null params clears every value so nothing from an earlier init survives.
			fpeFormat = null;
			set_iv(null);
			set_TweakAlgorithm(null);
			set_TweakData(null);
		}
		if (params != null) {
			String dbID = ((NAEIvAndTweakDataParameter) params)
			.get_dbColumnId();
			// The column id is only stored, and converted to bytes, when it has non-blank text.
			if (dbID != null && dbID.trim().length() > 0) {
				set_dbColumnId(dbID);
				if (logger9.isDebugEnabled())
					logger9.debug("engineInit", "dbColumnId = {}", _dbColumnId);
				set_dbColumnIdBytes(DalberexProvider.toByteArray(_dbColumnId));
			}
		}
		super.engineInit(opmode, key, params, random);
		// The versioned-key check runs only after the base init has completed.
		if (isKeyVersioned()) {
			throw new NAEException("FPE doesn't support version keys.");

		}
	}

	@Override
	void initBackend(int opmode, Key key, AlgorithmParameterSpec params)
	throws InvalidAlgorithmParameterException, InvalidKeyException {

		// Opmode 3 is Cipher.WRAP_MODE; with an NAEParameterSpec the method returns and leaves the
		// existing IV and tweak state untouched.
		if (opmode == 3
				&& params instanceof NAEParameterSpec)
			return;

		if (params != null && !(params instanceof NAEIvAndTweakDataParameter)) {
			if (logger9.isErrorEnabled())
				logger9.error("initSpi", "Missing NAEIvAndTweakDataParameter");
			throw new InvalidAlgorithmParameterException(
			"IV and TweakDataParameters expected");            
		}

		if(params == null){
			setIvBytes((byte[])null);
			setHexIv(null);
			set_TweakAlgorithm(null);
			set_TweakData(null);
			setParamSpec((AlgorithmParameterSpec)null);
			return;
		}
		else
			set_TweakAlgorithm(((NAEIvAndTweakDataParameter)params).get_tweakAlgorithm());

		// Both branches of this conditional yield get_tweakData(), so the stored value is simply
		// that getter's result.
		set_TweakData(((NAEIvAndTweakDataParameter)params).get_tweakData() != null ? ((NAEIvAndTweakDataParameter)params).get_tweakData():null);

		// A null or zero-length IV means no IV. Tweak settings are still recorded and the spec is built
		// without an IV.
		if(((NAEIvAndTweakDataParameter)params).getIV() == null || ((NAEIvAndTweakDataParameter)params).getIV().length == 0){
			setIvBytes((byte[])null);
			setHexIv(null);			
			initParamSpec(null, get_TweakData(), get_TweakAlgorithm());
			return;
		}             
		// The base checkHexIv does nothing; each cardinality subclass enforces a fixed IV length
		// and a per-byte value range.
		if(((NAEIvAndTweakDataParameter)params).getIV() != null)
			checkHexIv(((NAEIvAndTweakDataParameter)params).getIV());
		setIvBytes(((NAEIvAndTweakDataParameter)params).getIV());
		// Always true at this point, since other spec types were rejected above, so the hex IV is
		// always taken from the parameter.
		if (params instanceof NAEIvAndTweakDataParameter) {
			setHexIv(((NAEIvAndTweakDataParameter) params)
					.getHexIV());
		} else {
			setHexIv(null);
		}
		initParamSpec(get_iv(), get_TweakData(), get_TweakAlgorithm());
	}

	/**
	 * Only the null-ness of iv decides which constructor is used; the IV and tweak values
	 * themselves are read back from the getters.
	 */
	private void initParamSpec(byte[] iv, String tweakData, String tweakAlgo){
		AlgorithmParameterSpec spec = null;
		if(iv!=null)
			spec = new NAEIvAndTweakDataParameter(new IvParameterSpec(get_iv()),get_TweakData() ,get_TweakAlgorithm()); 
		else
			spec =  new NAEIvAndTweakDataParameter(get_TweakData() ,get_TweakAlgorithm());
		setParamSpec(spec);
	}

	@Override
	protected int engineGetBlockSize() {
		// 16 bytes, the AES block size.
		return 16;
	}

	@Override
	protected void engineSetMode(String aesMode)
	throws NoSuchAlgorithmException {
		// Only the exact string "AES" is accepted; anything else raises NoSuchAlgorithmException
		// and null raises IllegalArgumentException.
		if (aesMode == null) {
			throw new IllegalArgumentException("Null padding");
		}
		if (!aesMode.equals("AES")) {
			if (logger9.isErrorEnabled())
				logger9.error("engineSetMode",
						"No such algorithm mode: {}", aesMode);
			throw new NoSuchAlgorithmException("No such algorithm mode: "
					+ aesMode);
		}
	}

	void checkHexIv(byte[] _iv) {
	};

	/**
	 * Shared by every instance of the matching subclass rather than built per cipher.
	 */
	private static final AlgorithmElement card10AlgName = new AlgorithmElement("FPE/AES/CARD10");

	private static final AlgorithmElement card62AlgName = new AlgorithmElement("FPE/AES/CARD62");

	private static final AlgorithmElement card26AlgName = new AlgorithmElement("FPE/AES/CARD26");

	/**
	 * Digit alphabet: the IV must be exactly 56 values, each from 0 to 9. Failures carry error
	 * code 9090, so a 56-byte IV containing a 10 is rejected.
	 */
	public static final class AESCard10 extends NAEFPECipher {

		public AESCard10() {
			super(card10AlgName);
		}

		@Override
		void checkHexIv(byte[] _iv) throws NAEException {
			if (_iv.length != 56){
				NAEException ex = new NAEException("Hex IV must be of length 56");
				ex.setErrorCode(9090);
				throw ex;
			}
			for (byte b : _iv) {
				if ((b > 9) || (b < 0)){
					NAEException ex = new NAEException("Hex IV must be of cardinality 10");
					ex.setErrorCode(9090);
					throw ex;
				}
			}
		}
	}

	/**
	 * 26-symbol alphabet: the IV must be 40 values, each from 0 to 25. These errors set no error
	 * code.
	 */
	public static final class AESCard26 extends NAEFPECipher {

		public AESCard26() {
			super(card26AlgName);
		}

		@Override
		void checkHexIv(byte[] _iv) {
			if (_iv.length != 40)
				throw new NAEException("Hex IV must be of length 40");
			for (byte b : _iv) {
				if ((b > 25) || (b < 0))
					throw new NAEException("Hex IV must be of cardinality 26");
			}
		}
	}

	/**
	 * 62-symbol alphabet: the IV must be 32 values, each from 0 to 61.
	 */
	public static final class AESCard62 extends NAEFPECipher {

		public AESCard62() {
			super(card62AlgName);
		}

		@Override
		void checkHexIv(byte[] _iv) {
			if (_iv.length != 32)
				throw new NAEException("Hex IV must be of length 32");
			for (byte b : _iv) {
				if ((b > 61) || (b < 0))
					throw new NAEException("Hex IV must be of cardinality 62");
			}
		}
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// The long result is narrowed to int by a plain cast.
		long t = computeOutputSize(inputLen);
		return ((int) t);
	}

	@Override
	BulkOperation createBulkOperation(){
		// Bulk requests use the FPE-specific bulk implementation, built with this cipher instance.
		return new BulkOperationImplForFPE(this);
	}

	@Override
	void resetState(){}

	@Override
	boolean isValidCount(int count){
		// Any count is accepted.
		return true;
	}

	/**
	 * Chained operations take precedence. Otherwise exactly one Operation is built, and in all
	 * three branches its IV argument is null.
	 */
	@Override
	protected OperationList getOperations(){
		if (logger9.isInfoEnabled())
			logger9.entry("getOperations");
		if (get_chainedOperations() != null) {
			return get_chainedOperations().toOperationList();
		}
		OperationList ops = new OperationList();
		Operation op;
		byte[] iv = null;

		// For bulk use the tweak comes from the default spec; with no default spec the operation
		// carries no tweak at all.
		if (isBulkOperation2()) {            
			NAEIvAndTweakDataParameter defaultSpec = (NAEIvAndTweakDataParameter)getDefaultSpec2();
			if (defaultSpec != null){
				op = new Operation(get_opName(), _key
						.getKeyName(), _key.getV(), is_encryptAll(),
						get_algName(), iv,
						get_dbColumnIdBytes(), false, defaultSpec.get_tweakData(), defaultSpec.get_tweakAlgorithm());
			}
			else{
				op = new Operation(get_opName(), _key
						.getKeyName(), _key.getV(), is_encryptAll(),
						get_algName(), null,
						get_dbColumnIdBytes(), false, null, null);                
			}
		} else {
			op = new Operation(get_opName(), _key
					.getKeyName(), _key.getV(), is_encryptAll(),
					get_algName(), iv,
					get_dbColumnIdBytes(), false, get_TweakData(), get_TweakAlgorithm());
		}

		if (is_encryptAll())
			setEncryptAllHeader(true);
		// add2 is followed by finishAdd2 before the list is returned.
		ops.add2(op);
		ops.finishAdd2();
		if (logger9.isInfoEnabled())
			logger9.exit("getOperations", ops);
		return ops;
	}

	@Override
	void sendTweakParams(Connection con){
		try {
			// While the bulk default spec is in use nothing is written. Otherwise the tweak
			// algorithm is written before the tweak data, each only when non-null.
			if (BulkOperationImpl.isDefaultSpecInUse()){
				return;
			}
			String tweakAlgo = this.get_TweakAlgorithm();
			String tweakData =  this.get_TweakData();
			if(tweakAlgo != null)
				XMLRequest.writeTweakAlgorithm(con,tweakAlgo);
			if(tweakData != null)
				XMLRequest.writeTweakData(con,tweakData);
			return;
		} catch (IOException e) {
			// Write failures surface as an unchecked NAEException wrapping the IOException.
			throw new NAEException(e);
		}
	}
	@Override
	int processChecked(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException, SocketTimeoutException,
			IOException, XMLException, GeneralSecurityException {
		int length = 0;
		if(this.get_iv() != null)
			length = this.get_iv().length;
		// A non-empty IV is refused for inputs of 56 bytes or fewer. For example, a 16-byte input
		// with a 56-byte IV fails with code 9090, while a 57-byte input passes on to the base.
		if((inputLen <= 56)  && (length != 0)){
			NAEException ex = new NAEException("Algorithm doesn't requires IV.");
			ex.setErrorCode(9090);
			throw ex;
		}

		return super.processChecked(input, inputOffset, inputLen, output,
				outputOffset);
	}

	@Override
	void initializeCipher() {
		if (logger9.isInfoEnabled())
			logger9.entry("initilizeCipher");
		Key _encKey = null;

		// Returns without preparing a local cipher when there is no key, or when key caching for
		// the key's kind (symmetric or asymmetric) is in neither enabled state.
		if (_key == null
				|| (_key.isSymmetric() && ((Config.s_keyCacheEnabled != Config.KEY_CACHE_ENABLED) && (Config.s_keyCacheEnabled != Config.KEY_CACHE_ENABLED_TCP_OK)))
				|| (!_key.isSymmetric() && ((Config.a_keyCacheEnabled != Config.KEY_CACHE_ENABLED) && (Config.a_keyCacheEnabled != Config.KEY_CACHE_ENABLED_TCP_OK)))) {
			if (logger9.isInfoEnabled())
				logger9.exit("initilizeCipher");
			return;
		}

		try {
			NAESessionInterface session = _key.getSession();
			// A key without its own session is bound to the provider's default session.
			if (session == null) {
				session = DalberexProvider.getDefaultSession();
			}
			_key.setSession(session);

			// policy check for local operations
			NAEPolicyEnforcer policyEnforcer = ((NAESession)_key.getSession()).getPolicyEnforcer();

			setPolicyEnforcer(policyEnforcer);
			// The local cipher instance is created once and reused across later initializations.
			if (localCipher == null) {
				localCipher = Cipher.getInstance(
						"AES/CBC/NoPadding", Config.s_JCEProvider);
			}
			// Both flags are cleared first, so a failure partway through leaves the cipher marked
			// uninitialized.
			localInit = false;
			this.setInitialized(false);
			prepareSession(session);
			if (_opmode == Cipher.ENCRYPT_MODE) {
				_encKey = session.getLocalKey(_key);
				DalberexUtils.clearSpecKeyData(_encKey);
				if (_encKey != null) {
					byte[] iv = null;
					// In bulk mode a user-provided spec takes priority over the bulk default spec.
					if (bulkOperation != null && bulkOperation.isBulkOperation()){
						logger9.debug("initialize", "setting spec for bulk operation");
						AlgorithmParameterSpec spec = bulkOperation.getUserProvidedSpec();
						if (spec != null)
							this._paramSpec = spec;
						else
							this._paramSpec = bulkOperation.getDefaultSpec();
					}
					
					// For names starting with "FPE" an IV from the spec is never used here. For
					// "FPE/AES/CARD10" the slashes sit at indexes 3 and 7, so algMode is "AES",
					// not ECB, and a default IV is looked up.
					if(this._paramSpec != null && ((IvParameterSpec) this._paramSpec).getIV() != null && !this._algName.getAlgorithmName().startsWith("FPE")){
						iv = ((IvParameterSpec) this._paramSpec).getIV();							
					} else{

						int firstIndex = this._algName.getAlgorithmName().indexOf('/');
						int lastIndex = this._algName.getAlgorithmName().lastIndexOf('/');
						String algMode = null;
						if (firstIndex != -1 && lastIndex != -1)
							algMode = this._algName.getAlgorithmName().substring(firstIndex + 1,lastIndex);

						if (algMode != null && !algMode.equals("ECB")) {
							// get the server default IV
							String keyName = _key.getName();
							{
								// The lookup name is the key name, '#' and the key version, for
								// example "k1#0".
								keyName =  keyName + "#" + _key.getKeyVersion();
							}

							iv = session.getLocalDefaultIV(keyName);
							// When the session has no default IV, one derived from the key is used
							// instead.
							if(iv == null)
								iv =  generateDefaultIvFromKey();
							this._paramSpec = new IvParameterSpec(iv);
						}
					}

					// In FIPS mode the name must start with "AES". An "FPE/AES/..." name does not,
					// so it throws here.
					if (Config.s_fipsMode) {
						if (!this._algName.getAlgorithmName().startsWith(
								"AES")) {
							if (logger9.isErrorEnabled())
								logger9.error(
										"initilizeCipher",
										"Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",
										this._algName.getAlgorithmName());
							throw new NAEException(
									"Local encryption failed with FIPS provider. "
											+ this._algName.getAlgorithmName()
											+ " algorithm is not supported in FIPS mode.");
						}

						fu = FipsUtility.getInstance();
						initFipsUtility(fu, session);
						if (_opmode == Cipher.ENCRYPT_MODE) {
							fu.encrypt_init(_encKey.getEncoded(),
									this._algName.getAlgorithmName(), iv);
						} else
							fu.decrypt_init(_encKey.getEncoded(),
									this._algName.getAlgorithmName(), iv);
					}

					// Get the key and init the cipher
					_encKey = session.getLocalKey(_key);
					// The key fetched earlier was passed to clearSpecKeyData, so it is fetched
					// again just before init and cleared again right after.
					localCipher.init(_opmode, _encKey, this._paramSpec,
							this.getSecureRandom());
					DalberexUtils.clearSpecKeyData(_encKey);
					// Set only after the local cipher initialized without error.
					localInit = true;
				} else {
					// With no local key, an error is raised if key info failed to load or the key
					// is exportable. Otherwise work moves to the remote cipher.
					if (isKeyInfoError() || _key.isExportable()) {
						if (logger9.isErrorEnabled())
							logger9.error("initilizeCipher",
									"Cannot get key for local encryption.");
						throw new InvalidKeyException(
								"Cannot get key for local encryption.");
					} else {
						if (logger9.isWarnEnabled())
							logger9
							.warn(
									"initilizeCipher",
									"initilizeCipher() Key is not Exportable doing operation remotely: "
									+ isRemoteCipherInit());

						// The flag ensures the remote cipher is initialized only once.
						if(!isRemoteCipherInit()){
							this.initRemoteCipher();
							setRemoteCipherInit(true);
						}

						// Dropping the local cipher makes later processing take the remote path.
						localCipher = null;
						return;
					}
				}
			}
		} catch (Exception e) {
			// Every failure is logged and rethrown as NAEException. The finally block clears key
			// data on every exit path.
			if (logger9.isErrorEnabled())
				logger9.error("initilizeCipher", e.getMessage(), e);
			throw new NAEException(e);
		}finally{
			DalberexUtils.clearSpecKeyData(_encKey);
		}
		if (logger9.isInfoEnabled())
			logger9.exit("initilizeCipher");
	}

	@Override
	void enforcePolicyForKey(Key key) {
		if (logger9.isInfoEnabled())
			logger9.entry("policyEnforcerInit");

		// Keys that are not NAEKey instances skip policy enforcement entirely.
		if (!(key instanceof NAEKey)) {
			logger9
			.debug("policyEnforcerInit",
					"Some other type of key - skipping policy");
			return;
		}

		NAEPolicyEnforcer policyEnforcer = ((NAESession)((NAEKey) key).getSession()).getPolicyEnforcer();
		setPolicyEnforcer(policyEnforcer);

		// With caching disabled, policy is enforced only when no database column id is set. Key
		// info is loaded under the session lock only when _algName is null.
		if (!((NAEKey) key).isCachingEnabled()) {
			if (_dbColumnId == null) {
				logger9.debug(" policyEnforcerInit", "CACHING ........... disabled");
				if (_algName == null) {
					synchronized (((NAEKey) key).getSession()) {
						((NAEKey) key).getKeyInfoData(true);
					}
				}
				doEnforcePolicy((NAEKey) key);
			}
			return;
		}

		NAEKey naeKey = (NAEKey) key;
		KeyInfoData[] data = null;

		if (this._key != null && logger9.isDebugEnabled())
			logger9.debug("policyEnforcerInit",
					"policyEnforcerInit: key info call"
					+ this._key.infoLoaded + " allversion"
					+ this._key.allVersions);

		try {
			// The key info is filled locally when possible, otherwise fetched from the server. In
			// both cases this happens under the session lock, with the persistent cache as a
			// fallback when no key info results.
			synchronized (((NAEKey) key).getSession()) {
				if(!fillKeyInfoLocally((NAEKey) key)){
					data = ((NAEKey) key).getKeyInfoData(true);
				}
				else{
					if (logger9.isDebugEnabled())
						logger9.debug("policyEnforcerInit",
						"policyEnforcerInit:key info is not required as key is filled");
				}

				if (naeKey.keyInfos == null
						|| ((naeKey.keyInfos != null) && (naeKey.keyInfos.length < 1))) {
					if (logger9.isDebugEnabled())
						logger9.debug("policyEnforcerInit",
						"Failed Keyinfo ");
					if (Config.s_persistCacheEnabled)
						this.fillKeyInfoPCache((NAEKey) key);
				}
			}
		} catch (NAEException ex) {
			if (logger9.isErrorEnabled())
				logger9.error("policyEnforcerInit",
						"policyEnforcerInit: Can not get KeyInfo"
						+ ex.getMessage());
			// Error 1401 is rethrown. Other NAE errors fall back to the persistent cache when it
			// is enabled.
			if (ex.getErrorCode() == 1401 ){
				throw new NAEException(ex);
			}else{
				if (Config.s_persistCacheEnabled) {
					this.fillKeyInfoPCache((NAEKey) key);
				}
			}
		} catch (InvalidParameterException ex) {
			if (logger9.isErrorEnabled())
				logger9.error("policyEnforcerInit",
						"policyEnforcerInit: Can not get KeyInfo"
						+ ex.getMessage());
			if (Config.s_persistCacheEnabled) {
				this.fillKeyInfoPCache((NAEKey) key);
			}
		}

		// The key-info error flag records whether any key info ended up loaded. initializeCipher
		// reads it to choose between throwing and going remote.
		if (!(naeKey.keyInfos != null)
				|| ((naeKey.keyInfos != null) && (naeKey.keyInfos.length < 1))) {
			logger9.debug("policyEnforcerInit",
			"Failed Keyinfo set variable to notify");
			setKeyInfoError(true);
		} else {
			setKeyInfoError(false);
		}
		doEnforcePolicy((NAEKey) key);

		if (logger9.isInfoEnabled())
			logger9.exit("policyEnforcerInit");
	}

	@Override
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {

		// Without a format the base final step runs on the raw input.
		if(this.fpeFormat==null)
			return super.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);

		int card = parseCardinality(_algName.getAlgorithmName());
		// Any format other than NONE is restricted to cardinality 10. For example,
		// "FPE/AES/CARD26" parses to 26 and fails with "Card26 not supported." and code 9090.
		if(this.fpeFormat != FPEFormat.NONE) checkCardSupported(card, 10);
		List<FormatToken> tokens = new ArrayList<>();
		byte[] inputWithoutSpecCharacter;
		try {
			// encodeTokens removes special characters into tokens. The remaining data is validated
			// against the cardinality before anything is encrypted.
			inputWithoutSpecCharacter = FPEHelper.encodeTokens(input, inputOffset, inputLen, tokens);
			FPEHelper.validateChunk(inputWithoutSpecCharacter, card);
		} catch (UnsupportedEncodingException e) {
			throw new NAEException(e.getMessage());
		}
		byte[] nonPreservedData = FPEHelper.extractData(inputWithoutSpecCharacter, card, fpeFormat);
		// The result buffer is sized to the extracted data, so the base step is expected to keep
		// the length unchanged.
		byte[] encryptedResult = new byte[nonPreservedData.length];
		super.engineDoFinal(nonPreservedData, 0, nonPreservedData.length, encryptedResult, 0);
		byte[] out;
		try {
			out = FPEHelper.decodeTokens(tokens, inputWithoutSpecCharacter, encryptedResult, fpeFormat);
		} catch (UnsupportedEncodingException e) {
			throw new NAEException(e.getMessage());
		}
		// The output buffer must hold out.length bytes from outputOffset. The method then reports
		// inputLen rather than out.length.
		System.arraycopy(out, 0, output, outputOffset, out.length);
		return inputLen;
	}

	/**
	 * Reads the digits after "CARD". For "FPE/AES/CARD62", indexOf gives 8, so the substring from
	 * 12 is "62". If "CARD" is absent, the substring starts at index 3 and parsing generally fails
	 * with NumberFormatException.
	 */
	private int parseCardinality(String algorithmName) throws NumberFormatException {
		int modeIndex = algorithmName.indexOf("CARD");
		return Integer.parseInt(algorithmName.substring(modeIndex + 4)); 
	}

	private void checkCardSupported(int card, int supportedCard) {
		if(card != supportedCard) {
			NAEException ex = new NAEException("Card" + card + " not supported.");
			ex.setErrorCode(9090);
			throw ex;
		}
	}

	@Override
	int processFpe(byte[] input, int inputOffset, int length,
			byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException{

		String tweakAlgo = (get_TweakAlgorithm() == null) ? null : get_TweakAlgorithm().toUpperCase();
		String tweakData = get_TweakData();
		// Splitting on runs of slashes turns "FPE/AES/CARD10" into three parts. The third,
		// "CARD10", selects the alphabet for FormatPreservingEncryption, which runs over
		// localCipher with the tweak data and the upper-cased tweak algorithm.
		String[] s1 = _algName.getAlgorithmName().split("[//]+");
		if(s1 != null && s1.length >= 3) {
			FormatPreservingEncryption fpe = new FormatPreservingEncryption(s1[2], localCipher, tweakData, tweakAlgo);
			// Only the requested slice of the input is copied and transformed, and the transformed
			// bytes' length is returned.
			byte[] data = fpe.performFpe(_opmode, Arrays.copyOfRange(input, inputOffset, inputOffset + length), this.get_iv());
			System.arraycopy(data, 0, output, outputOffset, data.length);
			return data.length;
		}else{
			throw new IllegalArgumentException("Cardinality not specified.");
		}
	}
}
