/*
 * Exports the public key data of one named key from the server. getExportedKeys takes a connection
 * from the session and writes an XML public-key export request on it. It then reads the response
 * into KeyExportData entries, returns the connection to the session and turns the entries into a
 * map with the inherited encoededKeyExportDataMap. One request ID, drawn from the connection,
 * links the request to its response. If the write or the read fails, the connection is closed,
 * freed with the flag true and an NAEException is thrown.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;

import java.io.IOException;
import java.util.Map;

public class PublicKeyExportServiceImpl extends KeyExportBase {
	/**
	 * Key to export; sent in the request and named in the success log line.
	 */
	final KeyName keyName;
	/**
	 * Export format passed through to XMLPublicKeyExportRequest.write, where null leaves out the
	 * Format element.
	 */
	final String format;
	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.PublicKeyExportServiceImpl");

	public PublicKeyExportServiceImpl(NAESession session, boolean exportAllVersions, KeyName keyName, int version,
			String format) {
		super(session, exportAllVersions, version);
		this.keyName = keyName;
		this.format = format;

	}

	@Override
	Map<String, KeyExportData> getExportedKeys() {

		logger.entry("export");
		KeyExportData[] keyData = null;
		Connection conn;
		try {
			// With a nonzero cluster synchronization delay, the key name is passed as an extra
			// argument when the connection is chosen; otherwise the plain lookup is used.
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, keyName.toString());
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			logger.error("export", "Cannot get connection. {}", e);
			throw new NAEException(e);
		}

		/*
		 * send export key request on this connection:
		 */
		if (logger.isDebugEnabled()) {
			logger.debug("export", "Send request to NAE Server " + conn.getIPAddress());
		}

		// The ID is drawn once so the same value goes to writeRequest and, as a string, to
		// readResponse to match the reply.
		long requestID = conn.nextRequestID();
		try {
			// With the persist cache enabled, all versions are requested whatever
			// exportAllVersions says.
			if (Config.s_persistCacheEnabled) {
				writeRequest(conn, requestID, true);
			} else {
				writeRequest(conn, requestID, exportAllVersions);
			}
		} catch (IOException e) {
			logger.error("export", "Could not write key export request. {}", e);
			// On a failed write the connection is closed and freed with true instead of false; an
			// IOException from freeing is ignored so the thrown NAEException keeps the write
			// failure as its cause.
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			throw new NAEException("Could not write key export request", e);
		}

		// now read the response
		try {
			keyData = readResponse(conn, requestID);
			logger.info("export", "[" + conn.getLogString() + "] [-] [" + new Long(requestID) + "] "
					+ "[op=PublicKeyExport] [" + keyName.toString() + "] " + "Success");

		} catch (Exception e) {
			logger.error("export", "Could not process key export response. {}", e);
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			throw new NAEException("Could not process key export response", e);
		} finally {
			// Runs after both success and failure, overwriting the response bytes left in the
			// connection's read buffer with zeros.
			if (conn.getReadBuffer() != null) {
				for (int i = 0; i < conn.getReadBuffer().length; i++) {
					conn.getReadBuffer()[i] = 0;
				}
			}
		}
		/*
		 * free connection
		 */

		try {
			// Only the success path frees with false; a failure here is wrapped even though the
			// key data was already read.
			NAESessionBase.freeConnectionImpl(session, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}
		logger.exit("export");
		return encoededKeyExportDataMap(keyData);
	}

	/**
	 * Writes AllVersions when allVersions is true, else a KeyVersion element only for versions of
	 * 1 or more, then Format when it is not null, and flushes.
	 */
	void writeRequest(Connection conn, long requestID, boolean allVersions) throws IOException {
		XMLPublicKeyExportRequest.write(conn, requestID, keyName, version, allVersions, format);
	}

	/**
	 * The processor reads the reply for this request ID from the connection and fills
	 * keyExportDataArray, which is returned.
	 */
	KeyExportData[] readResponse(Connection conn, long requestID) throws Exception {
		PublicKeyExportResponseProcessor processor = new PublicKeyExportResponseProcessor();
		processor.processResponse(conn, Long.toString(requestID));
		return processor.keyExportDataArray;
	}
}
