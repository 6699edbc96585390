/*
 * Builds KMIP request messages and sends them over a Connection. The messages cover creating,
 * registering, locating, reading, changing, linking, certifying, revoking, destroying and
 * encrypting with keys and other managed objects. Each public writer creates a RequestMessage
 * carrying a credential, adds batch items whose payloads come from private helpers for attributes,
 * templates and key blocks, then hands the message to writeRequest. writeRequest either queues the
 * message with KMIPBatch for a batching connection or encodes it, pretty-prints it and writes the
 * bytes. Writers that put a Locate before another operation request ordered processing, take fresh
 * batch ids from connection.nextRequestID, and return the id of the last item so the caller can
 * match the response.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeIndex;
import com.dalberex.internal.kmip.api.AttributeName;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.BatchItemId;
import com.dalberex.internal.kmip.api.BatchOrderOption;
import com.dalberex.internal.kmip.api.Certificate;
import com.dalberex.internal.kmip.api.CertificateRequest;
import com.dalberex.internal.kmip.api.CertificateRequestType;
import com.dalberex.internal.kmip.api.CertificateValue;
import com.dalberex.internal.kmip.api.CompromiseOccurenceDate;
import com.dalberex.internal.kmip.api.Credential;
import com.dalberex.internal.kmip.api.CryptographicAlgorithm;
import com.dalberex.internal.kmip.api.CryptographicAlgorithms;
import com.dalberex.internal.kmip.api.CryptographicAlgorithms.Algorithm;
import com.dalberex.internal.kmip.api.CryptographicLength;
import com.dalberex.internal.kmip.api.CryptographicParameters;
import com.dalberex.internal.kmip.api.CryptographicUsageMask.UsageMask;
import com.dalberex.internal.kmip.api.Data;
import com.dalberex.internal.kmip.api.IVCounterNonce;
import com.dalberex.internal.kmip.api.KMIPValueException;
import com.dalberex.internal.kmip.api.KeyBlock;
import com.dalberex.internal.kmip.api.KeyFormat;
import com.dalberex.internal.kmip.api.KeyMaterial;
import com.dalberex.internal.kmip.api.KeyValue;
import com.dalberex.internal.kmip.api.KeyWrappingData;
import com.dalberex.internal.kmip.api.LinkType;
import com.dalberex.internal.kmip.api.LinkedObjectIdentifier;
import com.dalberex.internal.kmip.api.ManagedObject;
import com.dalberex.internal.kmip.api.NameAttribute;
import com.dalberex.internal.kmip.api.NameType;
import com.dalberex.internal.kmip.api.NameValue;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.Offset;
import com.dalberex.internal.kmip.api.OperationTypes;
import com.dalberex.internal.kmip.api.PrivateKey;
import com.dalberex.internal.kmip.api.ProtocolVersion;
import com.dalberex.internal.kmip.api.PublicKey;
import com.dalberex.internal.kmip.api.RequestBatchItem;
import com.dalberex.internal.kmip.api.RequestHeader;
import com.dalberex.internal.kmip.api.RequestMessage;
import com.dalberex.internal.kmip.api.RequestPayload;
import com.dalberex.internal.kmip.api.RevocationMessage;
import com.dalberex.internal.kmip.api.RevocationReason;
import com.dalberex.internal.kmip.api.RevocationReasonCode;
import com.dalberex.internal.kmip.api.SecretData;
import com.dalberex.internal.kmip.api.SecretDataType;
import com.dalberex.internal.kmip.api.SymmetricKey;
import com.dalberex.internal.kmip.api.TemplateAttribute;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.ttlv.TTLVTag.TagValues;
import com.dalberex.internal.ttlv.decoder.KMIPDebugPrinter;
import com.dalberex.internal.kmip.api.AttributeNames.KMIPAttribute;
import com.dalberex.security.nae.KMIPKeyFormatTypes.KeyFormatType;
import com.dalberex.security.nae.KMIPNameAttribute.NameTypes;
import com.dalberex.security.nae.KMIPQueryFunction.Query;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Every member is static, and the logger is the only field, so nothing is kept between calls; each
 * writer builds its message from scratch and either writes it at once or gives it to KMIPBatch.
 */
public class KMIPRequest
{

	/**
	 * Shared by all writers for debug tracing of request assembly and for errors raised while
	 * encoding, pretty-printing or writing a request.
	 */
	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.KMIPRequest");

	/**
	 * Writes a KMIP CREATE request to the connection.
	 * @param connection
	 * @param id
	 * @param keyName
	 * @param keyType
	 * @param keyLength
	 * @param permissions
	 * @param algorithmName
	 * @param attrs
	 * @param credentials
	 * @throws IOException
	 */
	public static void writeKeyGenRequest(Connection connection, long id,
			KeyNameRequest keyName, ObjectType.ObjectTypes keyType,
			int keyLength, NAEPermission permissions[],
			AlgorithmName algorithmName, KMIPAttributes attrs, Credential credentials) throws IOException
	{

		// Set when the caller's attributes already hold a CryptographicUsageMask, so the default
		// Encrypt and Decrypt mask is not added as a second mask.
		boolean containsUsageMask = false;

		logger.debug("writeKeyGenRequest", "Assembling KMIP key gen request:");

		// The credential is passed in directly here, whereas most writers below derive it from a
		// session through getCredentials.
		RequestMessage create = new RequestMessage(credentials);
		// A single Create batch item with no batch id set on it.
		RequestBatchItem bi = new RequestBatchItem(
				OperationTypes.OperationType.Create);
		create.addBatchItem(bi);
		RequestPayload payload = new RequestPayload();
		ObjectType ot = new ObjectType(keyType);
		payload.add(ot);
		TemplateAttribute ta = new TemplateAttribute();
		payload.add(ta);
		bi.setRequestPayload(payload);
		// Template order is algorithm, then one ObjectGroup per permission, then name, then
		// length, then the caller's attributes. addPermissions throws NAEException for a
		// permission whose group is null, which stops the request before anything is written.
		Attribute attribute = createAlgorithmAttribute(algorithmName);
		ta.add(attribute);
		addPermissions(permissions, ta);
		attribute = createNameAttribute(keyName);
		ta.add(attribute);
		attribute = createLengthAttribute(keyLength);
		ta.add(attribute);

		// Caller attributes are appended as given, with no filtering, so an algorithm, name or
		// length among them is sent in addition to the ones built above.
		if (attrs != null) {
			for (Attribute attr : attrs.getAttributeList()) {
				ta.add(attr);
				// The check compares enum constants by identity, so only an attribute whose name
				// resolves to the CryptographicUsageMask constant counts; custom or unknown names
				// never match.
				if (attr.getAttributeName().getAttributeName() == KMIPAttribute.CryptographicUsageMask) {
					containsUsageMask = true;
				}
			}
		}
		// The default is the Encrypt and Decrypt bits OR-ed together. It is only added when the
		// caller supplied no usage mask, so a caller mask such as Sign alone is sent without the
		// default.
		if (!containsUsageMask) {
			addUsageMask(ta, UsageMask.Encrypt.getValue() | UsageMask.Decrypt.getValue());
		}
		writeRequest(connection, create, "writeKeyGenRequest", "KMIP Create Request");

	}

	/**
	 * Appends a CryptographicUsageMask attribute to the template. The mask arrives as a long built
	 * from UsageMask values and is narrowed to int, which keeps only its low 32 bits.
	 */
	private static void addUsageMask(TemplateAttribute ta, long mask) {
		Attribute um = new Attribute();
		um.setAttributeName(new AttributeName(KMIPAttribute.CryptographicUsageMask));
		um.setAttributeIndex(null);
		AttributeValue av = new AttributeValue();
		av.setIntegerVal((int)mask);
		um.setAttributeValue(av);
		ta.add(um);
	}

	/**
	 * Registers caller-supplied bytes as a SecretData object of the given type, named with an
	 * uninterpreted text name and placed in the permission groups. The key block uses the Opaque
	 * format and carries no algorithm or length, and the usage mask is Export only.
	 */
	public static void writeSecretDataRegisterRequest(Connection connection, long id,
			String name, NAEPermission permissions[], KMIPSecretData.SecretDataType type, byte[] material, Credential credentials) throws IOException  {

		logger.debug("writeSecretDataRegisterRequest", "Assembling KMIP register key request:");

		RequestMessage create = new RequestMessage(credentials);
		RequestBatchItem bi = new RequestBatchItem(
				OperationTypes.OperationType.Register);
		create.addBatchItem(bi);
		// The batch id is the caller's id written as decimal text, so id 42 becomes the bytes of
		// the string "42".
		bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
		RequestPayload payload = new RequestPayload();
		ObjectType ot = new ObjectType(ObjectType.ObjectTypes.SecretData);
		payload.add(ot);
		// write the template attribute
		TemplateAttribute ta = new TemplateAttribute();
		// Object groups go in before the name, giving the template the order groups, name, then
		// the Export usage mask.
		addPermissions(permissions, ta);
		// add name attribute
		Attribute attribute = new Attribute();
		AttributeName an = new AttributeName(KMIPAttribute.Name);
		attribute.setAttributeName(an);
		AttributeValue av = new AttributeValue();
		NameValue nameValue = new NameValue(name);
		av.addAttribute(nameValue);
		NameType nameType = new NameType(
				NameTypes.UninterpretedTextString);
		av.addAttribute(nameType);
		attribute.setAttributeValue(av);
		ta.add(attribute);
		payload.add(ta);
		// write the key bytes
		SecretData sd = new SecretData();
		KeyBlock kb = new KeyBlock();
		sd.setKeyBlock(kb);
		// The secret data type is set on the SecretData object itself rather than inside the key
		// block.
		sd.setSecretDataType(new SecretDataType(type));
		KeyFormat kft = new KeyFormat();
		// Opaque format marks the material as raw bytes with no defined structure, which is why no
		// cryptographic algorithm or length is set on this block.
		kft.setKeyFormatType(KeyFormatType.Opaque);
		kb.setKeyFormat(kft);
		KeyValue kv = new KeyValue();
		KeyMaterial km = new KeyMaterial();
		km.setKeyMaterial(material);
		kv.setKeyMaterial(km);
		kb.setKeyValue(kv);
		// add the usage mask
		addUsageMask(ta, UsageMask.Export.getValue());

		// The managed object follows the object type and template, the layout Register expects;
		// the cast picks the ManagedObject overload of add.
		payload.add((ManagedObject) sd);
		bi.setRequestPayload(payload);
		writeRequest(connection, create, "writeSecretDataRegisterRequest", "KMIP Secret Data Register Request");
	}


	/**
	 * Registers an encoded certificate under the given name in one ordered message whose single
	 * batch item has the fixed id "1". The template holds a Sign and Verify usage mask, the name,
	 * then the caller's template attributes, with no check for a second usage mask among them.
	 */
	public static void writeCertificateRegisterRequest(Connection connection, long id,
			String certificateId, NAEPermission permissions[], KMIPCertificateTypes certificateType,
			byte[] certificate, KMIPAttributes templateAttributes, NAESessionInterface session) throws IOException
	{

		logger.debug("writeCertificateRegisterRequest", "Assembling KMIP register key request:");
		byte[] encoded = null;
		// getCredentials yields null for a session that is not a KMIPSession, so the message then
		// carries no credential.
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		// A true batch order option tells the server to process batch items in the order they
		// appear.
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = new RequestBatchItem(
				OperationTypes.OperationType.Register);
		bi.setBatchId(new BatchItemId("1".getBytes()));

		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);

		ObjectType type = new ObjectType(ObjectType.ObjectTypes.Certificate);
		payload.add(type);

		// write the template attribute
		TemplateAttribute ta = new TemplateAttribute();
		payload.add(ta);

		// add common attributes
		AttributeValue av = new AttributeValue();
		// The Verify and Sign bits are OR-ed into one mask before being narrowed to int.
		av.setIntegerVal((int)(UsageMask.Verify.getValue() | UsageMask.Sign.getValue()));
		Attribute attribute = new Attribute(KMIPAttribute.CryptographicUsageMask, av);
		ta.add(attribute);

		// add id
		attribute = new Attribute();
		AttributeName an = new AttributeName(KMIPAttribute.Name);
		attribute.setAttributeName(an);
		av = new AttributeValue();
		NameValue nameValue = new NameValue(certificateId);
		av.addAttribute(nameValue);
		NameType nameType = new NameType(
				NameTypes.UninterpretedTextString);
		av.addAttribute(nameType);
		attribute.setAttributeValue(av);
		ta.add(attribute);

		if (templateAttributes != null) {
			for (Attribute templateAttribute : templateAttributes
					.getAttributeList()) {
				ta.add(templateAttribute);

			}
		}

		// The certificate type and the raw certificate bytes form the managed object, which comes
		// after the template in the payload.
		Certificate cert = new Certificate(certificateType
				, new CertificateValue(certificate));
		payload.add((ManagedObject) cert);
		// The batch item is added to the message only after its payload is fully built.
		requestMessage.addBatchItem(bi);
		// A failure in this encode is only logged. writeRequest encodes the message again and
		// passes any IOException on to the caller.
		try {
			encoded = requestMessage.encode();
		} catch (IOException e) {

			logger.error("writeCertificateRegisterRequest", e.getMessage(), e);
		}

		writeRequest(connection, requestMessage, "writeCertificateRegisterRequest", "KMIP Certificate Register Request");
		return;
	}


	/**
	 * Writes a KMIP Register request for the given key material.
	 * @param connection
	 * @param id
	 * @param keyName
	 * @param objectType
	 * @param keyLength
	 * @param permissions
	 * @param kmipAttributes
	 * @param algorithmName
	 * @param keyType
	 * @param keyMaterial
	 * @param session
	 * @throws IOException
	 */
	public static void writeKeyRegisterRequest(Connection connection, long id,
			KeyNameRequest keyName, ObjectType.ObjectTypes objectType, int keyLength,
			NAEPermission permissions[], KMIPAttributes kmipAttributes,
			String algorithmName, KeyFormatType keyType, byte[] keyMaterial, NAESessionInterface session) throws IOException {

		// Set only by the AddAttribute loop below; it suppresses the default Sign or Verify mask
		// for private and public keys.
		boolean containsUsageMask = false;
		// Set when any caller attribute is a KMIPKeyWrappingData, which switches a symmetric key
		// to the wrapped key-block path.
		boolean containKeyWrapData = false;

		logger.debug("writeKeyRegisterRequest", "Assembling KMIP register key request:");

		RequestMessage create = new RequestMessage(getCredentials(session));
		RequestBatchItem bi = new RequestBatchItem(
				OperationTypes.OperationType.Register);
		create.addBatchItem(bi);
		// The Register item's id is the caller's id in decimal text; the AddAttribute item further
		// down gets a fresh id from the connection.
		bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
		RequestPayload payload = new RequestPayload();
		ObjectType ot = new ObjectType(objectType);
		payload.add(ot);
		// write the template attribute
		TemplateAttribute ta = new TemplateAttribute();
		addPermissions(permissions, ta);
		// add name attribute
		if (keyName != null && keyName.getKeyName().trim().length() != 0) {
			Attribute attribute = new Attribute();
			AttributeName an = new AttributeName(KMIPAttribute.Name);
			attribute.setAttributeName(an);
			AttributeValue av = new AttributeValue();
			NameValue nameValue = new NameValue(keyName.getKeyName());
			av.addAttribute(nameValue);
			NameType nameType = new NameType(
					NameTypes.UninterpretedTextString);
			av.addAttribute(nameType);
			attribute.setAttributeValue(av);
			ta.add(attribute);
		}

		// From the caller's attributes only the usage mask goes into the Register template; the
		// writable ones are sent again in the AddAttribute item built below.
		if (kmipAttributes != null) {
			for (Attribute attr : kmipAttributes.getAttributeList()) {
				if (attr.getAttributeName().getAttributeName() == KMIPAttribute.CryptographicUsageMask) {
					ta.add(attr);
				}

				if (attr instanceof KMIPKeyWrappingData) {
					containKeyWrapData = true;
				}
			}
		}

		payload.add(ta);

		// The algorithm is looked up by name once and written into the key block whatever the
		// object type.
		Algorithm alg = CryptographicAlgorithms
				.findByName(algorithmName);
		// Private and public keys are always built unwrapped. Any other object type is built as a
		// SymmetricKey, wrapped only when KMIPKeyWrappingData was found among the attributes.
		if (objectType == ObjectType.ObjectTypes.PrivateKey) {
			addKeyToPayload(new PrivateKey(), payload, keyMaterial, keyLength,
					alg, keyType);
		} else if (objectType == ObjectType.ObjectTypes.PublicKey) {
			addKeyToPayload(new PublicKey(), payload, keyMaterial, keyLength,
					alg, keyType);
		} else {
			if (containKeyWrapData) {
				addWrappedKeyToPayload(new SymmetricKey(), payload, keyMaterial, keyLength, alg, keyType, kmipAttributes);
			} else {
				addKeyToPayload(new SymmetricKey(), payload, keyMaterial, keyLength,
						alg, keyType);
			}
		}
		bi.setRequestPayload(payload);

		// When attributes were given, a second AddAttribute item carries them. It has no unique
		// identifier, so under KMIP the server applies it to the object the Register item just
		// created, through the ID placeholder.
		if (kmipAttributes != null) {
			// Create Batch item

			bi = new RequestBatchItem(OperationTypes.OperationType.AddAttribute);
			// This id is drawn from the connection, so it differs from the caller's id used by the
			// Register item.
			bi.setBatchId(new BatchItemId(Long.toString(connection.nextRequestID()).getBytes()));
			create.addBatchItem(bi);
			payload = new RequestPayload();
			bi.setRequestPayload(payload);
			// add the attributes
			for (Attribute attr : kmipAttributes.getAttributeList()) {
				// Attributes whose name has no known KMIPAttribute constant are skipped entirely
				// here.
				if (attr.getAttributeName().getAttributeName() != null) {
					// Read-only attributes are left out of AddAttribute, but a usage mask among
					// them still counts for the check below.
					if (!attr.getAttributeName().getAttributeName().isReadOnly()){
						// add the attribute
						attr.setAttributeIndex(null);
						payload.add(attr);
					}
					// check if there is a usage mask
					if (attr.getAttributeName().getAttributeName() == KMIPAttribute.CryptographicUsageMask) {
						containsUsageMask = true;
					}
				}

			}
		}

		// Default masks are Sign for a private key and Verify for a public key; symmetric and
		// other types get none. The mask is added to the template, which is already in the
		// payload.
		if (!containsUsageMask) {
			if (objectType == ObjectType.ObjectTypes.PrivateKey) {
				addUsageMask(ta, UsageMask.Sign.getValue());
			} else if (objectType == ObjectType.ObjectTypes.PublicKey) {
				addUsageMask(ta, UsageMask.Verify.getValue());
			}
		}

		writeRequest(connection, create, "writeKeyRegisterRequest", "KMIP Register Request");
	}


	/**
	 * Registers key material against a named template and adds only a Name to the template. Length
	 * and algorithm in the key block are fixed by object type: 1024 and RSA for private or public
	 * keys, and 256 and AES for anything else.
	 */
	public static void writeKeyTemplateRegisterRequest(Connection connection, long id,
			String keyName, String templateName, ObjectType.ObjectTypes objectType,
			KeyFormatType keyType, byte[] keyMaterial, NAESessionInterface session) throws IOException {

		logger.debug("writeKeyTemplateRegisterRequest", "Assembling KMIP register key request:");

		RequestMessage create = new RequestMessage(getCredentials(session));
		RequestBatchItem bi = new RequestBatchItem(
				OperationTypes.OperationType.Register);
		create.addBatchItem(bi);
		bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
		RequestPayload payload = new RequestPayload();
		ObjectType ot = new ObjectType(objectType);
		payload.add(ot);
		// write the template attribute
		TemplateAttribute ta = new TemplateAttribute(templateName);
		payload.add(ta);

		// add name attribute
		Attribute attribute = new Attribute();
		AttributeName an = new AttributeName(KMIPAttribute.Name);
		attribute.setAttributeName(an);
		AttributeValue av = new AttributeValue();
		NameValue nameValue = new NameValue(keyName);
		av.addAttribute(nameValue);
		NameType nameType = new NameType(
				NameTypes.UninterpretedTextString);
		av.addAttribute(nameType);
		attribute.setAttributeValue(av);
		ta.add(attribute);

		// add key data
		if (objectType == ObjectType.ObjectTypes.PrivateKey) {
			addKeyToPayload(new PrivateKey(), payload, keyMaterial, 1024,
					Algorithm.rsa, keyType);
		} else if (objectType == ObjectType.ObjectTypes.PublicKey) {
			addKeyToPayload(new PublicKey(), payload, keyMaterial, 1024,
					Algorithm.rsa, keyType);
		} else {
			addKeyToPayload(new SymmetricKey(), payload, keyMaterial, 256,
					Algorithm.aes, keyType);
		}
		bi.setRequestPayload(payload);

		writeRequest(connection, create, "writeKeyTemplateRegisterRequest", "KMIP Template Register Request");

	}

	/**
	 * Builds an unwrapped key block from the format, length, algorithm and raw material, attaches
	 * it to the managed object and appends the object to the payload. An object that is none of
	 * the three key types fails the final cast with ClassCastException.
	 */
	private static void addKeyToPayload(ManagedObject managedObject, RequestPayload payload,
			byte[] keyMaterial, int keyLength,
			Algorithm alg, KeyFormatType type) throws IOException {
		if (managedObject instanceof PrivateKey) {
			managedObject = (PrivateKey) managedObject;
		} else if (managedObject instanceof PublicKey) {
			managedObject = (PublicKey) managedObject;
		} else {
			managedObject = (SymmetricKey) managedObject;
		}
		KeyBlock kb = new KeyBlock();
		managedObject.setKeyBlock(kb);
		KeyFormat kft = new KeyFormat();
		kft.setKeyFormatType(type);
		kb.setKeyFormat(kft);
		CryptographicLength cl = new CryptographicLength();
		cl.setCryptographicLength(keyLength);
		kb.setCryptographicLength(cl);
		CryptographicAlgorithm ca = new CryptographicAlgorithm();
		ca.setCryptographicAlgorithm(alg);
		kb.setCryptographicAlgorithm(ca);
		KeyValue kv = new KeyValue();
		KeyMaterial km = new KeyMaterial();
		km.setKeyMaterial(keyMaterial);
		kv.setKeyMaterial(km);
		kb.setKeyValue(kv);

		payload.add(managedObject);
	}

	/**
	 * Works like addKeyToPayload, but also sets key wrapping data on the block for each
	 * KMIPKeyWrappingData found in attrs. If there are several, the last one is kept. attrs must
	 * not be null.
	 */
	private static void addWrappedKeyToPayload(ManagedObject managedObject,
			RequestPayload payload, byte[] keyMaterial, int keyLength,
			Algorithm alg, KeyFormatType type, KMIPAttributes attrs) throws IOException {

		if (managedObject instanceof PrivateKey) {
			managedObject = (PrivateKey) managedObject;
		} else if (managedObject instanceof PublicKey) {
			managedObject = (PublicKey) managedObject;
		} else {
			managedObject = (SymmetricKey) managedObject;
		}
		KeyBlock keyBlock = new KeyBlock();
		managedObject.setKeyBlock(keyBlock);
		KeyFormat keyFormat = new KeyFormat();
		keyFormat.setKeyFormatType(type);
		keyBlock.setKeyFormat(keyFormat);
		CryptographicLength cryptographicLength = new CryptographicLength();
		cryptographicLength.setCryptographicLength(keyLength);
		keyBlock.setCryptographicLength(cryptographicLength);
		CryptographicAlgorithm cryptographicAlgorithm = new CryptographicAlgorithm();
		cryptographicAlgorithm.setCryptographicAlgorithm(alg);
		keyBlock.setCryptographicAlgorithm(cryptographicAlgorithm);
		KeyValue keyValue = new KeyValue();
		KeyMaterial keyMaterial2 = new KeyMaterial();
		keyMaterial2.setKeyMaterial(keyMaterial);
		keyValue.setKeyMaterial(keyMaterial2);
		for (Attribute att : attrs.getAttributeList()) {
			if(att instanceof KMIPKeyWrappingData){
				// A wrapped key value is sent as a plain byte string rather than a key value
				// structure, so the structure flag is cleared before the wrapping data is set.
				keyValue.setStructure(false);
				keyBlock.setKeyWrappingData(new KeyWrappingData((KMIPKeyWrappingData) att));
			}
		}
		keyBlock.setKeyValue(keyValue);

		payload.add(managedObject);
	}

	/**
	 * Turns each non-null permission into an ObjectGroup attribute holding its group name. A null
	 * array or null entries are skipped, duplicate groups are sent as given, and a null group
	 * throws NAEException after the earlier groups have already been added to the template.
	 */
	private static void addPermissions(NAEPermission[] permissions,
			TemplateAttribute ta) throws NAEException {
		if (permissions == null) {
			return;
		}
		for (NAEPermission naep : permissions) {
			if (naep != null) {
				if (naep.group == null) {
					throw new NAEException("Group name cannot be null");
				}
				AttributeValue av = new AttributeValue();
				av.setTextStringVal(naep.group);
				Attribute attribute = new Attribute(
						KMIPAttribute.ObjectGroup, av);
				ta.add(attribute);
			}

		}
	}

	/**
	 * Builds a CryptographicLength attribute; KMIP gives this length in bits, for example 256 for
	 * an AES-256 key.
	 */
	private static Attribute createLengthAttribute(int keyLength) {
		AttributeValue av = new AttributeValue();
		av.setIntegerVal(keyLength);
		Attribute attribute = new Attribute(
				KMIPAttribute.CryptographicLength, av);
		return attribute;

	}

	/**
	 * Builds a Name attribute whose value holds the key name followed by the uninterpreted text
	 * name type; keyName must not be null.
	 */
	public static Attribute createNameAttribute(KeyNameRequest keyName) {
		new NameAttribute(keyName.getKeyName(),
				new NameType(NameTypes.UninterpretedTextString));
		AttributeValue av = new AttributeValue();
		NameValue nv = new NameValue(keyName.getKeyName());
		av.add(nv);
		NameType nt = new NameType(NameTypes.UninterpretedTextString);
		av.add(nt);
		Attribute attribute = new Attribute(KMIPAttribute.Name,
				av);
		return attribute;
	}

	/**
	 * The algorithm name is resolved through CryptographicAlgorithms.findByName, and the
	 * enumeration value of the match becomes the attribute value.
	 */
	private static Attribute createAlgorithmAttribute(
			AlgorithmName algorithmName) {
		AttributeValue av = new AttributeValue();
		av.setEnumerationVal(CryptographicAlgorithms.findByName(
				algorithmName.getAlgorithmName()).getValue());
		Attribute attribute = new Attribute(
				KMIPAttribute.CryptographicAlgorithm, av);
		return attribute;
	}

	/**
	 * Writes the whole encoded message and flushes so it leaves the client before a response is
	 * awaited. The stream stays open because it belongs to the connection and is reused by later
	 * requests.
	 */
	private static void writeBytes(Connection connection, byte[] encoded)
			throws IOException {
		OutputStream os = connection.getOutputStream();
		os.write(encoded);
		os.flush();
	}

	/**
	 * Writes an already constructed, encoded KMIP request. This method does not
	 * validate that kmipRequest is a valid KMIP request.
	 *
	 * @param connection
	 * @param kmipRequest
	 * @throws IOException
	 */
	public static void writeRawRequest(Connection connection, byte[] kmipRequest)
			throws IOException {
		// Goes straight to the stream, skipping the KMIPBatch queuing and debug printing done in
		// writeRequest.
		writeBytes(connection, kmipRequest);
	}

	/**
	 * Sends a Locate by name and a Get in one ordered message. The Get has no identifier, so the
	 * server takes the Locate result through the ID placeholder. The return value is the Get's
	 * batch id, the one the key arrives under.
	 */
	public static Long writeGetKeyRequest(Connection connection, String keyName, NAESessionInterface session)
			throws IOException {
		long batchID = connection.nextRequestID();
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));

		RequestBatchItem bi = createLocateItem(batchID, keyName);
		requestMessage.addBatchItem(bi);
		// Get key
		batchID = connection.nextRequestID();
		// A null format leaves KeyFormat out of the Get, so the server returns the key in its
		// default format.
		bi = createGetItem(batchID, (KeyFormatType) null);
		requestMessage.addBatchItem(bi);
		writeRequest(connection, requestMessage, "writeGetKeyRequest", "KMIP Get Key Request");
		return batchID;
	}

    /**
     * Only a KMIPSession carries a credential; any other session, including null, gives a message
     * with a null credential.
     */
    protected static Credential getCredentials(NAESessionInterface _session) {
	if(!(_session instanceof KMIPSession)) {
	    return null;
	}
	return ((KMIPSession)_session).getCredentials();
    }

	/**
	 * Same as writeGetKeyRequest but asks for the key in the given format; a null kft gives the
	 * same message as writeGetKeyRequest. It logs under the writeGetKeyRequest name.
	 */
	public static Long writeGetKeyRequestWithFormat(Connection connection, String keyName,
			KeyFormatType kft, NAESessionInterface session) throws IOException {
		long batchID = connection.nextRequestID();
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));

		RequestBatchItem bi = createLocateItem(batchID, keyName);
		requestMessage.addBatchItem(bi);
		// Get key
		batchID = connection.nextRequestID();
		bi = createGetItem(batchID, kft);
		requestMessage.addBatchItem(bi);
		writeRequest(connection, requestMessage, "writeGetKeyRequest", "KMIP Get Key Request");
		return batchID;
	}

	/**
	 * Builds a Get with no unique identifier, so it acts on the object found by an earlier item in
	 * the same message. A KeyFormat is added only when one is requested, otherwise the payload
	 * stays empty.
	 */
	private static RequestBatchItem createGetItem(long batchID, KeyFormatType kft) {
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Get);
		bi.setBatchId(new BatchItemId(Long.toString(batchID).getBytes()));
		RequestPayload payload = new RequestPayload();
		if (kft != null) {
			payload.add(new KeyFormat(kft));
		}
		bi.setRequestPayload(payload);
		return bi;
	}

	/**
	 * A Locate whose only search criterion is the Name attribute; the identifiers it finds feed
	 * the later items of the same ordered message.
	 */
	private static RequestBatchItem createLocateItem(long batchID, String keyName) {
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Locate);
		bi.setBatchId(new BatchItemId(Long.toString(batchID).getBytes()));
		RequestPayload payload = new RequestPayload();
		// add name attribute
		Attribute attribute = buildNameAttribute(keyName);
		payload.add(attribute);
		bi.setRequestPayload(payload);
		return bi;
	}

	/**
	 * Asks for the Name and ObjectType attributes of one object, picked by its unique identifier
	 * rather than by an earlier Locate.
	 */
	private static RequestBatchItem createGetAttributesItem(long batchID, String UID) {
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.GetAttributes);
		bi.setBatchId(new BatchItemId(Long.toString(batchID).getBytes()));
		RequestPayload payload = new RequestPayload();
		// ask for the name and object type of the given object
		UniqueIdentifier uid = new UniqueIdentifier(UID);
		payload.add(uid);
		AttributeName an = new AttributeName(KMIPAttribute.Name);
		payload.add(an);
		AttributeName objtype = new AttributeName(KMIPAttribute.ObjectType);
		payload.add(objtype);
		bi.setRequestPayload(payload);
		return bi;
	}

	/**
	 * Builds the same Name structure as createNameAttribute, the name value followed by the
	 * uninterpreted text type, but from a plain string for use as a Locate criterion.
	 */
	private static Attribute buildNameAttribute(String keyName) {
		Attribute attribute = new Attribute();
		AttributeName an = new AttributeName(KMIPAttribute.Name);
		attribute.setAttributeName(an);
		AttributeValue av = new AttributeValue();
		NameValue nameValue = new NameValue(keyName);
		av.addAttribute(nameValue);
		NameType nameType = new NameType(
				NameTypes.UninterpretedTextString);
		av.addAttribute(nameType);
		attribute.setAttributeValue(av);
		return attribute;
	}

	/**
	 * Sends the key gen key pair request
	 *
	 * @param connection
	 * @param id
	 * @param keyName
	 * @param keyType
	 * @param keyLength
	 * @param naepermissions
	 * @param algorithmName
	 * @param attrs
	 * @param customAttrs
	 * @param credential
	 * @throws IOException
	 */
	public static void writeKeyPairGenRequest(Connection connection, long id,
			KeyNameRequest keyName, ObjectType.ObjectTypes keyType,
			int keyLength, NAEPermission naepermissions[],
			AlgorithmName algorithmName, KMIPAttributes attrs, KMIPAttributes customAttrs, Credential credential)
			throws IOException {

		logger.debug("writeKeyPairGenRequest", "Assembling KMIP key gen request:");

		// The credential is passed in directly, and the CreateKeyPair item is sent without a batch
		// id.
		RequestMessage create = new RequestMessage(credential);
		RequestBatchItem bi = new RequestBatchItem(
				OperationTypes.OperationType.CreateKeyPair);
		create.addBatchItem(bi);
		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);
		// Payload order is the common template, holding algorithm, length and groups, then the
		// private-key template, then the public-key template.
		payload.add(buildCommonTemplate(keyLength, algorithmName, naepermissions));
		// Both names come from one base name plus a configured suffix; base name "k1" becomes "k1"
		// followed by Config.s_privateKeyGenSuffix for the private key. keyName must not be null.
		payload.add(buildPrivateKeyTemplate(keyName.getKeyName()));
		payload.add(buildPublicKeyTemplate(keyName.getKeyName()));
		writeRequest(connection, create, "writeKeyPairGenRequest", "KMIP Key Pair Generate Request");
	}

	/**
	 * Retagging as CommonTemplateAttribute makes the algorithm, length and group attributes apply
	 * to both keys of the pair.
	 */
	private static TemplateAttribute buildCommonTemplate(int keyLength,
			AlgorithmName algorithmName, NAEPermission naepermissions[]) {
		// build template
		TemplateAttribute ta = new TemplateAttribute();
		ta.setTag(TagValues.CommonTemplateAttribute);
		Attribute attribute = createAlgorithmAttribute(algorithmName);
		ta.add(attribute);
		attribute = createLengthAttribute(keyLength);
		ta.add(attribute);
		addPermissions(naepermissions, ta);
		return ta;
	}

	/**
	 * The private key gets the base name with the private suffix and a Sign-only usage mask.
	 */
	private static TemplateAttribute buildPrivateKeyTemplate(String name) {
		TemplateAttribute ta = new TemplateAttribute();
		ta.setTag(TagValues.PrivateKeyTemplateAttribute);
		// add name attribute private key
		NameType nameType = new NameType(
				NameTypes.UninterpretedTextString);
		NameValue nameValue = new NameValue(name
				+ Config.s_privateKeyGenSuffix);
		AttributeValue av = new AttributeValue();
		av.addAttribute(nameValue);
		av.addAttribute(nameType);
		Attribute attribute = new Attribute(KMIPAttribute.Name, av);
		ta.add(attribute);
		// add the usage mask
		addUsageMask(ta,UsageMask.Sign.getValue());
		return ta;
	}

	/**
	 * The public key gets the base name with the public suffix and a Verify-only usage mask.
	 */
	private static TemplateAttribute buildPublicKeyTemplate(String name) {
		TemplateAttribute ta = new TemplateAttribute();
		ta.setTag(TagValues.PublicKeyTemplateAttribute);
		// add name attribute public key
		NameType nameType = new NameType(
				NameTypes.UninterpretedTextString);
		NameValue nameValue = new NameValue(name
				+ Config.s_publicKeyGenSuffix);
		AttributeValue av = new AttributeValue();
		av.addAttribute(nameValue);
		av.addAttribute(nameType);
		Attribute attribute = new Attribute(KMIPAttribute.Name, av);

		ta.add(attribute);
		// add the usage mask
		addUsageMask(ta,UsageMask.Verify.getValue());
		return ta;
	}

	/**
	 * Locates the object by name using the caller's id, then sends a GetAttributeList with a fresh
	 * id and returns that second id. keyName must not be null.
	 */
	public static long writeAttributeListRequest(Connection connection, long id,
			KeyNameRequest keyName, NAESessionInterface session) throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = createLocateItem(id, keyName.getKeyName());
		requestMessage.addBatchItem(bi);
		id = connection.nextRequestID();
		bi = new RequestBatchItem(OperationTypes.OperationType.GetAttributeList);
		bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
		// The empty payload leaves out the unique identifier, so GetAttributeList applies to the
		// object found by the Locate.
		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);
		requestMessage.addBatchItem(bi);
		writeRequest(connection, requestMessage, "writeAttributeListRequest", "Writing KMIP Attribute List Request");
		return id;
	}

	/**
	 * A single Locate that uses the caller's attributes as search criteria; a null list sends a
	 * Locate with no criteria. Returns the id it was given.
	 */
	public static long writeLocateRequest(Connection connection, long id,
			ArrayList<Attribute> queryAttrs, NAESessionInterface session) throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Locate);
		bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
		requestMessage.addBatchItem(bi);
		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);
		if (queryAttrs != null) {
			for (Attribute attr : queryAttrs) {
				payload.add(attr);
			}
		}
		writeRequest(connection, requestMessage, "writeLocateRequest", "Writing KMIP Locate Request");
		return id;
	}

	/**
	 * Locates the object by name, then sends GetAttributes for the listed names and returns the
	 * GetAttributes id. Each entry must be a KMIPAttribute or a String, otherwise a
	 * ClassCastException is thrown; a null list sends no names, which KMIP treats as a request for
	 * all attributes.
	 */
	public static long writeGetAttributesRequest(Connection connection, long id, String name,
			ObjectType.ObjectTypes type, ArrayList queryAttrs, NAESessionInterface session)
					throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Locate);
		bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
		requestMessage.addBatchItem(bi);
		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);
		// add name attribute
		Attribute attribute = buildNameAttribute(name);
		payload.add(attribute);

		id = connection.nextRequestID();
		bi = new RequestBatchItem(OperationTypes.OperationType.GetAttributes);
		bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
		payload = new RequestPayload();
		bi.setRequestPayload(payload);

		if(queryAttrs != null) {
		    for(Object attr : queryAttrs) {
		        AttributeName queryName;
		        // KMIPAttribute entries become standard attribute names, while String entries are
		        // passed as literal names, for custom attributes.
		        if(attr instanceof KMIPAttribute) {
		            queryName = new AttributeName((KMIPAttribute)attr);
		        } else {
		            queryName = new AttributeName((String)attr);
		        }
		        payload.add(queryName);
		    }
		}

		requestMessage.addBatchItem(bi);
		writeRequest(connection, requestMessage, "writeGetAttributesRequest", "Writing KMIP Get Attributes Request");
		return id;
	}

	/**
	 * Sends a Get by unique identifier that also carries any KMIPKeyWrapSpecification entries from
	 * attrs, so the server returns the key wrapped as specified. All other attributes are ignored,
	 * and a null attrs sends a plain Get.
	 */
	public static long writeWrapKeyAttributeRequest(Connection connection, long id,
			String UID, KMIPAttributes attrs, NAESessionInterface session) throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Get);
		bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
		requestMessage.addBatchItem(bi);
		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);
		UniqueIdentifier uid = new UniqueIdentifier(UID);
		payload.add(uid);

		if(attrs != null) {
		    for(Attribute attr : attrs.getAttributeList()) {
                if (attr != null && attr instanceof KMIPKeyWrapSpecification) {
                    payload.add(attr);
                }
		    }
		}
		writeRequest(connection, requestMessage, "writeWrapKeyAttributeRequest", "Writing KMIP Wrap key Attributes Request");
		return id;
	}

	/**
	 * Lists the client's versions in the given order as ProtocolVersion entries. A null or empty
	 * array sends an empty payload, which KMIP treats as a request for every version the server
	 * supports. The batch item has no id, and requestID is returned unchanged.
	 */
	public static long writeDiscoverVersionsRequest(Connection connection, long requestID,
			String[] clientKMIPVersions, NAESessionInterface session) throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader requestHeader = requestMessage.getRequestHeader();
		requestHeader.setBatchOrderOption(new BatchOrderOption(true));
		
		RequestBatchItem requestBatchItem = new RequestBatchItem(
				OperationTypes.OperationType.DiscoverVersions);
		requestMessage.addBatchItem(requestBatchItem);
		
		RequestPayload payload = new RequestPayload();
		requestBatchItem.setRequestPayload(payload);
		
		ProtocolVersion protocolVersion;
		
		if(null != clientKMIPVersions && clientKMIPVersions.length > 0) {
			for (String version : clientKMIPVersions) {
				try{
					// Each entry is split on a literal dot; "1.2" gives major 1 and minor 2. "1"
					// fails on the missing minor part, "1.x" fails to parse, and both throw
					// NAEException. Parts after the second, as in "1.2.3", are ignored.
					String[] majorMinorversion = version.split("[.]");
					protocolVersion = new ProtocolVersion(Integer.parseInt(majorMinorversion[0]),Integer.parseInt(majorMinorversion[1]));
					payload.add(protocolVersion);
				} catch (NumberFormatException nfe) {
					throw new NAEException("Supplied version format is not correct. Correct format is <MajorVersion>.<MinorVersion> like [1.2]");
				} catch (ArrayIndexOutOfBoundsException indexException) {
					throw new NAEException("Supplied version format is not correct. Correct format is <MajorVersion>.<MinorVersion> like [1.2]");
				} catch(NullPointerException ne) {
					throw new NAEException("Null protocol version not supported");
				} catch (Exception e) {
					throw new NAEException(e.getMessage());
				}
			}
		}
		
		writeRequest(connection, requestMessage, "writeDiscoverVersionsRequest", "Writing KMIP Discover Versions Request");
		return requestID;
	}

	/**
	 * Locates the object by name, then adds one AddAttribute item per attribute, each with a fresh
	 * id and no identifier, so each applies to the located object. Returns the last id, or the
	 * Locate id when attrs is empty; attrs must not be null.
	 */
	public static long writeAddAttributesRequest(Connection connection, long id, String name,
			ObjectType.ObjectTypes type, KMIPAttributes attrs, NAESessionInterface session) throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Locate);
		bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
		requestMessage.addBatchItem(bi);
		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);
		// add name attribute
		Attribute attribute = buildNameAttribute(name);
		payload.add(attribute);


		for (Attribute attr : attrs.getAttributeList()) {
			id = connection.nextRequestID();
			bi = new RequestBatchItem(OperationTypes.OperationType.AddAttribute);
			bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
			payload = new RequestPayload();
			bi.setRequestPayload(payload);
			// add the attribute
			attr.setAttributeIndex(null);
			payload.add(attr);
			requestMessage.addBatchItem(bi);
		}
		writeRequest(connection, requestMessage, "writeAddAttributesRequest", "Writing KMIP Add Attributes Request");
		return id;
	}

	/**
	 * Locates the object by name, then adds one ModifyAttribute item per attribute, each with a
	 * fresh id and acting on the located object. Returns the last id, or the Locate id when attrs
	 * is empty.
	 */
	public static long writeModifyAttributesRequest(Connection connection, long id, String name,
			ObjectType.ObjectTypes type, KMIPAttributes attrs, NAESessionInterface session) throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Locate);
		bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
		requestMessage.addBatchItem(bi);
		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);
		// add name attribute
		Attribute attribute = buildNameAttribute(name);
		payload.add(attribute);


		for (Attribute attr : attrs.getAttributeList()) {
			id = connection.nextRequestID();
			bi = new RequestBatchItem(OperationTypes.OperationType.ModifyAttribute);
			bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
			payload = new RequestPayload();
			bi.setRequestPayload(payload);
			// add the attribute
			if (attr.getAttributeIndex() == null) {
				attr.setAttributeIndex(new AttributeIndex(0));
			}
			payload.add(attr);
			requestMessage.addBatchItem(bi);
		}
		writeRequest(connection, requestMessage, "writeModifyAttributesRequest", "Writing KMIP Modify Attributes Request");
		return id;
	}

	/**
	 * Locates the object by name, then sends one DeleteAttribute per entry carrying only the
	 * attribute name and index, never the value. A missing index means index 0. Returns the last
	 * id, or the Locate id when the list is empty.
	 */
	public static long writeDeleteAttributesRequest(Connection connection, long id, String name,
			ObjectType.ObjectTypes type, KMIPAttributes deleteAttrs, NAESessionInterface session) throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Locate);
		bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
		requestMessage.addBatchItem(bi);
		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);
		// add name attribute
		Attribute attribute = buildNameAttribute(name);
		payload.add(attribute);

		for (Attribute attr : deleteAttrs.getAttributeList()) {
			id = connection.nextRequestID();
			bi = new RequestBatchItem(OperationTypes.OperationType.DeleteAttribute);
			bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
			payload = new RequestPayload();
			bi.setRequestPayload(payload);
			payload.add(attr.getAttributeName());
			if (attr.getAttributeIndex() != null) {
				payload.add(attr.getAttributeIndex());
			} else {
				payload.add(new AttributeIndex(0));
			}
			requestMessage.addBatchItem(bi);
		}
		writeRequest(connection, requestMessage, "writeDeleteAttributesRequest", "Writing KMIP Modify Attributes Request");
		return id;
	}

	/**
	 * A single GetAttributes for the Name and ObjectType of the object with this identifier, sent
	 * under the caller's id, which is returned.
	 */
	public static long writeTypeNameRequest(Connection connection, long id, String UID, NAESessionInterface session)
			throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = createGetAttributesItem(id, UID);
		requestMessage.addBatchItem(bi);
		writeRequest(connection, requestMessage, "writeTypeNameRequest", "Writing KMIP type name request");
		return id;
	}

	/**
	 * A single Locate by name under the caller's id, which is returned as given.
	 */
	public static long writeOldLocateRequest(Connection connection, long id,
			KeyNameRequest keyName, NAESessionInterface _session) throws IOException
			 {
		RequestMessage requestMessage = new RequestMessage(getCredentials(_session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = createLocateItem(id, keyName.getKeyName());
		requestMessage.addBatchItem(bi);
		writeRequest(connection, requestMessage, "writeOldLocateRequest", "Writing KMIP Locate Key Request");
		return id;
	}

	/**
	 * Delegates to the String overload using the key name; keyName must not be null.
	 */
	public static long writeDelRequest(Connection connection, long id,
		    KeyNameRequest keyName, NAESessionInterface session) throws IOException
    {
	return writeDelRequest(connection, id, keyName.getKeyName(), session);
    }
    /**
     * Locates the object by name, then sends a Destroy with an empty payload so it destroys the
     * located object. Returns the Destroy's batch id.
     */
    public static long writeDelRequest(Connection connection, long id,
	    String keyName, NAESessionInterface session) throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = createLocateItem(id, keyName);
		requestMessage.addBatchItem(bi);
		id = connection.nextRequestID();
		bi = new RequestBatchItem(OperationTypes.OperationType.Destroy);
		bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);
		requestMessage.addBatchItem(bi);
		writeRequest(connection, requestMessage, "writeDelRequest", "Writing KMIP Destroy Key Request");
		return id;
	}

	/**
	 * A single Destroy by unique identifier, with no Locate, under the caller's id.
	 */
	public static long writeDelUIDRequest(Connection connection, long id,
			String UID, NAESessionInterface session) throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Destroy);
		bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
		RequestPayload payload = new RequestPayload();
		UniqueIdentifier uid = new UniqueIdentifier(UID);
		payload.add(uid);
		bi.setRequestPayload(payload);
		requestMessage.addBatchItem(bi);
		writeRequest(connection, requestMessage, "writeDelUIDRequest", "Writing KMIP Destroy UID Request");
		return id;
	}

	/**
	 * Sends one AddAttribute on the object privateId names, adding a Link of the given type that
	 * points at publicId's identifier. Only that object gets the link; publicId's object is not
	 * changed by this request.
	 */
	public static void writeLinkRequest(Connection conn, UniqueIdentifier privateId,
			UniqueIdentifier publicId, long requestID, KMIPLinkAttribute.LinkTypes link, NAESessionInterface session) throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.AddAttribute);
		bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
		requestMessage.addBatchItem(bi);
		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);
		payload.add(privateId);
		Attribute attribute = new Attribute();
		AttributeName an = new AttributeName(KMIPAttribute.Link);
		attribute.setAttributeName(an);
		LinkType lt = new LinkType(link);
		LinkedObjectIdentifier loi = new LinkedObjectIdentifier(publicId
				.getUniqueIdentifier());
		AttributeValue av = new AttributeValue();
		av.addAttribute(lt);
		av.addAttribute(loi);

		attribute.setAttributeValue(av);
		payload.add(attribute);
		writeRequest(conn, requestMessage, "writeLinkRequest", "Writing KMIP Link Request");
	}

	/**
	 * Sends one Query holding one KMIPQueryFunction per entry, in list order; qList must not be
	 * null. An IOException while writing is logged and rethrown wrapped in NAEException. Returns
	 * the caller's id.
	 */
	public static long writeQueryRequest(Connection conn, long requestID, ArrayList<Query> qList, NAESessionInterface session )
			throws NAEException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Query);
		bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
		requestMessage.addBatchItem(bi);
		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);

		for(Query q : qList) {
			KMIPQueryFunction qf = new KMIPQueryFunction(q);
			payload.add(qf);
		}

		try{
			writeRequest(conn, requestMessage, "writeQueryRequest", "Writing KMIP Link Request");
		}catch(IOException e){
			logger.error("writeQueryRequest", "Exception while writing KMIP Query Request {}", e);
			throw new NAEException("Exception while writing KMIP Query Request", e);

		}
		return requestID;
	}

	/**
	 * One Destroy per identifier, each with its own fresh id, all in one ordered message. An empty
	 * list sends a message with no batch items, and the ids are not returned.
	 */
	public static void writeDelBatchUIDRequest(Connection conn, List<String> UIDs, NAESessionInterface session) throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		for(String UID : UIDs) {
			long id = conn.nextRequestID();
			RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Destroy);
			bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
			RequestPayload payload = new RequestPayload();
			UniqueIdentifier uid = new UniqueIdentifier(UID);
			payload.add(uid);
			bi.setRequestPayload(payload);
			requestMessage.addBatchItem(bi);
		}
		writeRequest(conn, requestMessage, "writeDelBatchUIDRequest", "Writing KMIP multiple delete request");
	}

	/**
	 * Each DeleteAttribute item built by writeBatchAttrRequest carries the whole attribute, value
	 * included, alongside the identifier.
	 */
	public static void writeDeleteBatchUIDRequest(Connection conn, List<String> UIDs, KMIPAttributes attrs, NAESessionInterface session) throws IOException {
		writeBatchAttrRequest(conn, UIDs, attrs, OperationTypes.OperationType.DeleteAttribute, session);
	}
	public static void writeAddBatchUIDRequest(Connection conn, List<String> UIDs, KMIPAttributes attrs, NAESessionInterface session) throws IOException {
		writeBatchAttrRequest(conn, UIDs, attrs, OperationTypes.OperationType.AddAttribute, session);
	}
	public static void writeModifyBatchUIDRequest(Connection conn, List<String> UIDs, KMIPAttributes attrs, NAESessionInterface session) throws IOException {
		writeBatchAttrRequest(conn, UIDs, attrs, OperationTypes.OperationType.ModifyAttribute, session);
	}

	/**
	 * Pairs every attribute with every identifier, looping over attributes first, so attributes
	 * a1, a2 and identifiers u1, u2, u3 give six items ordered a1/u1, a1/u2, a1/u3, a2/u1, a2/u2,
	 * a2/u3. Each item gets a fresh id and an explicit UniqueIdentifier. attrs and UIDs must not
	 * be null.
	 */
	public static void writeBatchAttrRequest(Connection conn, List<String> UIDs, KMIPAttributes attrs,
			OperationTypes.OperationType operation, NAESessionInterface session) throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		for(Attribute attr : attrs.getAttributeList()) {
			for(String UID : UIDs) {
				long id = conn.nextRequestID();
				RequestBatchItem bi = new RequestBatchItem(operation);
				bi.setBatchId(new BatchItemId(Long.toString(id).getBytes()));
				RequestPayload payload = new RequestPayload();
				UniqueIdentifier uid = new UniqueIdentifier(UID);
				payload.add(uid);
				// The index defaults to 0 on the first identifier's pass and stays 0 for that
				// attribute on the later passes.
				if (attr.getAttributeIndex() == null) {
					attr.setAttributeIndex(new AttributeIndex(0));
				}
				payload.add(attr);
				bi.setRequestPayload(payload);
				requestMessage.addBatchItem(bi);
			}
		}
		writeRequest(conn, requestMessage, "writeBatchUIDRequest", "Writing KMIP multiple " + operation.getPrintName() + " request");

	}

	/**
	 * Registers a Template object whose template attribute is built from the name and the
	 * KMIPTemplate. The batch id is drawn from the connection and is not returned.
	 */
	public static void writeRegisterTemplateRequest(Connection connection, String name,
			KMIPTemplate template, NAESessionInterface session) throws Exception {
		long requestID = connection.nextRequestID();
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Register);
		bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
		requestMessage.addBatchItem(bi);

		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);

		payload.add(new ObjectType(ObjectType.ObjectTypes.Template));
		TemplateAttribute ta = new TemplateAttribute(name, template);
		payload.add(ta);

		writeRequest(connection, requestMessage, "writeRegisterTemplateRequest", "Writing KMIP register template request");
	}

	/**
	 * Every writer goes through here except writeRawRequest. For a batching connection the message
	 * goes to KMIPBatch unencoded and nothing is written now; otherwise it is encoded,
	 * pretty-printed and written in full.
	 */
	protected static void writeRequest(Connection connection, RequestMessage requestMessage,
			String logMethod, String logErrorMessage) throws IOException {
		byte[] encoded = null;
		if (KMIPBatch.isBatchingSession(connection)) {
			KMIPBatch.addBatchItem(connection, requestMessage);
			return;
		}
		try {
			logger.debug("writeRequest", "{} EncodingOption KMIP request:", logMethod);
			encoded = requestMessage.encode();
			// the encoded request may hold credentials and key material, so only its size is logged
			logger.debug("writeRequest", "{} Writing KMIP request of {} bytes", logMethod, encoded.length);
			// Pretty-printing only aids debugging; its failures are logged and the write goes
			// ahead.
			KMIPDebugPrinter dp = new KMIPDebugPrinter();
			try {
				dp.prettyPrint(encoded);
			} catch (Exception e) {
				logger.error("writeRequest", e.getMessage(), e);
			}
			writeBytes(connection, encoded);
		} catch (IOException e) {
			logger.error("writeRequest", logMethod, logErrorMessage, e);
			throw e;
		}
	}

	/**
	 * Certifies without extra template attributes by passing null for them.
	 */
	public static long writeCertifyRequest(Connection connection, String keyName,
			String certificateName, KMIPCertificateRequestTypes.CertificateRequestType kcrt,
			byte[] certifyRequestBytes, NAESessionInterface session) throws Exception {
		return writeCertifyRequest(connection, keyName, certificateName, kcrt, certifyRequestBytes, null, session);
	}

	/**
	 * Locates the key by name, then sends a Certify for it carrying the request type, the request
	 * bytes and a template naming the new certificate. Returns the Certify item's batch id.
	 */
	public static long writeCertifyRequest(Connection connection, String keyName,
			String certificateName, KMIPCertificateRequestTypes.CertificateRequestType kcrt, byte[] certifyRequestBytes,
			KMIPAttributes attrs, NAESessionInterface session) throws Exception {
		long batchID = 0;
		boolean templateUsageMask = false;
		// write the Locate
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		// Locate Key
		batchID = connection.nextRequestID();
		RequestBatchItem bi = createLocateItem(batchID, keyName);
		requestMessage.addBatchItem(bi);
		RequestPayload payload = new RequestPayload();
		RequestBatchItem bi2 = new RequestBatchItem(OperationTypes.OperationType.Certify);
		bi2.setRequestPayload(payload);
		batchID = connection.nextRequestID();
		// The id is narrowed to int here, keeping only its low 32 bits, whereas most writers send
		// the id as decimal text.
		bi2.setBatchId((int) batchID);
		// add request data
		CertificateRequestType crt = new CertificateRequestType(
				kcrt);
		payload.add(crt);
		payload.add(new CertificateRequest(certifyRequestBytes));
		// add template
		TemplateAttribute ta = new TemplateAttribute();
		payload.add(ta);
		// add name attribute
		NameValue nv = new NameValue();
		nv.setNameValue(certificateName);
		NameType nt = new NameType();
		// The name type goes in as the int value of the uninterpreted text string type.
		nt.setNameType((int) KMIPNameAttribute.NameTypes.UninterpretedTextString.getVal());
		Attribute nameAttr = new Attribute();
		AttributeName attrName = new AttributeName(KMIPAttribute.Name);
		nameAttr.setAttributeName(attrName);
		nameAttr.add(nv);
		nameAttr.add(nt);
		ta.add(nameAttr);

		// add the caller's template attributes
		if (attrs != null) {
			for (Attribute attr : attrs.getAttributeList()) {
				if (attr.getAttributeName().getAttributeName() == KMIPAttribute.CryptographicUsageMask) {
					templateUsageMask = true;
				}
				// A caller Name at index 0 would clash with the certificate name added above, so
				// it is rejected with NAEException; the index is only read for Name attributes.
				if (attr.getAttributeName().equals(attrName) && (attr.getAttributeIndex().getAttributeIndex() == 0)) {
					throw new NAEException("KMIPAttributes NAME attribute does not have unique KMIP Attribute Index.");
				}
				ta.add(attr);
			}
		}
		// Add usage mask if none present in template
		if (!templateUsageMask) {
			Attribute usageMaskattribute = new Attribute();
			usageMaskattribute.setAttributeName(new AttributeName(KMIPAttribute.CryptographicUsageMask.getName()));
			AttributeValue cumValue = new AttributeValue();
			cumValue.setIntegerVal((int)(UsageMask.Verify
					.getValue() + UsageMask.Sign.getValue()));
			usageMaskattribute.setAttributeValue(cumValue);
			ta.add(usageMaskattribute);
		}
		// The Certify item is added after the Locate, so under ordered processing it certifies the
		// located key.
		requestMessage.addBatchItem(bi2);
		writeRequest(connection, requestMessage, "writeCertifyRequest", "KMIP Certify Request");
		return batchID;
	}

	/**
	 * Sends a Recertify for an existing certificate by identifier, with no Locate. Payload order
	 * is request type, identifier, an Offset when interval is given, the request bytes, then the
	 * template. Name and usage-mask rules match writeCertifyRequest, and it logs under that
	 * method's name.
	 */
	public static long writeReCertifyRequest (Connection connection, String uid,
			String recertifiedName, KMIPCertificateRequestTypes.CertificateRequestType kcrt,
			byte[] certifyRequestBytes, Long interval, KMIPAttributes attrs, NAESessionInterface session)
					throws NAEException, KMIPValueException, IOException {
		long batchID = 0;
		boolean templateUsageMask = false;
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestPayload payload = new RequestPayload();
		RequestBatchItem bi2 = new RequestBatchItem(OperationTypes.OperationType.Recertify);
		bi2.setRequestPayload(payload);
		batchID = connection.nextRequestID();
		bi2.setBatchId((int) batchID);
		// add request data
		CertificateRequestType crt = new CertificateRequestType(
				kcrt);
		payload.add(crt);
		payload.add(new UniqueIdentifier(uid));
		if(interval != null) {
		    payload.add(new Offset(interval.longValue()));
		}
		payload.add(new CertificateRequest(certifyRequestBytes));
		// add template
		TemplateAttribute ta = new TemplateAttribute();
		payload.add(ta);
		// add name attribute
		NameValue nv = new NameValue();
		nv.setNameValue(recertifiedName);
		NameType nt = new NameType();
		nt.setNameType((int) KMIPNameAttribute.NameTypes.UninterpretedTextString.getVal());
		Attribute nameAttr = new Attribute();
		AttributeName attrName = new AttributeName(KMIPAttribute.Name);
		nameAttr.setAttributeName(attrName);
		nameAttr.add(nv);
		nameAttr.add(nt);
		ta.add(nameAttr);

		// add the caller's template attributes
		if (attrs != null) {
			for (Attribute attr : attrs.getAttributeList()) {
				if (attr.getAttributeName().getAttributeName() == KMIPAttribute.CryptographicUsageMask) {
					templateUsageMask = true;
				}
				if (attr.getAttributeName().equals(attrName) && (attr.getAttributeIndex().getAttributeIndex() == 0)) {
					throw new NAEException("KMIPAttributes NAME attribute does not have unique KMIP Attribute Index.");
				}
				ta.add(attr);
			}
		}
		// Add usage mask if none present in template
		if (!templateUsageMask) {
			Attribute usageMaskattribute = new Attribute();
			usageMaskattribute.setAttributeName(new AttributeName(KMIPAttribute.CryptographicUsageMask.getName()));
			AttributeValue cumValue = new AttributeValue();
			cumValue.setIntegerVal((int)(UsageMask.Verify
					.getValue() + UsageMask.Sign.getValue()));
			usageMaskattribute.setAttributeValue(cumValue);
			ta.add(usageMaskattribute);
		}
		requestMessage.addBatchItem(bi2);
		writeRequest(connection, requestMessage, "writeCertifyRequest", "KMIP Certify Request");
		return batchID;
	}

	/**
	 * Sends a Revoke for one identifier with a reason code, an optional message and an optional
	 * compromise date, each optional part only when not null. The batch id is narrowed to int.
	 */
	public static void writeRevokeRequest(Connection conn, long requestID, String uid,
			KMIPRevocationReasons reason, Calendar compromiseDate, String message, NAESessionInterface session)
					throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestPayload payload = new RequestPayload();
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Revoke);
		bi.setRequestPayload(payload);
		bi.setBatchId((int) requestID);
		payload.add(new UniqueIdentifier(uid));
		payload.add(new RevocationReason(new RevocationReasonCode(
				reason)));
		if(message != null) {
			payload.add(new RevocationMessage(message));
		}
		requestMessage.addBatchItem(bi);
		if (compromiseDate != null) {
			payload
			.add(new CompromiseOccurenceDate(compromiseDate));
		}
		writeRequest(conn, requestMessage, "writeRevokeRequest", "KMIP Revoke Request");
	}

	/**
	 * Sends an Activate for one identifier; the batch id is narrowed to int.
	 */
	public static void writeActivateRequest(Connection conn, long requestID, String uid, NAESessionInterface session)
					throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestPayload payload = new RequestPayload();
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Activate);
		bi.setRequestPayload(payload);
		bi.setBatchId((int) requestID);
		payload.add(new UniqueIdentifier(uid));
		requestMessage.addBatchItem(bi);
		writeRequest(conn, requestMessage, "writeActivateRequest", "KMIP Activate Request");
	}

	/**
	 * Writes a KMIP Encrypt request for the key with the given unique identifier.
	 *
	 * @param conn      connection to write to
	 * @param requestID batch item id, sent as its decimal text
	 * @param uid       unique identifier of the key
	 * @param session   session whose credentials go in the header
	 * @param data      the plain text
	 * @param param     mode, padding and IV options, or null for the key's defaults
	 * @param iv        the IV, or null when the key's or the server's IV is used
	 * @throws IOException
	 */
	public static void writeEncryptRequest(Connection conn, long requestID, String uid, NAESessionInterface session,
			byte[] data, CryptographicParameters param, IVCounterNonce iv) throws IOException {
		// Encrypt and Decrypt share all message building in writeCryptoRequest; only the operation
		// and the log labels differ.
		writeCryptoRequest(conn, requestID, uid, session, data, param, iv, OperationTypes.OperationType.Encrypt,
				"writeEncryptRequest", "KMIP Encrypt Request");
	}

	/**
	 * Writes a KMIP Decrypt request for the key with the given unique identifier. The arguments
	 * are those of writeEncryptRequest, with the cipher text as data.
	 */
	public static void writeDecryptRequest(Connection conn, long requestID, String uid, NAESessionInterface session,
			byte[] data, CryptographicParameters param, IVCounterNonce iv) throws IOException {
		writeCryptoRequest(conn, requestID, uid, session, data, param, iv, OperationTypes.OperationType.Decrypt,
				"writeDecryptRequest", "KMIP Decrypt Request");
	}

	/**
	 * Encrypt and Decrypt came with KMIP 1.2, so their message says version 1.2. The payload holds
	 * the unique identifier, the parameters, the data and the IV, in that order; a null parameter
	 * or IV is left out.
	 */
	private static void writeCryptoRequest(Connection conn, long requestID, String uid, NAESessionInterface session,
			byte[] data, CryptographicParameters param, IVCounterNonce iv, OperationTypes.OperationType operation,
			String logMethod, String logErrorMessage) throws IOException {
		RequestMessage requestMessage = new RequestMessage(getCredentials(session));
		RequestHeader rh = requestMessage.getRequestHeader();
		// This header version replaces the one RequestMessage sets by default, which the other
		// writers keep.
		rh.setProtocolVersion(new ProtocolVersion(1, 2));
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = new RequestBatchItem(operation);
		bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);
		// Payload order is identifier, optional parameters, data, optional IV; the whole input
		// goes out as one Data item.
		payload.add(new UniqueIdentifier(uid));
		if (param != null) {
			payload.add(param);
		}
		payload.add(new Data(data));
		if (iv != null) {
			payload.add(iv);
		}
		requestMessage.addBatchItem(bi);
		writeRequest(conn, requestMessage, logMethod, logErrorMessage);
	}
}
