/*
 * Runs one cipher operation over many byte arrays, each with an optional parameter spec, for a
 * subclass that knows how to apply a spec to the shared cipher. doFinalBulk validates the batch.
 * It then either loops over the items itself, applying each item's spec or the default spec before
 * engineDoFinal, or hands the whole batch, with its specs padded, to the cipher's doFinalBulkWork.
 * When the caller supplies an errorMap, a failing item is recorded there and its result is left
 * null; without one, the failure aborts the batch. defaultSpecUsed is reallocated for every batch,
 * so calls on one instance share that array and the cipher's current parameters.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;

public abstract class BulkOperationImpl implements BulkOperation {

	private static final DalberexLogger logger = new DalberexLogger("com.dalberex.security.nae.BulkOperationImpl");

	private final AbstractNAECipher cipher;
	private AlgorithmParameterSpec defaultSpec;
	private boolean bulkOperation = false;
	/**
	 * One flag per row of the current batch, true when the default spec was applied to that row.
	 * It is replaced at the start of each batch.
	 */
	private boolean[] defaultSpecUsed;
	/**
	 * Static, so every instance shares it. It is set to true whenever an item-by-item batch runs
	 * with a null spec array.
	 */
	private static boolean defaultSpecInUse;

	BulkOperationImpl(AbstractNAECipher cipher) {
		this.cipher = cipher;

	}

	@Override
	public final byte[][] doFinalBulk(byte[][] data, AlgorithmParameterSpec[] spec, Map<Integer, String> errorMap) {
		logger.entry("doFinalBulk");
		try {
			validateData(data);
			// The item-by-item path is taken when local caching is on, the bulk feature is
			// unsupported, or format preservation is off. Only when none of these holds is the
			// whole batch handed to the cipher.
			if(this.cipher.isLocalCacheEnabled() || !this.cipher.isFeatureSupported() || !this.cipher.performFormatPreserve())
			{
				return doCryptoOperations(data, spec, errorMap);
			}
			return performBulk(data, spec, errorMap);
		} catch (Exception e) {
			// Every failure is logged and rewrapped as an NAEException that carries only the
			// message, including a per-item error rethrown because no errorMap was given.
			logger.error("doFinalBulk", e.getMessage(), e);
			throw new NAEException(e.getMessage());
		}
	}

	private byte[][] performBulk(byte[][] data, AlgorithmParameterSpec[]  specs, Map<Integer, String> errorMap) throws Exception {

		int Size = data.length;
		byte[][] output = new byte[Size][];
		this.defaultSpecUsed = new boolean[Size];
		if (specs == null) {
			specs = new AlgorithmParameterSpec[data.length];
		}
		// Example: 3 rows with 1 spec become [spec0, null, null], where a null slot stands for the
		// default spec. A spec array longer than the data is left as it is.
		if (data.length > specs.length) {
			specs = Arrays.copyOf(specs, data.length);

		}
		// doFinalBulkWork writes the results into output in place.
		this.cipher.doFinalBulkWork(data, output, specs, errorMap, true);

		return output;
	}

	private byte[][] doCryptoOperations(byte[][] data, AlgorithmParameterSpec[] specs,  Map<Integer, String> errorMap)
			throws Exception {
		logger.entry("doCryptoOperation");
		byte[][] output = new byte[data.length][];
		this.defaultSpecUsed = new boolean[data.length];
		for (int index = 0; index < data.length; index++) {
			logger.debug("doCryptoOperation", "Index " + index + " is processing.");
			output[index] = processItem(data[index], index, specs, errorMap);
		}

		return output;
	}

	private byte[] processItem(byte[] data, int index, AlgorithmParameterSpec[]  specs, Map<Integer, String> errorMap)
			throws Exception {
		logger.entry("getResult");

		try {
			requireNonNull(data);
			// The 3500-byte limit applies to a single row and only in encryption mode. The 10000
			// limit in validateData counts rows instead.
			checkMaxLength(data.length, 3500);
			checkNonZeroLength(data.length);
			applySpecForItem(this.cipher, index, specs);
			// The spec must be applied first because engineDoFinal uses whatever parameters are
			// currently set on the shared cipher.
			return this.cipher.engineDoFinal(data, 0, data.length);
		} catch (Exception e) {
			logger.debug("getResult", e.getMessage(), e);
			// With an errorMap, the message is stored under the row index and the row's output
			// stays null. Without one, the exception propagates and the remaining rows are not
			// processed.
			boolean isStored = storeError(errorMap, index, e);
			rethrowIfNotStored(isStored, e);
			return null;
		}

	}

        private void applySpecForItem(AbstractNAECipher cipher, int index, AlgorithmParameterSpec[] specs) {
        logger.entry("setAndCompareSpec");
        // A null spec array means every row uses the default spec, which may itself be null.
        if (isNullSpecArray(specs)) {
            logger.debug("setAndCompareSpec", "setting default value as spec is null");
            setDefaultSpecInUse(true);
            applyDefaultSpec(this.defaultSpec);
            this.defaultSpecUsed[index] = true;
        } else {
            logger.debug("setAndCompareSpec", "setting provided spec value");
            applyParameters(cipher, index, specs);
        }
    }

     private void applyParameters(AbstractNAECipher cipher, int dataIndex, AlgorithmParameterSpec[] specs) {
        logger.entry("setParameters");
        // Example: with two specs, row 2 lies beyond the array and falls back to the default spec,
        // and so does row 1 if its entry is null.
        if (isIndexBeyondSpecs(dataIndex, specLength(specs)) || isNullSpec(specs[dataIndex])) {
            logger.debug("setParameters", "default spec value is setting");
            applyDefaultSpec(this.defaultSpec);
            this.defaultSpecUsed[dataIndex] = true;
        } else {
            logger.debug("setParameters", "user prvoided value is setting");
            this.defaultSpecUsed[dataIndex] = false;
            setParametersWithValuesProvidedInSpec(specs[dataIndex]);
        }
    }

    @Override
    public abstract void setParametersWithValuesProvidedInSpec(AlgorithmParameterSpec userDefinedSpec)
            throws IllegalArgumentException;

    /**
     * Meaningful only after a batch has allocated the array, and only for indices of the most
     * recent batch.
     */
    public boolean isDefaultSpecValuesUsed(int index) {
        return this.defaultSpecUsed[index];
    }
    
    private boolean isNullSpec(final AlgorithmParameterSpec algorithmParameterSpec) {
        return algorithmParameterSpec == null;
    }

    private boolean isNullSpecArray(final AlgorithmParameterSpec[] specs) {
        return specs == null;
    }

    private void applyDefaultSpec(final AlgorithmParameterSpec defaultSpec) {
        setParametersWithValuesProvidedInSpec(defaultSpec);
    }

    private void rethrowIfNotStored(boolean isStored, Exception e) throws Exception {
        if (!isStored) {
            throw e;
        }
    }

    private boolean storeError(Map<Integer, String> errorMap, int index, Exception e) {
        boolean isStored = false;
        if (hasErrorMap(errorMap)) {
            errorMap.put(index, e.getMessage());
            isStored = true;
        }
        return isStored;
    }

    private boolean hasErrorMap(final Map<Integer, String> errorMap) {
        return errorMap != null;
    }

    private boolean isIndexBeyondSpecs(int dataIndex, final int specLength) {
        return dataIndex >= specLength;
    }

    private void validateData(byte[][] data) {
        requireNonNull(data);
        // This limit counts rows and, like the per-row limit, is enforced only when encrypting.
        checkMaxLength(data.length, 10000);
        checkNonZeroLength(data.length);
    }

    private void checkNonZeroLength(int dataLength) {
        if (dataLength == 0) {
            throw new IllegalArgumentException("Data length 0 not allowed.");
        }
    }

    private void checkMaxLength(final int dataLength, final int maximumDataPerRow) {
        // Decryption input is never length-limited here.
        if (isEncryption() && exceedsLimit(dataLength, maximumDataPerRow)) {
            throw new IllegalArgumentException("Data length more than " + maximumDataPerRow + " not allowed.");
        }
    }

    protected boolean isEncryption() {
        // Reads the cipher's operation mode field directly. Subclasses may override this to read
        // the mode from elsewhere.
        return ((AbstractNAECipher) this.cipher)._opmode == Cipher.ENCRYPT_MODE;
    }

    private boolean exceedsLimit(int dataLength, final int maximumDataPerRow) {
        return dataLength > maximumDataPerRow;
    }

    private int specLength(AlgorithmParameterSpec[] specs) {
        return ((specs == null) ? 0 : specs.length);
    }

    @Override
    public final void setDefaultSpec(AlgorithmParameterSpec defaultSpec) {
        this.defaultSpec = defaultSpec;
    }

    private void setDefaultSpecInUse(boolean isDefault) {
        BulkOperationImpl.defaultSpecInUse = isDefault;
    }

    static boolean isDefaultSpecInUse() {
        return BulkOperationImpl.defaultSpecInUse;
    }

    private <T> void requireNonNull(final T item) {
        if (item == null) {
            throw new IllegalArgumentException("data can't be null");
        }
    }

    @Override
    public final boolean isBulkOperation() {
        return this.bulkOperation;
    }

    @Override
    public final void setBulkOperation(boolean isBulkOperation) {
        this.bulkOperation = isBulkOperation;
    }
	@Override
    public AlgorithmParameterSpec getDefaultSpec() {
        return this.defaultSpec;
    }

}
