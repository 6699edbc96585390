/*
 * Registers cipher, key generator, parameter, MAC, signature and random-number services with the
 * Java Cryptography Architecture by mapping service names to implementation class names, and
 * supplies static helpers that those implementations share. The static initializer first derives
 * the version and info string from the package manifest, because both are passed to the Provider
 * super constructor. Each constructor then loads configuration through Config and calls setup to
 * fill the provider's property table; the Builder pushes a log service, key store or config stream
 * into Config before it constructs. One lazily created session is kept in a static field and
 * handed out under the class lock. Hex, charset and block-splitting helpers convert between byte
 * arrays and strings.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogService;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.Provider;
import java.util.Vector;

import javax.crypto.CipherSpi;

/**
 * JCE provider that registers the Dalberex cryptographic service implementations, which use Key Manager.
 * The DalberexProvider is used by commands such as Cipher.getInstance(transform, Provider) and
 * Security.addProvider(Provider) as an instance of the Provider needs to be passed into these APIs.
 */
public final class DalberexProvider extends Provider {
    
    /**
     * Shared session, created lazily by getSession().
     */
    private static NAESessionInterface session = null;
	/**
	 * Pattern with six {} placeholders, which a caller fills in order from left to right.
	 */
	public static final String LOG_FORMAT_MESSAGE = "[{}] [-] [{}] [{}] [op={}] [{}] {}";
    
    /**
     * Defined logger.
     */
    DalberexLogger logger = new DalberexLogger("dalberex.security.nae.DalberexProvider");

    /**
     * patch/version of this code
     */
    private static double version = 0;

    /**
     * information about the provider.
     */
    private static String providerInfo = null;

    /**
     * Hex digits for representing byte-array as String.
     */
    private static char[] hexDigits = {'0', '1', '2', '3', '4', '5',
                                       '6', '7', '8', '9', 'A', 'B',
                                       'C', 'D', 'E', 'F'};

    /**
     * Charset name used for the byte[] and String conversions.
     */
    private static String charsetName = "ISO8859-1";

    static {

        // set version from Jar file
        Package myPkg = Package.getPackage("com.dalberex.security.nae");
        // Fallback used only when the package object is missing; if the package exists but its
        // manifest has no version, versionStr becomes null and version keeps its initial 0.
        String versionStr = "0.0";
        String titleStr = null;
        if (myPkg != null) {
            // Both manifest getters return null when the jar manifest lacks the matching
            // attribute, which is why the null checks below follow.
            versionStr = myPkg.getImplementationVersion();
            titleStr = myPkg.getImplementationTitle();
        }
        // handle problems that might appear
        if (versionStr != null) {
            try {
                // A two-part value such as "1.2" parses to 1.2, but a dotted value such as "1.2.3"
                // throws NumberFormatException and leaves the provider version at 0.0.
                version = Double.parseDouble(versionStr);
            } catch (NumberFormatException nfe) {
                version = 0.0;
            }
        }
        // Supplies a default title so the info string never begins with "null".
        if (titleStr == null) {
            titleStr = "Dalberex Provider 0.0.0.0";
        }
        // Computed once per class load and shared by every instance, since the super constructor
        // needs it before any instance code can run.
        providerInfo = titleStr
                + " provides Sun JCE compatible cryptographic operations \nwhich use Key Manager";
    }

    /**
     * Configuration is loaded before setup, so the registration log line in setup is written after
     * Config is ready; any loading failure is wrapped in NAEException and no services are
     * registered.
     */
    public DalberexProvider() throws NAEException {
        super("DalberexProvider", version, providerInfo);

        try {
            Config.loadProperties();
        } catch (Exception e) {
            throw new NAEException("Error loading configuration ", e);
        }

        setup();
    }
    
    /**
     * The external logger is installed before loadProperties so that messages produced while
     * loading configuration already go through the caller's log service.
     */
    public DalberexProvider(DalberexLogService rootLogger) throws NAEException {
        super("DalberexProvider", version, providerInfo);
        
        try {
        	Config.initExternalLogger(rootLogger);
            Config.loadProperties();
        } catch (Exception e) {
            throw new NAEException("Error loading configuration ", e);
        }

        setup();
    }
    
    /**
     * Each put adds a "Type.Algorithm" key whose value is the implementation class name; the JCA
     * framework instantiates that class by reflection when getInstance asks this provider for the
     * service. Both constructors call this once, and calling it again only rewrites the same keys
     * with the same values.
     */
    public void setup() {
    	logger.info("DalberexProvider", providerInfo);

        put("KeyGenerator.AES", "com.dalberex.security.nae.AESKeyGenerator");
        put("KeyGenerator.DES", "com.dalberex.security.nae.DESKeyGenerator");
        put("KeyGenerator.DESede", "com.dalberex.security.nae.DESedeKeyGenerator");
        // The generic Hmac name shares HMACKeyGenerator with HmacMD2, HmacMD5 and HmacSHA1, while
        // the 256, 384 and 512 sizes each use their own generator class under two names.
        put("KeyGenerator.Hmac", "com.dalberex.security.nae.HMACKeyGenerator");
        put("KeyGenerator.Hmac256", "com.dalberex.security.nae.HMAC256KeyGenerator"); // Non-std
        put("KeyGenerator.Hmac384", "com.dalberex.security.nae.HMAC384KeyGenerator"); // Non-std
        put("KeyGenerator.Hmac512", "com.dalberex.security.nae.HMAC512KeyGenerator"); // Non-std
        put("KeyGenerator.HmacMD2", "com.dalberex.security.nae.HMACKeyGenerator");
        put("KeyGenerator.HmacMD5", "com.dalberex.security.nae.HMACKeyGenerator");
        put("KeyGenerator.HmacSHA1", "com.dalberex.security.nae.HMACKeyGenerator");
        put("KeyGenerator.HmacSHA256", "com.dalberex.security.nae.HMAC256KeyGenerator");
        put("KeyGenerator.HmacSHA384", "com.dalberex.security.nae.HMAC384KeyGenerator");
        put("KeyGenerator.HmacSHA512", "com.dalberex.security.nae.HMAC512KeyGenerator");
        put("KeyGenerator.RC4", "com.dalberex.security.nae.RC4KeyGenerator");
        put("KeyGenerator.SEED", "com.dalberex.security.nae.SEEDKeyGenerator");
        put("KeyGenerator.ARIA", "com.dalberex.security.nae.ARIAKeyGenerator");
        put("KeyPairGenerator.RSA", "com.dalberex.security.nae.RSAKeyPairGenerator");
        put("KeyPairGenerator.EC", "com.dalberex.security.nae.ECCKeyPairGenerator");

        put("AlgorithmParameters.DES", "com.dalberex.security.nae.NAEDESParameters");
        // An Alg.Alias entry redirects lookups for TripleDES to the DESede entry below, so both
        // names yield NAEDESParameters.
        put("Alg.Alias.AlgorithmParameters.TripleDES", "DESede");
        put("AlgorithmParameters.DESede", "com.dalberex.security.nae.NAEDESParameters");

        // The bare "AES" name and "AESWrap" both resolve to the ECB/PKCS5Padding class, the same
        // class as the fully specified AES/ECB/PKCS5Padding entry.
        put("Cipher.AES", "com.dalberex.security.nae.NAEAESCipher$ECBPKCS5Padding");
        put("Cipher.AESWrap", "com.dalberex.security.nae.NAEAESCipher$ECBPKCS5Padding");
        put("Cipher.AES/CBC/NoPadding", "com.dalberex.security.nae.NAEAESCipher$CBCNoPadding");
        put("Cipher.AES/CBC/PKCS5Padding", "com.dalberex.security.nae.NAEAESCipher$CBCPKCS5Padding");
        put("Cipher.AES/ECB/NoPadding", "com.dalberex.security.nae.NAEAESCipher$ECBNoPadding");
        put("Cipher.AES/ECB/PKCS5Padding", "com.dalberex.security.nae.NAEAESCipher$ECBPKCS5Padding");
        put("Cipher.AES/GCM/NoPadding", "com.dalberex.security.nae.NAEAESGCMCipher");
        put("Cipher.AES/CTR/NoPadding", "com.dalberex.security.nae.NAEAESCipher$CTRNoPadding");
        put("Cipher.AES/CTR/PKCS5Padding", "com.dalberex.security.nae.NAEAESCipher$CTRPKCS5Padding");

        // Each combination of digest (SHA1, SHA224, SHA256, SHA384, SHA512), symmetric cipher (AES
        // or DESede) and padding (PKCS5Padding or NoPadding) maps to its own nested ECNAECipher
        // class, giving twenty ECIES entries in the four groups that follow.
        put("Cipher.ECIESwithSHA1AES/CBC/PKCS5Padding", "com.dalberex.security.nae.ECNAECipher$SHA1_AES_CBC_PKCS5Padding");
        put("Cipher.ECIESwithSHA224AES/CBC/PKCS5Padding","com.dalberex.security.nae.ECNAECipher$SHA224_AES_CBC_PKCS5Padding");
        put("Cipher.ECIESwithSHA256AES/CBC/PKCS5Padding","com.dalberex.security.nae.ECNAECipher$SHA256_AES_CBC_PKCS5Padding");
        put("Cipher.ECIESwithSHA384AES/CBC/PKCS5Padding","com.dalberex.security.nae.ECNAECipher$SHA384_AES_CBC_PKCS5Padding");
        put("Cipher.ECIESwithSHA512AES/CBC/PKCS5Padding","com.dalberex.security.nae.ECNAECipher$SHA512_AES_CBC_PKCS5Padding");

        put("Cipher.ECIESwithSHA1AES/CBC/NoPadding","com.dalberex.security.nae.ECNAECipher$SHA1_AES_CBC_NoPadding");
        put("Cipher.ECIESwithSHA224AES/CBC/NoPadding","com.dalberex.security.nae.ECNAECipher$SHA224_AES_CBC_NoPadding");
        put("Cipher.ECIESwithSHA256AES/CBC/NoPadding","com.dalberex.security.nae.ECNAECipher$SHA256_AES_CBC_NoPadding");
        put("Cipher.ECIESwithSHA384AES/CBC/NoPadding","com.dalberex.security.nae.ECNAECipher$SHA384_AES_CBC_NoPadding");
        put("Cipher.ECIESwithSHA512AES/CBC/NoPadding","com.dalberex.security.nae.ECNAECipher$SHA512_AES_CBC_NoPadding");

        put("Cipher.ECIESwithSHA1DESede/CBC/PKCS5Padding","com.dalberex.security.nae.ECNAECipher$SHA1_DESede_CBC_PKCS5Padding");
        put("Cipher.ECIESwithSHA224DESede/CBC/PKCS5Padding","com.dalberex.security.nae.ECNAECipher$SHA224_DESede_CBC_PKCS5Padding");
        put("Cipher.ECIESwithSHA256DESede/CBC/PKCS5Padding", "com.dalberex.security.nae.ECNAECipher$SHA256_DESede_CBC_PKCS5Padding");
        put("Cipher.ECIESwithSHA384DESede/CBC/PKCS5Padding", "com.dalberex.security.nae.ECNAECipher$SHA384_DESede_CBC_PKCS5Padding");
        put("Cipher.ECIESwithSHA512DESede/CBC/PKCS5Padding","com.dalberex.security.nae.ECNAECipher$SHA512_DESede_CBC_PKCS5Padding");

        put("Cipher.ECIESwithSHA1DESede/CBC/NoPadding", "com.dalberex.security.nae.ECNAECipher$SHA1_DESede_CBC_NoPadding");
        put("Cipher.ECIESwithSHA224DESede/CBC/NoPadding","com.dalberex.security.nae.ECNAECipher$SHA224_DESede_CBC_NoPadding");
        put("Cipher.ECIESwithSHA256DESede/CBC/NoPadding","com.dalberex.security.nae.ECNAECipher$SHA256_DESede_CBC_NoPadding");
        put("Cipher.ECIESwithSHA384DESede/CBC/NoPadding","com.dalberex.security.nae.ECNAECipher$SHA384_DESede_CBC_NoPadding");
        put("Cipher.ECIESwithSHA512DESede/CBC/NoPadding","com.dalberex.security.nae.ECNAECipher$SHA512_DESede_CBC_NoPadding");

        put("Cipher.ARIA/CBC/NoPadding", "com.dalberex.security.nae.NAEARIACipher$CBCNoPadding");
        put("Cipher.ARIA/CBC/PKCS5Padding", "com.dalberex.security.nae.NAEARIACipher$CBCPKCS5Padding");
        put("Cipher.ARIA/ECB/NoPadding", "com.dalberex.security.nae.NAEARIACipher$ECBNoPadding");
        // As with AES, the bare ARIA name selects ECB with PKCS5 padding.
        put("Cipher.ARIA", "com.dalberex.security.nae.NAEARIACipher$ECBPKCS5Padding");
        put("Cipher.ARIA/ECB/PKCS5Padding", "com.dalberex.security.nae.NAEARIACipher$ECBPKCS5Padding");
        put("Cipher.ChainedCipher", "com.dalberex.security.nae.NAEChainedCipher");
        put("Cipher.DES", "com.dalberex.security.nae.NAEDESCipher$ECBPKCS5Padding");
        put("Cipher.DES/CBC/NoPadding", "com.dalberex.security.nae.NAEDESCipher$CBCNoPadding");
        put("Cipher.DES/CBC/PKCS5Padding", "com.dalberex.security.nae.NAEDESCipher$CBCPKCS5Padding");
        put("Cipher.DES/ECB/NoPadding", "com.dalberex.security.nae.NAEDESCipher$ECBNoPadding");
        put("Cipher.DES/ECB/PKCS5Padding", "com.dalberex.security.nae.NAEDESCipher$ECBPKCS5Padding");
        // Lets Cipher.getInstance("TripleDES") resolve to the DESede cipher entry.
        put("Alg.Alias.Cipher.TripleDES", "DESede");
        put("Cipher.DESede", "com.dalberex.security.nae.NAEDESedeCipher$ECBPKCS5Padding");
        put("Cipher.DESede/CBC/DalberexPadding","com.dalberex.security.nae.NAEDESedeCipher$CBCDalberexPadding");
        put("Cipher.DESede/CBC/NoPadding","com.dalberex.security.nae.NAEDESedeCipher$CBCNoPadding");
        put("Cipher.DESede/CBC/PKCS5Padding","com.dalberex.security.nae.NAEDESedeCipher$CBCPKCS5Padding");
        put("Cipher.DESede/ECB/NoPadding","com.dalberex.security.nae.NAEDESedeCipher$ECBNoPadding");
        put("Cipher.DESede/ECB/PKCS5Padding","com.dalberex.security.nae.NAEDESedeCipher$ECBPKCS5Padding");
        put("Cipher.RC4","com.dalberex.security.nae.NAERC4Cipher");
        // The SHA-specific OAEP variants are registered here but are not among the names handled
        // by getCipher.
        put("Cipher.RSA/None/PKCS1OAEPPaddingSHA256","com.dalberex.security.nae.NAERSACipher$PKCS1OAEPPaddingSHA256");
        put("Cipher.RSA/None/PKCS1OAEPPaddingSHA384","com.dalberex.security.nae.NAERSACipher$PKCS1OAEPPaddingSHA384");
        put("Cipher.RSA/None/PKCS1OAEPPaddingSHA512","com.dalberex.security.nae.NAERSACipher$PKCS1OAEPPaddingSHA512");

        put("Cipher.RSA", "com.dalberex.security.nae.NAERSACipher$RSA");
        put("Cipher.RSA/None/PKCS1Padding","com.dalberex.security.nae.NAERSACipher$PKCS1Padding");
        put("Cipher.RSA/None/PKCS1OAEPPadding","com.dalberex.security.nae.NAERSACipher$PKCS1OAEPPadding");
        put("Cipher.SEED", "com.dalberex.security.nae.NAESEEDCipher$ECBPKCS5Padding");
        put("Cipher.SEED/CBC/NoPadding", "com.dalberex.security.nae.NAESEEDCipher$CBCNoPadding");
        put("Cipher.SEED/CBC/PKCS5Padding","com.dalberex.security.nae.NAESEEDCipher$CBCPKCS5Padding");
        put("Cipher.SEED/ECB/NoPadding", "com.dalberex.security.nae.NAESEEDCipher$ECBNoPadding");
        put("Cipher.SEED/ECB/PKCS5Padding","com.dalberex.security.nae.NAESEEDCipher$ECBPKCS5Padding");

        // Format-preserving cipher names follow FPE/scheme/alphabet; each scheme and alphabet pair
        // selects a distinct nested class.
        put("Cipher.FPE/AES/CARD10", "com.dalberex.security.nae.NAEFPECipher$AESCard10");
        put("Cipher.FPE/AES/CARD26", "com.dalberex.security.nae.NAEFPECipher$AESCard26");
        put("Cipher.FPE/AES/CARD62", "com.dalberex.security.nae.NAEFPECipher$AESCard62");
        put("Cipher.FPE/AES/UNICODE", "com.dalberex.security.nae.NAEFPECipher$AESUnicode");

        put("Cipher.FPE/FF1/CARD10", "com.dalberex.security.nae.NAEFPEncryptionCipher$FF1Card10");
        put("Cipher.FPE/FF1/CARD26", "com.dalberex.security.nae.NAEFPEncryptionCipher$FF1Card26");
        put("Cipher.FPE/FF1/CARD62", "com.dalberex.security.nae.NAEFPEncryptionCipher$FF1Card62");
        put("Cipher.FPE/FF1/UNICODE", "com.dalberex.security.nae.NAEFPEncryptionCipher$FF1Unicode");
        put("Cipher.FPE/FF1v2/CARD10", "com.dalberex.security.nae.NAEFPEncryptionCipher$FF1v2Card10");
        put("Cipher.FPE/FF1v2/CARD26", "com.dalberex.security.nae.NAEFPEncryptionCipher$FF1v2Card26");
        put("Cipher.FPE/FF1v2/CARD62", "com.dalberex.security.nae.NAEFPEncryptionCipher$FF1v2Card62");
        put("Cipher.FPE/FF1v2/UNICODE", "com.dalberex.security.nae.NAEFPEncryptionCipher$FF1v2Unicode");
        // The ASCII alphabet name shares the Unicode implementation class, and FF3 below does the
        // same.
        put("Cipher.FPE/FF1v2/ASCII", "com.dalberex.security.nae.NAEFPEncryptionCipher$FF1v2Unicode");



        put("Cipher.FPE/FF3/CARD10", "com.dalberex.security.nae.NAEFPEncryptionCipher$FF3Card10");
        put("Cipher.FPE/FF3/CARD26", "com.dalberex.security.nae.NAEFPEncryptionCipher$FF3Card26");
        put("Cipher.FPE/FF3/CARD62", "com.dalberex.security.nae.NAEFPEncryptionCipher$FF3Card62");
        put("Cipher.FPE/FF3/UNICODE", "com.dalberex.security.nae.NAEFPEncryptionCipher$FF3Unicode");
        put("Cipher.FPE/FF3/ASCII", "com.dalberex.security.nae.NAEFPEncryptionCipher$FF3Unicode");

        put("Mac.HmacSHA1", "com.dalberex.security.nae.NAEHMac$HmacSHA1");
        put("Mac.HmacSHA256", "com.dalberex.security.nae.NAEHMac$HmacSHA256");
        put("Mac.HmacSHA384", "com.dalberex.security.nae.NAEHMac$HmacSHA384");
        put("Mac.HmacSHA512", "com.dalberex.security.nae.NAEHMac$HmacSHA512");
        // The Verify variants are separate MAC classes registered alongside the plain HMAC names
        // for each digest size.
        put("Mac.HmacSHA1Verify", "com.dalberex.security.nae.NAEHMac$HmacSHA1Verify"); // Non-std
        put("Mac.HmacSHA256Verify", "com.dalberex.security.nae.NAEHMac$HmacSHA256Verify");
        put("Mac.HmacSHA384Verify", "com.dalberex.security.nae.NAEHMac$HmacSHA384Verify"); // Non-std
        put("Mac.HmacSHA512Verify", "com.dalberex.security.nae.NAEHMac$HmacSHA512Verify"); // Non-std
        put("Mac.DalberexHMac", "com.dalberex.security.nae.NAEHMac$DalberexHMac");
        put("Mac.DalberexHMacVerify", "com.dalberex.security.nae.NAEHMac$DalberexHMacVerify"); // Non-std
        put("Mac.DalberexKHash", "com.dalberex.security.nae.NAEHMac$DalberexKHash");

        put("Signature.RSA","com.dalberex.security.nae.NAESignature$RSA");
        put("Signature.SHA1withRSA","com.dalberex.security.nae.NAESignature$SHA1withRSA");
        put("Signature.SHA256withRSA","com.dalberex.security.nae.NAESignature$SHA256withRSA");
        put("Signature.SHA384withRSA","com.dalberex.security.nae.NAESignature$SHA384withRSA");
        put("Signature.SHA512withRSA","com.dalberex.security.nae.NAESignature$SHA512withRSA");

        put("Signature.ECDSA","com.dalberex.security.nae.NAESignature$ECDSA");
        put("Signature.SHA256withECDSA","com.dalberex.security.nae.NAESignature$SHA256withECDSA");
        put("Signature.SHA1withECDSA","com.dalberex.security.nae.NAESignature$SHA1withECDSA");
        put("Signature.SHA384withECDSA", "com.dalberex.security.nae.NAESignature$SHA384withECDSA");
        put("Signature.SHA512withECDSA", "com.dalberex.security.nae.NAESignature$SHA512withECDSA");

        put("Signature.SHA256withRSAPSSPadding","com.dalberex.security.nae.NAESignature$SHA256withRSAPSSPadding");
        put("Signature.SHA1withRSAPSSPadding", "com.dalberex.security.nae.NAESignature$SHA1withRSAPSSPadding");
        put("Signature.SHA384withRSAPSSPadding","com.dalberex.security.nae.NAESignature$SHA384withRSAPSSPadding");
        put("Signature.SHA512withRSAPSSPadding","com.dalberex.security.nae.NAESignature$SHA512withRSAPSSPadding");

        put("Signature.RSAPSSPaddingSHA1","com.dalberex.security.nae.NAESignature$RSAPSSPaddingSHA1");
        put("Signature.RSAPSSPaddingSHA256","com.dalberex.security.nae.NAESignature$RSAPSSPaddingSHA256");
        put("Signature.RSAPSSPaddingSHA384","com.dalberex.security.nae.NAESignature$RSAPSSPaddingSHA384");
        put("Signature.RSAPSSPaddingSHA512","com.dalberex.security.nae.NAESignature$RSAPSSPaddingSHA512");
        // Two SecureRandom services are offered: one under its own name and one under the SHA1PRNG
        // name through a nested class.
        put("SecureRandom.DalberexRNG", "com.dalberex.security.nae.NAESecureRandom");
        put("SecureRandom.SHA1PRNG", "com.dalberex.security.nae.NAESecureRandom$SHA1PRNG");

    }

    /**
     * byteArray2Hex.
     * @param bytes the bytes
     * @return the string
     */
    public static String byteArray2Hex(byte[] bytes) {
        // Emits two uppercase hex digits per byte, high nibble first; an empty array yields "".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The mask is required because >> sign-extends negative bytes; for (byte)0xA5, which
            // is -91, -91 >> 4 is 0xFFFFFFFA, the mask gives 10 and 'A', and the low nibble gives
            // '5', so the output is "A5".
            sb.append(hexDigits[(bytes[i] >> 4) & 0x0f]);
            sb.append(hexDigits[bytes[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Returns the corresponding byte[] for the unicode string that contains hex representation.
     *
     * @param str the str
     * @return the byte[]
     */
    public static byte[] hex2ByteArray(String str) {
        // if the length of the string is not a multiple of two, return null
        if ((str.length() % 2) != 0) {
            // Two hex digits form each byte, so an odd length such as "ABC" cannot be decoded and
            // null is returned instead of throwing.
            return null;
        }

        // make sure that each one of characters of the given string is either a digit
        // or a character between a and f.
        for (int i = 0; i < str.length(); i++) {
            char tmp = str.charAt(i);
            // Upper- and lowercase digits are both accepted, so "ab" and "AB" decode to the same
            // byte; any other character makes the whole call return null.
            if ((tmp >= '0' && tmp <= '9') || (tmp >= 'A' && tmp <= 'F') || (tmp >= 'a' && tmp <= 'f')) {
                // no problem, go further
            } else {
                // a problem, return null
                return null;
            }
        }

        // An empty string passes both checks and produces an empty array.
        int len = str.length() / 2;

        // returning array
        byte[] retVal = new byte[len];

        // converting each byte in the byte[] representation of the given String.
        // in the earlier check, we are already making sure that all the characters in the String
        // are ok for the conversion. Hence, not checking it here again.
        for (int i = 0; i < len; i++) {
            // High digit shifted left by four plus low digit; "7f" gives (7 << 4) + 15 = 127,
            // while "ff" gives 255, which the byte cast turns into -1.
            retVal[i] = (byte) (((hexValue(str.charAt(2 * i))) << 4) + hexValue(str.charAt(2 * i + 1)));
        }

        return retVal;
    }

    /**
     * returns the decimal equivalent of the given character. This method should be passed only with
     * [0-9], [a-zA-Z] characters.
     */
    private static int hexValue(char c) {
        // Characters outside the three ranges return 0; the only caller shown checks the string
        // first, so that case does not arise from hex2ByteArray.
        int val = 0;
        if (c >= '0' && c <= '9') {
            // Subtracting the code of '0', 'A' or 'a' gives the digit value; for 'C', 67 - 65 + 10
            // = 12.
            val = c - 48;
        }

        if (c >= 'A' && c <= 'Z') {
            val = (c - 65) + 10;
        }

        if (c >= 'a' && c <= 'z') {
            val = (c - 97) + 10;
        }
        return val;
    }
    
    /**
     * Splits the result of an encrypt-all operation into blocks at each "1000" tag.
     * @param ciphertext the concatenated encrypted blocks
     * @return byte[][] containing encrypted blocks
     */
    public static byte[][] encryptAllResult(byte[] ciphertext){
    	// Works on the hex form so that tags can be found with string searches; a tag is the byte
    	// pair 0x10 0x00, which appears as "1000" at an even hex offset.
    	String text = byteArray2Hex(ciphertext);
    	// Without any tag the input comes back unchanged as a single block, round-tripped through
    	// hex.
    	if (indexOfTag(text, 0) == -1) {
        	byte[][] array = { hex2ByteArray(text) };
    		return array;
    	}
    	int i = 0;
    	// Six hex characters are three bytes, so the next tag is searched only from the fourth
    	// byte onward and the tag that opens the current block is not matched again.
    	int sizeofHexHeader = 6;
    	// Raw Vector of hex strings; the elements are cast back to String when the blocks are
    	// decoded below.
    	Vector result = new Vector();
    	String tmp = null;
    	// Example: bytes 10 00 AA 10 00 BB become "1000AA1000BB"; the first pass finds the next
    	// tag at 6 and stores "1000AA", leaving "1000BB"; the second pass finds no tag at or after
    	// 6 and stores the rest, giving the blocks {10 00 AA} and {10 00 BB}.
    	while (true) {
    		if (indexOfTag(text, sizeofHexHeader) == -1) {
    			// Each block starts at a tag, so any bytes before the first tag are not included
    			// in the result.
    			tmp = text.substring(indexOfTag(text, 0));
    			result.add(tmp);
    			break;
    		}
    		tmp = text.substring(indexOfTag(text, 0), indexOfTag(text, sizeofHexHeader)); 
    		text = text.substring(indexOfTag(text, sizeofHexHeader));
    		result.add(tmp);
    	}
    	
    	// Every stored string has even length and only hex digits, so hex2ByteArray does not
    	// return null for these blocks.
    	byte[][] array = new byte[result.size()][];
    	for (i = 0; i < result.size(); i++) {
    		array[i] = hex2ByteArray((String)result.elementAt(i));
    	}
    	return array;
    }

    /**
     * Returns the index of the next "1000" tag at or after from that starts on a byte boundary
     * of the hex string, or -1 if there is none.
     */
    private static int indexOfTag(String text, int from) {
        // A match at an odd index straddles two bytes and is skipped; in "01000F" (bytes 01 00 0F)
        // the match at index 1 is rejected, the search resumes from 2, finds nothing and returns
        // -1.
        int idx = text.indexOf("1000", from);
        while (idx != -1 && idx % 2 != 0) {
            idx = text.indexOf("1000", idx + 1);
        }
        return idx;
    }

    /**
     * Create Cipher based on given transformation string and modes.
     *
     * @param algorithmName the name of the algorithm to make cipher
     * @return the cipher spi
     */
    public static CipherSpi getCipher(String algorithmName) {
        // Names are compared exactly and case-sensitively in sequence, and each match returns a
        // new instance. This covers only part of what setup registers: ECIES, the SHA-specific
        // OAEP variants and all FPE names other than FPE/AES/CARD10 fall through to the exception.
        if (algorithmName.equals("DESede/CBC/NoPadding")) {
            return (new NAEDESedeCipher.CBCNoPadding());
        }
        if (algorithmName.equals("DESede/CBC/PKCS5Padding")) {
            return (new NAEDESedeCipher.CBCPKCS5Padding());
        }
        if (algorithmName.equals("DESede/ECB/NoPadding")) {
            return (new NAEDESedeCipher.ECBNoPadding());
        }
        if (algorithmName.equals("DESede")) {
            return (new NAEDESedeCipher.ECBPKCS5Padding());
        }
        if (algorithmName.equals("DESede/ECB/PKCS5Padding")) {
            return (new NAEDESedeCipher.ECBPKCS5Padding());
        }
        if (algorithmName.equals("DESede/CBC/DalberexPadding")) {
            return (new NAEDESedeCipher.CBCDalberexPadding());
        }
        if (algorithmName.equals("AES/CBC/NoPadding")) {
            return (new NAEAESCipher.CBCNoPadding());
        }
        if (algorithmName.equals("AES/CBC/PKCS5Padding")) {
            return (new NAEAESCipher.CBCPKCS5Padding());
        }
        if (algorithmName.equals("AES/ECB/NoPadding")) {
            return (new NAEAESCipher.ECBNoPadding());
        }
        if (algorithmName.equals("AES/GCM/NoPadding")) {
            return (new NAEAESGCMCipher());
        } 
        // Mirrors the registrations in setup, where AES and AESWrap share the ECB/PKCS5Padding
        // class.
        if (algorithmName.equals("AES") || algorithmName.equals("AESWrap")) {
            return (new NAEAESCipher.ECBPKCS5Padding());
        }
        if (algorithmName.equals("AES/ECB/PKCS5Padding")) {
            return (new NAEAESCipher.ECBPKCS5Padding());
        }
        if (algorithmName.equals("AES/CTR/NoPadding")) {
            return (new NAEAESCipher.CTRNoPadding());
        }
        if (algorithmName.equals("AES/CTR/PKCS5Padding")) {
            return (new NAEAESCipher.CTRPKCS5Padding());
        }
        if (algorithmName.equals("SEED/CBC/NoPadding")) {
            return (new NAESEEDCipher.CBCNoPadding());
        }
        if (algorithmName.equals("SEED/CBC/PKCS5Padding")) {
            return (new NAESEEDCipher.CBCPKCS5Padding());
        }
        if (algorithmName.equals("SEED/ECB/NoPadding")) {
            return (new NAESEEDCipher.ECBNoPadding());
        }
        if (algorithmName.equals("SEED")) {
            return (new NAESEEDCipher.ECBPKCS5Padding());
        }
        if (algorithmName.equals("SEED/ECB/PKCS5Padding")) {
            return (new NAESEEDCipher.ECBPKCS5Padding());
        }
        if (algorithmName.equals("DES/CBC/NoPadding")) {
            return (new NAEDESCipher.CBCNoPadding());
        }
        if (algorithmName.equals("DES/CBC/PKCS5Padding")) {
            return (new NAEDESCipher.CBCPKCS5Padding());
        }
        if (algorithmName.equals("DES/ECB/NoPadding")) {
            return (new NAEDESCipher.ECBNoPadding());
        }
        if (algorithmName.equals("DES")) {
            return (new NAEDESCipher.ECBPKCS5Padding());
        }
        if (algorithmName.equals("DES/ECB/PKCS5Padding")) {
            return (new NAEDESCipher.ECBPKCS5Padding());
        }
        if (algorithmName.equals("RC4")) {
            return (new NAERC4Cipher());
        }
        if (algorithmName.equals("RSA")) {
            return (new NAERSACipher.RSA());
        }
        if (algorithmName.equals("RSA/None/PKCS1Padding")) {
            return (new NAERSACipher.PKCS1Padding());
        }
        if (algorithmName.equals("RSA/None/PKCS1OAEPPadding")) {
            return (new NAERSACipher.PKCS1OAEPPadding());
        }
        if (algorithmName.equals("ChainedCipher")) {
            return (new NAEChainedCipher());
        }
        if (algorithmName.equals("FPE/AES/CARD10")) {
            return (new NAEFPECipher.AESCard10());
        }
        if (algorithmName.equals("ARIA/CBC/NoPadding")) {
            return (new NAEARIACipher.CBCNoPadding());
        }
        if (algorithmName.equals("ARIA/CBC/PKCS5Padding")) {
            return (new NAEARIACipher.CBCPKCS5Padding());
        }
        if (algorithmName.equals("ARIA/ECB/NoPadding")) {
            return (new NAEARIACipher.ECBNoPadding());
        }
        if (algorithmName.equals("ARIA")) {
            return (new NAEARIACipher.ECBPKCS5Padding());
        }
        if (algorithmName.equals("ARIA/ECB/PKCS5Padding")) {
            return (new NAEARIACipher.ECBPKCS5Padding());
        }
        // Any name not matched above, including a different letter case, ends here.
        throw (new NAEException("Unknown algorithm."));
    }

    /**
     * Returns the session interface of this provider. If session is not initialized, it will be
     * initialized.
     * @return the session interface of this provider.
     * @throws IOException throws if it cannot initialize the session.
     * @throws XMLException throws if there is problem parsing xml file.
     */
    static final synchronized NAESessionInterface getSession() throws IOException, XMLException {
        // Because the method is static synchronized, it locks the class object, so two threads
        // cannot each create a session. If the NAESession constructor throws, the field stays null
        // and the next call tries again.
        if (session == null) {
        	session = new NAESession();
        }
        return (session);
    }

    /**
     * Unauthenticated KMIP sessions are not supported.
     * @return never returns normally.
     * @throws NAEException always, since KMIP can only use authenticated sessions.
     */
    static final synchronized NAESessionInterface getKmipSession() throws IOException, XMLException, NAEException {
    	// Throws on every call, so the declared IOException and XMLException never come from this
    	// body.
    	throw new NAEException("KMIP can only use authenticated sessions");
    }
    
    /**
     * Get the byte[] of the String using charsetName, or the default charset if it is unsupported.
     * @param str the String
     * @return the converted byte[].
     */
    public static byte[] toByteArray(String str) {
        // A null input gives a null result rather than an exception.
        if (str == null) {
            return (null);
        }

        byte[] retval = null;
        try {
            // ISO8859-1 maps each char from 0 to 255 to a single byte of the same value, so
            // strings built by toString convert back byte for byte; chars above 255 become the
            // charset's replacement byte '?'.
            retval = str.getBytes(charsetName);
        } catch (UnsupportedEncodingException ex) {
            // Falls back to the platform default charset, whose mapping may differ from the
            // one-byte-per-char rule above.
            retval = str.getBytes();
        }
        return (retval);
    }
    
    /**
     * Get the String using charsetName from the byte[].
     * @param byteArray the byte array
     * @param offset the index of the first byte to use
     * @param len the length of the byte array which we will use.
     * @return the converted result.
     */
    public static String toString(byte[] byteArray, int offset, int len) {
        // Both a null array and a zero length give null, not an empty string, unlike the
        // one-argument overload below.
        if ((byteArray == null) || (len == 0)) {
            return (null);
        }

        String retval = null;
        try {
            retval = new String(byteArray, offset, len, charsetName);
        } catch (UnsupportedEncodingException ex) {
            retval = new String(byteArray, offset, len);
        }
        return (retval);
    }

    /**
     * Get the String using charsetName from the byte[].
     * @param byteArray the byte array
     * @return the converted result.
     */
    public static String toString(byte[] byteArray) {
        // There is no null or length check here; an empty array yields "".
        String retval = null;
        try {
            retval = new String(byteArray, charsetName);
        } catch (UnsupportedEncodingException ex) {
            retval = new String(byteArray);
        }
        return (retval);
    }

    /**
     * Call static methods obfuscation provided.
     * @param data to be obfuscated
     * @return obfuscated data in String
     * @throws Exception if there is error call static method.
     */
    public static String obfuscate(byte[] data) throws Exception {

        // Looks up a class by name at runtime, scans its declared methods for the first whose name
        // and return type equal these constants, and invokes it statically on the input decoded
        // with the ISO8859-1 mapping.
        final String OBFUSCATION_UTILITY_CLASS = "com.dalberex.internal.session.ObfuscationUtility";
        final String OBFUSCATED_METHODNAME = "$5S";
        final String RSA_METHOD_RETURN_TYPE = "java.lang.String";
        String encryptedText = "";

        Method method = null;
        Class aClass = null;
        try {
            aClass = Class.forName(OBFUSCATION_UTILITY_CLASS);
            Method[] methods = aClass.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                method = methods[i];

                if (method.getName().equals(OBFUSCATED_METHODNAME)
                        && method.getReturnType().getName().equals(RSA_METHOD_RETURN_TYPE)) {
                    // setAccessible allows the call even when the matched method is not public.
                    method.setAccessible(true);
                    try {
                        // The class object is passed as the receiver, which Method.invoke ignores
                        // for a static method; the single argument is the data converted by
                        // toString.
                        encryptedText = (String) method.invoke(aClass, toString(data));

                    } catch (IllegalAccessException ite) {
                        // Access, argument and target failures are all reported with the same
                        // message, and any other exception passes its own message to NAEException.
                        throw new NAEException("Bad input given for Obfuscation");
                    } catch (IllegalArgumentException iae) {
                        throw new NAEException("Bad input given for Obfuscation");
                    } catch (InvocationTargetException inv) {
                        throw new NAEException("Bad input given for Obfuscation");
                    } catch (Exception e) {
                        throw new NAEException(e.getMessage());
                    }

                    // break from here if methods name and return type matches with expected one

                    break;
                }
            } // end of for loop

            // If no declared method matches both the name and the return type, the initial empty
            // string is returned.
            return encryptedText;

        } catch (ClassNotFoundException cnfe) {
            // A missing class is reported as NAEException rather than ClassNotFoundException.
            throw new NAEException(
                    "ClassNotFoundException: com.dalberex.internal.session.ObfuscationUtility");
        } 
    }
    
    /**
     * Builder for an DalberexProvider configured with an optional logger service, key store and
     * config file input stream.
     */
    public static class Builder {
        
        /**
         * Each field stays null unless its add method is called, and build applies only the fields
         * that were set.
         */
        private DalberexLogService logService;
        private KeyStore keyStore;
        private InputStream configStream;
        
        /**
         * Adds an external logger implementation.
         * @param dalberexLogService external logger implementation.
         * @return the current builder instance for method chaining.
         */
        public Builder addLoggerService(DalberexLogService dalberexLogService) {
            this.logService = dalberexLogService;
            return this;
        }
        
        /**
         * Adds a key store implementation.
         * @param keyStore implementation.
         * @return the current builder instance for method chaining.
         */
        public Builder addKeyStore(KeyStore keyStore) {
            this.keyStore = keyStore;
            return this;
        }

        /**
         * Adds an input stream for the NAE config file.
         * @param inputStream from the NAE config file.
         * @return the current builder instance for method chaining.
         */
        public Builder addConfigFileInputStream(InputStream inputStream) {
            this.configStream = inputStream;
            return this;
        }
        
        /**
         * Creates an instance of dalberex provider using the parameters passed into this builder.
         * @return a configured instance of DalberexProvider.
         */
        public DalberexProvider build() {
            // The logger is installed first so that the later Config steps and the provider
            // constructor can log through it.
            if(logService != null) {
                Config.initExternalLogger(logService);
            }
            if(keyStore != null) {
                // At this point keyStore is known to be non-null, and the whitespace check in
                // requireNonEmpty applies only to Strings.
                requireNonEmpty(keyStore, "Keystore required");
                Config.initKeyStore(keyStore);
            }
            if(configStream != null) {
                // The stream is handed to Config before the provider is constructed, because the
                // no-argument constructor is what calls Config.loadProperties.
                Config.initPropertiesFileInputStream(configStream);
            }
            
            // Uses the no-argument constructor, so a configuration failure surfaces here as
            // NAEException.
            return new DalberexProvider();
        }

        /**
         * Rejects null and, for String values only, empty or whitespace-only text such as "  ";
         * all other types pass once they are non-null.
         */
        private <T>void requireNonEmpty(T item, String message) {
            if(item == null) {
                throw new NAEException(message);
            }
            if(item instanceof String && ((String) item).trim().length() == 0) {
                throw new NAEException(message);
            }
        }
        
    }
}
