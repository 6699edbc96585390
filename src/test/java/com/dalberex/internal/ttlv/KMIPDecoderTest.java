/*
 * Builds KMIP response messages from the API classes, encodes them to TTLV bytes, decodes them
 * with KMIPDecoder and checks that batch items, payload objects and failure details come back as
 * typed objects. Other tests feed hand-written TTLV bytes to check the errors for a wrong Integer
 * length and an unknown type, and to decode a single Date-Time leaf. They also read fields through
 * a TTLVInputStream whose source returns one byte per read, and confirm that both debug printers
 * hide a credential password. decode returns a list whose first element is the top-level object.
 */
package com.dalberex.internal.ttlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.BatchCount;
import com.dalberex.internal.kmip.api.BatchItemId;
import com.dalberex.internal.kmip.api.CompromiseDate;
import com.dalberex.internal.kmip.api.Credential;
import com.dalberex.internal.kmip.api.CryptographicAlgorithm;
import com.dalberex.internal.kmip.api.CryptographicAlgorithms;
import com.dalberex.internal.kmip.api.CryptographicLength;
import com.dalberex.internal.kmip.api.KeyBlock;
import com.dalberex.internal.kmip.api.KeyFormat;
import com.dalberex.internal.kmip.api.KeyMaterial;
import com.dalberex.internal.kmip.api.KeyValue;
import com.dalberex.internal.kmip.api.ManagedObject;
import com.dalberex.internal.kmip.api.NameType;
import com.dalberex.internal.kmip.api.NameValue;
import com.dalberex.internal.kmip.api.Operation;
import com.dalberex.internal.kmip.api.OperationTypes.OperationType;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseHeader;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.ResponsePayload;
import com.dalberex.internal.kmip.api.ResultMessage;
import com.dalberex.internal.kmip.api.ResultReason;
import com.dalberex.internal.kmip.api.ResultReasons;
import com.dalberex.internal.kmip.api.ResultStatus;
import com.dalberex.internal.kmip.api.SymmetricKey;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.ttlv.decoder.KMIPDebugPrinter;
import com.dalberex.internal.ttlv.decoder.KMIPDebugPrinter2;
import com.dalberex.internal.ttlv.decoder.KMIPDecoder;
import com.dalberex.security.nae.KMIPAttributeNames;
import com.dalberex.security.nae.KMIPKeyFormatTypes.KeyFormatType;
import com.dalberex.security.nae.KMIPNameAttribute.NameTypes;
import com.dalberex.security.nae.KMIPResultStatuses.Statuses;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

/**
 * KMIPDecoder turns response bytes back into a ResponseMessage that reads the way KMIPResponse
 * reads it, and rejects malformed items.
 */
public class KMIPDecoderTest {

	/**
	 * Sets only operation, batch item id and result status. The id is the string's bytes, and
	 * callers add a reason, message or payload as needed.
	 */
	private static ResponseBatchItem item(OperationType op, String id, Statuses status) {
		ResponseBatchItem rbi = new ResponseBatchItem();
		rbi.setOperation(new Operation(op));
		rbi.setBatchItemId(new BatchItemId(id.getBytes()));
		rbi.setResultStatus(new ResultStatus(status));
		return rbi;
	}

	@Test
	public void responseDecodesIntoReadableMessage() throws Exception {
		KeyBlock kb = new KeyBlock();
		kb.setKeyFormat(new KeyFormat(KeyFormatType.Raw));
		KeyValue kv = new KeyValue();
		kv.setKeyMaterial(new KeyMaterial(new byte[] { 1, 2, 3, 4, 5 }));
		kb.setKeyValue(kv);
		kb.setCryptographicAlgorithm(new CryptographicAlgorithm(CryptographicAlgorithms.Algorithm.aes));
		kb.setCryptographicLength(new CryptographicLength(128));
		// The id "7" becomes the single byte 0x37, which is what the hex check of the decoded
		// batch id expects.
		ResponseBatchItem get = item(OperationType.Get, "7", Statuses.Success);
		ResponsePayload payload = new ResponsePayload();
		// The payload order is unique identifier, symmetric key, then the Name attribute. The
		// decoded list is read back at indices 0, 1 and 2.
		payload.add(new UniqueIdentifier("uid-1"));
		payload.add(new SymmetricKey(kb));
		AttributeValue name = new AttributeValue();
		name.add(new NameValue("key1"));
		name.add(new NameType(NameTypes.UninterpretedTextString));
		payload.add(new Attribute(KMIPAttributeNames.KMIPAttribute.Name, name));
		get.setResponsePayload(payload);
		ResponseBatchItem failed = item(OperationType.Destroy, "8", Statuses.OperationFailed);
		failed.setResultReason(new ResultReason(ResultReasons.ResultReason.ItemNotFound));
		failed.setResultMessage(new ResultMessage("no such key"));
		ResponseHeader header = new ResponseHeader();
		// The batch count of 2 matches the two items added below.
		header.setBatchCount(new BatchCount(2));
		ResponseMessage sent = new ResponseMessage();
		sent.setResponseHeader(header);
		sent.add(get);
		sent.add(failed);

		// The first decoded object is the whole message. Every later check depends on encode and
		// decode agreeing on each tag and type.
		ResponseMessage rm = (ResponseMessage) new KMIPDecoder(false).decode(sent.encode()).get(0);

		ArrayList<ResponseBatchItem> rbis = rm.getResponseBatchItems();
		assertEquals(2, rbis.size());
		ResponseBatchItem rbi = rbis.get(0);
		assertEquals("37", TTLVUtil.toHexString(rbi.getBatchId().getBatchID()));
		assertEquals(Statuses.Success, rbi.getResultStatus().getResultStatus());
		assertEquals(OperationType.Get, rbi.getOperation().getOperationType());
		ArrayList<Object> objects = rbi.getResponsePayload().getAllResponsePayload();
		assertEquals("uid-1", ((UniqueIdentifier) objects.get(0)).getUniqueIdentifier());
		// The symmetric key comes back as a ManagedObject, through which its key block is reached.
		KeyBlock keyBlock = ((ManagedObject) objects.get(1)).getKeyBlock();
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, keyBlock.getKeyValue().getKeyMaterial().getKeyMaterial());
		// Algorithm and key format are compared by print name, so these enums must keep the names
		// "aes" and "Raw".
		assertEquals("aes", keyBlock.getCryptographicAlgorithm().getCryptographicAlgorithm().getPrintName());
		assertEquals(128, keyBlock.getCryptographicLength().getCryptographicLength());
		assertEquals("Raw", keyBlock.getKeyFormat().getKeyFormatType().getPrintName());
		Attribute attr = (Attribute) objects.get(2);
		assertEquals(KMIPAttributeNames.KMIPAttribute.Name, attr.getAttributeName().getAttributeName());
		assertEquals("key1", ((NameValue) attr.getAttributeValue().getAttributes().get(0)).getNameValue());
		assertEquals(NameTypes.UninterpretedTextString,
				((NameType) attr.getAttributeValue().getAttributes().get(1)).getNameType());

		ResponseBatchItem bad = rbis.get(1);
		assertEquals(Statuses.OperationFailed, bad.getResultStatus().getResultStatus());
		assertEquals(ResultReasons.ResultReason.ItemNotFound, bad.getResultReason().getResultReason());
		assertEquals("no such key", bad.getResultMessage().getResultMessage());
		// No payload was set on the failed item, and decoding leaves it null rather than building
		// an empty one.
		assertNull(bad.getResponsePayload());
	}

	@Test
	public void malformedItemsFail() throws Exception {
		// Batch Count 0x42000D, an Integer, with length 5: the Integer length must be 4
		try {
			new KMIPDecoder(false).decode(Hex.decodeHex("42000D02000000050000000100000000".toCharArray()));
			fail("bad length accepted");
		} catch (IllegalStateException e) {
			// Only the prefix holding the bad length in parentheses is checked, so any text after
			// it may change.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Incorrect Integer length (5)"));
		}
		// type 0x0B is no TTLV type, so no setter takes its value
		try {
			// The lookup failure reaches the caller as NoSuchMethodException, not wrapped in
			// another exception, so that is the type caught.
			new KMIPDecoder(false).decode(Hex.decodeHex("4200940B000000040000000100000000".toCharArray()));
			fail("unknown type accepted");
		} catch (NoSuchMethodException e) {
			// expected
		}
	}

	/**
	 * A leaf date reaches the no-argument constructor and its setter, a result reason is read by
	 * its code (0x12 follows GeneralFailure in the enum), and a stream that hands out one byte per
	 * read, as a socket may, still gives whole tags and values.
	 */
	@Test
	public void datesReasonsAndShortReadsDecode() throws Exception {
		ResponseBatchItem failed = item(OperationType.Get, "9", Statuses.OperationFailed);
		failed.setResultReason(new ResultReason(ResultReasons.ResultReason.EncodingOptionError));
		ResponseHeader header = new ResponseHeader();
		header.setBatchCount(new BatchCount(1));
		ResponseMessage sent = new ResponseMessage();
		sent.setResponseHeader(header);
		sent.add(failed);
		// Encoded once, so the decoder sees exactly the bytes this message produced.
		byte[] encoded = sent.encode();

		ResponseMessage rm = (ResponseMessage) new KMIPDecoder(false).decode(encoded).get(0);
		ResponseBatchItem rbi = rm.getResponseBatchItems().get(0);
		assertEquals(ResultReasons.ResultReason.EncodingOptionError, rbi.getResultReason().getResultReason());
		// Compromise Date 0x420020, a Date-Time of 1700000000 seconds
		Object date = new KMIPDecoder(false).decode(Hex.decodeHex("4200200900000008000000006553F100".toCharArray())).get(0);
		// Seconds on the wire become milliseconds in the Calendar: 1700000000 × 1000 =
		// 1700000000000.
		assertEquals(1700000000000L, ((CompromiseDate) date).getCompromiseDate().getTimeInMillis());

		// The override caps every read at one byte. TTLVInputStream must therefore keep reading
		// until a field is complete, or it would see a partial tag or value.
		TTLVInputStream slow = new TTLVInputStream(new FilterInputStream(new ByteArrayInputStream(
				Hex.decodeHex("42000D020000000400000007000000004200080600000008000000000000000142005C".toCharArray()))) {
			@Override
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		// After readNextField, getTag gives the current field's tag and readKMIPInteger its value.
		// The next readNextField moves on to the Boolean field.
		slow.readNextField();
		assertEquals(0x42000D, slow.getTag());
		assertEquals(7, slow.readKMIPInteger());
		slow.readNextField();
		assertTrue(slow.readKMIPBoolean());
		// The input ends with a bare tag, which readTag reads without a type or length after it.
		assertEquals(0x42005C, slow.readTag());
	}

	/** Both debug printers mask a KMIP password. */
	@Test
	public void debugPrintersMaskThePassword() throws Exception {
		// The encoded credential carries both a user name and a password. The printers must show
		// the first and hide the second.
		byte[] credential = new Credential("alice", "secret-pw").encode();
		// System.out is swapped for a buffer and restored in finally, so a printer that throws
		// does not leave later output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			new KMIPDebugPrinter(true).prettyPrint(credential);
			new KMIPDebugPrinter2(true).prettyPrint(credential);
		} finally {
			System.setOut(out);
		}
		// Both printers wrote into one buffer, so the name must show up and the password must
		// appear in neither output.
		assertTrue(printed.toString(), printed.toString().contains("alice"));
		assertFalse(printed.toString(), printed.toString().contains("secret-pw"));
	}
}
