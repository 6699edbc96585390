package com.dalberex.security.nae;

import com.dalberex.internal.session.Connection;

import java.io.IOException;

/**
 * Exports the private part of one named key pair over a single NAE connection: the same exchange
 * as the public part, with a KeyExportRequest in the given format.
 */
public class PrivateKeyExportServiceImpl extends PublicKeyExportServiceImpl {

	public PrivateKeyExportServiceImpl(NAESession session, boolean exportAllVersions, KeyName keyName, int version,
			String format) {
		super(session, exportAllVersions, keyName, version, format);
	}

	@Override
	void writeRequest(Connection conn, long requestID, boolean allVersions) throws IOException {
		XMLRequest.writeKeyExportRequest(conn, requestID, keyName, version, allVersions, format, null,
				conn.getVersionString(), conn.getVersionPerRequest());
	}

	@Override
	KeyExportData[] readResponse(Connection conn, long requestID) throws Exception {
		KeyExportResponseProcessor processor = new KeyExportResponseProcessor();
		processor.processResponse(conn, Long.toString(requestID));
		return processor.exportedKeys;
	}
}
