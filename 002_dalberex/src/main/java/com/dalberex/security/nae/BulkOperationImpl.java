/*
 * Runs one cipher over many rows of data, row by row, and lets each row carry its own parameter
 * spec. doFinalBulk checks the batch. Then, for each row, it checks the row, has the subclass load
 * either that row's spec or the default spec into the cipher through
 * setParametersWithValuesProvidedInSpec, and calls engineDoFinal. A failing row is recorded in the
 * caller's errors map under its index and leaves a null output row. Without a map, the failure
 * ends the whole call as an NAEException. The defaultSpecUsed array records, for each row of the
 * latest call, whether the default spec was applied.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

public abstract class BulkOperationImpl implements BulkOperation {

	private final AbstractNAECipher cipher; 
	private static final DalberexLogger logger = new DalberexLogger(
			"com.dalberex.security.nae.BulkOperationImpl");
	private AlgorithmParameterSpec defaultSpec;
	private boolean bulkOperation = false;
	/**
	 * Rebuilt on each processData call with one slot per row, so it answers only for the latest
	 * batch.
	 */
	private boolean[] defaultSpecUsed;	
	private static boolean defaultSpecInUse;
	
	BulkOperationImpl(AbstractNAECipher cipher){
		this.cipher = cipher;
	}

	@Override
	public final byte[][] doFinalBulk(byte[][] data, 
			AlgorithmParameterSpec[] spec, Map<Integer, String> errors) {
		logger.entry("doFinalBulk");
		try {
			validateData(data);
			return processData(data, spec, errors);
		} catch (Exception e) {
			logger.debug("doFinalBulk", e.getMessage(), e);
			// Any failure is rewrapped keeping only its message, whether it comes from the batch
			// checks or from a row rethrown because no errors map was given.
			throw new NAEException(e.getMessage());
		}
	}
	
	private byte[][] processData(byte[][] data, 
			AlgorithmParameterSpec[] spec, Map<Integer, String> errors) throws Exception {
		logger.entry("doCryptoOperation");
		byte[][] output = new byte[data.length][];
		defaultSpecUsed = new boolean[data.length];
		for (int index = 0; index < data.length; index++) {
			logger.debug("doCryptoOperation", "Index " + index + " is processing.");
			output[index] = processItem(data[index], index, spec, errors);
		}
		return output;
	}	

	private byte[] processItem(byte[] data, int index, 
			AlgorithmParameterSpec[] spec, Map<Integer, String> errors) throws Exception {
		logger.entry("getResult");
		try {
			checkNotNull(data);
			checkMaxLength(data.length, 3500);
			checkNonZeroLength(data.length);
			applySpec(cipher, index, spec);
			// The spec must be applied before engineDoFinal because the one shared cipher instance
			// is reconfigured for every row.
			return cipher.engineDoFinal(data, 0, data.length);
		} catch (Exception e) {
			logger.debug("getResult", e.getMessage(), e);
			// With an errors map, the message is stored under the row index and the method falls
			// through to return null. For example, a 4000-byte row 2 in encrypt mode gives errors
			// {2: "Data length more than 3500 not allowed."} and output[2] == null.
			boolean isStored = storeError(errors, index, e);
			rethrowUnlessStored(isStored, e);
		}
		return null;		
	}
	
	private void applySpec(AbstractNAECipher cipher, int index, 
			AlgorithmParameterSpec[] spec) {
		logger.entry("setAndCompareSpec");
		if (isNullSpecArray(spec)) {
			logger.debug("setAndCompareSpec", "setting default value as spec is null");
			// The flag is static and shared by every instance, and it is only ever set to true
			// here. Every row with a null spec array gets the default parameters.
			setDefaultSpecInUse(true);
			setDefaultParameters(defaultSpec);
			defaultSpecUsed[index] = true;
			} else {
			logger.debug("setAndCompareSpec", "setting provided spec value");
			applyParameters(cipher, index, spec);
		}
	}

	private void applyParameters(AbstractNAECipher cipher, int dataIndex, 
			AlgorithmParameterSpec[] spec) {
		logger.entry("setParameters");
		// A spec array shorter than the data, or a null entry, falls back to the default: with 5
		// rows and 3 specs, rows 3 and 4 use defaultSpec.
		if (isIndexBeyondSpecs(dataIndex, specCount(spec)) || isNullSpec(spec[dataIndex])) {
			logger.debug("setParameters", "default spec value is setting");
			setDefaultParameters(defaultSpec);
			defaultSpecUsed[dataIndex] = true;
		} else {
			logger.debug("setParameters", "user prvoided value is setting");
			defaultSpecUsed[dataIndex] = false;
			setParametersWithValuesProvidedInSpec(spec[dataIndex]);
		}
	}
	
	@Override
	public abstract void setParametersWithValuesProvidedInSpec(
			AlgorithmParameterSpec spec) throws IllegalArgumentException;

	/**
	 * Only meaningful after doFinalBulk has run; before that the array is null, and an index
	 * outside the latest batch throws.
	 */
	public boolean isDefaultSpecValuesUsed(int index){
		return defaultSpecUsed[index]; 
	}
	
	private boolean isNullSpec(AlgorithmParameterSpec spec) {
		return spec == null;
	}

	private boolean isNullSpecArray(AlgorithmParameterSpec[] spec) {
		return spec == null;
	}
	
	/**
	 * Passes defaultSpec, which stays null if setDefaultSpec was never called, to the subclass,
	 * and each subclass decides what null means.
	 */
	private void setDefaultParameters(AlgorithmParameterSpec spec) {
		setParametersWithValuesProvidedInSpec(spec);
	}
	
	private void rethrowUnlessStored(boolean isStored, Exception e)
			throws Exception {
		if (!isStored) {
			throw e;
		}
	}

	private boolean storeError(Map<Integer, String> errors, int index, Exception e) {
		boolean isStored = false;
		if (isErrorMapPresent(errors)) {
			errors.put(index, e.getMessage());
			isStored = true;
		}
		return isStored;
	}

	private boolean isErrorMapPresent(Map<Integer, String> errors) {
		return (errors != null );
	}

	private boolean isIndexBeyondSpecs(int dataIndex, int specLength) {
		return dataIndex >= specLength;
	}

	private void validateData(byte[][] data) {
		checkNotNull(data);
		// A batch may hold up to 10000 rows, while each row may hold up to 3500 bytes (checked in
		// processItem).
		checkMaxLength(data.length, 10000);
		checkNonZeroLength(data.length);
	}

	private void checkNonZeroLength(int dataLength) {
		if (dataLength == 0) {
			throw new IllegalArgumentException(
					"Data length 0 not allowed.");
		}
	}

	private void checkMaxLength(int dataLength, int maximumDataPerRow) {
		// The length caps apply only when the cipher's _opmode is 1; in any other mode, rows and
		// batches of any size pass this check.
		if (isEncryptMode()) {
			if (exceedsLimit(dataLength, maximumDataPerRow)) {
						throw new IllegalArgumentException(
					"Data length more than "
							+ maximumDataPerRow + " not allowed.");
					}
				}
	}

	private boolean isEncryptMode() {
		return cipher._opmode == 1;
	}

	private boolean exceedsLimit(int dataLength, int maximumDataPerRow) {
		return dataLength > maximumDataPerRow;
	}

	private int specCount(AlgorithmParameterSpec[] spec) {
		return spec == null ? 0 : spec.length;
	}
	
	@Override
	public final void setDefaultSpec(AlgorithmParameterSpec spec){
		this.defaultSpec = spec;
	}

	private void setDefaultSpecInUse(boolean isDefault) {
		defaultSpecInUse = isDefault;	
	}
	
	static boolean isDefaultSpecInUse() {
		return defaultSpecInUse;
	}
	
	private <T> void checkNotNull(T data) {
		if (data == null) {
			throw new IllegalArgumentException("data can't be null");
		}
	}

	@Override
	public final boolean isBulkOperation() {
		return bulkOperation;
	}
	
	@Override
	public final void setBulkOperation(boolean isBulkOperation){
		this.bulkOperation = isBulkOperation;
	}
	
	@Override
	public AlgorithmParameterSpec getDefaultSpec() {
		return defaultSpec;
	}
	
	
}
