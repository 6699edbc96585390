/*
 * Implements ARIA encryption and decryption for the provider's cipher framework, running the block
 * cipher locally through a Bouncy Castle BufferedBlockCipher when the key cache settings allow it,
 * and handing the work to remote calls (initRemoteCipher, remoteDoFinal) when they don't or when
 * the key material can't be fetched locally. The constructor picks the Bouncy Castle engine, mode
 * and padding from the transformation name. initializeCipher, or the decrypt branch of the
 * five-argument engineDoFinal, then fetches the session, the local key and the IV, and
 * isProtocolOne initializes bufferedBlockCipher with them. engineDoFinal strips a 3-byte
 * key-version header from versioned ciphertext on decryption and writes one on encryption; update
 * does the same for whole files through cipher streams. The nested final classes only fix the
 * transformation name, and the two NoPadding ones also require block-aligned input and size output
 * without a padding block.
 */
package com.dalberex.security.nae;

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
 * ARIA cipher built on AbstractNAECipher; it fills in the initialization, sizing and final-block
 * hooks while the base class holds the session, key, opmode, parameter spec and header flags that
 * every method here reads and updates.
 */
public class NAEARIACipher extends AbstractNAECipher
{

    /**
     * Shared by all instances and by the nested variants; the name given is the category under
     * which every message of this class is logged.
     */
    private static final DalberexLogger logger8 = new DalberexLogger("dalberex.security.nae.NAEARIACipher");
    /**
     * Created by initBufferedCipher only when symmetric key caching is enabled, so it stays null
     * otherwise; it is keyed by isProtocolOne, reset after each local doFinal, and set to null
     * when encryptAll has to fall back to the remote path.
     */
    protected BufferedBlockCipher bufferedBlockCipher;

    /**
     * Runs the base constructor before initBufferedCipher, so the engine choice uses the same
     * AlgorithmElement the base class stored.
     */
    NAEARIACipher(AlgorithmElement algName)
    {
        super(algName);
        initBufferedCipher(algName.getAlgorithmName());
    }

    /**
     * Public entry point for a transformation string such as "ARIA/CBC/PKCS5Padding"; it wraps the
     * string and delegates to the element constructor.
     */
    public NAEARIACipher(String strAlgName)
    {
        this(new AlgorithmElement(strAlgName));
    }

    /**
     * Maps the transformation name, compared case-insensitively, to a Bouncy Castle cipher chain.
     * PaddedBufferedBlockCipher pads with PKCS7 by default, which for ARIA's 16-byte block is what
     * the JCE names PKCS5Padding. A name outside the five listed leaves bufferedBlockCipher null,
     * and any construction failure is rethrown as the unchecked NAEException.
     */
    void initBufferedCipher(String algName)
    {
        try
        {
            // The local engine is built only for the two "enabled" values of the symmetric cache
            // flag; under any other value every operation later takes the remote path.
            if((Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED) || (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK) ) {
                if ("ARIA/CBC/NoPadding".equalsIgnoreCase(algName) ) {
                    // Unpadded CBC: the Bouncy Castle doFinal rejects input that is not a whole
                    // number of 16-byte blocks, which the nested NoPadding classes enforce earlier
                    // through acceptsInputLength.
                    this.bufferedBlockCipher = new BufferedBlockCipher(new CBCBlockCipher(new ARIAEngine()));
                }
                else if ("ARIA/CBC/PKCS5Padding".equalsIgnoreCase(algName) ) {
                    this.bufferedBlockCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new ARIAEngine()));
                }
                else if ( "ARIA/ECB/NoPadding".equalsIgnoreCase(algName) ) {
                    // Without CBCBlockCipher around the engine, each 16-byte block is processed on
                    // its own, which is ECB; no IV is used.
                    this.bufferedBlockCipher = new BufferedBlockCipher(new ARIAEngine());
                }
                else if ("ARIA".equalsIgnoreCase(algName)) {
                    // The bare name "ARIA" gets the same chain as "ARIA/ECB/PKCS5Padding": ECB
                    // with block padding.
                    this.bufferedBlockCipher = new PaddedBufferedBlockCipher(new ARIAEngine());
                }
                else if ("ARIA/ECB/PKCS5Padding".equalsIgnoreCase(algName)) {
                    this.bufferedBlockCipher = new PaddedBufferedBlockCipher(new ARIAEngine());
                }                
            } 
        }
        catch(Exception e)
        {
           throw new NAEException(e);
        }
    }

    @Override
    void initializeCipher()
    {
        // Entry and exit are logged only at info level, so the level check avoids the call
        // otherwise.
        if(logger8.isInfoEnabled())
            logger8.entry("initilizeCipher");
        Key _encKey = null;

        // With no key bound yet, nothing is set up and localInit keeps whatever value it had.
        if (_key != null) {
            
            // Local setup is attempted only when the cache flag matching the key type is enabled:
            // s_keyCacheEnabled for symmetric keys, a_keyCacheEnabled for asymmetric ones.
            if ( (_key.isSymmetric() && ((Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED) || (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)))  
            		  || ((!_key.isSymmetric() )                                                                                           &&     
            		  ((Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED) || (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)) )
            		) { 
	            try
	            {
	                NAESessionInterface session;
	                // A key without a session falls back to the provider's default session, and
	                // the session is stored back on the key so the cast and getLocalKey calls
	                // below see the same one.
	                session = _key.getSession();
	                if (session == null) session = DalberexProvider.getDefaultSession();
	                _key.setSession(session);
	                // The cast requires the key's session to be an NAESession; the policy enforcer
	                // it carries is copied onto this cipher.
	                NAEPolicyEnforcer policyEnforcer = ((NAESession)_key.getSession()).getPolicyEnforcer();
	
	                this.setPolicyEnforcer(policyEnforcer);
	
	                String algorithmName = _algName.getAlgorithmName();
	
					// The JCE cipher from "DalberexProvider" is created only once per instance. A
					// name outside the five listed leaves it null while the creation time is still
					// recorded, and a null localCipher sends engineDoFinal to the remote path.
					if(localCipher == null && algorithmName!= null){
						if ("ARIA/CBC/NoPadding".equalsIgnoreCase(algorithmName) ) {
	                        this.localCipher = Cipher.getInstance("ARIA/CBC/NoPadding", "DalberexProvider");
						}
						else if ("ARIA/CBC/PKCS5Padding".equalsIgnoreCase(algorithmName)) {
	                        this.localCipher = Cipher.getInstance("ARIA/CBC/PKCS5Padding", "DalberexProvider");
						}
						else if ("ARIA/ECB/NoPadding".equalsIgnoreCase(algorithmName)) {
	                        this.localCipher = Cipher.getInstance("ARIA/ECB/NoPadding", "DalberexProvider");
						}
						else if ("ARIA".equalsIgnoreCase(algorithmName)) {
	                        this.localCipher = Cipher.getInstance("ARIA", "DalberexProvider");
						}
						else if ("ARIA/ECB/PKCS5Padding".equalsIgnoreCase(algorithmName)) {
	                        this.localCipher = Cipher.getInstance("ARIA/ECB/PKCS5Padding", "DalberexProvider");
						}
						setLocalCipherCreationTime(System.currentTimeMillis());
					}
					// localInit stays false until every step below succeeds, and the versioned
					// flag is cleared so a header from an earlier message isn't assumed.
					localInit = false;
					setVersionedKey(false);
					
	                this.setSession(session);
	
	                // Cipher.ENCRYPT_MODE is 1, so the local key and IV are prepared here only for
	                // encryption; decryption does this inside engineDoFinal once it has read the
	                // version header.
	                if (this._opmode == 1) {
	                
	                    // Only whether a local key exists matters at this point, so the spec data
	                    // of the returned object is cleared straight away.
	                    _encKey = session.getLocalKey(_key);
	                    DalberexUtils.clearSpecKeyData(_encKey);
	                    // Logs all key versions in debug when the key changed without a connection
	                    // reset, or when no local key is available; nothing else happens in this
	                    // block.
	                    if((!isSameKey() && !isConnectionReset()) || _encKey == null) {
	                    	if (logger8.isDebugEnabled()){
	                    		logger8.debug("initilizeCipher","All version: "+ _key.allVersions);
	                    	}
	                    }
	
	                    if (_encKey == null) {
	
	                        // A key-info error or an exportable key earns one more fetch. If that
	                        // still returns null, the InvalidKeyException is caught below and
	                        // rethrown as NAEException.
	                        if(this.isKeyInfoError() || _key.isExportable()) {
	                            _encKey = session.getLocalKey(_key); 
	                            DalberexUtils.clearSpecKeyData(_encKey);
	                            if (_encKey == null){
	                                logger8.error("initilizeCipher","Cannot get key for local encryption.");
	                                throw new InvalidKeyException(
	                                    "Cannot get key for local encryption.");                                
	                            }
	                        } 
	                        else 
	                        {
	                        	if(logger8.isWarnEnabled())
	                        		logger8.warn("initilizeCipher","initilizeCipher() Key is not Exportable doing operation remotely: " + isRemoteCipherInit());
	
	                            // A non-exportable key switches this cipher to remote mode: the
	                            // remote cipher is initialized once, guarded by the
	                            // remoteCipherInit flag. Setting localCipher to null makes
	                            // engineDoFinal go remote, and the early return leaves localInit
	                            // false.
	                            if(!isRemoteCipherInit())
	                            {
	                                initRemoteCipher();
	                        		setRemoteCipherInit(true);
	                            }
	                            localCipher = null;
	                            return;
	                        }                                   
	                    }
	                    byte[] iv = null;
	                    // In a bulk operation the caller's spec wins over the bulk default, and
	                    // either one replaces any spec given to init.
	                    if(bulkOperation != null && bulkOperation.isBulkOperation())
	                    {
	                        AlgorithmParameterSpec spec = bulkOperation.getUserProvidedSpec();
	                        if(spec != null)
	                        {
	                            this._paramSpec = spec;
	                        }
	                        else
	                        {
	                            this._paramSpec = bulkOperation.getDefaultSpec();
	                        }
	                    }
	                    // The spec must be an IvParameterSpec; initBackend rejects other types,
	                    // and a bulk spec of another type would fail the cast.
	                    if(this._paramSpec != null && ((IvParameterSpec)this._paramSpec).getIV() != null) {
	                        if (logger8.isDebugEnabled()) logger8
	                            .debug("initilizeCipher","iv is set ");
	                        iv = ((IvParameterSpec)this._paramSpec).getIV();
	                    } else {
	                        if (logger8.isDebugEnabled()) logger8
	                            .debug("initilizeCipher","this._paramSpec == null or (IvParameterSpec) _paramSpec).getIV() == null)");
	
	                        // The mode is the text between the first and last slash: for
	                        // "ARIA/CBC/PKCS5Padding" the indexes are 4 and 8, giving substring(5,
	                        // 8) = "CBC". The bare "ARIA" has no slash, so algMode stays null and
	                        // no IV is set.
	                        int firstIndex = this._algName.getAlgorithmName().indexOf('/');
	                        int lastIndex = this._algName.getAlgorithmName().lastIndexOf('/');
	
	                        String algMode = null;
	
	                        if (firstIndex != -1 && lastIndex != -1) {
	                            algMode = this._algName.getAlgorithmName().substring(
	                                firstIndex + 1, lastIndex);
	                        }
	                        // For CBC the default IV is looked up in the session under
	                        // "name#version", for example "k1#2" for key k1 version 2. It is
	                        // derived from the key when the session has none, and stored as the
	                        // spec so isProtocolOne finds it.
	                        if (algMode != null && !algMode.equals("ECB")) {
	
	                            String keyname = _key.getName();
	                            keyname = keyname + "#" + _key.getKeyVersion();
	
	                            iv = session.getLocalDefaultIV(keyname);
	                            if (iv == null) {
	                                iv = generateDefaultIvFromKey();
	                            }
	                            this._paramSpec = new IvParameterSpec(iv);
	                        }
	                    }
	
	                    // In FIPS mode the key and IV are also loaded into the FIPS utility. The
	                    // name check passes for every transformation this class builds, since all
	                    // of them start with "ARIA".
	                    if(Config.s_fipsMode) {
	                        if(!_algName.getAlgorithmName().startsWith("ARIA"))
	                        {
	                            logger8.error("initilizeCipher","Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.", _algName.getAlgorithmName());
	                            throw new NAEException("Local encryption failed with FIPS provider. " + _algName.getAlgorithmName() + " algorithm is not supported in FIPS mode.");
	                        } 
	                    
	
	                        this.fu = FipsUtility.getInstance();
	                        initFips(fu,session);
	
	                        // The key is fetched again because its spec data was cleared above;
	                        // the raw bytes go to the FIPS init, and the object is cleared after
	                        // use.
	                        _encKey = session.getLocalKey(_key);
	
	                        if(_opmode == Cipher.ENCRYPT_MODE) {
	                            fu.encrypt_init(_encKey.getEncoded(),_algName.getAlgorithmName(),iv);
	                        } else {
	                            fu.decrypt_init(_encKey.getEncoded(),_algName.getAlgorithmName(),iv);
	                        }
	                        DalberexUtils.clearSpecKeyData(_encKey);
	                    }
	                    
	                    // Keys bufferedBlockCipher with the local key and the IV in _paramSpec,
	                    // after which localInit marks the local path as ready.
	                    isProtocolOne();
	                    
	                    localInit = true;
	                }
	            } catch (NoSuchAlgorithmException e) {
	                logger8.error("initilizeCipher","Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
	                throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
	            } catch (NoSuchPaddingException e) {
	                logger8.error("initilizeCipher","Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
	                throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
	            } catch (NoSuchProviderException e) {
	                logger8.error("initilizeCipher","Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
	                throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
	            } catch (IOException e) {
	                logger8.error("initilizeCipher","Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
	                throw new NAEException(e);
	            } catch (XMLException e) {
	                logger8.error("initilizeCipher","Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
	                throw new NAEException(e);
	            } catch (FipsException e) {
	                logger8.error("initilizeCipher","Local encryption failed with FIPS provider. {}", e);
	                throw new NAEException(e);
	            } catch (InvalidKeyException e) {
	                logger8.error("initilizeCipher","Invalid key. {}", e);
	                throw new NAEException(e);
	            } finally {
	                if (_key != null) {
	                    _key.clearKeyData();
	                }
	                DalberexUtils.clearSpecKeyData(_encKey);
	            }
            }
        }
        if(logger8.isInfoEnabled())
            logger8.exit("initilizeCipher");

    }
    
    /**
     * Checks the init parameters: null is allowed, while any other type than IvParameterSpec is
     * rejected. A non-empty IV is stored together with its hex form when one is supplied, and it
     * must be exactly 16 bytes, the ARIA block size.
     */
    @Override
    void initBackend(int opmode, Key key, AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        if (params != null && !(params instanceof IvParameterSpec))
        {
            logger8.error("initSpi","Missing IvParameters");
            throw new InvalidAlgorithmParameterException("IvParameters expected");
        }
        
        // An empty IV array counts as no IV, so both the IV and its hex form are cleared and a
        // default IV is chosen later for CBC.
        if ((params != null) && (((IvParameterSpec) params).getIV().length != 0))
        {
            setIv(((IvParameterSpec)params).getIV());
            if(params instanceof HexIvParameterSpec)
            {
                setHexIv(((HexIvParameterSpec)params).getHexIV());
            }
            else 
            {
                setHexIv(null);
            }
            int algbklen = getIv().length;
            if (algbklen != 16)
            {
                logger8.error("initSpi","Iv length must be 16");
                throw new InvalidAlgorithmParameterException(
                    "Iv length must be 16");
            }
        }
        else
        {
            setIv((byte[])null);
          setHexIv(null);
        }

    
    }

    /**
     * ARIA works on 128-bit blocks regardless of key length.
     */
    @Override
    protected int engineGetBlockSize()
    {
        return 16;
    }

    /**
     * Only validates the padding name, which is matched case-sensitively; the padding actually
     * used was fixed by the transformation name in the constructor, so a valid call changes
     * nothing.
     */
    @Override
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        if (padding == null)
        {
            throw new IllegalArgumentException("Null padding");
        }
        else if (padding.equals("PKCS5Padding"))
        {
        }
        else if (padding.equals("NoPadding"))
        {
        }
        else
        {
            logger8.error("engineSetPadding","No such padding: " + padding);
            throw new NoSuchPaddingException("No such padding: " + padding);
        }
    }

    /**
     * Accepts only "CBC" and "ECB" (case-sensitive) and, like engineSetPadding, changes no state,
     * because the mode comes from the transformation name.
     */
    @Override
    protected void engineSetMode(String aesMode)
        throws NoSuchAlgorithmException
    {
        if (aesMode == null)
        {
            throw new IllegalArgumentException("Null padding");
        }
        else if (aesMode.equals("CBC"))
        {
        }
        else if (aesMode.equals("ECB"))
        {
        }
        else
        {
            logger8.error("engineSetMode","No such algorithm mode: "
                + aesMode);
            throw new NoSuchAlgorithmException("No such algorithm mode: "
                + aesMode);
        }
    }

    /**
     * When the local cipher is ready, the size comes from Bouncy Castle's getOutputSize, plus 3
     * bytes for the version header when encrypting under a versioned key.
     */
    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        if (localCipher != null && localInit)
        {
            try
            {
                if (_opmode == Cipher.ENCRYPT_MODE && _key.isVersioned())
                {
                    return (bufferedBlockCipher.getOutputSize(inputLen) + 3);
                }
                else
                {
                    return bufferedBlockCipher.getOutputSize(inputLen);
                }
            } catch (Exception e)
            {
                logger8.error("engineGetOutputSize","Exception occurred. {}", e);
                throw new NAEException(e);

            }
        }
        else
        {
            // Without a ready local cipher the size is estimated from the running byte counters.
            // Decryption returns the bytes not yet processed; encryption rounds up to the next
            // whole block, adding a full block when already aligned, as padding does. Examples:
            // total 20 gives 32, total 32 gives 48, and a versioned key adds 3 to either.
            if (_opmode == Cipher.DECRYPT_MODE)
            {
                return (int) (getTotalBytes(inputLen) - getProcessedBytes());
            }
            else
            {
                if (_key.isVersioned())
                {
                    return (int) (((getTotalBytes(inputLen) / 16L + 1L) * 16L) - getProcessedBytes() + 3);
                }
                else
                {
                    return (int) (((getTotalBytes(inputLen) / 16L + 1L) * 16L) - getProcessedBytes());
                }
            }
        }

    }

    /**
     * One AlgorithmElement per fixed transformation, shared by every instance of the nested class
     * that uses it.
     */
    private static final AlgorithmElement cbcNoPaddingAlgName = new AlgorithmElement(
        "ARIA/CBC/NoPadding");

    private static final AlgorithmElement cbcPkcs5PaddingAlgName = new AlgorithmElement(
        "ARIA/CBC/PKCS5Padding");
    
    private static final AlgorithmElement ecbNoPaddingAlgName = new AlgorithmElement(
                        "ARIA/ECB/NoPadding");    
    private static final AlgorithmElement ecbPkcs5PaddingAlgName = new AlgorithmElement(
                            "ARIA/ECB/PKCS5Padding");

    /**
     * Unpadded CBC variant: input must be block-aligned, and the size estimate adds no padding
     * block.
     */
    public static final class CBCNoPadding extends NAEARIACipher
    {

        public CBCNoPadding()
        {
            super(cbcNoPaddingAlgName);
        }

        /**
         * Rejects lengths that are not a multiple of 16; for example 32 passes and 20 fails.
         */
        @Override
        boolean acceptsInputLength(int count)
        {
            return count % 16 == 0;
        }

        /**
         * Unlike the base estimate, aligned input adds no block: total 32 gives 32, while 20 is
         * still rounded to 32. Both subtract the processed bytes and add 3 for a versioned key.
         */
        @Override
        protected int engineGetOutputSize(int inputLen) {

            long totalBytes = getTotalBytes(inputLen);
            boolean versioned = false;
            // If asking the key whether it is versioned throws, a positive getKeyV() is taken as
            // versioned instead, so sizing still succeeds.
            try
            {
                versioned = this._key.isVersioned();
            } catch(NAEException e)
            {
                 if(_key.getKeyV() > 0 )
                     versioned = true;
            }
            if ((totalBytes % 16) == 0)
            {
                if (!versioned)
                    return (int) (totalBytes - getProcessedBytes());
                else
                    return (int) (totalBytes - getProcessedBytes() + 3);
            }
            else
            {
                if (!versioned)
                    return (int) (((totalBytes / 16 + 1) * 16) - getProcessedBytes());
                else
                    return (int) (((totalBytes / 16 + 1) * 16) - getProcessedBytes() + 3);
            }
        }

    }

    /**
     * PKCS5-padded CBC variant; it keeps the base class's sizing and its acceptance of any input
     * length.
     */
    public static final class CBCPKCS5Padding extends NAEARIACipher
    {

        public CBCPKCS5Padding()
        {
            super(cbcPkcs5PaddingAlgName);
        }

    }

    /**
     * Unpadded ECB variant with the same alignment rule and size estimate as CBCNoPadding.
     */
    public static final class ECBNoPadding extends NAEARIACipher
    {

        public ECBNoPadding()
        {
            super(ecbNoPaddingAlgName);
        }

        @Override
        boolean acceptsInputLength(int count)
        {
            return count % 16 == 0;
        }

        /**
         * Same calculation as CBCNoPadding: aligned totals add no block, other totals round up to
         * the next multiple of 16, and a versioned key adds 3 header bytes.
         */
        @Override
        protected int engineGetOutputSize(int inputLen) {

            long totalBytes = getTotalBytes(inputLen);
            boolean versioned = false;
            try
            {
                versioned = this._key.isVersioned();
            } catch(NAEException e)
            {
                 if(_key.getKeyV() > 0 )
                     versioned = true;
            }
            if ((totalBytes % 16) == 0)
            {
                if (!versioned)
                    return (int) (totalBytes - getProcessedBytes());
                else
                    return (int) (totalBytes - getProcessedBytes() + 3);
            }
            else
            {
                if (!versioned)
                    return (int) (((totalBytes / 16 + 1) * 16) - getProcessedBytes());
                else
                    return (int) (((totalBytes / 16 + 1) * 16) - getProcessedBytes() + 3);
            }
        }
    }
    
    /**
     * PKCS5-padded ECB variant; padding lets it accept any input length and use the base size
     * estimate.
     */
    public static final class ECBPKCS5Padding extends NAEARIACipher
    {

        public ECBPKCS5Padding()
        {
            super(ecbPkcs5PaddingAlgName);
        }

    }
   
    /**
     * Nothing to reset here: the local Bouncy Castle cipher is reset after each doFinal instead.
     */
    @Override
    void resetState()
    {
    }

    /**
     * Padded transformations accept any length; only the NoPadding subclasses override this.
     */
    @Override
    boolean acceptsInputLength(int count)
    {
        return true;
    }

    /**
     * Allocating form of doFinal: it sizes a scratch buffer, delegates to the five-argument
     * overload and returns only the bytes that overload reports.
     */
    @Override
    public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        if(logger8.isInfoEnabled())
            logger8.entry("engineDoFinal");
    
        
        if(logger8.isDebugEnabled()) {
            if(_key != null) {
                logger8.debug("engineDoFinal", "engineDoFinal 1: .......................Operation" + _key.currentOperation
                        + ".........................");
            }
            logger8.debug("engineDoFinal","param input.length = {}", (input == null) ? -1 : input.length);
            logger8.debug("engineDoFinal","param inputOffset = {}", inputOffset);
            logger8.debug("engineDoFinal","param inputLen = {}", inputLen);
        
            logger8.debug("engineDoFinal","at start _sendBufferCount = {}", getSendBufferCount());
            logger8.debug("engineDoFinal","at start _sentBytes = {}", getSentBytes());
        }

        int result = 0;
        byte[] tmp = null;

        // Lazy initialization: the first call sets up the cipher unless encryptAll is set, in
        // which case the five-argument overload handles encryption for all key versions itself.
        if (!isUpdateInit() && !encryptAll)
        {
            initializeCipher();
            setUpdateInit(true);
        }

        // Null input is treated as empty, so a finish-only call still flushes buffered data.
        if(input == null) {
            input = getEmptyBytes();
        }
        
        // Chained operations and keys that are not NAESecretKey get a fixed 8196-byte buffer
        // rather than a computed size.
        if(this._chainedOperations != null) {
            tmp = new byte[8196];
        }
        else if(encryptAll) {
            // encryptAll yields one ciphertext per active key version, so the buffer is versions
            // times the per-version size; for example 2 versions at 35 bytes give 70.
            int len = 0;
            try {
                len = ((_key.getActiveKeyVersions() * engineGetOutputSize( inputLen))); 
                
            } catch(NAEException ex) {
                logger8.error("engineDoFinal", "Cannot get active versions of the key " + ex.getMessage());
            } catch (InvalidParameterException ex) {
                logger8.error("engineDoFinal", "Cannot get active versions of the key " + ex.getMessage());
            }
            // A zero size is fatal only when the symmetric cache is disabled; with the cache on,
            // the real output comes from the encryptAll buffer further down.
            if(len == 0 && !isSymmetricCacheEnabled()) {
                logger8.error("engineDoFinal", "Cannot get active versions of the key.");
                throw new NAEException("Cannot get active versions of the key.");
            }
            tmp = new byte [len];
        }
        else if(_disearch)
        {
            // A search over data sized for every active and restricted version of the key; if both
            // counts are 0 there is nothing to search with, so it fails.
            int len =  (_key.getActiveKeyVersions() * engineGetOutputSize( inputLen)); 
            len = len + (_key.getRestrictedKeyVersions() * engineGetOutputSize( inputLen)); 
            if(len == 0)
            {
                logger8.error("engineDoFinal", "Cannot get active versions of the key.");
                throw new NAEException("Cannot get active versions of the key.");
            }
                
            tmp = new byte [len];
        }
        else if(!(_key instanceof NAESecretKey)) {
            tmp = new byte[8196];
        }
        else
            tmp = new byte[engineGetOutputSize(inputLen)];

        try
        {
            result = engineDoFinal(input, inputOffset, inputLen, tmp, 0);
            if (logger8.isDebugEnabled()){
            	logger8.debug("engineDoFinal", "engineDoFinal1 engineDoFinal2 call result : "+ result);
            }
        } catch (ShortBufferException e)
        {
            logger8.error("engineDoFinal","Short output buffer: {}", e);
            throw new NAEException(e.getMessage());
        }
        // A result of -1 from the remote path means the operation failed.
        if (result == -1)
        {
            logger8.error("engineDoFinal","Crypto failed.");
            throw new NAEException("Crypto failed");
        }

        byte[] retBuf = new byte[result];
       
        // For encryptAll the filled buffer built by the encrypt-all handling replaces tmp; the
        // stored buffer is then dropped so the next call doesn't reuse it.
        if(get_encryptAllBuf() != null && get_encryptAllBuf().length > 0) {
            if(encryptAll)
                tmp = get_encryptAllBuf();
            set_encryptAllBuf(null);
        }
        if (logger8.isDebugEnabled()) {
            logger8
            .debug("engineDoFinal",
                "Tmp: " + tmp.length + "retbuf: " + retBuf.length +"result: "+ result);
           
        }
        // Copies exactly result bytes, which trims the oversized scratch buffer to the real output
        // length.
        System.arraycopy(tmp, 0, retBuf, 0, result);
        if(logger8.isInfoEnabled())
            logger8.exit("engineDoFinal", result );
        return retBuf;
    }
    
    /**
     * Main final-block routine. It runs on the local Bouncy Castle cipher when localCipher is set,
     * handling the key-version header in both directions, and otherwise delegates to
     * remoteDoFinal.
     */
    @Override
    public int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {
        
        
        if(logger8.isDebugEnabled()) {
            if (_key != null) {
                logger8.debug("engineDoFinal","...................engineDoFinal 2................." + isUpdateInit() +"operation: "  +_opmode+ " encryptAll : " + encryptAll);
                logger8.debug("engineDoFinal","Key state now  : " + _key);
            }
            logger8.debug("engineDoFinal","param input.length = {}", (input == null) ? -1 : input.length);
            logger8.debug("engineDoFinal","param inputOffset = {}", inputOffset);
            logger8.debug("engineDoFinal","param inputLen = {}", inputLen);
        
            logger8.debug("engineDoFinal","param output.length = {}", (output == null) ? -1 : output.length);
            logger8.debug("engineDoFinal","param outputOffset = {}", outputOffset);
        
            logger8.debug("engineDoFinal","at start _sendBufferCount = {}", getSendBufferCount());
            logger8.debug("engineDoFinal","at start _sentBytes = {}", getSentBytes());
        }
        // The original length is kept because inputLen may drop by 3 once a header is stripped,
        // while remote calls need the full input, header included.
        int initialInputLen = inputLen;
        Key _encKey = null;

        
        // encryptAll with a cached symmetric key is handled locally in one step when the key is
        // exportable or key info failed. Otherwise the remote cipher is set up, and nulling both
        // local ciphers sends the rest of this call down the remote path.
        if(encryptAll && _opName == getEncryptOp() && isSymmetricCacheEnabled()) {
            if(_key.isSymmetric()) {
                if(this.isKeyInfoError() || _key.isExportable()){
                    int s =  handleLocalEncryptAll(input, inputOffset, inputLen,
                            output, outputOffset);
                    return s;
                } else {
                    
                    if(logger8.isWarnEnabled())
                        logger8.warn("engineDoFinal","Key is not Exportable doing operation remotely #all");
                    initRemoteCipher();
                    
                    localCipher = null;
                    bufferedBlockCipher = null;
                    
                    
                }
            }
            else
                throw new NAEException("EncryptAll with Asymetric key, Operation Not Supported");
        }
        // An expired local cipher forces initializeCipher to run again below, because the
        // update-init flag is cleared.
        if(isLocalCipherExpired()) {
            setUpdateInit(false);
            updateLocalInit = false;
        }
        // A later decryption with a versioned key is reinitialized only when the input's header
        // names a different key version than the current setup.
        if (!isUpdateInit() && !encryptAll)
        {
            initializeCipher();
            setUpdateInit(true);
        } else if (_opmode == Cipher.DECRYPT_MODE && _key != null && _key.isVersioned() && hasKeyVersionChanged(initialInputLen, input, inputOffset)) {
            initializeCipher();
        }
        
        if(input == null) {
            input = getEmptyBytes();
        }
        
        // A null localCipher here means local mode was never enabled or was given up, so the call
        // skips to remoteDoFinal at the end.
        if (localCipher != null)
        {

            byte[] ciphertext = null;
            int ret = 0;
            byte[] iv = null;
            try
            {
                // Decryption is set up here rather than in initializeCipher, because the key
                // version must come from the ciphertext header; !localInit limits this to the
                // first pass.
                if (_opmode == Cipher.DECRYPT_MODE && !localInit)
                {
                    if (logger8.isDebugEnabled())
                        logger8.debug("engineDoFinal",".................DECRYPT MODE......................");
                    NAESessionInterface session;
                    session = _key.getSession();
                    if (session == null)
                        session = DalberexProvider.getDefaultSession();
                    String name = _key.getName();

                    NAEKey key = null;

                    // A fresh key object is looked up by name, typed like the bound key; for a
                    // private key the encryptAll setting is carried over.
                    if (_key instanceof NAESecretKey)
                    {
                        key = NAEKey.getSecretKey(name, session);                       
                    }
                    else if (_key instanceof NAEPublicKey)
                    {
                        key = NAEKey.getPublicKey(name, session);
                    }
                    else
                    {
                        key = NAEKey.getPrivateKey(name, session);
                        if (_key != null)
                            key._encryptAll = _key._encryptAll;
                    }

                    // -1 marks an unknown version when the lookup throws; it is not 0, so the
                    // header branch below is still taken.
                    int thisKeyVersion = -1;
                    try
                    {
                        thisKeyVersion = this._key.getKeyVersion();
                    } catch (NAEException ex)
                    {
                        logger8.error("engineDoFinal", "DECRYPT MODE: Error in getting KeyVersion: "+ ex.getMessage());
                    }catch (InvalidParameterException ex)
                    {
                        logger8.error("engineDoFinal", "DECRYPT MODE: Error in getting KeyVersion: "+ ex.getMessage());
                    }
                    
                    if (name != null || thisKeyVersion != 0){
                    	
                        int version = -1;
                        // Version 0 means no header is expected; version stays -1, and the else
                        // branch below pins version 0 before fetching the key.
                        if (thisKeyVersion == 0)
                        {
                            ciphertext = new byte[inputLen];
                        }
                        else
                        {
                            // the input starts with a 3-byte version header
                            int size = inputLen - 3;
                             // Input of 3 bytes or less holds only a header. A non-exportable key
                             // decrypting goes remote with the full input; every other case
                             // returns 0 bytes written.
                             if(size <= 0)
                             {
                                 if (!this.isKeyInfoError() && !_key.isExportable() && _opName == getDecryptOp())
                                 {
                                     return remoteDoFinal(input, inputOffset,
                                             initialInputLen, output, outputOffset, false);
                                 }
                                 return 0;
                             }
                            ciphertext = new byte[size];

                             // The returned version drives the key selection below, and
                             // ciphertext, sized inputLen - 3, is the buffer that gets decrypted
                             // later.
                             version = this.readVersionHeader(input, inputOffset,
                                inputLen, ciphertext);
                        }
                        if (version > 0) {   //thisKeyVersion is non zero and version is greater than 0
                            if (logger8.isDebugEnabled())
                              logger8.debug("engineDoFinal","this key version " + thisKeyVersion + " Header Version info: " + version  );
                            if (version != thisKeyVersion) {    // key versions do not match , reset the key to the version we got from the header 
                                if (logger8.isDebugEnabled())
                            	    logger8.debug("engineDoFinal","Setting Keyversion and calling resetinfo");
                                _key.setKeyVersion(version);                                
                            }
                            // From here on, inputLen excludes the header. Marking the header as
                            // read stops the block further down from stripping it a second time.
                            inputLen = inputLen - 3; 
                            this.setVersionedKey(true);
                            setHeaderRead(true);
                            this.verifyKeyVersion();
                            _encKey = session.getLocalKey(_key);
                            DalberexUtils.clearSpecKeyData(_encKey);
                            if (_encKey == null)
                            {
                                if (logger8.isErrorEnabled())
                                    logger8.error("engineDoFinal","Cannot get key for local encryption.");
                                
                                // Without a local key, the only way forward is remote decryption
                                // of a non-exportable key. The header flag is cleared so the
                                // remote side reads the header itself, and the original length is
                                // passed.
                                if (this.isKeyInfoError() || _key.isExportable() || _opName != getDecryptOp())
                                {
                                    throw new InvalidKeyException("Cannot get key for local encryption.");
                                } else
                                {
                                    if(logger8.isWarnEnabled())
                                        logger8.warn("engineDoFinal","Key is not Exportable doing operation remotely");
                                    this.setVersionedKey(true);
                                    setHeaderRead(false);
                                    return remoteDoFinal(input, inputOffset,
                                        initialInputLen, output, outputOffset, true);
                                }
                            }
                        } else {    // no version found in the header
                            // No header version: the key is pinned to version 0 before its local
                            // material is fetched.
                            _key.setKeyVersion(0);
                            this.verifyKeyVersion();
                            _encKey = session.getLocalKey(_key);
                            DalberexUtils.clearSpecKeyData(_encKey);
                            if (_encKey == null)
                            {
                                if (logger8.isErrorEnabled())
                                    logger8.error("engineDoFinal","Cannot get key for local encryption.");
                                
                                if (this.isKeyInfoError() || _key.isExportable() || _opName != getDecryptOp())
                                {
                                    throw new InvalidKeyException("Cannot get key for local encryption.");
                                } else
                                {
                                    if(logger8.isWarnEnabled())
                                        logger8.warn("engineDoFinal","Key is not Exportable doing operation remotely");
                                    setHeaderRead(false);
                                    return remoteDoFinal(input, inputOffset,
                                        initialInputLen, output, outputOffset, true);
                                    
                                }
                            }                        
                        }
                    } 
                             
                            // Runs for every case that gets this far, including a null name with
                            // version 0, and fails with InvalidKeyException if no local key can be
                            // obtained even after verifying the version.
                            _encKey = session.getLocalKey(_key);
                            DalberexUtils.clearSpecKeyData(_encKey);
                            if (_encKey == null)
                            {
                                name = null;
                                if(isSameKey() == false || _encKey == null)
                                    this.verifyKeyVersion();
                               
                                if (_encKey == null)
                                {
                                    throw new InvalidKeyException("Cannot get key for local encryption.");
                                }
                            }
                       
                    
                    if (logger8.isDebugEnabled()){
                		logger8.debug("engineDoFinal","User Supplied Iv: "+isUserSuppiedIv());
                	}
                    // need to check if this is a bulkoperation and the user supplied a paramterspec to be used for setting up cipher
                    if(bulkOperation != null && bulkOperation.isBulkOperation())
                    {
                        AlgorithmParameterSpec spec = bulkOperation.getUserProvidedSpec(); 
                        if(spec != null)
                        {
                            // Records whether the IV came from the caller, which decides below
                            // between that IV and the session's default IV.
                            this.setUserSuppiedIv(true);
                            this._paramSpec = spec;
                        }
                        else
                        {
                            this.setUserSuppiedIv(false);
                            this._paramSpec = bulkOperation.getDefaultSpec();
                        }
                    }
                    // Same mode extraction as initializeCipher: "ARIA/ECB/NoPadding" gives "ECB",
                    // and the bare "ARIA" gives null.
                    String algMode = null;
                    int firstIndex = this._algName.getAlgorithmName().indexOf('/');
                    int lastIndex = this._algName.getAlgorithmName().lastIndexOf('/');
                 
                    if (firstIndex != -1 && lastIndex != -1) {
                        algMode = this._algName.getAlgorithmName().substring(
                            firstIndex + 1, lastIndex);
                    }
                    // A caller IV is rejected for ECB, for example a 16-byte IV with
                    // "ARIA/ECB/NoPadding"; for CBC it is used as given.
                    if(this._paramSpec != null && isUserSuppiedIv()) {
                        if (((IvParameterSpec)this._paramSpec).getIV() != null && ((IvParameterSpec)this._paramSpec).getIV().length > 0 && "ECB".equalsIgnoreCase(algMode)){
                                logger8.error("initilizeCipher","IV is not required in case of ECB mode" + this._algName.getAlgorithmName());
                                throw new NAEException("IV is not required in case of ECB mode" + this._algName.getAlgorithmName());
                        }
                        iv = ((IvParameterSpec) this._paramSpec).getIV();
                    }
                    else if (algMode != null && !algMode.equals("ECB") && !algMode.equals(" "))
                    {
                        String keyname = _key.getName();
                        keyname = keyname + "#" + _key.getKeyVersion();
                        iv = session.getLocalDefaultIV(keyname);
                        if (iv == null)
                        {
                            iv = generateDefaultIvFromKey();
                        }
                        this._paramSpec = new IvParameterSpec(iv);
                    }
                    // Local decryption here has no FIPS path, so FIPS mode ends with an error.
                    if(Config.s_fipsMode) {
                        logger8.error("engineDoFinal","Local encryption failed with FIPS provider. {}  algorithm is not supported in FIPS mode." , _algName.getAlgorithmName());
                        throw new NAEException("Local encryption failed with FIPS provider. " + _algName.getAlgorithmName() + " algorithm is not supported in FIPS mode.");
                    }
                    
                    // Fetched only for the debug line; isProtocolOne fetches its own copy, and
                    // this one is cleared right after.
                    _encKey = session.getLocalKey(_key);
                    
                    if(_encKey != null) {
                        if(logger8.isDebugEnabled())
                            logger8.debug("engineDoFinal","Decrypt: local init done: " + _encKey.getEncoded() +
                                    " other: " + _encKey.getFormat() + " _encKey: " + _encKey.getAlgorithm());
                     }
                    
                    // Keys bufferedBlockCipher for decryption (opmode is not 1) with the key and
                    // IV chosen above.
                    isProtocolOne();
                    
                    DalberexUtils.clearSpecKeyData(_encKey);
                    
                    if(logger8.isDebugEnabled())
                        logger8.debug("engineDoFinal","engineDoFinal3 bufferedBlockCipher initialized ");

                    localInit = true;
                    
                }

                
                // Checked on every call, not only on the first, so a policy change for the key
                // name applies to later messages.
                validateKeyOperation(_key.getName(), _opmode);
                
                // On later calls with a versioned key the header is still at the front of the
                // input, so it is stripped into ciphertext here, 3 bytes shorter than the input.
                if (inputLen > 0 && isVersionedKey() && !isHeaderRead())
                {
                    if(logger8.isDebugEnabled())
                    logger8.debug("engineDoFinal","versionedKey && !headerRead");
                    ciphertext = new byte[inputLen - 3];
                    readVersionHeader(input, inputOffset, inputLen,
                        ciphertext);
                    setHeaderRead(true);
                }

                // Stripped ciphertext is decrypted from its own buffer; otherwise the input is
                // processed in place from inputOffset.
                if (isHeaderRead() && ciphertext != null)
                {
                    if(Config.s_fipsMode) {
                        logger8.error("engineDoFinal","Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode." , _algName.getAlgorithmName());
                        throw new NAEException("Local encryption failed with FIPS provider. " + _algName.getAlgorithmName() + " algorithm is not supported in FIPS mode.");
                    }
                    // The buffer is sized by engineGetOutputSize. processBytes writes from offset
                    // 0, and doFinal appends after it at offset ret, so ret ends as the total
                    // output length.
                    byte[] tempresults = new byte[this.engineGetOutputSize(ciphertext.length)];
                    if (ciphertext != null && ciphertext.length != 0)
                    {
                       
                    	ret = this.bufferedBlockCipher.processBytes(ciphertext, 0,
                            ciphertext.length, tempresults,0);
                    }


                    ret += this.bufferedBlockCipher.doFinal(tempresults,ret);
                    // The caller's output must have ret bytes free from outputOffset; if not, the
                    // copy throws and the catch below rethrows it as NAEException.
                    System.arraycopy(tempresults, 0, output, outputOffset, ret);
                }
                else
                {
                    if(Config.s_fipsMode) {
                        logger8.error("engineDoFinal","Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode." , _algName.getAlgorithmName());
                        throw new NAEException("Local encryption failed with FIPS provider. " + _algName.getAlgorithmName() + " algorithm is not supported in FIPS mode.");
                    }
                    
                    // Same two-step processBytes then doFinal as above; empty input skips
                    // processBytes, so only the final block or padding is produced.
                    byte[] tempresults = new byte[this.engineGetOutputSize(inputLen)];
                    if (input != null && inputLen != 0)
                    {
                    	ret = this.bufferedBlockCipher.processBytes(input,
                            inputOffset, inputLen, tempresults,0);

                    }

                    ret += this.bufferedBlockCipher.doFinal(tempresults,ret);
                    System.arraycopy(tempresults, 0, output, outputOffset, ret);

                }
                
                // Info-level audit record with the session user and the key's policy result.
                if(logger8.isInfoEnabled())
                    logger8.info("engineDoFinal","[{}] [-] [{}] [{}] [op={}] [{}] {}", null, _key.getSession() != null ? _key.getSession().getUser() : "", null, "CryptFinal", 
                                                             enforcePolicyForKey(_key), "Success"      );
                
                    
                // Cleared so the next message's header is read again.
                setHeaderRead(false);

                // Encryption adds the key-version header unless the file path already wrote one;
                // the returned length replaces ret, so it includes the header bytes.
                if (_opmode == Cipher.ENCRYPT_MODE )
                {
                    if(!isHeaderWritten())
                    ret = this.writeVersionHeader(_key.getKeyVersion(), output,outputOffset,
                        ret);
                }

                setHeaderWritten(false);

                return ret;
            } catch (IOException e)
            {
                logger8.error("engineDoFinal","Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                throw new NAEException( e);
            } catch (XMLException e)
            {
                logger8.error("engineDoFinal","Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                throw new NAEException(e);
            } catch (InvalidKeyException e)
            {
                logger8.error("engineDoFinal","Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                throw new NAEException(e);
            } catch (IllegalStateException e)
            {
                logger8.error("engineDoFinal","Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                throw new NAEException(e);
            } catch (IllegalArgumentException e)
            {
                logger8.error("engineDoFinal", "Invalid Algorithm Parameter. {}", e);
                throw new NAEException(e);
            } catch (SecurityException e)
            {
                logger8.error("engineDoFinal", "Security exception. {}", e);
                throw new NAEException(e);
            } catch (Exception e)
            {
                logger8.error("engineDoFinal", "Exception occurred. {}", e);
                throw new NAEException(e);
            }finally
            {

                // Resetting returns the Bouncy Castle cipher to the state it had right after init,
                // with the same key and starting IV, ready for the next message; cleanup errors
                // are only logged so they can't hide the result or the earlier exception.
                try {
                    logger8.debug("engineDoFinal"," resetting Cipher");
                    this.bufferedBlockCipher.reset();
                    if(_key != null){ _key.clearKeyData();}
                    DalberexUtils.clearSpecKeyData(_encKey);
                     
                } catch (Throwable e) {
                    logger8.error("engineFinal","Local cipher reset error: " + e.getMessage());
                }
            }
        }
        int result = 0;
        
        // Reached when there is no local cipher; the remote side gets the original length, header
        // included.
        result = remoteDoFinal(input, inputOffset,
            initialInputLen, output, outputOffset, true);

        return result;
    }

    /**
     * Builds the Bouncy Castle parameters from the session's local key and inits
     * bufferedBlockCipher. CBC transformations need an IV from _paramSpec, while ECB and the bare
     * "ARIA" get only the key. Any failure, including a missing key or IV, is rethrown as
     * NAEException carrying only the message.
     */
    void isProtocolOne() throws NAEException
    {
        CipherParameters cipherParams = null;
        Key _encKey = null;
        boolean encrypt = false;
        try {
            // Only opmode 1 (Cipher.ENCRYPT_MODE) inits for encryption; every other mode inits for
            // decryption.
            encrypt = (_opmode == 1) ? true : false; 
            NAESessionInterface session;
            session = _key.getSession();
            // Same default-session fallback as initializeCipher, but the result is not stored on
            // the key.
            if (session == null)
        
                try {
                    session = DalberexProvider.getDefaultSession();
                } catch (IOException e) {
                    logger8.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                    throw new NAEException(e);
                } catch (XMLException e) {
                    logger8.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                    throw new NAEException(e);
                }

            _encKey = session.getLocalKey(_key);                
            
            if (_algName.getAlgorithmName() != null && _algName.getAlgorithmName().contains("CBC")) { 
                byte[] iv = null;
                try {
                    // A null _paramSpec makes this throw NullPointerException, which is turned
                    // into "CBC requires IV."; a non-null IV must be exactly 16 bytes.
                    iv = ((IvParameterSpec)this._paramSpec).getIV();
    			    if(iv != null && iv.length != 16)
    				{
    					throw new InvalidAlgorithmParameterException("IV length must be 16");
    				}
                } catch (NullPointerException e) {
                	throw new InvalidAlgorithmParameterException("CBC requires IV.");
                }                
            	cipherParams = new ParametersWithIV(new KeyParameter(
                	_encKey.getEncoded()), iv);
            }
            else {
            	cipherParams = new KeyParameter(_encKey.getEncoded());
            }
            // Re-init replaces any earlier key and IV, so calling this again, for example after a
            // key version change, switches the cipher cleanly.
            this.bufferedBlockCipher.init(encrypt, cipherParams);
        } catch (Exception e) {
            logger8.error("Local encryption failed with {} provider. {}", "DalberexProvider", e);
            throw new NAEException(e.getMessage());
        } finally {          
            // Clears the fetched key on success and on failure alike.
            DalberexUtils.clearSpecKeyData(_encKey);
        }
            
    }
    
    /*
     * Encrypts or decrypts a file locally when the symmetric key cache is enabled,
     * otherwise processes it through the given cipher.
     */
    public void update(String srcFileName, String destFileName, int blockSize, Cipher cipher)
            throws ShortBufferException, IllegalStateException, IOException,InvalidKeyException,
            XMLException, FipsException, InvalidAlgorithmParameterException, NAEException {
        // Initializes once per cipher, then chooses the path: with the symmetric cache disabled
        // the caller's Cipher does the work; otherwise the local Bouncy Castle cipher does,
        // according to opmode.
        try {
            if (!isUpdateInit()) {
                initializeCipher();
                setUpdateInit(true);
            }

            if (!isSymmetricCacheEnabled()) {
                setFileOperation(true);
                // Marks the operation as a file operation before streaming through the caller's
                // Cipher, which must already be initialized by the caller.
                processFileWithCipher(srcFileName, destFileName, blockSize, cipher);
                return;
            }

            // Only the encrypt and decrypt modes are handled; any other opmode returns without
            // touching either file.
            if (_opmode == Cipher.ENCRYPT_MODE) {
                encryptFile(srcFileName, destFileName, blockSize);
            } else if (_opmode == Cipher.DECRYPT_MODE) {
                decryptFile(srcFileName, destFileName, blockSize);
            }
        }
        catch (Exception e) {
            logger8.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
            throw new NAEException(e.getMessage());
        }
    }
    
    /**
     * Streams the source file through bufferedBlockCipher, which initializeCipher keyed earlier,
     * into the destination file, writing the key-version header before the first chunk for
     * versioned keys.
     */
    private void encryptFile(String srcFile, String destFile,int blockSize) throws IOException, NAEException        
    {
if(logger8.isInfoEnabled())
            logger8.entry("doFileEncryptOperation");
        
        FileInputStream fin = null;
        FileOutputStream fos = null;
        FilterInputStream cipherinputStream = null;
        
        try{            
            fin = new FileInputStream(srcFile);
            cipherinputStream = new CipherInputStream(fin,bufferedBlockCipher);
            fos = new FileOutputStream(destFile);
            byte[] inbuf = new byte[blockSize];
          
            // For a versioned key the first chunk is read into a buffer 3 bytes larger (1027 for a
            // blockSize of 1024). writeVersionHeader puts the header in front and returns the new
            // length, and headerWritten stops a second header.
            if(_key.checkVersioned()){
                byte[] output = new byte[inbuf.length + 3];
                int in = cipherinputStream.read(output, 0, inbuf.length);
                int write = this.writeVersionHeader(_key.getKeyVersion(), output, 0, in);
                fos.write(output, 0, write);
                setHeaderWritten(true);
            }
            
            int inlen = 0; 
            // Copies the remaining cipher output chunk by chunk until the stream ends; the padding
            // block is emitted when the stream reaches the end of the source file.
            while((inlen = cipherinputStream.read(inbuf)) != -1){
                fos.write(inbuf,0,inlen);
            }
        }catch (Exception e) {

        	logger8.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
        	 throw new NAEException(e.getMessage());

        } finally{
            // Closing the cipher stream also closes the file stream it wraps.
            if(fos != null){
                fos.close();
            }
            if(cipherinputStream != null){
                cipherinputStream.close();
            }
            
        }
    
      
    }
    
    /**
     * Decrypts a file locally. A versioned file's 3-byte header sets the key version and keys the
     * cipher through applyVersionHeader; otherwise the IV is settled and the cipher is keyed
     * directly. The rest of the file is then streamed through the cipher.
     */
    private void decryptFile(String srcFileName, String destFileName, int blockSize)
            throws IOException,XMLException,InvalidKeyException,FipsException,InvalidAlgorithmParameterException,NAEException {
        if(logger8.isInfoEnabled())
            logger8.entry("doFileDecryptOperation");
        
        FileOutputStream fos = null;
        FileInputStream fin = null;
        FilterInputStream cipherinputStream = null;
      
        try {
          
            fin = new FileInputStream(srcFileName);
            if(_key.checkVersioned()){
                byte[] version = new byte[3];
                // Reads the header before the cipher stream is created, so the stream starts at
                // the first ciphertext byte.
                fin.read(version, 0, 3);
                applyVersionHeader(version);                
            }
            else {
                byte[] iv = null;
                // A name without "ECB" needs an IV. A missing spec throws NullPointerException,
                // which leads to the session default for "name#version" or an IV derived from the
                // key; a missing session is handled the same way.
                if (this._algName != null && !this._algName.getAlgorithmName().contains("ECB")) {
                    try {
                        iv = ((IvParameterSpec) this._paramSpec).getIV();
                    } catch (NullPointerException npe) {
                        
                        String keyname = this._key.getName();
                        keyname = keyname + "#" + this._key.getKeyVersion();
                        try {
                            iv = session.getLocalDefaultIV(keyname);
                        } catch (NullPointerException e) {
                            iv = generateDefaultIvFromKey();
                        }
                        if (iv == null) {
                            iv = generateDefaultIvFromKey();
                        }
                        this._paramSpec = new IvParameterSpec(iv);
                }
                }
                // Re-keys the cipher for decryption with the IV settled above, replacing the setup
                // done by initializeCipher.
                isProtocolOne();    
                
            }
                cipherinputStream = new CipherInputStream(fin, bufferedBlockCipher); 
                fos = new FileOutputStream(destFileName);
                byte[] inbuf = new byte[blockSize];
             
                int inlen = 0;
                while((inlen=cipherinputStream.read(inbuf))!=-1){
                    fos.write(inbuf,0,inlen);
                }
        }catch (Exception e) {
            logger8.error("Local File encryption failed with {} provider. {}", Config.s_JCEProvider, e);
            throw new NAEException(e.getMessage());

           } finally{
               // Both streams are closed on success and on failure; closing fin before the cipher
               // stream that wraps it does not change either.
               if(fos != null){
                 fos.close();
               }
               if(fin != null){
                  fin.close();
              }
               if (cipherinputStream != null){
                 cipherinputStream.close();  
               }
           }
   }
   
    /**
     * Fallback for disabled caching: streams the source through the caller's JCE Cipher into the
     * destination. The nested finally closes the output file even when closing the input stream
     * throws.
     */
    private void processFileWithCipher(String srcFileName, String destFileName, int blockSize, Cipher cipher)
            throws IOException {
        javax.crypto.CipherInputStream cis = new javax.crypto.CipherInputStream(new FileInputStream(srcFileName), cipher);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFileName);
            byte[] inbuf = new byte[blockSize];
            int inlen = 0;

            while ((inlen = cis.read(inbuf)) != -1) {
                fos.write(inbuf, 0, inlen);
            }
        } finally {
            try {
                if (cis != null) {
                    cis.close();
                }
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }
    }

    /**
     * Used by decryptFile with the 3 header bytes: it settles the key version from them, checks
     * that the key can be used locally, chooses the IV and keys the Bouncy Castle cipher. It acts
     * only with a local cipher, in decrypt mode, and before update-local init is done.
     */
    private void applyVersionHeader(byte[] versionData) {
        if (logger8.isInfoEnabled()) {
            logger8.entry("update");
        }

        Key _encKey = null;
        NAEKey key = null;

        if (localCipher != null) {
            try {
                if (_opmode == Cipher.DECRYPT_MODE && !updateLocalInit) {
                    NAESessionInterface session = _key.getSession();
                    if (session == null) {
                        session = DalberexProvider.getDefaultSession();
                    }

                    String name = _key.getName();
                    // File decryption here works only for secret keys; any other key type fails
                    // with NAEException.
                    if (!(_key instanceof NAESecretKey)) {
                        throw new NAEException(name + " is not secret key.");
                    }

                    key = NAEKey.getSecretKey(name, session);
                    int thisKeyVersion = _key.getKeyVersion();

                    // A known version (0 or more) is copied onto the freshly looked-up key.
                    if (_key != null && thisKeyVersion >= 0) {
                        if (logger8.isDebugEnabled()) {
                            logger8.debug("update", "Restore key verison to " + thisKeyVersion);
                        }

                        key.setKeyVersion(thisKeyVersion);
                    }

                    _encKey = session.getLocalKey(_key);
                    DalberexUtils.clearSpecKeyData(_encKey);
                    // When applyNonExportablePloicy returns true, the local key is fetched again;
                    // the fetch after it runs in either case.
                    if (applyNonExportablePloicy(key, isKeyInfoError(), _key.isExportable(), false)) {
                        _encKey = session.getLocalKey(_key);
                        DalberexUtils.clearSpecKeyData(_encKey);
                    }

                    _encKey = session.getLocalKey(_key);
                    DalberexUtils.clearSpecKeyData(_encKey);

                    // Clearing name makes the header step below depend only on a nonzero key
                    // version once the local key is missing.
                    if (_encKey == null) {
                        name = null;
                        if (applyNonExportablePloicy(_key, isKeyInfoError(), _key.isExportable(), false)) {
                            _encKey = session.getLocalKey(_key);
                            DalberexUtils.clearSpecKeyData(_encKey);
                        }

                        if (_encKey == null) {
                            logger8.error("update", "Cannot get key for local encryption.");
                            // Unlike engineDoFinal, the file path has no remote fallback: a
                            // non-exportable key decrypting ends with "Key is unexportable".
                            if (!isKeyInfoError() && !_key.isExportable() && get_opName() == getDecryptOp()) {
                                if (logger8.isWarnEnabled()) {
                                    logger8.warn("update", "engineUpdate() Key is not Exportable doing operation remotely");
                                }

                                setHeaderRead(false);
                                throw new NAEException("Key is unexportable");
                            }
                        }
                    }

                    if (logger8.isDebugEnabled()) {
                        logger8.debug("update", "name: " + name + " thisKeyVersion: " + thisKeyVersion);
                    }

                    if (name != null || thisKeyVersion != 0) {
                        int version = -1;

                        // The header is parsed only for a versioned key; the same 3-byte array is
                        // passed as both source and target.
                        if (thisKeyVersion != 0) {
                            version = readVersionHeader(versionData, 0, 3, versionData);
                        }

                        if (version > 0) {
                            // A header naming another version switches the key to it. If resetInfo
                            // fails, the version is set again so the header's value still holds.
                            if (version != thisKeyVersion) {
                                if (logger8.isDebugEnabled()) {
                                    logger8.debug("update",
                                                  "engineUpdate() version != thisKeyVersion Update the thisKeyVersion to version: "
                                                                  + version);
                                }
                                _key.setKeyVersion(version);

                                try {
                                    _key.resetInfo();
                                    if (logger8.isDebugEnabled()) {
                                        logger8.debug("update", "After reset key info " + _key.getKeyVersion());
                                    }
                                } catch (NAEException ex) {
                                    logger8.error("update", "Error while reseting info:" + ex.getMessage());
                                    logger8.debug("update", "After reset key info " + _key.getKeyVersion());
                                    _key.setKeyVersion(version);
                                } catch (InvalidParameterException ex) {
                                    logger8.error("update", "Error while reseting info:" + ex.getMessage());
                                    logger8.debug("update", "After reset key info " + _key.getKeyVersion());
                                    _key.setKeyVersion(version);
                                }
                            }
                            this.setVersionedKey(true);
                            setHeaderRead(true);
                            _encKey = session.getLocalKey(_key);
                            DalberexUtils.clearSpecKeyData(_encKey);

                            // A missing key for the header's version fails: with
                            // InvalidKeyException when the key is exportable, key info failed or
                            // the op isn't decrypt, and otherwise with "Key is unexportable".
                            if (_encKey == null) {
                                logger8.error("update", "Cannot get key for local encryption.");

                                if (this.isKeyInfoError() || _key.isExportable() || (get_opName() != getDecryptOp())) {
                                    throw new InvalidKeyException("Cannot get key for local encryption.");
                                } else {
                                    this.setVersionedKey(true);
                                    setHeaderRead(false);
                                    throw new NAEException("Key is unexportable");
                                }
                            }
                        }
                    }

                    byte[] iv = null;
                    // Same IV rule as decryptFile: names without "ECB" use the spec IV, else the
                    // session default for "name#version", else an IV derived from the key.
                    if (_algName != null && !_algName.getAlgorithmName().contains("ECB")) {
                        try {
                            iv = ((IvParameterSpec) _paramSpec).getIV();
                        } catch (NullPointerException npe) {
                            String keyname = _key.getName();
                            keyname = keyname + "#" + _key.getKeyVersion();
                            try {
                                iv = session.getLocalDefaultIV(keyname);
                            } catch (NullPointerException e) {
                                iv = generateDefaultIvFromKey();
                            }
                            if (iv == null) {
                                iv = generateDefaultIvFromKey();
                            }
                            this._paramSpec = new IvParameterSpec(iv);
                        }
                    }
                    // Keys the cipher and marks both init flags, so update does not call
                    // initializeCipher again and the local path counts as ready.
                    isProtocolOne();
                    setUpdateInit(true);
                    localInit = true;
                }
            } catch (IOException e) {
                logger8.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                throw new NAEException(e);
            } catch (XMLException e) {
                logger8.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                throw new NAEException(e);
            } catch (InvalidKeyException e) {
                logger8.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                throw new NAEException(e);
            } catch (Exception e) {
                logger8.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                throw new NAEException(e);
            } finally {
                // Clears cached key bytes on both key objects and drops the looked-up key, on
                // every exit.
                if (_key != null) {
                    _key.clearKeyData();
                }

                if (key != null) {
                    key.clearKeyData();
                    key = null;
                }

                DalberexUtils.clearSpecKeyData(_encKey);
            }
        }
    }
}
