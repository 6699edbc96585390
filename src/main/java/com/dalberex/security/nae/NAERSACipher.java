/*
 * RSA cipher SPI with no padding, PKCS#1 v1.5 padding, or OAEP with SHA-1, SHA-256, SHA-384 or
 * SHA-512. Each padding choice is a nested subclass. initCipher checks the mode, key type and
 * parameters. initializeCipher then tries to set up a local JCE cipher from an exported cached key
 * for encryption; otherwise it switches to a remote cipher. For versioned keys, engineDoFinal
 * reads the version header from the ciphertext when decrypting and switches the key to that
 * version. The static oaepSpec is shared by all instances: subclass constructors and
 * initializeCipher overwrite it, and the last write is what getOaepParameterSpec returns.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.enums.CipherNameMapper;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * <code>NAERSACipher</code> is an implementation of the RSA
 * algorithm with different padding mechanisms.
 */
public class NAERSACipher extends AbstractNAECipher {

    /**
     * Static, so one value for all instances and threads. The RSA and PKCS1Padding constructors
     * set it to null, the OAEP ones set their own spec, and initializeCipher can replace it.
     */
    private static OAEPParameterSpec oaepSpec;
    /** OAEP parameters of this instance, used when the local cipher is initialized. */
    OAEPParameterSpec localOaepSpec;
    private static final DalberexLogger logger3 = new DalberexLogger("dalberex.security.nae.NAERSACipher");

    /**
     * Create a new NAERSACipher object.
     *
     * @param algName The algorithm name.
     */
    public NAERSACipher(AlgorithmName algName) {
        super(algName);
    }

    /**
     * Check the specified opmode.
     *
     * @param opmode The opmode which can be ENCRYPT_MODE,
     * DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE.
     * @param key The key.
     * @param spec The AlgorithmParameterSpec.
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     */
    @Override
    void initCipher(final int opmode, final Key key,
                    final AlgorithmParameterSpec spec)
        throws InvalidAlgorithmParameterException, InvalidKeyException {
        // Wrap and unwrap modes need a parameter spec; if it is missing, InvalidKeyException is
        // thrown rather than InvalidAlgorithmParameterException.
        if (opmode == Cipher.UNWRAP_MODE || opmode == Cipher.WRAP_MODE) {
            if (spec == null) {
                final String msg = "spec is required";
                logger3.error("initSpi", msg);
                throw new InvalidKeyException(msg);
            }
        } else {
            // For encrypt and decrypt, the only spec accepted is an
            // NAEIvAndDbColumnIdParameterSpec with an empty IV; any other spec is rejected.
            if (spec != null) {
                if (!(spec instanceof NAEIvAndDbColumnIdParameterSpec)
                    || ((NAEIvAndDbColumnIdParameterSpec) spec).getIV().length != 0) {
                    final String msg = "This algorithm does not have parameters";
                    logger3.error("initSpi", msg);
                    throw new InvalidAlgorithmParameterException(msg);
                }
            }
            // check key compatible with operation mode (encrypt or decrypt)
            if ((opmode == Cipher.ENCRYPT_MODE) && (!(key instanceof NAEPublicKey))) {
                final String msg = "NAE public key expected for encryption";
                logger3.error("initSpi", msg);
                throw new InvalidKeyException(msg);
            }
            if ((opmode == Cipher.DECRYPT_MODE) && (!(key instanceof NAEPrivateKey))) {
                final String msg = "NAE private key expected for decryption";
                logger3.error("initSpi", msg);
                throw new InvalidKeyException(msg);
            }
        }
    }
    
    @Override
    public int engineDoFinal (byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) 
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {

        // Header handling runs only when decrypting with a key whose keyVersion is positive; every
        // other case goes straight to the parent class.
        if (_key.currentOperation == Cipher.DECRYPT_MODE){
            if (_key.keyVersion > 0) {
                handleKeyVersion(inputLen, input, inputOffset);
            }
        }
        return super.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }
    
    private void handleKeyVersion(int inputLen, byte[] input,
                                  int inputOffset) {
        // version and thisKeyVersion both start at -1, so a failed lookup or a too-short input
        // leaves the key unchanged.
        int version = -1;
        byte[] ciphertext = null;
        String name = _key.getName();
        int thisKeyVersion = -1;
        try {
            // Errors from getKeyVersion are only logged, leaving -1 so the version switch below is
            // skipped.
            thisKeyVersion = _key.getKeyVersion();
        } catch (NAEException ex) {
            if (logger3.isErrorEnabled())
                logger3.error("checkHeaderDifference",
                              "DECRYPT MODE: Error in getting KeyVersion: " +
                              ex.getMessage());
        } catch (InvalidParameterException ex) {
            if (logger3.isErrorEnabled())
                logger3.error("checkHeaderDifference",
                              "DECRYPT MODE: Error in getting KeyVersion: " +
                              ex.getMessage());
        }
        if (name != null && thisKeyVersion > 0) {
            // The first 3 input bytes are taken as the version header. For example, 259 input
            // bytes leave 256 bytes of ciphertext, and an input of 3 bytes or fewer is never
            // parsed.
            int size = inputLen - 3;
            if (size > 0) {
                ciphertext = new byte[size];
                version =
                        readVersionHeader(input, inputOffset, inputLen, ciphertext);
            }
            // Only a positive header version that differs from the key's own version switches the
            // key. keyVersion and maKey are both set to it.
            if (version > 0 && version != thisKeyVersion) {
                _key.setKeyVersion(version);
                _key.maKey = version;

            }
        }
    }
    /**
     * @see javax.crypto.CipherSpi#engineGetBlockSize().
     */
    @Override
    protected int engineGetBlockSize() {
        // Returns 0 for every input.
        return 0;
    }

    /**
     * @see javax.crypto.CipherSpi#engineSetPadding(String).
     */
    @Override
    protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
        // A null name throws IllegalArgumentException, not NoSuchPaddingException.
        if (paddingName == null){
            throw new IllegalArgumentException("Null Padding");
        }
        // Only these five exact, case-sensitive names pass. The method only validates and stores
        // nothing.
        if(!paddingName.equals("PKCS1Padding") && !paddingName.equals("PKCS1OAEPPadding")
           && !paddingName.equals("PKCS1OAEPPaddingSHA256") && !paddingName.equals("PKCS1OAEPPaddingSHA384")
           && !paddingName.equals("PKCS1OAEPPaddingSHA512")){
            logger3.error("engineSetPadding", "No such padding: " + paddingName);
            throw new NoSuchPaddingException("No such padding: " + paddingName);
        }
    }

    /**
     * @see javax.crypto.CipherSpi#engineSetMode(String).
     */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // "None" in any letter case is the only mode accepted.
        if (!mode.equalsIgnoreCase("None")) {
            final String msg = "This algorithm does not support modes";
            logger3.error("engineSetMode", msg);
            throw new NoSuchAlgorithmException(msg);
        }
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetOutputSize(int).
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {
        int retval = 0;
        logger3.entry("engineGetOutputSize");
        logger3.debug("engineGetOutputSize", "param inputLen = " + inputLen);
        try {
            // Output size is the key size in bytes, for example a 2048-bit key gives 256. If the
            // key size cannot be read, 245 is used.
            retval = getKeySize2() / 8;
        }
        catch (NAEException e){
            logger3.debug("engineGetOutputSize", "got NAEException: "+ e.getMessage() + ", returning default size of 245");
            retval = 245;
        }
        logger3.exit("engineGetOutputSize: " + retval);
        // A versioned key adds 3 bytes for the version header, for example 256 + 3 = 259. This
        // matches the 3 bytes stripped when decrypting.
        if(_key.isVersioned()) return retval+3;
        return retval;
    }

    private static final AlgorithmName rsaName =
        new AlgorithmName("RSA");

    private static final AlgorithmName pkcs1PaddingName =
        new AlgorithmName("RSA/PKCS1Padding");

    private static final AlgorithmName oaepName =
        new AlgorithmName("RSA/PKCS1OAEPPadding");
    private static final AlgorithmName oaepSha256Name =
            new AlgorithmName("RSA/PKCS1OAEPPaddingSHA256");

    private static final AlgorithmName oaepSha384Name =
            new AlgorithmName("RSA/PKCS1OAEPPaddingSHA384");

    private static final AlgorithmName oaepSha512Name =
            new AlgorithmName("RSA/PKCS1OAEPPaddingSHA512");

    /**
     * Create an NAERSACipher with no padding.
     */
    public static final class RSA extends NAERSACipher {
        public RSA() { 
            super(rsaName); 
            // Clears the shared static OAEP spec, so getOaepParameterSpec returns null for every
            // instance until another constructor or init sets it again.
            oaepSpec = null; 
        }
    }

    /**
     * Create an NAERSACipher with PKCS1 padding.
     */
    public static final class PKCS1Padding extends NAERSACipher {
        public PKCS1Padding() {
            super(pkcs1PaddingName);
            oaepSpec = null;
        }
    }

    /**
     * Create an NAERSACipher with OAEP padding.
     */
    public static final class PKCS1OAEPPadding extends NAERSACipher {
        public PKCS1OAEPPadding() {
            super(oaepName);
            // OAEP with SHA-1 for both the digest and MGF1, and the default empty label. The
            // per-instance copy is what the local cipher is initialized with.
            localOaepSpec = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
            oaepSpec = localOaepSpec;
        }
    }

    /**
     * Create an NAERSACipher with OAEP padding.
     */
    public static final class PKCS1OAEPPaddingSHA256 extends NAERSACipher {
        public PKCS1OAEPPaddingSHA256() {
            super(oaepSha256Name);
            localOaepSpec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
            oaepSpec = localOaepSpec;
        }
    }

    /**
     * Create an NAERSACipher with OAEP padding.
     */
    public static final class PKCS1OAEPPaddingSHA384 extends NAERSACipher {
        public PKCS1OAEPPaddingSHA384() {
            super(oaepSha384Name);
            localOaepSpec = new OAEPParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, PSource.PSpecified.DEFAULT);
            oaepSpec = localOaepSpec;
        }
    }

    /**
     * Create an NAERSACipher with OAEP padding.
     */
    public static final class PKCS1OAEPPaddingSHA512 extends NAERSACipher {
        public PKCS1OAEPPaddingSHA512() {
            super(oaepSha512Name);
            localOaepSpec = new OAEPParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, PSource.PSpecified.DEFAULT);
            oaepSpec = localOaepSpec;
        }
    }

    /**
     * Returns the static spec last written by any instance, not necessarily the one belonging to
     * the caller's cipher.
     */
    public static OAEPParameterSpec getOaepParameterSpec() {
        return oaepSpec;
    }

    @Override
    OAEPParameterSpec getLocalOaepSpec() {
        return localOaepSpec;
    }


    /**
    * This function initilize the Cipher and proceed with local operation if the key is 
    * exportable otherwise it asks for remote.
    */    
    @Override
    void initializeCipher(){
        logger3.entry("initilizeCipher");
        
        Key _encKey = null;
        // Local setup is skipped when there is no key, or when key caching is off for the key's
        // type. Symmetric keys use s_keyCacheEnabled and asymmetric keys use a_keyCacheEnabled,
        // and only the two ENABLED values let setup go on.
        if (_key == null ||
            (_key.isSymmetric() &&
            ((Config.s_keyCacheEnabled != Config.KEY_CACHE_ENABLED)
             && (Config.s_keyCacheEnabled !=
                 Config.KEY_CACHE_ENABLED_TCP_OK))) ||
            (!_key.isSymmetric() &&
             ((Config.a_keyCacheEnabled != Config.KEY_CACHE_ENABLED)
              && (Config.a_keyCacheEnabled !=
                  Config.KEY_CACHE_ENABLED_TCP_OK)))) {
            
            
            logger3.exit("initilizeCipher");
        }else{
            try {
            logger3.debug("initilizeCipher", "initilizeCipher()");
            
            NAESessionInterface session = _key.getSession();
            // Falls back to the provider's default session and stores it on the key, so later
            // calls use the same session.
            if(session == null)
                session = DalberexProvider.getSession();
            
            _key.setSession(session);
            
            // The session is cast to NAESession, so a session of any other implementation fails
            // here with ClassCastException.
            NAEPolicyEnforcer policyEnforcer =
                ((NAESession)_key.getSession()).getPolicyEnforcer();
            setPolicyEnforcer(policyEnforcer);
            
            logger3.info("initilizeCipher", "Algo:" + _algName.getName());
            // The name is replaced by its SunJCE form only when the mapper recognizes it;
            // otherwise it is kept unchanged.
            _algName = new AlgorithmName(CipherNameMapper.isValidSunJceAlgoName(_algName.getName())? 
                                         CipherNameMapper.getValidSunJceAlgoName(_algName.getName())
                                         : _algName.getName());  
            localCipher = Cipher.getInstance(_algName.getName(), Config.s_JCEProvider);
            
            // Flags are reset first, so a failure below leaves the cipher marked as not locally
            // initialized.
            localInit = false;
            setVersionedKey(false);
            ImmutableNAEKey cachedKey = null;
            
            // Opmode 1 is Cipher.ENCRYPT_MODE. In any other mode the local cipher is created but
            // not initialized, and localInit stays false.
            if(this._opmode == 1){
                
                logger3.debug("initilizeCipher", "initilizeCipher()" + " " +
                              "Now doing actual initialization");
                cachedKey = session.getKeyUnchecked(_key.getCachedKeyName());
                if(cachedKey == null)
                    throw new NAEException("Cannot get key for local encryption");
                
                // cachedKey is non-null here, so this branch runs when there was a key-info error
                // or the key is exportable. A key-info error on a non-exportable key throws. No
                // error on a non-exportable key goes to the remote branch.
                if(cachedKey == null ||(isKeyInfoError()||cachedKey.isExportable())){
                    if (cachedKey != null && 
                        !cachedKey.isExportable())
                        throw new NAEException("Key is not exportable");
                    
                    SecureRandom rng = getSecureRandom();
                    
                    // For bulk operations, a spec supplied by the user replaces the one given at
                    // init.
                    if (bulkOperation != null && bulkOperation.isBulkOperation()) {
                        AlgorithmParameterSpec spec = bulkOperation.getUserProvidedSpec();
                        if (spec != null) {
                            _paramSpec = spec;
                        }
                    }
                    
                    setCachedKey(cachedKey);
                    checkKeyState(cachedKey);
                    
                    // Locking on the session means key export and cipher initialization for one
                    // session never overlap.
                    synchronized (session){                        
                        if(_paramSpec != null) {
                            // Any non-null parameter spec is cast to OAEPParameterSpec, so another
                            // spec type throws ClassCastException. It also replaces the shared
                            // static spec.
                            localOaepSpec = (OAEPParameterSpec)_paramSpec;
                            oaepSpec = localOaepSpec;
                        }
                        
                        _encKey = DalberexUtils.getCacheKey(cachedKey, protector);                        
                        // When the mapper yields a name, the cipher is initialized with localOaepSpec;
                        // otherwise it is initialized without parameters.
                        if(CipherNameMapper.covertToValidKSCipher(_algName.getName())!=null){   
                            localCipher.init(_opmode, _encKey, localOaepSpec, rng);
                        }else{
                            localCipher.init(_opmode, _encKey, rng);
                        }                        
                        // The exported key material is cleared right after init. The finally block
                        // clears it again for the paths that fail before this line.
                        DalberexUtils.clearSpecKeyData(_encKey);                        
                    }

                    // Records the cached key's current version on the key for later version-header
                    // handling.
                    _key.keyVersion = cachedKey.getCurrentVersion();

                    logger3.debug("init", "algoname" + _algName.getName());
                    localInit = true;
                    
                }else{
                    logger3.warn("initilizeCipher", "initilizeCipher()" +
                                 " " + "Key is not Exportable doing operation " +
                                 "remotely: " + isRemoteCipherInit());     
                    // The remote cipher is initialized at most once per instance, guarded by the
                    // remote-init flag.
                    if(!isRemoteCipherInit()){
                        initRemoteCipher();
                        setRemoteCipherInit(true);
                    }
                    // A null local cipher sends later operations down the remote path. The early
                    // return still runs the finally block.
                    localCipher = null;
                    return;
                }                
            }
        }catch(NoSuchAlgorithmException e){
            // Each checked failure is rethrown as the unchecked NAEException. Lookup failures
            // carry the provider name in the message.
            logger3.error("initilizeCipher", "Local encryption failed " +
                          "with " + Config.s_JCEProvider + " provider. ",
                          (Throwable)e);
            throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());    

        }catch(NoSuchPaddingException e){
            logger3.error("initilizeCipher", "Local encryption failed " + 
                          "with " + Config.s_JCEProvider + " provider. ", (Throwable)e);
            throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
            
        }catch(NoSuchProviderException e){
            logger3.error("initilizeCipher", "Local encryption failed " + "with " + Config.s_JCEProvider + " provider. ", (Throwable)e);
            throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
        }catch(IOException e){
            logger3.error("initilizeCipher", "Local encryption failed "  + 
                          "with " + Config.s_JCEProvider + " provider. ", (Throwable)e);
            throw new NAEException(e);
        }catch(XMLException e){
            logger3.error("initilizeCipher","Local encryption failed " + 
                          "with " + Config.s_JCEProvider + " provider. ", (Throwable)e);
            throw new NAEException(e);
        }catch(InvalidKeyException e){
            logger3.error("initilizeCipher", "Invalid key. {}", e);
            throw new NAEException(e);
        }catch (InvalidAlgorithmParameterException e) {
            logger3.error("initilizeCipher", "Invalid Algorithm Parameter. {}", e);
            throw new NAEException(e);
        }finally {
            // Runs on every exit, including the early return and exceptions, so the exported key
            // and the key's data are always cleared.
            DalberexUtils.clearSpecKeyData(_encKey); 
            if(_key != null)_key.clearKeyData();
        }
        logger3.exit("initilizeCipher");
        }
        
    }
    
    @Override
    protected int remoteDoFinal (byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset,boolean dofinal)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException{
        // Before the parent sends the request, the name is converted to the form the key server
        // expects. The change stays in _algName for later calls.
        _algName = new AlgorithmName(CipherNameMapper.covertToValidKSCipher(_algName.getName()));
        return super.remoteDoFinal(input, inputOffset, inputLen, output, outputOffset, dofinal);
    }
    

    /**
     * Nothing needs resetting here, and every opmode is accepted at this point; the mode checks
     * happen in initCipher.
     */
    @Override
    void resetCipherState(){}
    @Override
    boolean isValidOpMode(int opmode){ return true; }
}
