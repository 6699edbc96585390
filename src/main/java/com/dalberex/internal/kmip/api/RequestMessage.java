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
 * A KMIP request message: a header and one or more batch items.
 */
@KMIPElement
public class RequestMessage extends TTLVStructure implements TTLVEncoder {

	RequestHeader requestHeader = null;
	ArrayList<RequestBatchItem> batchItems = new ArrayList<RequestBatchItem>();

	/**
	 * @param credential the credential for the header, or null to send none
	 */
	public RequestMessage(Credential credential) {
		setTag(TTLVTag.TagValues.RequestMessage);
		requestHeader = new RequestHeader(credential);
	}

	public RequestHeader getRequestHeader() {
		return requestHeader;
	}

	public void addBatchItem(RequestBatchItem batchItem) {
		batchItems.add(batchItem);
	}

	public ArrayList<RequestBatchItem> getBatchItems() {
		return batchItems;
	}

	/**
	 * Encodes only once; later calls return the cached bytes, so items added after the first call
	 * are not sent. The batch count is taken from the items at that first call.
	 */
	@Override
	public byte[] encode() throws IOException {
		if (ttlvByteStream.size() == 0) {
			requestHeader.setBatchCount(new BatchCount(batchItems.size()));
			// Members are encoded first because their total byte length must be written before
			// them.
			ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
			TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
			ttlv.write(requestHeader.encode());
			for (RequestBatchItem batchItem : batchItems) {
				ttlv.write(batchItem.encode());
			}
			ttlvStream.writeKMIPTag(getTag().getValue());
			ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
			ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
			ttlvStream.write(memberBytes.toByteArray());
		}
		return ttlvByteStream.toByteArray();
	}
}
