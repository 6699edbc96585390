/*
 * Implements RC4 as a stream cipher on top of AbstractNAECipher. The constructor hands the base
 * class a static "RC4" name, padding and mode settings are always refused, and initialization
 * accepts either no parameters or only an empty IV. Output sizing is derived from the base class's
 * total and processed byte counts.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.NoSuchPaddingException;

/**
 * Dalberex Network Appliance implementation of the RC4 cipher
 *
 */
public class NAERC4Cipher extends AbstractNAECipher {

    private static final DalberexLogger logger2 = new DalberexLogger(
            "dalberex.security.nae.NAERC4Cipher");

    /**
     * algorithmName is a static field, so it is set at class load before any constructor runs,
     * even though it is declared further down.
     */
    public NAERC4Cipher() {
        super(algorithmName);
    }

    @Override
    void resetCipherState() {
    }

    @Override
    void initCipher(int opmode, Key key, AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException, InvalidKeyException {

        // Any non-null params fails unless it is an NAEIvAndDbColumnIdParameterSpec whose IV has
        // length zero.
        boolean validIV = false;

        // opmode 3 with an NAEParameterSpec is accepted without further checks
        if (opmode == 3 && params instanceof NAEParameterSpec) {
            return;
        }

        // ensures no IV, or IV provided is zero length
        if (params != null) {
            if (params instanceof NAEIvAndDbColumnIdParameterSpec) {
                if (((NAEIvAndDbColumnIdParameterSpec) params).getIV().length == 0) {
                    validIV = true;
                }
            }
            if (!validIV) {
                logger2.error("nitSpi", "This algorithm does not have parameters");
                throw new InvalidAlgorithmParameterException(
                        "This algorithm does not have parameters");
            }
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return 0; // block cipher not in use
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("This algorithm does not support  paddings");
    }

    @Override
    protected void engineSetMode(String desMode) throws NoSuchAlgorithmException {
        logger2.error("engineSetMode", "This algorithm does not support modes");
        throw new NoSuchAlgorithmException("This algorithm does not support modes");
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // Versioned keys add 3 bytes to the estimate, e.g. a total of 10 with 4 already processed
        // gives 6, or 9 when versioned.
        if (_key.isVersioned()) {
            return (int) (super.getTotalBytes(inputLen) - super.getProcessedBytes() + 3);
        }
        return (int) (super.getTotalBytes(inputLen) - super.getProcessedBytes());
    }

    /**
     * Algorithm name passed to the base cipher
     */
    private static final AlgorithmName algorithmName = new AlgorithmName("RC4");

    @Override
    boolean isValidOpMode(int count) {
        // Every op-mode count is accepted for RC4.
        return true;

    }

}
