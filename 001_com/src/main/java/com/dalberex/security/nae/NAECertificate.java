/*
 * Represents a certificate stored on a key server as an X509Certificate, answering the X.509
 * accessors it overrides from a parsed copy fetched from the server on first use. Instance
 * operations follow one pattern: get a Connection from NAESessionBase, take a request ID, and
 * write an XML request, or a KMIP request when the session is a KMIPSession. The matching response
 * is then read and the connection released: closed and freed with the flag true on failure, freed
 * with false on success. Metadata such as algorithms, key size and usage flags is loaded by
 * refreshInfo and cached behind infoLoaded, and most metadata getters throw once delete has marked
 * the object invalid. Static helpers import certificates, export CA certificates, and create or
 * sign CSRs, writing the results to files.
 */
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
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A Certificate object bound to a NAE Server entry that is a wrapped X.509 certificate.
 */

public class NAECertificate extends X509Certificate implements
		Serializable {
	/**
	 * Name wrapper built from the validated name. XML delete, export and info requests, KMIP
	 * delete, add-attribute and attribute-list requests identify the object by it.
	 */
	KeyName keyName = null;
	/**
	 * Starts as the constructor name. refreshKMIPInfo can replace it with the server's Name
	 * attribute. It is passed to connection lookup, GetKey, GetAttributes and the key-to-device
	 * mapping.
	 */
	String certName = null;
	/**
	 * KMIP unique identifier, assigned within this class only by refreshKMIPInfo and activate.
	 * link, activate and reCertify send it, so on a KMIP session it stays null until info has been
	 * loaded.
	 */
	String uniqueId = null;
	NAESessionInterface session = null;
	/**
	 * Raw certificate bytes from the latest certificateExport call; loadX509Certificate parses
	 * this buffer.
	 */
	byte[] encodedCert = null;
	/**
	 * Parsed certificate behind the X509Certificate overrides. It is null until the first such
	 * call loads it and is not reloaded afterwards.
	 */
	X509Certificate x509Cert = null;
	boolean exportable;
	boolean deletable;
	/**
	 * Set once refreshInfo has filled the metadata fields, or has marked the entry invalid. The
	 * getters call refreshInfo only while this is false.
	 */
	boolean infoLoaded = false;
	/**
	 * Algorithm names from the server. getAlgorithm uses the first entry, and the KMIP path stores
	 * exactly one.
	 */
	String[] algorithms;
	/**
	 * Cleared by delete and by an XML info lookup error that is not rethrown. Once false,
	 * refreshInfo and delete return at once and most metadata getters throw NAEException.
	 */
	boolean valid = true;
	int keySize;
	boolean certRevoked = false;
	boolean certRenewed = false;
	boolean canSign = false;
	boolean canSignV = false;
	boolean canUsePublic = false;
	boolean canUsePrivate = false;
	/**
	 * Per-entry info from the XML info request; getFingerprint reads its last element.
	 */
	KeyInfoData[] keyInfoData;

	/**
	 * A Logger for the NAECertificate class
	 */
	private static final DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.NAECertificate");

	/**
	 * Construct an NAECertificate object.
	 * 
	 * 
	 * @param name
	 *            the name of the Certificate
	 * @param session
	 *            the NAESession from which this object is created
	 */
	public NAECertificate(String name, NAESessionInterface session) {
		// A null session is accepted here; only a non-null one is validated.
		if (null != session) {
			session.validate();
		}

		// checks if the certificate name conforms to Dalberex naming scheme
		if (name == null) {
			logger.error("NAECertificate", "Null certificate name");
			throw new IllegalArgumentException("Null certificate name");
		}

		// Length must be 1 to 64 characters inclusive, so a 64-character name passes and a
		// 65-character one throws.
		if (name.length() == 0) {
			logger.error("NAECertificate", "Empty certificate name");
			throw new IllegalArgumentException("Empty certificate name");
		}
		if (name.length() > 64) {
			logger.error("NAECertificate", "Certificate Name: " + name
					+ " has more than 64 characters");
			throw new IllegalArgumentException("Certificate Name: " + name
					+ " has more than 64 characters");
		}

		// The first character must be an ASCII letter, so '1cert' or '.cert' is rejected. Digits,
		// underscore, hyphen and dot are only allowed from the second character on.
		if (!isLatinLetter(name.charAt(0))) {
			logger.error("NAECertificate", "Certificate Name: " + name
					+ " does not start with a Latin char");
			throw new IllegalArgumentException("Certificate Name:" + name
					+ " does not start with a Latin char");
		}

		// Scanning starts at index 1, so charAt(i - 1) is always in range. A dot is allowed unless
		// the previous character is also a dot: 'my.cert' and 'cert.' pass, while 'my..cert'
		// throws on the second dot. Any other character outside letters, digits, '_' and '-'
		// throws, for example a space or a non-ASCII letter.
		for (int i = 1; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (!(isLatinLetter(ch) || ('0' <= ch && ch <= '9') || ch == '_'
					|| ch == '-')) {
				if (ch != '.') {
					logger.error("NAECertificate", "Certificate Name: " + name
							+ " contains illegal char: " + ch);
					throw new IllegalArgumentException("Certificate Name:"
							+ name + " contains illegal char: " + ch);
				} else if (name.charAt(i - 1) == '.') {
					logger.error("NAECertificate", "Certificate Name: " + name
							+ " contains two consequent dots");
					throw new IllegalArgumentException("Certificate Name:"
							+ name + " contains two consequent dots");
				}
			}
		}
		// if all the checks pass then create the key name
		certName = name;
		// Every check above throws before these assignments, so a rejected name never produces an
		// object.
		keyName = new KeyName(name);

		this.session = session;

	}

	/**
	 * Plain ASCII range test, so a letter such as 'é' fails it, unlike Character.isLetter.
	 */
	private boolean isLatinLetter(char ch) {
		return ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z');
	}

	/**
	 * Returns the name of the certificate.
	 * 
	 * @return the name of the certificate
	 */
	public String getName() {
		// Unlike the metadata getters this does not call refreshInfo, so it only throws after
		// delete or an earlier invalidating lookup. On KMIP it returns the server's Name value
		// once info has been loaded.
		if (!valid) {
			throw new NAEException("The cert is not valid");
		}

		return certName;
	}

	/**
	 * Returns the session from which this object is created.
	 * 
	 * @return the session from which this object is created
	 */
	public NAESessionInterface getSession() {
		return session;
	}

	/**
	 * Returns the algorithm of this certificate.
	 * 
	 * @return the algorithm of this certificate
	 */
	public String getAlgorithm() {
		// Info is loaded only while algorithms is still null. Once the array is populated, this
		// path skips both the refresh and the validity check.
		if (algorithms == null) {
			if (!infoLoaded) {
				refreshInfo();
			}

			if (!valid) {
				logger.error("getAlgorithm", "The cert is not valid");
				throw new NAEException("The cert is not valid");
			}
		}
		// Return a single algorithm, without anything after a '/'
		String keyAlg = algorithms[0];
		// Keeps only the part before the first '/', so 'AES/CBC/PKCS5Padding' becomes 'AES'; a
		// name without '/' is returned unchanged.
		int index = keyAlg.indexOf('/');
		if (index != -1) {
			keyAlg = keyAlg.substring(0, index);
		}
		return keyAlg;
	}

	/**
	 * Returns the complete list of algorithms supported by this certificate.
	 * 
	 * @return the list of algorithms supported by this certificate
	 */
	public String[] getAllAlgorithms() {
		if (!infoLoaded) {
			refreshInfo();
		}

		if (!valid) {
			logger.error("getAllAlgorithms", "The cert is not valid");
			throw new NAEException("The cert is not valid");
		}

		// Returns the cached array itself, so changes made by the caller are seen by later
		// getAlgorithm calls.
		return algorithms;
	}

	/**
	 * Returns the fingerprint of this certificate.
	 * 
	 * @return the fingerprint of this certificate, null when using KMIP
	 */
	public String getFingerprint() {
		// For KMIP sessions this returns null before any refresh, since keyInfoData is filled only
		// by the XML info path.
		if (session instanceof KMIPSession)
			return null;
		if (!infoLoaded) {
			refreshInfo();
		}

		if (!valid) {
			logger.error("getFingerprint", "The cert is not valid");
			throw new NAEException("The cert is not valid");
		}

		// return the fingerprint of the last key info entry
		int index = keyInfoData.length-1;
		// The last element is used; with three entries, index 2 is read.
		return keyInfoData[index].getFingerprint();
	
	}


	/**
	 * Deletes this certificate from the NAE Server.
	 * 
	 * After this method is called, this object must not be used again.
	 * 
	 */
	public synchronized void delete() {
		// Repeat calls are no-ops, so deleting an already deleted object raises no error.
		if (!valid) {
			// Cert object no longer valid, so return without doing anything
			// No need to throw an exception
			return;
		}

		long requestID;
		Connection conn;
		try {
			// A non-zero cluster synchronization delay selects the getConnection overload that
			// also receives the certificate name. The same switch appears in each instance
			// operation that contacts the server.
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, certName);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}
		logger.debug("delete", "Send request to NAE Server " + conn.getIPAddress());
		// The KMIP path may replace this ID with the value writeDelRequest returns.
		requestID = conn.nextRequestID();

		if (session instanceof KMIPSession) {
			requestID = sendKMIPDelete(conn, requestID);
			processKMIPDeleteResponse(conn, requestID);
			// processKMIPDeleteResponse does not free the connection on success, so it is freed
			// here; the XML path frees inside processDeleteResponse.
			freeKMIPConnection(conn);
		} else {
			sendLegacyDelete(conn, requestID);
			processDeleteResponse(conn, requestID);
		}
		// Reached only when the response was processed without an exception. Any failure above
		// throws first and leaves the object valid.
		valid = false;

	}

	/**
	 * On a write failure the connection is closed and released with the error flag. Errors while
	 * releasing are ignored, so the write failure is the cause that is rethrown.
	 */
	private void sendLegacyDelete(Connection conn, long requestID) {
		try {
			XMLRequest.writeKeyDelRequest(conn, requestID, keyName, conn.getVersionString(), conn.getVersionPerRequest());
		} catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			NAEException.throwChainedException("Could not write key del request",
					e);
		}
	}

	private void processDeleteResponse(Connection conn, long requestID) {
		// Process a Key Delete response
		try {
			KeyDelResponseProcessor processor = new KeyDelResponseProcessor();
			// The processor receives the request ID as a string; any exception it throws is
			// handled by the close-and-release below.
			processor.processResponse(conn, Long.toString(requestID));
			logger.info("processXMLDeleteResponse", "[" + conn.getLogString() + "] [-] ["
					+ new Long(requestID)
					+ "] [op=DestroyCert] [" + certName + "] Success");
			// With cluster synchronization on, the session's mapping for this name is removed once
			// the server confirms the delete.
			if (Config.s_clusterSynchronizationDelay != 0 && session != null) {
				session.removeKeyToDeviceIPMapping(certName);
			}
		} catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			NAEException.throwChainedException(e);
		}

		// We wouldn't get this far unless there was no error
		try {
			// Reached only on success, so the connection goes back with the error flag false.
			NAESessionBase.freeConnectionImpl(session, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}

		valid = false;
	}

	private long sendKMIPDelete(Connection conn, long requestID) {
		// send request

		try {
			// The returned ID replaces the one from nextRequestID and is what the response batch
			// items are compared against.
			requestID = KMIPRequest
					.writeDelRequest(conn, requestID, keyName, session);
		} catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			NAEException.throwChainedException("Could not write key del request",
					e);
		}
		return requestID;
	}

	private void processKMIPDeleteResponse(Connection conn, long requestID) {
		// Process a Key Delete response
		try {
			KMIPResponse processor = new KMIPResponse();
			ResponseMessage rm = processor.getResponseMessage(conn);
			// Only the batch item whose ID equals the request ID is checked. Items with other IDs
			// are ignored, and a failed status throws with the server's message.
			for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
				if (new String(rbi.getBatchId().getBatchID()).equals(Long
						.toString(requestID))) {
					if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success) {
						throw new NAEException(rbi.getResultMessage()
								.getResultMessage());
					}
				}
			}
			logger.info("processKMIPDeleteResponse", "[" + conn.getLogString()
					+ "] [-] [" + "" + "] ["
					+ new Long(requestID) + "] [op=Destroy] [" + certName + "] Success");
			valid = false;
			if (Config.s_clusterSynchronizationDelay != 0 && session != null) {
				session.removeKeyToDeviceIPMapping(certName);
			}
		} catch (Exception e) {
			// Any failure, including the NAEException for a failed status, closes the connection
			// and releases it with the error flag before being rethrown chained.
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			NAEException.throwChainedException(e);
		}

	}

	/**
	 * Stores a certificate on the server under keySpec.keyName. For a KMIPSession the bytes go to
	 * importKMIPCertificate unchanged and password is not used. Otherwise an XML import request
	 * carries the data, the optional password, permissions and flags. On success the connection is
	 * released and, when cluster synchronization is on, the name is mapped to the connected host.
	 */
	public static void importCertificate(byte[] certData, char[] password,
			NAEParameterSpec keySpec) {
		Connection conn;
		try {
			conn = NAESessionBase.getConnection(keySpec.session);
		} catch (Exception e) {
			logger.error("importCertificate","Cannot get connection. {}",e);
			throw new NAEException(e);
		}
		logger.debug("importCertificate", "Send request to NAE Server " + conn.getIPAddress());
		long requestID = conn.nextRequestID();

		// Converted to text only to look for a PEM header on the XML path.
		String certString = DalberexProvider.toString(certData);

		if (keySpec.session instanceof KMIPSession) {
			importKMIPCertificate(conn, certData, keySpec,null, keySpec.session);

		} else {
			// Text lacking 'CERTIFICATE' is taken as DER: raw DER bytes are Base64 encoded and
			// that text is sent, while PEM input with its BEGIN CERTIFICATE line is sent as given.
			if (!certString.contains("CERTIFICATE")) {
				// the input data is DER format
				certString = Base64.encodeBytes(certData);
				certData = DalberexProvider.toByteArray(certString);

			}
			try {
				// send request
				ImportPermissions perm = null;
				// Permissions and password are optional; when absent they are passed to the
				// request writer as null.
				if (keySpec.permissions != null) {
					perm = new ImportPermissions(keySpec.permissions);
				}
				String pswd = null;
				if (password != null) {
					pswd = new String(password);
				}
				// The algorithm is fixed to RSA-Certificate for every certificate imported through
				// this XML path.
				XMLRequest.writeKeyImportRequest(conn, requestID, keySpec.keyName,
					keySpec.deletable, new AlgorithmName("RSA-Certificate"),
					certData, pswd, perm, keySpec.exportable, keySpec.versioned, keySpec.customAttributes, conn.getVersionString(),conn.getVersionPerRequest());
			} catch (IOException e) {
				logger.error("importCertificate", "Could not write cert import request. {}",e);
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(keySpec.session, conn, true);
				} catch (IOException ex) {
				}
				NAEException.throwChainedException(
						"Could not write cert import request", e);
			}

			try {

				KeyImportResponseProcessor processor = new KeyImportResponseProcessor();
				processor.processResponse(conn, Long.toString(requestID));
				logger.info("importCertificate", "[" + conn.getLogString()
					+ "] [-] ["
						+ new Long(requestID) + "] [op=CertImport] [" + keySpec.keyName + "] Success");
			} catch (Exception e) {
				logger.error("importCertificate", "Read error. {}",e);
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(keySpec.session, conn, true);
				} catch (IOException ex) {
				}
				NAEException.throwChainedException(e);
			}
		}
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {

				// A null session in the spec falls back to the provider's default session for
				// recording the host mapping.
				if (keySpec.session == null) {
					DalberexProvider.getDefaultSession().recordKeytoDeviceIPMapping(
							keySpec.keyName.getKeyName(), conn.getHostName());
				} else {
					keySpec.session.recordKeytoDeviceIPMapping(keySpec.keyName.getKeyName(),
							conn.getHostName());
				}

			}
			// Freed with the error flag false only after the chosen path succeeded. Failure paths
			// above have already released the connection before throwing.
			NAESessionBase.freeConnectionImpl(keySpec.session, conn, false);
		} catch (Exception e) {
			throw new NAEException(e);
		}
	}

	/**
	 * KMIP-only variant that also sends template attributes. Any other session type is rejected
	 * before a connection is taken.
	 */
	public static void importCertificate(byte[] certData,
			NAEParameterSpec certSpec, KMIPAttributes templateAttributes) {
		if (!(certSpec.session instanceof KMIPSession)) {
			throw new NAEException(
					"Template Attributes only apply to operations on KMIP Sessions");
		}
		Connection conn;
		try {
			conn = NAESessionBase.getConnection(certSpec.session);
		} catch (Exception e) {
			logger.error("importCertificate", "Cannot get connection. {}",e);

			throw new NAEException(e);
		}
		importKMIPCertificate(conn, certData, certSpec, templateAttributes,
				certSpec.session);
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {

				if (certSpec.session == null) {
					DalberexProvider.getDefaultSession().recordKeytoDeviceIPMapping(
							certSpec.keyName.getKeyName(), conn.getHostName());
				} else {
					certSpec.session.recordKeytoDeviceIPMapping(certSpec.keyName.getKeyName(),
							conn.getHostName());
				}

			}
			NAESessionBase.freeConnectionImpl(certSpec.session, conn, false);
		} catch (Exception e) {
			throw new NAEException(e);
		}
	}

	/**
	 * Shortcut that passes no template attributes, and the spec's own session, or null when spec
	 * is null.
	 */
	protected static void importKMIPCertificate(Connection conn,
			byte[] certData, NAEParameterSpec spec) {
		// a convenience method where  not to specify template attributes
		if(spec != null){
			importKMIPCertificate(conn, certData, spec,null,spec.session);
		}else{
			importKMIPCertificate(conn, certData, spec,null,null);
		}
	}

	/**
	 * Sends a KMIP Register request for an X.509 certificate named by spec.keyName, then checks
	 * the response. Any batch item with a non-success status throws, whatever its ID, and the item
	 * matching the request ID must also carry a payload. On failure the connection is closed and
	 * released with the error flag; on success it is left for the caller to release.
	 */
	protected static void importKMIPCertificate(Connection conn,
			byte[] certData, NAEParameterSpec spec,
			KMIPAttributes templateAttributes,NAESessionInterface session) {
		try {
			logger.debug("importKMIPCertificate", "Sending certificate register request via KMIP " + conn.getIPAddress());
			long requestID = conn.nextRequestID();

			KMIPRequest.writeCertificateRegisterRequest(conn, requestID, spec.keyName
					.getKeyName().toString(), spec.permissions,
					KMIPCertificateTypes.X509, certData, templateAttributes,session);
			KMIPResponse r = new KMIPResponse();
			ResponseMessage rm = r.getResponseMessage(conn);
			for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
				if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success) {
					throw new NAEException(rbi.getResultMessage()
							.getResultMessage());
				}

				if (new String(rbi.getBatchId().getBatchID()).equals(Long
						.toString(requestID))) {
					if (rbi.getResponsePayload() == null) {
						throw new NAEException(rbi.getResultMessage()
								.getResultMessage());
					}
				}
			}
		} catch (NAEException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(spec.session, conn, true);
			} catch (IOException ex) {
			}
			throw e;
		} catch (IOException e) {
			logger.error("importKMIPCertificate", "Could not write key register request. {}",e);
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(spec.session, conn, true);
			} catch (IOException ex) {
			}
			NAEException.throwChainedException(
					"Could not write key register request", e);
		}
	}

	/**
	 * Exports the certificate from the NAE Server.
	 * 
	 * 
	 * @param format
	 *            the format of the exported data
	 * @param password
	 *            the password to protect the exported data
	 * @return the key data exported from the NAE Server
	 */
	public byte[] export(String format, char[] password) {
		byte[] certKeyData = null;
		long requestID;
		Connection conn;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, certName);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}
		logger.debug("export", "Send request to NAE Server " + conn.getIPAddress());
		requestID = conn.nextRequestID();

		try {
			// send request
			String pswd = null;
			if (password != null)
				pswd = new String(password);
			// Sent as an XML request whatever the session type; the format and the optional
			// password are passed to the server with the request.
			XMLRequest.writeKeyExportRequest(conn, requestID, keyName, 0,
					false, format, pswd, conn.getVersionString(),conn.getVersionPerRequest());
		} catch (IOException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			throw new NAEException("Could not write cert export request", e);
		}

		try {

			KeyExportResponseProcessor processor = new KeyExportResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));
			logger.info("export", "[" + conn.getLogString() + "] [-] ["
					+ new Long(requestID) + "] [op=CertExport] [" + certName + "] Success");
			// Only the first exported entry is returned. A format of exactly 'PKCS#12' is Base64
			// decoded into binary; any other format, including null, is returned as the bytes of
			// the text, so PEM stays PEM.
			KeyExportData[] certData = processor.exportedKeys;
			// The PKCS12 key data should be base64 decoded, not converted to
			// bytes
			if (format != null && format.equals("PKCS#12"))
				certKeyData = Base64.decode(certData[0].getKeyData());
			else
				certKeyData = DalberexProvider
						.toByteArray(certData[0].getKeyData());
		} catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			throw new NAEException("Could not process key export response", e);
		}

		// We wouldn't get this far unless there was no error
		try {
			NAESessionBase.freeConnectionImpl(session, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}

		return certKeyData;

	}

	/**
	 * Exports the encoded certificate from the NAE Server .
	 * 
	 * 
	 * @return the encoded key data exported from the NAE Server
	 */
	public byte[] certificateExport() {
		long requestID;
		Connection conn;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, certName);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e1) {
			throw new NAEException(e1);
		}
		logger.debug("certificateExport", "Send request to NAE Server " + conn.getIPAddress());
		requestID = conn.nextRequestID();

		try {

			// send request
			if (session instanceof KMIPSession) {
				// The KMIP GetKey request names the certificate by certName and takes no request
				// ID. sendKMIPGetKey releases the connection itself if writing fails.
				sendKMIPGetKey(conn);
			} else {
				XMLRequest.writeKeyCertificateExportRequest(conn, requestID,
						keyName, conn.getVersionString(),conn.getVersionPerRequest());
			}

		} catch (IOException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			throw new NAEException("Could not write cert export request", e);
		}

		try {

			if (session instanceof KMIPSession) {
				// receive and process the response on KMIP session
				KMIPResponse resp = new KMIPResponse();
				logger.info("certificateExport","KMIP export response processing");
				// The result is also kept in encodedCert, which loadX509Certificate parses right
				// after calling this method.
				encodedCert = resp.processGetKeyResponse(conn);
			} else {
				KeyCertificateExportResponseProcessor processor = new KeyCertificateExportResponseProcessor();
				processor.processResponse(conn, Long.toString(requestID));
				logger.info("certificateExport", "[" + conn.getLogString()
						+ "] [-] ["
						+ new Long(requestID) + "] [op=CertExport] [" + certName + "] Success");
				encodedCert = DalberexProvider.toByteArray(processor
						.getCertificateData());
			}
		} catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			throw new NAEException("Could not process cert export response", e);
		}

		// We wouldn't get this far unless there was no error
		try {
			NAESessionBase.freeConnectionImpl(session, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}

		return encodedCert;

	}

	/**
	 * Only the original exception's message is carried into the NAEException, not the exception
	 * itself.
	 */
	private void sendKMIPGetKey(Connection conn) {
		try{
			KMIPRequest.writeGetKeyRequest(
				conn, certName, session);
		} catch(Exception e){
			logger.error("certificateKMIPExport", e.getMessage());
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			throw new NAEException(e.getMessage());
		}
	}

	/**
	 * Exports ca certificate from the NAE Server .
	 * 
	 * 
	 * @param session
	 *            the NAESession from which this function is called
	 * @return the encoded ca key data exported from the NAE Server
	 */
	public static byte[] CACertificateExport(String ca, NAESessionInterface session) {
		// Exports the certificate of the named certificate authority through an XML request on any
		// session type. Nothing is cached; the bytes are returned directly.
		byte[] caCertData = null;
		long requestID;
		Connection conn;
		try {
			conn = NAESessionBase.getConnection(session);
		} catch (Exception e) {
			logger.error("CACertificateExport", "Cannot get connection. {}",e);
			throw new NAEException(e);
		}
		logger.debug("CACertificateExport", "Send request to NAE Server " + conn.getIPAddress());
		requestID = conn.nextRequestID();

		try {

			// send request

			XMLRequest.writeCAExportRequest(conn, requestID,
					new CANameElement(ca), conn.getVersionString(), conn.getVersionPerRequest());

		} catch (IOException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			throw new NAEException("Could not write ca cert export request", e);
		}

		try {

			CAExportResponseProcessor processor = new CAExportResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));
			logger.info("CACertificateExport", "[" + conn.getLogString()
					+ "] [-] [" + "" + "] ["
					+ new Long(requestID) + "] [op=CACertExport] ["
					+ ca + "] Success");
			caCertData = DalberexProvider.toByteArray(processor
					.getCertificateData());
		} catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			throw new NAEException("Could not process CA cert export response",
					e);
		}

		// We wouldn't get this far unless there was no error
		try {
			NAESessionBase.freeConnectionImpl(session, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}

		return caCertData;

	}

	/*
	 * Gets info about certificate from NAE 
	 * 
	 */
	synchronized void refreshInfo() {
		// Once the object is invalid the server is skipped and the cached fields stay as they are.
		if (!valid) {
			return;
		}

		long requestID;
		Connection conn;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, certName);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}
		logger.debug("refreshInfo", "Send request to NAE Server " + conn.getIPAddress());
		requestID = conn.nextRequestID();
		// use kmip to get certificate info if it's kmip session		
		if (session instanceof KMIPSession) {
			refreshKMIPInfo(conn);
			return;
		}
			
		KeyInfoResponseProcessor processor;
		try {
			XMLRequest.writeKeyInfoRequest(conn, requestID, keyName, 0, false,  conn.getVersionString(), conn.getVersionPerRequest());
		} catch (IOException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			NAEException.throwChainedException(
					"Could not write key info request", e);
		}

		try {
			processor = new KeyInfoResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));
			logger.info("refreshInfo", "[" + conn.getLogString() + "] [-] ["
					+ new Long(requestID) + "] [op=CertInfo] [" + keyName.getKeyName() + "] Success");

		} catch (XMLException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			// An XML error whose message starts with the ErrorID 17 tag is rethrown. Any other XML
			// error marks the certificate invalid and loaded, so later getters throw instead of
			// asking the server again.
			if (e.getMessage().indexOf("<ErrorID>17</ErrorID>") == 0) {
				throw new NAEException(e);

			}
			valid = false;
			infoLoaded = true;
			return;
		} catch (Exception e) {
			// Non-XML failures leave infoLoaded false, so the next getter call tries the server
			// again.
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {
			}
			throw new NAEException("Could not process key info response", e);
		}

		// We wouldn't get this far unless there was no error
		try {
			NAESessionBase.freeConnectionImpl(session, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}

		// Fields are copied only after the connection is released, so a release failure leaves the
		// previous values and infoLoaded unchanged.
		keySize = processor.keySize;

		deletable = processor.deletable;
		exportable = processor.exportable;
		canSign = processor.sign;
		canSignV = processor.signVerify;
		canUsePublic = processor.usePublic;
		canUsePrivate = processor.usePrivate;
		algorithms = processor.algorithms;
		keyInfoData = processor.keyInfoData;

		logger.info("refreshInfo", "[" + conn.getLogString() + "] [-] ["
				+ new Long(requestID) + "] [op=CertInfo] ["
				+ certName + "] Success");
		// Set last, after every field has been copied.
		infoLoaded = true;
	}

	/**
	 * Returns the size of this certificate.
	 * 
	 * @return the size of this certificate
	 */
	public int getKeySize() {
		// Like the other flag getters, the first call loads info and later calls return cached
		// values until refreshInfo runs again, as reCertify does.
		if (!infoLoaded) {
			refreshInfo();
		}
		if (!valid) {
			throw new NAEException("The certificate is not valid");
		}
		return keySize;
	}

	/**
	 * Indicates whether or not this Certificate can be used for verify and
	 * signing operations.
	 * 
	 * @return a boolean indicating whether or not this Certificate can be used
	 *         for verify and signing operations
	 */
	public boolean canSignV() {
		if (!infoLoaded) {
			refreshInfo();
		}

		if (!valid) {
			logger.error("canSignV", "The certificate is not valid.");

			throw new NAEException("The certificate is not valid");
		}

		return canSignV;
	}

	/**
	 * Indicates whether or not this key can be used for the public half of
	 * asymmetric operations.
	 * 
	 * @return a boolean indicating whether or not this key can be used for the
	 *         public half of asymmetric operations
	 */
	public boolean canUsePublic() {
		if (!infoLoaded) {
			refreshInfo();
		}

		if (!valid) {
			logger.error("canUsePublic", "The certificate is not valid.");
			throw new NAEException("The certificate is not valid");
		}

		return canUsePublic;
	}

	/**
	 * Indicates whether or not this certificate can be used for signing
	 * operations.
	 * 
	 * @return a boolean indicating whether or not this certificate can be used
	 *         for signing operations
	 */
	public boolean canSign() {
		if (!infoLoaded) {
			refreshInfo();
		}

		if (!valid) {
			logger.error("canSign", "The certificate is not valid.");
			throw new NAEException("The certificate is not valid");
		}

		return canSign;
	}

	/**
	 * Indicates whether or not this key can be used for the private half of
	 * asymmetric operations.
	 * 
	 * @return a boolean indicating whether or not this key can be used for the
	 *         private half of asymmetric operations
	 */
	public boolean canUsePrivate() {
		if (!infoLoaded) {
			refreshInfo();
		}

		if (!valid) {
			logger.error("canUsePrivate", "The certificate is not valid.");

			throw new NAEException("The certificate is not valid");
		}
		return canUsePrivate;
	}

	/**
	 * Indicates whether or not this certificate can be deleted.
	 * 
	 * @return a boolean indicating whether or not this certificate can be
	 *         deleted
	 */
	public boolean isDeletable() {
		if (!infoLoaded) {
			refreshInfo();
		}

		if (!valid)
			throw new NAEException("The key is not valid");

		return this.deletable;
	}

	/**
	 * Indicates whether or not this certificate can be exported.
	 * 
	 * @return a boolean indicating whether or not this certificate can be
	 *         exported
	 */
	public boolean isExportable() {
		if (!infoLoaded) {
			refreshInfo();
		}

		if (!valid)
			throw new NAEException("The cert is not valid");

		return this.exportable;
	}

	/**
	 * Indicates whether or not this certificate is valid.
	 * 
	 * @return a boolean indicating whether or not this certificate is valid
	 */
	public boolean isValid() {
		// Loads info first, so an XML lookup error that refreshInfo turns into an invalid mark
		// makes this return false instead of throwing.
		if (!infoLoaded) {
			refreshInfo();
		}
		return this.valid;
	}

	/**
	 * Load the X509Certificate object, if it isn't already loaded
	 */
	private void loadX509Certificate() {
		// Each call exports again from the server and replaces encodedCert. The overrides below
		// call this only while x509Cert is null, so the export happens once per object.
		// CertificateFactory accepts either DER or PEM-wrapped bytes, and a parse error becomes
		// NAEException.
		try {
			certificateExport();
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream inStream = new ByteArrayInputStream(encodedCert);
			x509Cert = (X509Certificate) cf.generateCertificate(inStream);
		} catch (CertificateException e) {
			throw new NAEException(e);
		}
	}

	// method of the X509Certificate class
	@Override
	public void checkValidity() throws CertificateExpiredException,
			CertificateNotYetValidException {
		// Validity is checked on the downloaded copy against the local clock.
		if (x509Cert == null) {
			loadX509Certificate();
		}
		x509Cert.checkValidity();
	}

	// method of the X509Certificate class
	@Override
	public void checkValidity(Date date) throws CertificateExpiredException,
			CertificateNotYetValidException {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		x509Cert.checkValidity(date);
	}

	// method of the X509Certificate class
	@Override
	public Date getNotBefore() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getNotBefore();
	}

	// method of the X509Certificate class
	@Override
	public Date getNotAfter() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getNotAfter();
	}

	// method of the X509Certificate class
	@Override
	public Principal getSubjectDN() {

		if (x509Cert == null) {
			loadX509Certificate();
		}

		return x509Cert.getSubjectDN();
	}

	// method of the X509Certificate class
	@Override
	public Principal getIssuerDN() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getIssuerDN();
	}

	// method of the X509Certificate class
	@Override
	public BigInteger getSerialNumber() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getSerialNumber();
	}

	// method of the X509Certificate class
	@Override
	public String getSigAlgOID() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getSigAlgOID();
	}

	// method of the X509Certificate class
	@Override
	public String getSigAlgName() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getSigAlgName();
	}

	// method of the X509Certificate class
	@Override
	public boolean[] getSubjectUniqueID() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getSubjectUniqueID();
	}

	// method of the X509Certificate class
	@Override
	public boolean[] getIssuerUniqueID() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getIssuerUniqueID();
	}

	// method of the X509Certificate class
	@Override
	public boolean[] getKeyUsage() {

		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getKeyUsage();
	}

	// method of the X509Certificate class
	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getTBSCertificate();
	}

	// method of the X509Certificate class
	@Override
	public byte[] getSignature() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getSignature();
	}

	// method of the X509Certificate class
	@Override
	public byte[] getSigAlgParams() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getSigAlgParams();
	}

	// method of the X509Certificate class
	@Override
	public int getVersion() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getVersion();
	}

	// method of the X509Certificate class
	@Override
	public int getBasicConstraints() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getBasicConstraints();
	}

	// method of the X509Certificate class
	@Override
	public void verify(PublicKey key, String sigProvider)
			throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		// Verification runs locally on the downloaded copy with the given provider name.
		x509Cert.verify(key, sigProvider);
	}

	// method of the X509Certificate class
	@Override
	public void verify(PublicKey key) throws CertificateException,
			NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		x509Cert.verify(key);
	}

	// method of the X509Certificate class
	@Override
	public PublicKey getPublicKey() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getPublicKey();
	}

	// method to retrieve unique identifier for kmip session
	public String getUniqueIdentifier() {
		// Returns null for non-KMIP sessions. On KMIP it stays null until refreshInfo or activate
		// has filled uniqueId.
		if (session instanceof KMIPSession) {
			return uniqueId;
		}
		return null;
	}

	/**
	 * Alias of getUniqueIdentifier.
	 */
	public String getUID() {
		return getUniqueIdentifier();
	}

	// method of the X509Certificate class
	@Override
	public String toString() {
		// Even toString exports from the server on first use, so logging this object can send a
		// request.
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.toString();
	}

	// method of the X509Certificate class
	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getEncoded();
	}

	// method of the X509Certificate class
	@Override
	public Set getNonCriticalExtensionOIDs() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getNonCriticalExtensionOIDs();
	}

	// method of the X509Certificate class
	@Override
	public Set getCriticalExtensionOIDs() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getCriticalExtensionOIDs();
	}

	// method of the X509Certificate class
	@Override
	public byte[] getExtensionValue(String oid) {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.getExtensionValue(oid);
	}

	// method of the X509Certificate class
	@Override
	public boolean hasUnsupportedCriticalExtension() {
		if (x509Cert == null) {
			loadX509Certificate();
		}
		return x509Cert.hasUnsupportedCriticalExtension();
	}

	/**
	 * Gets a set of attributes for the specified certificate.
	 * 
	 * 
	 * @param attributes
	 *            a KMIPAttributes object specifying which attributes to get
	 */

	public KMIPAttributes getKMIPAttributes(KMIPAttributes attributes)
			throws NAEException, Exception {
		// Fetches the requested attributes of this certificate, by name, over KMIP. An already
		// invalid object yields null rather than an exception, while a non-KMIP session throws.
		KMIPAttributes kma = new KMIPAttributes();
		if (!valid) {
			return null;
		}

		Connection conn;
		if (!(session instanceof KMIPSession)) {
			throw new NAEException("Not a KMIP Session");
		}

		conn = null;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, certName);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			if (conn != null) {
				freeKMIPConnection(conn);
			}
			// report the failure to the caller.
			throw new NAEException(e);
		}
		logger.debug("getKMIPAttributes", "Send get attribute request to server " + conn.getIPAddress());

		long requestID = conn.nextRequestID();

		// The batch ID returned by the write, not requestID, is what the response item is compared
		// against.
		long batchid = KMIPRequest.writeGetAttributesRequest(conn, requestID, certName,
				ObjectType.ObjectTypes.Certificate, attributes.getAttributes(), session);

		ArrayList<AttributeName> attrs = new ArrayList<AttributeName>();
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		// The connection is released as soon as the response is read, before any status is
		// examined.
		freeKMIPConnection(conn);

		for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
			KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
			// Any non-success item throws, whatever its batch ID.
			if (rs != KMIPResultStatuses.Statuses.Success) {
				throw new NAEException(rbi.getResultMessage().getResultMessage());
			}

			if (new String(rbi.getBatchId().getBatchID()).equals(Long
					.toString(batchid))) {
				for (Object attr : rbi.getResponsePayload()
						.getAllResponsePayload()) {
					if (attr instanceof Attribute) {
						kma.add((Attribute) attr);
					}
					//might be a getAttribute with UID
					if(attr instanceof UniqueIdentifier){
						Attribute uid = new Attribute();
						uid.setAttributeName(new AttributeName(
								KMIPAttributeNames.KMIPAttribute.UniqueIdentifier));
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
	 * Releases the connection with the error flag false; used once a KMIP response has been read.
	 */
	protected void freeKMIPConnection(Connection conn) throws NAEException {
		try {
			NAESessionBase.freeConnectionImpl(session, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}
	}

	/**
	 * The connection passed in is only released here. The attributes themselves come through
	 * getKMIPAttributes, which obtains its own connection from the session.
	 */
	private void refreshKMIPInfo(Connection conn) {

		// get certificate info with kmip request. 
		KMIPAttributes getAttributes = new KMIPAttributes();
		getAttributes
				.add(KMIPAttributeNames.KMIPAttribute.CryptographicAlgorithm);
		getAttributes
				.add(KMIPAttributeNames.KMIPAttribute.CryptographicLength);
		getAttributes
				.add(KMIPAttributeNames.KMIPAttribute.CryptographicUsageMask);

		getAttributes.add(KMIPAttributeNames.KMIPAttribute.UniqueIdentifier);

		getAttributes.add(KMIPAttributeNames.KMIPAttribute.Name);

		KMIPAttributes got;
		try {
			got = this.getKMIPAttributes(getAttributes);
		} catch (Exception e) {
			throw new NAEException(e);
		} finally {
			freeKMIPConnection(conn);
		}

		keySize = got.getCryptographicLength();
		uniqueId = got.getUniqueIdentifier();
		// When the server returns a non-null Name attribute, its value replaces certName, so later
		// lookups and mappings use the stored name.
		if(got.getAllAttributeNames().contains(KMIPAttributeNames.KMIPAttribute.Name.getName()) && (got.getNameAttribute() != null) 
				&& (got.getNameAttribute().getNameValue() != null)){
			// replace the name with the name attribute's value
			certName = got.getNameAttribute().getNameValue().getNameValue();
		}
		algorithms = new String[1];
		// A missing algorithm is recorded as the literal 'unsupported', which getAlgorithm then
		// returns.
		if(got.getCryptographicAlgorithm() == null){
			algorithms[0] = "unsupported";
		}else{
			algorithms[0] = got.getCryptographicAlgorithm().getPrintName();
		}

		// These flags are set to fixed values rather than read from the response. Sign, verify,
		// public use, export and delete are reported true, and private use false.
		canSign = true;
		canSignV = true;
		canUsePrivate = false;
		canUsePublic = true;
		exportable = true;
		deletable = true;
		// A successful fetch also sets valid back to true.
		valid = true;

		infoLoaded = true;

	}

	/**
	 * Adds a set of attributes to the specified certificate.
	 * 
	 * 
	 * @param attributes
	 *            a KMIPAttributes object specifying which attributes to add
	 */
	public void addKMIPAttributes(KMIPAttributes attributes)
			throws NAEException, Exception {
		// An invalid object gets the same 'Not a KMIP Session' message as a wrong session type.
		if (!valid || !(session instanceof KMIPSession)) {
			throw new NAEException("Not a KMIP Session");
		}
		Connection conn;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, certName);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}
		logger.debug("addKMIPAttributes", "Send delete attribute request to server " + conn.getIPAddress());

		long requestID = conn.nextRequestID();
		// The object is addressed by the constructor's key name, not by certName or uniqueId.
		KMIPRequest.writeAddAttributesRequest(conn, requestID, keyName.getKeyName(),
				ObjectType.ObjectTypes.Certificate, attributes,session);
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		freeKMIPConnection(conn);
		// Any non-success status throws; on success nothing is returned.
		for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
			KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
			if (rs != KMIPResultStatuses.Statuses.Success) {
				throw new NAEException(rbi.getResultMessage().getResultMessage());
			}
		}
	}


	/**
	 * Renews the specified certificate and returns a new certificate uid.
	 * 
	 * @throws KMIPValueException 
	 * @throws IOException 
	 */
	public String reCertify(String recertifiedCertificateName,
			KMIPCertificateRequestTypes.CertificateRequestType certificateRequestType,
			byte[] certifyRequestBytes, Long interval,
			KMIPAttributes templateAttributes) throws NAEException, KMIPValueException, IOException {

		String uniqueIdentifier = null;

		if (!valid || !(session instanceof KMIPSession)) {
			throw new NAEException("Not a KMIP Session");
		}
		Connection conn;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, certName);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}

		// PEM requests are reduced to bare Base64. The exact BEGIN and END NEW CERTIFICATE REQUEST
		// lines are removed, then every character from 0x00 to 0x1F (newlines, carriage returns,
		// tabs) is stripped. For example, a header line, 'MIIBkz', 'Ab=' and a footer line,
		// separated by line breaks, become 'MIIBkzAb='. Other header wordings and other request
		// types are left unchanged.
		if (certificateRequestType == KMIPCertificateRequestTypes.CertificateRequestType.PEM) {
			String strippedCsr = new String(certifyRequestBytes);
			strippedCsr = strippedCsr.replaceFirst(
					"-----BEGIN NEW CERTIFICATE REQUEST-----", "");
			strippedCsr = strippedCsr.replaceFirst(
					"-----END NEW CERTIFICATE REQUEST-----", "");
			strippedCsr = strippedCsr.replaceAll("[\\x00-\\x1F]", "");
			certifyRequestBytes = strippedCsr.getBytes();
		}

		logger.debug("reCertify", "Sending recertify request to server " + conn.getIPAddress());
		// The certificate being recertified is identified by uniqueId, so on a KMIP session info
		// must be loaded first. The name for the new certificate comes from the argument.
		KMIPRequest.writeReCertifyRequest(conn,
				uniqueId/*KMIP uid associated with certificate */,
				recertifiedCertificateName,
				certificateRequestType, certifyRequestBytes, interval,
				templateAttributes,session);
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		freeKMIPConnection(conn);
		// Every item is checked before any payload is read, so a single failed item discards the
		// whole response.
		for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
			KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
			if (rs != KMIPResultStatuses.Statuses.Success) {
				throw new NAEException(rbi.getResultMessage().getResultMessage());
			}
		}

		// Within each item only the first UniqueIdentifier is taken. If several items carry one,
		// the last item's value is returned, and null is returned when none does.
		for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
			ResponsePayload rp = (ResponsePayload) rbi.getResponsePayload();
			for (Object payload : rp.getAllResponsePayload()) {
				if (payload instanceof UniqueIdentifier) {
					UniqueIdentifier objectUid = (UniqueIdentifier) payload;
					uniqueIdentifier = objectUid.getUniqueIdentifier();
					break;
				}
			}
		}
		// Info is reloaded afterwards, by name; the returned identifier is not stored in uniqueId
		// here.
		refreshInfo();
		return uniqueIdentifier;
	}

	/**
	 * Renews the specified certificate and returns a new certificate uid.
	 * 
	 * @throws IOException 
	 * @throws KMIPValueException 
	 */
	public String reCertify(KMIPCertificateRequestTypes.CertificateRequestType certificateRequestType,
			byte[] certifyRequestBytes, Long interval) throws NAEException,
			KMIPValueException, IOException {
		// Uses the current unique identifier as the name for the recertified certificate and sends
		// no template attributes.
		return reCertify(uniqueId, certificateRequestType, certifyRequestBytes,
				interval, null);
	}

	/**
	 * Renews the specified certificate and returns a new certificate uid.
	 * 
	 * @throws IOException 
	 * @throws KMIPValueException 
	 */
	public String reCertify(KMIPCertificateRequestTypes.CertificateRequestType certificateRequestType,
			byte[] certifyRequestBytes) throws NAEException, KMIPValueException, IOException {
		// Same as the overload above, without an interval.
		return reCertify(uniqueId, certificateRequestType, certifyRequestBytes,
				null, null);

	}

	/**
	 * Links this certificate to the given public key.
	 */
	public void link(NAEPublicKey pubKey) throws Exception{

		// Checks run in order: session type, then the public key's KMIP identifier, then this
		// certificate's uniqueId. The first missing one decides the message.
		if (!(session instanceof KMIPSession) || pubKey.getKmipUniqueIdentifier() == null || uniqueId == null) {
			if(!(session instanceof KMIPSession)) { 
				throw new NAEException("link method only applies to KMIP sessions");
			} else if (pubKey.getKmipUniqueIdentifier() == null) {
				throw new NAEException("Public Key Unique identifier is NULL");
			} else {
				throw new NAEException("Private Key Unique identifier is NULL");
			}
		}
		Connection conn;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, certName);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}
		logger.debug("link", "Send link key request to NAE Server " + conn.getIPAddress());
				long requestID = conn.nextRequestID();

		try {
			// Create and send link request
			KMIPRequest.writeLinkRequest(conn, new UniqueIdentifier(uniqueId),
					pubKey.getKmipUniqueIdentifier(), requestID ,
					KMIPLinkAttribute.LinkTypes.PublicKey, session);

		} catch (IOException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException ex) {		
			}
			throw new NAEException("Could not write link request", e);
		}
		
		// The response is read and the connection freed before checkAllBatchResults examines it,
		// so a failed link still returns the connection normally.
		KMIPResponse resp = new KMIPResponse();
		ResponseMessage rm = resp.getResponseMessage(conn);
		freeKMIPConnection(conn);
		resp.checkAllBatchResults(rm);
	}

	/**
	 * List  attributes for the certificate.
	 * 
	 */
	public Set<String> listKMIPAttributes() throws NAEException, Exception {
		// Returns the names of the attributes set on this certificate, or null when the object is
		// invalid.
		HashSet<String> attrs = new HashSet<String>();
		if (!valid) {
			return null;
		}
		Connection conn;
		if (!(session instanceof KMIPSession)) {
			throw new NAEException("Not a KMIP Session");
		}

		conn = null;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnection(session, certName);
			} else {
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			// If no connection could be obtained, null is returned instead of throwing, the same
			// result as for an invalid object.
			if (conn == null) {
				return null;
			}
			freeKMIPConnection(conn);
		}
		
		logger.debug("listKMIPAttributes", "Send request to NAE Server " + conn.getIPAddress());
		long requestID = conn.nextRequestID();

		// Items are compared against the batch ID returned by the write. Their statuses are not
		// checked, so a failed item contributes no names.
		long batchid = KMIPRequest.writeAttributeListRequest(conn, requestID, this.keyName,session);

		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		freeKMIPConnection(conn);
		for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
			if (new String(rbi.getBatchId().getBatchID()).equals(Long
					.toString(batchid))) {
				for (Object attr : rbi.getResponsePayload()
						.getAllResponsePayload()) {
					if (attr instanceof AttributeName) {
						AttributeName attributeName = (AttributeName) attr;
						attrs.add(attributeName.getAttributeName().getName());
					}
				}
			}
		}
		return attrs;
	}
	
	/**
	 * Activates the certificate.
	 *  @return the uid of the certificate 
	 */
	public String activate() throws Exception {
			if (!(session instanceof KMIPSession)) {
				throw new NAEException("Not a KMIP Session");
			}

			Connection conn;
			try {
				if (Config.s_clusterSynchronizationDelay != 0) {
					conn = NAESessionBase.getConnection(session, certName);
				} else {
					conn = NAESessionBase.getConnection(session);
				}
			} catch (Exception e) {
				throw new NAEException(e);
			}
			logger.debug("activate", "Send activate request to server " + conn.getIPAddress());
			
			long requestID = conn.nextRequestID();
			// Activation is addressed by uniqueId, so on a KMIP session info must already be
			// loaded.
			KMIPRequest.writeActivateRequest(conn, requestID, uniqueId, session);
			KMIPResponse r = new KMIPResponse();
			ResponseMessage rm = r.getResponseMessage(conn);
			
			freeKMIPConnection(conn);
			for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {

				if (new String(rbi.getBatchId().getBatchID()).equals(Long
						.toString(requestID))) {
					// Only the item with this request ID is inspected; a failed status throws with
					// the server's message.
					if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success) {
						throw new NAEException("Could not revoke: "
								+ rbi.getResultMessage().getResultMessage());
					}
					for (Object attr : rbi.getResponsePayload()
							.getAllResponsePayload()) {
						if (attr instanceof UniqueIdentifier) {
							uniqueId = ((UniqueIdentifier) attr)
									.getUniqueIdentifier();
							break;
						}
					}
				}
			}
		// If no matching item carries an identifier, the previous uniqueId is returned.
		return uniqueId;
	}
	/**
	 * (convenience method) Create a CSR
	 * 
	 * @param session
	 *            the NAESession
	 * @param csr
	 *            the CSRInformation object
	 * @param csrFileName
	 *            the name of the CSR
	 */
	public static final String createCSR(NAESession session,
			CSRInformation csr, String csrFileName) throws NAEException{
		logger.entry("createCSR");
		logger.info("createCSR","csr creation request. session: "+session+" csr: "+csr+" csrName: "+csrFileName);
		String csrData = null;
		Connection con = null;

		// A null session or CSR info throws IllegalArgumentException before any connection is
		// taken.
		if ((isNull((Object) session)) || (isNull(csr))) {
			logger.error("createCSR","parameters are null");
			throw new IllegalArgumentException("Parameters can not be null");
		}
		// A null name means csrRequest.csr in the user's home directory. A name without the
		// platform separator, such as 'my.csr', is placed under the home directory, and a name
		// containing the separator is used as given. An empty name resolves to the home path
		// followed by the separator.
		if (isNull((Object) csrFileName)) {
			csrFileName = resolveInUserHome("csrRequest.csr");
		} else if (!hasPathSeparator(csrFileName)) {
			// user just want to create csr under HOME directory
			csrFileName = resolveInUserHome(csrFileName);
		}
		logger.info("createCSR","csr request name: "+csrFileName);
		try {
			// The steps run in this order. The file is written before the connection is released,
			// so a file error also releases the connection with the error flag.
			con = openConnection(session);
			validateConnection(con);
			long requestId = nextRequestId(con);
			validateRequestId(requestId);
			writeCsrRequest(con, requestId, csr);
			csrData = readCsrResponse(con, requestId);
			writeToFile(csrFileName, csrData);
		} catch (NAEException e) {
			freeConnectionQuietly(con);
			throw e;
		} catch (Exception e) {
			freeConnectionQuietly(con);
			logger.error("createCSR","got exception",e);
			throw new NAEException(e.getMessage());
		}
		try {
			// Released through Session rather than NAESessionBase, without the error flag, once
			// every step succeeded.
			Session.freeConnectionImpl(con, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}
		logger.exit("createCSR");
		return csrData;
	}

	/**
	 * (convenience method) Create a CSR
	 * 
	 * @param session
	 *            the NAESession
	 * @param csr
	 *            the CSRInformation object
	 */
	public static final String createCSR(NAESession session, CSRInformation csr)
			throws XMLException, IOException {
		// Passing null writes the CSR to csrRequest.csr in the user's home directory.
		return createCSR(session, csr, null);
	}

	private static void validateConnection(Connection con)
			throws IllegalArgumentException {

		if ((isNull((Object) con))) {
			logger.error("validateConnection","connection is null "+con);
			throw new IllegalArgumentException("Connection can not be null");
		}
	}

	/**
	 * Only the platform separator is tested, so where it is '\' a name such as 'out/x.csr' counts
	 * as a bare name and is placed under the home directory.
	 */
	private static boolean hasPathSeparator(String data) {
		return data.contains((CharSequence) System
				.getProperty("file.separator"));
	}

	/**
	 * Trims first, so '   ' counts as blank; its caller tests for null before calling it.
	 */
	private static boolean isBlank(String data) {
		return data.trim().length() == 0;
	}

	private static boolean isNull(Object item) {
		return item == null;
	}

	private static void validateRequestId(long requestId)
			throws IllegalArgumentException {
		// Zero is accepted; only negative IDs are rejected.
		if (requestId < 0) {
			logger.info("validateRequestId","request id is : "+requestId);
			throw new IllegalArgumentException(requestId + " is not valid");
		}

	}

	/**
	 * The processor receives the request ID as a string, and the CSR text is read from it
	 * afterwards.
	 */
	private static String readCsrResponse(Connection con, long requestId)
			throws XMLException, NAEException {
		logger.entry("processServerResponse");
		logger.info("processServerResponse","reading response from the server. Connection: "+con+" requestId: "+requestId);
		CSRResponseProcessor response = new CSRResponseProcessor();
		response.processResponse(con, Long
				.toString(requestId));
		logger.exit("processServerResponse","reading end");
		return response.getCsrData();
	}

	private static void writeCsrRequest(Connection con, long requestId,
			CSRInformation csr) throws IOException {
		logger.entry("writeCSRRequest");
		logger.info("writeCSRRequest","writing xml request to server");
		XMLRequestForCSR.write(con, requestId,csr);
		logger.exit("writeCSRRequest","writing end");
	}

	private static long nextRequestId(Connection con) {
		return con.nextRequestID();
	}

	/**
	 * The connection comes from the given session through NAESessionBase.
	 */
	private static Connection openConnection(NAESession session)
			throws IOException, XMLException {
		return NAESessionBase.getConnection(session);
	}

	/**
	 * sign a CSR
	 * 
	 * @param session
	 *            the NAESession
	 * @param csrSign
	 *            the CSRSigningInfo object
	 * @param signedCertFileName
	 *            the file name for the signed certicate
	 * @return the signed certificate data
	 */
	public static String signCSR(NAESession session, CSRSigningInfo csrSign,
			String signedCertFileName) throws NAEException{
		logger.entry("signCSR");
		logger.info("signCSR","sending request to server for signning. csrSign "+csrSign+" signedCert: "+signedCertFileName);
		
		Connection con = null;
		String csrSignData = null;
		// Follows the same steps as createCSR. The default file is signed.crt in the user's home
		// directory, and a name of only whitespace throws, a check createCSR does not make.
		if ((isNull((Object) session)) || (isNull(csrSign))) {
			logger.error("signCSR","paramertes can not be null or 0 length");
			throw new IllegalArgumentException("paramertes can not be null or 0 length");
		}
		if (isNull((Object) signedCertFileName))
			signedCertFileName = resolveInUserHome("signed.crt");
		else {
			if (isBlank(signedCertFileName)) {
				throw new IllegalArgumentException(
						"paramertes can not be null or 0 length");
			} else if (!hasPathSeparator(signedCertFileName)) {
				// user just want to create csrSignData under HOME directory
				signedCertFileName = resolveInUserHome(signedCertFileName);
			}
		}
		logger.info("signCSR","signedCert file is: "+signedCertFileName);
		try {
			con = openConnection(session);
			validateConnection(con);
			long requestId = nextRequestId(con);
			validateRequestId(requestId);
			writeSignCsrRequest(con, requestId, csrSign);
			csrSignData = readSignResponse(con, requestId);
			writeToFile(signedCertFileName, csrSignData);
		} catch (NAEException e) {
			freeConnectionQuietly(con);
			throw e;
		} catch (Exception e) {
			freeConnectionQuietly(con);
			logger.error("signCSR","got exception",e);
			throw new NAEException(e.getMessage());
		}
		try {
			Session.freeConnectionImpl(con, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}
		logger.exit("signCSR","signing end");
		return csrSignData;
	}

	/**
	 * (convenience method) sign a CSR
	 * 
	 * @param session
	 *            the NAESession
	 * @param csrSign
	 *            the CSRSigningInfo object
	 * @return the signed certificate data
	 */
	public static String signCSR(NAESession session, CSRSigningInfo csrSign)
			throws IOException, XMLException {

		// The cast selects the three-argument overload with a null file name.
		return signCSR(session, csrSign, (String) null);
	}

	/**
	 * Joins user.home, the separator and the name, so home '/home/u' and 'signed.crt' give
	 * '/home/u/signed.crt'.
	 */
	private static String resolveInUserHome(String fileName) {
		return System
				.getProperty("user.home")+ System.getProperty("file.separator") + fileName;
	}

	private static void writeToFile(String signedCert, String data)
			throws IOException {
		// FileWriter replaces any existing file of that name. PrintWriter does not throw on write
		// errors, so only opening the file can raise IOException here.
		PrintWriter out = new PrintWriter(new FileWriter(signedCert), true);
		out.write(data);
		out.close();

	}

	/**
	 * A null connection is skipped. Release errors are logged rather than thrown, so the caller's
	 * original exception is the one that propagates.
	 */
	private static void freeConnectionQuietly(Connection con) {
		if (con != null) {
			try {
				Session.freeConnectionImpl(con, true);
			} catch (IOException e1) {
				logger.error("freeConnection","got exception while cleaning resources");
			}
		}
	}

	private static String readSignResponse(Connection con, long requestId)
			throws XMLException, NAEException {
		logger.entry("processCertificateSignResponse");
		logger.info("processCertificateSignResponse","reading response from the server");
		// The signed certificate text is read from the processor after it has handled the response
		// for this request ID.
		CSRSigningResponseProcessor response = new CSRSigningResponseProcessor();
		response.processResponse(con, Long
				.toString(requestId));
		logger.exit("processCertificateSignResponse","reading end");
		return response.getCertificateSignData();
	}
	
	private static void writeSignCsrRequest(Connection con, long requestId,
			CSRSigningInfo csrSign) throws IOException {
		logger.entry("writeSignCSRData");
		logger.info("writeSignCSRData","writing CSR signing request to server");
		// The signing info is serialized into an XML request on the same connection that the
		// response is later read from.
		XMLRequestForCSRSignning.write(con, requestId,csrSign);
		logger.exit("writeSignCSRData","writing CSR signing request end");
	}

}
