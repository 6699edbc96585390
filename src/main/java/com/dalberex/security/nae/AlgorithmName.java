/*
 * Holds an algorithm name as bytes and writes it as an Algorithm element followed by a newline.
 * Both getters return the original string.
 */
package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

public class AlgorithmName extends ByteArrayValue {
	private static final byte[] openTagBytes = DalberexProvider.toByteArray("<Algorithm>");
	private static final byte[] closeTagBytes = DalberexProvider.toByteArray("</Algorithm>\n");
	
	private String algorithmName;
	
	/**
	 * Bytes are converted before the checks, so the limits apply to byte length. For example, a
	 * 257-byte name throws, while a 1-byte name passes.
	 */
	public AlgorithmName(String algoName) {
		if (algoName == null)
			throw new IllegalArgumentException("Null algorithm name");
		data = DalberexProvider.toByteArray(algoName);
		algorithmName = algoName;
		if (data.length == 0)
			throw new IllegalArgumentException("Empty algorithm name");
		if (data.length > 256)
			throw new IllegalArgumentException("Algorithm name length exceeds 256");
	}
	
	public void writeTo(OutputStream os) throws IOException {
		os.write(openTagBytes);
		os.write(data);
		os.write(closeTagBytes);
	}

	public String getAlgorithmName() {
		return algorithmName;
	}

	/**
	 * Returns the same value as getAlgorithmName.
	 */
	public String getName() {
		return algorithmName;
	}

}
