/*
 * Maps each KMIP tag value to an enum constant that carries the tag's display name, the fully
 * qualified class a decoded item is built as, and the setter name its value goes to. The
 * constructor adds the package prefix and the default setter while the enum loads. getClazz then
 * resolves the class by reflection on first request and caches it in the constant. A static map
 * built once from values() serves findTag, so a reader of a 3-byte tag can go from the value to a
 * constant, and from there to a class and a setter. The constants are shared by every caller, so
 * the cached class is shared state too.
 */
package com.dalberex.internal.ttlv;

import java.util.HashMap;

/**
 * The KMIP 1.x tags (3-byte values 0x42XXXX) this library sends or reads. Each tag names the class
 * a decoded item becomes and, for a primitive item, the setter its value is passed to. Tags no
 * class models decode as Extension. Classes are named, not referenced, and loaded on first use, so
 * this package does not need the API classes to compile.
 */
public class TTLVTag {

	/**
	 * The setter defaults to "set" followed by the constant name; the longer constructor names it
	 * where the class spells it otherwise. Structures have no setter of their own, since the
	 * decoder hands their members to them one by one.
	 */
	public enum TagValues {
		/**
		 * The class name matches the constant name, so the item is built as
		 * com.dalberex.internal.kmip.api.ActivationDate, and with no setter given its value goes
		 * to setActivationDate.
		 */
		ActivationDate("Activation Date", 0x420001, "ActivationDate"),
		ApplicationData("Application Data", 0x420002, "ApplicationData"),
		ApplicationNamespace("Application Namespace", 0x420003, "ApplicationNamespace"),
		ApplicationSpecificInformation("Application Specific Information", 0x420004, "ApplicationSpecificInformation"),
		ArchiveDate("Archive Date", 0x420005, "ArchiveDate"),
		AsynchronousCorrelationValue("Asynchronous Correlation Value", 0x420006, "AsynchronousCorrelationValue"),
		AsynchronousIndicator("Asynchronous Indicator", 0x420007, "AsynchronousIndicator"),
		Attribute("Attribute", 0x420008, "Attribute"),
		AttributeIndex("Attribute Index", 0x420009, "AttributeIndex"),
		AttributeName("Attribute Name", 0x42000A, "AttributeName"),
		AttributeValue("Attribute Value", 0x42000B, "AttributeValue"),
		/**
		 * Many tags share the Extension class, so the class alone does not tell which tag was
		 * read; the default setter name still follows the constant, here setAuthentication.
		 */
		Authentication("Authentication", 0x42000C, "Extension"),
		BatchCount("Batch Count", 0x42000D, "BatchCount"),
		BatchErrorContinuationOption("Batch Error Continuation Option", 0x42000E, "Extension"),
		/**
		 * Any item read with this tag is built as ResponseBatchItem, since the table holds exactly
		 * one class per tag.
		 */
		BatchItem("Batch Item", 0x42000F, "ResponseBatchItem"),
		BatchOrderOption("Batch Order Option", 0x420010, "BatchOrderOption"),
		/**
		 * The class and constant names differ here: the item is built as BlockCipher, but the
		 * default setter still comes from the constant, giving setBlockCipherMode.
		 */
		BlockCipherMode("Block Cipher Mode", 0x420011, "BlockCipher"),
		CancellationResult("Cancellation Result", 0x420012, "Extension"),
		Certificate("Certificate", 0x420013, "Certificate"),
		CertificateIdentifier("Certificate Identifier", 0x420014, "Extension"),
		CertificateIssuer("Certificate Issuer", 0x420015, "Extension"),
		CertificateIssuerAlternativeName("Certificate Issuer Alternative Name", 0x420016, "CertificateIssuerAlternativeName"),
		CertificateIssuerDistinguishedName("Certificate Issuer Distinguished Name", 0x420017, "CertificateIssuerDistinguishedName"),
		CertificateRequest("Certificate Request", 0x420018, "CertificateRequest"),
		CertificateRequestType("Certificate Request Type", 0x420019, "CertificateRequestType"),
		CertificateSubject("Certificate Subject", 0x42001A, "Extension"),
		CertificateSubjectAlternativeName("Certificate Subject Alternative Name", 0x42001B, "CertificateSubjectAlternativeName"),
		CertificateSubjectDistinguishedName("Certificate Subject Distinguished Name", 0x42001C, "CertificateSubjectDistinguishedName"),
		CertificateType("Certificate Type", 0x42001D, "CertificateType"),
		CertificateValue("Certificate Value", 0x42001E, "CertificateValue"),
		/**
		 * Four tags build the same TemplateAttribute class: this one, the private and public key
		 * template-attribute tags, and Template-Attribute. Their default setters differ, for
		 * example setCommonTemplateAttribute here.
		 */
		CommonTemplateAttribute("Common Template-Attribute", 0x42001F, "TemplateAttribute"),
		CompromiseDate("Compromise Date", 0x420020, "CompromiseDate"),
		/**
		 * Both the class name and the setter are given explicitly, because the default setter
		 * would be built from the constant name, which is spelled differently from the class.
		 */
		CompromiseOccurrenceDate("Compromise Occurrence Date", 0x420021, "CompromiseOccurenceDate", "setCompromiseOccurenceDate"),
		ContactInformation("Contact Information", 0x420022, "ContactInformation"),
		Credential("Credential", 0x420023, "Credential"),
		CredentialType("Credential Type", 0x420024, "Extension"),
		CredentialValue("Credential Value", 0x420025, "Extension"),
		CriticalityIndicator("Criticality Indicator", 0x420026, "Extension"),
		CRTCoefficient("CRT Coefficient", 0x420027, "Extension"),
		CryptographicAlgorithm("Cryptographic Algorithm", 0x420028, "CryptographicAlgorithm"),
		CryptographicDomainParameters("Cryptographic Domain Parameters", 0x420029, "Extension"),
		CryptographicLength("Cryptographic Length", 0x42002A, "CryptographicLength"),
		CryptographicParameters("Cryptographic Parameters", 0x42002B, "CryptographicParameters"),
		CryptographicUsageMask("Cryptographic Usage Mask", 0x42002C, "Extension"),
		CustomAttribute("Custom Attribute", 0x42002D, "Extension"),
		D("D", 0x42002E, "Extension"),
		DeactivationDate("Deactivation Date", 0x42002F, "DeactivationDate"),
		DerivationData("Derivation Data", 0x420030, "Extension"),
		DerivationMethod("Derivation Method", 0x420031, "Extension"),
		DerivationParameters("Derivation Parameters", 0x420032, "Extension"),
		DestroyDate("Destroy Date", 0x420033, "DestroyDate"),
		Digest("Digest", 0x420034, "Extension"),
		DigestValue("Digest Value", 0x420035, "DigestValue"),
		EncryptionKeyInformation("Encryption Key Information", 0x420036, "EncryptionKeyInformation"),
		G("G", 0x420037, "Extension"),
		HashingAlgorithm("Hashing Algorithm", 0x420038, "HashingAlgorithm"),
		InitialDate("Initial Date", 0x420039, "Extension"),
		InitializationVector("Initialization Vector", 0x42003A, "Extension"),
		Issuer("Issuer", 0x42003B, "Issuer"),
		IterationCount("Iteration Count", 0x42003C, "Extension"),
		IVCounterNonce("IV/Counter/Nonce", 0x42003D, "IVCounterNonce"),
		J("J", 0x42003E, "Extension"),
		Key("Key", 0x42003F, "Extension"),
		KeyBlock("Key Block", 0x420040, "KeyBlock"),
		KeyCompressionType("Key Compression Type", 0x420041, "Extension"),
		KeyFormatType("Key Format Type", 0x420042, "KeyFormat"),
		KeyMaterial("Key Material", 0x420043, "KeyMaterial"),
		KeyPartIdentifier("Key Part Identifier", 0x420044, "Extension"),
		KeyValue("Key Value", 0x420045, "KeyValue"),
		KeyWrappingData("Key Wrapping Data", 0x420046, "KeyWrappingData"),
		KeyWrappingSpecification("Key Wrapping Specification", 0x420047, "KeyWrappingSpecification"),
		LastChangeDate("Last Change Date", 0x420048, "Extension"),
		LeaseTime("Lease Time", 0x420049, "Extension"),
		Link("Link", 0x42004A, "Extension"),
		LinkType("Link Type", 0x42004B, "LinkType"),
		LinkedObjectIdentifier("Linked Object Identifier", 0x42004C, "LinkedObjectIdentifier"),
		MACSignature("MAC/Signature", 0x42004D, "Extension"),
		MACSignatureKeyInformation("MAC/Signature Key Information", 0x42004E, "MACSignatureKeyInformation"),
		MaximumItems("Maximum Items", 0x42004F, "Extension"),
		MaximumResponseSize("Maximum Response Size", 0x420050, "Extension"),
		MessageExtension("Message Extension", 0x420051, "Extension"),
		Modulus("Modulus", 0x420052, "Extension"),
		Name("Name", 0x420053, "Extension"),
		NameType("Name Type", 0x420054, "NameType"),
		NameValue("Name Value", 0x420055, "NameValue"),
		ObjectGroup("Object Group", 0x420056, "ObjectGroup"),
		ObjectType("Object Type", 0x420057, "ObjectType"),
		Offset("Offset", 0x420058, "Offset"),
		OpaqueDataType("Opaque Data Type", 0x420059, "Extension"),
		OpaqueDataValue("Opaque Data Value", 0x42005A, "Extension"),
		OpaqueObject("Opaque Object", 0x42005B, "Extension"),
		Operation("Operation", 0x42005C, "Operation"),
		OperationPolicyName("Operation Policy Name", 0x42005D, "Extension"),
		P("P", 0x42005E, "Extension"),
		PaddingMethod("Padding Method", 0x42005F, "PaddingMethod"),
		PrimeExponentP("Prime Exponent P", 0x420060, "Extension"),
		PrimeExponentQ("Prime Exponent Q", 0x420061, "Extension"),
		PrimeFieldSize("Prime Field Size", 0x420062, "Extension"),
		PrivateExponent("Private Exponent", 0x420063, "Extension"),
		PrivateKey("Private Key", 0x420064, "PrivateKey"),
		PrivateKeyTemplateAttribute("Private Key Template-Attribute", 0x420065, "TemplateAttribute"),
		PrivateKeyUniqueIdentifier("Private Key Unique Identifier", 0x420066, "Extension"),
		ProcessStartDate("Process Start Date", 0x420067, "Extension"),
		ProtectStopDate("Protect Stop Date", 0x420068, "Extension"),
		ProtocolVersion("Protocol Version", 0x420069, "ProtocolVersion"),
		ProtocolVersionMajor("Protocol Version Major", 0x42006A, "ProtocolVersionMajor"),
		ProtocolVersionMinor("Protocol Version Minor", 0x42006B, "ProtocolVersionMinor"),
		PublicExponent("Public Exponent", 0x42006C, "Extension"),
		PublicKey("Public Key", 0x42006D, "PublicKey"),
		PublicKeyTemplateAttribute("Public Key Template-Attribute", 0x42006E, "TemplateAttribute"),
		PublicKeyUniqueIdentifier("Public Key Unique Identifier", 0x42006F, "Extension"),
		PutFunction("Put Function", 0x420070, "Extension"),
		Q("Q", 0x420071, "Extension"),
		QString("Q String", 0x420072, "Extension"),
		Qlength("Qlength", 0x420073, "Extension"),
		/**
		 * This is the only class name in the table that is fully qualified, so this item is built
		 * from a class outside the API package.
		 */
		QueryFunction("Query Function", 0x420074, "com.dalberex.security.nae.KMIPQueryFunction"),
		RecommendedCurve("Recommended Curve", 0x420075, "Extension"),
		ReplacedUniqueIdentifier("Replaced Unique Identifier", 0x420076, "Extension"),
		RequestHeader("Request Header", 0x420077, "RequestHeader"),
		RequestMessage("Request Message", 0x420078, "RequestMessage"),
		RequestPayload("Request Payload", 0x420079, "RequestPayload"),
		ResponseHeader("Response Header", 0x42007A, "ResponseHeader"),
		ResponseMessage("Response Message", 0x42007B, "ResponseMessage"),
		ResponsePayload("Response Payload", 0x42007C, "ResponsePayload"),
		ResultMessage("Result Message", 0x42007D, "ResultMessage"),
		ResultReason("Result Reason", 0x42007E, "ResultReason"),
		ResultStatus("Result Status", 0x42007F, "ResultStatus"),
		RevocationMessage("Revocation Message", 0x420080, "RevocationMessage"),
		RevocationReason("Revocation Reason", 0x420081, "RevocationReason"),
		/**
		 * The explicit setter setReason replaces the default setRevocationReasonCode.
		 */
		RevocationReasonCode("Revocation Reason Code", 0x420082, "RevocationReasonCode", "setReason"),
		KeyRoleType("Key Role Type", 0x420083, "KeyRoleType"),
		Salt("Salt", 0x420084, "Extension"),
		SecretData("Secret Data", 0x420085, "SecretData"),
		SecretDataType("Secret Data Type", 0x420086, "SecretDataType"),
		SerialNumber("Serial Number", 0x420087, "SerialNumber"),
		ServerInformation("Server Information", 0x420088, "ServerInformation"),
		SplitKey("Split Key", 0x420089, "Extension"),
		SplitKeyMethod("Split Key Method", 0x42008A, "Extension"),
		SplitKeyParts("Split Key Parts", 0x42008B, "Extension"),
		SplitKeyThreshold("Split Key Threshold", 0x42008C, "Extension"),
		State("State", 0x42008D, "State"),
		StorageStatusMask("Storage Status Mask", 0x42008E, "Extension"),
		SymmetricKey("Symmetric Key", 0x42008F, "SymmetricKey"),
		Template("Template", 0x420090, "Template"),
		TemplateAttribute("Template-Attribute", 0x420091, "TemplateAttribute"),
		TimeStamp("Time Stamp", 0x420092, "TimeStamp"),
		/**
		 * Both names differ from the constant: the item is built as BatchItemId and its value goes
		 * to setBatchID.
		 */
		UniqueBatchItemID("Unique Batch Item ID", 0x420093, "BatchItemId", "setBatchID"),
		UniqueIdentifier("Unique Identifier", 0x420094, "UniqueIdentifier"),
		UsageLimits("Usage Limits", 0x420095, "Extension"),
		UsageLimitsCount("Usage Limits Count", 0x420096, "Extension"),
		UsageLimitsTotal("Usage Limits Total", 0x420097, "Extension"),
		UsageLimitsUnit("Usage Limits Unit", 0x420098, "Extension"),
		Username("Username", 0x420099, "Extension"),
		ValidityDate("Validity Date", 0x42009A, "Extension"),
		ValidityIndicator("Validity Indicator", 0x42009B, "Extension"),
		VendorExtension("Vendor Extension", 0x42009C, "Extension"),
		VendorIdentification("Vendor Identification", 0x42009D, "VendorIdentification"),
		/**
		 * The value goes to setWrappingMethodType instead of the default setWrappingMethod.
		 */
		WrappingMethod("Wrapping Method", 0x42009E, "WrappingMethod", "setWrappingMethodType"),
		X("X", 0x42009F, "Extension"),
		Y("Y", 0x4200A0, "Extension"),
		Password("Password", 0x4200A1, "Extension"),
		DeviceIdentifier("Device Identifier", 0x4200A2, "Extension"),
		EncodingOption("Encoding Option", 0x4200A3, "EncodingOption"),
		ExtensionInformation("Extension Information", 0x4200A4, "Extension"),
		ExtensionName("Extension Name", 0x4200A5, "Extension"),
		ExtensionTag("Extension Tag", 0x4200A6, "Extension"),
		ExtensionType("Extension Type", 0x4200A7, "Extension"),
		Fresh("Fresh", 0x4200A8, "Extension"),
		MachineIdentifier("Machine Identifier", 0x4200A9, "Extension"),
		MediaIdentifier("Media Identifier", 0x4200AA, "Extension"),
		NetworkIdentifier("Network Identifier", 0x4200AB, "Extension"),
		ObjectGroupMember("Object Group Member", 0x4200AC, "Extension"),
		CertificateLength("Certificate Length", 0x4200AD, "Extension"),
		DigitalSignatureAlgorithm("Digital Signature Algorithm", 0x4200AE, "Extension"),
		CertificateSerialNumber("Certificate Serial Number", 0x4200AF, "Extension"),
		DeviceSerialNumber("Device Serial Number", 0x4200B0, "Extension"),
		IssuerAlternativeName("Issuer Alternative Name", 0x4200B1, "Extension"),
		IssuerDistinguishedName("Issuer Distinguished Name", 0x4200B2, "Extension"),
		SubjectAlternativeName("Subject Alternative Name", 0x4200B3, "Extension"),
		SubjectDistinguishedName("Subject Distinguished Name", 0x4200B4, "Extension"),
		X509CertificateIdentifier("X.509 Certificate Identifier", 0x4200B5, "Extension"),
		X509CertificateIssuer("X.509 Certificate Issuer", 0x4200B6, "Extension"),
		X509CertificateSubject("X.509 Certificate Subject", 0x4200B7, "Extension"),
		Data("Data", 0x4200C2, "Data"),
		RandomIV("Random IV", 0x4200C5, "RandomIV"),
		IVLength("IV Length", 0x4200CD, "IVLength"),
		/**
		 * The table is sparse at its end: values between 0x4200B7 and these last four, such as
		 * 0x4200B8, have no constant, so findTag returns null for them.
		 */
		TagLength("Tag Length", 0x4200CE, "TagLength");

		/**
		 * The name the KMIP specification gives the tag, for display.
		 */
		public final String tagName;
		/**
		 * The 3-byte tag value, which is also the key under which the constant is stored in
		 * tagsByValue.
		 */
		private final int value;
		/**
		 * A simple name is a class of com.dalberex.internal.kmip.api.
		 */
		private final String className;
		/**
		 * The resolved Class, cached after the first successful getClazz. It stays null after a
		 * failed lookup, so each later call tries Class.forName again and throws again while the
		 * class is missing.
		 */
		private Class<?> clazz = null;
		/**
		 * Never null after construction: it holds either the explicit name or "set" followed by
		 * the constant name.
		 */
		private final String setterMethod;

		/**
		 * Passing null as the setter makes the longer constructor derive the default.
		 */
		TagValues(String tagName, int value, String className) {
			this(tagName, value, className, null);
		}

		TagValues(String tagName, int value, String className, String setterMethod) {
			this.tagName = tagName;
			this.value = value;
			// A name without a dot is taken as a simple name and gets the package prefix. For
			// example, "KeyFormat" becomes com.dalberex.internal.kmip.api.KeyFormat, while the
			// QueryFunction entry already contains dots and is used unchanged.
			this.className = (className.indexOf('.') < 0) ? "com.dalberex.internal.kmip.api." + className : className;
			// name() is the enum constant's identifier, not tagName, so the default for the tag
			// named "Block Cipher Mode" is setBlockCipherMode, with no spaces.
			this.setterMethod = (setterMethod != null) ? setterMethod : "set" + name();
		}

		public int getValue() {
			return value;
		}

		/**
		 * @throws IllegalStateException if the named class is not on the class path
		 */
		public Class<?> getClazz() {
			if (clazz == null) {
				try {
					// Loading waits until here, so a constant whose class is absent fails only
					// when its class is asked for, not when TTLVTag itself loads.
					clazz = Class.forName(className);
				} catch (ClassNotFoundException e) {
					// The ClassNotFoundException is kept as the cause, and the message names both
					// the class and tagName to show which tag lacked it.
					throw new IllegalStateException("No class " + className + " for tag " + tagName, e);
				}
			}
			return clazz;
		}

		public String getSetterMethod() {
			return setterMethod;
		}
	}

	/**
	 * Filled once in the static block below and only read afterwards; the keys are the boxed tag
	 * values.
	 */
	private static final HashMap<Integer, TagValues> tagsByValue = new HashMap<Integer, TagValues>();

	static {
		// Runs when TTLVTag loads. values() yields the constants in declaration order, so if two
		// constants shared a value, the later one would replace the earlier in the map.
		for (TagValues t : TagValues.values()) {
			tagsByValue.put(t.getValue(), t);
		}
	}

	/**
	 * Returns the tag with the given 3-byte value, or null when the value is not a known tag.
	 */
	public static TagValues findTag(int value) {
		// The int is boxed for the lookup. A negative number, or one wider than 3 bytes, finds
		// nothing and gives null, so callers must handle null before calling getClazz or
		// getSetterMethod.
		return tagsByValue.get(value);
	}
}
