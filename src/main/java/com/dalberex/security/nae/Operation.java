/*
 * Holds one cryptographic operation of a request and writes it to a connection as XML elements.
 * Constructors chain into a private one that rejects a null operation or algorithm name, and
 * further constructors add tweak, tag length and AAD, or signing fields. writeTo emits the full
 * element sequence, while buildEncoding makes a shorter byte form that equals, equal and hashCode
 * compare and hash. That form and its hash are cached, so resetForSend has to clear them when it
 * turns Send on.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.XMLDbColumnIdRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class Operation{

	public OperationName getOperationName(){
		return operationName;
	}
	
	/**
	 * Fixed XML elements, converted to bytes once so that writeTo and buildEncoding can write them
	 * directly.
	 */
	static final byte[] sendTag = DalberexProvider.toByteArray("<Send/>\n"); //NLS
	static final byte[] ivOpenTag = DalberexProvider.toByteArray("<IV>"); //NLS
	static final byte[] ivCloseTag = DalberexProvider.toByteArray("</IV>\n"); //NLS
	static final byte[] disearchTag = DalberexProvider.toByteArray("<DISearch/>"); //NLS
	private final OperationName operationName;
	static final byte[] keyVersionOpenTag = DalberexProvider.toByteArray("<KeyVersion>"); //NLS
	static final byte[] keyVersionCloseTag = DalberexProvider.toByteArray("</KeyVersion>\n"); //NLS
	static final byte[] allVersionsTag = DalberexProvider.toByteArray("<WithAllActiveVersions/>"); //NLS
	static final byte[] tweakDataOpenTag = DalberexProvider.toByteArray("<TweakData>"); //NLS
	static final byte[] tweakDataCloseTag = DalberexProvider.toByteArray("</TweakData>\n"); //NLS
	static final byte[] tweakAlgorithmOpenTag = DalberexProvider.toByteArray("<TweakAlgorithm>"); //NLS
	static final byte[] tweakAlgorithmCloseTag = DalberexProvider.toByteArray("</TweakAlgorithm>\n"); //NLS
	static final byte[] tagLenOpenTag = DalberexProvider.toByteArray("<TagLen>"); //NLS
	static final byte[] tagLenCloseTag = DalberexProvider.toByteArray("</TagLen>\n"); //NLS
	

	
	private final AlgorithmName algorithmName;
	private final KeyNameRequest keyName;
	private int keyVersion = 0;// 0 means no key version is sent.
	private boolean allVersions = false;
	private final byte [] iv;
	private final byte [] dbColumnId;
	/**
	 * Cached result of hashCode; 0 means not yet computed, so an encoding whose bytes sum to 0 is
	 * summed again on every call.
	 */
	private int hashValue = 0;
	private boolean send;
	/**
	 * Cached output of buildEncoding, null until equals, equal or hashCode first needs it and
	 * again after resetForSend.
	 */
	private byte [] encodedForm;
	/**
	 * usePublicKey is stored only when asymmetric is set, and only the two together add the Public
	 * element.
	 */
	private boolean asymmetric = false, usePublicKey = false;
	private String tweakData; 
	private String tweakAlgorithm; 
	private boolean disearch = false;
	private int authenticationTagLength;
	private byte[] aad;
	private int saltLength = -1;// -1 means no salt length is sent.
	private Format format;
	private CertList certList;
	static final byte[] saltLengthOpenTag = DalberexProvider.toByteArray("<SaltLength>"); //NLS
	static final byte[] saltLengthCloseTag = DalberexProvider.toByteArray("</SaltLength>\n"); //NLS
	
	private final static DalberexLogger logger = new DalberexLogger(
				"dalberex.security.nae.Operation");

	/**
	 * Version 0 and allVersions false, so writeTo writes neither KeyVersion nor
	 * WithAllActiveVersions; no column id is passed.
	 */
	Operation(OperationName operationName, KeyNameRequest keyName,
			AlgorithmName algorithmName, byte [] iv, boolean send){
		this(operationName,keyName,0,false,algorithmName, iv, null, send, false , false);
	}

	Operation(OperationName operationName, KeyNameRequest keyName,
			int keyVersion,	boolean all,AlgorithmName algorithmName, byte [] iv, byte [] dbColumnId, boolean send){
		this(operationName,keyName,keyVersion,all,algorithmName,iv, dbColumnId, send,false,false);
	}
	
	/**
	 * The only constructor that sets disearch, which makes writeTo add the DISearch element right
	 * after the key version part.
	 */
	Operation(OperationName operationName, 
			KeyNameRequest keyName, 
			int version,
			boolean allVersions, 
			AlgorithmName algorithmName, 
			byte [] iv, 
			byte [] dbColumnId, 
			boolean send,
			boolean disearch){
		if (operationName == null){
			throw new IllegalArgumentException("Null operation type"); //NLS
		}
		if (algorithmName == null){
			throw new IllegalArgumentException("Null algorithm name"); //NLS
		}
		this.operationName = operationName;
		this.algorithmName = algorithmName;
		this.iv = iv;
		this.keyName = keyName;
		this.keyVersion = version;
		this.allVersions = allVersions;
		this.disearch = disearch;
		this.send = send;
		this.asymmetric = asymmetric;
		this.dbColumnId = dbColumnId;
		if (asymmetric){
			this.usePublicKey = usePublicKey;
		}
		
	}

	public int getKeyVersion() {
		return keyVersion;
	}

	/**
	 * Changes only what writeTo sends: the key version is not part of the cached encoding, so
	 * equality and hash stay the same.
	 */
	public void setKeyVersion(int keyVersion) {
		this.keyVersion = keyVersion;
	}
	
	Operation(
			OperationName operationName,
			KeyNameRequest keyName, int version,
			boolean allVersions, 
			AlgorithmName algorithmName,
			byte [] iv, 
			byte [] dbColumnId, 
			boolean send, 
			String tweakData, 
			String tweakAlgorithm){
		this(operationName,keyName,version,allVersions,algorithmName,iv, dbColumnId,send,false,false);
		if(tweakData != null)
			this.tweakData = tweakData;
		else
			this.tweakData = null;
		// A tweak algorithm other than None, SHA1 or SHA256 (any case) becomes None when tweak
		// data is given and is dropped otherwise; for example MD5 with tweak data "ab" is sent as
		// None, and MD5 without tweak data sends no TweakAlgorithm.
		if(tweakAlgorithm != null && !tweakAlgorithm.equalsIgnoreCase("None") && 
				!tweakAlgorithm.equalsIgnoreCase("SHA1") && !tweakAlgorithm.equalsIgnoreCase("SHA256")) {
			if(tweakData != null)
				this.tweakAlgorithm = "None";
			else
				this.tweakAlgorithm = null;
		}
		else 
			this.tweakAlgorithm = tweakAlgorithm;
	}
	
	
	/**
	 * Send is part of the encoding, so the cached encoding and hash are cleared here; kept, equals
	 * and hashCode would still use the form without Send.
	 */
	void resetForSend(){
		send = true;
		hashValue = 0;
		encodedForm = null;
	}
	
	/**
	 * All constructors but the disearch one end here; the null checks throw
	 * IllegalArgumentException before any field is set.
	 */
	private Operation(
			OperationName operationName, 
			KeyNameRequest keyName, 
			int version,
			boolean allVersions, 
			AlgorithmName algorithmName, 
			byte [] iv, 
			byte [] dbColumnId, 
			boolean send, 
			boolean asymmetric, 
			boolean usePublicKey){
		if (operationName == null){
			throw new IllegalArgumentException("Null operation type"); //NLS
		}
		if (algorithmName == null){
			throw new IllegalArgumentException("Null algorithm name"); //NLS
		}
		this.operationName = operationName;
		this.algorithmName = algorithmName;
		this.iv = iv;
		this.keyName = keyName;
		this.keyVersion = version;
		this.allVersions = allVersions;
		this.send = send;
		this.asymmetric = asymmetric;
		this.dbColumnId = dbColumnId;
		if (asymmetric){
			this.usePublicKey = usePublicKey;
		}
		
	}
		

	
	/**
	 * Goes through the eight-argument constructor after wrapping the algorithm text in an
	 * AlgorithmName, then adds the tag length and AAD.
	 */
	public Operation(
			OperationName operationName,
			KeyNameRequest keyName, int version, 
			boolean allVersions, 
			String algorithmName,
			byte [] iv, 
			int authenticationTagLength,
			byte[] aad,
			byte[] dbColumnId,
			boolean send) {
		this(operationName, keyName, version, allVersions, new AlgorithmName(
				algorithmName), iv, dbColumnId, send);
		this.authenticationTagLength = authenticationTagLength;
		this.aad = aad;
	}
	
	/**
	 * A SIGN or SIGNV operation. The salt length (PSS), the signature format and the certificate
	 * list are written after the algorithm; a negative salt length and null values are left out.
	 */
	Operation(
			OperationName operationName,
			KeyNameRequest keyName,
			int saltLength,
			Format format,
			CertList certList,
			int version,
			boolean allVersions,
			AlgorithmName algorithmName,
			byte [] iv,
			byte [] dbColumnId,
			boolean send){
		this(operationName,keyName,version,allVersions,algorithmName,iv, dbColumnId,send,false,false);
		this.saltLength = saltLength;
		this.format = format;
		this.certList = certList;
	}

	/**
	 * Builds a SIGN or SIGNV operation for a chain (ChainedOperations.addSign, addSignV). The
	 * signature to verify goes in the IV slot.
	 */
	static class OperationBuilder {
		private final OperationName operationName;
		private final KeyNameRequest keyName;
		private final AlgorithmName algorithmName;
		private int saltLength = -1;
		private byte [] iv;

		OperationBuilder(OperationName operationName, KeyNameRequest keyName, AlgorithmName algorithmName){
			this.operationName = operationName;
			this.keyName = keyName;
			this.algorithmName = algorithmName;
		}

		OperationBuilder setSaltLength(int saltLength){
			this.saltLength = saltLength;
			return this;
		}

		OperationBuilder setIV(byte [] iv){
			this.iv = iv;
			return this;
		}

		/**
		 * Version 0, no format, certificate list or column id, and no Send; a salt length left at
		 * -1 is not written.
		 */
		Operation build(){
			return new Operation(operationName, keyName, saltLength, null, null, 0, false, algorithmName, iv, null, false);
		}
	}

	/**
	 * Same byte comparison as equals but without the type test; each side builds its encoding on
	 * first use, and a failed build gives false.
	 */
	public boolean equal(Operation op){
		if (encodedForm == null){
			if (!buildEncoding()){
				return false;
			}
		}
		if (op.encodedForm == null){
			if (!op.buildEncoding()){
				return false;
			}
		}		
		if (!Arrays.equals(encodedForm, op.encodedForm)){
			return false;
		}		
		return true;
	}

	@Override public boolean equals(Object ops){
		Operation op = null;
		if (ops instanceof Operation){
			op = (Operation) ops;
		}
		if (op == null){
			return false;
		}
		if (encodedForm == null){
			if (!buildEncoding()){
				return false;
			}
		}
		if (op.encodedForm == null){
			if (!op.buildEncoding()){
				return false;
			}
		}		
		if (!Arrays.equals(encodedForm, op.encodedForm)){
			return false;
		}		
		return true;
	}

	/**
	 * Sum of the encoding's signed bytes, for example bytes 60, 47 and 62 give 169; returns 0
	 * without caching when the encoding can't be built.
	 */
	@Override public int hashCode(){
		if (this.hashValue != 0){
			return hashValue;
		}
		if (encodedForm == null){
			if (!buildEncoding()){
				return 0;
			}
		}
		int hashval = 0;
		int i = 0;
		for (i = 0; i < encodedForm.length; i++){
			hashval += encodedForm[i];
		}
		this.hashValue = hashval;
		return hashval;
	}
	
	private static final byte[] publicKeyTag = DalberexProvider.toByteArray("<Public/>\n"); //NLS
	private static final byte[] privateKeyTag = DalberexProvider.toByteArray("<Private/>\n"); //NLS
	
	/**
	 * Only the operation, key name, algorithm, IV as hex, Public and Send enter this form; key
	 * version, tweak, salt, tag length and column id do not, so operations that differ only there
	 * compare equal.
	 */
	private boolean buildEncoding(){
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
			operationName.writeTo(bos);
			if (keyName != null) keyName.writeTo(bos);
			algorithmName.writeTo(bos);
			if (iv != null){
				bos.write(ivOpenTag);
				bos.write(DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv)));
				bos.write(ivCloseTag);
			}		
			if (asymmetric && usePublicKey) bos.write(publicKeyTag);
			if (send) bos.write(sendTag);
			encodedForm = bos.toByteArray();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Elements go in a fixed order; WithAllActiveVersions takes precedence over KeyVersion, and
	 * KeyVersion is sent only for 1 or more, so the default 0 sends neither.
	 */
	void writeTo(Connection c) throws IOException{
		OutputStream os = c.getOutputStream();
		operationName.writeTo(os);
		if (keyName != null) keyName.writeTo(os);
		if (allVersions) os.write(allVersionsTag);
		else if (keyVersion >= 1) {
			os.write(keyVersionOpenTag);
			os.write(DalberexProvider.toByteArray(Integer.toString(keyVersion)));
			os.write(keyVersionCloseTag);
		}
		if (disearch) os.write(disearchTag);
		algorithmName.writeTo(os);
		// A negative salt length, the default -1, leaves SaltLength out; 0 is still written.
		if (saltLength >= 0) {
			os.write(saltLengthOpenTag);
			os.write(DalberexProvider.toByteArray(Integer.toString(saltLength)));
			os.write(saltLengthCloseTag);
		}
		if (format != null) format.write(os);
		if (certList != null) certList.write(os);

		if (authenticationTagLength != 0) {
			os.write(tagLenOpenTag);
			// The value is divided by 8 with integer division, so 128 is written as 16 and 100 as
			// 12; a length of 0 writes no TagLen.
			os.write(DalberexProvider.toByteArray(Integer.toString(authenticationTagLength/8)));
			os.write(tagLenCloseTag);
		}

		if (tweakData != null) {
			os.write(tweakDataOpenTag);
			os.write(DalberexProvider.toByteArray(this.tweakData));
			os.write(tweakDataCloseTag);
		}
		if (tweakAlgorithm != null) {
			os.write(tweakAlgorithmOpenTag);
			os.write(DalberexProvider.toByteArray(this.tweakAlgorithm));
			os.write(tweakAlgorithmCloseTag);
		}
        // The IV is written as hexadecimal text after the tweak elements, later than its place
        // right after the algorithm in buildEncoding.
        if (iv != null){
            os.write(ivOpenTag);
            os.write(DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv)));
            os.write(ivCloseTag);
        }
        // The column id element comes after the IV and before Public and Send.
        XMLDbColumnIdRequest.write( c, dbColumnId );
        if (asymmetric && usePublicKey) os.write(publicKeyTag);
        if (send) os.write(sendTag);
	}
}
