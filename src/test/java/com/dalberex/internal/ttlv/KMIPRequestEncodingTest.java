package com.dalberex.internal.ttlv;

import static org.junit.Assert.assertEquals;

import com.dalberex.internal.kmip.api.BatchItemId;
import com.dalberex.internal.kmip.api.BatchOrderOption;
import com.dalberex.internal.kmip.api.OperationTypes;
import com.dalberex.internal.kmip.api.RequestBatchItem;
import com.dalberex.internal.kmip.api.RequestMessage;
import com.dalberex.internal.kmip.api.RequestPayload;
import com.dalberex.internal.kmip.api.UniqueIdentifier;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

/**
 * A request built the way KMIPRequest.writeDelUIDRequest builds it encodes to the TTLV bytes of
 * the KMIP 1.x specification: 3-byte tag, type, 4-byte length, value padded to 8 bytes.
 */
public class KMIPRequestEncodingTest {

	@Test
	public void destroyByUidRequestEncodesToSpecificationBytes() throws Exception {
		RequestMessage requestMessage = new RequestMessage(null);
		requestMessage.getRequestHeader().setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Destroy);
		bi.setBatchId(new BatchItemId(Long.toString(7).getBytes()));
		RequestPayload payload = new RequestPayload();
		payload.add(new UniqueIdentifier("abc-1"));
		bi.setRequestPayload(payload);
		requestMessage.addBatchItem(bi);

		String expected = "42007801" + "00000090"
				+ "42007701" + "00000048"                              // Request Header
				+ "42006901" + "00000020"                              // Protocol Version 1.1
				+ "42006A02" + "00000004" + "0000000100000000"
				+ "42006B02" + "00000004" + "0000000100000000"
				+ "42001006" + "00000008" + "0000000000000001"         // Batch Order Option true
				+ "42000D02" + "00000004" + "0000000100000000"         // Batch Count 1
				+ "42000F01" + "00000038"                              // Batch Item
				+ "42005C05" + "00000004" + "0000001400000000"         // Operation Destroy (0x14)
				+ "42009308" + "00000001" + "3700000000000000"         // Unique Batch Item ID "7"
				+ "42007901" + "00000010"                              // Request Payload
				+ "42009407" + "00000005" + "6162632D31000000";        // Unique Identifier "abc-1"
		assertEquals(expected, Hex.encodeHexString(requestMessage.encode(), false));
		// encode is cached: a second call gives the same bytes, not twice as many
		assertEquals(expected, Hex.encodeHexString(requestMessage.encode(), false));
	}
}
