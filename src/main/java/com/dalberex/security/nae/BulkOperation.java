package com.dalberex.security.nae;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

/**
 * Runs one cipher over many rows (AbstractNAECipher.doFinalBulk). BulkOperationImpl holds the
 * shared checks; each subclass decides how a row's spec is applied to its cipher.
 */
public interface BulkOperation {

	/**
	 * Encrypts or decrypts each row of data with the spec of the same index. A row that fails is
	 * recorded in errorMap under its index when a map is given.
	 */
	byte[][] doFinalBulk(byte[][] data, AlgorithmParameterSpec[] spec, Map<Integer, String> errorMap);

	/**
	 * Applies one row's spec to the cipher. A null spec clears the values of the previous row.
	 */
	void setParametersWithValuesProvidedInSpec(AlgorithmParameterSpec userDefinedSpec)
			throws IllegalArgumentException;

	/**
	 * The spec applied last through setParametersWithValuesProvidedInSpec.
	 */
	AlgorithmParameterSpec getUserProvidedSpec();

	/**
	 * The spec used for rows that have none of their own.
	 */
	void setDefaultSpec(AlgorithmParameterSpec defaultSpec);

	AlgorithmParameterSpec getDefaultSpec();

	boolean isBulkOperation();

	void setBulkOperation(boolean isBulkOperation);
}
