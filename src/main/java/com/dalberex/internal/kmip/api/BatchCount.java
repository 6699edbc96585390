/*
 * Holds an int count and encodes it as the BatchCount tag followed by an integer value, written to
 * the inherited TTLV stream.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The number of batch items in a message. A primitive integer item.
 */
public class BatchCount extends TTLVStructure implements TTLVEncoder {

	/**
	 * Defaults to 0, so encode writes a count of zero if no value was set.
	 */
	int batchCount = 0;

	public BatchCount() {
		setTag(TTLVTag.TagValues.BatchCount);
	}

	public BatchCount(int batchCount) {
		// Runs the no-argument constructor first so that the tag is set before the count.
		this();
		this.batchCount = batchCount;
	}

	public void setBatchCount(int batchCount) {
		this.batchCount = batchCount;
	}

	public String toString() {
		return String.valueOf(batchCount);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPInteger(batchCount);
		return ttlvByteStream.toByteArray();
	}
}
