package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One operation of a request message: the operation, an optional batch item id and the payload.
 */
public class RequestBatchItem extends TTLVStructure implements TTLVEncoder {

	Operation operation = null;
	BatchItemId batchId = null;
	RequestPayload requestPayload = null;

	public RequestBatchItem(OperationTypes.OperationType operationType) {
		setTag(TTLVTag.TagValues.BatchItem);
		this.operation = new Operation(operationType);
	}

	public Operation getOperation() {
		return operation;
	}

	public BatchItemId getBatchId() {
		return batchId;
	}

	public void setBatchId(BatchItemId batchId) {
		this.batchId = batchId;
	}

	/**
	 * The id is sent as the bytes of its decimal text, so 42 becomes the two bytes of "42", the same
	 * form the other writers give.
	 */
	public void setBatchId(int id) {
		this.batchId = new BatchItemId(Integer.toString(id).getBytes());
	}

	public void setRequestPayload(RequestPayload requestPayload) {
		this.requestPayload = requestPayload;
	}

	@Override
	public byte[] encode() throws IOException {
		// Members are encoded first because their total byte length must be written before them.
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
		ttlv.write(operation.encode());
		// Items without an id are left without one; a single-item message needs none.
		if (batchId != null) {
			ttlv.write(batchId.encode());
		}
		if (requestPayload != null) {
			ttlv.write(requestPayload.encode());
		}
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
		ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
		ttlvStream.write(memberBytes.toByteArray());
		return ttlvByteStream.toByteArray();
	}
}
