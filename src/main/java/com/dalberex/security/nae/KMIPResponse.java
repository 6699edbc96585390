/*
 * Reads KMIP responses from a server connection and turns them into results for the client code.
 * getResponseMessage peeks at the TTLV header to learn the message length, reads and decodes the
 * whole message, and throws on certain operation failures before any other method sees it. The
 * process and get methods then walk the batch items, throw NAEException at the first non-success
 * status, and pull out key attributes, key or certificate bytes, protocol versions, unique
 * identifiers or crypto data. On a connection in a batching session, getResponseMessage throws
 * instead of reading, and processSecretKeyResponse treats that as a quiet return.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.kmip.api.Certificate;
import com.dalberex.internal.kmip.api.Data;
import com.dalberex.internal.kmip.api.IVCounterNonce;
import com.dalberex.internal.kmip.api.KeyBlock;
import com.dalberex.internal.kmip.api.ManagedObject;
import com.dalberex.internal.kmip.api.ProtocolVersion;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.ResultMessage;
import com.dalberex.internal.kmip.api.ResultReason;
import com.dalberex.internal.kmip.api.ResultReasons;
import com.dalberex.internal.kmip.api.ResultStatus;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.kmip.api.crypto.KMIPCryptoResult;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.ttlv.TTLVInputStream;
import com.dalberex.internal.ttlv.TTLVUtil;
import com.dalberex.internal.ttlv.decoder.KMIPDecoder;
import com.dalberex.security.nae.KMIPResultStatuses.Statuses;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class KMIPResponse  {
	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.KMIPResponse");

	/**
	 * Upper bound for the read buffer in getResponseMessage: a 10000-byte body is read in pieces
	 * of at most 4096 bytes, while a 100-byte body gets a 100-byte buffer.
	 */
	private static final int READ_CHUNK_SIZE = 4096;

	/**
	 * Checks only the first batch item, so further items are never inspected. An empty item list
	 * fails in get(0) and is wrapped like any other exception.
	 */
	public void processSecretKeyResponse(Connection conn, long requestID) throws NAEException {
	
		try {
			ResponseMessage responseMessage = getResponseMessage(conn);
			ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
			ResponseBatchItem rbi = rbis.get(0);
			logger.debug("processSecretKeyResponse", rbi.getResultStatus().getResultStatus().getPrintName());
			if (rbi.getResultStatus().getResultStatus() != Statuses.Success) {
				logger.error("processSecretKeyResponse",rbi.getResultMessage().getResultMessage());
				// The message joins the status print name and the server's result message; the
				// catch below wraps it again.
				throw new NAEException(rbi.getResultStatus().getResultStatus().getPrintName()+": "+ rbi.getResultMessage().getResultMessage() );
			}
		} catch (NAEException nae) {
			// The exact text "batching session" is what getResponseMessage throws for a batching
			// connection, so batched calls return here without reading or checking a result.
			if (nae.getMessage().equals("batching session")) {
				return;
			}
			else {
				throw new NAEException("Exception processing Secret Key KMIP response", nae);
			}
		} catch (Exception e) {
			throw new NAEException("Exception processing Secret Key KMIP response", e);
		} 
	}

	/**
	 * Fills key from the key block of every managed object in every item, so with several objects
	 * the last one wins. A failing item stops the loop, but fields already copied from earlier
	 * items stay set.
	 */
	public void processGetKeyInfoResponse(Connection conn, NAEKey key) throws NAEException{
		try {

			ResponseMessage responseMessage = getResponseMessage(conn);
			
			ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
			
			for (ResponseBatchItem rbi : rbis) {
				logger.debug("processGetKeyInfoResponse", "KMIP Batch id: " +TTLVUtil.toHexString(rbi.getBatchId().getBatchID()));
				logger.debug("processGetKeyInfoResponse", "Status: "  +rbi.getResultStatus().getResultStatus().getPrintName());

				if (rbi.getResultStatus().getResultStatus() != Statuses.Success) {
					logger.debug("processGetKeyInfoResponse",rbi.getResultMessage().getResultMessage());
					throw new NAEException (  rbi.getResultMessage().getResultMessage() );
				}

				ArrayList<Object> objects = rbi.getResponsePayload().getAllResponsePayload();
				
				for (Object o : objects) {
					if ((o instanceof ManagedObject)) {
						ManagedObject managedObject = (ManagedObject) o;
						KeyBlock keyBlock = 	managedObject.getKeyBlock();
						
						// Replaces algorithms with a new one-element array each time rather than
						// adding to it.
						key.algorithms = new String[1];
						key.algorithms[0] = keyBlock.getCryptographicAlgorithm().getCryptographicAlgorithm().getPrintName();
						key.keySize = keyBlock.getCryptographicLength().getCryptographicLength();
						key.format = keyBlock.getKeyFormat().getKeyFormatType().getPrintName();
					}					
				}
			}
		}
		catch (Exception e) {
			throw new NAEException("Exception processing Get key material KMIP response", e);
		}
	}

	/**
	 * Returns the bytes of the last managed object found across all items, or null when no payload
	 * holds one.
	 */
	public byte[]  processGetKeyResponse(Connection conn) throws NAEException  {
		byte[] keyStuff = null;
		try {
			ResponseMessage responseMessage = getResponseMessage(conn);
			
			ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
			for (ResponseBatchItem rbi : rbis) {
				logger.debug("processGetKeyResponse", "KMIP Batch id: " +TTLVUtil.toHexString(rbi.getBatchId().getBatchID()));
				logger.debug("processGetKeyResponse", "Status: "  +rbi.getResultStatus().getResultStatus().getPrintName());

				if (rbi.getResultStatus().getResultStatus() != Statuses.Success) {
					logger.debug("processGetKeyResponse",rbi.getResultMessage().getResultMessage());
					throw new NAEException (  rbi.getResultMessage().getResultMessage() );
				}

				ArrayList<Object> objects = rbi.getResponsePayload().getAllResponsePayload();
				for (Object o : objects) {
					if ((o instanceof ManagedObject)) {
						// Overwrites any earlier result, so only the last managed object counts.
						keyStuff = extractKeyMaterial((ManagedObject) o);
						logger.debug("processGetKeyResponse","Retrieved key material, length = " + keyStuff.length);
					}					
				}
			}			
		} catch (Exception e) {
			throw new NAEException("Exception processing Get key material KMIP response", e);
		}
		return keyStuff;
	}

	/**
	 * Collects each ProtocolVersion as "major.minor" text, for example major 1 and minor 4 give
	 * "1.4", in payload order.
	 */
	public String [] processDiscoverVersionsResponse(Connection conn) throws NAEException {
		ArrayList<String> supportedVersion = new ArrayList<String>();
		String [] results = null;
		try {
			ResponseMessage responseMessage = getResponseMessage(conn);
			// Print the result Status in debug log for every KMIP Response Batch Item
			ArrayList<ResponseBatchItem> reqBatchItems = responseMessage.getResponseBatchItems();
			for(ResponseBatchItem responseBatchItem : reqBatchItems)
			{
				
				if (logger.isDebugEnabled()) {				
					logger.debug("processDiscoverVersionsResponse", "Status: " +responseBatchItem.getResultStatus().getResultStatus().getPrintName());			
				}
				if (responseBatchItem.getResultStatus().getResultStatus() != Statuses.Success) {
					if (logger.isDebugEnabled()) {		
						logger.debug("processDiscoverVersionsResponse",responseBatchItem.getResultMessage().getResultMessage());		
					}
					throw new NAEException (  responseBatchItem.getResultMessage().getResultMessage() );
				}
				
				ArrayList<Object> objects = responseBatchItem.getResponsePayload().getAllResponsePayload();
				for (Object object : objects) {
					if ((object instanceof ProtocolVersion)) {
						ProtocolVersion protocolVersion = (ProtocolVersion) object;					
						long majorVersion = protocolVersion.getMajorVersion();
						long minorversion = protocolVersion.getMinorVersion();
						String version = String.valueOf(majorVersion) + "." + String.valueOf(minorversion);
						supportedVersion.add(version);
					}
					// Logged for every payload object, including those that are not protocol
					// versions.
					if (logger.isDebugEnabled()) {
						logger.debug("processDiscoverVersionsResponse","Retrieved supported protocol Version " );
					}
				}
			}
			// With no versions found, results stays null rather than becoming an empty array.
			if(supportedVersion.size() > 0) {
				results = new String[supportedVersion.size()];
				int i= 0; 
				for (String version : supportedVersion) {
					results[i++] = version;
				}
			}
		 }
		catch (Exception e) {
			throw new NAEException("Exception processing Discover versions KMIP response", e);
		}
		return results;				
   }
	

	/**
	 * Reads exactly one TTLV message from the connection, decodes it, and runs
	 * checkResponseMessage on it. The header is read twice: once to learn the length, then again
	 * as part of the full message passed to the decoder.
	 */
	public ResponseMessage getResponseMessage(Connection conn) throws NAEException {
		
		ResponseMessage responseMessage = null;

		// Checked before the stream is touched, so no bytes are consumed on a batching connection.
		if (KMIPBatch.isBatchingSession(conn)) {	
			throw new NAEException( "batching session");
		}

		try {
			KMIPDecoder decoder = new KMIPDecoder (false);

			// peek at the TTLV header to learn the message length, then rewind
			BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
			// A TTLV header is 3 tag bytes, 1 type byte and 4 length bytes; the 24-byte mark
			// covers those 8 bytes so reset() can rewind past them.
			in.mark(24);
			TTLVInputStream ttlv = new TTLVInputStream(in);

			ttlv.readTag();
			ttlv.readType(); 
			// The length counts only the value that follows the 8-byte header.
			int len =  ttlv.readLength();
			// Rewinding puts the header back into the stream so the decoder receives the complete
			// message, header included.
			in.reset();

			// A negative length would give a negative array size and a read target below the
			// header size, so it is rejected here.
			if (len < 0) {
				throw new NAEException("Invalid KMIP response length: " + len);
			}

			int rc = 0;
			int readLength = 0;
			byte[] maxInputBuffer = new byte[Math.min(len, READ_CHUNK_SIZE)];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// Keeps reading until the stream ends or at least len + 8 bytes (header plus value)
			// have arrived; for len = 100 the target is 108, which takes at least two reads of the
			// 100-byte buffer.
			do {

				try {
					rc = in.read(maxInputBuffer);

				}
				catch (Exception e) {
					throw e;
				}
				// At end of stream read returns -1 and nothing is written.
				if (rc > -1) bos.write(maxInputBuffer, 0, rc);

				// On -1 this subtracts one, but the loop condition already stops on rc first.
				readLength += rc;
			} while (rc > -1 && readLength < len + 8L);

			byte[] responseBytes = bos.toByteArray();

            logger.debug("getResponseMessage", "KMIP response length: " + responseBytes.length);
			ArrayList<Object> rm = decoder.decode(responseBytes);

			if (rm.size() == 0){
				logger.error("getResponseMessage","Null KMIP response");
				throw new NAEException("Null KMIP response");
			}

			// The first decoded element must be a ResponseMessage; any other type raises
			// ClassCastException, which the catch below handles.
			responseMessage = (ResponseMessage) rm.get(0);
			
		} catch (Exception e) {
			// Every failure here, including the invalid-length and null-response NAEExceptions
			// above, is logged with its cause and replaced by one generic NAEException without the
			// cause attached.
			logger.error("getResponseMessage",e.getMessage(),e);
			throw new NAEException("Exception processing KMIP response");
		}
		
		// Outside the try, so an NAEException from the status check reaches the caller with the
		// server's message instead of the generic one.
		checkResponseMessage(responseMessage);
		
		return responseMessage;
	}
	
	/**
	 * Throws only when the status is OperationFailed and the reason is
	 * AuthenticationNotSuccessful, GeneralFailure or InvalidMessage. A null item, status or
	 * reason, and every other combination, return without error so the per-operation methods
	 * decide.
	 */
	private void checkResponseBatchItem(ResponseBatchItem rbi) {
		
		if (rbi == null)
			return;
		

		ResultStatus rs = rbi.getResultStatus();
		if (rs == null || rs.getResultStatus() == null)
			return;
		
		Statuses statusValue = rs.getResultStatus();
		ResultReason reason = rbi.getResultReason();

		if (reason == null)
			return;

		ResultMessage rm = rbi.getResultMessage();
		// Without a result message, the reason's string form is used as the exception text.
		String message = (rm != null) ? rm.getResultMessage() : String.valueOf(reason.getResultReason());

		if (statusValue == Statuses.OperationFailed ) {
			if (reason.getResultReason() == ResultReasons.ResultReason.AuthenticationNotSuccessful) {
				throw new NAEException (message);
			}
			else if (reason.getResultReason() == ResultReasons.ResultReason.GeneralFailure) {
				throw new NAEException (message);
			}
			else if (reason.getResultReason() == ResultReasons.ResultReason.InvalidMessage) {
				throw new NAEException (message);
			}
		}
	}
	
	/**
	 * The first item that matches a fatal combination throws, and later items are not checked.
	 */
	private void checkResponseMessage(ResponseMessage responseMessage)  {
		
		ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
		for (ResponseBatchItem rbi : rbis) {
			checkResponseBatchItem (rbi);
		}
	}
	
	/**
	 * Requires every item to succeed; the first failure throws with its status name, the hex batch
	 * ID and the server message, which may be null.
	 */
	protected void checkAllBatchResults(ResponseMessage responseMessage) throws NAEException{
		ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
		for (ResponseBatchItem rbi : rbis) {
			logger.debug("checkAllBatchResults",rbi.getResultStatus().getResultStatus().getPrintName());
			if (rbi.getResultStatus().getResultStatus() != Statuses.Success) {
				String message = (rbi.getResultMessage() != null) ? rbi.getResultMessage().getResultMessage() : null;
				logger.error("checkAllBatchResults","KMIP Batch ID " + TTLVUtil.toHexString(rbi.getBatchId().getBatchID()) +", " + message);
				throw new NAEException(rbi.getResultStatus().getResultStatus().getPrintName()+ "IN KMIP Batch ID " + TTLVUtil.toHexString(rbi.getBatchId().getBatchID())+": " +  message );
			}
			// Each successful item is logged with its operation and the unique ID from its
			// payload.
			logger.debug("checkAllBatchResults","KMIP Operation succeeded for Operation " + rbi.getOperation().getOperationType().getPrintName() + " for key id " + getUniqueId (rbi));
		}
		
	}
	
	
	/**
	 * Collects the unique IDs of succeeded items and silently skips failed ones instead of
	 * throwing. Items with no UniqueIdentifier all map to the same fallback text, so the set holds
	 * at most one entry for all of them.
	 */
	protected Set<String> checkAllDeleteResults(ResponseMessage responseMessage) throws NAEException {
		Set<String> allDeleted = new HashSet<String>();
		ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
		for (ResponseBatchItem rbi : rbis) {
			logger.debug("checkAllDeleteResults",rbi.getResultStatus().getResultStatus().getPrintName());
			if (rbi.getResultStatus().getResultStatus() == Statuses.Success) {
				allDeleted.add(getUniqueId (rbi));
			}
		}
		return allDeleted;
	}
	
	
	/**
	 * Returns the first UniqueIdentifier in the payload, or fixed fallback text when there is
	 * none.
	 */
	private  String getUniqueId (ResponseBatchItem rbi){
		ArrayList<Object> payload = rbi.getResponsePayload().getAllResponsePayload();
		for (Object object : payload) {
			if (object instanceof UniqueIdentifier){
				 return  ((UniqueIdentifier)object).getUniqueIdentifier();	
			}
		}
		return "unkown unique ID";
	}

	/**
	 * Returns a fresh array: the certificate value for a Certificate, otherwise the key material
	 * from the key block. The arraycopy leaves the caller's array independent of the decoded
	 * object.
	 */
	private byte[] extractKeyMaterial(ManagedObject managedObject) {
		byte[] km; 
		int kmLength;
		if (managedObject instanceof Certificate) {
			Certificate cert = (Certificate) managedObject;
			kmLength = cert.getCertificateValue().certificateValue.length;
			byte[] certMaterial = new byte[kmLength];
			System.arraycopy(cert.getCertificateValue().certificateValue, 0, certMaterial, 0, kmLength);
			return certMaterial;
		}
		
		kmLength = managedObject.getKeyBlock().getKeyValue().getKeyMaterial().getKeyMaterial().length;
		km = new byte[kmLength];
		System.arraycopy(managedObject.getKeyBlock().getKeyValue().getKeyMaterial().getKeyMaterial(), 0, km, 0, kmLength);
		return km;		
	}

	/**
	 * Same extraction as processGetKeyInfoResponse, and it logs under that method's name; each
	 * item's ID and status are logged only when debug logging is on.
	 */
	public void processWrapKeyInfoResponse(Connection conn, NAEKey key) throws NAEException {
		
			try {
				ResponseMessage responseMessage = getResponseMessage(conn);
				ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
				for(ResponseBatchItem responseBatchItem : rbis)
				{
					if (logger.isDebugEnabled()) {
						logger.debug("processGetKeyInfoResponse", "KMIP Batch id: " +TTLVUtil.toHexString(responseBatchItem.getBatchId().getBatchID()));
						logger.debug("processGetKeyInfoResponse","Status: "  +responseBatchItem.getResultStatus().getResultStatus().getPrintName());	
					}
					if (responseBatchItem.getResultStatus().getResultStatus() != Statuses.Success) {
						logger.debug("processGetKeyInfoResponse",responseBatchItem.getResultMessage().getResultMessage());
						throw new NAEException (  responseBatchItem.getResultMessage().getResultMessage() );
					}						

						ArrayList<Object> myObjectList = responseBatchItem.getResponsePayload().getAllResponsePayload();
						for (Object object : myObjectList) {
							if ((object instanceof ManagedObject)) {
								ManagedObject managedObject = (ManagedObject) object;
			                   KeyBlock keyblock = 	managedObject.getKeyBlock();

			                   key.algorithms = new String[1];
			                   key.algorithms[0] = keyblock.getCryptographicAlgorithm().getCryptographicAlgorithm().getPrintName();
			                   key.keySize = keyblock.getCryptographicLength().getCryptographicLength();
			                   key.format = keyblock.getKeyFormat().getKeyFormatType().getPrintName();
							}
						}
					
				}
				
			}catch (Exception e) {
				throw new NAEException("Exception processing Get key material KMIP response", e);
			}
	}
	
	

	/**
	 * Works on a message the caller has already read. Any non-success item throws; otherwise Data,
	 * IVCounterNonce and UniqueIdentifier fill the result, and later items overwrite earlier
	 * values.
	 */
	public KMIPCryptoResult getEncryptedResult(ResponseMessage responseMessage){
		KMIPCryptoResult result = new KMIPCryptoResult ();
		ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
		for (ResponseBatchItem responseBatchItem : rbis) {
			if (responseBatchItem.getResultStatus().getResultStatus() != Statuses.Success) {
				throw new NAEException (  responseBatchItem.getResultMessage().getResultMessage() );
			}
			ArrayList<Object> payload = responseBatchItem.getResponsePayload().getAllResponsePayload();
			for (Object object : payload) {
				if (Data.class.isInstance(object)) {
					result.setData(((Data)object).getDataValue() );
				}
				else if (IVCounterNonce.class.isInstance(object)) {
				  // The IV is stored as a hex string, not as raw bytes.
				  result.setIv (DalberexProvider.byteArray2Hex(((IVCounterNonce)object).getIVCounterNonce() ));
				}
				else if (UniqueIdentifier.class.isInstance(object)) {
					result.setUid (((UniqueIdentifier) object).getUniqueIdentifier());
				}
			}
		}		
		return result;
	}

	/**
	 * Same walk as getEncryptedResult but takes only the data and unique ID; an IV in the payload
	 * is ignored.
	 */
	public KMIPCryptoResult getDecryptedResult(ResponseMessage responseMessage){
		KMIPCryptoResult result = new KMIPCryptoResult ();
		ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
		for (ResponseBatchItem responseBatchItem : rbis) {
			if (responseBatchItem.getResultStatus().getResultStatus() != Statuses.Success) {
				throw new NAEException (  responseBatchItem.getResultMessage().getResultMessage() );
			}
			ArrayList<Object> payload = responseBatchItem.getResponsePayload().getAllResponsePayload();
			for (Object object : payload) {
				if (Data.class.isInstance(object)) {
					result.setData(((Data)object).getDataValue() );
				}
				else if (UniqueIdentifier.class.isInstance(object)) {
					result.setUid (((UniqueIdentifier) object).getUniqueIdentifier());
				}
			}
		}		
		return result;				
	}

}
