package com.dalberex.internal.enums;

/**
 * Bouncy Castle classes the local SEED and AES/GCM paths load by name, so the provider works
 * without Bouncy Castle until one of those paths runs.
 */
public enum BouncyCastleMapper {
    BouncyCastleProvider("org.bouncycastle.jce.provider.BouncyCastleProvider"),
    BlockCipher("org.bouncycastle.crypto.BlockCipher"),
    BufferedBlockCipher("org.bouncycastle.crypto.BufferedBlockCipher"),
    CipherParameters("org.bouncycastle.crypto.CipherParameters"),
    DataLengthException("org.bouncycastle.crypto.DataLengthException"),
    InvalidCipherTextException("org.bouncycastle.crypto.InvalidCipherTextException"),
    SEEDEngine("org.bouncycastle.crypto.engines.SEEDEngine"),
    AESEngine("org.bouncycastle.crypto.engines.AESEngine"),
    CBCBlockCipher("org.bouncycastle.crypto.modes.CBCBlockCipher"),
    GCMBlockCipher("org.bouncycastle.crypto.modes.GCMBlockCipher"),
    AEADBlockCipher("org.bouncycastle.crypto.modes.AEADBlockCipher"),
    PaddedBufferedBlockCipher("org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher"),
    KeyParameter("org.bouncycastle.crypto.params.KeyParameter"),
    ParametersWithIV("org.bouncycastle.crypto.params.ParametersWithIV"),
    AEADParameters("org.bouncycastle.crypto.params.AEADParameters"),
    CipherInputStream("org.bouncycastle.crypto.io.CipherInputStream");

    /**
     * The fully qualified class name
     */
    private String className;

    private BouncyCastleMapper(String className) {
        this.className = className;
    }

    public static String getClassName(BouncyCastleMapper mapper) {
        return mapper.className;
    }
}
