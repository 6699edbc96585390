/*
 * Exports one named secret key by sending an export request over a pooled session connection and
 * parsing the reply into key export data. The call is retried at most once per address in the
 * available load balancers. A failure to write the request ends the call at once. Read timeouts,
 * I/O errors and the "Unknown server error" fault free the failed connection and try again. The
 * connection's read buffer is zeroed after every attempt, and a good connection is returned to the
 * pool before the data is encoded.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.FatalErrorFromServerException;
import com.dalberex.internal.xml.NonFatalErrorFromServerException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

final class SecretKeyExportOperation extends KeyExportBase {
	
	/**
	 * The name written into every export request; it is also the routing key for the connection
	 * when cluster synchronization delay is on.
	 */
	protected final KeyName keyName;
	
	/** Logger for the secret key export. */
    private static final DalberexLogger logger = new DalberexLogger(
    		"dalberex.security.nae.SecretKeyExportServiceImpl");
	
	public SecretKeyExportOperation(NAESession session, boolean exportAllVersions, KeyName keyName, int version) {
		super(session, exportAllVersions, version );
		this.keyName = keyName;
	}

	/*
	 * Get list of exportable keys.
	 * 
	 * @return exportable keys
	 */
	@Override
	@SuppressWarnings("all")
	public Map<String, KeyExportData> getExportedKeys() {
		KeyExportData[] keyData = null;
		Connection conn = null;
		long requestID = 0;
		int count = 0;
		
		// retry keyextract from different LB
		int numberOfRetry = getIPCountInAvailableLoadBalancers();
        
        String message = "export is failed due to time out";
		// With N addresses the loop runs at most N times; if N is 0 it never runs and the call
		// fails with the default timeout message.
		while (numberOfRetry-- > 0) {
			try {
				try {
				 // A nonzero synchronization delay ties the connection to the key name.
				 if(Config.s_clusterSynchronizationDelay != 0) {
					 conn =NAESessionBase.getConnection(session,keyName.toString());
				 }else {
					 conn = NAESessionBase.getConnection(session);
				 }
			 } catch(Exception e) {
				 throw new NAEException(e);
			 }
			/*
			 * Get the next available request id
			 */
			requestID = conn.nextRequestID();

			/*
			 * Write the request body and send it to the server
			 */
			if (session.isPersistentEnabled()) {
				// Persistent sessions always ask for all versions, whatever exportAllVersions
				// says.
				XMLRequest.writeKeyExportRequest(conn, requestID, keyName, version, true, null,null, conn.getVersionString(),
						conn.getVersionPerRequest());
			} else {
				XMLRequest.writeKeyExportRequest(conn, requestID, keyName, version, this.exportAllVersions,
						null, null, conn.getVersionString(), conn.getVersionPerRequest());
			}
			} catch (IOException e) {
				// Write failures are not retried: the connection is closed, freed as failed, and
				// the call ends.
				message = e.getMessage();
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
					// nothing to do here as we are already in an error
				}
				throw new NAEException("Could not write key export request", e);
			}

			try {
				KeyExportResponseProcessor processor = new KeyExportResponseProcessor();
				processor.processResponse(conn, Long.toString(requestID));

				if (logger.isDebugEnabled()) {
					logger.info("doXMLExport", "[" + conn.getLogString() + "] [-] ["
							+ new Long(requestID)
							+ "] [op=KeyExport] [" + keyName.toString() + "#"
							+ (version != 0 ? String.valueOf(version) : "")
							+ "] Success");
				}
				
				// keeping the required entity obj
				keyData = processor.exportedKeys;
				
			} catch (SocketTimeoutException e1){
				// A read timeout keeps its message for the final error and moves on to the next
				// attempt with a fresh connection.
				logger.error("doXMLExport", "read time out in processing response from the server",e1);
				message = e1.getMessage();
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e) {
					logger.error("doXMLExport", "got io exception while freeing the connection",e);
				}
				continue;
			}catch(IOException e1 ) {
				logger.error("doXMLExport", "got exception",e1);
				message = e1.getMessage();
			    conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e) {
				}
				continue;
			} 
			catch (Exception e) {
			    logger.error("doXMLExport", "got exception", e);
				message = e.getMessage();
				// The check on numberOfRetry, done after the loop's decrement, means another
				// attempt is left. With 3 addresses, an "Unknown server error" on the third try
				// fails instead of looping.
				if(numberOfRetry > 0  && message != null 
				          && e instanceof FatalErrorFromServerException
				            && message.contains("Unknown server error")) {
				    try {
                        NAESessionBase.closeConnAndRemoveConnPool(session, conn, false, true);
                    } catch (IOException e2) {
                        logger.error("doXMLExport","failed while free connection");
                    }
				    continue;
				} else {
				    conn.close();
				}
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
				    logger.error("doXMLExport", "got io exception while freeing the connection",e1);
					throw new NAEException("Could not write key export request", e1);
				}
				if (e instanceof NonFatalErrorFromServerException) {
					throw new NAEException(e);
				} else if (e instanceof FatalErrorFromServerException) {
					throw new NAEException(e);
				}
				// Other errors leave count at 0, so the check after the loop throws with their
				// message.
				break;
			} finally {
				// This runs on success, continue and throw alike, so response bytes never stay in
				// the pooled buffer.
				if (conn.getReadBuffer() != null) {
					for (int i = 0; i < conn.getReadBuffer().length; i++) {
						conn.getReadBuffer()[i] = 0;
					}
				}
			}
			count++;
			break;
		}
		// Reached with count 0 only when every attempt failed; message holds the last failure.
		if(count == 0) {
			// When request is retried, exception message is updated so that actual exception is propagated.
			throw new NAEException(message);
		}
        // release the connection
        try {
            // Only a successful attempt gets here, so the connection goes back to the pool as
            // healthy.
            NAESessionBase.freeConnectionImpl(session,conn,false);
        } catch (IOException e) {
            throw new NAEException(e);
        }
        logger.exit("doXMLExport");
        return encoededKeyExportDataMap(keyData);
    }	

}
