package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeName;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.KMIPValueException;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.ResponsePayload;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.Session;
import com.dalberex.internal.xml.CSRResponseProcessor;
import com.dalberex.internal.xml.CSRSigningResponseProcessor;
import com.dalberex.internal.xml.XMLException;
import com.dalberex.internal.xml.XMLRequestForCSR;
import com.dalberex.internal.xml.XMLRequestForCSRSignning;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An <code>NAECertificate</code> represents an X509 certificate stored on NAE
 * 
 */
public class NAECertificate extends X509Certificate implements Serializable {

	// The name associated with this certificate
	KeyNameRequest certName = null;

	/**
	 * This is the name as checked in the constructor. A KMIP refresh may replace it with the name
	 * the server reports.
	 */
	String certificateName = null;

	/**
	 * Set only on KMIP paths, so it stays null for XML sessions.
	 */
	String uniqueIdentifier = null;

	// The session associated with this certificate
	NAESessionInterface sessionInterface = null;

	/**
	 * Holds the bytes from the most recent certificateExport.
	 */
	byte[] certificateData = null;

	/**
	 * The cached parse, null until the first X509Certificate method needs it.
	 */
	X509Certificate parsedCertificate = null;

	// Indicates whether the certificate can be exported
	boolean exportable;

	// Indicates whether the certificate can be deleted
	boolean deletable;

	// Indicates whether the certificate information has been retrieved
	// from the server
	boolean infoRefreshed = false;

	/**
	 * Filled by refreshInfo. A KMIP refresh stores a single entry.
	 */
	String algorithms[];

	// Indicates whether the certificate is still valid
	// certificate could become invalid if it was deleted from server
	boolean valid = true;

	int keySize;

	boolean wasExported = false;

	boolean wasImported = false;

	boolean canSign = false;

	boolean canSignVerify = false;

	boolean canUsePublicKey = false;

	boolean canUsePrivateKey = false;

	/**
	 * Filled only by the XML key info response.
	 */
	KeyInfoData keyInfoData[];

	private static final DalberexLogger LOGGER = new DalberexLogger(
			"dalberex.security.nae.NAECertificate");

	/**
	 * A null session is allowed. A non-null session is validated before any name check. The name
	 * must be 1 to 64 characters, start with an ASCII letter, and continue with ASCII letters,
	 * digits, '_', '-' or '.', with no two dots in a row. So "a.b-1" and "a." pass, while "1ab",
	 * "a..b" and "a b" fail. Each rejection is logged and thrown as IllegalArgumentException, and
	 * no server is contacted.
	 */
	public NAECertificate(String certificateName,
			NAESessionInterface sessionInterface) {
		if (sessionInterface != null)
			sessionInterface.validate();
		if (certificateName == null) {
			final String msg = "Null certificate name";
			LOGGER.error("NAECertificate", msg);
			throw new IllegalArgumentException(msg);
		}
		if (certificateName.length() == 0) {
			final String msg = "Empty certificate name";
			LOGGER.error("NAECertificate", msg);
			throw new IllegalArgumentException(msg);
		}
		if (certificateName.length() > 64) {
			final String msg = "Certificate Name: " + certificateName
					+ " has more than 64 characters";
			LOGGER.error("NAECertificate", "Certificate Name: {} has more than 64 characters", certificateName);
			throw new IllegalArgumentException(msg);
		}
		if (!(isLatinLetter(certificateName.charAt(0)))) {
			final String msg = "Certificate Name:" + certificateName
					+ " does not start with a Latin char";
			LOGGER.error("NAECertificate", "Certificate Name: {} does not start with a Latin char", certificateName);
			throw new IllegalArgumentException(msg);
		}
		// allowed characters: {0-9,A-Z,a-z,"." "-" "_"}, no two consecutive dots
		for (int i = 1; i < certificateName.length(); i++) {
			char ch = certificateName.charAt(i);
			if ((isLatinLetter(ch)) || ('0' <= ch && ch <= '9') || (ch == '_')
					|| (ch == '-')) {
				continue;
			} else if (ch == '.') {
				// Index 0 is always a letter, so charAt(i - 1) is in range. For "a..b" the check
				// fails at index 2.
				if (certificateName.charAt(i - 1) == '.') {
					final String msg = "Certificate Name:" + certificateName
							+ " contains two consequent dots";
					LOGGER.error("NAECertificate", "Certificate Name: {} contains two consequent dots", certificateName);
					throw new IllegalArgumentException(msg);
				} else {
					continue;
				}
			} else {
				final String msg = "Certificate Name:" + certificateName
						+ " contains illegal char: " + ch;
				LOGGER.error("NAECertificate", "Certificate Name: {} contains illegal char: {}", certificateName, ch);
				throw new IllegalArgumentException(msg);
			}
		}
		this.certificateName = certificateName;
		// certName is the form the server requests carry, and it is fixed here.
		this.certName = new KeyNameRequest(certificateName);

		this.sessionInterface = sessionInterface;
	}

	/**
	 * Only ASCII letters count; accented and non-Latin letters fail.
	 */
	private boolean isLatinLetter(char ch) {
		return ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z');
	}
	
	/**
	 * Retrieve the name associated with the NAECertificate.
	 * 
	 * @return the certificate name
	 */
	public String getName() {
		// it is possible that cert is not valid - so check and throw exception
		if (!valid)
			throw new NAEException("The cert is not valid");
		// No refresh here. The local name is returned, and the only check is whether a delete or a
		// failed refresh has already marked the certificate invalid.
		return certificateName;
	}

	/**
	 * Retrieve the session associated with the certificate.
	 * 
	 * @return the session
	 */
	public NAESessionInterface getSession() {
		return sessionInterface;
	}

	/**
	 * Retrieve the algorithm associated with the certificate.
	 * 
	 * @return the algorithm associated with the certificate
	 */
	public String getAlgorithm() {
		// The refresh and validity check run only while algorithms is unset. Once it is set, the
		// cached list is used with no server call, even if the certificate has since been deleted.
		if (algorithms == null)
		{
			if (infoRefreshed == false) {
				refreshInfo();
			}
			// it is possible that cert is not valid - so check and throw
			// exception
			if (!valid) {
				LOGGER.error("getAlgorithm", "The cert is not valid");
				throw new NAEException("The cert is not valid");
			}
		}
		// Only the part before the first '/' is returned, so an entry "A/B/C" gives "A". An entry
		// without '/' is returned whole.
		String keyAlg = algorithms[0];
		int index = keyAlg.indexOf('/');
		if (index != -1)
			keyAlg = keyAlg.substring(0, index);
		return keyAlg;
	}

	/**
	 * Retrieve the algorithms associated with the certificate.
	 * 
	 * @return the algorithms associated with the certificate
	 */
	public String[] getAllAlgorithms() {
		if (infoRefreshed == false) {
			refreshInfo();
		}
		// it is possible that cert is not valid - so check and throw exception
		if (!valid) {
			LOGGER.error("getAllAlgorithms", "The cert is not valid");
			throw new NAEException("The cert is not valid");
		}
		return algorithms;
	}

	
	/**
	 * Retrieves the X.509 thumbprint of the certificate, null when using KMIP.
	 */
	public String getFingerprint() {
		if (sessionInterface instanceof KMIPSession)
			return null;
		if (infoRefreshed == false) {
			refreshInfo();
		}
		// it is possible that cert is not valid - so check and throw exception
		if (!valid) {
			LOGGER.error("getFingerprint", "The cert is not valid");
			throw new NAEException("The cert is not valid");
		}
		// The fingerprint is taken from the last KeyInfoData entry that the XML key info response
		// produced.
		int index = keyInfoData.length - 1;
		return keyInfoData[index].getFingerprint();
	}

	/**
	 * Remove the certificate from NAE.
	 */
	synchronized public void delete() {
		if (!valid)
			return;
		Connection conn;
		try {
			// With a cluster synchronization delay configured, the connection is chosen for this
			// certificate name; otherwise any connection of the session is used. The other
			// instance methods follow the same rule.
			if (Config.s_clusterSynchronizationDelay != 0)
				conn = NAESessionBase.getConnection(sessionInterface, certificateName);
			else
				conn = NAESessionBase.getConnection(sessionInterface);
		} catch (Exception e) {
			throw new NAEException(e);
		}
		LOGGER.debug("delete", "Send request to NAE Server {}", conn.getIPAddress());
		long requestID = conn.nextRequestID();
		// The KMIP writer may assign its own request ID. The response is matched against the ID it
		// returns, not the one taken above.
		if(sessionInterface instanceof KMIPSession) {
			requestID = sendKmipDeleteRequest(conn, requestID);
			readKmipDeleteResponse(conn, requestID);
			freeKMIPConnection(conn);
		} else {
			sendDeleteRequest(conn, requestID);
			readDeleteResponse(conn, requestID);
		}
		// Set after both branches. From now on delete and refreshInfo return at once and the
		// getters throw.
		valid = false;
	}

	/**
	 * A write failure closes the connection and hands it back marked as failed before the chained
	 * exception is thrown. Cleanup errors are ignored so that the original cause reaches the
	 * caller.
	 */
	private void sendDeleteRequest(Connection conn, long requestID) {
		try {
			XMLRequest.writeKeyDelRequest(conn, requestID, certName, conn
					.getVersionString(), conn.getVersionPerRequest());
		} catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(sessionInterface, conn, true);
			} catch (IOException e1) {
				// we are not interested in cleaning ex.
			}
			NAEException.throwChainedException("Could not write key del request",
					e);
		}
	}

	private void readDeleteResponse(Connection conn, long requestID) {
		try {
			KeyDeleteResponseProcessor processor = new KeyDeleteResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));
			LOGGER.info("processXMLDeleteResponse",
					"[{}] [-] [{}] [{}] [op={}] [{}] {}",
					conn.getLogString(), (null == sessionInterface) ? "" : sessionInterface.getUser(),
					requestID, "DestroyCert", certificateName, "Success");
			// The name-to-host entry is dropped only after the server has confirmed the delete.
			if(Config.s_clusterSynchronizationDelay != 0 ){
				if(sessionInterface != null)
					sessionInterface.removeKeyToDeviceIPMapping(certificateName);
			}
		}
		catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(sessionInterface, conn, true);
			} catch (IOException e1) {
				// we are not interested in cleaning ex.
			}
			NAEException.throwChainedException(e);
		}
		// if successful, return the connection to the pool
		try {
			NAESessionBase.freeConnectionImpl(sessionInterface, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}
		valid = false;
	}
	
	private long sendKmipDeleteRequest(Connection conn, long requestID) {
		try {
			requestID = KMIPRequest.writeDelRequest(conn,requestID,certName,sessionInterface);
		} catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(sessionInterface, conn, true);
			} catch (IOException e1) {
				// we are not interested in cleaning ex.
			}
			NAEException.throwChainedException("Could not write key del request", e);
		}
		return requestID;
	}
	
	private void readKmipDeleteResponse(Connection conn, long requestID) {
		try {
			KMIPResponse processor = new KMIPResponse();
			ResponseMessage rm = processor.getResponseMessage(conn);
			for(ResponseBatchItem rbi : rm.getResponseBatchItems()) {
				// Batch IDs arrive as bytes and are compared with the decimal text of requestID,
				// so requestID 42 matches batch ID "42". Items with any other ID are not checked.
				if(new String(rbi.getBatchId().getBatchID()).equals(Long.toString(requestID))) {
					if(rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success)
						throw new NAEException(rbi.getResultMessage().getResultMessage());
				}
			}
			LOGGER.info("processKMIPDeleteResponse",
					"[{}] [-] [{}] [{}] [op={}] [{}] {}",
					conn.getLogString(), "", requestID, "Destroy", certificateName, "Success");
			valid = false;
			if(Config.s_clusterSynchronizationDelay != 0 ){
				if(sessionInterface != null)
					sessionInterface.removeKeyToDeviceIPMapping(certificateName);
			}
		} 
		catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(sessionInterface, conn, true);
			} catch (IOException e1) {
				// we are not interested in cleaning ex.
			}
			NAEException.throwChainedException(e);
		}
	}

	/**
	 * Load a certificate into the NAE
	 * 
	 * @param data The certificate data to import
	 * @param password The password for the certificate data
	 * @param param The CSP initialization parameters
	 */
	public static void importCertificate(byte[] data, char[] password,
			NAEParameterSpec param) {
		Connection conn;
		try {
			conn = NAESessionBase.getConnection(param.session);
		} catch (Exception e) {
			LOGGER.error("importCertificate", "Cannot get connection. {}",e);
			throw new NAEException(e);
		}
		LOGGER.debug("importCertificate", "Send request to NAE Server {}", conn.getIPAddress());
		long requestID = conn.nextRequestID();
		String certString=DalberexProvider.toString(data);
		// KMIP sessions register through importKMIPCertificate. The password and algorithm element
		// are not used on that path, and the helper takes its own request ID.
		if(param.session instanceof KMIPSession) {
			importKMIPCertificate(conn,data,param,null,param.session);
		} else {
			// data without a PEM header is sent Base64-encoded
			if(certString.contains("CERTIFICATE") == false){
				// The encoded text replaces data, so the request carries the Base64 characters
				// rather than the raw bytes. Input that already contains "CERTIFICATE" is sent as
				// given.
				certString = Base64.encodeBytes(data);
				data=DalberexProvider.toByteArray(certString);
			}
			try {
				PermissionList perm = null;
				if (param.permissions != null)
					perm = new PermissionList(param.permissions);
				String pswd = null;
				if (password != null) {
					pswd = new String(password);
				}
				XMLRequest.writeKeyImportRequest(conn, requestID,
						param.name, param.length,
						new AlgorithmName("RSA-Certificate"), data, pswd,
						perm, param.exportable, param.deletable,
						param.attributes, conn.getVersionString(), conn
								.getVersionPerRequest());
			} catch (IOException e1) {
				LOGGER.error("importCertificate", "Could not write cert import request. {}", e1);
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(param.session, conn, true);
				} catch (IOException e) {
					// we are not interested in cleaning ex.
				}
				NAEException.throwChainedException(
						"Could not write cert import request", e1);
			}

			try {
				KeyImportResponseProcessor processor = new KeyImportResponseProcessor();
				processor.processResponse(conn, Long.toString(requestID));
				LOGGER.info("importCertificate",
						"[{}] [-] [{}] [{}] [op={}] [{}] {}",
						conn.getLogString(), (null == param.session) ? "" : param.session.getUser(),
						requestID, "CertImport", param.name, "Success");
			} catch (Exception e) {
				LOGGER.error("importCertificate", "Read error. {}", e);
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(param.session, conn, true);
				} catch (IOException e1) {
					// we are not interested in cleaning ex.
				}
				NAEException.throwChainedException(e);
			}
		}
		try{
			// With a cluster synchronization delay set, the host that accepted the import is
			// recorded under the certificate name, and delete removes that entry again. Without a
			// session, the default session holds the record.
			if(Config.s_clusterSynchronizationDelay != 0 ){
				String name = param.name.getKeyName();
				if(param.session == null)
					DalberexProvider.getSession().recordKeytoDeviceIPMapping(name, conn
							.getHostName());
				else
					param.session.recordKeytoDeviceIPMapping(name, conn
						.getHostName());
			}
			NAESessionBase.freeConnectionImpl(param.session, conn, false);
		}
		catch (Exception e) {
			throw new NAEException(e);
		}

	}
	
	/**
	 * Load a certificate through a KMIP session.
	 * 
	 * @param data Byte array containing the certificate to import.
	 * @param param The parameters, including the KMIP session to use for this operation.
	 * @param attributes Template attributes to apply to the imported certificate.
	 */
	public static void importCertificate(byte[] data, NAEParameterSpec param, KMIPAttributes attributes) {
		// Template attributes are accepted only on KMIP sessions. A null session also fails this
		// test.
		if(!(param.session instanceof KMIPSession)) {
			throw new NAEException("Template Attributes only apply to operations on KMIP Sessions");
		}
		Connection conn;
		try {
			conn = NAESessionBase.getConnection(param.session);
		} catch (Exception e) {
			LOGGER.error("importCertificate", "Cannot get connection. {}",e);
			throw new NAEException(e);
		}
		importKMIPCertificate(conn,data,param,attributes,param.session);
		try{
			if(Config.s_clusterSynchronizationDelay != 0 ){
				String name = param.name.getKeyName();
				if(param.session == null)
					DalberexProvider.getSession().recordKeytoDeviceIPMapping(name, conn
							.getHostName());
				else
					param.session.recordKeytoDeviceIPMapping(name, conn
						.getHostName());
			}
			NAESessionBase.freeConnectionImpl(param.session, conn, false);
		}
		catch (Exception e) {
			throw new NAEException(e);
		}
	}

	protected static void importKMIPCertificate(Connection conn, byte[] data,
			NAEParameterSpec param) {
		if (param!=null)
			importKMIPCertificate(conn, data, param, null, param.session);
		else
			importKMIPCertificate(conn, data, param, null, null);
	}
	
	protected static void importKMIPCertificate(Connection conn, byte[] data,
			NAEParameterSpec param,KMIPAttributes attributes,NAESessionInterface session) {
		try {
			LOGGER.debug("importKMIPCertificate","Sending certificate register request via KMIP {}",conn.getIPAddress());
			long requestID = conn.nextRequestID();
			KMIPRequest.writeCertificateRegisterRequest(conn,requestID,param.name.getKeyName().toString(),
					param.permissions,KMIPCertificateTypes.X509,data,attributes,session);
			KMIPResponse r = new KMIPResponse();
			ResponseMessage rm = r.getResponseMessage(conn);
			for(ResponseBatchItem rbi : rm.getResponseBatchItems()) {
				// Here any failed batch item aborts the import, whatever its ID. Only the item
				// that matches requestID must also carry a payload.
				if(rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success)
					throw new NAEException(rbi.getResultMessage().getResultMessage());
				if(new String(rbi.getBatchId().getBatchID()).equals(Long.toString(requestID))) {
					ResponsePayload resp = rbi.getResponsePayload();
					if(resp == null)
						throw new NAEException(rbi.getResultMessage().getResultMessage());
				}
			}
		} catch (IOException e1) {
			LOGGER.error("importKMIPCertificate", "Could not write key register request. {}", e1);
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(param.session, conn, true);
			} catch (IOException e) {
				// we are not interested in cleaning ex.
			}
			NAEException.throwChainedException(
					"Could not write key register request", e1);
		} catch (NAEException e2) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(param.session, conn, true);
			} catch (IOException e) {
				// we are not interested in cleaning ex.
			}
			throw e2;
		}
	}

	/**
	 * Export the certificate.
	 * 
	 * @param format The export format, e.g. 'PKCS#12'.
	 * @param password The password used to protect the exported certificate.
	 * 
	 * @return byte array containing the exported certificate data
	 */
	public byte[] export(String format, char[] password) {
		byte[] certKeyData = null;
		Connection conn;
		try {
			if(Config.s_clusterSynchronizationDelay != 0 )
				conn = NAESessionBase.getConnection(sessionInterface,certificateName);
			else
				conn = NAESessionBase.getConnection(sessionInterface);
		} catch (Exception e) {	throw new NAEException(e);}
		LOGGER.debug("export", "Send request to NAE Server {}", conn.getIPAddress());
		long requestID = conn.nextRequestID();
		try {
			String pswd = null;
			if (password != null) {
				pswd = new String(password);
			}
			XMLRequest.writeKeyExportRequest(conn, requestID,
					certName, 0, false, format, pswd, conn
							.getVersionString(), conn.getVersionPerRequest());
		} catch (IOException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(sessionInterface, conn, true);
			} catch (IOException e1) {
				// we are not interested in cleaning ex.
			}
			throw new NAEException("Could not write cert export request", e);
		}

		try {
			KeyExportResponseProcessor processor = new KeyExportResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));
			LOGGER.info("export", "[{}] [-] [{}] [{}] [op={}] [{}] {}",
					conn.getLogString(), (null == sessionInterface) ? "" : sessionInterface.getUser(),
					requestID, "CertExport", certificateName, "Success");
			KeyExportData certData[] = processor.exportedKeys;
			// A PKCS#12 export arrives Base64-encoded and is decoded to binary. Any other format,
			// including a null format, is returned as the bytes of the returned text. Only the
			// first exported entry is used.
			if (format != null && format.equals("PKCS#12")) {
				certKeyData =Base64.decode(certData[0].getKeyData());
			}
			else{

				certKeyData =DalberexProvider.toByteArray(certData[0].getKeyData());
			}
			
		} catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(sessionInterface, conn, true);
			} catch (IOException e1) {
				// we are not interested in cleaning ex.
			}
			throw new NAEException("Could not process key export response", e);
		}
		try {
			NAESessionBase.freeConnectionImpl(sessionInterface, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}
		return certKeyData;
	}

	/**
	 * Exports the certificate.
	 * 
	 * @return byte array of the exported certificate
	 */
	public byte[] certificateExport() {
		Connection conn;
		try {
			if(Config.s_clusterSynchronizationDelay != 0 )
				conn = NAESessionBase.getConnection(sessionInterface,certificateName);
			else
				conn = NAESessionBase.getConnection(sessionInterface);
		} catch (Exception e1) {	throw new NAEException(e1);}
		LOGGER.debug("certificateExport", "Send request to NAE Server {}", conn.getIPAddress());
		long requestID = conn.nextRequestID();

		try {
			// For KMIP this is a Get by certificate name that carries no request ID. The reply is
			// read through processGetKeyResponse rather than being matched by ID.
			if(sessionInterface instanceof KMIPSession) {
				sendKmipGetKeyRequest(conn);
			} else {
				XMLRequest.writeKeyCertificateExportRequest(conn, requestID, certName, 
					conn.getVersionString(), conn.getVersionPerRequest());
			}
		} catch (Exception e1) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(sessionInterface, conn, true);
			} catch (IOException e) {
				// we are not interested in cleaning ex.
			}
			throw new NAEException("Could not write cert export request", e1);
		}

		try {
			if(sessionInterface instanceof KMIPSession) {
				KMIPResponse resp = new KMIPResponse();
				LOGGER.info("certificateExport","KMIP export response processing");
				// The bytes are kept in certificateData, which parseX509Certificate reads after
				// this call returns.
				certificateData = resp.processGetKeyResponse(conn);
			} else {
				KeyCertificateExportResponseProcessor processor = new KeyCertificateExportResponseProcessor();
				processor.processResponse(conn, Long.toString(requestID));
				LOGGER.info("certificateExport",
						"[{}] [-] [{}] [{}] [op={}] [{}] {}",
						conn.getLogString(), (null == sessionInterface) ? "" : sessionInterface.getUser(),
						requestID, "CertExport", certificateName, "Success");
				certificateData = DalberexProvider.toByteArray(processor.getCertificateData());
			}
		} catch (Exception e1) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(sessionInterface, conn, true);
			} catch (IOException e) {
				// we are not interested in cleaning ex.
			}
			throw new NAEException("Could not process cert export response", e1);
		}
		try {
			NAESessionBase.freeConnectionImpl(sessionInterface, conn, false);
		} catch (IOException e1) {
			throw new NAEException(e1);
		}
		return certificateData;
	}
	
	private void sendKmipGetKeyRequest(Connection conn) {
		try {
			KMIPRequest.writeGetKeyRequest(conn,certificateName,sessionInterface);
		} catch (Exception e) {
			LOGGER.error("certificateKMIPExport", e.getMessage());
			throw new NAEException(e.getMessage());
		}
	}

	/**
	 * 
	 * Export a CA certificate.
	 * 
	 *  @param ca The name of the CA.
	 *  @param session the user's session.
	 *  
	 *  @return byte array containing the CA certificate data
	 */
	
	public static byte[] CACertificateExport(String ca,NAESessionInterface session) {
		byte[] caCertData = null;
		Connection conn;
		try {
			conn = NAESessionBase.getConnection(session);
		} catch (Exception e) {
			LOGGER.error("CACertificateExport", "Cannot get connection. {}",e);
			throw new NAEException(e);
		}
		LOGGER.debug("CACertificateExport", "Send request to NAE Server {}", conn.getIPAddress());
		long requestID = conn.nextRequestID();
		
		try {
			XMLRequest.writeCAExportRequest(conn, requestID, new CANameElement(ca),
					conn.getVersionString(), conn.getVersionPerRequest());
		} catch (IOException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {
				// we are not interested in cleaning ex.
			}
			throw new NAEException("Could not write ca cert export request", e);
		}

		try {
			CAExportResponseProcessor processor = new CAExportResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));
			LOGGER.info("CACertificateExport", "[{}] [-] [{}] [{}] [op={}] [{}] {}",
					conn.getLogString(), "",
					requestID, "CACertExport", ca, "Success");		
			caCertData = DalberexProvider.toByteArray(processor.getCertificateData());
		} catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {
				// we are not interested in cleaning ex.
			}
			throw new NAEException("Could not process CA cert export response",
					e);
		}
		try {
			NAESessionBase.freeConnectionImpl(session, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}
		return caCertData;
	}
	
	/** 
	 * Populates the certificate fields with information from the server.
	 *
	 */
	synchronized public void refreshInfo() {
		if (!valid)
			return;
		Connection conn;
		try {
			if(Config.s_clusterSynchronizationDelay != 0 )
				conn = NAESessionBase.getConnection(sessionInterface,certificateName);
			else
				conn = NAESessionBase.getConnection(sessionInterface);
		} catch (Exception e) {	throw new NAEException(e);}
		LOGGER.debug("refreshInfo", "Send request to NAE Server {}", conn.getIPAddress());
		long requestID = conn.nextRequestID();
		if(sessionInterface instanceof KMIPSession){
			// The KMIP path ends here and refreshKMIPInfo returns the connection to the pool.
			// Nothing below runs for KMIP sessions, and the requestID taken above is not sent.
			refreshKMIPInfo(conn);
			return;
		}
		try {
			XMLRequest.writeKeyInfoRequest(conn, requestID, certName, 0,
					false, conn.getVersionString(), conn.getVersionPerRequest());
		} catch (IOException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(sessionInterface, conn, true);
			} catch (IOException e1) {
				// we are not interested in cleaning ex.
			}
			NAEException.throwChainedException("Could not write key info request",
					e);
		}
		KeyInfoResponseProcessor processor;
		try {
			processor = new KeyInfoResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));
			LOGGER.info("refreshInfo",
					"[{}] [-] [{}] [{}] [op={}] [{}] {}",
					conn.getLogString(), (null == sessionInterface) ? "" : sessionInterface.getUser(),
					requestID, "CertInfo", certName.getKeyName(), "Success");
		}
		catch (XMLException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(sessionInterface, conn, true);
			} catch (IOException e1) {
				// we are not interested in cleaning ex.
			}
			// throw exception only if "Key does not exist" is not the cause
			// this can happen when certificate has been deleted on server side
			if (e.getMessage().indexOf("<ErrorID>17</ErrorID>") != -1) {
				// Setting infoRefreshed as well as clearing valid stops the getters from asking
				// again. From now on refreshInfo returns at once and the getters throw "not
				// valid".
				valid = false;
				infoRefreshed = true;
				return;
			}
			throw new NAEException(e);
		}
		catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(sessionInterface, conn, true);
			} catch (IOException e1) {
				// we are not interested in cleaning ex.
			}
			throw new NAEException("Could not process key info response", e);
		}
		// if successful, return the connection to the pool
		try {
			NAESessionBase.freeConnectionImpl(sessionInterface, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}
		// The fields are copied only after the connection is back in the pool. A failure at any
		// earlier step leaves the previous values and infoRefreshed as they were.
		keySize = processor.keySize;
		deletable = processor.deletable;
		exportable = processor.exportable;
		canSign = processor.sign;
		canSignVerify = processor.signVerify;
		canUsePublicKey = processor.usePublic;
		canUsePrivateKey = processor.usePrivate;
		algorithms = processor.algorithms;
		keyInfoData = processor.keyInfoDataArray;
		LOGGER.info("refreshInfo",
				"[{}] [-] [{}] [{}] [op={}] [{}] {}",
				conn.getLogString(), (null == sessionInterface) ? "" : sessionInterface.getUser(), requestID,
				"CertInfo", certificateName, "Success");
		infoRefreshed = true;
	}

	/**
	 * Retrieve the key size of the certificate.
	 * 
	 * @return the key size of the certificate.
	 */
	public int getKeySize() {
		if (!infoRefreshed) {
			refreshInfo();
		}
		// it is possible that key is not valid - so check and throw exception
		if (!valid)
			throw new NAEException("The certificate is not valid");
		return keySize;
	}
	
	/**
	 * Returns if the certificate's associated public key can be used to sign, 
	 * then verify a piece of data. 
	 * 
	 * @return true if the certificate's associated public key can be used to sign
	 * a piece of data, then verify the signed data. Returns false if the certificate
	 * does not contain a public key or its public key cannot be used to sign, then verify.
	 * 
	 */
	public boolean canSignV() {
		if (!infoRefreshed) {
			refreshInfo();
		}
		// it is possible that key is not valid - so check and throw exception
		if (!valid) {
			LOGGER.error("canSignV", "The certificate is not valid.");
			throw new NAEException("The certificate is not valid");
		}
		return canSignVerify;
	}

	/**
	 * Returns if the certificate's associated public key can be used to encrypt
 	 * a piece of data
 	 * 
 	 * @return true if the certificate's associated public key can be used to encrypt
	 * a piece of data. Returns false if the certificate does not contain a public key
	 * or its public key cannot be used to encrypt/wrap.
	 */
	public boolean canUsePublic() {
		if (!infoRefreshed) {
			refreshInfo();
		}
		// it is possible that key is not valid - so check and throw exception
		if (!valid) {
			LOGGER.error("canUsePublic", "The certificate is not valid.");
			throw new NAEException("The certificate is not valid");
		}
		return canUsePublicKey;
	}
	
	/**
	 * Returns if the certificate's associated private key can be used to sign a 
	 * piece of data. 
	 * 
	 * @return true if the certificate's associated private key can be used to sign 
	 * a piece of data. Returns false if the certificate does not contain a private key
	 * or its private key cannot be used to sign a piece of data.
	 * 
	 */
	public boolean canSign() {
		if (!infoRefreshed) {
			refreshInfo();
		}
		// it is possible that key is not valid - so check and throw exception
		if (!valid) {
			LOGGER.error("canSign", "The certificate is not valid.");
			throw new NAEException("The certificate is not valid");
		}
		return canSign;
	}
	
	/**
	 * Returns whether the certificate can be used to decrypt a piece of data. 
	 * 
	 * @return true if the certificate can be used to decrypt a piece of data.
	 * Returns false if the certificate does not contain a private key 
	 * or its private key cannot be used to decrypt/unwrap.
	 * 
	 */
	public boolean canUsePrivate() {
		if (!infoRefreshed) {
			refreshInfo();
		}
		// it is possible that key is not valid - so check and throw exception
		if (!valid) {
			LOGGER.error("canUsePrivate", "The certificate is not valid.");
			throw new NAEException("The certificate is not valid");
		}
		return canUsePrivateKey;
	}
	
	/**
	 * Returns whether the exisiting certificate is deletable.
	 * 
	 * @return true if the certificate can be deleted, false otherwise.
	 */
	public boolean isDeletable() {
		if (!infoRefreshed) {
			refreshInfo();
		}
		// it is possible that key is not valid - so check and throw exception
		if (!valid)
			throw new NAEException("The key is not valid");
		return deletable;
	}

	/**
	 * Returns whether the existing certificate is exportable.
	 * 
	 * @return true if the certificate can be exported, false otherwise.
	 */
	public boolean isExportable() {
		if (!infoRefreshed) {
			refreshInfo();
		}
		// it is possible that key is not valid - so check and throw exception
		if (!valid)
			throw new NAEException("The cert is not valid");
		return exportable;
	}

	/**
	 * Returns whether the certificate is still valid.
	 * 
	 * @return true if the certificate is still valid, false otherwise.
	 */
	public boolean isValid() {
		// This refreshes first, so it reports a deletion on the server as false instead of
		// throwing.
		if (!infoRefreshed) {
			refreshInfo();
		}
		return valid;
	}
	
	/**
	 * Fetches the certificate bytes through certificateExport and parses them with the standard
	 * X.509 CertificateFactory, which accepts DER or PEM input. A parse failure is wrapped in
	 * NAEException.
	 */
	private void parseX509Certificate(){
		try{
			certificateExport();
			CertificateFactory cf = 
				CertificateFactory.getInstance("X.509");
			InputStream inStream = new ByteArrayInputStream(certificateData);
			parsedCertificate = (X509Certificate)(cf.generateCertificate(inStream));
		}catch (CertificateException e){
			throw new NAEException(e);
		}
	}
	
	/**
	 *  check is currently valid
	 */
	@Override
	public void checkValidity() throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException {
		// Each X509Certificate method from here on parses lazily. The first call that finds
		// parsedCertificate null exports the certificate from the server, and later calls use the
		// cached parse without contacting it. toString and getEncoded follow the same rule.
		if(parsedCertificate == null)
			parseX509Certificate();
		parsedCertificate.checkValidity();
	}
	
	/**
	 * 
	 * check valid specified date 
	 * 
	 */
	@Override
	public void checkValidity(java.util.Date date) throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException {
		if(parsedCertificate == null)
			parseX509Certificate();
		parsedCertificate.checkValidity(date);
	}

	@Override
	public java.util.Date getNotBefore() {
		if(parsedCertificate == null)
			parseX509Certificate();
		return parsedCertificate.getNotBefore();
	}

	@Override
	public java.util.Date getNotAfter() {
		if(parsedCertificate == null)
			parseX509Certificate();
		return parsedCertificate.getNotAfter();
	}

	@Override
	public java.security.Principal getSubjectDN() {
		if(parsedCertificate == null)
			parseX509Certificate();
		return parsedCertificate.getSubjectDN();
	}

	@Override
	public java.security.Principal getIssuerDN() {
		if(parsedCertificate == null)
			parseX509Certificate();
		return parsedCertificate.getIssuerDN();
	}

	@Override
	public java.math.BigInteger getSerialNumber() {
		if(parsedCertificate == null)
			parseX509Certificate();
		return parsedCertificate.getSerialNumber();
	}

	@Override
	public String getSigAlgOID() {
		if(parsedCertificate == null)
			parseX509Certificate();
		return parsedCertificate.getSigAlgOID();
	}
	@Override
        public String getSigAlgName() {
		if(parsedCertificate == null)
			parseX509Certificate();
		return parsedCertificate.getSigAlgName();
	}
    @Override
    public boolean[] getSubjectUniqueID() {
        if(parsedCertificate == null)
            parseX509Certificate();
        return parsedCertificate.getSubjectUniqueID();
    }
    @Override
    public boolean[] getIssuerUniqueID() {
        if(parsedCertificate == null)
            parseX509Certificate();
        return parsedCertificate.getIssuerUniqueID();
    }
	@Override
	public boolean[] getKeyUsage() {
		if(parsedCertificate == null)
			parseX509Certificate();
		return parsedCertificate.getKeyUsage();
	}


	@Override
	public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException {
		if(parsedCertificate == null)
			parseX509Certificate();
		return parsedCertificate.getTBSCertificate();
	}

	@Override
	public byte[] getSignature() {
		if(parsedCertificate == null)
			parseX509Certificate();
		return parsedCertificate.getSignature();
	}

	@Override
	public byte[] getSigAlgParams() {
		if(parsedCertificate == null)
			parseX509Certificate();
		return parsedCertificate.getSigAlgParams();
	}

	@Override
	public int getVersion() {
		if(parsedCertificate == null)
			parseX509Certificate();
		return parsedCertificate.getVersion();
	}

	@Override
	public int getBasicConstraints() {
		if(parsedCertificate == null)
	        	parseX509Certificate();
		return parsedCertificate.getBasicConstraints();
	}
	
	@Override
	public void verify(java.security.PublicKey key, String sigProvider)
		throws java.security.cert.CertificateException,
               	java.security.NoSuchAlgorithmException,
               	java.security.InvalidKeyException,
               	java.security.NoSuchProviderException,
               	java.security.SignatureException{
		if(parsedCertificate == null)
			parseX509Certificate();
		parsedCertificate.verify(key, sigProvider);
	}

	@Override
	public void verify(java.security.PublicKey key)
		throws java.security.cert.CertificateException,
               	java.security.NoSuchAlgorithmException,
               	java.security.InvalidKeyException,
               	java.security.NoSuchProviderException,
               	java.security.SignatureException{
		if(parsedCertificate == null)
			parseX509Certificate();
		parsedCertificate.verify(key);
	}
	@Override
	public java.security.PublicKey getPublicKey() {
		if(parsedCertificate == null)
			parseX509Certificate();
		return parsedCertificate.getPublicKey();
	}
	
	/**
	 * Returns the UniqueIdentifer of the certificate when connecting 
	 * to a KMIP Server, null when not using KMIP.
	 * @return the Unique Identifier
	 */
	public String getUniqueIdentifier() {
		// Returned only for KMIP sessions. The value is set by refreshKMIPInfo or activate, so it
		// stays null until one of them has run.
		if (sessionInterface instanceof KMIPSession)
			return uniqueIdentifier;
		return null;
	}

	/**
	 * Retrieves the UniqueIdentifer of the certificate.
	 * @return String storing the UniqueIdentifier, null if not using KMIP
	 */
	public String getUID() {
		return getUniqueIdentifier();
	}
	
	@Override
	public String toString() {
		if(parsedCertificate == null)
			parseX509Certificate();
		return parsedCertificate.toString();
	}
	
	@Override
	public byte[] getEncoded() throws java.security.cert.CertificateEncodingException {
		if(parsedCertificate == null)
			parseX509Certificate();
		return parsedCertificate.getEncoded();
	}
	
    @Override
    public java.util.Set getNonCriticalExtensionOIDs() {
    	if(parsedCertificate == null)
    		parseX509Certificate();
    	return parsedCertificate.getNonCriticalExtensionOIDs();
    }
    
    @Override
    public java.util.Set getCriticalExtensionOIDs() {
    	if(parsedCertificate == null)
    		parseX509Certificate();
    	return parsedCertificate.getCriticalExtensionOIDs();
    }
    
    @Override
    public byte[] getExtensionValue(String oid) {
    	if(parsedCertificate == null)
    		parseX509Certificate();
		return parsedCertificate.getExtensionValue(oid);
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
    	if(parsedCertificate == null)
    		parseX509Certificate();
        return parsedCertificate.hasUnsupportedCriticalExtension();
    }
    
    /**
	 * Gets the KMIP attributes for this certificate
	 * @param attributes The attribute collection used to query the server
	 */
	public KMIPAttributes getKMIPAttributes(KMIPAttributes attributes)
		throws NAEException,Exception {
		
		Connection conn = null;
		KMIPAttributes kma = new KMIPAttributes();
		
		// An invalid certificate yields null rather than an exception.
		if (!valid)
			return null;
		if(!(sessionInterface instanceof KMIPSession))
			throw new NAEException("Not a KMIP Session");
		try {
			if(Config.s_clusterSynchronizationDelay != 0 )
				conn = NAESessionBase.getConnection(sessionInterface,certificateName);
			else
				conn = NAESessionBase.getConnection(sessionInterface);
		} catch (Exception e) {	
			if(conn != null) {
				freeKMIPConnection(conn);
			}
			throw new NAEException(e);
		}
		LOGGER.debug("getKMIPAttributes", "Send get attribute request to server {}", conn.getIPAddress());
		long requestID = conn.nextRequestID();
		long batchid;
		ResponseMessage rm;
		List<ResponseBatchItem> responseBatch = new ArrayList<ResponseBatchItem>();
		KMIPResponse r = new KMIPResponse();
		try {
			batchid = KMIPRequest.writeGetAttributesRequest(conn, requestID, certificateName,
					ObjectType.ObjectTypes.Certificate, attributes.getAttributes(), sessionInterface);
			rm = r.getResponseMessage(conn);
		} catch (Exception e) {
			discardKMIPConnection(conn);
			throw e;
		}
		// The connection goes back to the pool as soon as the response is read, before the batch
		// items are examined.
		freeKMIPConnection(conn);
		for(ResponseBatchItem rbi : rm.getResponseBatchItems()) {
			KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
			// Any failed batch item throws, even one whose ID does not match batchid.
			if(rs != KMIPResultStatuses.Statuses.Success)
				throw new NAEException(rbi.getResultMessage().getResultMessage());
			if(new String(rbi.getBatchId().getBatchID()).equals(Long.toString(batchid))) {
				for(Object attr : rbi.getResponsePayload().getAllResponsePayload()) {
					if(attr instanceof Attribute)
						kma.add((Attribute) attr);
					// A UniqueIdentifier in the payload is wrapped as an Attribute named
					// UniqueIdentifier, so it appears in the collection like any other attribute.
					if(attr instanceof UniqueIdentifier) {
						Attribute uid = new Attribute();
						uid.setAttributeName(new AttributeName(KMIPAttributeNames.KMIPAttribute.UniqueIdentifier));
						AttributeValue av = new AttributeValue();
						av.setTextStringVal(((UniqueIdentifier)attr).getUniqueIdentifier());
						uid.setAttributeValue(av);
						kma.add(uid);
					}
				}
			}
		}
		return kma;
	}
    
	/**
	 * Returns the connection to the pool as healthy. Use it only after a complete response has
	 * been read.
	 */
	protected void freeKMIPConnection(Connection conn) throws NAEException {
		try {
			NAESessionBase.freeConnectionImpl(sessionInterface, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}
	}

	/**
	 * Closes a connection whose KMIP exchange failed and frees it as bad.
	 */
	private void discardKMIPConnection(Connection conn) {
		conn.close();
		try {
			NAESessionBase.freeConnectionImpl(sessionInterface, conn, true);
		} catch (IOException e) {
			// we are not interested in cleaning ex.
		}
	}
    
	
	
// refreshinfo KMIP version
	public void refreshKMIPInfo(Connection conn) {
		KMIPAttributes got;
		KMIPAttributes getAttributes = new KMIPAttributes();
		getAttributes.add(KMIPAttributeNames.KMIPAttribute.CryptographicAlgorithm);
		getAttributes.add(KMIPAttributeNames.KMIPAttribute.CryptographicLength);
		getAttributes.add(KMIPAttributeNames.KMIPAttribute.CryptographicUsageMask);
		getAttributes.add(KMIPAttributeNames.KMIPAttribute.UniqueIdentifier);
		getAttributes.add(KMIPAttributeNames.KMIPAttribute.Name);
		try {
			// getKMIPAttributes gets and frees its own connection. The connection passed in is
			// only handed back to the pool in the finally block, whether the lookup succeeds or
			// fails.
			got = getKMIPAttributes(getAttributes);
		} catch (Exception e) {
			throw new NAEException(e);
		} finally {
			freeKMIPConnection(conn);
		}
		keySize = got.getCryptographicLength();
		uniqueIdentifier = got.getUniqueIdentifier();
		// the name reported by the server replaces the local one
		if( got.getAllAttributeNames().contains(KMIPAttributeNames.KMIPAttribute.Name.getName()) 
				&& got.getNameAttribute() != null && got.getNameAttribute().getName() != null)
		{
			// Only certificateName changes. certName, which the server requests carry, keeps the
			// name given to the constructor.
			certificateName 	= got.getNameAttribute().getName();
		}
		algorithms = new String[1];
		if(got.getCryptographicAlgorithm() == null)
			algorithms[0] = "unsupported";
		else
			algorithms[0] = got.getCryptographicAlgorithm().getPrintName();
		// On the KMIP path these capabilities are not read from the server; they are fixed here.
		// Sign, sign-verify, public key use, export and delete are reported true, and private key
		// use false. The usage mask requested above is not consulted.
		canSign = true;
		canSignVerify = true;
		canUsePrivateKey = false;
		canUsePublicKey = true;
		exportable = true;
		deletable = true;
		valid = true;
		infoRefreshed = true;
	}
	
	/**
	 * Add the attributes specified by the attribute collection parameter to this certificate
	 * @param attributes KMIPAttributes collection of attributes to add to the certificate
	 */
	public void addKMIPAttributes(KMIPAttributes attributes) throws NAEException,Exception {
		// An invalid certificate is reported with the same "Not a KMIP Session" message as a
		// non-KMIP session.
		if (!valid || !(sessionInterface instanceof KMIPSession))
			throw new NAEException("Not a KMIP Session");
		Connection conn;
		try {
			if(Config.s_clusterSynchronizationDelay != 0 )
				conn = NAESessionBase.getConnection(sessionInterface,certificateName);
			else
				conn = NAESessionBase.getConnection(sessionInterface);
		} catch (Exception e) {	throw new NAEException(e);}
		LOGGER.debug("addKMIPAttributes", "Send delete attribute request to server {}", conn.getIPAddress());
		long requestID = conn.nextRequestID();
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm;
		try {
			KMIPRequest.writeAddAttributesRequest(conn,requestID,certName.getKeyName(),
					ObjectType.ObjectTypes.Certificate, attributes,sessionInterface);
			rm = r.getResponseMessage(conn);
		} catch (Exception e) {
			discardKMIPConnection(conn);
			throw e;
		}
		freeKMIPConnection(conn);
		for(ResponseBatchItem rbi : rm.getResponseBatchItems()) {
			KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
			if(rs != KMIPResultStatuses.Statuses.Success)
				throw new NAEException(rbi.getResultMessage().getResultMessage());
		}
	}
	
		/**
		 * Requests a new certificate for an existing public key.
		 */
		public String reCertify(String recertifiedCertificateName,
				KMIPCertificateRequestTypes.CertificateRequestType certificateRequestType,
				byte[] certificateRequestBytes,Long requestedCertificateValidityIndicator,
				KMIPAttributes templateAttributes) throws NAEException, KMIPValueException, IOException {
			String recertifiedUniqueIdentifier = null;
			
			if (!valid || !(sessionInterface instanceof KMIPSession))
				throw new NAEException("Not a KMIP Session");
			Connection conn;
			try {
				if(Config.s_clusterSynchronizationDelay != 0 )
					conn = NAESessionBase.getConnection(sessionInterface,certificateName);
				else
					conn = NAESessionBase.getConnection(sessionInterface);
			} catch (Exception e) {	throw new NAEException(e);}
			// A PEM request is cut down to its Base64 body before it is sent. The BEGIN and END
			// markers are removed once each, and then every control character from 0x00 to 0x1F,
			// which includes CR, LF and tab, is dropped. For example, "-----BEGIN NEW CERTIFICATE
			// REQUEST-----\nAB\nCD\n-----END NEW CERTIFICATE REQUEST-----" becomes "ABCD". Spaces
			// (0x20) are kept, and other request types are sent unchanged.
			if (certificateRequestType == KMIPCertificateRequestTypes.CertificateRequestType.PEM) {
				String strippedCsr = new String(certificateRequestBytes);
				strippedCsr = strippedCsr.replaceFirst("-----BEGIN NEW CERTIFICATE REQUEST-----","");
				strippedCsr = strippedCsr.replaceFirst("-----END NEW CERTIFICATE REQUEST-----","");
				strippedCsr = strippedCsr.replaceAll("[\\x00-\\x1F]", "");
				certificateRequestBytes = strippedCsr.getBytes();
			}
			LOGGER.debug("reCertify", "Sending recertify request to server {}", conn.getIPAddress());
			// The existing certificate is addressed by its KMIP unique identifier, which must have
			// been set by an earlier KMIP refresh or activate.
			KMIPResponse r = new KMIPResponse();
			ResponseMessage rm;
			try {
				KMIPRequest.writeReCertifyRequest(conn,this.uniqueIdentifier,recertifiedCertificateName,
						certificateRequestType,certificateRequestBytes,requestedCertificateValidityIndicator,
						templateAttributes,sessionInterface);
				rm = r.getResponseMessage(conn);
			} catch (Exception e) {
				discardKMIPConnection(conn);
				throw e;
			}
			freeKMIPConnection(conn);
			for(ResponseBatchItem rbi : rm.getResponseBatchItems()) {
				KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
				if(rs != KMIPResultStatuses.Statuses.Success)
					throw new NAEException(rbi.getResultMessage().getResultMessage());
			}
			// This runs only after every batch item reported success. The first UniqueIdentifier
			// in each payload is taken, and a later item overwrites an earlier one. The result is
			// null if no item carries one.
			for(ResponseBatchItem rbi : rm.getResponseBatchItems()) {
				ResponsePayload rp = rbi.getResponsePayload();
				for(Object o : rp.getAllResponsePayload()) {
					if(o instanceof UniqueIdentifier) {
						recertifiedUniqueIdentifier = ((UniqueIdentifier)o).getUniqueIdentifier();
						break;
					}
				}
			}
			// get new UniqueIdentifier from server and update this certificate.
			refreshInfo();
			return recertifiedUniqueIdentifier;
		}
	
	/**
	 * Requests a new certificate for an existing public key.
	 * 
	 * @param certificateRequestType specifies the format for the certificate that is passed in the certificate request.
	 * @param certificateRequestBytes specifies the certificate request (e.g., in PEM format) for which a new certificate is being requested
	 * @param requestedCertificateValidityInterval Indicates if for a self certified certificate the validity is to have the same as the current certificate, 
	 * a new validity interval, or a dynamic validity interval.
	 * 
	 * @return String representing a newly generated uniqueIdentifier
	 */
	public String reCertify(KMIPCertificateRequestTypes.CertificateRequestType certificateRequestType,
			byte[] certificateRequestBytes, Long requestedCertificateValidityInterval)
			throws NAEException, KMIPValueException, IOException {
		// The current unique identifier is passed as the name for the recertified certificate, and
		// no template attributes are sent.
		return reCertify(this.uniqueIdentifier, certificateRequestType,certificateRequestBytes,
				requestedCertificateValidityInterval, null);
	}
	
	/**
	 * Requests a new certificate for an existing public key using the same validity period.
	 * 
	 * @param certificateRequestType specifies the format for the certificate that is passed in the certificate request.
	 * @param certificateRequestBytes specifies the certificate request (e.g., in PEM format) for which a new certificate is being requested
	 * 
	 * @return String representing a newly generatd UniqueIdentifier
	 */
	public String reCertify(KMIPCertificateRequestTypes.CertificateRequestType certificateRequestType,
			byte[] certificateRequestBytes)
			throws NAEException, KMIPValueException, IOException {
		// Same as above, but with no validity indicator either.
		return reCertify(this.uniqueIdentifier, certificateRequestType,
				certificateRequestBytes, null, null);
	}
	
	/**
	 * Links this certificate with the public key via the KMIP server
	 * @param publicKey the public key to use
	 */
	public void link(NAEPublicKey publicKey) throws Exception {
		if(sessionInterface instanceof KMIPSession == false || 
				publicKey.getKmipUniqueIdentifier() == null ||
				uniqueIdentifier == null){
			if(!(sessionInterface instanceof KMIPSession))
				throw new NAEException("link method only applies to KMIP sessions");
			else if(publicKey.getKmipUniqueIdentifier() == null)
				throw new NAEException("Public Key Unique identifier is NULL");
			else
				throw new NAEException("Private Key Unique identifier is NULL");
		}
		Connection conn;
		try {
			if(Config.s_clusterSynchronizationDelay != 0 )
				conn = NAESessionBase.getConnection(sessionInterface,certificateName);
			else
				conn = NAESessionBase.getConnection(sessionInterface);
		} catch (Exception e) {	throw new NAEException(e);}
		LOGGER.debug("link", "Send link key request to NAE Server {}",conn.getIPAddress());
		long requestID = conn.nextRequestID();
		try {
			KMIPRequest.writeLinkRequest(conn, new UniqueIdentifier(uniqueIdentifier), publicKey.getKmipUniqueIdentifier(), 
					requestID, KMIPLinkAttribute.LinkTypes.PublicKey, sessionInterface);
		} catch (IOException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(sessionInterface, conn, true);
			} catch (IOException e1) {
			}
			throw new NAEException("Could not write link request", e);
		}
		KMIPResponse resp = new KMIPResponse();
		ResponseMessage rm;
		try {
			rm = resp.getResponseMessage(conn);
		} catch (Exception e) {
			discardKMIPConnection(conn);
			throw e;
		}
		freeKMIPConnection(conn);
		// The connection is back in the pool before the results are checked. checkAllBatchResults
		// then judges every batch item.
		resp.checkAllBatchResults(rm);
		return;
	}
	
	/**
	 * returns Set of strings with the attribute names of the certificate
	 */
	public Set<String> listKMIPAttributes() throws NAEException,Exception {
		Set<String> attrs = new HashSet<String>();
		
		Connection conn = null;
		
		// Returns null when the certificate is invalid or no connection could be obtained.
		if (!valid)
			return null;
		if(!(sessionInterface instanceof KMIPSession))
			throw new NAEException("Not a KMIP Session");
		try {
			if(Config.s_clusterSynchronizationDelay != 0 )
				conn = NAESessionBase.getConnection(sessionInterface,certificateName);
			else
				conn = NAESessionBase.getConnection(sessionInterface);
		} catch (Exception e) {	
			if(conn == null)
				return null;
			freeKMIPConnection(conn);
		}
		
		LOGGER.debug("listKMIPAttributes", "Send request to NAE Server {}", conn.getIPAddress());
		long requestID = conn.nextRequestID();
		KMIPResponse r = new KMIPResponse();
		long batchid;
		ResponseMessage rm;
		try {
			batchid = KMIPRequest.writeAttributeListRequest(conn,requestID,certName,sessionInterface);
			rm = r.getResponseMessage(conn);
		} catch (Exception e) {
			discardKMIPConnection(conn);
			throw e;
		}
		freeKMIPConnection(conn);
		// No result status is checked here. Names are collected only from the item matching
		// batchid, and duplicates collapse in the set.
		for(ResponseBatchItem rbi : rm.getResponseBatchItems()) {
			if(new String(rbi.getBatchId().getBatchID()).equals(Long.toString(batchid))) {
				for(Object attr : rbi.getResponsePayload().getAllResponsePayload()) {
					if(attr instanceof AttributeName) {
						AttributeName attributeName = (AttributeName)attr;
						attrs.add(attributeName.getAttributeName().getName());
					}
				}
			}
		}
		return attrs;
	}
		
	/**
	 * Activates the certificate via the KMIP server
	 */
	public String activate() throws Exception {
		if(!(sessionInterface instanceof KMIPSession)) {
			throw new NAEException("Not a KMIP Session");
		}
		Connection conn;
		try {
			if(Config.s_clusterSynchronizationDelay != 0 )
				conn = NAESessionBase.getConnection(sessionInterface,certificateName);
			else
				conn = NAESessionBase.getConnection(sessionInterface);
		} catch (Exception e) {	throw new NAEException(e);}
		LOGGER.debug("activate", "Send activate request to server {}",conn.getIPAddress());
		long requestID = conn.nextRequestID();
		// Activation addresses the certificate by unique identifier. The identifier in the
		// matching reply replaces the stored one and is returned.
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm;
		try {
			KMIPRequest.writeActivateRequest(conn,requestID,this.uniqueIdentifier,sessionInterface);
			rm = r.getResponseMessage(conn);
		} catch (Exception e) {
			discardKMIPConnection(conn);
			throw e;
		}
		freeKMIPConnection(conn);
		for(ResponseBatchItem rbi : rm.getResponseBatchItems()) {
			if(new String(rbi.getBatchId().getBatchID()).equals(Long.toString(requestID))) {
				if(rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success)
					throw new NAEException("Could not revoke: "+rbi.getResultMessage().getResultMessage());
				for(Object attr : rbi.getResponsePayload().getAllResponsePayload()) {
					if(attr instanceof UniqueIdentifier) {
						uniqueIdentifier = ((UniqueIdentifier)attr).getUniqueIdentifier();
						break;
					}
				}
			}
		}
		return uniqueIdentifier;
	}
	
	public static final String createCSR(NAESession sessionParams,
			CSRInformation csrParams, String fileName) throws NAEException {
		LOGGER.entry("createCSR");
		LOGGER.info("createCSR", "csr creation request. session: " + sessionParams + " csr: " + csrParams + " csrName: " + fileName);
		String csrData = null;
		Connection con = null;

		// Session and CSR information are required; the file name is optional.
		if (isNull(sessionParams) || isNull(csrParams)) {
			LOGGER.error("createCSR", "parameters are null");
			throw new IllegalArgumentException("Parameters can not be null");
		}

		// A missing file name defaults to csrRequest.csr in the user's home directory. A name
		// without the platform file separator is placed there too, so "a.csr" with home "/home/u"
		// and separator "/" becomes "/home/u/a.csr". A name containing the separator is used as
		// given.
		if (isNull(fileName))
			fileName = resolveUserHomePath("csrRequest.csr");
		else {
			if (!containsFileSeparator(fileName))
				fileName = resolveUserHomePath(fileName);
		}
		LOGGER.info("createCSR", "csr request name: " + fileName);

		try {
			con = openConnection(sessionParams);
			validateConnection(con);

			long nextRequestId = nextRequestId(con);
			validateRequestId(nextRequestId);

			writeCsrRequest(con, nextRequestId, csrParams);

			csrData = readCsrResponse(con, nextRequestId);
			// The file is written only after the server has returned the CSR, so a failed request
			// leaves no file.
			writeCertificateFile(fileName, csrData);
			NAESessionBase.freeConnectionImpl(sessionParams, con, false);
		} catch (NAEException e) {
			// On failure the connection is released marked as failed. An NAEException passes
			// through unchanged; anything else is logged and rethrown carrying only its message.
			freeConnectionQuietly(con);
			throw e;
		}catch (Exception e) {
			freeConnectionQuietly(con);
			LOGGER.error("createCSR", "got exception", e);
			throw new NAEException(e.getMessage());
		} 

		LOGGER.exit("createCSR");
		return csrData;
	}
	
	public static final String createCSR(NAESession sessionParams,
			CSRInformation csr) throws XMLException, IOException {
		return createCSR(sessionParams, csr, null);
	}

	private static void validateConnection(Connection con)
			throws IllegalArgumentException {
		if (isNull(con)) {
			LOGGER.error("validateConnection", "connection is null " + con);
			throw new IllegalArgumentException("Connection can not be null");
		}
	}

	private static boolean containsFileSeparator(String data) {
		// Only the platform separator counts. Where the separator is "\", a name like "dir/x.csr"
		// is treated as a bare name.
		return data.contains(System.getProperty("file.separator"));
	}

	private static boolean isBlank(String data) {
		return (data.trim().length() == 0);
	}

	private static boolean isNull(Object item) {
		return item == null;
	}

	private static void validateRequestId(long nextRequestId)
			throws IllegalArgumentException {
		// Zero is accepted; only negative IDs are rejected.
		if (nextRequestId < 0) {
			LOGGER.info("validateRequestId", "request id is : " + nextRequestId);
			throw new IllegalArgumentException(nextRequestId + " is not valid");
		}
	}

	private static String readCsrResponse(Connection con, long nextRequestId)
			throws XMLException, NAEException {
		LOGGER.entry("processServerResponse");
		LOGGER.info("processServerResponse", "reading response from the server. Connection: " + con + " requestId: " + nextRequestId);
		CSRResponseProcessor response = new CSRResponseProcessor();
		response.processResponse(con, Long.toString(nextRequestId));
		LOGGER.exit("processServerResponse", "reading end");
		return response.getCsrData();
	}

	private static void writeCsrRequest(Connection con, long nextRequestID,
			CSRInformation csrParams) throws IOException {
		LOGGER.entry("writeCSRRequest");
		LOGGER.info("writeCSRRequest", "writing xml request to server");
		XMLRequestForCSR.write(con, nextRequestID, csrParams);
		LOGGER.exit("writeCSRRequest", "writing end");
	}

	private static long nextRequestId(Connection con) {
		return con.nextRequestID();
	}

	private static Connection openConnection(NAESession sessionParams)
			throws IOException, XMLException {
		return NAESessionBase.getConnection(sessionParams);
	}

	public static String signCSR(NAESession sessionParams,
			CSRSigningInfo csrParams, String fileName) throws NAEException {
		LOGGER.entry("signCSR");
		LOGGER.info("signCSR", "sending request to server for signning. csrSign " + csrParams + " signedCert: " + fileName);
		Connection con = null;
		String csrSignData = null;

		if (isNull(sessionParams) || isNull(csrParams)) {
			LOGGER.error("signCSR", "paramertes can not be null or 0 length");
			throw new IllegalArgumentException(
					"paramertes can not be null or 0 length");
		}

		if (isNull(fileName))
			fileName = resolveUserHomePath("signed.crt");
		else {
			// A blank name is rejected here. isBlank is reached only after the null check, since
			// trim on null would throw.
			if (isBlank(fileName))
				throw new IllegalArgumentException(
						"paramertes can not be null or 0 length");
			if (!containsFileSeparator(fileName))
				fileName = resolveUserHomePath(fileName);
		}
		LOGGER.info("signCSR", "signedCert file is: " + fileName);
		try {
			con = openConnection(sessionParams);
			validateConnection(con);
			long nextRequestId = nextRequestId(con);
			validateRequestId(nextRequestId);

			writeSignCsrRequest(con, nextRequestId, csrParams);
			csrSignData = readCertificateSignResponse(con, nextRequestId);
			writeCertificateFile(fileName, csrSignData);
			NAESessionBase.freeConnectionImpl(sessionParams, con, false);
		} catch (NAEException e) {
			freeConnectionQuietly(con);
			throw e;
		}catch (Exception e) {
			freeConnectionQuietly(con);
			LOGGER.error("signCSR", "got exception", e);
			throw new NAEException(e.getMessage());
		}

		LOGGER.exit("signCSR", "signing end");
		return csrSignData;
	}
	
	public static String signCSR(NAESession sessionParams,
			CSRSigningInfo csrParams) throws IOException, XMLException {
		return signCSR(sessionParams, csrParams, (String)null);
	}

	private static String resolveUserHomePath(String fileName) {
		return System.getProperty("user.home")
				+ System.getProperty("file.separator") + fileName;
	}

	private static void writeCertificateFile(String fileNameFile, String data)
			throws IOException {
		// FileWriter truncates an existing file and writes in the platform default charset.
		// Autoflush does not apply to write, so close is what flushes the data.
		PrintWriter out = new PrintWriter(new FileWriter(fileNameFile), true);
		out.write(data);
		out.close();
	}

	private static void freeConnectionQuietly(Connection con) {
		try {
			// The release goes through Session and always marks the connection as failed. A
			// release error is only logged, so the caller's original exception is the one thrown.
			if(con != null)
				Session.freeConnectionImpl(con, true);
		} catch (IOException e1) {
			LOGGER.error("freeConnection", "got exception while cleaning resources");
		}
	}

	private static String readCertificateSignResponse(Connection con,
			long nextRequestId) throws XMLException, NAEException {
		LOGGER.entry("processCertificateSignResponse");
		LOGGER.info("processCertificateSignResponse", "reading response from the server");
		CSRSigningResponseProcessor response = new CSRSigningResponseProcessor();
		response.processResponse(con, Long.toString(nextRequestId));
		LOGGER.exit("processCertificateSignResponse", "reading end");
		return response.getCertificateSignData();
	}

	private static void writeSignCsrRequest(Connection conn,
			long nextRequestID, CSRSigningInfo csrParams) throws IOException {
		LOGGER.entry("writeSignCSRData");
		LOGGER.info("writeSignCSRData", "writing CSR signing request to server");
		XMLRequestForCSRSignning.write(conn, nextRequestID, csrParams);
		LOGGER.exit("writeSignCSRData", "writing CSR signing request end");
	}
	
}
