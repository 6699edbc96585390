/*
 * Serializes client requests into XML-style tagged bytes and writes them to a Connection's output
 * stream or to a caller-supplied OutputStream. Most request writers follow one sequence: check
 * that the ID is non-negative and that required arguments are non-null, call closeBatch on the
 * connection, write the opening tag, write Version and ID through writeVersionAndID, write the
 * body elements, write the closing tag, and flush. The smaller fragment writers (data, batch, IV,
 * tag, AAD, size, MAC, tweak) do not flush. Framing and flushing of those fragments are left to
 * their callers. Every tag is a byte array encoded once into a static field and reused by every
 * call.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.XMLAuthToken;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Methods for formatting various XML Requests and Batches
 */
public class XMLRequest {
	

	/**
	 * Emits the Version element only when writeVersion is true, then always emits ID. With id 42,
	 * version "1.8" and writeVersion true, the output is <Version>1.8</Version><ID>42</ID>
	 * followed by a newline from idEndTag. The version string is not checked here.
	 */
	public static void writeVersionAndID(OutputStream os, long id, String version, boolean writeVersion)
		throws IOException
	{
		if (writeVersion) {
			os.write(versionStartTag);
			os.write(DalberexProvider.toByteArray(version));
			os.write(versionEndTag);
		}
		// ID is written whatever writeVersion is, so each request that uses this helper carries an
		// ID. Callers check that the ID is non-negative before calling.
		os.write(idStartTag);
		os.write(DalberexProvider.toByteArray(Long.toString(id)));
		os.write(idEndTag);
	}

	/**
	 * This and the tag writers below each emit one fixed fragment and neither flush nor validate,
	 * so the caller must pair start and end tags and put the payload between them.
	 */
	public static void writeDataStart(OutputStream os) 
		throws IOException
	{
		os.write(dataStartTag);
	}

	/**
	 * Writes the self-closing Base64 marker only; no data is encoded or written here.
	 */
	public static void writeBase64Data(OutputStream os)
		throws IOException
	{
		os.write(base64Tag);
	}
	
	public static void writeDataEnd(OutputStream os) 
		throws IOException
	{
		os.write(dataEndTag);
	}
	
	/**
	 * DataSingle is a second data framing with its own end tag, which also ends in a newline.
	 */
	public static void writeDataSingleStart(OutputStream os) 
		throws IOException
	{
		os.write(dataSingleStartTag);
	}

	public static void writeDataSingleEnd(OutputStream os) 
		throws IOException
	{
		os.write(dataSingleEndTag);
	}

	/**
	 * Batch framing; whatever the caller writes between these two calls becomes the batch body.
	 */
	public static void writeBatchStart(OutputStream os)
		throws IOException
	{
		os.write(batchStartTag);
	}

	public static void writeBatchEnd(OutputStream os)
		throws IOException
	{
		os.write(batchEndTag);
	}

	public static void writeSend(OutputStream os)
		throws IOException
	{
		os.write(sendTag);
	}

	/**
	 * This overload writes the IV bytes raw onto the connection stream, whereas the OutputStream
	 * overload below writes the text from byteArray2Hex.
	 */
	public static void writeIV(Connection c, byte[] iv)
		throws IOException
	{
		OutputStream os = c.getOutputStream();
		os.write(ivStartTag);
		os.write(iv);
		os.write(ivEndTag);	
	}
	
	/**
	 * The IV passes through DalberexProvider.byteArray2Hex, and that text is then encoded with
	 * toByteArray before it is written.
	 */
	public static void writeIV(OutputStream os, byte[] iv)
	throws IOException
{
	os.write(ivStartTag);
	os.write(DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv)));
	os.write(ivEndTag);	
}
	
	/**
	 * Write the Authentication Tag to remote connection stream
	 * 
	 * @param c
	 * @param tag
	 * @throws IOException
	 */
	public static void writeAuthTag(Connection c, byte[] tag) throws IOException{
		OutputStream os = c.getOutputStream();
		os.write(authTagStartTag);
		// Like the OutputStream overload of writeIV, the tag is written as the text from
		// byteArray2Hex, not as raw bytes.
		os.write(DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(tag)));
		os.write(authTagEndTag);
	}

   	/**
   	 * Writes a length prefix and then the AAD itself. For a 16-byte aad the output is
   	 * <AADSize>16</AADSize> followed by the 16 raw bytes, with no closing element around the data.
   	 */
   	public static void writeAAD(Connection c, byte[] aad) throws IOException{

   		OutputStream os = c.getOutputStream();
   		os.write(aadSizeStartTag);
   		// The length is the byte count of aad, written as decimal text in UTF-8.
   		os.write(String.valueOf(aad.length).getBytes("UTF-8"));
   		os.write(aadSizeEndTag);
   		// The raw bytes follow right after the size element with nothing closing them, so a reader
   		// relies on the AADSize value to know where they end.
   		os.write(aad, 0, aad.length);
   	}

	/**
	 * Writes a non-negative long as decimal digits inside Size tags. It fills a buffer from the
	 * end so that no String is built for the number.
	 */
	public static void writeSize(OutputStream os, long size) throws IOException {
		// 128 bytes is far more than needed, because the largest long has 19 decimal digits.
		byte[] buf = new byte[128];

		// A negative size is logged and rejected before any bytes are written, so the stream is
		// left untouched.
		if (size < 0) {
			logger.error("writeSize", "Invalid size: " + size);
			throw new IllegalArgumentException("Invalid size:" + size);
		}
		os.write(sizeStartTag);
		// Zero needs its own branch because the digit loop below would not run for it and would
		// write nothing between the tags.
		if (size == 0) {
			byte[] zeroSize = "0".getBytes();
			os.write(zeroSize, 0, zeroSize.length);
			os.write(sizeEndTag);
			return;
		}
		int index = 127;
		// Digits are produced from least to most significant and stored right to left. For 305:
		// digit 5 goes to buf[127] and size becomes 30; digit 0 goes to buf[126] and size becomes
		// 3; digit 3 goes to buf[125] and size becomes 0.
		while (size > 0) {
			long digit = (size % 10);
			buf[index--] = (byte) (((byte)digit) + '0');
			// Subtracting the digit first makes the division by 10 exact; the result equals plain
			// integer division.
			size -= digit;
			size /= 10;
		}
		// index ends one below the last digit written, so it is moved up by one. For 305 it goes
		// from 124 to 125, and buf[125..127] holds "305".
		index = index + 1;
		os.write(buf, index, buf.length - index);
		os.write(sizeEndTag);
	}
	
	/**
	 * Rejects a null or empty message; otherwise writes it inside Message tags after XML escaping.
	 */
	public static void writeCryptoMessage(OutputStream os, String message) 
		throws IOException 
	{
		if ((message == null) || (message.length() == 0)) {
			logger.error("writeCryptoMessage", "Null message");
			throw new IllegalArgumentException("Null message");
		}
		os.write(messageStartTag);
		// StringEscapeUtils.escapeXml replaces XML special characters such as < and & with entity
		// references, so message text cannot close or open tags in the stream.
		os.write(DalberexProvider.toByteArray(StringEscapeUtils.escapeXml(message)));
		os.write(messageEndTag);		
	}
	
	/**
	 * Write Tweak and TweakAlgo XML elements
	 * @param os
	 * @param tweakAlgo
	 * @param tweakData
	 * @throws IOException
	 */
	public static void writeTweak(OutputStream os, String tweakAlgo, String tweakData) 
		throws IOException 
	{
		if ((tweakAlgo == null) || (tweakAlgo.length() == 0)) {
			logger.error("writeTweak", "Null tweakAlgo");
			throw new IllegalArgumentException("Null tweakAlgo");
		}
		if ((tweakData == null) || (tweakData.length() == 0)) {
			logger.error("writeTweak", "Null tweakData");
			throw new IllegalArgumentException("Null tweakData");
		}
		// The TweakAlgorithm element is written before TweakData. Both values go out unescaped,
		// and both were checked above to be non-empty.
		os.write(tweakAlgorithmStartTag);
		os.write(DalberexProvider.toByteArray(tweakAlgo));
		os.write(tweakAlgorithmEndTag);				
		os.write(tweakDataStartTag);
		os.write(DalberexProvider.toByteArray(tweakData));
		os.write(tweakDataEndTag);		
	}
	
	/**
	 * Writes the CryptoRequest envelope around the operations. Unlike the other request writers it
	 * neither calls closeBatch nor flushes, and it does not check the ID, so the caller decides
	 * when the request is sent.
	 */
	public static void writeCryptoRequestHeader(Connection c, long id, Operations ops,
			String version, boolean writeVersion)
		throws IOException 
	{
		// Unsealed operations are rejected before anything reaches the stream.
		if (ops.sealed == false) {
			logger.error("writeCryptoRequestHeader", "Can not use unsealed operations. Please call Operations.seal()");
			throw new IllegalArgumentException("Can not use unsealed operations. Please call Operations.seal()");
		}
		
		OutputStream os = c.getOutputStream();
		os.write(cryptoRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		// The operations write themselves through the Connection, not through os. They land
		// between the ID and the closing tag only because both use the stream returned by
		// getOutputStream.
		ops.writeTo(c);
		// No flush follows, so the request may stay buffered until the caller or a later request
		// flushes the stream.
		os.write(cryptoRequestEndTag);
	}

	/**
	 * Write a key generation request.
	 * This call flushes the stream. 
	 */
	public static void writeKeyGenRequest(Connection c, long id, 
			KeyName keyName,
			int keyLength, AlgorithmName algorithmName, ImportPermissions permissions,
			boolean exportable, boolean deletable, 
			boolean versioned,
			CustomAttributes attrs, String version, boolean writeVersion, String keyowner)
		throws IOException 
	{
		// Both checks run before closeBatch, so bad arguments leave the connection and its stream
		// unchanged.
		if (id < 0) {
			logger.error("writeKeyGenRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (algorithmName == null) {
			logger.error("writeKeyGenRequest", "Null algorithm name");
			throw new IllegalArgumentException("Null algorithm name");
		}

		// closeBatch runs before anything is written, so whatever it does to the connection
		// happens ahead of this request's bytes.
		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(keyGenRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		// A null keyName, or one that reports isRandomKey, produces the RandomKey marker instead
		// of a name element.
		if ((keyName == null) || (keyName != null && keyName.isRandomKey())) {
			os.write(randomKeyTag);
		} else {
			keyName.writeTo(os);
		}
		// Element order in the body is algorithm, key length, owner, flag permissions, import
		// permissions, custom attributes, then the versioned marker.
		algorithmName.write(os);
		// writeKeyLength writes nothing when keyLength is zero or negative.
		writeKeyLength(os, keyLength);
		// Owner is optional, but a non-null owner that is blank after trimming makes writeKeyOwner
		// throw, after part of the request has already been written.
		if(keyowner != null) {
			writeKeyOwner(os,keyowner);
		}
		// Exportable and Deletable are written as flag tags only when true; the ImportPermissions
		// object, if present, then writes its own elements.
		writePermissions(os, exportable, deletable);
		if (permissions != null)
		 {
			permissions.writeTo(os);
		}
		if (attrs != null) {
			attrs.write(os);
		} 
		// The VersionedKey marker is written only when versioned is true; false writes nothing.
		if(versioned == true) {
			os.write(versionedKeyTag);
		}

		os.write(keyGenRequestEndTag);
		// The flush pushes the complete request to the stream as one unit.
		os.flush();
	}

	/**
	 * Same framing as writeKeyGenRequest, with derivation inputs placed between the key length and
	 * the permissions. This variant writes no owner element.
	 */
	public static void writeKeyGenRequestForHKDF(Connection c, long id, KeyName keyName,
		 int keyLength, AlgorithmName algorithmName, ImportPermissions permissions,
		 boolean exportable, boolean deletable, boolean versioned,
		 CustomAttributes attrs, String version, boolean writeVersion, String ikmKeyName, byte[] salt, byte[] info,
		 String dervAlgo)
 throws IOException {
		if (id < 0) {
			logger.error("writeKeyGenRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (algorithmName == null) {
			logger.error("writeKeyGenRequest", "Null algorithm name");
			throw new IllegalArgumentException("Null algorithm name");
		}
		
		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(keyGenRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		if ((keyName == null) || (keyName != null && keyName.isRandomKey())) {
			os.write(randomKeyTag);
		} else {
			keyName.writeTo(os);
		}
			
		algorithmName.write(os);
		writeKeyLength(os, keyLength);	   
		// The derivation algorithm and IKM key name are written unconditionally. writeIkmKeyName
		// calls getBytes on its argument, so a null ikmKeyName throws a NullPointerException
		// partway through the request.
		writeDerivationAlgo(os, dervAlgo);
		writeIkmKeyName(os, ikmKeyName);
		// Salt and info are optional and are written as raw bytes only when they are non-null.
		if (salt != null) {
			writeSalt(os, salt);
		}
		if (info != null) {
			writeInfo(os, info);
		}
		writePermissions(os, exportable, deletable);
		if (permissions != null)
		 {
			permissions.writeTo(os);
		}
		if (attrs != null) {
			attrs.write(os);
		}
		if (versioned == true) {
			os.write(versionedKeyTag);
		}
		os.write(keyGenRequestEndTag);
		os.flush();
  }

	/**
	 * Same framing as writeKeyGenRequest, except that the key length written comes from the curve
	 * and not from the keyLength argument.
	 */
	public static void writeKeyGenRequestForECC(Connection c, long id, KeyName keyName,
			 int keyLength, AlgorithmName algorithmName, ImportPermissions permissions,
			 boolean exportable, boolean deletable, boolean versioned,
			 CustomAttributes attrs, String version, boolean writeVersion, ECCParameterSpec.CurveId curveId, String keyowner)
	 throws IOException {
			if (id < 0) {
				logger.error("writeKeyGenRequest", "Negative ID: " + id);
				throw new IllegalArgumentException("Negative ID: " + id);
			}
			if (algorithmName == null) {
				logger.error("writeKeyGenRequest", "Null algorithm name");
				throw new IllegalArgumentException("Null algorithm name");
			}
	
			c.closeBatch();
			OutputStream os = c.getOutputStream();
			os.write(keyGenRequestStartTag);
			writeVersionAndID(os, id, version, writeVersion);
			if ((keyName == null) || (keyName != null && keyName.isRandomKey())) {
				os.write(randomKeyTag);
			} else {
				keyName.writeTo(os);
			}
				
			algorithmName.write(os);
			// With a curve, its toString text goes into CurveID and its size() goes into KeySize.
			// With no curve, neither element is written.
			if(curveId != null) {
				writeCurveId(os,curveId.toString());
				writeKeyLength(os, curveId.size());
			}
			if(keyowner != null) {
				writeKeyOwner(os,keyowner);
			}
			writePermissions(os, exportable, deletable);
			if (permissions != null)
			 {
				permissions.writeTo(os);
			}
			if (attrs != null) {
				attrs.write(os);
			}
			if (versioned == true) {
				os.write(versionedKeyTag);
			}
			os.write(keyGenRequestEndTag);
			os.flush();
	  }

	/**
	 * Writes KeySize as decimal text. A zero or negative length means no KeySize element is
	 * written at all.
	 */
	public static void writeKeyLength(OutputStream os, int keyLength)
		throws IOException 
	{
		if (keyLength <= 0) {
			return;
		}
		os.write(keySizeStartTag);
		os.write(DalberexProvider.toByteArray(Integer.toString(keyLength)));
		os.write(keySizeEndTag);
	}

	/**
	 * Deletion needs an explicit key name; unlike key generation there is no random-key fallback.
	 */
	public static void writeKeyDelRequest(Connection c, long id, KeyName keyName,
			String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeKeyDelRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (keyName == null) {
			logger.error("writeKeyDelRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(keyDelRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		os.write(keyDelRequestEndTag);
		os.flush();
	}

	/**
	 * Requests information on a key, optionally for a single version or for all versions.
	 */
	public static void writeKeyInfoRequest(Connection c, long id, KeyName keyName, int keyVersion, 
			boolean allVersions, String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeKeyInfoRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (keyName == null) {
			logger.error("writeKeyInfoRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(keyInfoRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		// allVersions takes precedence over keyVersion. With allVersions false and keyVersion 0,
		// neither element is written.
		if (allVersions) {
			os.write(allVersionsTag);
		} else if (keyVersion >= 1) {
			os.write(keyVersionStartTag);
			os.write(DalberexProvider.toByteArray(Integer.toString(keyVersion)));
			os.write(keyVersionEndTag);
		}

		os.write(keyInfoRequestEndTag);
		os.flush();
	}

	/**
	 * Requests permission information. It writes the ID tags directly and takes no writeVersion
	 * flag, so no Version element is written, and the version argument is not written anywhere.
	 */
	public static void writeKeyPermissionInfoRequest(Connection c, long id, String version, KeyName keyName)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeKeyPermissionInfoRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (keyName == null) {
			logger.error("writeKeyPermissionInfoRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		// Reuses the KeyInfoRequest envelope; the GetPermissions marker after the key name is what
		// sets this request apart from a plain info request.
		os.write(keyInfoRequestStartTag);
		os.write(XMLRequest.idStartTag);
		os.write(DalberexProvider.toByteArray(Long.toString(id)));
		os.write(XMLRequest.idEndTag);
		keyName.writeTo(os);
		os.write(getPermissionsTag);
		os.write(keyInfoRequestEndTag);
		os.flush();
	}

	/**
	 * Writes an event message preceded by its length. A null or empty message is rejected before
	 * closeBatch.
	 */
	public static void writeRecordEventRequest(Connection c, long id, String message, String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeRecordEventRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if ((message == null) || (message.length() == 0)) {
			logger.error("writeRecordEventRequest", "Null message");
			throw new IllegalArgumentException("Null message");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(recordEventRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		// MessageSize is message.length(), the count of UTF-16 chars in the String, not the number
		// of bytes toByteArray produces.
		os.write(messageSizeStartTag);
		os.write(DalberexProvider.toByteArray(Integer.toString(message.length())));
		os.write(messageSizeEndTag);
		os.write(messageStartTag);
		// The message is written as-is, without the XML escaping that writeCryptoMessage applies.
		os.write(DalberexProvider.toByteArray(message));
		os.write(messageEndTag);

		os.write(recordEventRequestEndTag);
		os.flush();
	}

	/**
	 * The key version is always written here, whatever its value. versionState is written as
	 * given, with no null check.
	 */
	public static void writeKeyVersionModifyRequest(Connection c, long id, 
			KeyName keyName, int keyVersion, String versionState, String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeKeyVersionModifyRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (keyName == null) {
			logger.error("writeKeyVersionModifyRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(keyVersionModifyRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		os.write(keyVersionStartTag);
		os.write(DalberexProvider.toByteArray(Integer.toString(keyVersion)));
		os.write(keyVersionEndTag);
		os.write(keyVersionStateStartTag);
		os.write(DalberexProvider.toByteArray(versionState));
		os.write(keyVersionStateEndTag);

		os.write(keyVersionModifyRequestEndTag);
		os.flush();
	}

	/**
	 * Modifies a key's custom attributes. Deletions are written before additions.
	 */
	public static void writeKeyModifyRequest(Connection c, long id, 
			KeyName keyName, boolean deleteAll, String[] attrsToDelete,
			CustomAttributes attrsToAdd, String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeKeyModifyRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (keyName == null) {
			logger.error("writeKeyModifyRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(keyModifyRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		// deleteAll wins over the attrsToDelete list. A null or empty list with deleteAll false
		// writes no deletion element.
		if (deleteAll) {
			os.write(deleteAllCustomAttributesTag);
		} else if ((attrsToDelete != null) && (attrsToDelete.length != 0)) {
			os.write(deleteCustomAttributeStartTag);
			// Each attribute name is wrapped in its own Name element inside a single
			// DeleteCustomAttribute block.
			for (int i = 0; i < attrsToDelete.length; i ++) {
				os.write(nameStartTag);
				os.write(DalberexProvider.toByteArray(attrsToDelete[i]));
				os.write(nameEndTag);
			}
			os.write(deleteCustomAttributeEndTag);
		}
		// New attributes are optional and are written after any deletion element.
		if (attrsToAdd != null) {
			attrsToAdd.write(os);
		}
		os.write(keyModifyRequestEndTag);
		os.flush();
	}

	/**
	 * Package-private writer that reuses the KeyModifyRequest envelope to carry a Permissions
	 * block instead of attribute changes.
	 */
	static void writeKeyPermissionsRequest(Connection c, long id,
    KeyName keyName, NAEPermission[] permissions, String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeKeyModifyRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (keyName == null) {
			logger.error("writeKeyModifyRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(keyModifyRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
        os.write(permissionsStartTag);
		for (NAEPermission permission: permissions) {
			// Null entries in the array are skipped, so a block whose entries are all null is
			// written with no permissions inside.
			if (permission == null) {
				continue;
			}
      // Each NAEPermission is converted to a Permission and then writes itself.
      Permission perm = permission.toPermission();
      perm.writeTo(os);

		}
		os.write(permissionsEndTag);
		os.write(keyModifyRequestEndTag);
		os.flush();
	}

	/**
	 * Replication export request carrying only the key name after the version and ID.
	 */
	public static void writeReplExportRequest(Connection c, long id, KeyName keyName,
			String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeReplExportRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (keyName == null) {
			logger.error("writeReplExportRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(replExportRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		os.write(replExportRequestEndTag);
		os.flush();
	}

	/**
	 * keyData must be non-null and is written raw inside KeyData with no encoding.
	 */
	public static void writeReplImportRequest(Connection c, long id, byte[] keyData, 
			String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeReplImportRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (keyData == null) {
			logger.error("writeReplImportRequest", "Null key data");
			throw new IllegalArgumentException("Null key data");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(replImportRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		os.write(keyDataStartTag);
		os.write(keyData);
		os.write(keyDataEndTag);
		os.write(replImportRequestEndTag);
		os.flush();
	}

	/**
	 * The certificate-authority name element writes itself inside the CAExportRequest envelope.
	 */
	public static void writeCAExportRequest(Connection c, long id, CANameElement caName, String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeCAExportRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (caName == null) {
			logger.error("writeCAExportRequest", "Null cert authority name");
			throw new IllegalArgumentException("Null cert authority name");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(caExportRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		caName.writeTo(os);
		os.write(caExportRequestEndTag);
		os.flush();
	}

	/**
	 * Certificate export uses a KeyName for the certificate name and its own request envelope.
	 */
	public static void writeKeyCertificateExportRequest(Connection c, long id, KeyName certName, String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeKeyCertificateExportRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (certName == null) {
			logger.error("writeKeyCertificateExportRequest", "Null cert name");
			throw new IllegalArgumentException("Null cert name");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(keyCertificateExportRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		certName.writeTo(os);
		os.write(keyCertificateExportRequestEndTag);
		os.flush();
	}

	/**
	 * Export request with optional version selection, format and password.
	 */
	public static void writeKeyExportRequest(Connection c, long id, KeyName keyName,
			int keyVersion, boolean allVersions, String format, String password, 
			String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeKeyExportRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (keyName == null) {
			logger.error("writeKeyExportRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(keyExportRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		// Same precedence as writeKeyInfoRequest: AllVersions first, then an explicit version of 1
		// or more, otherwise neither.
		if (allVersions) {
			os.write(allVersionsTag);
		} else if (keyVersion >= 1) {
			os.write(keyVersionStartTag);
			os.write(DalberexProvider.toByteArray(Integer.toString(keyVersion)));
			os.write(keyVersionEndTag);
		}
		if (format != null) {
			os.write(formatStartTag);
			os.write(DalberexProvider.toByteArray(format));
			os.write(formatEndTag);
			// A password is written only together with a format; a password given with a null
			// format is dropped.
			if (password != null) {
				os.write(passwordStartTag);
				// The password's bytes pass through Base64.encodeBytes, and the resulting text is
				// what goes inside Password.
				os.write(DalberexProvider.toByteArray(
						Base64.encodeBytes(DalberexProvider.toByteArray(password))));
				os.write(passwordEndTag);
			}
		}

		os.write(keyExportRequestEndTag);
		os.flush();
	}

	/**
	 * Wrap request sent in the KeyExportRequest envelope, with the wrapping public key and the
	 * format elements added.
	 */
	public static void writeKeyWrapRequest(Connection c, long id, KeyName keyName, String format,
			String version, boolean writeVersion, byte[] wrapKey, int keyVersion, String wrapFormat)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeKeyWrapRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (keyName == null) {
			logger.error("writeKeyWrapRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(keyExportRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		// wrapKey is written raw with no null check, so it must be non-null.
		os.write(wrapPublicKeyStartTag);
		os.write(wrapKey);
		os.write(wrapPublicKeyEndTag);
		if (keyVersion >= 1) {
			os.write(keyVersionStartTag);
			os.write(DalberexProvider.toByteArray(Integer.toString(keyVersion)));
			os.write(keyVersionEndTag);
		}
		// The wrapFormat argument goes into the Format element and the format argument into
		// WrapFormat, exactly as written below. Either is skipped when null.
		if (wrapFormat != null){
			os.write(formatStartTag);
			os.write(DalberexProvider.toByteArray(wrapFormat));
			os.write(formatEndTag);
		}
		if (format != null){
			os.write(wrapFormatStartTag);
			os.write(DalberexProvider.toByteArray(format));
			os.write(wrapFormatEndTag);
		}
		os.write(keyExportRequestEndTag);
		os.flush();
	}

	/**
	 * The key being exported is taken from naeKey; the wrapKey argument supplies only the name of
	 * the wrapping key.
	 */
	public static void writeKeyWrapRequestUsingAES(Connection c, long id, KeyName wrapKey, String version, boolean writeVersion,  NAEKey naeKey, String wrapFormat)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeKeyWrapRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (wrapKey == null) {
			logger.error("writeKeyWrapRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(keyExportRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		// naeKey is dereferenced without a null check, so it must be non-null.
		naeKey.getKeyNameElement().writeTo(os);
		// The order here is the reverse of the other exporters: an explicit version of 1 or more
		// wins, and AllVersions is used only when there is none and _encryptAll is set.
		if (naeKey.getV() >= 1) {
			os.write(keyVersionStartTag);
			os.write(DalberexProvider.toByteArray(Integer.toString(naeKey.getV())));
			os.write(keyVersionEndTag);
		} else if (naeKey._encryptAll) {
			os.write(allVersionsTag);			
		} 
		if (wrapFormat != null){
			os.write(formatStartTag);
			os.write(DalberexProvider.toByteArray(wrapFormat));
			os.write(formatEndTag);
		}
		// Only the wrapping key's name string is sent, inside WrapSymmetricKeyName.
		os.write(wrapSymmetricKeyNameStartTag);
		os.write(DalberexProvider.toByteArray(wrapKey.getKeyName()));
		os.write(wrapSymmetricKeyNameEndTag);
		// The wrapping algorithm is always AES-WRAP here
		os.write(algorithmStartTag);
		os.write(DalberexProvider.toByteArray("AES-WRAP"));
		os.write(algorithmEndTag);
		os.write(keyExportRequestEndTag);
		os.flush();
	}

	/**
	 * Requests a new version of an existing key.
	 */
	public static void writeKeyVersionGenRequest(Connection c, long id, KeyName keyName,
			String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeKeyVersionGenRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (keyName == null) {
			logger.error("writeKeyVersionGenRequest", "Null key name");
			throw new IllegalArgumentException("Null key name");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(keyVersionGenRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		// The KeyVersionGenRequest tags carry no trailing newline, unlike most request envelopes.
		os.write(keyVersionGenRequestEndTag);
		os.flush();
	}

	/**
	 * Both the source and the new key name must be non-null; each is checked before closeBatch.
	 */
	public static void writeKeyCloneRequest(Connection c, long id, KeyName keyName, 
			KeyName newKeyName, String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeKeyCloneRequest", "Negative ID: " + id);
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

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(keyCloneRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		keyName.writeTo(os);
		// The new name is written through the two-argument writeTo with true, not the one-argument
		// form used for the source key.
		newKeyName.writeTo(os, true);
		os.write(keyCloneRequestEndTag);
		os.flush();
	}

	/**
	 * Import request. As in key generation, a null or random keyName writes the RandomKey marker.
	 */
	public static void writeKeyImportRequest(Connection c, long id, KeyName keyName,
			int keyLength, AlgorithmName algorithmName, byte[] keyData,
			String password, ImportPermissions permissions,
			boolean exportable, boolean deletable, CustomAttributes attrs, 
			String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeKeyImportRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (algorithmName == null) {
			logger.error("writeKeyImportRequest", "Null algorithm");
			throw new IllegalArgumentException("Null algorithm");
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(keyImportRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		if ((keyName == null) || (keyName != null && keyName.isRandomKey())) {
			os.write(randomKeyTag);
		} else {
			keyName.writeTo(os);
		}
		algorithmName.write(os);
		writeKeyLength(os, keyLength);
		// The password, when present, is Base64-encoded as in writeKeyExportRequest and placed
		// before KeyData.
		if (password != null) {
			os.write(passwordStartTag);
			os.write(DalberexProvider.toByteArray(
					Base64.encodeBytes(DalberexProvider.toByteArray(password))));
			os.write(passwordEndTag);
		}

		os.write(keyDataStartTag);
		// keyData is written raw with no null check, so callers must supply it.
		os.write(keyData);
		os.write(keyDataEndTag);
		writePermissions(os, exportable, deletable);
		if (permissions != null) {
			permissions.writeTo(os);
		}
		if (attrs != null) {
			attrs.write(os);
		}
		os.write(keyImportRequestEndTag);
		os.flush();
	}

	/**
	 * Query request with an empty body: only version and ID sit inside the envelope.
	 */
	public static void writeKeyQueryRequest(Connection c, long id, String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeKeyQueryRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}

		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(keyQueryRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		os.write(keyQueryRequestEndTag);
		os.flush();
	}

	/**
	 * Asks for random bytes of the given size.
	 */
	public static void writeRandGenRequest(Connection c, long id, long size, String version, boolean writeVersion)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeRandGenRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		// Zero is rejected here, although writeSize on its own accepts zero.
		if (size <= 0) {
			logger.error("writeRandGenRequest", "Negative or zero size: " + size);
			throw new IllegalArgumentException("Negative or zero size:" + size);
		}
		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(randGenRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		writeSize(os, size);
		// A newline is written after the Size element, before the closing tag.
		os.write('\n');
		os.write(randGenRequestEndTag);
		os.flush();
	}

	/**
	 * Version negotiation request. It carries a fixed MessageVersion and the list of message
	 * versions this writer offers.
	 */
	public static void writeVersionRequest(Connection c, long id)
		throws IOException 
	{
		if (id < 0) {
			logger.error("writeVersionRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(versionRequestStartTag);
		// The MessageVersion element, value included, is a single precomputed byte array.
		os.write(messageVersionTag);
		// Called with writeVersion false, so only the ID is written.
		writeVersionAndID(os, id, null, false);
		// Nine Version items are written, in the order 1.8, 1.7.1, 1.7, 1.6, 1.4, 1.3, 1.2, 1.1
		// and 1.0.
		os.write(versionListStartTag);
		os.write(versionItemStartTag);
		os.write(DalberexProvider.toByteArray("1.8"));
		os.write(versionItemEndTag);
		os.write(versionItemStartTag);
		os.write(DalberexProvider.toByteArray("1.7.1"));
		os.write(versionItemEndTag);
		os.write(versionItemStartTag);
		os.write(DalberexProvider.toByteArray("1.7"));
		os.write(versionItemEndTag);
		os.write(versionItemStartTag);
		os.write(DalberexProvider.toByteArray("1.6"));
		os.write(versionItemEndTag);
		os.write(versionItemStartTag);
		os.write(DalberexProvider.toByteArray("1.4"));
		os.write(versionItemEndTag);
		os.write(versionItemStartTag);
		os.write(DalberexProvider.toByteArray("1.3"));
		os.write(versionItemEndTag);
		os.write(versionItemStartTag);
		os.write(DalberexProvider.toByteArray("1.2"));
		os.write(versionItemEndTag);
		os.write(versionItemStartTag);
		os.write(DalberexProvider.toByteArray("1.1"));
		os.write(versionItemEndTag);
		os.write(versionItemStartTag);
		os.write(DalberexProvider.toByteArray("1.0"));
		os.write(versionItemEndTag);
		os.write(versionListEndTag);

		os.write(versionRequestEndTag);
		os.flush();
	}

	/**
	 * Send the authentication info.
	 */
	public static void writeAuthRequest(Connection c, long id, 
			XMLAuthToken token, String version, 
			boolean writeVersion) 
		throws IOException 
	{		
		if (id < 0) {
			logger.error("writeAuthRequest", "Negative ID: " + id);
			throw new IllegalArgumentException("Negative ID: " + id);
		}
		if (token == null) {
			logger.error("writeAuthRequest", "Null authentication token");
			throw new IllegalArgumentException("Null authentication token");
		}
		c.closeBatch();
		OutputStream os = c.getOutputStream();
		os.write(authRequestStartTag);
		writeVersionAndID(os, id, version, writeVersion);
		// The token writes its own elements and receives the version string, so its output can
		// depend on that version.
		token.write(os, version);
		os.write(authRequestEndTag);
		os.flush();
	}

	/**
	 * The algorithm name is written without a null check or escaping.
	 */
	public static void writeDerivationAlgo(OutputStream os, String algo) throws IOException {
		os.write(derivationAlgorithmStartTag);
		os.write(DalberexProvider.toByteArray(algo));
		os.write(derivationAlgorithmEndTag);

	}

	/**
	 * Encoded with String.getBytes, which uses the platform default charset, not
	 * DalberexProvider.toByteArray.
	 */
	public static void writeIkmKeyName(OutputStream os, String ikmKeyName) throws IOException {
		os.write(ikmKeyNameStartTag);
		os.write(ikmKeyName.getBytes());
		os.write(ikmKeyNameEndTag);

	}

	/**
	 * Salt and info are written as raw bytes between their tags; writeKeyGenRequestForHKDF calls
	 * these only for non-null arrays.
	 */
	public static void writeSalt(OutputStream os, byte[] salt) throws IOException {
		os.write(saltStartTag);
		os.write(salt);
		os.write(saltEndTag);

	}
	
	public static void writeInfo(OutputStream os, byte[] info) throws IOException {
		os.write(infoStartTag);
		os.write(info);
		os.write(infoEndTag);

	}

	/**
	 * Each flag emits its self-closing tag only when true, so false, false writes nothing.
	 */
	public static void writePermissions(OutputStream os, boolean exportable, boolean deletable) 
		throws IOException 
	{
		if (exportable) {
			os.write(exportableTag);
		}
		if (deletable) {
			os.write(deletableTag);
		}		
	}

	/**
	 * Like writeIkmKeyName, the curve text is encoded with getBytes in the platform default
	 * charset.
	 */
	public static void writeCurveId(OutputStream os, String curveId) throws IOException {
		os.write(curveIdStartTag);
		os.write(curveId.getBytes());
		os.write(curveIdEndTag);
	}

	/**
	 * Private helper reached only with a non-null owner. An owner that is blank after trimming is
	 * rejected without logging.
	 */
	private static void writeKeyOwner(OutputStream os, String keyowner) throws IOException {
		if(keyowner.trim().length() == 0) {
			throw new IllegalArgumentException("empty keyOwner Name");
		}
		os.write(ownerStartTag);
		os.write(keyowner.getBytes());
		os.write(ownerEndTag);
	}

	/**
	 * Key usage request. It writes the ID tags directly, so it carries no Version element.
	 */
	public static void writeKeyUsageRequest(Connection c, long id, KeyName keyName)
	throws IOException 
{
	if (id < 0) {
		logger.error("writePermissions", "Negative ID: " + id);
		throw new IllegalArgumentException("Negative ID: " + id);
	}
	if (keyName == null) {
		logger.error("writePermissions", "Null key name");
		throw new IllegalArgumentException("Null key name");
	}

	c.closeBatch();
	OutputStream os = c.getOutputStream();
	os.write(keyUsageRequestStartTag);
	os.write(XMLRequest.idStartTag);
	os.write(DalberexProvider.toByteArray(Long.toString(id)));
	os.write(XMLRequest.idEndTag);
	keyName.writeTo(os);
	os.write(keyUsageRequestEndTag);
	os.flush();
	
}

	/**
	 * Writes the MAC raw onto the connection stream, without flushing.
	 */
	public static void writeBatchMAC(Connection c, byte[] mac) throws IOException {
		OutputStream os = c.getOutputStream();
		os.write(macStartTag);
		os.write(mac);
		os.write(macEndTag);
	}

	/**
	 * Writes the instance id inside DBINSTANCE on the connection stream, without flushing.
	 */
	public static void writeBatchInsId(Connection c, String instance_id) throws IOException{
		OutputStream os = c.getOutputStream();
		os.write(XMLRequest.dbInstanceStartTag);
		os.write(DalberexProvider.toByteArray(instance_id));
		os.write(XMLRequest.dbInstanceEndTag);
	}

	/**
	 * Unlike writeTweak, a null value is silently skipped here rather than rejected, and an empty
	 * string still produces an empty element.
	 */
	static void writeTweakData(Connection con, String tweakData) throws IOException {
		if (tweakData != null) {
			OutputStream os = con.getOutputStream();
			os.write(tweakDataStartTag);
			os.write(tweakData.getBytes());
			os.write(tweakDataEndTag);
		}
	}

	/**
	 * Same null handling as writeTweakData. Used on its own, it writes no matching TweakData
	 * element.
	 */
	static void writeTweakAlgorithm(Connection con, String tweakAlgorithm) throws IOException {
		if (tweakAlgorithm != null) {
			OutputStream os = con.getOutputStream();
			os.write(tweakAlgorithmStartTag);
			os.write(tweakAlgorithm.getBytes());
			os.write(tweakAlgorithmEndTag);
		}
	}
	

	/**
	 * Shared logger used by the validation branches before they throw.
	 */
	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.XMLRequest");

	/**
	 * Tag arrays are encoded once when the class loads and shared by every call. Anything that
	 * writes into one of them changes every later request, and the non-private ones are reachable
	 * across the package.
	 */
	final static byte[] versionStartTag = DalberexProvider.toByteArray("<Version>");
	final static byte[] versionEndTag = DalberexProvider.toByteArray("</Version>");

	final static byte[] idStartTag = DalberexProvider.toByteArray("<ID>");
	/**
	 * Several end tags carry a trailing newline, which puts each element on its own line in the
	 * stream; the others end with no newline.
	 */
	final static byte[] idEndTag = DalberexProvider.toByteArray("</ID>\n"); 
	
	final static byte[] ivStartTag = DalberexProvider.toByteArray("<IV>");
	final static byte[] ivEndTag = DalberexProvider.toByteArray("</IV>\n"); 
	
	final static byte[] sendTag = DalberexProvider.toByteArray("<Send/>");
	
	final static byte[] base64Tag = DalberexProvider.toByteArray("<Base64/>");
	
	final static byte[] dataStartTag = DalberexProvider.toByteArray("<Data>");
	final static byte[] dataEndTag = DalberexProvider.toByteArray("</Data>\n"); 
	final static byte[] dataSingleStartTag = DalberexProvider.toByteArray("<DataSingle>");
	final static byte[] dataSingleEndTag = DalberexProvider.toByteArray("</DataSingle>\n");
	
	final static byte[] messageStartTag = DalberexProvider.toByteArray("<Message>"); 
	final static byte[] messageEndTag =DalberexProvider.toByteArray( "</Message>");

	final static byte[] messageSizeStartTag = DalberexProvider.toByteArray("<MessageSize>"); 
	final static byte[] messageSizeEndTag = DalberexProvider.toByteArray("</MessageSize>");
	
	final static byte[] sizeStartTag = DalberexProvider.toByteArray("<Size>"); 
	final static byte[] sizeEndTag = DalberexProvider.toByteArray("</Size>");

	final static byte[] nameStartTag = DalberexProvider.toByteArray("<Name>");
	final static byte[] nameEndTag = DalberexProvider.toByteArray("</Name>");

	final static byte[] algorithmStartTag = DalberexProvider.toByteArray("<Algorithm>"); 
	final static byte[] algorithmEndTag = DalberexProvider.toByteArray("</Algorithm>\n"); 
	
	final static byte[] keyDataStartTag = DalberexProvider.toByteArray("<KeyData>");
	final static byte[] keyDataEndTag = DalberexProvider.toByteArray("</KeyData>\n");
	
	final static byte[] keySizeStartTag = DalberexProvider.toByteArray("<KeySize>");
	final static byte[] keySizeEndTag = DalberexProvider.toByteArray("</KeySize>\n");

	final static byte[] curveIdStartTag = DalberexProvider.toByteArray("<CurveID>");
	final static byte[] curveIdEndTag = DalberexProvider.toByteArray("</CurveID>\n");

	final static byte[] ikmKeyNameStartTag = DalberexProvider.toByteArray("<IkmKeyName>");
	final static byte[] ikmKeyNameEndTag = DalberexProvider.toByteArray("</IkmKeyName>\n");

	final static byte[] derivationAlgorithmStartTag = DalberexProvider.toByteArray("<DerivationAlgorithm>");
	final static byte[] derivationAlgorithmEndTag = DalberexProvider.toByteArray("</DerivationAlgorithm>\n");
	
	final static byte[] saltStartTag = DalberexProvider.toByteArray("<Salt>");
	final static byte[] saltEndTag = DalberexProvider.toByteArray("</Salt>\n");

	final static byte[] infoStartTag = DalberexProvider.toByteArray("<Info>");
	final static byte[] infoEndTag = DalberexProvider.toByteArray("</Info>\n");

	final static byte[] keyVersionStartTag = DalberexProvider.toByteArray("<KeyVersion>");
	final static byte[] keyVersionEndTag = DalberexProvider.toByteArray("</KeyVersion>\n");
	/**
	 * Self-closing marker written only for versioned key generation.
	 */
	final static byte[] versionedKeyTag = DalberexProvider.toByteArray("<VersionedKey/>");

	final static byte[] allVersionsTag = DalberexProvider.toByteArray("<AllVersions/>");

	final static byte[] batchStartTag = DalberexProvider.toByteArray("<Batch>\n");
	final static byte[] batchEndTag = DalberexProvider.toByteArray("</Batch>\n");

	final static byte[] keyVersionStateStartTag = DalberexProvider.toByteArray("<KeyVersionState>");
	final static byte[] keyVersionStateEndTag = DalberexProvider.toByteArray("</KeyVersionState>\n");

	final static byte[] certificateDataFormatStartTag = DalberexProvider.toByteArray("<CertificateDataFormat>\n");
	final static byte[] certificateDataFormatEndTag = DalberexProvider.toByteArray("</CertificateDataFormat>\n");

	/**
	 * Private request envelopes. Most open and close with a newline; keyVersionGenRequest and
	 * keyUsageRequest do not.
	 */
	private static final byte[] cryptoRequestStartTag = DalberexProvider.toByteArray("<CryptoRequest>\n");
	private static final byte[] cryptoRequestEndTag = DalberexProvider.toByteArray("</CryptoRequest>\n");
	private static final byte[] keyGenRequestStartTag = DalberexProvider.toByteArray("<KeyGenRequest>\n");
	private static final byte[] keyGenRequestEndTag = DalberexProvider.toByteArray("</KeyGenRequest>\n");
	private static final byte[] keyDelRequestStartTag = DalberexProvider.toByteArray("<KeyDelRequest>\n");
	private static final byte[] keyDelRequestEndTag = DalberexProvider.toByteArray("</KeyDelRequest>\n");
	private static final byte[] keyQueryRequestStartTag = DalberexProvider.toByteArray("<KeyQueryRequest>\n");
	private static final byte[] keyQueryRequestEndTag = DalberexProvider.toByteArray("</KeyQueryRequest>\n");
	private static final byte[] keyExportRequestStartTag = DalberexProvider.toByteArray("<KeyExportRequest>\n");
	private static final byte[] keyExportRequestEndTag = DalberexProvider.toByteArray("</KeyExportRequest>\n");
	private static final byte[] wrapSymmetricKeyNameStartTag = DalberexProvider.toByteArray("<WrapSymmetricKeyName>");
	private static final byte[] wrapSymmetricKeyNameEndTag = DalberexProvider.toByteArray("</WrapSymmetricKeyName>\n");
	private static final byte[] keyCertificateExportRequestStartTag = DalberexProvider.toByteArray("<KeyCertificateExportRequest>\n");
	private static final byte[] keyCertificateExportRequestEndTag = DalberexProvider.toByteArray("</KeyCertificateExportRequest>\n");
	private static final byte[] caExportRequestStartTag = DalberexProvider.toByteArray("<CAExportRequest>\n");
	private static final byte[] caExportRequestEndTag = DalberexProvider.toByteArray("</CAExportRequest>\n");
	private static final byte[] keyImportRequestStartTag = DalberexProvider.toByteArray("<KeyImportRequest>\n");
	private static final byte[] keyImportRequestEndTag = DalberexProvider.toByteArray("</KeyImportRequest>\n");
	private static final byte[] keyCloneRequestStartTag = DalberexProvider.toByteArray("<KeyCloneRequest>\n");
	private static final byte[] keyCloneRequestEndTag = DalberexProvider.toByteArray("</KeyCloneRequest>\n");
	private static final byte[] keyModifyRequestStartTag = DalberexProvider.toByteArray("<KeyModifyRequest>\n");
	private static final byte[] keyModifyRequestEndTag = DalberexProvider.toByteArray("</KeyModifyRequest>\n");
	private static final byte[] keyInfoRequestStartTag = DalberexProvider.toByteArray("<KeyInfoRequest>\n");
	private static final byte[] keyInfoRequestEndTag = DalberexProvider.toByteArray("</KeyInfoRequest>\n");
	private static final byte[] randGenRequestStartTag = DalberexProvider.toByteArray("<RandGenRequest>\n");
	private static final byte[] randGenRequestEndTag = DalberexProvider.toByteArray("</RandGenRequest>\n");
	private static final byte[] authRequestStartTag = DalberexProvider.toByteArray("<AuthRequest>\n");
	private static final byte[] authRequestEndTag = DalberexProvider.toByteArray("</AuthRequest>\n");
	private static final byte[] versionRequestStartTag = DalberexProvider.toByteArray("<VersionRequest>\n");
	private static final byte[] versionRequestEndTag = DalberexProvider.toByteArray("</VersionRequest>\n");
	private static final byte[] keyVersionGenRequestStartTag = DalberexProvider.toByteArray("<KeyVersionGenRequest>");
	private static final byte[] keyVersionGenRequestEndTag = DalberexProvider.toByteArray("</KeyVersionGenRequest>");
	private static final byte[] replImportRequestStartTag = DalberexProvider.toByteArray("<ReplImportRequest>\n");
	private static final byte[] replImportRequestEndTag = DalberexProvider.toByteArray("</ReplImportRequest>\n");
	private static final byte[] keyVersionModifyRequestStartTag = DalberexProvider.toByteArray("<KeyVersionModifyRequest>\n");
	private static final byte[] keyVersionModifyRequestEndTag = DalberexProvider.toByteArray("</KeyVersionModifyRequest>\n");
	private static final byte[] replExportRequestStartTag = DalberexProvider.toByteArray("<ReplExportRequest>\n");
	private static final byte[] replExportRequestEndTag = DalberexProvider.toByteArray("</ReplExportRequest>\n");
	private static final byte[] recordEventRequestStartTag = DalberexProvider.toByteArray("<RecordEventRequest>\n");
	private static final byte[] recordEventRequestEndTag = DalberexProvider.toByteArray("</RecordEventRequest>\n");

	/**
	 * Complete element with a fixed value of 1.0, written only by writeVersionRequest.
	 */
	private static final byte[] messageVersionTag = DalberexProvider.toByteArray("<MessageVersion>1.0</MessageVersion>");

	private static final byte[] permissionsStartTag = DalberexProvider.toByteArray("<Permissions>\n");
	private static final byte[] permissionsEndTag = DalberexProvider.toByteArray("</Permissions>\n");

	private static final byte[] versionListStartTag = DalberexProvider.toByteArray("<VersionList>");
	
	private static final byte[] versionListEndTag = DalberexProvider.toByteArray("</VersionList>\n");

	/**
	 * Same text as versionStartTag, used for items inside VersionList, but its end tag adds a
	 * newline.
	 */
	private static final byte[] versionItemStartTag = DalberexProvider.toByteArray("<Version>");
	
	private static final byte[] versionItemEndTag = DalberexProvider.toByteArray("</Version>\n");

	
	/**
	 * Self-closing markers for a server-chosen key name and for the exportable and deletable
	 * flags.
	 */
	private static final byte[] randomKeyTag = DalberexProvider.toByteArray("<RandomKey/>\n");
	private static final byte[] exportableTag = DalberexProvider.toByteArray("<Exportable/>\n");
	private static final byte[] deletableTag = DalberexProvider.toByteArray("<Deletable/>\n");

	private static final byte[] deleteAllCustomAttributesTag = DalberexProvider.toByteArray("<DeleteAllCustomAttributes/>\n");
	private static final byte[] deleteCustomAttributeStartTag = DalberexProvider.toByteArray("<DeleteCustomAttribute>\n");
	private static final byte[] deleteCustomAttributeEndTag = DalberexProvider.toByteArray("</DeleteCustomAttribute>\n");

	/**
	 * Format and WrapFormat are distinct elements, used crosswise in writeKeyWrapRequest.
	 */
	private static final byte[] formatStartTag = DalberexProvider.toByteArray("<Format>");
	private static final byte[] formatEndTag = DalberexProvider.toByteArray("</Format>\n");
	private static final byte[] wrapFormatStartTag = DalberexProvider.toByteArray("<WrapFormat>");
	private static final byte[] wrapFormatEndTag = DalberexProvider.toByteArray("</WrapFormat>\n");

	private static final byte[] wrapPublicKeyStartTag = DalberexProvider.toByteArray("<WrapPublicKey>\n");
	private static final byte[] wrapPublicKeyEndTag = DalberexProvider.toByteArray("</WrapPublicKey>\n");

	/**
	 * Encloses the Base64 text of a password in export and import requests.
	 */
	private static final byte[] passwordStartTag = DalberexProvider.toByteArray("<Password>");

	private static final byte[] passwordEndTag = DalberexProvider.toByteArray("</Password>\n");

	private static final byte[] keyUsageRequestStartTag = DalberexProvider.toByteArray("<KeyUsageRequest>");

	private static final byte[] keyUsageRequestEndTag = DalberexProvider.toByteArray("</KeyUsageRequest>");
	
	/**
	 * Package-visible so other classes can frame tweak values with the same bytes.
	 */
	static final byte[] tweakDataStartTag = DalberexProvider.toByteArray("<TweakData>"); 
	static final byte[] tweakDataEndTag = DalberexProvider.toByteArray("</TweakData>"); 
	
	static final byte[] tweakAlgorithmStartTag = DalberexProvider.toByteArray("<TweakAlgorithm>"); 
	static final byte[] tweakAlgorithmEndTag = DalberexProvider.toByteArray("</TweakAlgorithm>"); 
	

	/**
	 * Encloses the byteArray2Hex text of an authentication tag.
	 */
	private static final byte[] authTagStartTag = DalberexProvider.toByteArray("<AuthTag>");

	private static final byte[] authTagEndTag = DalberexProvider.toByteArray("</AuthTag>\n");
	
	/**
	 * Encloses only the decimal AAD length; the AAD bytes follow with no closing element.
	 */
	private static final byte[] aadSizeStartTag = DalberexProvider.toByteArray("<AADSize>");

	private static final byte[] aadSizeEndTag = DalberexProvider.toByteArray("</AADSize>"); 

	private static final byte[] ownerStartTag = DalberexProvider.toByteArray("<Owner>"); 
	private static final byte[] ownerEndTag = DalberexProvider.toByteArray("</Owner>");

	private static final byte[] macStartTag = DalberexProvider.toByteArray("<MAC>"); 
	private static final byte[] macEndTag = DalberexProvider.toByteArray("</MAC>\n");

	/**
	 * Encloses the instance id written by writeBatchInsId.
	 */
	private static final byte[] dbInstanceStartTag = DalberexProvider.toByteArray("<DBINSTANCE>");

	private static final byte[] dbInstanceEndTag = DalberexProvider.toByteArray("</DBINSTANCE>\n");

	/**
	 * Marker that turns a KeyInfoRequest into a permission query.
	 */
	private static final byte[] getPermissionsTag = DalberexProvider.toByteArray("<GetPermissions/>");
}
