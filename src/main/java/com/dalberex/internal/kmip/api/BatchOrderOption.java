package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Asks the server to run the batch items in order, so a later item can use the ID placeholder an earlier one left. A primitive boolean item.
 */
public class BatchOrderOption extends TTLVStructure implements TTLVEncoder {

	boolean batchOrderOption = false;

	public BatchOrderOption() {
		setTag(TTLVTag.TagValues.BatchOrderOption);
	}

	public BatchOrderOption(boolean batchOrderOption) {
		this();
		this.batchOrderOption = batchOrderOption;
	}

	public void setBatchOrderOption(boolean batchOrderOption) {
		this.batchOrderOption = batchOrderOption;
	}

	public String toString() {
		return String.valueOf(batchOrderOption);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPBoolean(batchOrderOption);
		return ttlvByteStream.toByteArray();
	}
}
