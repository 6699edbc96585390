/*
 * Implements an AES cipher for the NAE provider on top of AdvAbstractNAECipher: it accepts only
 * the CBC, ECB and CTR modes and the PKCS5Padding and NoPadding paddings, checks and stores the IV
 * in the shared context, and predicts output sizes. Each nested class fixes one mode/padding name
 * and builds a BulkOperationImplForAES for bulk work. setSpecForlocal chooses the parameter spec
 * from an active bulk operation and then reruns initSpi, so the chosen IV reaches the context
 * before any data is processed.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * 
 * NAEAESCipher is a Cipher based on AES.
 * 
 */
public class NAEAESCipher extends AdvAbstractNAECipher {

    private static final DalberexLogger logger = new DalberexLogger(
            "dalberex.internal.xml.NAEAESCipher"); // for logging activities

    /**
     * Package-private so the nested mode classes can pass their shared static AlgorithmName
     * instances.
     */
    NAEAESCipher(AlgorithmName algName) {
        super(algName);
    }

    public NAEAESCipher(String strAlgName) {
        super(new AlgorithmName(strAlgName));
    }

    /**
     * This inits the algorithm specific items (the IV)
     */
    @Override
    void initSpi(int opmode, Key key, AlgorithmParameterSpec spec)
            throws java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException {

        // Opmode 3 is Cipher.WRAP_MODE; with an NAEParameterSpec all IV handling is skipped and
        // the context's IV and hex IV stay as they were.
        if (opmode == 3
                && spec instanceof NAEParameterSpec) {
            return;
        }

        // A null spec is allowed and means no IV; any other non-null spec type is rejected.
        if (spec != null && !(spec instanceof IvParameterSpec)) {
            logger.error("initSpi", "Missing IvParameters");
            throw new InvalidAlgorithmParameterException(
                    "IvParameters expected");
        }

        // An empty IV array is treated like a null spec: both the IV and the hex IV are cleared.
        if (spec != null && ((IvParameterSpec) spec).getIV().length != 0) {
            context.set_iv(((IvParameterSpec) spec).getIV());
            // The hex IV is cleared for plain IvParameterSpec so a hex value from an earlier init
            // cannot stay paired with a new binary IV.
            if (spec instanceof HexIVParameterSpec) {
                context.set_hexiv(((HexIVParameterSpec) spec).getHexIV());
            } else {
                context.set_hexiv(null);
            }
            // The length check runs after the IV is stored, so a rejected IV, for example 12
            // bytes, remains in the context when the exception is thrown.
            if (context.get_iv().length != 16) {
                logger.error("initSpi", "Iv length must be 16");
                throw new InvalidAlgorithmParameterException(
                        "Iv length must be 16");
            }
        } else {
            context.set_iv(null);
            context.set_hexiv(null);
        }
    }

    @Override
    void resetState() {

    }

    @Override
    protected int engineGetBlockSize() {
        // AES always works on 16-byte blocks whatever the key size.
        return 16;
    }

    /**
     * Any input length is accepted here; the NoPadding subclasses override this to demand whole
     * 16-byte blocks.
     */
    @Override
    boolean isOperationValid(int readBytes) {
        return true;
    }

    @Override
    public void setCipherMessage(String cipherMessage) {
        context.setCipherMessage(cipherMessage);
    }

    /**
     * Accepts only PKCS5Padding and NoPadding
     */
    @Override
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        // A null name raises IllegalArgumentException, not NoSuchPaddingException; the match is
        // exact and case-sensitive, so "pkcs5padding" is rejected.
        if (padding == null) {
            throw new IllegalArgumentException("Null padding");
        }
        if (padding.equals("PKCS5Padding") || padding.equals("NoPadding")) {
            return;
        }
        logger.error("engineSetPadding", "No such padding: " + padding);
        throw new NoSuchPaddingException("No such padding: " + padding);
    }

    /**
     * Accepts only the CBC, ECB and CTR modes
     */
    @Override
    protected void engineSetMode(String aesMode) throws NoSuchAlgorithmException {

        // Only validates the name; nothing is stored, since each nested class already carries its
        // mode in its AlgorithmName.
        if (aesMode == null) {
            throw new IllegalArgumentException("Null padding");
        }
        if (aesMode.equals("CBC") || aesMode.equals("ECB")
                || aesMode.equals("CTR")) {
            return;
        }
        logger.error("engineSetMode", "No such algorithm mode: " + aesMode);
        throw new NoSuchAlgorithmException(
                "No such algorithm mode: " + aesMode);
    }

    /**
     * Without a local cipher, the size is computed from getTotalBytes(inputLen) minus the bytes
     * already read from the context.
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {

        // When a local cipher is set, it decides the size; encryption with a versioned key adds
        // the 3-byte header.
        if (context.getLocalCipher() != null) {
            return super.engineGetOutputSize(inputLen)
                    + (context.get_opmode() == Cipher.ENCRYPT_MODE && context.get_key().isVersioned() ? 3 : 0);
        }

        // Opmode 2 is Cipher.DECRYPT_MODE: the result is the whole remaining input, an upper bound
        // because padding removal can only shrink it.
        if (context.get_opmode() == 2) {
            return (int) (getTotalBytes(inputLen) - context.get_readBytes());
        } else if (context.get_key().isVersioned()) {
            return (int) ((getTotalBytes(inputLen) / 16 + 1) * 16
                    - context.get_readBytes() + 3);

        } else {
            return (int) ((getTotalBytes(inputLen) / 16 + 1) * 16
                    - context.get_readBytes());
        }

    }

    /**
     * One shared AlgorithmName per mode/padding pair, reused by every instance of the matching
     * nested class.
     */
    private static final AlgorithmName cbcNoPaddingName = 
            new AlgorithmName("AES/CBC/NoPadding");
    private static final AlgorithmName cbcPkcs5PaddingName =
            new AlgorithmName("AES/CBC/PKCS5Padding");

    private static final AlgorithmName ecbNoPaddingName =
            new AlgorithmName("AES/ECB/NoPadding");
    private static final AlgorithmName ecbPkcs5PaddingName =
            new AlgorithmName("AES/ECB/PKCS5Padding");

    private static final AlgorithmName ctrNoPaddingName =
            new AlgorithmName("AES/CTR/NoPadding");
    private static final AlgorithmName ctrPkcs5PaddingName =
            new AlgorithmName("AES/CTR/PKCS5Padding");

    public static final class CBCNoPadding extends NAEAESCipher {

        public CBCNoPadding() {
            super(cbcNoPaddingName);
        }

        @Override
        boolean isOperationValid(int len) {
            // Without padding only whole blocks can be processed: 32 bytes pass, 30 bytes fail.
            return len % 16 == 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            long total = getTotalBytes(inputLen);
            boolean versioned = false;
            try {
                // A positive key version is enough to treat the key as versioned. Otherwise
                // DalberexUtils decides, and if it fails, the key version is checked again.
                if (context.get_key().getKeyV() > 0) {
                    versioned = true;
                } else {
                    versioned = DalberexUtils.isVersioned(context.get_key(),
                        context.getImmutableNaeKey());
                }
            } catch (NAEException nae) {
                if (context.get_key().getKeyV() > 0) {
                    versioned = true;
                }
            }

            // With no padding an aligned total needs no extra block: 32 bytes give 32, or 35 with
            // the 3-byte versioned header.
            if (((total % 16) == 0)) {
                if (!versioned) {
                    return (int) (total - context.get_readBytes());
                } else {
                    return (int) (total - context.get_readBytes() + 3);
                }
            } else if (versioned) {
                return (int) ((total / 16 + 1) * 16 - context.get_readBytes() + 3);
            } else {
                return (int) ((total / 16 + 1) * 16 - context.get_readBytes());
            }

        }

        @Override
        BulkOperation createBulkOperation() {
            return new BulkOperationImplForAES(this);
        }

    }

    /**
     * Padded variants keep the base output-size rule and accept inputs of any length.
     */
    public static final class CBCPKCS5Padding extends NAEAESCipher {
        public CBCPKCS5Padding() {
            super(cbcPkcs5PaddingName);
        }

        @Override
        BulkOperation createBulkOperation() {
            return new BulkOperationImplForAES(this);
        }
    }

    public static final class ECBNoPadding extends NAEAESCipher {
        public ECBNoPadding() {
            super(ecbNoPaddingName);
        }

        @Override
        boolean isOperationValid(int len) {
            return len % 16 == 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            // Unlike CBCNoPadding, versioning comes from the key's own isVersioned; only if that
            // throws NAEException does a positive key version count as versioned.
            long total = getTotalBytes(inputLen);
            boolean versioned = false;
            try {
                versioned = context.get_key().isVersioned();
            } catch (NAEException nae) {
                if (context.get_key().getKeyV() > 0) {
                    versioned = true;
                }
            }
            // The same block arithmetic as CBCNoPadding: 48 bytes give 48, 40 bytes give 48, plus
            // 3 for a versioned key.
            if (((total % 16) == 0)) {
                if (!versioned) {
                    return (int) (total - context.get_readBytes());
                } else {
                    return (int) (total - context.get_readBytes() + 3);
                }
            } else if (versioned) {
                return (int) ((total / 16 + 1) * 16 - context.get_readBytes() + 3);
            } else {
                return (int) ((total / 16 + 1) * 16 - context.get_readBytes());
            }

        }

        @Override
        BulkOperation createBulkOperation() {
            return new BulkOperationImplForAES(this);
        }
    }

    public static final class ECBPKCS5Padding extends NAEAESCipher {
        public ECBPKCS5Padding() {
            super(ecbPkcs5PaddingName);
        }

        @Override
        BulkOperation createBulkOperation() {
            return new BulkOperationImplForAES(this);
        }
    }

    /**
     * CTR here still uses the base output-size rule, which rounds encryption output up to whole
     * blocks plus one block.
     */
    public static final class CTRNoPadding extends NAEAESCipher {
        public CTRNoPadding() {
            super(ctrNoPaddingName);
        }

        @Override
        BulkOperation createBulkOperation() {
            return new BulkOperationImplForAES(this);
        }
    }

    public static final class CTRPKCS5Padding extends NAEAESCipher {
        public CTRPKCS5Padding() {
            super(ctrPkcs5PaddingName);
        }

        @Override
        BulkOperation createBulkOperation() {
            return new BulkOperationImplForAES(this);
        }
    }

    /**
     * File-to-file updates are never available for these AES modes; every call throws.
     */
    public void update(String strFileName, String strOFileName, int blockSize,
            Cipher cipher)
            throws ShortBufferException, IllegalStateException, IOException, 
                InvalidKeyException,
            XMLException, FipsException {
        throw new UnsupportedOperationException(
                "This operation is supported for GCM mode");
    }

    /**
     * Rebuilds the parameter spec for the context's spi: an active bulk operation's user spec
     * wins, then its default spec, otherwise null, which makes initSpi clear the IV.
     */
    @Override
    void setSpecForlocal() {
        try {
            if (context.getBulkOperation() != null && context.getBulkOperation().isBulkOperation()) {
                AlgorithmParameterSpec paramSpecLocal = context
                        .getBulkOperation().getUserProvidedSpec();
                if (paramSpecLocal != null) {
                    context.set_paramSpec(paramSpecLocal);
                } else if (context.getBulkOperation().getDefaultSpec() != null) {
                    context.set_paramSpec(context.getBulkOperation()
                            .getDefaultSpec());
                } else {
                    context.set_paramSpec(null);
                }
            }
            // Runs after the spec is chosen so the IV checks and storage in initSpi see the final
            // spec; without a bulk operation the existing context spec is reused unchanged.
            this.context.get_spi().initSpi(this.context.get_opmode(),
                    this.context.get_key(), this.context.get_paramSpec());
        } catch (InvalidKeyException e) {
            logger.error("engineInit", "Cannot get global session {}", e);
            throw new NAEException(e);
        } catch (InvalidAlgorithmParameterException e) {
            logger.error("engineInit", "Cannot get global session {}", e);
            throw new NAEException(e);
        }
    }
}
