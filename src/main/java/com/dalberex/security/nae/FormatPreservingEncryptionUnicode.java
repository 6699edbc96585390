/*
 * Encrypts and decrypts text over a caller-supplied alphabet while keeping its length and
 * alphabet. transform maps each supported character to its index through a BidiMap, runs the
 * digits through the cipher, maps them back and re-inserts the separators recorded by
 * SpecialCharUtil. Inputs of up to maxDataLength digits go through one eight-round Feistel network
 * (encrypt/decrypt), whose round function sends one branch plus a round-dependent tweak through
 * the block cipher. Longer inputs are cut into blocks chained like CBC, with a short tail handled
 * by re-encrypting an overlapping last block, and mixTweak binds each block to its index. Branch
 * values, moduli, lengths, tweak and charPositions are instance fields overwritten by every call,
 * so split, rounds and merge must run in that order with no other call on the same instance in
 * between.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.collections4.BidiMap;

public final class FormatPreservingEncryptionUnicode {
    /**
     * Two tweak words, each at most 32 bits when parsed from eight hex digits; even rounds use
     * tweak[0], odd rounds tweak[1], and mixTweak XORs a block index into both for the length of
     * one block operation.
     */
    private final long[] tweak = new long[2];
    /**
     * Alphabet size, kept as a BigInteger for the digit arithmetic and as the int cardinality for
     * IV checks, block length and modular digit sums.
     */
    private BigInteger radix;
    private int cardinality;
    /**
     * Bits of the 128-bit cipher block that hold a branch value; the tweak sits above them, and
     * maxDataLength derives the block length from this number.
     */
    private final int blockBits;
    /**
     * Per-call Feistel state: each branch's value and the modulus it is reduced by, set by
     * splitBranches and read back by mergeBranches.
     */
    private volatile BigInteger leftValue = BigInteger.ZERO;
    private volatile BigInteger leftModulus = BigInteger.ZERO;
    private volatile BigInteger rightValue = BigInteger.ZERO;
    private volatile BigInteger rightModulus = BigInteger.ZERO;
    /**
     * Separator positions recorded while mapping input to indices, replaced on each transform and
     * used to put the separators back into the output.
     */
    private List<CharacterPosition> charPositions = new ArrayList<>();
    /**
     * Block cipher used in every round; it is used as handed in, never initialised here, and gets
     * exactly one 16-byte block per call.
     */
    private final Cipher cipher;
    private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.FormatPreservingEncryptionUnicode");
    /**
     * Digit counts of the two branches from the last split, needed to turn the branch values back
     * into digits.
     */
    private int leftLength;
    private int rightLength;
    private final BaseConverter splitter = new BaseConverter();

    /**
     * With no tweak data and either no algorithm or None the tweak is zero. Otherwise it comes from the first
     * 16 hex digits of the SHA1/SHA256 digest, or from tweakD itself under None, which must then
     * be exactly 16 characters.
     */
    public FormatPreservingEncryptionUnicode(int cardIn, Cipher cipher, String tweakD, String tweakAlgo) {
        // The tweak is zero when there is nothing to derive it from; a null algorithm with tweak
        // data falls through and is treated as None below.
        if (tweakD == null && (tweakAlgo == null || isSameAlgorithm(tweakAlgo, "None"))) {
            tweak[0] = 0;
            tweak[1] = 0;
        } else {
            try {
                if (tweakAlgo == null && tweakD != null) {
                    tweakAlgo = "None";
                }
                validateTweak(tweakAlgo, tweakD);
                // For example "sha256" becomes "SHA-256", a name MessageDigest accepts; None stays
                // None and yields an empty digest.
                tweakAlgo = resolveDigestName(tweakAlgo);
                byte[] digest = digestTweak(tweakD, tweakAlgo);
                // Under None the 16 tweak characters themselves serve as the hex text, so they
                // must be hex digits for the parsing below.
                String hexDigest = (digest.length != 0) ? DalberexProvider.byteArray2Hex(digest) : tweakD;
                // The first eight hex digits go to tweak[1] and the next eight to tweak[0]:
                // "0123456789abcdef" gives tweak[1] = 0x01234567 and tweak[0] = 0x89abcdef.
                tweak[0] = Long.valueOf(hexDigest.substring(8, 16), 16);
                tweak[1] = Long.valueOf(hexDigest.substring(0, 8), 16);
            } catch (NoSuchAlgorithmException ex) {
                throw new NAEException(ex);
            } catch (UnsupportedEncodingException ex) {
                throw new NAEException(ex);
            }
        }
        // blockBits is fixed at 96 whatever the alphabet, leaving 32 bits of the 128-bit block for
        // the tweak.
        radix = new BigInteger(String.valueOf(cardIn));
        cardinality = radix.intValue();
        blockBits = 96;
        this.cipher = cipher;
    }

    /**
     * Maps the names SHA1 and SHA256 (any case) to the standard digest names
     * "SHA-1" and "SHA-256"; other names are returned unchanged.
     */
    private String resolveDigestName(String tweakAlgo) {
        if (isSameAlgorithm(tweakAlgo, "SHA1")) {
            tweakAlgo = "SHA-1";
        } else if (isSameAlgorithm(tweakAlgo, "SHA256")) {
            tweakAlgo = "SHA-256";
        }
        return tweakAlgo;
    }

    private boolean isSameAlgorithm(final String userPassedAlgo, final String standardAlgo) {
        return standardAlgo.equalsIgnoreCase(userPassedAlgo);
    }

    /**
     * Runs the checks in order: non-null algorithm, a known name, the 16-character rule for None,
     * then tweak data for the SHA names; the first failure throws IllegalArgumentException, which
     * the constructor does not catch.
     */
    private void validateTweak(String tweakAlgo, final String tweakD) {
        this.<String>checkNotNull(tweakAlgo, "Tweak algo can't be null with tweak data");

        validateTweakAlgo(tweakAlgo);
        validateNoneTweak(tweakAlgo, tweakD);

        requireTweakData(tweakAlgo, tweakD);
    }

    private void requireTweakData(final String tweakAlgo, final String tweakD) {
        if (isSameAlgorithm(tweakAlgo, "SHA1") || isSameAlgorithm(tweakAlgo, "SHA256")) {
            if (tweakD != null) {
                return;
            }
            throw new IllegalArgumentException("Tweak algo 'SHA1' and 'SHA256' requires tweak data.");
        }
    }

    private void validateNoneTweak(final String tweakAlgo, final String tweakD) {
        if (isSameAlgorithm(tweakAlgo, "None") && (tweakD != null) && (tweakD.length() != 16)) {
            throw new IllegalArgumentException("Tweak algo None requires tweak of 16 byte");
        }
    }

    private void validateTweakAlgo(final String tweakAlgo) {
        if ((isSameAlgorithm(tweakAlgo, "SHA1") || isSameAlgorithm(tweakAlgo, "SHA256") || isSameAlgorithm(tweakAlgo, "None"))) {
            return;
        }
        throw new IllegalArgumentException("Tweak algo either SHA1, SHA256, None or null");
    }

    /**
     * Returns an empty array for None, which the constructor takes as the signal to use tweakD as
     * is; otherwise hashes the UTF-8 bytes of data.
     */
    private byte[] digestTweak(final String data, final String algorithm) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] digest = new byte[0];
        if (!isSameAlgorithm(algorithm, "None")) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(data.getBytes("UTF-8"));
            digest = md.digest();
        }
        return digest;
    }

    private <T> void checkNotNull(T input, String message) {
        if (input == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Runs eight Feistel rounds on the branch fields: each round encrypts the other branch with
     * the round's tweak word XOR the round number placed above blockBits, and applyRound adds the
     * result into the current branch. The length check runs before the try block, so its failures
     * surface unwrapped; anything failing later is rethrown as IllegalArgumentException.
     */
    private int[] encrypt(int[] inputData) {
        if (logger.isInfoEnabled()) {
            logger.entry("doEncypt");
        }
        validateInput(inputData);
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("doEncypt", "Converting input into L and R branch");
            }
            splitBranches(inputData);
            for (int index = 0; index < 8; index++) {
                BigInteger temp = BigInteger.ZERO;
                temp = (index % 2 == 0)
                        ? xorValues(toBigInteger(tweak[0]), toBigInteger(index))
                        : xorValues(toBigInteger(tweak[1]), toBigInteger(index));
                // Even rounds read the right branch and update the left, odd rounds the reverse,
                // so each round changes the branch that the next round feeds to the cipher.
                BigInteger input = (index % 2 == 0) ? rightValue : this.leftValue;
                // Shifting by blockBits puts the tweak above the low 96 bits, where the branch
                // value is added in.
                temp = shiftLeftBits(temp, blockBits);
                input = addValues(input, temp);
                byte[] data = toPaddedBytes(input);
                String output = cipherBlock(data);
                temp = hexToBigInteger(output);
                applyRound(index, temp);
            }
            // Merge the mod values of left and right branch
            return mergeBranches(inputData.length);
        } catch (Exception ex) {
            logger.debug("doEncypt", "Operation fails", ex);
            throw new IllegalArgumentException(ex);
        }
    }

    private void validateInput(int[] input) {
        checkNotNull(input, "Data can't be null.");
        // The limit is passed first, so 4 > length throws: fewer than 4 digits is rejected, as is
        // anything above maxDataLength.
        checkLimit(4, input.length, "Data length should be greater than 4");
        // Check for max input length
        checkLimit(input.length, maxDataLength(), "Data length should be less than or equals to " + maxDataLength());
    }

    private void splitBranches(int[] input) throws UnsupportedEncodingException {
        splitLeftBranch(input);
        splitRightBranch(input);
    }

    private void splitLeftBranch(int[] input) throws UnsupportedEncodingException {
        int length = input.length;
        // The left branch takes the extra digit of an odd length: 7 digits split as 4 left and 3
        // right.
        leftLength = leftHalfLength(length);
        checkLimit(leftLength, maxDataLength(), "Data length should be less than " + maxDataLength());
        // Reads digits [0, leftLength) at the alphabet's cardinality; the returned power becomes
        // the modulus for the left branch's round additions.
        BaseConverter.PositionalValue leftBranchData = splitter.convertIntRange(input, 0, leftLength, cardinality);
        this.leftValue = leftBranchData.getData();
        this.leftModulus = leftBranchData.getPower();
    }

    private int leftHalfLength(final int length) {
        return (length % 2 == 0) ? length / 2 : (length + 1) / 2;
    }

    private void checkLimit(final int length, final int limit, String message) {
        if (length > limit) {
            throw new IllegalArgumentException(message);
        }
    }

    private int maxDataLength() {
        // Counts how many base-cardinality digits fit in 96 bits and doubles it for the two
        // branches; for cardinality 10, 96 * log10(2) / log10(10) is about 28.9, floored to 28, so
        // a block holds at most 56 digits.
        double lg = Math.log10(Math.pow(2, blockBits)) / Math.log10(cardinality);
        double block_len = 2 * (Math.floor(lg));
        return (int) block_len;
    }

    private void splitRightBranch(int[] input) throws UnsupportedEncodingException {
        int length = input.length;
        rightLength = rightHalfLength(length);
        checkLimit(rightLength, maxDataLength(), "Data length should be less than " + maxDataLength());
        // The right branch starts where the left ended, so splitLeftBranch must run first to set
        // leftLength.
        BaseConverter.PositionalValue rightBranchData = splitter.convertIntRange(input, leftLength, length, cardinality);
        this.rightValue = rightBranchData.getData();
        this.rightModulus = rightBranchData.getPower();
    }

    private int rightHalfLength(final int length) {
        return (length % 2 == 0) ? length / 2 : (length - 1) / 2;
    }

    private BigInteger xorValues(BigInteger input, BigInteger value) {
        return input.xor(value);
    }

    private BigInteger toBigInteger(long tweak) {
        return BigInteger.valueOf(tweak);
    }

    private BigInteger shiftLeftBits(BigInteger temp, int value) {
        return temp.shiftLeft(value);
    }

    private BigInteger addValues(BigInteger input, BigInteger temp) {
        return input.add(temp);
    }

    private byte[] toPaddedBytes(BigInteger input) {
        byte[] data = toFixedBytes(input);
        checkBlockMultiple(data);

        return data;
    }

    private byte[] toFixedBytes(BigInteger input) {
        // The hex digits are pair-reversed before conversion; the bytes are
        // right-aligned in a 16-byte block.
        String hex = toHexString(input);
        byte[] tempInput = hexToBytes(hex);
        byte[] data = new byte[16];
        // Right-aligning leaves the leading bytes zero; a value wider than 16 bytes would make the
        // offset negative and the copy throw.
        System.arraycopy(tempInput, 0, data, data.length - tempInput.length, tempInput.length);
        return data;
    }

    private String toHexString(BigInteger input) {
        String hex = input.toString(16);
        // Prefixes a zero to odd-length hex so it splits into whole bytes, e.g. 0xabc becomes
        // "0abc".
        return hex.length() % 2 == 0 ? hex : 0 + hex;
    }

    private byte[] hexToBytes(String hex) {
        return DalberexProvider.hex2ByteArray(reverseHexPairs(hex));
    }

    private String cipherBlock(byte[] data) throws IllegalBlockSizeException, BadPaddingException {
        // Reads the cipher output in the same pair-reversed order used to build the input bytes,
        // so the result is a little-endian value.
        byte[] output = cipher.doFinal(data);
        return reverseHexPairs(DalberexProvider.byteArray2Hex(output));
    }

    /**
     * Reverses the order of two-character groups, so the byte order flips while each byte's two
     * hex digits stay together: "a1b2c3" becomes "c3b2a1". The input must have even length or i +
     * 1 runs past the end.
     */
    private String reverseHexPairs(String hex) {
        try {
            final byte[] data = hex.getBytes("UTF-8");
            final byte[] out = new byte[data.length];
            for (int i = 0; i < data.length; i = i + 2) {
                out[i] = data[data.length - i - 2];
                out[i + 1] = data[data.length - i - 1];
            }
            return new String(out, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new NAEException(ex.getMessage());
        }
    }

    private void checkBlockMultiple(byte[] data) {
        if (data.length % 16 != 0) {
            throw new IllegalArgumentException("Data length should be multiple of 16");
        }
    }

    private BigInteger hexToBigInteger(String reverseString) {
        return new BigInteger(reverseString, 16);
    }

    // Even rounds update the left branch, odd rounds the right branch
    private void applyRound(int index, BigInteger data) {
        // The cipher output is reduced by the branch modulus before and after the addition,
        // keeping the branch a value of its digit count.
        if (index % 2 == 0) {
            data = data.mod(leftModulus);
            leftValue = addValues(leftValue, data).mod(leftModulus);
        } else {
            data = data.mod(rightModulus);
            rightValue = addValues(rightValue, data).mod(rightModulus);
        }
    }

    /**
     * Places the left branch digits first and the right branch digits after them, in an array as
     * long as the input.
     */
    private int[] mergeBranches(int inputLength) throws UnsupportedEncodingException {
        logger.entry("convertAndMergeEachBranch");
        int[] encrypt = new int[inputLength];
        int[] left = toDigits(leftValue, 0, leftLength);
        System.arraycopy(left, 0, encrypt, 0, left.length);
        int[] right = toDigits(rightValue, 0, rightLength);
        System.arraycopy(right, 0, encrypt, left.length, right.length);
        return encrypt;
    }

    /**
     * Takes digits off least significant first into index 0 upward: radix 10, data 345, range 0 to
     * 3 gives [5, 4, 3]. The byte cast turns digits 128 to 255 negative, and later steps add 256
     * to restore them.
     */
    private int[] toDigits(BigInteger data, int startIndex, int endIndex) {
        int[] encrypt = new int[endIndex - startIndex];
        for (int j = startIndex; j < endIndex; j++) {
            BigInteger temp = data.remainder(radix);
            encrypt[j] = (byte) temp.intValue();
            data = data.subtract(temp);
            data = data.divide(radix);
        }
        return encrypt;
    }

    /**
     * Undoes encrypt by running the rounds from 7 down to 0 with the same round inputs: the branch
     * fed to the cipher in a round is the one that round leaves unchanged, so its cipher output
     * can be recomputed and subtracted. It has no length check of its own and relies on transform
     * and the chained paths for valid lengths.
     */
    private int[] decrypt(int[] inputData) {
        logger.entry("doDecrypt");
        try {
            logger.debug("doDecrypt", "Converting input into L and R branch");
            splitBranches(inputData);
            for (int index = 7; index >= 0; index--) {
                BigInteger temp = BigInteger.ZERO;
                temp = (index % 2 == 0)
                        ? xorValues(toBigInteger(tweak[0]), toBigInteger(index))
                        : xorValues(toBigInteger(tweak[1]), toBigInteger(index));
                BigInteger input = (index % 2 == 0) ? rightValue : this.leftValue;
                temp = shiftLeftBits(temp, blockBits);
                input = addValues(input, temp);
                byte[] data = toPaddedBytes(input);
                logger.debug("doDecrypt", "Performing encryption");
                String reverseString = cipherBlock(data);
                logger.debug("doDecrypt", "connvert encrypted data to\tbig integer");
                temp = hexToBigInteger(reverseString);
                reverseRound(index, temp);
            }
            return mergeBranches(inputData.length);
        } catch (Exception ex) {
            logger.debug("doDecrypt", ex.getMessage(), ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Subtracts the unreduced cipher output modulo the branch modulus M. When temp is larger it
     * computes M minus ((temp - value) mod M), then mod M again so a zero difference gives 0
     * instead of M; with M = 100, value 30, temp 245: 215 mod 100 = 15, 100 - 15 = 85, equal to
     * (30 - 245) mod 100.
     */
    private void reverseRound(int index, BigInteger temp) {
        if (index % 2 == 0) {
            if (leftValue.compareTo(temp) >= 0) {
                leftValue = subtractValues(leftValue, temp);
                leftValue = modValues(leftValue, leftModulus);
            } else {
                leftValue = subtractValues(temp, leftValue);
                leftValue = modValues(leftValue, leftModulus);
                leftValue = subtractValues(leftModulus, leftValue);
                leftValue = modValues(leftValue, leftModulus);
            }
        } else {
            if (rightValue.compareTo(temp) >= 0) {
                rightValue = subtractValues(rightValue, temp);
                rightValue = modValues(rightValue, rightModulus);
            } else {
                rightValue = subtractValues(temp, rightValue);
                rightValue = modValues(rightValue, rightModulus);
                rightValue = subtractValues(rightModulus, rightValue);
                rightValue = modValues(rightValue, rightModulus);
            }
        }
    }

    private BigInteger subtractValues(BigInteger data, BigInteger temp) {
        return data.subtract(temp);
    }

    private BigInteger modValues(BigInteger data, BigInteger temp) {
        return data.mod(temp);
    }

    /**
     * Single-block inputs take no IV; null or empty passes, anything else throws NAEException with
     * error code 9090.
     */
    private void checkNoIv(byte[] iv) {
        if (iv != null && iv.length != 0) {
            NAEException ex = new NAEException("Algorithm doesn't requires IV");
            ex.setErrorCode(9090);
            throw ex;
        }

    }

    private void validateIv(byte[] iv) {
        checkNotNull(iv, "IV can't be null.");
        checkIvLength(iv);
        checkIvRange(iv);
    }

    /**
     * Each IV byte, read unsigned, is a digit that must be below cardinality, since chaining adds
     * it to a data digit modulo cardinality.
     */
    private void checkIvRange(byte[] iv) {
        for (int i = 0; i < iv.length; i++) {
            int value = iv[i];
            if (value < 0) {
                value += 256;
            }
            if (value >= cardinality) {
                throw new IllegalArgumentException("Hex IV must be of cardinality " + cardinality);
            }
        }
    }

    /**
     * The IV holds exactly one block of digits, matching the first block it is added to.
     */
    private void checkIvLength(byte[] iv) {
        if (iv.length != maxDataLength()) {
            throw new IllegalArgumentException("IV length should be " + maxDataLength() + " bytes.");
        }
    }

    /**
     * XORs value << 16 into both tweak words; applying it twice with the same value restores the
     * tweak, which is why each chained encrypt or decrypt sits between a pair of calls. Block 3
     * toggles 0x30000.
     */
    private void mixTweak(int value) {
        tweak[0] ^= Long.valueOf(value) << 16;
        tweak[1] ^= Long.valueOf(value) << 16;
    }


    /**
     * Takes the final maxDataLength digits, which in chained output form the last encrypted block
     * even when the length is not a multiple of the block size.
     */
    private int[] decryptLastBlock(int[] inputData, int length) throws UnsupportedEncodingException {
        int[] last = Arrays.copyOfRange(inputData, length - maxDataLength(), inputData.length);
        return decrypt(last);
    }

    private boolean fitsSingleBlock(int length) {
        return length <= maxDataLength();
    }

    private int[] toIntArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * Full blocks come first: block 0 is added digit-wise to the IV, each later block to the
     * previous ciphertext block, and each sum is encrypted with the tweak mixed with its block
     * index. With maxDataLength 56 and length 130, blocks 0 and 1 fill 112 digits; rest 18 then
     * builds a block from output 74 to 111 plus 18 chained digits, whose encryption is written to
     * 74 to 129.
     */
    private int[] encryptChained(int[] inputData, byte[] ivData, int inputLength) throws UnsupportedEncodingException {
        int maxBatchLength = maxDataLength();
        int rest = inputLength % maxBatchLength;
        int blockIndex = 0;
        List<Integer> outList = new ArrayList<>();
        do {
            List<Integer> tempList = new ArrayList<>();
            int[] tempData = null;
            if (blockIndex == 0) {
                chainFirstBlock(inputData, ivData, tempList);
            } else {
                chainBlock(inputData, blockIndex, toIntArray(outList), maxBatchLength, tempList);
            }
            mixTweak(blockIndex);
            tempData = encrypt(toIntArray(tempList));
            appendBytes(outList, tempData);
            mixTweak(blockIndex);
            blockIndex++;
        } while ((inputLength - (blockIndex * maxBatchLength)) >= maxBatchLength);
        List<Integer> tempList = new ArrayList<>();
        if (rest != 0) {
            // The last maxDataLength - rest digits of the previous ciphertext block form the front
            // of the final block.
            tempList.addAll(outList.subList((blockIndex - 1) * maxBatchLength + rest, blockIndex * maxBatchLength));
            // The remainder digits are chained with the first rest digits of the previous
            // ciphertext block, which stay in the output unchanged.
            chainBlock(inputData, blockIndex, toIntArray(outList), rest, tempList);
            mixTweak(blockIndex);
            int[] tempData = encrypt(toIntArray(tempList));
            int pos = 0;
            int start = (blockIndex - 1) * maxBatchLength + rest;
            int end = blockIndex * maxBatchLength;
            // Positions up to the end of the previous block are overwritten and the rest appended;
            // after an add, the set at the same index writes the same value again.
            for (int i : tempData) {
                if (start + pos >= end) {
                    outList.add(i);
                }
                outList.set(start + pos, i);
                pos++;
            }
            mixTweak(blockIndex);
        }
        return toIntArray(outList);
    }

    /**
     * Adds 256 to negative entries, undoing the byte cast in toDigits, before appending.
     */
    private void appendBytes(List<Integer> output, int[] tempData) {
        for (int i : tempData) {
            if (i < 0)
                i += 256;
            output.add(i);
        }
    }

    /**
     * Block 0 digit j becomes (data digit j + unsigned IV byte j) mod cardinality, e.g.
     * cardinality 10, data 7, IV 5 gives 2; the results go into list, which the caller encrypts.
     */
    private int[] chainFirstBlock(int[] inputData, byte[] ivData, List<Integer> list) {
        int maxBatchLength = maxDataLength();
        int[] output = new int[maxBatchLength];
        int result = 0;
        for (int j = 0; j < maxBatchLength; j++) {
            int charAt = ivData[j];
            if (charAt < 0)
                charAt += 256;
            result = (inputData[j] + charAt) % cardinality;
            output[j] = result;
            list.add(result);
        }
        return output;
    }

    /**
     * Adds the data digits of block currentBlock to the same positions of ciphertext block
     * currentBlock - 1 modulo cardinality; range limits the count for a short remainder.
     */
    private int[] chainBlock(int[] inputData, int currentBlock, int[] output, int range, List<Integer> list) {
        int result = 0;
        int[] temp = new int[range];
        int maxLength = maxDataLength();
        for (int j = 0; j < range; j++) {
            result = (inputData[(currentBlock * maxLength) + j] + output[((currentBlock - 1) * maxLength) + j]) % cardinality;
            temp[j] = result;
            list.add(result);
        }
        return temp;
    }

    /**
     * Works backward from the end: the final maxDataLength digits are decrypted first, giving the
     * plaintext at the end and, with a remainder, the overwritten tail of the previous ciphertext
     * block. That rebuilt block is decrypted next, then earlier blocks one by one, each minus the
     * ciphertext block before it, and block 0 minus the IV.
     */
    private int[] decryptChained(int[] inputData, byte[] ivData, int length) throws UnsupportedEncodingException {
        int maxLength = maxDataLength();
        int rest = length % maxLength;
        // With maxDataLength 56, length 130 gives rest 18 and index 2, the remainder block; length
        // 112 gives rest 0 and index 1, the last full block.
        int numberOfBlocks = rest == 0 ? (length / maxLength) - 1 : (length - rest) / maxLength;
        mixTweak(numberOfBlocks);
        int[] lastBlock = decryptLastBlock(inputData, length);
        toUnsigned(lastBlock);
        mixTweak(numberOfBlocks);
        // restBytes is the plaintext at the end: the decrypted last block minus the ciphertext
        // block it was chained with, digit by digit.
        int[] restBytes = tailBlockDiffs(inputData, length, rest, lastBlock);
        List<Integer> last = new ArrayList<>();
        // Rebuilds the second-to-last ciphertext block: with a remainder, its untouched first rest
        // digits from the input plus its tail recovered from lastBlock; without one, straight from
        // the input.
        collectTailBlock(inputData, length, rest, lastBlock, numberOfBlocks, last);
        numberOfBlocks--;
        mixTweak(numberOfBlocks);
        int[] secondBlock = decrypt(toIntArray(last));
        toUnsigned(secondBlock);
        mixTweak(numberOfBlocks);
        List<Integer> firstBlockTemp = new ArrayList<>();
        List<Integer> result = new ArrayList<>();
        List<Integer> list = new ArrayList<>();
        // If the rebuilt block is not block 0, subtracting the ciphertext before it gives its
        // plaintext; block 0 needs the IV instead, which is removed at the end.
        if (numberOfBlocks != 0) {
            int[] temp = subtractBlocks(inputData, (numberOfBlocks - 1) * maxLength, secondBlock, 0, maxLength);
            appendBytes(list, temp);
            appendBytes(list, restBytes);
            result.addAll(list);
        } else {
            appendBytes(firstBlockTemp, secondBlock);
            appendBytes(result, restBytes);
        }
        numberOfBlocks--;
        // Decrypts the remaining blocks from the back; each plaintext is inserted at the front of
        // result so the final order matches the input.
        while (numberOfBlocks != -1) {
            mixTweak(numberOfBlocks);
            int[] temp = decrypt(Arrays.copyOfRange(inputData, numberOfBlocks * maxLength, (numberOfBlocks + 1) * maxLength));
            toUnsigned(temp);
            mixTweak(numberOfBlocks);
            if (numberOfBlocks != 0) {
                int[] tempZ = subtractBlocks(inputData, (numberOfBlocks - 1) * maxLength, temp, 0, maxLength);
                for (int i = 0; i < tempZ.length; i++) {
                    result.add(i, tempZ[i]);
                }
            } else {
                appendBytes(firstBlockTemp, temp);
            }
            numberOfBlocks--;
        }
        if (numberOfBlocks == -1) {
            // Block 0's plaintext is its decrypted sum minus the IV; restBytes now holds it and is
            // placed before all later blocks.
            restBytes = recoverIvBlock(ivData, numberOfBlocks, firstBlockTemp);
        }
        list.clear();
        appendBytes(list, restBytes);
        list.addAll(result);
        return toIntArray(list);
    }

    private void toUnsigned(int[] lastBlock) {
        for (int i = 0; i < lastBlock.length; i++) {
            if (lastBlock[i] < 0) {
                lastBlock[i] += 256;
            }
        }
    }

    private int[] recoverIvBlock(byte[] ivData, int numberOfBlocks, List<Integer> firstBlockTemp) {
        int maxLength = maxDataLength();
        int[] data = new int[maxLength];
        int pos = 0;
        while (pos < maxLength) {
            int charAt = ivData[pos];
            if (charAt < 0) {
                charAt += 256;
            }
            // Adding cardinality first keeps the difference non-negative before the modulo:
            // cardinality 10, sum 2, IV 5 gives (10 + 2 - 5) % 10 = 7.
            data[pos] = ((cardinality + firstBlockTemp.get(pos)) - charAt) % cardinality;
            pos++;
        }
        return data;
    }

    private void collectTailBlock(int[] inputData, int length, int rest, int[] lastBlock, int numberOfBlocks, List<Integer> list) {
        int pos;
        int maxLength = maxDataLength();
        if (rest == 0) {
            int secondBlockLength = (numberOfBlocks - 1) * maxLength;
            int lastBlockLength = numberOfBlocks * maxLength;
            appendBytes(list, Arrays.copyOfRange(inputData, secondBlockLength, lastBlockLength));
        } else {
            pos = 0;
            while (pos < rest) {
                // Index length - maxDataLength - rest is the start of the previous ciphertext
                // block, whose first rest digits the final block never overwrote.
                list.add(inputData[length - maxLength - rest + pos]);
                pos++;
            }
            appendBytes(list, Arrays.copyOfRange(lastBlock, 0, maxLength - rest));
        }
    }

    private int[] tailBlockDiffs(int[] inputData, int length, int rest, int[] lastBlock) {
        int maxLength = maxDataLength();
        if (rest == 0) {
            // Without a remainder, the ciphertext block chained into the last one starts exactly
            // two blocks from the end.
            return subtractBlockAt(inputData, length - (2 * maxLength), lastBlock, lastBlock.length - maxLength, length);
        }
        return restTailDiffs(inputData, length, rest, lastBlock);
    }

    private int[] restTailDiffs(int[] inputData, int length, int rest,int[] lastBlock) {
        return subtractBlocks(inputData, length - maxDataLength() - rest, lastBlock, lastBlock.length - rest, rest);
    }

    private int[] subtractBlockAt(int[] inputData, int inputPos, int[] block, int blockPos, int length) {
        return subtractBlocks(inputData, inputPos, block, blockPos, maxDataLength());
    }

    private int[] subtractBlocks(int[] inputData, int inputPos, int[] block, int blockPos, int cycle) {
        int pos = 0;
        int[] array = new int[cycle];
        int number;
        while (pos < cycle) {
            number = subtractDigit(block, blockPos + pos, inputData, inputPos + pos);
            array[pos] = number;
            pos++;
        }
        return array;
    }

    private int subtractDigit(int[] block, int outPos, int[] input, int inputPos) {
        // Digit subtraction modulo cardinality, shifted by cardinality so a smaller first digit
        // still gives a non-negative result.
        return (cardinality + block[outPos] - input[inputPos]) % cardinality;
    }

    /**
     * opmode 1 encrypts and any other value decrypts. Inputs of at most maxDataLength digits use
     * one block and must come without an IV; longer ones need a full-length IV and take the
     * chained paths. Failures inside are logged at debug level and rethrown as NAEException.
     */
    byte[] transform(int opmode, byte[] input, byte[] iv, BidiMap<Character, Integer> supportedCharacters) {
        // Reset so separators from an earlier call are not put into this output.
        charPositions = new ArrayList<>();
        try {
            List<Integer> data = SpecialCharUtil.mapToIndices(input, 0, input.length, charPositions, supportedCharacters);
            int[] inp = new int[data.size()];
            int count = 0;
            for (Integer i : data) {
                inp[count++] = i;
            }
            int length = inp.length;
            int[] output = null;
            // Counts the mapped digits, not the input bytes.
            if (length < 4) {
                throw new NAEException("For FPE unicode, data should be atleast 4 characters long");
            }
            try {
                if (fitsSingleBlock(length)) {
                    checkNoIv(iv);
                    output = (1 == opmode) ? encrypt(inp) : decrypt(inp);
                } else {
                    validateIv(iv);
                    if (opmode == 1) {
                        output = encryptChained(inp, iv, length);
                    } else {
                        output = decryptChained(inp, iv, length);
                    }
                }

                String temp = toUnicodeString(output, supportedCharacters);
                return BaseConverter.restoreSeparators(temp, charPositions).getBytes("UTF-8");
            } catch (Exception ex) {
                logger.debug("performFPE", "Faiulre in FPE operation", ex);
                throw new NAEException(ex.getMessage(), ex);
            }
        } catch (UnsupportedEncodingException ex) {
            throw new NAEException(ex.getMessage(), ex);
        }
    }

    private String toUnicodeString(int[] output,
            BidiMap<Character, Integer> supportedCharacters) {
        // Looks each output digit up in the inverted map to get its character, adding 256 first to
        // undo the byte cast in toDigits.
        final BidiMap valueMap = supportedCharacters.inverseBidiMap();
        final StringBuilder build = new StringBuilder();
        for (int temp : output) {
            if (temp < 0) {
                temp += 256;
            }
            build.append((Object) valueMap.get(temp));
        }
        return build.toString();
    }
}
