/*
 * Implements format-preserving encryption as a JCE cipher engine over AES, keeping its IV, tweak,
 * charset, format and key state in the shared cipher context. engineInit and initSpi copy the
 * parameter spec into that context and build the default spec; engineDoFinal either strips
 * formatting characters, encrypts the remaining data and puts the characters back, or hands the
 * call to the context's state object. cryptoOperation_final does the local transform with an
 * AES/CBC/NoPadding cipher that initLocalCipherByIv has set up, and falls back to remote operation
 * when the key is not exportable. Nested subclasses fix the cardinality and check IV length and
 * digit range for it.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.fips.FipsException;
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
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.collections4.BidiMap;

/**
 * Cipher engine for the FPE/AES family; the nested subclasses select the cardinality through their
 * algorithm name.
 */
public class NAEFPECipher extends AdvAbstractNAECipher {
	
	private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.xml.NAEFPECipher");
	private final String algorithmName;
	/**
	 * Format chosen by the last engineInit; null when init had no spec, which makes engineDoFinal
	 * skip the format-stripping path.
	 */
	private FPEFormat fpeFormat;
	
	/**
	 * Used by the nested cardinality classes, which pass one of the shared static algorithm names.
	 */
	NAEFPECipher(AlgorithmName algName){
		super(algName);
		this.algorithmName = algName.getName();
	}
	
	public NAEFPECipher(String strAlgName){
		super(new AlgorithmName(strAlgName));
		this.algorithmName = strAlgName;
	}


	/**
	 * Spec values must reach the context before super.engineInit runs. A spec that is not an
	 * NAEIvAndTweakDataParameter fails the cast with ClassCastException. Versioned keys are
	 * rejected only after the superclass has resolved the key.
	 */
	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NAEException {
		if (params != null) {
			NAEIvAndTweakDataParameter param = (NAEIvAndTweakDataParameter) params;
			byte[] iv = param.getIV();
			String tweakAlgo = param.get_tweakAlgorithm();
			String tweakData = param.get_tweakData();
			FPECharset fpeCharset = param.getFpeCharset();
			this.fpeFormat = param.getFpeFormat();
			// Null tweak data is allowed, but whitespace-only data such as "   " is rejected.
			if ((tweakData != null) && (tweakData.trim().length() == 0))
				throw new NAEException("Tweak Data could not be empty");
			context.set_iv(iv);
			context.set_TweakAlgorithm(tweakAlgo);
			context.set_TweakData(tweakData);
			context.set_fpeCharset(fpeCharset);
		} else {
			// With no spec, the IV, tweak, format and charset are cleared so that values from an
			// earlier init are not reused.
			this.fpeFormat = null;
			context.set_fpeCharset(null);
			context.set_iv(null);
			context.set_TweakAlgorithm(null);
			context.set_TweakData(null);
		}
		// A null or blank column id leaves any earlier dbColumnId in the context as it was; only a
		// non-blank id is stored, along with its byte form.
		if (params != null) {
			String dbID = ((NAEIvAndTweakDataParameter) params).get_dbColumnId();
			if (dbID != null && dbID.trim().length() > 0) {
				context.set_dbColumnId(dbID);
				if (logger.isDebugEnabled()) {
					logger.debug("engineInit", "dbColumnId = " + dbID);
				}
				byte[] dbColumnIdBytes;
				dbColumnIdBytes = DalberexProvider.toByteArray(dbID);
				context.set_dbColumnIdBytes(dbColumnIdBytes);
			}
		}
		super.engineInit(opmode, key, params, random);
		if (isKeyVersioned()) {
			throw new NAEException("FPE doesn't support version keys.");
		}
	}

	
	
	/**
	 * Clears the hex IV on the stored spec and makes that spec the context's param spec. Dispatch
	 * uses the simple class name, so any other spec class changes nothing.
	 */
	void setIvForSpec(AlgorithmParameterSpec algorithmParameterSpec, final CipherContext context) {
		logger.entry("setIvForSpec");
		switch (algorithmParameterSpec.getClass().getSimpleName()) {
		case "NAEIvAndTweakDataParameter":
			NAEIvAndTweakDataParameter ivAndTweakDataParameter = (NAEIvAndTweakDataParameter) algorithmParameterSpec;
			ivAndTweakDataParameter.set_hexIV(null);
			context.set_paramSpec(ivAndTweakDataParameter);
			break;
		case "FPEParameterAndFormatSpec":
			FPEParameterAndFormatSpec fpeParameterAndFormatSpec = (FPEParameterAndFormatSpec) algorithmParameterSpec;
			fpeParameterAndFormatSpec.set_hexIV(null);
			context.set_paramSpec(fpeParameterAndFormatSpec);
			break;
		}
	}
	@Override
	void initSpi(int opmode, Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException, InvalidKeyException {

		// Mode 3 is Cipher.WRAP_MODE; with an NAEParameterSpec the context is left untouched.
		if (opmode == 3 && params instanceof NAEParameterSpec) {
			return;
		}
		if (params != null
				&& !(params instanceof NAEIvAndTweakDataParameter))
		{

			if (logger.isErrorEnabled()) {
				logger.error("initSpi", "Missing NAEIvAndTweakDataParameter");
			}
			throw new InvalidAlgorithmParameterException(
					"IV and TweakDataParameters expected");
		}

		// With no spec, IV and tweak values are cleared and the default spec is reset to null.
		if (params == null) {
			context.set_iv(null);
			context.set_hexiv(null);
			context.set_TweakAlgorithm(null);
			context.set_TweakData(null);
			context.applyDefaultSpec(null);

			return;
		}

		// Hence now (params instanceof NAEIvAndTweakDataParameter)

		context.set_TweakAlgorithm(((NAEIvAndTweakDataParameter) params)
				.get_tweakAlgorithm());
		context.set_TweakData((((NAEIvAndTweakDataParameter) params).get_tweakData() != null ?
		                 ((NAEIvAndTweakDataParameter) params).get_tweakData() : null));

		// An empty IV array is handled like no IV, but the tweak values just set are kept in the
		// default spec.
		if (((NAEIvAndTweakDataParameter) params).getIV().length == 0) {

			context.set_iv(null);
			context.set_hexiv(null);
			applySpec(null, get_TweakData(), get_TweakAlgorithm());
			return;

		}

		if (((NAEIvAndTweakDataParameter) params).getIV() != null) {
			// validateIv is the cardinality-specific check from the nested subclass; the base
			// version accepts anything.
			validateIv((((NAEIvAndTweakDataParameter) params).getIV()));
		}

		context.set_iv(((NAEIvAndTweakDataParameter) params)
				.getIV());

		if (params instanceof NAEIvAndTweakDataParameter) {
			context.set_hexiv(((NAEIvAndTweakDataParameter) params)
					.getHexIV());
		} else {
			context.set_hexiv(null);
		}

		// Builds the default spec from the context values just stored, with the IV included.
		applySpec(context.get_iv(), context.get_TweakData(), context.get_TweakAlgorithm());

	}


	/**
	 * Only whether iv is null is used here. The spec values themselves are read from
	 * context.
	 */
	private void applySpec(byte[] iv, String tweakData, String tweakAlgo) {
		// A non-null iv gives a spec that carries the IV, and a null iv gives a tweak-only spec.
		AlgorithmParameterSpec spec = null;
		if (iv != null) {
			spec = new NAEIvAndTweakDataParameter(new IvParameterSpec(context.get_iv()), context.get_TweakData(), context.get_TweakAlgorithm());
		} else {
			spec = new NAEIvAndTweakDataParameter(context.get_TweakData(),	context.get_TweakAlgorithm());
		}
		context.applyDefaultSpec(spec);
	}

	@Override
	protected int engineGetBlockSize() {
		// 16 bytes is the AES block size.
		return 16;
	}

	@Override
	protected void engineSetMode(String aesMode) throws NoSuchAlgorithmException {
		// Only the literal "AES" is accepted; a null mode gives IllegalArgumentException rather
		// than NoSuchAlgorithmException.
		if (aesMode == null) {
			throw new IllegalArgumentException("Null padding");
		}
		if(!aesMode.equals("AES")){
			if (logger.isErrorEnabled()) {
				logger.error("engineSetMode",
						"No such algorithm mode: " + aesMode);
			}
			throw new NoSuchAlgorithmException("No such algorithm mode: "
					+ aesMode);
		}
	}

	void validateIv(final byte[] _iv){
		
	}
	
	/**
	 * The cardinality is the text after "CARD", which parseCardinality reads, for example 62 from
	 * "FPE/AES/CARD62".
	 */
	private static final AlgorithmName card10Algorithm = new AlgorithmName("FPE/AES/CARD10");
	private static final AlgorithmName card62Algorithm = new AlgorithmName("FPE/AES/CARD62");
	private static final AlgorithmName card26Algorithm = new AlgorithmName("FPE/AES/CARD26");
	private static final AlgorithmName unicodeAlgorithm = new AlgorithmName("FPE/AES/UNICODE");
	/**
	 * The IV holds digit values, not characters: it needs 56 bytes each from 0 to 9, so byte 7
	 * passes but '7' (55) fails, with error code 9090.
	 */
	public static final  class AESCard10 extends NAEFPECipher {
		public AESCard10(){
			super(card10Algorithm);
		}
		
		@Override
		void validateIv(final byte[] _iv){
			if(_iv.length != 56){
				final NAEException ex = new NAEException("Hex IV must be of length 56");
				ex.setErrorCode(9090);
				throw ex;
			}
			for(byte b : _iv){
				if(b > 9 || b <0){
					final NAEException ex = new NAEException("Hex IV must be of cardinality 10");
					ex.setErrorCode(9090);
					throw ex;
				}
			}
		}
	}
	/**
	 * The IV needs exactly 40 bytes, each a value from 0 to 25.
	 */
	public static final  class AESCard26 extends NAEFPECipher {
		public AESCard26(){
			super(card26Algorithm);
		}
		
		@Override
		void validateIv(final byte[] _iv){
			if(_iv.length != 40){
				throw new NAEException("Hex IV must be of length 40");
			}
			for(byte b : _iv){
				if(b > 25 || b <0){
					throw new NAEException("Hex IV must be of cardinality 26");
				}
			}
		}
	}
	/**
	 * Only the IV length is tied to ivLength, 40 bytes; negative byte values are rejected.
	 */
	public static final  class AESUnicode extends NAEFPECipher {
		private static int ivLength = 40;
		public AESUnicode(){
			super(unicodeAlgorithm);
		}
		
		@Override
		void validateIv(final byte[] _iv){
			if(_iv.length != ivLength){
				throw new NAEException("Hex IV must be of length "+ivLength);
			}
			for(byte b : _iv){
				if(b > 255 || b <0){
					throw new NAEException("Hex IV must be of cardinality 26");
				}
			}
		}
	}
	/**
	 * The IV needs exactly 32 bytes, each a value from 0 to 61.
	 */
	public static final  class AESCard62 extends NAEFPECipher {
		public AESCard62(){
			super(card62Algorithm);
		}
		
		@Override
		void validateIv(final byte[] _iv){
			if(_iv.length != 32){
				throw new NAEException("Hex IV must be of length 32");
			}
			for(byte b : _iv){
				if(b > 61 || b <0){
					throw new NAEException("Hex IV must be of cardinality 62");
				}
			}
		}
	}

	/**
	 * Gets output size.
	 *
	 * @param inputLen the input len
	 * @return the output size
	 * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		// For the Unicode algorithm the size is four times the base total, so a base of 10 becomes
		// 40.
		long totalBytes = getTotalBytes(inputLen);
		if("FPE/AES/UNICODE".equals(_algName.getName()))
			totalBytes *= 4;
		return (int) totalBytes;
	}

	@Override
	BulkOperation createBulkOperation() {
		// Bulk requests go through the FPE-specific bulk implementation.
		return new BulkOperationImplForFPE(this);
	}

	@Override
	void resetState() {
	}

	@Override
	boolean isOperationValid(int count) {
		// Any count is accepted.
		return true;
	}

	@Override
	protected Operations getOperations() {
		if(logger.isInfoEnabled()){
			logger.entry("getOperations");
		}

		// A chained cipher supplies its own operations, which take precedence.
		if (get_chainedOperations() != null) {
			return get_chainedOperations().getOperations();
		}
		Operations ops = new Operations();

		byte[] iv = null;

		Operation op;
		// Bulk operations take their tweak from the default spec and are marked non-cacheable;
		// single operations take it from the context. The IV passed is null on every branch.
		if (context.isBulkOperation()) {
			NAEIvAndTweakDataParameter defaultSpec = (NAEIvAndTweakDataParameter) getDefaultSpec();
			boolean cacheable = false;

			if (defaultSpec != null) {
				op = new Operation(context.get_opName(), context.get_key().getKeyName(), context.get_key().getV(),
						context.is_encryptAll(), context.get_algName(), iv,
						context.get_dbColumnIdBytes(), cacheable,
						defaultSpec.get_tweakData(),
						defaultSpec.get_tweakAlgorithm());

			} else {
				op = new Operation(context.get_opName(), context.get_key().getKeyName(), context.get_key().getV(),
						context.is_encryptAll(), context.get_algName(), null,
						context.get_dbColumnIdBytes(), cacheable, null, null);
			}
		} else {
			op = new Operation(context.get_opName(), context.get_key().getKeyName(), context.get_key().getV(),
					context.is_encryptAll(), context.get_algName(), iv,
					context.get_dbColumnIdBytes(), false, context.get_TweakData(),
					context.get_TweakAlgorithm());
		}

		// Encrypt-all requests also turn on the encrypt-all header.
		if (context.is_encryptAll()) {
			context.setEncryptAllHeader(true);
		}
		// finishAdd2 closes the list after the single operation is added.
		ops.add2(op);
		ops.finishAdd2();
		if(logger.isInfoEnabled()){
			logger.exit("getOperations: " +ops);
		}
		return ops;
	}


	
	/**
	 * Sends algorithm parameters <em>tweak</em>.
	 * Writes zero or more records to the specified
	 * {@code con} consistent with settings in this class instance. 
	 * @param con the non-null connection to write data into
	 */
	@Override
	void writeAdditionalHeaders(Connection con) {
		try{
		// Nothing is written while the bulk default spec is in use. Otherwise the tweak algorithm
		// is written before the tweak data, each only when non-null, and an IOException is
		// rethrown as NAEException.
		if(BulkOperationImpl.isDefaultSpecInUse()) return;
		
			String tweakAlgo = context.get_TweakAlgorithm();
			String tweakData = context.get_TweakData();
			if (tweakAlgo != null)
				XMLRequest.writeTweakAlgorithm(con, tweakAlgo);
	
		    if (tweakData != null)  XMLRequest.writeTweakData(con, tweakData);
		}catch (IOException e) {
			throw new NAEException(e);
		}
	}
	
	
	/**
	 * See superclass.
	 * Some extra checking is done.
	 */
	@Override
	int doOneShot(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, 
			IllegalBlockSizeException, BadPaddingException, SocketTimeoutException, IOException, XMLException, GeneralSecurityException{
		// The IV length counts as 0 when the context has no IV.
		int length = 0;
		if (context.get_iv() != null) {
			length = context.get_iv().length;
		}
		// An input no longer than the maximum batch length fails with code 9090 when it carries a
		// non-empty IV that is not ignored; longer inputs, empty IVs or ignored IVs go to the
		// superclass.
		if(
		inputLen <=	DalberexUtils.getMaxBatchLength(context) && length !=0 && !context.isIgnoreIv()	)
		{
			NAEException ex = new NAEException("Algorithm doesn't requires IV.");
            ex.setErrorCode(9090);
            throw ex;
		}
		else{
			return super.doOneShot(input, inputOffset, inputLen, output, outputOffset);
		}
	}

    /**
     * See superclass.
     * This class may deviate greatly from the superclass
     */
	@Override
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {

		// Formatting path. Special characters are replaced and their positions recorded in tokens,
		// format characters are stripped, the rest is encrypted, and restoreFormatting rebuilds
		// the layout from the same tokens and intermediate bytes.
		if (fpeFormat != null && FPEFormat.NONE != fpeFormat) {
			// Needs a CARD name: "FPE/AES/UNICODE" has no "CARD", so substring(3) yields
			// "/AES/UNICODE" and parseInt throws NumberFormatException.
			int card = parseCardinality(_algName.getName());
			checkCardinality(card,10,26,62);
	        List<CharacterPosition> tokens = new ArrayList<CharacterPosition>();
	        byte[] inputWithoutSpecCharacter = null;
			try {
				inputWithoutSpecCharacter = SpecialCharUtil.encodeWithTokens(input, inputOffset, inputLen, tokens, card);
			} catch (UnsupportedEncodingException e) {
				throw new NAEException(e.getMessage());
			}
			byte[] nonPreservedData = SpecialCharUtil.stripFormatting(inputWithoutSpecCharacter, card, fpeFormat);

			// The encrypted buffer has the same length as the stripped input; the count returned
			// by the superclass is not used.
			byte[] encryptedResult = new byte[nonPreservedData.length];
			super.engineDoFinal(nonPreservedData, 0, nonPreservedData.length, encryptedResult, 0);

			byte out[] = null;
			try {
				out = SpecialCharUtil.restoreFormatting(tokens, inputWithoutSpecCharacter, encryptedResult, fpeFormat);
			} catch (UnsupportedEncodingException e) {
				throw new NAEException(e.getMessage());
			}
			System.arraycopy(out, 0, output, outputOffset, out.length);
			// Returns the original input length, not out.length.
			return inputLen;
		}
		
		boolean isFPEAlgo = _algName != null && _algName.getName().startsWith("FPE");
			
		
		// A user-supplied IV on an input that fits one batch has its hex IV cleared on the stored
		// spec; the flag is then reset so this happens once per IV.
		if(isFPEAlgo && context.isUserSuppiedIv()
				&& inputLen <= DalberexUtils.getMaxBatchLength(context)
				)
		  {
	
			if(context.get_paramSpec()!=null)
	         setIvForSpec(context.get_paramSpec() , context);

			context.setUserSuppiedIv(false);
		  }
		

		try{
			int initialInputLen = inputLen;
			// An expired local cipher is renewed through the state object, except for encrypt-all
			// and bulk operations.
			if (isLocalCipherExpired() && !context.is_encryptAll() && !context.isBulkOperation()) {
				context.getState().doCipherExpired(context);
	
			}
			// In decrypt mode, a header that differs from the previous one re-initializes the
			// state before doFinal.
			boolean changed = (context.get_opmode() == Cipher.DECRYPT_MODE && checkHeaderDifference(
					initialInputLen, input, inputOffset));
			if (changed)
				context.getState().doInit(context);

			context.getState().doFinal(input, inputOffset, initialInputLen, output,
					outputOffset, context);

			
		} catch (Exception e) {
			// Every failure, including buffer and padding errors, reaches the caller as
			// NAEException.
			throw new NAEException(e);
		}
		return context.getOutputSize();
	}
	private int parseCardinality(String algorithmName) throws NumberFormatException {
    	// For "FPE/AES/CARD10", modeIndex is 8 and the substring from 12 is "10".
    	int modeIndex = algorithmName.indexOf("CARD");
    	int card = Integer.parseInt(algorithmName.substring(modeIndex+4));
		return card;
	}
	
	/**
	 * The three allowed values go into a set; any other value, for example 36, throws "Card36 not
	 * supported." with code 9090.
	 */
	private void checkCardinality(int card, int supportedCard, int supportedCard26, int supportedCard62) {
		HashSet<Integer> cardSet = new HashSet<Integer>();
		cardSet.add(supportedCard);
		cardSet.add(supportedCard26);
		cardSet.add(supportedCard62);
		
		if(!cardSet.contains(card)) {
			NAEException ex = new NAEException("Card"+card+" not supported.");
            ex.setErrorCode(9090);
            throw ex;
		}
	}

	@Override
	protected void intializeLocalCipher() throws IOException, XMLException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		// The creation time is recorded along with the new local cipher.
		context.setLocalCipher(Cipher.getInstance("AES/CBC/NoPadding",Config.s_JCEProvider));
		context.setLocalCipherLastUpdateTime(System.currentTimeMillis());
		
	}
	@Override
	protected ImmutableNAEKey getCachedKey(){
		ImmutableNAEKey cachedKey = null;
		String keyname = null;
		// A positive decrypt version selects "name#version", for example "k1#3"; otherwise the
		// plain original name is used. A key missing from the session cache raises NAEException.
		if (context.getDecrptVersion() > 0) {
			keyname = context.get_key().getOrgName() + "#" + context.getDecrptVersion();
		} else {
			keyname = context.get_key().getOrgName();
		}
		cachedKey = context.getSession().getKeyUnchecked(keyname);
		if (cachedKey == null) {
			logger.error("validateAndGetImmutableNAEKey", "Cannot get key for local encryption.");
			throw new NAEException(Config.s_JCEProvider + ": Cannot get key for local encryption.");
		}
		return cachedKey;
	}
	
	@Override
	void initializeCipher() {
		initLocalCipherByIv(getCachedKey());
	}

	/**
	 * Non-exportable keys go remote: the remote cipher is initialized once per context and the
	 * local cipher is set to null, which marks the operation as remote.
	 */
	void initLocalCipherByIv(ImmutableNAEKey cachedKey){
		byte[] iv = null;
		Key _encKey = null;
		try {
			if(logger.isDebugEnabled()){
				logger.debug("iniatlizeLocalCipherByIV", " Entry");
			}
			
		   context.setImmutableNaeKey(cachedKey);
		   if(false == context.getImmutableNaeKey().isExportable()){
			if (logger.isWarnEnabled()) {
				logger.warn("iniatlizeLocalCipherByIV",
						"Key is not Exportable doing operation remotely: " + context.is_remoteCipherInit());
			}
			//Check if this key was previously used for server side decryption
			if (false == context.is_remoteCipherInit()) {
				initRemoteCipher();
				context.set_remoteCipherInit(true);
			}
			// Set local cipher to null so we do this remotely
			context.setLocalCipher(null);
			return;
		}
		    // The key state is checked before any key material is taken from the cache.
		    checkKeyState(cachedKey);
		    
		            _encKey = DalberexUtils.getCacheKey(cachedKey, context.getKeyProtector());
		 
		            // In FIPS mode the algorithm name must start with "AES". The FIPS session is
		            // set up for the current direction while holding the key session's lock.
		            if((Config.s_fipsMode)){
		      			if(!context.get_algName().getName().startsWith("AES"))
		      			{
		      				logger.error("iniatlizeLocalCipherByIV",	"Local encryption failed with FIPS provider. "+context.get_algName().getName()+" algorithm is not supported in FIPS mode.");
		      				throw new NAEException("Local encryption failed with FIPS provider. "+context.get_algName().getName()+" algorithm is not supported in FIPS mode.");
		      			}
		      					context.setFu(FipsUtility.getInstance());
		      					 
		      					initFipsSession(context.getFu(),context.get_key().getSession());
		      					synchronized(context.get_key().getSession()) {
		      					  if(context.get_opmode()==Cipher.ENCRYPT_MODE)
		      					  {
		      						context.getFu().encrypt_init(_encKey.getEncoded(),context.get_algName().getName(),iv);
		      					  }
		      			          else
		      			          {
		      							context.getFu().decrypt_init(_encKey.getEncoded(),context.get_algName().getName(),iv);
		      			          }
		      					}
		             
		            }
		             // The local AES cipher is always put in encrypt mode with the key's default
		             // IV; the direction reaches the FPE transform separately, as the context
		             // opmode in cryptoOperation_final.
		             context.getLocalCipher().init(Cipher.ENCRYPT_MODE, _encKey, 
	            		                         new IvParameterSpec(cachedKey.getDefaultIv()));
		}
		catch (InvalidKeyException e) {
			logger.error("iniatlizeLocalCipherByIV", "Local encryption failed with "+Config.s_JCEProvider+" provider. {}", e);
			throw new NAEException(Config.s_JCEProvider+": " + e.getMessage());

		} catch (InvalidAlgorithmParameterException e) {
			logger.error("iniatlizeLocalCipherByIV", "Invalid Algorithm Parameter. {}", e);
			throw new NAEException(e);
		} catch (FipsException e) {
			logger.error("iniatlizeLocalCipherByIV", "Local encryption failed with FIPS provider. {}", e);
			throw new NAEException( e);
		} finally {
			// The finally block runs on every exit, including the early return for non-exportable
			// keys, so the key data and derived key material are cleared there.
			if (context.get_key() != null) {
				context.get_key().clearKeyData();
			}
			DalberexUtils.clearSpecKeyData(_encKey);
					
		}
		
	}

	@Override
	void setSpecForlocal() {
		
	}


	/**
	 * The last tweak data, tweak algorithm and cardinality are kept between calls so that
	 * cryptoOperation_final can tell when they change and drop the FPE engines.
	 */
	FormatPreservingEncryption fpeEncryption = null;
	FormatPreservingEncryptionUnicode fpeUnicodeEncryption = null;
	String lastTweakData = null;
	String lastTweakAlgorithm = null;
	String lastCardinality = null;

	@Override
	protected int cryptoOperation_final(byte[] ciphertext, int offset, int inputLen, byte[] output, int outputOffset) {
		String tweakAlgo = this.context.get_TweakAlgorithm() == null ? null
				: this.context.get_TweakAlgorithm().toUpperCase();
		String tweakData = this.context.get_TweakData();
		// Splitting on runs of '/' turns "FPE/AES/CARD62" into ["FPE","AES","CARD62"]; parts[2] is
		// the cardinality token.
		String[] parts = context.get_algName().getName().split("[//]+");
		if (parts == null || parts.length < 3) {
			throw new IllegalArgumentException("Cardinality not specified.");
		}



		// A charset given in the spec takes precedence over the session's supported characters.
		BidiMap<Character, Integer> supportedCharacters = this.context.get_fpeCharset() != null
				? this.context.get_fpeCharset().getCharset()
				: ((NAESession) this.context.get_key().getSession()).getSupportedCharacters();


		// The first call only records the values and clears both engines.
		if (this.lastTweakData == null) {
			this.lastTweakData = tweakData;
			this.fpeEncryption = null;
			fpeUnicodeEncryption = null;
		}
		if (this.lastTweakAlgorithm == null) {
			this.lastTweakAlgorithm = tweakAlgo;
			this.fpeEncryption = null;
			fpeUnicodeEncryption = null;
		}
		if (this.lastCardinality == null) {
			this.lastCardinality = parts[2];
		}

		// Values are compared ignoring case; a change in tweak algorithm, tweak data or
		// cardinality updates all three and clears both engines.
		if ((this.lastTweakAlgorithm != null && !this.lastTweakAlgorithm.equalsIgnoreCase(tweakAlgo))
				|| (this.lastTweakData != null && !this.lastTweakData.equalsIgnoreCase(tweakData))
				|| !this.lastCardinality.equalsIgnoreCase(parts[2])) {
			this.lastTweakData = tweakData;
			this.lastTweakAlgorithm = tweakAlgo;
			this.lastCardinality = parts[2];
			this.fpeEncryption = null;
			fpeUnicodeEncryption = null;
		}

		byte[] iv = null;
		// The IV is copied so the transform works on its own array instead of the context's.
		if (this.context.get_iv() != null) {
			iv = new byte[this.context.get_iv().length];
			System.arraycopy(this.context.get_iv(), 0, iv, 0, iv.length);
		}

		byte[] data = null;
		byte[] inputData = Arrays.copyOfRange(ciphertext, offset, offset + inputLen);

		// In Unicode mode the radix is the charset size, for example 52 characters gives radix 52,
		// and an empty or missing charset throws.
		if ("FPE/AES/UNICODE".equalsIgnoreCase(this.context.get_algName().getName())) {

			if (supportedCharacters == null || supportedCharacters.size() == 0)
				throw new NAEException("supported character sets not provided");

			fpeUnicodeEncryption = new FormatPreservingEncryptionUnicode(supportedCharacters.size(),this.context.getLocalCipher(),
					tweakData, tweakAlgo);
			data = fpeUnicodeEncryption.transform(this.context.get_opmode(), inputData, iv, supportedCharacters);
			System.arraycopy(data, 0, output, outputOffset, data.length);
		} else {
			// Card modes pass the raw token, such as "CARD10", together with the local AES cipher
			// and the tweak values.
			fpeEncryption = new FormatPreservingEncryption(parts[2],
					this.context.getLocalCipher(), tweakData, tweakAlgo);

			data = fpeEncryption.performFpe(this.context.get_opmode(), inputData, iv);
			System.arraycopy(data, 0, output, outputOffset, data.length);
		}
		// Returns the transformed length, which is how many bytes were copied into output.
		return data.length;
	}
	
}
