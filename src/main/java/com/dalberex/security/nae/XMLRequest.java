package com.dalberex.security.nae;

import static com.dalberex.security.nae.DalberexProvider.toByteArray;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.XMLAuthToken;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Contains methods and static variables to create XML requests.
 */
public class XMLRequest {

	/**
	 * Each argument check below logs through this logger and then throws IllegalArgumentException.
	 * A rejected request therefore shows up in the log even when the caller catches the exception.
	 */
	static final private DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.XMLRequest");

	// ~ Static fields
	// ----------------------------------------------------------------

	/** Start of Version element. */
	static final byte[] versionStart = toByteArray("<Version>");
	/** End of Version element. */
	static final byte[] versionEnd = toByteArray("</Version>");

	/** Start of ID element. */
	static final byte[] idStart = toByteArray("<ID>");
	/** End of ID element. */
	static final byte[] idEnd = toByteArray("</ID>\n");

	/** Start of IV element. */
	static final byte[] ivStart = toByteArray("<IV>");
	/** End of IV element. */
	static final byte[] ivEnd = toByteArray("</IV>\n");

	/** Send tag. */
	static final byte[] sendTag = toByteArray("<Send/>");

	/** Start of Data element. */
	static final byte[] dataStart = toByteArray("<Data>");
	/** End of Data element. */
	static final byte[] dataEnd = toByteArray("</Data>\n");

	/** Start of DataSingle element. */
	static final byte[] dataSingleStart = toByteArray("<DataSingle>");
	/** End of DataSingle element. */
	static final byte[] dataSingleEnd = toByteArray("</DataSingle>\n");

	/** Start of Message element. */
	static final byte[] messageStart = toByteArray("<Message>");
	/** End of Message element. */
	static final byte[] messageEnd = toByteArray("</Message>");

	/** Start of MessageSize element. */
	static final byte[] messageSizeStart = toByteArray("<MessageSize>");
	/** End of MessageSize element. */
	static final byte[] messageSizeEnd = toByteArray("</MessageSize>");

	/** Start of Size element. */
	static final byte[] sizeStart = toByteArray("<Size>");
	/** End of Size element. */
	static final byte[] sizeEnd = toByteArray("</Size>");

	/** Start of Name element. */
	static final byte[] nameStart = toByteArray("<Name>");
	/** End of Name element. */
	static final byte[] nameEnd = toByteArray("</Name>");

	/** Start of KeyData element. */
	static final byte[] keyDataStart = toByteArray("<KeyData>");
	/** End of KeyData element. */
	static final byte[] keyDataEnd = toByteArray("</KeyData>\n");

	/** Start of KeySize element. */
	static final byte[] keySizeStart = toByteArray("<KeySize>");
	/** End of KeySize element. */
	static final byte[] keySizeEnd = toByteArray("</KeySize>\n");

	/** Start of CurveID element. */
	static final byte[] curveIdStart = toByteArray("<CurveID>");
	/** End of CurveID element. */
	static final byte[] curveIdEnd = toByteArray("</CurveID>\n");

	/** Start of IkmKeyName element. */
	static final byte[] ikmKeyNameStart = toByteArray("<IkmKeyName>");
	/** End of IkmKeyName element. */
	static final byte[] ikmKeyNameEnd = toByteArray("</IkmKeyName>\n");

	/** Start of DerivationAlgorithm element. */
	static final byte[] derivationAlgorithmStart = toByteArray("<DerivationAlgorithm>");
	/** End of DerivationAlgorithm element. */
	static final byte[] derivationAlgorithmEnd = toByteArray("</DerivationAlgorithm>\n");

	/** Start of Salt element. */
	static final byte[] saltStart = toByteArray("<Salt>");
	/** End of Salt element. */
	static final byte[] saltEnd = toByteArray("</Salt>\n");

	/** Start of Info element. */
	static final byte[] infoStart = toByteArray("<Info>");
	/** End of Info element. */
	static final byte[] infoEnd = toByteArray("</Info>\n");

	/** Start of Algorithm element. */
	static final byte[] algorithmStart = toByteArray("<Algorithm>");
	/** End of Algorithm element. */
	static final byte[] algorithmEnd = toByteArray("</Algorithm>\n");

	/** Start of KeyVersion element. */
	static final byte[] keyVersionStart = toByteArray("<KeyVersion>");
	/** End of KeyVersion element. */
	static final byte[] keyVersionEnd = toByteArray("</KeyVersion>\n");

	/** Versioned key tag. */
	static final byte[] versionedKeyTag = toByteArray("<VersionedKey/>");

	/** All versions tag. */
	static final byte[] allVersionsTag = toByteArray("<AllVersions/>");

	/** Start of Batch element. */
	static final byte[] batchStart = toByteArray("<Batch>\n");
	/** End of Batch element. */
	static final byte[] batchEnd = toByteArray("</Batch>\n");

	/**
	 * Package-private so other classes in the package can write the key-version state element. The
	 * end tag carries a trailing newline and the start tag does not.
	 */
	static final byte[] keyVersionStateStart = toByteArray("<KeyVersionState>");

	static final byte[] keyVersionStateEnd = toByteArray("</KeyVersionState>\n");

	/**
	 * Both tags of this element carry a trailing newline, so its content starts on its own line.
	 */
	static final byte[] certificateDataFormatStart = toByteArray("<CertificateDataFormat>\n");

	static final byte[] certificateDataFormatEnd = toByteArray("</CertificateDataFormat>\n");

	/** Start of CryptoRequest element. */
	private static final byte[] cryptoRequestStart = toByteArray("<CryptoRequest>\n");
	/** End of CryptoRequest element. */
	private static final byte[] cryptoRequestEnd = toByteArray("</CryptoRequest>\n");

	/** Start of KeyGenRequest element. */
	private static final byte[] keyGenRequestStart = toByteArray("<KeyGenRequest>\n");
	/** End of KeyGenRequest element. */
	private static final byte[] keyGenRequestEnd = toByteArray("</KeyGenRequest>\n");

	/** Start of KeyDelRequest element. */
	private static final byte[] keyDelRequestStart = toByteArray("<KeyDelRequest>\n");
	/** End of KeyDelRequest element. */
	private static final byte[] keyDelRequestEnd = toByteArray("</KeyDelRequest>\n");

	/** Start of KeyQueryRequest element. */
	private static final byte[] keyQueryRequestStart = toByteArray("<KeyQueryRequest>\n");
	/** End of KeyQueryRequest element. */
	private static final byte[] keyQueryRequestEnd = toByteArray("</KeyQueryRequest>\n");

	/** Start of KeyExportRequest element. */
	private static final byte[] keyExportRequestStart = toByteArray("<KeyExportRequest>\n");
	/** End of KeyExportRequest element. */
	private static final byte[] keyExportRequestEnd = toByteArray("</KeyExportRequest>\n");

	/** Start of WrapSymmetricKeyName element. */
	private static final byte[] wrapSymmetricKeyNameStart = toByteArray("<WrapSymmetricKeyName>");
	/** End of WrapSymmetricKeyName element. */
	private static final byte[] wrapSymmetricKeyNameEnd = toByteArray("</WrapSymmetricKeyName>\n");

	/** Start of KeyCertificateExportRequest element. */
	private static final byte[] keyCertificateExportRequestStart = toByteArray("<KeyCertificateExportRequest>\n");
	/** End of KeyCertificateExportRequest element. */
	private static final byte[] keyCertificateExportRequestEnd = toByteArray("</KeyCertificateExportRequest>\n");

	/** Start of CAExportRequest element. */
	private static final byte[] caExportRequestStart = toByteArray("<CAExportRequest>\n");
	/** End of CAExportRequest element. */
	private static final byte[] caExportRequestEnd = toByteArray("</CAExportRequest>\n");

	/** Start of KeyImportRequest element. */
	private static final byte[] keyImportRequestStart = toByteArray("<KeyImportRequest>\n");
	/** End of KeyImportRequest element. */
	private static final byte[] keyImportRequestEnd = toByteArray("</KeyImportRequest>\n");

	/** Start of KeyCloneRequest element. */
	private static final byte[] keyCloneRequestStart = toByteArray("<KeyCloneRequest>\n");
	/** End of KeyCloneRequest element. */
	private static final byte[] keyCloneRequestEnd = toByteArray("</KeyCloneRequest>\n");

	/** Start of KeyModifyRequest element. */
	private static final byte[] keyModifyRequestStart = toByteArray("<KeyModifyRequest>\n");
	/** End of KeyModifyRequest element. */
	private static final byte[] keyModifyRequestEnd = toByteArray("</KeyModifyRequest>\n");

	/** Start of KeyInfoRequest element. */
	private static final byte[] keyInfoRequestStart = toByteArray("<KeyInfoRequest>\n");
	/** End of KeyInfoRequest element. */
	private static final byte[] keyInfoRequestEnd = toByteArray("</KeyInfoRequest>\n");

	/** Start of RandGenRequest element. */
	private static final byte[] randGenRequestStart = toByteArray("<RandGenRequest>\n");
	/** End of RandGenRequest element. */
	private static final byte[] randGenRequestEnd = toByteArray("</RandGenRequest>\n");

	/** Start of AuthRequest element. */
	private static final byte[] authRequestStart = toByteArray("<AuthRequest>\n");
	/** End of AuthRequest element. */
	private static final byte[] authRequestEnd = toByteArray("</AuthRequest>\n");

	/** Start of VersionRequest element. */
	private static final byte[] versionRequestStart = toByteArray("<VersionRequest>\n");
	/** End of VersionRequest element. */
	private static final byte[] versionRequestEnd = toByteArray("</VersionRequest>\n");

	/** Start of KeyVersionGenRequest element. */
	private static final byte[] keyVersionGenRequestStart = toByteArray("<KeyVersionGenRequest>");
	/** End of KeyVersionGenRequest element. */
	private static final byte[] keyVersionGenRequestEnd = toByteArray("</KeyVersionGenRequest>");

	/** Start of ReplImportRequest element. */
	private static final byte[] replImportRequestStart = toByteArray("<ReplImportRequest>\n");
	/** End of ReplImportRequest element. */
	private static final byte[] replImportRequestEnd = toByteArray("</ReplImportRequest>\n");

	/** Start of KeyVersionModify element. */
	private static final byte[] keyVersionModifyRequestStart = toByteArray("<KeyVersionModifyRequest>\n");
	/** End of KeyVersionModify element. */
	private static final byte[] keyVersionModifyRequestEnd = toByteArray("</KeyVersionModifyRequest>\n");

	/** Start of ReplExportRequest element. */
	private static final byte[] replExportRequestStart = toByteArray("<ReplExportRequest>\n");
	/** End of ReplExportRequest element. */
	private static final byte[] replExportRequestEnd = toByteArray("</ReplExportRequest>\n");

	/** Start of RecordEventRequest element. */
	private static final byte[] recordEventRequestStart = toByteArray("<RecordEventRequest>\n");
	/** End of RecordEventRequest element. */
	private static final byte[] recordEventRequestEnd = toByteArray("</RecordEventRequest>\n");

	/** Message Version element. */
	private static final byte[] messageVersionElement = toByteArray("<MessageVersion>1.0</MessageVersion>");

	/** Start of Permissions element. */
	private static final byte[] permissionsStart = toByteArray("<Permissions>\n");
	/** End of Permissions element. */
	private static final byte[] permissionsEnd = toByteArray("</Permissions>\n");

	/** Start of VersionList element. */
	private static final byte[] versionListStart = toByteArray("<VersionList>");
	/** End of VersionList element. */
	private static final byte[] versionListEnd = toByteArray("</VersionList>\n");

	/** Start of Version element. */
	private static final byte[] versionItemStart = toByteArray("<Version>");
	/** End of Version element. */
	private static final byte[] versionItemEnd = toByteArray("</Version>\n");

	/** Random key request element. */
	private static final byte[] randomKeyTag = toByteArray("<RandomKey/>\n");

	/** Exportable permission. */
	private static final byte[] exportableTag = toByteArray("<Exportable/>\n");
	/** Deletable permission. */
	private static final byte[] deletableTag = toByteArray("<Deletable/>\n");

	/** Delete all custom attributes. */
	private static final byte[] deleteAllCustomAttributesTag = toByteArray("<DeleteAllCustomAttributes/>\n");
	/** Start of DeleteCustomAttribute element. */
	private static final byte[] deleteCustomAttributeStart = toByteArray("<DeleteCustomAttribute>\n");
	/** End of DeleteCustomAttribute element. */
	private static final byte[] deleteCustomAttributeEnd = toByteArray("</DeleteCustomAttribute>\n");

	private static final byte[] formatStart = toByteArray("<Format>");
	private static final byte[] formatEnd = toByteArray("</Format>\n");

	private static final byte[] wrapFormatStart = toByteArray("<WrapFormat>");
	private static final byte[] wrapFormatEnd = toByteArray("</WrapFormat>\n");

	private static final byte[] wrapPublicKeyStart = toByteArray("<WrapPublicKey>\n");
	private static final byte[] wrapPublicKeyEnd = toByteArray("</WrapPublicKey>\n");

	private static final byte[] passwordStart = toByteArray("<Password>");
	private static final byte[] passwordEnd = toByteArray("</Password>\n");

	private static final byte[] keyUsageRequestStart = toByteArray("<KeyUsageRequest>");
	private static final byte[] keyUsageRequestEnd = toByteArray("</KeyUsageRequest>");

	/**
	 * Package-private, and neither end tag carries a newline. writeTweak, writeTweakData and
	 * writeTweakAlgorithm all write these tags.
	 */
	static final byte[] tweakDataStart = toByteArray("<TweakData>");
	static final byte[] tweakDataEnd = toByteArray("</TweakData>");
	static final byte[] tweakAlgorithmStart = toByteArray("<TweakAlgorithm>");
	static final byte[] tweakAlgorithmEnd = toByteArray("</TweakAlgorithm>");
	
	private static final byte[] authTagStart = toByteArray("<AuthTag>");
	private static final byte[] authTagEnd = toByteArray("</AuthTag>\n");
	private static final byte[] aadSizeStart = toByteArray("<AADSize>");
	private static final byte[] aadSizeEnd = toByteArray("</AADSize>");
	
	private static final byte[] macStart = toByteArray("<MAC>");
	private static final byte[] macEnd = toByteArray("</MAC>\n");

	
	private static final byte[] dbInstanceStart = toByteArray("<DBINSTANCE>");
	private static final byte[] dbInstanceEnd = toByteArray("</DBINSTANCE>\n");

	/** Start of Owner element. Neither tag carries a newline. */
	private static final byte[] ownerStart = toByteArray("<Owner>");
	/** End of Owner element. */
	private static final byte[] ownerEnd = toByteArray("</Owner>");

	// ~ Methods
	// ----------------------------------------------------------------

	/**
	 * Write version and ID.
	 * 
	 * @param os
	 *            OutputStream
	 * @param id
	 *            ID
	 * @throws IOException
	 */
	public static void writeVersionAndID(OutputStream os, long id,
			String version, boolean writeVersion) throws IOException {
		// When writeVersion is false the version string is never read, so it may be null then.
		// writeVersionRequest relies on this by passing null with false.
		if (writeVersion) {
			os.write(versionStart);
			os.write(toByteArray(version));
			os.write(versionEnd);
		}
		// The ID element is always written, whether or not a Version element precedes it.
		os.write(idStart);
		os.write(toByteArray(Long.toString(id)));
		os.write(idEnd);
	}

	/**
	 * Write <code>Data</code> start tag.
	 * 
	 * @param os
	 *            OutputStream
	 * @throws IOException
	 */
	public static void writeDataStart(OutputStream os) throws IOException {
		os.write(dataStart);
	}

	/**
	 * Write <code>Data</code> end tag.
	 * 
	 * @param os
	 *            OutputStream
	 * @throws IOException
	 */
	public static void writeDataEnd(OutputStream os) throws IOException {
		os.write(dataEnd);
	}

	/**
	 * Write <code>DataSingle</code> start tag.
	 * 
	 * @param os
	 *            OutputStream
	 * @throws IOException
	 */
	public static void writeDataSingleStart(OutputStream os) throws IOException {
		os.write(dataSingleStart);
	}

	/**
	 * Write <code>DataSingle</code> end tag.
	 * 
	 * @param os
	 *            OutputStream
	 * @throws IOException
	 */
	public static void writeDataSingleEnd(OutputStream os) throws IOException {
		os.write(dataSingleEnd);
	}

	/**
	 * Write <code>Batch</code> start tag.
	 * 
	 * @param os
	 *            OutputStream
	 * @throws IOException
	 */
	public static void writeBatchStart(OutputStream os) throws IOException {
		os.write(batchStart);
	}

	/**
	 * Write <code>Batch</code> end tag.
	 * 
	 * @param os
	 *            OutputStream
	 * @throws IOException
	 */
	public static void writeBatchEnd(OutputStream os) throws IOException {
		os.write(batchEnd);
	}

	/**
	 * Write <code>Send</code> tag.
	 * 
	 * @param os
	 *            OutputStream
	 * @throws IOException
	 */
	public static void writeSend(OutputStream os) throws IOException {
		os.write(sendTag);
	}

	/**
	 * Write an IV to a connection.
	 * 
	 * @param connection
	 *            Connection
	 * @param iv
	 *            IV value
	 * @throws IOException
	 */
	public static void writeIV(Connection connection, byte[] iv)
			throws IOException {
		// Unlike the OutputStream overload, this writes the IV bytes raw with no hex encoding. The
		// caller must pick the overload whose form the receiver expects.
		OutputStream os = connection.getOutputStream();
		
		// write IV in raw format
		 os.write(ivStart);
		 os.write(iv);
		 os.write(ivEnd);
	}

	/**
	 * Write an IV.
	 * 
	 * @param os
	 *            OutputStream
	 * @param iv
	 *            IV.
	 * @throws IOException
	 */
	public static void writeIV(OutputStream os, byte[] iv) throws IOException {
		os.write(ivStart);
		// The IV is hex encoded here, so a 16-byte IV becomes 32 characters between the IV tags.
		os.write(toByteArray(DalberexProvider.byteArray2Hex(iv)));
		os.write(ivEnd);
	}

	/**
	 * Write an Auth Tag.
	 * 
	 * @param connection
	 *            Connection
	 * @param tag
	 *            Auth tag.
	 * @throws IOException
	 */
	public static void writeAuthTag(Connection connection, byte[] tag)
			throws IOException {
		OutputStream os = connection.getOutputStream();
		os.write(authTagStart);
		// The tag is hex encoded, like the OutputStream form of writeIV.
		os.write(toByteArray(DalberexProvider.byteArray2Hex(tag)));
		os.write(authTagEnd);
	}

	/**
	 * Write the additional authenticated data.
	 * 
	 * @param connection
	 *            Connection
	 * @param aad
	 *            Additional authenticated data.
	 * @throws IOException
	 */
	public static void writeAAD(Connection connection, byte[] aad)
			throws IOException {
		OutputStream os = connection.getOutputStream();
		os.write(aadSizeStart);
		// AADSize carries the decimal byte count of aad. For example, 20 bytes of AAD writes
		// <AADSize>20</AADSize> followed by the 20 raw bytes. No closing tag follows the data, so
		// the size is what tells the reader where the AAD ends. A null aad throws
		// NullPointerException here, before anything is written.
		os.write(String.valueOf(aad.length).getBytes("UTF-8"));
		os.write(aadSizeEnd);
		os.write(aad, 0, aad.length);
	}

	/**
	 * Write size.
	 * 
	 * @param os
	 *            OutputStream
	 * @param size
	 *            size to write.
	 * @throws IOException
	 */
	public static void writeSize(OutputStream os, long size) throws IOException {
		// Digits are filled from the right end of the buffer. A long has at most 19 decimal
		// digits, so 128 bytes always suffice.
		byte[] buf = new byte[128];

		// A negative size is rejected before the Size start tag is written, so the stream never
		// holds a half-written Size element.
		if (size < 0) {
			logger.error("writeSize", "Invalid size: {}", size);
			throw new IllegalArgumentException("Invalid size:" + size);
		}
		os.write(sizeStart);
		{
			int pos = buf.length - 1;
			// Zero needs its own branch because the loop below would emit no digits for it.
			if (size == 0)
				buf[pos--] = (byte) '0';
			else {
				while (size > 0) {
					long digit = size % 10;
					buf[pos--] = (byte) ('0' + digit);
					// Subtracting the digit first makes size an exact multiple of 10. The division
					// below then removes exactly that one digit.
					size -= digit;
					size /= 10;
				}
			}
			// After the loop, pos points one slot before the leading digit. For 305, the digits
			// land at indices 125 to 127, pos ends at 124 and becomes 125, and 3 bytes "305" are
			// written.
			pos++;
			os.write(buf, pos, buf.length - pos);
		}
		os.write(sizeEnd);
	}

	/**
	 * Write CryptoRequest message.
	 * 
	 * @param os
	 *            OutputStream
	 * @param message
	 * @throws IOException
	 */
	public static void writeCryptoMessage(final OutputStream os,
			final String message) throws IOException {
		// An empty message is rejected the same way as a null one.
		if ((message == null) || (message.length() == 0)) {
			logger.error("writeCryptoMessage", "Null message");
			throw new IllegalArgumentException("Null message");
		}
		os.write(messageStart);
		// The message is XML-escaped so that characters such as < or & in it cannot end or break
		// the Message element.
		os.write(toByteArray(StringEscapeUtils.escapeXml(message)));
		os.write(messageEnd);

	}
	
	public static void writeTweak(final OutputStream os, final String tweakAlgo, final String tweakData)
			throws IOException {

		// tweakAlgo is validated before anything is written.
		if ((tweakAlgo == null) || (tweakAlgo.length() == 0)) {
			logger.error("writeTweak", "Null tweakAlgo");
			throw new IllegalArgumentException("Null tweakAlgo");
		}
		
		// tweakData is likewise checked before the TweakAlgorithm element goes to the stream, so
		// an empty or null tweakData throws with nothing written.
		if ((tweakData == null) || (tweakData.length() == 0)) {
			logger.error("writeTweak", "Null tweakData");
			throw new IllegalArgumentException("Null tweakData");
		}
		
		os.write(tweakAlgorithmStart);
		os.write(toByteArray(tweakAlgo));
		os.write(tweakAlgorithmEnd);
		
		os.write(tweakDataStart);
		os.write(toByteArray(tweakData));
		os.write(tweakDataEnd);

	}

	/**
	 * Write CryptoRequest header.
	 * 
	 * @param connection
	 *            Connection
	 * @param id
	 *            Request ID
	 * @param ops
	 *            Operations
	 * @throws IOException
	 */
	public static void writeCryptoRequestHeader(Connection connection,
			long id, OperationList ops, String version, boolean writeVersion)
			throws IOException {
		// The operation list must be sealed (finished) before the header is written. Nothing
		// reaches the stream if it is not.
		if (!ops.finished) {
			logger.error("writeCryptoRequestHeader",
					"Can not use unsealed operations. "
							+ "Please call Operations.seal()");
			throw new IllegalArgumentException(
					"Can not use unsealed operations. "
							+ "Please call Operations.seal()");
		}
		OutputStream os = connection.getOutputStream();
		os.write(cryptoRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		// The operations write themselves through the connection rather than through os. They land
		// between the ID and the CryptoRequest end tag.
		ops.writeTo(connection);
		os.write(cryptoRequestEnd);
	}

	/**
	 * Write CryptoRequest header for the <code>Operations</code> form of the operation list.
	 * 
	 * @param connection
	 *            Connection
	 * @param id
	 *            Request ID
	 * @param ops
	 *            Operations, sealed
	 * @throws IOException
	 */
	public static void writeCryptoRequestHeader(Connection connection,
			long id, Operations ops, String version, boolean writeVersion)
			throws IOException {
		// As in the OperationList form, nothing reaches the stream unless the operations are
		// sealed.
		if (!ops.finished) {
			logger.error("writeCryptoRequestHeader",
					"Can not use unsealed operations. "
							+ "Please call Operations.seal()");
			throw new IllegalArgumentException(
					"Can not use unsealed operations. "
							+ "Please call Operations.seal()");
		}
		OutputStream os = connection.getOutputStream();
		os.write(cryptoRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		ops.writeTo(connection);
		os.write(cryptoRequestEnd);
	}

	/**
	 * Write KeyGenRequest.
	 * 
	 * @param connection
	 *            Connection
	 * @param id
	 *            ID
	 * @param keyName
	 *            Key name
	 * @param keyLength
	 *            Key length or &le; 0 to omit it.
	 * @param algorithmName
	 *            Algorithm name
	 * @param exportable
	 *            Whether key is exportable
	 * @param deletable
	 *            Whether key is deletable
	 * @param versioned
	 *            Whether key is versioned
	 * @param attrs
	 *            Custom attributes or <code>null</code>.
	 * @throws IOException
	 */
	public static void writeKeyGenRequest(Connection connection, long id,
			KeyNameRequest keyName, int keyLength,
			AlgorithmName algorithmName, PermissionList permissions,
			boolean exportable, boolean deletable, boolean versioned,
			CustomAttributes attrs, String version, boolean writeVersion)
			throws IOException {
		if (id < 0) {
			logger.error("writeKeyGenRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (algorithmName == null) {
			logger.error("writeKeyGenRequest", "Null algorithm name");
			throw new IllegalArgumentException("Null algorithm name");
		}

		// closeBatch runs after the argument checks and before the request start tag. A rejected
		// argument therefore leaves the connection untouched, and anything closeBatch writes
		// precedes this request.
		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyGenRequestStart);
		writeVersionAndID(os, id, version, writeVersion);

		// A null key name writes the RandomKey tag in place of a name element.
		if (keyName == null)
			os.write(randomKeyTag);
		else
			keyName.writeTo(os);
		algorithmName.writeTo(os);
		// A key length of 0 or less omits KeySize entirely.
		writeKeyLength(os, keyLength);
		// The two boolean permission tags are written before the optional permission list and
		// custom attributes.
		writePermissions(os, exportable, deletable);
		if (permissions != null)
			permissions.writeTo(os);
		if (attrs != null)
			attrs.write(os);

		if (versioned)
			os.write(versionedKeyTag);
		os.write(keyGenRequestEnd);
		// Standalone requests flush at the end. The tag helpers such as writeDataStart and
		// writeSend never flush, which leaves flushing to their callers.
		os.flush();
	}

	/**
	 * Write KeyGenRequest for a <code>KeyName</code>. A null key name and the name
	 * <code>RANDOMKEY</code> both write the RandomKey tag in place of a name. A non-null key owner
	 * is written after the key size.
	 * 
	 * @param keyowner
	 *            Key owner or <code>null</code>.
	 * @throws IOException
	 */
	public static void writeKeyGenRequest(Connection connection, long id,
			KeyName keyName, int keyLength, AlgorithmName algorithmName,
			PermissionList permissions, boolean exportable,
			boolean deletable, boolean versioned, CustomAttributes attrs,
			String version, boolean writeVersion, String keyowner)
			throws IOException {
		if (id < 0) {
			logger.error("writeKeyGenRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (algorithmName == null) {
			logger.error("writeKeyGenRequest", "Null algorithm name");
			throw new IllegalArgumentException("Null algorithm name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyGenRequestStart);
		writeVersionAndID(os, id, version, writeVersion);

		if (keyName == null || keyName.isRandomKey())
			os.write(randomKeyTag);
		else
			keyName.writeTo(os);
		algorithmName.writeTo(os);
		writeKeyLength(os, keyLength);
		if (keyowner != null)
			writeKeyOwner(os, keyowner);
		writePermissions(os, exportable, deletable);
		if (permissions != null)
			permissions.writeTo(os);
		if (attrs != null)
			attrs.write(os);

		if (versioned)
			os.write(versionedKeyTag);
		os.write(keyGenRequestEnd);
		os.flush();
	}

	/**
	 * Write KeyGenRequest for a key derived by HKDF. The layout is that of writeKeyGenRequest,
	 * with DerivationAlgorithm, IkmKeyName and the optional Salt and Info after the key size. No
	 * key owner is written.
	 * 
	 * @throws IOException
	 */
	public static void writeKeyGenRequestForHKDF(Connection connection,
			long id, KeyName keyName, int keyLength,
			AlgorithmName algorithmName, PermissionList permissions,
			boolean exportable, boolean deletable, boolean versioned,
			CustomAttributes attrs, String version, boolean writeVersion,
			String ikmKeyName, byte[] salt, byte[] info, String dervAlgo)
			throws IOException {
		if (id < 0) {
			logger.error("writeKeyGenRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (algorithmName == null) {
			logger.error("writeKeyGenRequest", "Null algorithm name");
			throw new IllegalArgumentException("Null algorithm name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyGenRequestStart);
		writeVersionAndID(os, id, version, writeVersion);

		if (keyName == null || keyName.isRandomKey())
			os.write(randomKeyTag);
		else
			keyName.writeTo(os);
		algorithmName.writeTo(os);
		writeKeyLength(os, keyLength);
		writeDerivationAlgo(os, dervAlgo);
		writeIkmKeyName(os, ikmKeyName);
		if (salt != null)
			writeSalt(os, salt);
		if (info != null)
			writeInfo(os, info);
		writePermissions(os, exportable, deletable);
		if (permissions != null)
			permissions.writeTo(os);
		if (attrs != null)
			attrs.write(os);

		if (versioned)
			os.write(versionedKeyTag);
		os.write(keyGenRequestEnd);
		os.flush();
	}

	/**
	 * Write KeyGenRequest for an EC key pair. The CurveID follows the algorithm, and the key size
	 * written is the curve's size; the keyLength argument is not used.
	 * 
	 * @throws IOException
	 */
	public static void writeKeyGenRequestForECC(Connection connection,
			long id, KeyName keyName, int keyLength,
			AlgorithmName algorithmName, PermissionList permissions,
			boolean exportable, boolean deletable, boolean versioned,
			CustomAttributes attrs, String version, boolean writeVersion,
			ECCParameterSpec.CurveId curveId, String keyowner)
			throws IOException {
		if (id < 0) {
			logger.error("writeKeyGenRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (algorithmName == null) {
			logger.error("writeKeyGenRequest", "Null algorithm name");
			throw new IllegalArgumentException("Null algorithm name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyGenRequestStart);
		writeVersionAndID(os, id, version, writeVersion);

		if (keyName == null || keyName.isRandomKey())
			os.write(randomKeyTag);
		else
			keyName.writeTo(os);
		algorithmName.writeTo(os);
		if (curveId != null) {
			writeCurveId(os, curveId.toString());
			writeKeyLength(os, curveId.size());
		}
		if (keyowner != null)
			writeKeyOwner(os, keyowner);
		writePermissions(os, exportable, deletable);
		if (permissions != null)
			permissions.writeTo(os);
		if (attrs != null)
			attrs.write(os);

		if (versioned)
			os.write(versionedKeyTag);
		os.write(keyGenRequestEnd);
		os.flush();
	}

	/**
	 * Write optional Key Length
	 * 
	 * @param keyLength
	 *            Key length or &le; 0 for default.
	 * @throws IOException
	 */
	public static void writeKeyLength(OutputStream os, int keyLength)
			throws IOException {
		// For example, 256 writes <KeySize>256</KeySize> and a newline, while 0 or -1 writes
		// nothing.
		if (keyLength <= 0)
			return;
		os.write(keySizeStart);
		os.write(toByteArray(Integer.toString(keyLength)));
		os.write(keySizeEnd);
	}

	/**
	 * Write KeyDelRequest.
	 * 
	 * @param connection
	 *            Connection
	 * @param id
	 *            Request ID
	 * @param keyName
	 *            Key name
	 * @throws IOException
	 */
	public static void writeKeyDelRequest(Connection connection, long id,
			KeyNameRequest keyName, String version, boolean writeVersion)
			throws IOException {
		if (id < 0) {
			logger.error("writeKeyDelRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (keyName == null) {
			logger.error("writeKeyDelRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyDelRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		os.write(keyDelRequestEnd);
		os.flush();
	}

	public static void writeKeyInfoRequest(Connection connection, long id,
			KeyNameRequest keyName, int keyVersion, boolean allVersions,
			String version, boolean writeVersion) throws IOException {
		if (id < 0) {
			logger.error("writeKeyInfoRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (keyName == null) {
			logger.error("writeKeyInfoRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyInfoRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		// allVersions takes precedence over keyVersion. With allVersions false and keyVersion
		// below 1, no version element is written at all.
		if (allVersions)
			os.write(allVersionsTag);
		else if (keyVersion >= 1) {
			os.write(keyVersionStart);
			os.write(toByteArray(Integer.toString(keyVersion)));
			os.write(keyVersionEnd);
		}
		os.write(keyInfoRequestEnd);
		os.flush();

	}

	public static void writeKeyInfoRequest(Connection connection, long id,
			KeyName keyName, int keyVersion, boolean allVersions,
			String version, boolean writeVersion) throws IOException {
		writeKeyInfoRequest(connection, id, keyName == null ? null : new KeyNameRequest(keyName.getKeyName()),
				keyVersion, allVersions, version, writeVersion);
	}

	public static void writeRecordEventRequest(Connection connection, long id,
			String message, String version, boolean writeVersion)
			throws IOException {
		if (id < 0) {
			logger.error("writeRecordEventRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if ((message == null) || (message.length() == 0)) {
			logger.error("writeRecordEventRequest", "Null message");
			throw new IllegalArgumentException("Null message");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(recordEventRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		os.write(messageSizeStart);
		// MessageSize is String.length(), a count of UTF-16 chars. Unlike writeCryptoMessage, the
		// message that follows is written without XML escaping.
		os.write(toByteArray(Integer.toString(message.length())));
		os.write(messageSizeEnd);
		os.write(messageStart);
		os.write(toByteArray(message));
		os.write(messageEnd);
		os.write(recordEventRequestEnd);
		os.flush();

	}

	public static void writeKeyVersionModifyRequest(Connection connection,
			long id, KeyNameRequest keyName, int keyVersion,
			String versionState, String version, boolean writeVersion)
			throws IOException {
		if (id < 0) {
			logger.error("writeKeyVersionModifyRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (keyName == null) {
			logger.error("writeKeyVersionModifyRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyVersionModifyRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		// keyVersion is written unconditionally here, including 0 or negative values, unlike the
		// info and export requests. versionState goes straight to toByteArray without a check.
		os.write(keyVersionStart);
		os.write(toByteArray(Integer.toString(keyVersion)));
		os.write(keyVersionEnd);
		os.write(keyVersionStateStart);
		os.write(toByteArray(versionState));
		os.write(keyVersionStateEnd);
		os.write(keyVersionModifyRequestEnd);
		os.flush();

	}

	public static void writeKeyModifyRequest(Connection connection, long id,
			KeyNameRequest keyName, boolean deleteAll, String[] attrsToDelete,
			CustomAttributes attrsToAdd, String version, boolean writeVersion)
			throws IOException {
		if (id < 0) {
			logger.error("writeKeyModifyRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (keyName == null) {
			logger.error("writeKeyModifyRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyModifyRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		// deleteAll wins over attrsToDelete. A null or empty array writes no DeleteCustomAttribute
		// element.
		if (deleteAll)
			os.write(deleteAllCustomAttributesTag);
		else if (attrsToDelete != null && attrsToDelete.length != 0) {
			os.write(deleteCustomAttributeStart);
			for (int index = 0; index < attrsToDelete.length; index++) {
				os.write(nameStart);
				os.write(toByteArray(attrsToDelete[index]));
				os.write(nameEnd);
			}
			os.write(deleteCustomAttributeEnd);
		}
		// Additions are written after any deletions inside the same KeyModifyRequest.
		if (attrsToAdd != null)
			attrsToAdd.write(os);
		os.write(keyModifyRequestEnd);
		os.flush();

	}

	static void writeKeyPermissionsRequest(Connection connection, long id,
			KeyNameRequest keyName, NAEPermission[] permissions,
			String version, boolean writeVersion) throws IOException {
		if (id < 0) {
			logger.error("writeKeyModifyRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (keyName == null) {
			logger.error("writeKeyModifyRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		// Permission changes reuse the KeyModifyRequest element, with a Permissions block in place
		// of custom attributes.
		os.write(keyModifyRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		os.write(permissionsStart);
		// Null entries are skipped. An empty array writes an empty Permissions element, and a null
		// array throws NullPointerException after the start tags are written.
		for (NAEPermission permission : permissions) {
			if (permission == null)
				continue;
			Permission perm = permission.toPermission();
			perm.writeTo(os);
		}
		os.write(permissionsEnd);
		os.write(keyModifyRequestEnd);
		os.flush();

	}

	public static void writeReplExportRequest(Connection connection, long id,
			KeyNameRequest keyName, String version, boolean writeVersion)
			throws IOException {
		if (id < 0) {
			logger.error("writeReplExportRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (keyName == null) {
			logger.error("writeReplExportRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(replExportRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		os.write(replExportRequestEnd);
		os.flush();
	}

	public static void writeReplImportRequest(Connection connection, long id,
			byte[] keyData, String version, boolean writeVersion)
			throws IOException {
		if (id < 0) {
			logger.error("writeReplImportRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (keyData == null) {
			logger.error("writeReplImportRequest", "Null key data");
			throw new IllegalArgumentException("Null key data");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(replImportRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		os.write(keyDataStart);
		// keyData is written as raw bytes between the KeyData tags, without encoding or escaping.
		os.write(keyData);
		os.write(keyDataEnd);
		os.write(replImportRequestEnd);
		os.flush();
	}

	public static void writeCAExportRequest(Connection connection, long id,
			CANameElement caName, String version, boolean writeVersion)
			throws IOException {
		if (id < 0) {
			logger.error("writeCAExportRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (caName == null) {
			logger.error("writeCAExportRequest", "Null cert authority name");
			throw new IllegalArgumentException("Null cert authority name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(caExportRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		caName.writeTo(os);
		os.write(caExportRequestEnd);
		os.flush();

	}

	public static void writeKeyCertificateExportRequest(Connection connection,
			long id, KeyNameRequest certName, String version,
			boolean writeVersion) throws IOException {
		if (id < 0) {
			logger.error("writeKeyCertificateExportRequest", "Negative ID: {}",
					id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (certName == null) {
			logger.error("writeKeyCertificateExportRequest", "Null cert name");
			throw new IllegalArgumentException("Null cert name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyCertificateExportRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		certName.writeTo(os);
		os.write(keyCertificateExportRequestEnd);
		os.flush();

	}

	public static void writeKeyExportRequest(Connection connection, long id,
			KeyNameRequest keyName, int keyVersion, boolean allVersions,
			String format, String password, String version, boolean writeVersion)
			throws IOException {
		if (id < 0) {
			logger.error("writeKeyExportRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (keyName == null) {
			logger.error("writeKeyExportRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyExportRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		if (allVersions)
			os.write(allVersionsTag);
		else if (keyVersion >= 1) {
			os.write(keyVersionStart);
			os.write(toByteArray(Integer.toString(keyVersion)));
			os.write(keyVersionEnd);
		}
		// The password is written only together with a format. A password passed with a null
		// format is dropped.
		if (format != null) {
			os.write(formatStart);
			os.write(toByteArray(format));
			os.write(formatEnd);
			if (password != null) {
				os.write(passwordStart);
				// The password is sent Base64-encoded: its toByteArray bytes are encoded, and the
				// result is converted back to bytes.
				os.write(toByteArray(Base64.encodeBytes(toByteArray(password))));
				os.write(passwordEnd);
			}
		}
		os.write(keyExportRequestEnd);
		os.flush();

	}

	public static void writeKeyWrapRequest(Connection connection, long id,
			KeyNameRequest keyName, String format, String version,
			boolean writeVersion, byte[] wrapKey, int keyVersion)
			throws IOException {
		if (id < 0) {
			logger.error("writeKeyWrapRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (keyName == null) {
			logger.error("writeKeyWrapRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		{
			connection.closeBatch();
			OutputStream os = connection.getOutputStream();
			// Wrapping reuses the KeyExportRequest element. It is distinguished by the
			// WrapPublicKey and WrapFormat elements and has no AllVersions option.
			os.write(keyExportRequestStart);
			writeVersionAndID(os, id, version, writeVersion);
			keyName.writeTo(os);
			os.write(wrapPublicKeyStart);
			// wrapKey is written raw between the WrapPublicKey tags.
			os.write(wrapKey);
			os.write(wrapPublicKeyEnd);
			// As in the export request, a version below 1 omits the KeyVersion element.
			if (keyVersion >= 1) {
				os.write(keyVersionStart);
				os.write(toByteArray(Integer.toString(keyVersion)));
				os.write(keyVersionEnd);
			}
			if (format != null) {
				os.write(wrapFormatStart);
				os.write(toByteArray(format));
				os.write(wrapFormatEnd);
			}
			os.write(keyExportRequestEnd);
			os.flush();
		}

	}

	public static void writeKeyExportRequest(Connection connection, long id,
			KeyName keyName, int keyVersion, boolean allVersions,
			String format, String password, String version, boolean writeVersion)
			throws IOException {
		writeKeyExportRequest(connection, id, keyName == null ? null : new KeyNameRequest(keyName.getKeyName()),
				keyVersion, allVersions, format, password, version, writeVersion);
	}

	/**
	 * Write a key wrap request for a <code>KeyName</code>. Unlike the KeyNameRequest form, a
	 * non-null wrapFormat is written as a Format element before the WrapFormat element.
	 * 
	 * @throws IOException
	 */
	public static void writeKeyWrapRequest(Connection connection, long id,
			KeyName keyName, String format, String version,
			boolean writeVersion, byte[] wrapKey, int keyVersion,
			String wrapFormat) throws IOException {
		if (id < 0) {
			logger.error("writeKeyWrapRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (keyName == null) {
			logger.error("writeKeyWrapRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyExportRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		os.write(wrapPublicKeyStart);
		os.write(wrapKey);
		os.write(wrapPublicKeyEnd);
		if (keyVersion >= 1) {
			os.write(keyVersionStart);
			os.write(toByteArray(Integer.toString(keyVersion)));
			os.write(keyVersionEnd);
		}
		if (wrapFormat != null) {
			os.write(formatStart);
			os.write(toByteArray(wrapFormat));
			os.write(formatEnd);
		}
		if (format != null) {
			os.write(wrapFormatStart);
			os.write(toByteArray(format));
			os.write(wrapFormatEnd);
		}
		os.write(keyExportRequestEnd);
		os.flush();

	}

	/**
	 * Write a request that exports naeKey wrapped by the AES key named wrapKey. A key version of
	 * 1 or higher wins over the encrypt-all flag, the reverse of writeKeyExportRequest.
	 * 
	 * @throws IOException
	 */
	public static void writeKeyWrapRequestUsingAES(Connection connection,
			long id, KeyName wrapKey, String version, boolean writeVersion,
			NAEKey naeKey, String wrapFormat) throws IOException {
		if (id < 0) {
			logger.error("writeKeyWrapRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (wrapKey == null) {
			logger.error("writeKeyWrapRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyExportRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		naeKey.getKeyName().writeTo(os);
		if (naeKey.getV() >= 1) {
			os.write(keyVersionStart);
			os.write(toByteArray(Integer.toString(naeKey.getV())));
			os.write(keyVersionEnd);
		} else if (naeKey._encryptAll)
			os.write(allVersionsTag);
		if (wrapFormat != null) {
			os.write(formatStart);
			os.write(toByteArray(wrapFormat));
			os.write(formatEnd);
		}
		os.write(wrapSymmetricKeyNameStart);
		os.write(toByteArray(wrapKey.getKeyName()));
		os.write(wrapSymmetricKeyNameEnd);
		// The wrapping algorithm is always AES-WRAP here.
		os.write(algorithmStart);
		os.write(toByteArray("AES-WRAP"));
		os.write(algorithmEnd);
		os.write(keyExportRequestEnd);
		os.flush();

	}

	public static void writeKeyVersionGenRequest(Connection connection,
			long id, KeyNameRequest keyName, String version, boolean writeVersion)
			throws IOException {
		if (id < 0) {
			logger.error("writeKeyVersionGenRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (keyName == null) {
			logger.error("writeKeyVersionGenRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyVersionGenRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		os.write(keyVersionGenRequestEnd);
		os.flush();

	}

	public static void writeKeyCloneRequest(Connection connection, long id,
			KeyNameRequest keyName, KeyNameRequest newKeyName, String version, boolean writeVersion)
			throws IOException {
		if (id < 0) {
			logger.error("writeKeyCloneRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (keyName == null) {
			logger.error("writeKeyCloneRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		if (newKeyName == null) {
			logger.error("writeKeyCloneRequest", "Null new key name");
			throw new IllegalArgumentException("Null new key name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyCloneRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		// The source name is written first. The new name follows through writeToWithNewName with
		// true.
		newKeyName.writeToWithNewName(os, true);
		os.write(keyCloneRequestEnd);
		os.flush();

	}

	public static void writeKeyImportRequest(Connection connection, long id,
			KeyNameRequest keyName, int keyLength,
			AlgorithmName algorithmName, byte[] keyData, String password,
			PermissionList permissions, boolean exportable, boolean deletable,
			CustomAttributes attrs, String version, boolean writeVersion)
			throws IOException {
		if (id < 0) {
			logger.error("writeKeyImportRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (algorithmName == null) {
			logger.error("writeKeyImportRequest", "Null algorithm");
			throw new IllegalArgumentException("Null algorithm");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyImportRequestStart);
		writeVersionAndID(os, id, version, writeVersion);

		// As in writeKeyGenRequest, a null key name writes the RandomKey tag in place of a name.
		if (keyName == null)
			os.write(randomKeyTag);
		else
			keyName.writeTo(os);
		algorithmName.writeTo(os);
		writeKeyLength(os, keyLength);
		// The order is name, algorithm, KeySize, Password, KeyData, then permissions and
		// attributes. The password is Base64-encoded as in the export request.
		if (password != null) {
			os.write(passwordStart);
			os.write(toByteArray(Base64.encodeBytes(toByteArray(password))));
			os.write(passwordEnd);
		}
		os.write(keyDataStart);
		os.write(keyData);
		os.write(keyDataEnd);
		writePermissions(os, exportable, deletable);
		if (permissions != null)
			permissions.writeTo(os);
		if (attrs != null)
			attrs.write(os);
		os.write(keyImportRequestEnd);
		os.flush();

	}

	/**
	 * Write KeyQueryRequest.
	 * 
	 * @param connection
	 *            Connection
	 * @param id
	 *            Request ID
	 * @throws IOException
	 */
	public static void writeKeyQueryRequest(Connection connection, long id,
			String version, boolean writeVersion) throws IOException {
		if (id < 0) {
			logger.error("writeKeyQueryRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyQueryRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		os.write(keyQueryRequestEnd);
		os.flush();
	}

	/**
	 * Write RandGenRequest.
	 * 
	 * @param connection
	 *            Connection
	 * @param id
	 *            Request ID
	 * @param size
	 *            Size in bytes
	 * @throws IOException
	 */
	public static void writeRandGenRequest(Connection connection, long id,
			long size, String version, boolean writeVersion)
			throws IOException {
		if (id < 0) {
			logger.error("writeRandGenRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		// Zero is rejected here even though writeSize itself accepts it.
		if (size <= 0) {
			logger.error("writeRandGenRequest", "Negative or zero size: {}",
					size);
			throw new IllegalArgumentException("Negative or zero size:" + size);
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();

		os.write(randGenRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		writeSize(os, size);
		// The Size end tag has no trailing newline, so one is written before the request end tag.
		os.write('\n');
		os.write(randGenRequestEnd);
		os.flush();
	}

	/**
	 * Write VersionRequest
	 * 
	 * @param connection
	 *            Connection
	 * @param id
	 *            Request ID
	 * @throws IOException
	 */
	public static void writeVersionRequest(Connection connection, long id)
			throws IOException {
		if (id < 0) {
			logger.error("writeVersionRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(versionRequestStart);
		// MessageVersion comes before the ID, and no Version element is ever written for this
		// request.
		os.write(messageVersionElement);
		writeVersionAndID(os, id, null, false);
		// Supported protocol versions are listed newest first.
		os.write(versionListStart);
		os.write(versionItemStart);
		os.write(toByteArray("1.8"));
		os.write(versionItemEnd);
		os.write(versionItemStart);
		os.write(toByteArray("1.7.1"));
		os.write(versionItemEnd);
		os.write(versionItemStart);
		os.write(toByteArray("1.7"));
		os.write(versionItemEnd);
		os.write(versionItemStart);
		os.write(toByteArray("1.6"));
		os.write(versionItemEnd);
		os.write(versionItemStart);
		os.write(toByteArray("1.4"));
		os.write(versionItemEnd);
		os.write(versionItemStart);
		os.write(toByteArray("1.3"));
		os.write(versionItemEnd);
		os.write(versionItemStart);
		os.write(toByteArray("1.2"));
		os.write(versionItemEnd);
		os.write(versionItemStart);
		os.write(toByteArray("1.1"));
		os.write(versionItemEnd);
		os.write(versionItemStart);
		os.write(toByteArray("1.0"));
		os.write(versionItemEnd);
		os.write(versionListEnd);
		os.write(versionRequestEnd);
		os.flush();
	}

	/**
	 * Write AuthRequest
	 * 
	 * @param connection
	 *            Connection
	 * @param id
	 *            Request ID
	 * @param token
	 *            Auth token
	 * @param writeVersion
	 * @throws IOException
	 */
	public static void writeAuthRequest(Connection connection, long id,
			XMLAuthToken token, String version, boolean writeVersion)
			throws IOException {
		if (id < 0) {
			logger.error("writeAuthRequest", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (token == null) {
			logger.error("writeAuthRequest", "Null authentication token");
			throw new IllegalArgumentException("Null authentication token");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(authRequestStart);
		writeVersionAndID(os, id, version, writeVersion);
		// The token receives the version string even when writeVersion is false.
		token.write(os, version);
		os.write(authRequestEnd);
		os.flush();
	}

	/**
	 * Write permission tags.
	 * 
	 * @param os
	 *            OutputStream
	 * @param exportable
	 *            Exportable
	 * @param deletable
	 *            Deletable
	 * @throws IOException
	 */
	public static void writePermissions(OutputStream os, boolean exportable,
			boolean deletable) throws IOException {
		// Exportable always precedes Deletable. With both false, nothing is written.
		if (exportable)
			os.write(exportableTag);
		if (deletable)
			os.write(deletableTag);
	}

	public static void writeDerivationAlgo(OutputStream os, String algo)
			throws IOException {
		os.write(derivationAlgorithmStart);
		os.write(toByteArray(algo));
		os.write(derivationAlgorithmEnd);
	}

	public static void writeIkmKeyName(OutputStream os, String ikmKeyName)
			throws IOException {
		os.write(ikmKeyNameStart);
		os.write(ikmKeyName.getBytes());
		os.write(ikmKeyNameEnd);
	}

	public static void writeSalt(OutputStream os, byte[] salt)
			throws IOException {
		// Salt and Info are written as raw bytes.
		os.write(saltStart);
		os.write(salt);
		os.write(saltEnd);
	}

	public static void writeInfo(OutputStream os, byte[] info)
			throws IOException {
		os.write(infoStart);
		os.write(info);
		os.write(infoEnd);
	}

	public static void writeCurveId(OutputStream os, String curveId)
			throws IOException {
		os.write(curveIdStart);
		os.write(curveId.getBytes());
		os.write(curveIdEnd);
	}

	/**
	 * Write Owner element. A name that is empty or only whitespace is rejected; a name that
	 * passes is written untrimmed.
	 */
	private static void writeKeyOwner(OutputStream os, String keyowner)
			throws IOException {
		if (keyowner.trim().length() == 0)
			throw new IllegalArgumentException("empty keyOwner Name");
		os.write(ownerStart);
		os.write(keyowner.getBytes());
		os.write(ownerEnd);
	}

	/**
	 * Write KeyUsage request
	 * 
	 * @param connection
	 *            Connection
	 * @param id
	 *            Request ID
	 * @param keyName
	 *            Key name
	 * @throws IOException
	 */
	public static void writeKeyUsageRequest(Connection connection, long id,
			KeyNameRequest keyName) throws IOException {
		if (id < 0) {
			logger.error("writePermissions", "Negative ID: {}", id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		if (keyName == null) {
			logger.error("writePermissions", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		connection.closeBatch();

		OutputStream os = connection.getOutputStream();
		os.write(keyUsageRequestStart);
		// The ID is written directly, without going through writeVersionAndID, so this request
		// never carries a Version element.
		os.write(XMLRequest.idStart);
		os.write(toByteArray(Long.toString(id)));
		os.write(XMLRequest.idEnd);
		keyName.writeTo(os);
		os.write(keyUsageRequestEnd);
		os.flush();

	}
	
	public static void writeKeyUsageRequest(Connection connection, long id,
			KeyName keyName) throws IOException {
		writeKeyUsageRequest(connection, id, keyName == null ? null : new KeyNameRequest(keyName.getKeyName()));
	}

	public static void writeBatchMAC(Connection connection, byte[] mac) throws IOException
	{
		OutputStream os = connection.getOutputStream();
		os.write(macStart);
		// The MAC is written as raw bytes, unlike the hex-encoded IV and auth tag. Neither this
		// method nor writeBatchInsId flushes.
		os.write(mac);
		os.write(macEnd);
	}
	
	public static void writeBatchInsId(Connection connection, String instance_id) throws IOException
	{
		OutputStream os = connection.getOutputStream();
		os.write(dbInstanceStart);
		os.write(toByteArray(instance_id));
		os.write(dbInstanceEnd);
	}

	
	static void writeTweakData(Connection con, String tweakData) throws IOException{
		// A null tweak writes nothing, whereas writeTweak throws on null or empty input.
		// String.getBytes() here uses the platform default charset rather than toByteArray.
		if(tweakData != null){
			OutputStream os = con.getOutputStream();
			os.write(tweakDataStart);
			os.write(tweakData.getBytes());
			os.write(tweakDataEnd);
		}
	}

	static void writeTweakAlgorithm(Connection con, String tweakAlgorithm) throws IOException{
		// A null algorithm writes nothing, and the same default-charset conversion as
		// writeTweakData applies.
		if(tweakAlgorithm != null){
			OutputStream os = con.getOutputStream();
			os.write(tweakAlgorithmStart);
			os.write(tweakAlgorithm.getBytes());
			os.write(tweakAlgorithmEnd);
		}
	}
	
}
