package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The Operation of a batch item. Encoded as an enumeration of the constant's KMIP value.
 */
public class Operation extends TTLVStructure implements TTLVEncoder {

	OperationTypes.OperationType operationType = null;

	public Operation() {
		setTag(TTLVTag.TagValues.Operation);
	}

	public Operation(OperationTypes.OperationType operationType) {
		this();
		this.operationType = operationType;
	}

	public OperationTypes.OperationType getOperationType() {
		return operationType;
	}

	/**
	 * i is the KMIP value. The values do not follow the declaration order, so the constant is
	 * looked up by value; a value no constant has throws IllegalArgumentException.
	 */
	public void setOperation(int i) {
		for (OperationTypes.OperationType t : OperationTypes.OperationType.values()) {
			if (t.getValue() == i) {
				this.operationType = t;
				return;
			}
		}
		throw new IllegalArgumentException("Unknown Operation value " + i);
	}

	public String toString() {
		return operationType.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(operationType.getValue());
		return ttlvByteStream.toByteArray();
	}
}
