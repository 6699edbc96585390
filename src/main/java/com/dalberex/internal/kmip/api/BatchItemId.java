package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVUtil;

import java.io.IOException;

/**
 * The Unique Batch Item ID, which pairs a response batch item with its request. A primitive byte string item.
 */
public class BatchItemId extends TTLVStructure implements TTLVEncoder {

	byte[] batchID = null;

	public BatchItemId() {
		setTag(TTLVTag.TagValues.UniqueBatchItemID);
	}

	public BatchItemId(byte[] batchID) {
		this();
		this.batchID = batchID;
	}

	public byte[] getBatchID() {
		return batchID;
	}

	public void setBatchID(byte[] batchID) {
		this.batchID = batchID;
	}

	public String toString() {
		return TTLVUtil.toHexString(batchID);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPByteString(batchID);
		return ttlvByteStream.toByteArray();
	}
}
