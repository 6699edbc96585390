/*
 * Reads one KMIP response from a connection, decodes it and turns its batch items into results or
 * NAEException failures. getResponseMessage is the shared entry point: it refuses to read on a
 * batching session, reads the TTLV header to learn the message length, buffers the whole message,
 * decodes it and screens every batch item through checkResponseMessage. The process methods call
 * it and then walk each batch item's payload, copying key attributes into an NAEKey, returning key
 * or certificate bytes, or collecting protocol version strings. checkAllBatchResults and
 * checkAllDeleteResults instead work on a ResponseMessage the caller has already decoded.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.kmip.api.Certificate;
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
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.ttlv.TTLVInputStream;
import com.dalberex.internal.ttlv.TTLVUtil;
import com.dalberex.internal.ttlv.decoder.KMIPDebugPrinter;
import com.dalberex.internal.ttlv.decoder.KMIPDecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class KMIPResponse {
    
    private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.KMIPResponse");

    /**
     * Checks the status of a secret key operation's response; it returns nothing and only reports
     * failure by throwing.
     */
    public void processSecretKeyResponse(Connection conn, long requestID)
  		throws NAEException
    {
      try {
          ResponseMessage responseMessage = getResponseMessage(conn);
    	  ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
		  // Only the first batch item is examined; an empty item list throws an index exception,
		  // which the generic catch below wraps.
		  ResponseBatchItem rbi = (ResponseBatchItem)rbis.get(0);
	      logger.debug("processSecretKeyResponse", rbi.getResultStatus().getResultStatus().getPrintName());
	      if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success) {
			  logger.error("processSecretKeyResponse", rbi.getResultMessage().getResultMessage());
			  throw new NAEException(rbi.getResultStatus().getResultStatus().getPrintName() + ": " +
					  rbi.getResultMessage().getResultMessage());
          }
      }
      catch (NAEException nae) {
    	  // getResponseMessage throws "batching session" when the request was queued in a batch
    	  // rather than sent, so that exact message is swallowed and the call returns normally;
    	  // any other NAEException, including a non-success status, is wrapped.
    	  if (!nae.getMessage().equals("batching session")){
    		  throw new NAEException("Exception processing Secret Key KMIP response", nae);
    	  }
      }

      catch (Exception e) {
    	  throw new NAEException("Exception processing Secret Key KMIP response", e);
      }
    }
	
    /**
     * Fills the algorithm, size and format of the given key from the response; key is modified in
     * place and nothing is returned.
     */
    public void processGetKeyInfoResponse(Connection conn, NAEKey key)
      throws NAEException
    {
      try {
        ResponseMessage responseMessage = getResponseMessage(conn);
        ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
        for (ResponseBatchItem rbi : rbis)
        {
          logger.debug("processGetKeyInfoResponse", "KMIP Batch id: {}",
        		  TTLVUtil.toHexString(rbi.getBatchId().getBatchID()));
          logger.debug("processGetKeyInfoResponse", "Status: {}",
        		  rbi.getResultStatus().getResultStatus().getPrintName());
          // The first non-success item aborts the whole method, and the generic catch wraps this
          // exception, so callers see it as the cause.
          if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success) {
            logger.debug("processGetKeyInfoResponse", rbi.getResultMessage().getResultMessage());
            throw new NAEException(rbi.getResultMessage().getResultMessage());
          } 
          for (Object o : rbi.getResponsePayload().getAllResponsePayload())
          {
            if ((o instanceof com.dalberex.internal.kmip.api.ManagedObject)) {
              ManagedObject mo = (ManagedObject)o; 
              KeyBlock kb = mo.getKeyBlock();
              
              // Every ManagedObject overwrites these fields, so with several objects in the
              // response the last one wins.
              key.algorithms = new String[1];
              key.algorithms[0] = kb.getCryptographicAlgorithm().getCryptographicAlgorithm().getPrintName();
              key.keySize = kb.getCryptographicLength().getCryptographicLength();
              key.format = kb.getKeyFormat().getKeyFormatType().getPrintName();
            }
          }
        }
      }
      catch (Exception e) {
        throw new NAEException("Exception processing Get key material KMIP response", e);
      }
    }

    /**
     * Returns the bytes of the last ManagedObject found across all batch items, or null when no
     * payload holds one.
     */
    public byte[] processGetKeyResponse(Connection conn)
  		throws NAEException
    {
      byte[] keyStuff = null;
      try {
        ResponseMessage responseMessage = getResponseMessage(conn);
        ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
        for (ResponseBatchItem rbi : rbis)
        {
          logger.debug("processGetKeyResponse", "KMIP Batch id: {}",
        		  TTLVUtil.toHexString(rbi.getBatchId().getBatchID()));
          logger.debug("processGetKeyResponse", "Status: {}", rbi.getResultStatus().getResultStatus().getPrintName());
          if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success) {
            logger.debug("processGetKeyResponse", rbi.getResultMessage().getResultMessage());
            throw new NAEException(rbi.getResultMessage().getResultMessage());
          } 
          for (Object o : rbi.getResponsePayload().getAllResponsePayload())
          {
            if ((o instanceof com.dalberex.internal.kmip.api.ManagedObject)) {
              // getKeyMaterial2 handles certificates as well as key blocks, so this can also
              // return certificate bytes.
              keyStuff = getKeyMaterial2((ManagedObject)o);
              logger.debug("processGetKeyResponse", "Retrieved key material");
            }
          }
        }
        
        return keyStuff;
      }
      catch (Exception e) {
    	  throw new NAEException("Exception processing Get key material KMIP response", e);
      }
    }
    
/**
 * Returns each protocol version the server reports as "major.minor" text, in response order, or
 * null rather than an empty array when none is reported.
 */
public String[] processDiscoverVersionsResponse(Connection conn) throws NAEException {
		
		
		ArrayList<String> supportedVersion = new ArrayList<String>();
		String[] results = null;
		try {
			ResponseMessage responseMessage  = getResponseMessage(conn);
			ArrayList<ResponseBatchItem> reqBatchItems = responseMessage.getResponseBatchItems();
			
			for (ResponseBatchItem responseBatchItem : reqBatchItems) {
				if (logger.isDebugEnabled()) {
					logger.debug("processDiscoverVersionsResponse", "Status: {}",
							responseBatchItem.getResultStatus().getResultStatus().getPrintName());
	
				}
				if (responseBatchItem.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success) {
					if (logger.isDebugEnabled()) {
						logger.debug("processDiscoverVersionsResponse",
								responseBatchItem.getResultMessage().getResultMessage());
					}
					throw new NAEException(responseBatchItem.getResultMessage().getResultMessage());
				}
				
				for (Object object : responseBatchItem.getResponsePayload().getAllResponsePayload()) {
					
					if (object instanceof ProtocolVersion) {
						ProtocolVersion protocolVersion= (ProtocolVersion) object;
						long majorVersion = protocolVersion.getMajorVersion();
						long minorversion = protocolVersion.getMinorVersion();
						// A ProtocolVersion with major 1 and minor 4 yields "1.4".
						String version = String.valueOf(majorVersion) + "." + String.valueOf(minorversion);
						supportedVersion.add(version);
					}
					// This logs once per payload object, whether or not the object was a
					// ProtocolVersion.
					if (logger.isDebugEnabled()) {
						logger.debug("processDiscoverVersionsResponse",
								"Retrieved supported protocol Version ");
					}
					
				}
			}
			if(supportedVersion.size()> 0) {
				
				results = new String[supportedVersion.size()];
				int i =0;
				for (String version : supportedVersion) {
					results[i++] =  version;
				}
			}
			 return results;
			} catch (Exception e) {
				throw new NAEException("Exception processing Discover versions KMIP response", e);
			}		
						
	}


    /**
     * Reads exactly one response message from the connection's input stream; callers on the same
     * connection must call it once per request sent.
     */
    public ResponseMessage getResponseMessage(Connection conn)
    		throws NAEException
    {
    	ResponseMessage responseMessage;
    	// Thrown outside the try, so the "batching session" text reaches callers unwrapped;
    	// processSecretKeyResponse depends on that exact message.
    	if (KMIPBatch.isBatchingSession(conn))
    		throw new NAEException("batching session");
        
        try {

          KMIPDecoder decoder2 = new KMIPDecoder(false);
          BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
          // The 24-byte mark limit covers the tag, type and length read next, so reset rewinds to
          // the message start and those header bytes are read again into responseBytes for the
          // decoder.
          in.mark(24);
          TTLVInputStream ttlv = new TTLVInputStream(in);
          ttlv.readTag();
          ttlv.readType();
          // The length field counts only the value bytes that follow the 8-byte tag, type and
          // length header.
          int len = ttlv.readLength();
          if (len < 0) {
              throw new NAEException("Invalid KMIP response length");
          }
          in.reset();
        
          int size = 0;
          int readLength = 0; 
          // Reads in chunks of at most 8192 bytes: len 20000 uses 8192-byte chunks, len 100 a
          // 100-byte buffer.
          byte[] maxInputBuffer= new byte[Math.min(len, 8192)];
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          do {
        	  try {
        		  size = in.read(maxInputBuffer);
        	  }
        	  catch (Exception e) {
        		  throw e;
        	  }
        	  baos.write(maxInputBuffer, 0, size);
        	  readLength += size;
          }
          // Stops at end of stream or once the header plus value are buffered: for len 200 it
          // stops after at least 208 bytes.
          while (size > -1 
        	       && readLength < len + 8);
          byte[] responseBytes = baos.toByteArray();
          logger.debug("getResponseMessage", "Received KMIP response");
          new KMIPDebugPrinter();
          // The decoder returns a list of decoded objects; the first one is taken as the
          // ResponseMessage.
          ArrayList<Object> rm = decoder2.decode(responseBytes);
          if (rm.size() == 0) {
              logger.error("getResponseMessage", "Null KMIP response");
              throw new NAEException("Null KMIP response");
          }
          responseMessage = (ResponseMessage)rm.get(0);
        } catch (Exception e) {
          logger.error("getResponseMessage", e.getMessage(), e);
          // Only the generic message reaches the caller; the underlying exception, including the
          // invalid-length and null-response cases above, is logged here but not attached as a
          // cause.
          throw new NAEException("Exception processing KMIP response");
        }

        // Runs outside the try, so an authentication or general failure reaches the caller with
        // the server's own message instead of the generic one.
        checkResponseMessage(responseMessage);
        return responseMessage;
       }
    
    /**
     * No throws clause is declared, so NAEException is unchecked here; missing status or reason
     * fields make the item pass silently.
     */
    private void checkBatchItem(ResponseBatchItem rbi) {
        if (rbi == null)
          return;
        ResultStatus resultStatus = rbi.getResultStatus();
        if ((resultStatus == null) || (resultStatus.getResultStatus() == null))
          return;
        KMIPResultStatuses.Statuses statuses = resultStatus.getResultStatus();
        ResultReason reason = rbi.getResultReason();
        if (reason == null)
          return;
        ResultMessage resultMessage = rbi.getResultMessage();
        // Falls back to the reason's string form when the server sent no result message.
        String message = (resultMessage != null) ? resultMessage.getResultMessage()
            : String.valueOf(reason.getResultReason());
        // Only an Operation Failed status with one of these two reasons throws; other failures
        // pass and are left to the calling process method.
        if (statuses == KMIPResultStatuses.Statuses.OperationFailed) {
          if (reason.getResultReason() == ResultReasons.ResultReason.AuthenticationNotSuccessful)
            throw new NAEException(message);
          if (reason.getResultReason() == ResultReasons.ResultReason.GeneralFailure) {
            throw new NAEException(message);
          }
        }
      }

      private void checkResponseMessage(ResponseMessage rm) {
        ArrayList<ResponseBatchItem> rbis = rm.getResponseBatchItems();
        for (ResponseBatchItem rbi : rbis)
          checkBatchItem(rbi);
      }
      
      /**
       * Throws on the first non-success item, naming its status, hex batch id and server message;
       * successful items are only logged.
       */
      protected void checkAllBatchResults(ResponseMessage responseMessage)
			throws NAEException
	{
			ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
			for (ResponseBatchItem rbi : rbis) {
	  		  	logger.debug("checkAllBatchResults", rbi.getResultStatus().getResultStatus().getPrintName());
	  		  if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success) {
				  logger.error("checkAllBatchResults", "KMIP Batch ID {} {}" ,TTLVUtil.toHexString(rbi.getBatchId().getBatchID()),rbi.getResultMessage().getResultMessage());
				  throw new NAEException(rbi.getResultStatus().getResultStatus().getPrintName() + 
						  "IN KMIP Batch ID " + TTLVUtil.toHexString(rbi.getBatchId().getBatchID()) +
						  ": " + rbi.getResultMessage().getResultMessage());
	          }
			  logger.debug("checkAllBatchResults", 
						  "KMIP Operation succeeded for Operation {} for key id {}",
						  rbi.getOperation().getOperationType().getPrintName(), 
						  getUniqueId(rbi));

	  		}
	}
      
    /**
     * Returns the unique IDs of the successful items; failed items are skipped without throwing,
     * and repeated IDs collapse into one entry.
     */
    protected Set<String> checkAllDeleteResults(ResponseMessage responseMessage)
	 		throws NAEException
	{
		HashSet<String> allDeleted = new HashSet<String>();
		ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
		for (ResponseBatchItem rbi : rbis) 
		{
			logger.debug("checkAllDeleteResults", rbi.getResultStatus().getResultStatus().getPrintName());
			if (rbi.getResultStatus().getResultStatus() == KMIPResultStatuses.Statuses.Success) {
				// Items without a UniqueIdentifier all add the same fallback text, so several such
				// items show up as a single entry.
				allDeleted.add(getUniqueId(rbi));
			}
		}
	    return allDeleted;
	}
      
    /**
     * Takes the first UniqueIdentifier in the payload, ignoring any later ones.
     */
    private String getUniqueId(ResponseBatchItem rbi) {
		
		for (Object o : rbi.getResponsePayload().getAllResponsePayload()) 
		{
			if ((o instanceof com.dalberex.internal.kmip.api.UniqueIdentifier)) 
			{
			    return ((UniqueIdentifier)o).getUniqueIdentifier();
			}
		}
		return "unkown unique ID";
	}

	/**
	 * Returns a new array holding the certificate value for a Certificate, or the key block's key
	 * material for any other ManagedObject.
	 */
	private byte[] getKeyMaterial2(ManagedObject sk) {
		if (sk instanceof Certificate) {
			Certificate cert = (Certificate)sk;
			int cmLength = cert.getCertificateValue().certificateValue.length;
			byte[] certMaterial = new byte[cmLength];
		    // Copying into a fresh array keeps the returned bytes separate from the decoded
		    // object's array.
		    System.arraycopy(cert.getCertificateValue().certificateValue, 0, certMaterial, 0, cmLength);
		    return certMaterial;
		}
	    int kmLength = sk.getKeyBlock().getKeyValue().getKeyMaterial().getKeyMaterial().length;
		byte[] km = new byte[kmLength];
	    System.arraycopy(sk.getKeyBlock().getKeyValue().getKeyMaterial().getKeyMaterial(), 0, km, 0, kmLength);
	        
	    return km;
	    }

	/**
	 * Does the same work as processGetKeyInfoResponse, except that its debug output is only built
	 * when debug logging is enabled.
	 */
	public void processWrapKeyInfoResponse(Connection conn, NAEKey key)
      throws NAEException
    {
      try {
          ResponseMessage responseMessage = getResponseMessage(conn);
          ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
          for (ResponseBatchItem responseBatchItem : rbis)
          {
        	  if (logger.isDebugEnabled()) {
	            // Logs under the processGetKeyInfoResponse name, so its entries cannot be told
	            // apart from that method's.
	            logger.debug("processGetKeyInfoResponse", "KMIP Batch id: {}",
	            		TTLVUtil.toHexString(responseBatchItem.getBatchId().getBatchID()));
	            logger.debug("processGetKeyInfoResponse", "Status: {}",
	            		responseBatchItem.getResultStatus().getResultStatus().getPrintName());
	          }
	          if (responseBatchItem.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success) {
	            logger.debug("processGetKeyInfoResponse", responseBatchItem.getResultMessage().getResultMessage());
	            throw new NAEException(responseBatchItem.getResultMessage().getResultMessage());
	          } 
	          for (Object object : responseBatchItem.getResponsePayload().getAllResponsePayload())
	          {
	            if ((object instanceof com.dalberex.internal.kmip.api.ManagedObject)) {
	              ManagedObject managedObject = (ManagedObject)object; 
	              KeyBlock keyblock = managedObject.getKeyBlock();
	              
	              key.algorithms = new String[1];
	              key.algorithms[0] = keyblock.getCryptographicAlgorithm().getCryptographicAlgorithm().getPrintName();
	              key.keySize = keyblock.getCryptographicLength().getCryptographicLength();
	              key.format = keyblock.getKeyFormat().getKeyFormatType().getPrintName();
	            }
	          }
        }
      }
      catch (Exception e) {
        throw new NAEException("Exception processing Get key material KMIP response", e);
      }
    }
}
