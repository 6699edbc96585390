package com.dalberex.internal.kmip.api;

import com.dalberex.internal.kmip.annotation.KMIPElement;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One operation's result in a response message. The decoder builds it with the no-argument
 * constructor and hands each member to the setter named after the member's class.
 */
@KMIPElement
public class ResponseBatchItem extends TTLVStructure implements TTLVEncoder {

	Operation operation = null;
	BatchItemId batchId = null;
	ResultStatus resultStatus = null;
	ResultReason resultReason = null;
	ResultMessage resultMessage = null;
	AsynchronousCorrelationValue asynchronousCorrelationValue = null;
	ResponsePayload responsePayload = null;
	/**
	 * Members this class does not model, such as a message extension, kept as decoded.
	 */
	ArrayList<TTLVEncoder> otherMembers = new ArrayList<TTLVEncoder>();

	public ResponseBatchItem() {
		setTag(TTLVTag.TagValues.BatchItem);
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public BatchItemId getBatchId() {
		return batchId;
	}

	public void setBatchItemId(BatchItemId batchId) {
		this.batchId = batchId;
	}

	public ResultStatus getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(ResultStatus resultStatus) {
		this.resultStatus = resultStatus;
	}

	/**
	 * Null unless the operation failed or is pending.
	 */
	public ResultReason getResultReason() {
		return resultReason;
	}

	public void setResultReason(ResultReason resultReason) {
		this.resultReason = resultReason;
	}

	/**
	 * Null when the server sent no message; it is optional even for a failure.
	 */
	public ResultMessage getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(ResultMessage resultMessage) {
		this.resultMessage = resultMessage;
	}

	public void setAsynchronousCorrelationValue(AsynchronousCorrelationValue asynchronousCorrelationValue) {
		this.asynchronousCorrelationValue = asynchronousCorrelationValue;
	}

	public ResponsePayload getResponsePayload() {
		return responsePayload;
	}

	public void setResponsePayload(ResponsePayload responsePayload) {
		this.responsePayload = responsePayload;
	}

	public void add(TTLVEncoder member) {
		otherMembers.add(member);
	}

	@Override
	public byte[] encode() throws IOException {
		// Members are encoded first because their total byte length must be written before them.
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
		// The order is the one the KMIP specification gives; members not set are left out.
		if (operation != null) {
			ttlv.write(operation.encode());
		}
		if (batchId != null) {
			ttlv.write(batchId.encode());
		}
		ttlv.write(resultStatus.encode());
		if (resultReason != null) {
			ttlv.write(resultReason.encode());
		}
		if (resultMessage != null) {
			ttlv.write(resultMessage.encode());
		}
		if (asynchronousCorrelationValue != null) {
			ttlv.write(asynchronousCorrelationValue.encode());
		}
		if (responsePayload != null) {
			ttlv.write(responsePayload.encode());
		}
		for (TTLVEncoder member : otherMembers) {
			ttlv.write(member.encode());
		}
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
		ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
		ttlvStream.write(memberBytes.toByteArray());
		return ttlvByteStream.toByteArray();
	}
}
