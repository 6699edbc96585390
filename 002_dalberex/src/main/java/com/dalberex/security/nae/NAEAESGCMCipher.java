/*
 * Provides an AES/GCM/NoPadding cipher SPI whose initBackend accepts only NAESecretKey keys with a
 * GCMParameterSpec, and which, when the key cache setting is enabled, runs the cipher locally on a
 * Bouncy Castle GCM block cipher built through reflection and shared through the cipher context.
 * initBackend and setSpecForlocal record the tag length, IV and AAD. intializeLocalCipher and
 * loadSpecParams turn them into AEAD parameters and initialize the GCM object, and
 * doCryptoOperations then drives processBytes followed by doFinal. For versioned keys, a 3-byte
 * version header is written ahead of encrypted output and appended to the AAD, and
 * initFromVersionHeader reads it back when a file is decrypted. Files stream through either the
 * GCM object or a supplied JCE Cipher, and the remote path sends the AAD and tag over the
 * connection; the local key fetched for each init is cleared in a finally block.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.enums.BouncyCastleMapper;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.XMLException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Cipher SPI implementing the AES/GCM/NoPadding algorithm.
 *
 */
public class NAEAESGCMCipher extends NAEAESCipher {

    /**
     * Every diagnostic in this class goes through this logger; most debug and info calls are
     * guarded by a level check, so their strings are built only when that level is on.
     */
    private static final DalberexLogger logger7 = new DalberexLogger("dalberex.internal.xml.NAEAESGCMCipher");
    /**
     * The no-argument constructor hands this name to the superclass; it is the one name
     * validateAlgorithmName accepts, so that constructor skips the check.
     */
    private static final AlgorithmElement defaultAlgName = new AlgorithmElement("AES/GCM/NoPadding");
    private final ClassLoader classLoader = NAEAESGCMCipher.class.getClassLoader();

    /**
     * The GCM block cipher made by initBouncyCastleCipher and also stored in the context.
     * decryptFileWithBouncyCastle wraps this field, while other paths read the context copy. It
     * stays null when the key cache setting does not enable local crypto.
     */
    private Object bcCipher;
    /**
     * The tag length in bits, as GCMParameterSpec reports it. It is divided by 8 wherever byte
     * counts are needed, so 128 gives 16 bytes.
     */
    private int tagLength;
    /**
     * The AAD from the last spec given to initBackend, used as-is for the AEAD init in
     * handleLocalEncryptAll and sent by prepareConnection. The context AAD can differ, because
     * loadSpecParams may append a version header to it.
     */
    private byte[] aad3;
    /**
     * The IV from the last spec seen by initBackend or loadSpecParams; handleLocalEncryptAll
     * passes it straight into the AEAD parameters.
     */
    private byte[] iv3;
    /**
     * The last tag cut from a file or from an input buffer; the methods that set it also copy it
     * into the context before using it.
     */
    private byte[] authTag;

    static {
        // Runs once per class loading, and only for the two key-cache settings that enable local
        // crypto. initBouncyCastleCipher uses the same test, so instances build the local cipher
        // only when these classes and the provider were prepared here.
        if (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK) {
            initBouncyCastleClasses();
        }
    }
    
    /* Preloads the classes needed for Bouncy Castle and registers the Bouncy Castle provider.
    */
    private static void initBouncyCastleClasses() {
        try{
            // Loading each mapped class up front makes a missing library fail at class
            // initialization rather than on the first operation; the loaded Class objects are not
            // kept.
            ClassLoader.getSystemClassLoader()
                    .loadClass(BouncyCastleMapper
                    .getClassName(BouncyCastleMapper.BouncyCastleProvider));
            ClassLoader.getSystemClassLoader()
                    .loadClass(BouncyCastleMapper
                    .getClassName(BouncyCastleMapper.GCMBlockCipher));
            ClassLoader.getSystemClassLoader()
                    .loadClass(BouncyCastleMapper
                    .getClassName(BouncyCastleMapper.AESEngine));
            ClassLoader.getSystemClassLoader()
                    .loadClass(BouncyCastleMapper
                    .getClassName(BouncyCastleMapper.CipherInputStream));
            ClassLoader.getSystemClassLoader()
                    .loadClass(BouncyCastleMapper
                    .getClassName(BouncyCastleMapper.AEADParameters));
            ClassLoader.getSystemClassLoader()
                    .loadClass(BouncyCastleMapper
                    .getClassName(BouncyCastleMapper.KeyParameter));
            ClassLoader.getSystemClassLoader()
                    .loadClass(BouncyCastleMapper
                    .getClassName(BouncyCastleMapper.AEADBlockCipher));
            
        
            // Security.addProvider returns -1 without adding anything when a provider of the same
            // name is already installed, so repeated class loading registers it at most once.
            Security.addProvider((Provider) Class.forName(BouncyCastleMapper
                        .getClassName(BouncyCastleMapper.BouncyCastleProvider))
                        .newInstance());
        } catch (Exception e ){
            // Thrown from a static initializer, this reaches the first user of the class as
            // ExceptionInInitializerError; later uses of the class then fail with
            // NoClassDefFoundError.
            throw new NAEException(e);
        }
    }

    /**
     * Constructs a cipher implementation of aes gcm algorithm
     *
     * @param algName algorithm name
     */
    public NAEAESGCMCipher(AlgorithmElement algName) {
        // The superclass receives the name before it is checked, so an unsupported name reaches
        // that constructor before IllegalArgumentException is thrown.
        super(algName);
        validateAlgorithmName(algName);
        initBouncyCastleCipher();
    }

    /**
     * Constructs a cipher implementation of aes gcm algorithm
     *
     *
     */
    public NAEAESGCMCipher() {
        super(defaultAlgName);
        // No name check is needed here, because the fixed default name is the one
        // validateAlgorithmName accepts.
        initBouncyCastleCipher();
    }

    // create the Bouncy Castle Cipher Object
    private void initBouncyCastleCipher() {
            try {
                // construct the 2nd-level engine that the CipherStreams can use later.
                if (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK) {
                    // The engine and the mode are created by class name through BouncyCastleMapper
                    // and reflection, so this class compiles without the library. The GCM object
                    // wraps the AES engine through its BlockCipher constructor.
                    Object aesEngine = Class.forName(BouncyCastleMapper
                            .getClassName(BouncyCastleMapper.AESEngine))
                            .newInstance();
                    bcCipher =  Class.forName(BouncyCastleMapper
                            .getClassName(BouncyCastleMapper.GCMBlockCipher))
                            .getDeclaredConstructor(Class.forName(BouncyCastleMapper
                            .getClassName(BouncyCastleMapper.BlockCipher)))
                            .newInstance(aesEngine);

                    // Putting the same instance in the context means an init made through either
                    // reference, the field or context.getBouncyCastleCipher(), acts on this one
                    // object.
                    context.setBouncyCastleCipher(bcCipher);

                }
            } catch (Exception e) {
                // Any reflective failure, such as a missing class or constructor, aborts
                // construction of this cipher.
                throw new NAEException(e);
            }
    }

    private void validateAlgorithmName(AlgorithmElement algName) {
        if (logger7.isInfoEnabled()) {
            logger7.info("validateAlgorithmName", "setting iv and hexiv to AES-GCM cipher");
        }
        // The comparison is exact and case-sensitive, so "aes/gcm/nopadding" or
        // "AES/GCM/PKCS5Padding" are refused.
        if (!algName.getAlgorithmName().equals("AES/GCM/NoPadding")) {
            throw new IllegalArgumentException("Only AES/GCM/NoPadding support available");
        }

    }

    /**
     * Initializes the cipher state from the given key and GCM parameters.
     *
     * @param opmode operation mode: either Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @see javax.crypto.Cipher#ENCRYPT_MODE
     * @see javax.crypto.Cipher#DECRYPT_MODE
     * @param key it is either encryption or decryption key
     * @param params Initial values for iv or aad or tag etc
     * @throws java.security.InvalidAlgorithmParameterException  if params is not an instance of GCMParameterSpec
     */
    @Override
    void initBackend(int opmode, Key key, AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException, InvalidKeyException{

        // The order of checks sets which exception a caller sees: nulls are refused first with
        // NAEException, then a wrong spec type with InvalidAlgorithmParameterException, then a key
        // that is not NAESecretKey with NAEException.
        checkParamsAndKey(params, key);
        checkGcmParamSpec(params);

        logKeyDebugInfo(key);

        GCMParameterSpec spec = (GCMParameterSpec)params;

            // updating the context
            if ((context.getBulkOperation() != null) && getDefaultSpec2() != null) {
                // When a bulk operation exists and a default spec2 is set, its tag length
                // overrides the caller's spec; the IV and AAD still come from the caller's spec.
                GCMParameterSpec defaultSpec = (GCMParameterSpec) getDefaultSpec2();
                tagLength = defaultSpec.getTagLength();
            } else {
                tagLength = spec.getTagLength();
            }
            // These fields keep the caller's raw IV and AAD, which handleLocalEncryptAll,
            // getOperations and prepareConnection use later.
            iv3 = spec.getIV();
            aad3 = spec.getAad();

            // Only a non-null message replaces the one in the context, so an earlier value
            // survives a spec that carries none.
            if (spec.getCipherMessage() != null) {
                context.setCipherMessage(spec.getCipherMessage());
            }
            // The context receives the possibly overridden tag length, so the context and the
            // field agree after this call.
            context.setAuthenticationTagLength(tagLength);
            context.setAad(spec.getAad());
            context.set_iv(spec.getIV());
            context.set_hexiv(spec.getHexIV());

            GCMParameterSpec newspec = new GCMParameterSpec(context.getAuthenticationTagLength(), context.get_iv(), context.getAad());
  
    }

    /**
     * Rejects with NAEException any key that is not NAESecretKey; nothing is logged or read from
     * the key.
     */
    private void logKeyDebugInfo(Key key) {
        if (!(key instanceof com.dalberex.security.nae.NAESecretKey)) {
            throw new NAEException("Only NAE-AES symmetric key allowed");
        }
    }

    private void checkGcmParamSpec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        // instanceof is also false for null, but in initBackend checkParamsAndKey has already
        // rejected null before this runs.
        if (!(params instanceof GCMParameterSpec)) {
            logger7.error("isGCMParameterSpecInstance", "Not an instance of GCMParameterSpec");
            throw new InvalidAlgorithmParameterException("Not an instance of GCMParameterSpec");
        }
    }

    private void checkParamsAndKey(AlgorithmParameterSpec params, Key key) {
        if (params == null || key == null) {
            logger7.error("isNullInput", "Missing GCMParameterSpec or key");
            throw new NAEException("key or params can't be null");
        }
    }

    @Override
    protected int engineGetBlockSize() {
        // This is the AES block size in bytes and does not vary with the key size.
        return 16;
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // A null name gets IllegalArgumentException rather than NoSuchPaddingException. Any name
        // other than exact "NoPadding", for example "nopadding", is logged and then refused.
        if (padding == null) {
            throw new IllegalArgumentException("Null padding");
        }
        if (!padding.equals("NoPadding")) {
            logger7.error("engineSetPadding", "No such padding: {}", padding);
            throw new NoSuchPaddingException("No such padding: " + padding);
        }
    }

    @Override
    protected void engineSetMode(String aesMode) throws NoSuchAlgorithmException {
        if (aesMode == null) {
            throw new IllegalArgumentException("Null padding");
        }
        // Only exact "GCM" passes; "gcm" or "CBC" is logged and throws NoSuchAlgorithmException.
        if (!aesMode.equals("GCM")) {
            logger7.error("engineSetMode", "No such algorithm mode: {}", aesMode);
            throw new NoSuchAlgorithmException("No such algorithm mode: " + aesMode);
        }
    }


    @Override
    protected void setSpecForlocal() {
        // For bulk operation set default spec2 if any
        try {
            // For bulk work the spec is chosen in this order: the user's spec, then the bulk
            // default, then null. A null spec then makes initBackend throw NAEException from its
            // null check.
            if (context.getBulkOperation() != null && context.getBulkOperation().isBulkOperation()) {
                AlgorithmParameterSpec spec = context.getBulkOperation().getUserProvidedSpec();
                if (spec != null) {
                    context.set_paramSpec(spec);
                } else if (context.getBulkOperation().getDefaultSpec() != null) {
                    context.set_paramSpec(context.getBulkOperation().getDefaultSpec());
                } else {
                    context.set_paramSpec(null);
                }
            }
            // Goes through the SPI held in the context, with the context's mode, key and spec, so
            // the chosen spec's tag length, IV and AAD end up in that SPI's fields and in the
            // context.
            context.get_spi().initBackend(context.get_opmode(), context.get_key(), context.get_paramSpec());
        } catch (InvalidKeyException e) {
            // Both checked init failures are logged and wrapped in NAEException, so callers of
            // this method face no checked exceptions.
            logger7.error("engineInit", "Cannot get global session {}", e);
            throw new NAEException(e);
        } catch (InvalidAlgorithmParameterException e) {
            logger7.error("engineInit", "Cannot get global session {}", e);
            throw new NAEException(e);
        }
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {

        try {
            // The GCM object reports sizes only after local init has run; otherwise the estimate
            // further down is built from the context's byte counters.
            if (this.context.localCipher != null && this.context.localInit) {
                // Access the Bouncy Castle cipher object and call getOutputSize()
                                
                Method init = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher))
                        .getMethod("getOutputSize", int.class);
        
                // A versioned key carries a 3-byte header, which is added to the GCM size when
                // encrypting and taken off when decrypting. Example: if getOutputSize returns 36,
                // versioned encryption reports 39.
                if (this.context.get_opmode() == Cipher.ENCRYPT_MODE && this.context.get_key().checkVersioned()) {
                    return (Integer) init.invoke(this.context.getBouncyCastleCipher(), inputLen) + 3;
                } else if (this.context.get_opmode() == Cipher.DECRYPT_MODE && this.context.get_key().checkVersioned()) {
                    return (Integer) init.invoke(this.context.getBouncyCastleCipher(), inputLen) - 3;
                } else { 
                    return (Integer) init.invoke(this.context.getBouncyCastleCipher(), inputLen);
                }
            }
        } catch (Exception e) {
            throw new NAEException(e);
        }

        // The fallback starts from computeSentBytes(inputLen) minus the bytes already read, then
        // adjusts for the tag (tagLength / 8) and the 3-byte header. Example with a 128-bit tag
        // and a base of 40: versioned decrypt gives 40 - 3 - 16 = 21, unversioned decrypt 24,
        // versioned encrypt 59, unversioned encrypt 56.
        if (this.context.get_opmode() == Cipher.DECRYPT_MODE && this.context.get_key().checkVersioned()) {// Minus 3 bytes of version header
            // For file encryption the decrypt estimate deducts neither header nor tag; on that
            // path decryptFileWithCipher strips the tag from the file before streaming.
            if (this.context.isFileEncryption()) {
                return ((int) (computeSentBytes(inputLen) - this.context.get_readBytes()));
            } else {
            return (((int) (computeSentBytes(inputLen) - 3 - this.context.get_readBytes()) - tagLength / 8));
            }
        } else if (this.context.get_opmode() == Cipher.DECRYPT_MODE && !this.context.get_key().checkVersioned()) {
            if (this.context.isFileEncryption()) {
                return ((int) (computeSentBytes(inputLen) - this.context.get_readBytes()));

            } else {
                return ((int) (computeSentBytes(inputLen) - this.context.get_readBytes()) - tagLength / 8);
            }
        } else if (this.context.get_key().checkVersioned()) { // Plus 3 bytes of version header
            return ((int) (computeSentBytes(inputLen) - this.context.get_readBytes() + tagLength / 8 + 3));
        } else {
            return ((int) (computeSentBytes(inputLen) - this.context.get_readBytes()) + tagLength / 8);
        }
    }

    // Checks if the algorithm selected passes FIPS
    private void checkAesForFips(){
        // Only AES algorithms are supported in FIPS mode
        if (!this.context.get_algName().getAlgorithmName().startsWith("AES")) {
            // Any algorithm name not starting with "AES" is logged and rejected with NAEException
            // before any FIPS call is made.
            logger7.error("isAESAlgorithmForFIPS",
                    "Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.",
                    this.context.get_algName().getAlgorithmName());
            throw new NAEException("Local encryption failed with FIPS provider. "
                    + this.context.get_algName().getAlgorithmName()
                    + " algorithm is not supported in FIPS mode.");
        }
    }


    @Override
    protected int handleLocalEncryptAll(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws
            ShortBufferException, IllegalBlockSizeException, BadPaddingException {

        int encryptAllResult = 0;
                // The superclass pass runs first, and its byte count decides where this class's
                // output starts, as chosen further down.
                encryptAllResult = super.handleLocalEncryptAll(input, inputOffset, inputLen, output, outputOffset);
         Key _encKey = null;
            try {
                Method init = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher))
                        .getMethod("init",
                                boolean.class,
                                Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.CipherParameters)));
            
            // The local key is fetched on every call, and its bytes are cleared in the finally
            // block once the AEAD parameters hold them.
            _encKey = this.context.get_key().getSession().getLocalKey(context.get_key());

            // ENCRYPT_MODE inits for encryption and any other mode for decryption. The init uses
            // the IV and AAD fields from initBackend, not the context values that loadSpecParams
            // may extend with a version header.
            if (context._opmode == Cipher.ENCRYPT_MODE) {
               init.invoke(this.context.getBouncyCastleCipher(), true, createAeadParameters(_encKey.getEncoded(), tagLength, iv3, aad3));
            } else {
               init.invoke(this.context.getBouncyCastleCipher(), false, createAeadParameters(_encKey.getEncoded(), tagLength, iv3, aad3));
           }
            // Marking local init done makes engineGetOutputSize ask the GCM object for sizes.
            context.localInit = true;
            
            } catch (Exception e) {
                // Only the message is rethrown; the original exception and its stack survive only
                // in the debug log.
                logger7.debug("handleLocalEncryptAll", e.getMessage(), e);
                throw new NAEException( e.getMessage());
            } finally {
                DalberexUtils.clearSpecKeyData(_encKey);
            }
        

        // When the superclass produced nothing, output starts at outputOffset; otherwise it starts
        // at the index equal to the superclass count, and the two counts are added. Example: a
        // superclass count of 3 plus 36 further bytes returns 39, written from index 3.
        if (encryptAllResult == 0) {
            encryptAllResult = encryptAllResult + doHandleLocalEncryptAll(input, inputOffset, inputLen, output, outputOffset);
            if (logger7.isDebugEnabled()) {
                logger7.debug("handleLocalEncryptAll", "encryptAllResult: " + encryptAllResult);
            }
        } else {
             encryptAllResult = encryptAllResult + doHandleLocalEncryptAll(input, inputOffset, inputLen, output, encryptAllResult);
             if (logger7.isDebugEnabled()) {
                 logger7.debug("handleLocalEncryptAll", "encryptAllResult: " + encryptAllResult);
             }
         }
        return encryptAllResult;
    }

        /**
         * Builds a KeyParameter from the raw key bytes, then AEADParameters from that key, the tag
         * length in bits, the nonce and the associated data. The second constructor is looked up
         * by the runtime class of the key parameter.
         */
        private Object createAeadParameters(byte[] key, int authLength, byte[] ivBytes, byte[] aad) throws InstantiationException,
         IllegalAccessException, IllegalArgumentException,
        InvocationTargetException, NoSuchMethodException, SecurityException,
        ClassNotFoundException {
            // Get the KeyParameter class and create its instance
            Object keyParam = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.KeyParameter))
                    .getDeclaredConstructor(byte[].class)
                    .newInstance(new Object[]{key});

            // Get the AEADParameters class and create its instance
            Object aeadParams = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.AEADParameters))
                    .getDeclaredConstructor(keyParam.getClass(),int.class, byte[].class, byte[].class)
                    .newInstance(keyParam,authLength, ivBytes,aad);

            // Return the AEADParameters instance
            return aeadParams;
        }

    @Override
    protected int doHandleLocalEncryptAll( byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset ) throws
        ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        if (logger7.isInfoEnabled()) {
            logger7.entry("doHandleLocalEncryptAll");
        }
        int ret = 0;

        if (logger7.isDebugEnabled()) {
            if (this.context.get_key() != null) {
                logger7.debug("doHandleLocalEncryptAll", "...................doHandleLocalEncryptAll................." + this.context.isbUpdateInit()
                        + "operation: " + this.context.get_key().currentOperation + " encryptAll : " + this.context.is_encryptAll());
            }
            logger7.debug("doHandleLocalEncryptAll", "param input.length = {}", input == null ? -1 : input.length);
            logger7.debug("doHandleLocalEncryptAll", "param inputOffset = {}", inputOffset);
            logger7.debug("doHandleLocalEncryptAll", "param inputLen = {}", inputLen);
            logger7.debug("doHandleLocalEncryptAll", "param output.length = {}", output == null ? -1 : output.length);
            logger7.debug("doHandleLocalEncryptAll", "param outputOffset = {}", outputOffset);
            logger7.debug("doHandleLocalEncryptAll", "at start _sendBufferCount = {}", this.context.get_sendBufferCount());
            logger7.debug("doHandleLocalEncryptAll", "at start _sentBytes = {}", this.context.get_sentBytes());
        }

        // Null input is treated as empty, so a final call with no data still finishes the cipher,
        // which yields the tag when encrypting.
        if (input == null) {
            input = CipherContext.getEmpty();
        }

        Key _encKey = null;
        // Without a local cipher nothing is processed and 0 is returned.
        if (this.context.getLocalCipher() != null) {
            byte[] ciphertext = null;
            byte[] iv = this.context.get_iv();
            try {
                // In FIPS mode, the final step runs through the context's FIPS helper after the
                // AES name check. Otherwise the input slice is copied to a fresh array and
                // processed from index 0 by doCryptoOperations.
                if (Config.s_fipsMode) {
                    checkAesForFips();
                    ret = this.context.getFu().crypto_final(input, inputOffset, inputLen,
                            output, outputOffset);
                } else {
                    String algName = this.context.get_algName().getAlgorithmName();

                    // Utilized the Bouncy Castle Cipher object to process bytes 
                    ret = doCryptoOperations(Arrays.copyOfRange(input, inputOffset, inputOffset + inputLen), 0, output, outputOffset);
                }

                logger7.info("doHandleLocalEncryptAll", "[{}] [-] [{}] [{}] [op={}] [{}] {}", null, this.context.get_key().getSession() != null ? this.context.get_key().getSession().getUser() : "", null, "CryptFinal", describeKey(this.context.get_key()), "Success");

                // Need to write the header back out
                this.context.setHeaderRead(false);
                // The header is added only when encrypting and no header was written earlier in
                // this operation; ret becomes the count that writeVersionHeader returns.
                if (this.context.get_opmode() == Cipher.ENCRYPT_MODE
                        && !this.context.isHeaderWritten()) {
                    logger7.debug("doHandleLocalEncryptAll", "write header");
                    ret = writeVersionHeader(this.context.get_key().getKeyVersion(), output, outputOffset, ret);
                }
                // Clearing the flag here lets the next operation write its own header.
                this.context.setHeaderWritten(false);

                // Re-init for chained ops
                _encKey = this.context.get_key().getSession().getLocalKey(this.context.get_key());

                // Re-initialization for chained operations happens only in FIPS encrypt mode,
                // using the IV captured before this call; in non-FIPS mode this block only logs
                // the count.
                if (Config.s_fipsMode) {
                    checkAesForFips();
                    if (this.context.get_opmode() == Cipher.ENCRYPT_MODE) {
                        this.context.getFu().encrypt_init(_encKey.getEncoded(),
                                this.context.get_algName().getAlgorithmName(),
                                iv);
                    }
                } else {
                    if (logger7.isDebugEnabled()) {
                        logger7.debug("doHandleLocalEncryptAll", "Return value: " + ret);
                    }
                }

                // The crypto pass writes from outputOffset; the value returned includes its header
                // step.
                return ret;
            } catch (FipsException e) {
                logger7.error("doHandleLocalEncryptAll", "Local encryption failed with FIPS provider. {}", e);
                throw new NAEException(e);
            } catch (IllegalStateException e) {
                logger7.error("doHandleLocalEncryptAll", "Local encryption failed {}", e);
                throw new NAEException(e.getMessage());
            } finally {
                // Runs on success and on failure, so the local key bytes fetched for re-init are
                // cleared either way.
                DalberexUtils.clearSpecKeyData(_encKey);
            }

        }
        return ret;
    }

    /**
     * Processes the array from inputOffset to the end and writes the output from outputOffset. The
     * return value is the number of bytes produced.
     */
    @Override
    public int doCryptoOperations(byte[] ciphertext, int inputOffset, byte[] output, int outputOffset) throws IllegalStateException {
        if (logger7.isInfoEnabled()) {
            logger7.entry("doCryptoOperations");
        }
        if (logger7.isDebugEnabled()) {
            logger7.debug("doCryptoOperations", "cipher text: " + ciphertext.length);
            logger7.debug("doCryptoOperations", "cipher text offset: " + inputOffset);
            logger7.debug("doCryptoOperations", "output text lenth: " + output.length);
        }
        try {
            // processBytes handles the array from inputOffset to its end, then doFinal writes what
            // is still buffered and, when encrypting, the tag. Example: 20 plaintext bytes with a
            // 128-bit tag yield 36 bytes in total; the split between the two calls depends on the
            // cipher's buffering.
            Method processBytes = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher))
                    .getMethod("processBytes", byte[].class, int.class, int.class, byte[].class, int.class);
            int offOut1 = (Integer) processBytes.invoke(this.context.getBouncyCastleCipher(), ciphertext, inputOffset, ciphertext.length - inputOffset, output, outputOffset);
            if (logger7.isDebugEnabled()) {
                logger7.debug("doCryptoOperations", "bouncy castle output offset: " + offOut1);
            }

            Method doFinal = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher))
                    .getMethod("doFinal", byte[].class, int.class);
			// doFinal writes directly after processBytes' output. When decrypting, a tag mismatch
			// makes it throw, and the reflective wrapper ends up inside NAEException.
			return offOut1 + (Integer) doFinal.invoke(this.context.getBouncyCastleCipher(), output, outputOffset + offOut1);
        } catch (Exception e) {
            throw new NAEException(e);
        }
    }
    
    @Override
    public void update(String srcFileName, String destFileName, int blockSize,Cipher cipher) throws ShortBufferException, 
            IllegalStateException, IOException, InvalidKeyException, XMLException, FipsException {

                // With the symmetric cache on, files go through the GCM object; otherwise they go
                // through the given JCE Cipher, with the file-encryption flag set for
                // engineGetOutputSize and writeAuthTagIfNeeded. Modes other than encrypt and
                // decrypt do nothing.
                if (isSymmetricCacheEnabled()) {
                    if (this.context.get_opmode() == Cipher.ENCRYPT_MODE) {
                        encryptFileWithBouncyCastle(srcFileName, destFileName, blockSize);
                    } else if (this.context.get_opmode() == Cipher.DECRYPT_MODE) {
                        decryptFileWithBouncyCastle(srcFileName, destFileName, blockSize);
                    }
                } else {
                    this.context.setFileEncryption(true);
                    if (this.context._opmode == Cipher.ENCRYPT_MODE) {
                        encryptFileWithCipher(srcFileName, destFileName, blockSize, cipher);
                    } else if (this.context.get_opmode() == Cipher.DECRYPT_MODE) {
                        decryptFileWithCipher(srcFileName, destFileName, blockSize, cipher);
                    }
                }
            }
        
        /**
         * The source file is opened read-write and shortened in place. Its trailing tag is read
         * into the context and cut off before streaming, and written back afterwards, also when
         * decryption fails. Example: a 100-byte file with a 128-bit tag gives up bytes 84 to 99 and
         * is 84 bytes long while it is read.
         */
        private void decryptFileWithCipher(String srcFileName, String destFileName, int blockSize, Cipher cipher) throws IOException {
        File file = new File(srcFileName);
        // Mode "rwd" writes every change to the file's content through to the device before the
        // call returns, so the truncation and the later tag restore reach the file directly.
        RandomAccessFile randomFile = new RandomAccessFile(file, "rwd");
        authTag = new byte[(context.getAuthenticationTagLength()/8)];
        long length = file.length() - (context.getAuthenticationTagLength()/8);
        randomFile.seek(length);
        randomFile.read(authTag, 0, (context.getAuthenticationTagLength()/8));
        context.setAuthTagByte(authTag);
        randomFile.setLength(length);
        try {
        CipherInputStream cis = new CipherInputStream(new FileInputStream(srcFileName),cipher);
        FileOutputStream fos = new FileOutputStream(destFileName);
        byte[] inbuf = new byte[blockSize];
        int inlen = 0;
        // blockSize only sizes the copy buffer; the cipher stream decides how many bytes each read
        // returns.
        while ((inlen = cis.read(inbuf)) != -1) {
            fos.write(inbuf, 0, inlen);
        }
        cis.close();
        fos.close();
        } finally {
            randomFile.seek(length);
            randomFile.write(authTag);
            randomFile.close();
        }
        }
        private void encryptFileWithCipher(String srcFileName, String destFileName, int blockSize, Cipher cipher) throws IOException {
        CipherInputStream cis;
        // A JCE CipherInputStream finishes the cipher at end of input, so with GCM the tag ends up
        // in the last bytes written to the destination file.
        cis = new CipherInputStream(new FileInputStream(srcFileName), cipher);

        FileOutputStream fos = new FileOutputStream(destFileName);
        byte[] inbuf = new byte[blockSize];

        int inlen = 0;
        // Copies until the stream signals end of input with -1; a read may return 0 bytes while
        // the cipher is still buffering.
        while ((inlen = cis.read(inbuf)) != -1) {
            fos.write(inbuf, 0, inlen);
        }
        cis.close();
        fos.close();
    }
    
    private void decryptFileWithBouncyCastle(String srcFileName, String destFileName, int blockSize) throws IOException, XMLException, InvalidKeyException, FipsException {

        Key _encKey = null;
        
        try {

            if (logger7.isInfoEnabled()) {
                logger7.entry("doFileDecryptOperation");
            }

            // firstly check the version
            FileInputStream fin = new FileInputStream(srcFileName);

            // For a versioned key, the first 3 bytes are read off the same stream, so the cipher
            // stream below starts at the ciphertext; initFromVersionHeader then performs the GCM
            // init.
            if (this.context.get_key().checkVersioned()) {
                byte[] version = new byte[3];
                fin.read(version, 0, 3);
                initFromVersionHeader(version);
                
            } else {
                // non-versioned key
                _encKey = this.context.get_key().getSession()
                        .getLocalKey(this.context.get_key());
                // An unversioned key inits the GCM object for decryption straight from the
                // context's tag length, IV and AAD.
                Method init = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher))
                        .getMethod("init", 
                                boolean.class, 
                                Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.CipherParameters)));
					init.invoke(this.context.getBouncyCastleCipher(), false, createAeadParameters(
                            _encKey.getEncoded(),
                            this.context.getAuthenticationTagLength(),
                            this.context.get_iv(),
                            this.context.getAad()));
            }
            // Wraps the file stream with the library's CipherInputStream over the bcCipher field,
            // which initBouncyCastleCipher also placed in the context.
            FilterInputStream cis = (FilterInputStream) Class.forName(BouncyCastleMapper
                    .getClassName(BouncyCastleMapper.CipherInputStream))
                    .getDeclaredConstructor(InputStream.class,
                            Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.AEADBlockCipher)))
                    .newInstance(fin,bcCipher);
            FileOutputStream fos = new FileOutputStream(destFileName);
            byte[] inbuf = new byte[blockSize];

            int inlen = 0;
            while ((inlen = cis.read(inbuf)) != -1) {
                fos.write(inbuf, 0, inlen);
            }
            cis.close();
            fos.close();
            fin.close();
        } catch (Exception e) {
            // Every failure, IO errors included, leaves this method as NAEException, although
            // checked exceptions are declared.
            throw new NAEException(e);
        } finally {
            DalberexUtils.clearSpecKeyData(_encKey);
        }
    }

    /**
     * Applies the version to the freshly loaded key, unless the context key is missing or the
     * version is negative; getKeyVersionSafe reports a failed read as -1.
     */
    private void restoreKeyVersion( int thisKeyVersion, NAEKey key ) {
        if (context.get_key() == null || thisKeyVersion < 0) {
            return;
        }

        if (logger7.isDebugEnabled()) {
            logger7.debug("restoreKeyVersionToKeyVersion", "Restore key verison to " + thisKeyVersion);
        }
        key.setKeyVersion(thisKeyVersion);
    }

    /**
     * Returns the key version, or -1 when either exception occurs; the error is logged, not
     * rethrown.
     */
    private int getKeyVersionSafe(NAEKey _key) {
        try {
            return _key.getKeyVersion();
        } catch (NAEException ex) {
            logger7.error("getKeyVersion", "DECRYPT MODE UPDATE: Error in getting KeyVersion: " + ex.getMessage());
        } catch (InvalidParameterException ex) {
            logger7.error("getKeyVersion", "DECRYPT MODE UPDATE: Error in getting KeyVersion: " + ex.getMessage());
        }

        return -1;
    }
    
    private void encryptFileWithBouncyCastle( String srcFile, String destFile, int blockSize ) throws IOException {
        if (logger7.isInfoEnabled()) {
            logger7.entry("doFileEncryptOperation");
        }
        FilterInputStream cis = null;
        try {

            // The file stream is opened here and read through the library's CipherInputStream,
            // which runs the GCM object held by the context.
            cis = (FilterInputStream) Class.forName(BouncyCastleMapper
                    .getClassName(BouncyCastleMapper.CipherInputStream))
                    .getDeclaredConstructor(InputStream.class,
                            Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.AEADBlockCipher)))
                    .newInstance(new FileInputStream(srcFile),this.context.getBouncyCastleCipher());
        } catch (Exception e) {
            throw new NAEException(e);
        }
        FileOutputStream fos = new FileOutputStream(destFile);
        byte[] inbuf = new byte[blockSize];

        // For versioned keys, the first chunk goes into a buffer 3 bytes longer than blockSize, so
        // writeVersionHeader has room, and its return gives the byte count to write. Example:
        // blockSize 1024 makes a 1027-byte buffer. The flag then stops doHandleLocalEncryptAll and
        // cryptoOperation_final from adding another header while it stays set.
        if (this.context.get_key().checkVersioned()) {
            byte[] output = new byte[inbuf.length + 3];
			int in = cis.read(output, 0, inbuf.length);
			int write = writeVersionHeader(this.context.get_key().getKeyVersion(), output, 0, in);
            fos.write(output, 0, write);
            this.context.setHeaderWritten(true);
        }

        // A fresh blockSize buffer carries the remaining chunks unchanged.
        inbuf = new byte[blockSize];

        int inlen = 0;
        while ((inlen = cis.read(inbuf)) != -1) {
            fos.write(inbuf, 0, inlen);
        }
        cis.close();
        fos.close();
    }
    
    private void initFromVersionHeader(byte[] versionData) {
    
        if (logger7.isInfoEnabled()) {
            logger7.entry("update");
        }

        Key _encKey = null;
        // The work runs only when a local cipher exists, the mode is decrypt and the
        // update-local-init flag is still false.
        if (this.context.getLocalCipher() != null) {
            try {
                // can only be called for decrypting
                if (this.context.get_opmode() == Cipher.DECRYPT_MODE && !this.context.isUpdateLocalInit()) {

                    NAESessionInterface session = this.context.get_key().getSession();

                    // Falls back to the provider's default session when the key has none.
                    if (session == null) {
                        session = DalberexProvider.getDefaultSession();
                    }
                    String name = this.context.get_key().getName();

                    NAEKey key = null;

                    // Only NAESecretKey is accepted; the key is reloaded by name, so its version
                    // is set on a separate object from the context key.
                    if (this.context.get_key() instanceof NAESecretKey) {
                        key = NAEKey.getSecretKey(name, session);
                    } else {
                        throw new NAEException(name + " is not secret key.");
                    }

                    // A value of -1 here means the version could not be read, so restoreKeyVersion
                    // leaves the new key unchanged.
                    int thisKeyVersion = getKeyVersionSafe( this.context.get_key() );
                    
                    restoreKeyVersion( thisKeyVersion, key );
                    

                    if (this.context.get_key() != null && thisKeyVersion >= 0) {
                        if (logger7.isDebugEnabled()) {
                            logger7.debug("update", "Restore key verison to " + thisKeyVersion);
                        }
                        key.setKeyVersion(thisKeyVersion);
                    }

                    // applyNonExportablePloicy decides whether the local key may be fetched; the
                    // fetch that follows runs in any case and its bytes are cleared at once, so
                    // only whether it is null is used.
                    if ( applyNonExportablePloicy( key, this.context.isKeyInfoError(), this.context.get_key().isExportable(), false ) ) {
                        _encKey = this.context.get_key().getSession()
                                .getLocalKey(this.context.get_key());
                    }
                   	
                    _encKey = this.context.get_key().getSession().getLocalKey(this.context.get_key());
                    DalberexUtils.clearSpecKeyData(_encKey);
                    // A null local key triggers one retry through the policy check, using this
                    // object's own key-info error flag. If the key is still null, NAEException is
                    // raised when there is no key-info error, the key is not exportable and the
                    // operation name is the decrypt one, compared by reference; otherwise
                    // InvalidKeyException is raised. Either one is caught below and wrapped again
                    // in NAEException.
                    if (_encKey == null) {
                        // name becomes null only on this retry path; with a key version of 0, that
                        // skips the header check below.
                        name = null;
                       	if ( applyNonExportablePloicy( this.context.get_key(), this.isKeyInfoError(), this.context.get_key().isExportable(), false ) ) {
                            _encKey = this.context.get_key().getSession().getLocalKey(this.context.get_key());
                        }
                       	
                        DalberexUtils.clearSpecKeyData(_encKey);
                        if (_encKey == null) {
                            logger7.error("update", "Cannot get key for local encryption.");
                            if (!this.context.isKeyInfoError() && !this.context.get_key().isExportable()) {
                                if (this.context.get_opName() == CipherContext.getDecryptOperation()) {
                                    if (logger7.isWarnEnabled()) {
                                        logger7.warn("update", "engineUpdate() Key is not Exportable doing operation remotely");
                                    }
                                    this.context.setHeaderRead(false);
                                    throw new NAEException("Key is unexportable");
                                }
                            }
                            throw new InvalidKeyException(
                                    "Cannot get key for local encryption.");
                        }

                    }

                    if (logger7.isDebugEnabled()) {
                        logger7.debug("update", "name: " + name + " thisKeyVersion: " + thisKeyVersion);
                    }
                    // The header is parsed only for non-zero key versions, and readVersionHeader's
                    // result is taken as the version. Example: if the context key has version 2
                    // and the header yields 5, the key is set to 5, the state is re-initialized
                    // and the key info is reset; if the reset throws, 5 is set again.
                    if (name != null || thisKeyVersion != 0) {
                        int version = -1;
                        if (thisKeyVersion != 0) {
                            version = readVersionHeader(versionData, 0, 3, versionData);
                        }
                        if (version > 0) {
                            if (version != thisKeyVersion) {
                                if (logger7.isDebugEnabled()) {
                                    logger7.debug("update", "engineUpdate() version != thisKeyVersion Update the thisKeyVersion to version: " + version);
                                }
                                this.context.get_key().setKeyVersion(version);
                                this.context.getState().doInit(this.context);
                        try {

                            this.context.get_key().resetInfo();
                                    if (logger7.isDebugEnabled()) {
                                        logger7.debug("update", "After reset key info " + this.context.get_key().getKeyVersion());
                                    }
                                } catch (NAEException ex) {
                                    logger7.error("update", "Error while reseting info:" + ex.getMessage());
                                    logger7.debug("update", "After reset key info " + this.context.get_key().getKeyVersion());
                                    this.context.get_key().setKeyVersion(version);
                        } catch (InvalidParameterException ex) {
                                    logger7.error("update", "Error while reseting info:" + ex.getMessage());
                                    logger7.debug("update", "After reset key info " + this.context.get_key().getKeyVersion());
                                    this.context.get_key().setKeyVersion(version);
                        }
                            }
                            // Use the version to do the decryption
                            this.context.setVersionedKey(true);
                            // With the header marked consumed, a local key for the possibly new
                            // version is fetched and checked; a null key raises the same
                            // exceptions as above.
                            this.context.setHeaderRead(true);
                        _encKey = this.context.get_key().getSession().getLocalKey(this.context.get_key());
                            DalberexUtils.clearSpecKeyData(_encKey);
                        if (_encKey == null) {
                                logger7.error("update", "Cannot get key for local encryption.");
                                if (!this.isKeyInfoError() && !this.context.get_key().isExportable()) {
                                    if (this.context.get_opName() == CipherContext.getDecryptOperation()) {
                                        this.context.setVersionedKey(true);
                                        this.context.setHeaderRead(false);
                                        throw new NAEException("Key is unexportable");
                                    }
                                }
                                throw new InvalidKeyException(
                                        "Cannot get key for local encryption.");
                            }
                        }
                    }

                    // Use local decryption
                    Method init = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher))
                            .getMethod("init", 
                                    boolean.class, 
                                    Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.CipherParameters)));
                    // The key is fetched once more, so the AEAD parameters use the final version;
                    // this init is always for decryption.
                    _encKey = this.context.get_key().getSession().getLocalKey(this.context.get_key());
					init.invoke(this.context.getBouncyCastleCipher(), false, createAeadParameters(
                            _encKey.getEncoded(),
                            this.context.getAuthenticationTagLength(),
                            this.context.get_iv(),
                            this.context.getAad()));
                    // Records that local decrypt init has been done, together with the local-init
                    // flag that engineGetOutputSize reads.
                    this.context.setbUpdateInit(true);
                    this.context.setLocalInit(true);
                }
            } catch (IOException e) {
                logger7.error("Local encryption failed with {} provider. {}",
                        Config.s_JCEProvider, e);
                throw new NAEException(e);
            } catch (XMLException e) {
                logger7.error("Local encryption failed with {} provider. {}",
                        Config.s_JCEProvider, e);
                throw new NAEException(e);
            } catch (InvalidKeyException e) {
                logger7.error("Local encryption failed with {} provider. {}",
                        Config.s_JCEProvider, e);
                throw new NAEException(e);
            } catch (InstantiationException e ) {
                throw new NAEException(e);
            } catch (Exception e) {
                logger7.error("Local encryption failed with {} provider. {}",
                        Config.s_JCEProvider, e);
                throw new NAEException(e);
            } finally {
                // The context key's cached data is cleared on every exit, success or failure,
                // along with the fetched key bytes.
                if (this.context.get_key() != null) {
                    this.context.get_key().clearKeyData();
                }
                DalberexUtils.clearSpecKeyData(_encKey);
            }
        }
    }

    
    void loadSpecParams() {
        // Reads the spec stored in the context; the cast requires a GCMParameterSpec.
        GCMParameterSpec spec = (GCMParameterSpec) this.context.get_paramSpec();
        byte[] origAad = null;
        // The tag length follows the same rule as in initBackend: the default spec2 wins when a
        // bulk operation exists.
        if ((this.context.getBulkOperation() != null) && getDefaultSpec2() != null) {
            GCMParameterSpec defaultSpec = (GCMParameterSpec) getDefaultSpec2();
            this.context.setAuthenticationTagLength(defaultSpec.getTagLength());
        } else {
            this.context.setAuthenticationTagLength(spec.getTagLength());
        }
        iv3 = spec.getIV();
        origAad = spec.getAad();
        this.context.set_iv(getIvFromSpec(spec));
        this.context.setAad(spec.getAad());
        // For key versions other than -1 and 0, the AAD becomes the caller's AAD followed by the
        // 3-byte header from validateOpmode. Example: a 4-byte AAD with version 1 gives 7 bytes
        // ending in 16, 0, 16; a null AAD gives just those 3 bytes.
        if (this.context._key.keyVersion != -1 && this.context._key.keyVersion != 0) {
            // versioned key: append the 3-byte version header to the aad
             byte [] keyVersion = validateOpmode( this.context._key.getKeyVersion());
            int aadLength = 0;
            if (origAad != null) {
                aadLength = origAad.length;
            }
            // The new array is filled in two non-overlapping copies, so their order does not
            // matter.
            this.context.setAad(new byte[aadLength + 3]);

            System.arraycopy(keyVersion, 0, this.context.getAad(), aadLength, 3);

            if (origAad != null) {
                System.arraycopy(origAad, 0, this.context.getAad(), 0, aadLength);
            }
        } else {
            this.context.setAad(origAad);
        }
    }
    
    @Override
    protected int cryptoOperation_final(byte[] ciphertext,int offset,int len,byte[] output,int outputOffset){
        int ret = 0;
        // The slice is copied, so doCryptoOperations processes it from index 0 to its end.
        ret = doCryptoOperations(Arrays.copyOfRange(ciphertext, offset, offset + len), 0, output, outputOffset);
        this.context.setHeaderRead(false);
        // When encrypting with no header yet written, ret becomes the count returned by
        // writeVersionHeader through the context's SPI.
        if (this.context.get_opmode() == Cipher.ENCRYPT_MODE
                && !this.context.isHeaderWritten()) {

            // The count is what the cipher produced; the header adds 3 for a versioned key.
            if (this.context.get_key().checkVersioned()) {
                ret = this.context.get_spi().writeVersionHeader(
                        this.context.get_key().getKeyVersion(), output, outputOffset, ret);
            } else {
                ret = this.context.get_spi().writeVersionHeader(
                        this.context.get_key().getKeyVersion(), output, outputOffset, ret);
            }
            this.context.setHeaderWritten(true);
        }
        // The flag ends false on every path, so each later final call of an encrypt operation can
        // write a header again.
        this.context.setHeaderWritten(false);
        return ret;
    }
    
    @Override
    protected void intializeLocalCipher() throws IOException, XMLException,
    NoSuchAlgorithmException, NoSuchProviderException,
    NoSuchPaddingException {
        Key _encKey = null;
        
        try {
            // The time of this local-cipher setup is recorded in the context before the cipher is
            // created.
            this.context.setLocalCipherLastUpdateTime(System.currentTimeMillis());                            
            // A JCE Cipher from the "BC" provider becomes the context's local cipher, which the
            // other paths test for; the reflective GCM object below does the actual init.
            this.context.setLocalCipher(Cipher.getInstance(this.context.get_algName().getAlgorithmName(), "BC"));
            
            _encKey = this.context.get_key().getSession().getLocalKey(this.context.get_key());
            // loadSpecParams must run before init, so the context holds the tag length, IV and AAD
            // (with any version header) that go into the AEAD parameters.
            loadSpecParams();
            Method init = Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.GCMBlockCipher))
                    .getMethod("init", 
                            boolean.class, 
                            Class.forName(BouncyCastleMapper.getClassName(BouncyCastleMapper.CipherParameters)));

			// true selects encryption only for ENCRYPT_MODE; any other mode inits the GCM object
			// for decryption.
			init.invoke(this.context.getBouncyCastleCipher(), this.context.get_opmode() == Cipher.ENCRYPT_MODE, createAeadParameters(
                    _encKey.getEncoded(),
                    this.context.getAuthenticationTagLength(),
                    this.context.get_iv(),
                    this.context.getAad()));
        } catch (SecurityException e) {
            logger7.error("intializeLocalCipher", "Cannot intializeLocalCipher for GCM {}", e);
            throw new NAEException(e);
        } catch (NoSuchMethodException e) {
            logger7.error("intializeLocalCipher", "Cannot intializeLocalCipher for GCM {}", e);
            throw new NAEException(e);
        } catch (ClassNotFoundException e) {
            logger7.error("intializeLocalCipher", "Cannot intializeLocalCipher for GCM {}", e);
            throw new NAEException(e);
        } catch (IllegalArgumentException e) {
            logger7.error("intializeLocalCipher", "Cannot intializeLocalCipher for GCM {}", e);
            throw new NAEException(e);
        } catch (IllegalAccessException e) {
            logger7.error("intializeLocalCipher", "Cannot intializeLocalCipher for GCM {}", e);
            throw new NAEException(e);
        } catch (InvocationTargetException e) {
            logger7.error("intializeLocalCipher", "Cannot intializeLocalCipher for GCM {}", e);
            throw new NAEException(e);
        } catch (InstantiationException e) {
            logger7.error("intializeLocalCipher", "Cannot intializeLocalCipher for GCM {}", e);
            throw new NAEException(e);
        } catch (NoSuchAlgorithmException e) {
            // Failures to find the algorithm, provider or padding are only logged; the method then
            // returns normally, and the steps after the failing call are not done.
            logger7.error("intializeLocalCipher", "Cannot intializeLocalCipher for GCM {}", e);
        } catch (NoSuchProviderException e) {
            logger7.error("intializeLocalCipher", "Cannot intializeLocalCipher for GCM {}", e);
        } catch (NoSuchPaddingException e) {
            logger7.error("intializeLocalCipher", "Cannot intializeLocalCipher for GCM {}", e);
        } finally {
            // The context key data and the fetched key bytes are cleared on every exit.
            if (this.context.get_key() != null) {
                this.context.get_key().clearKeyData();
            }
            DalberexUtils.clearSpecKeyData(_encKey);
        }
    }

    @Override
    void resetState() {
    }

    @Override
    void isNonExportablePolicyDenied() {
        byte[] iv = null;
        iv = this.context.get_iv();
    }

    // Builds the 3-byte version header for the given key version
    private byte[] validateOpmode(int version) {
        // Shifts the version left by 4 bits, then takes its two's-complement bytes from
        // BigInteger.
        version = version << 4;

        BigInteger bigV = BigInteger.valueOf(version);
        byte[] data = bigV.toByteArray();

        byte[] result = new byte[3];

        // The first header byte is fixed at 16.
        result[0] = 16;

        // The last byte of data goes last, and data[0] goes in the middle when there are two or
        // more bytes. Examples: version 1 gives 16, i.e. [16, 0, 16]; version 20 gives 320 =
        // 0x0140, i.e. [16, 1, 64]; version 8 gives 128, whose bytes are [0x00, 0x80], i.e. [16,
        // 0, -128].
        result[2] = (byte) data[data.length - 1];

        // fill the middle byte with 0 if necessary
        if (data.length > 1) {
            // at least 2 elements
            result[1] = (byte) data[0];
        } else {
            result[1] = (byte) 0x00;
        }

        return result;
    }

    private byte[] getIvFromSpec(
            AlgorithmParameterSpec params) {
        // A null spec gives NAEException; a spec of another type fails the cast with
        // ClassCastException.
        if (params == null) {
            throw new NAEException("GCM Spec value is required");
        } else {
            return ((GCMParameterSpec) params).getIV();
        }
    }

    @Override
    protected OperationList getOperations() {
        if (logger7.isInfoEnabled()) {
            logger7.entry("getOperations");
        }

        // Chained operations supply their own list; otherwise a single AES/GCM operation is built.
        if (this.context.get_chainedOperations() != null) {
            return this.context.get_chainedOperations().getOperationList();
        } else {
            OperationList ops = new OperationList();
            Operation op = null;
            byte[] iv = null;

            // The IV is passed as null. With the symmetric cache on, the tag length comes from the
            // default spec2 and the AAD from the context, which may include the version header;
            // otherwise both come from the fields set by initBackend.
            if (this.context.isSymmetricCacheEnabled()) {
                GCMParameterSpec defaultSpec = (GCMParameterSpec) getDefaultSpec2();
                op = new Operation(this.context.get_opName(),
                        this.context.get_key().getKeyName(),
                        this.context.get_key().getV(),
                        this.context.is_encryptAll(),
                        "AES/GCM",
                        iv, defaultSpec.getTagLength(),
                        this.context.getAad(),
                        this.context.get_dbColumnIdBytes(),
                        false);
            } else {
                op = new Operation(this.context.get_opName(),
                        this.context.get_key().getKeyName(),
                        this.context.get_key().getV(),
                        this.context.is_encryptAll(),
                        "AES/GCM",
                        iv, tagLength,
                        aad3,
                        this.context.get_dbColumnIdBytes(),
                        false);
                if (logger7.isDebugEnabled()) {
                    logger7.debug("getOperations", "getOperations() " + this.context.is_encryptAll());
                }
            }

            // encryptAll operations set the encrypt-all header flag in the context.
            if (this.context.is_encryptAll()) {
                this.context.setEncryptAllHeader(true);
            }

            // finishAdd2 follows add2, once the single operation is in the list.
            ops.add2(op);
            ops.finishAdd2();

            if (logger7.isInfoEnabled()) {
                logger7.exit("getOperations", ops);
            }

            return ops;
        }
    }
    @Override
    void prepareConnection(Connection con) {
        try {
            // The AAD goes on the connection only when initBackend stored one and the mode is
            // encrypt or decrypt. A write failure is logged at debug and the method returns
            // normally.
            if (aad3 != null && (this.context.get_opmode() == Cipher.ENCRYPT_MODE || this.context.get_opmode() == Cipher.DECRYPT_MODE)) {
                XMLRequest.writeAAD(con, aad3);
            }
        } catch (IOException e) {
            logger7.debug("addOtherParametersInXML", "Unable to write aad", e);
        }
    }
    @Override
    boolean isOperationValid(int count) {
        // Integer division makes this true only for counts from -15 to 15; for example, 15 / 16 is
        // 0 but 16 / 16 is 1.
        return count / 16 == 0;
    }

    @Override
    void writeGcmAuthData(OutputStream os, byte[] input, int inputOffset, int inputLen) throws IOException {
        // The last tag-length bytes of the slice are the tag, and the rest is data. Example: 48
        // input bytes with a 128-bit tag send 16 tag bytes to the connection and, after their
        // size, 32 data bytes to os.
        byte[] data = new byte[inputLen - this.context.getAuthenticationTagLength()/8];
        System.arraycopy(input, inputOffset, data, 0, data.length);

        // tagLength is refreshed from the default spec2 or from the context, while the data/tag
        // split above uses the context's tag length.
        if (this.context.isSymmetricCacheEnabled()) {
            GCMParameterSpec defaultSpec = (GCMParameterSpec) getDefaultSpec2();
            tagLength = defaultSpec.getTagLength();
        } else {
            tagLength = this.context.getAuthenticationTagLength();
        }
        byte [] authData = new byte[this.context.getAuthenticationTagLength()/8];
        System.arraycopy(input, inputOffset + data.length, authData, 0, authData.length);
        XMLRequest.writeAuthTag(this.context.get_connection(), authData);

        XMLRequest.writeSize(os, data.length);
        os.write(data, 0, data.length);

        byte[] inputWithoutAuth = new byte[input.length - tagLength/8];
        System.arraycopy(input, 0, inputWithoutAuth, 0, inputLen - tagLength/8);
        input = inputWithoutAuth;
    }

    @Override
    int writeAuthTagIfNeeded(byte[] input, int inputLen, byte[] tagByte) throws IOException {
        // Runs only for AES/GCM/NoPadding decryption when the tag has not been sent yet. The tag
        // is the last length bytes of the input, or tagByte when given. Example: 40 input bytes
        // with a 128-bit tag copy bytes 24 to 39 and return 16; every other case returns 0.
        if (this.context.get_algName().getAlgorithmName().equals("AES/GCM/NoPadding")
                && this.context.get_opmode() == Cipher.DECRYPT_MODE && !this.context.isAuthAlreadyWritten()) {
            int length = this.context.getAuthenticationTagLength()/8;
            authTag = new byte[length];
            if (tagByte == null) {
                System.arraycopy(input, (inputLen - length), authTag, 0, length);
            } else {
                System.arraycopy(tagByte, 0, authTag, 0, tagByte.length);
            }
            this.context.setAuthTagByte(authTag);
                XMLRequest.writeAuthTag(this.context.get_connection(), this.context.getAuthTagByte());

            // Only file encryption marks the tag as written, so a file's tag goes out once, while
            // other decrypt calls send it on each call.
            if (this.context.isFileEncryption()) {
                this.context.setAuthAlreadyWritten(true);
            }
            return length;
        }
        return 0;
    }

    @Override
    BulkOperation createBulkOperation() {
        // Bulk operations get the GCM-specific implementation, bound to this cipher instance.
        return new BulkOperationImplForGCM(this);
    }

}
