/*
 * A JCE cipher engine built on AbstractNAECipher that accepts any operation mode, has no state of
 * its own to set up or reset, and rejects every padding and mode name.
 */
package com.dalberex.security.nae;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.NoSuchPaddingException;

/**
 * Cipher without padding or mode support; output size is estimated in 16-byte blocks.
 */

public class NAEChainedCipher extends AbstractNAECipher {
    
    public NAEChainedCipher() {
        super(null);
    }

    @Override
    protected int engineGetBlockSize() {
        // Zero tells Cipher.getBlockSize that this is not a block cipher.
        return 0;        
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("No such paddings supported: ");
    }

    @Override
    protected void engineSetMode(String desMode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("No modes supported"); 
    }
    
    @Override
    protected int engineGetOutputSize(int inputLen) {
        long totalBytes = getTotalBytes(inputLen);
        long processedBytes = getProcessedBytes();
        
        // Integer division rounds the remaining bytes down to whole 16-byte blocks and one more
        // block is added: 40 total and 0 processed gives 40/16 = 2, plus 1, so 48; an exact 32
        // also gives 48.
        long estimate = ((totalBytes - processedBytes)/16) +1;
        
        return (int) (16*estimate);
    }

    @Override
    void resetCipherState() {
        // Nothing to reset
    }
    
    @Override
    boolean isValidOpMode(int count) {
        return true;
    }

    @Override
    void initCipher(int opmode, Key key,
            AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException,
            InvalidKeyException {
        // Nothing to initialize
    }
    
}
