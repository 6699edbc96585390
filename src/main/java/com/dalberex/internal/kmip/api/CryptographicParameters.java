package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * KMIP CryptographicParameters structure.
 * 
 * <P>
 * Class implements KMIP CryptographicParameters structure.
 * 
 * 
 * <pre>
 * 
 * <code>
 * Tag       				REQ (R/O)   Type      
 * Cryptographic Parameters
 * Structure     
 * Block Cipher Mode 	O 			Enumeration	
 * Padding Method	 	O           Enumeration 																			
 *	Hashing Algorithm  O           Enumeration																				
 *	Key Role Type      O           Enumeration   
 *	Random IV          O           Boolean
 *	IV Length          O           Integer
 *	Tag Length         O           Integer
 * </code>
 * </pre>
 * 
 */
public class CryptographicParameters extends TTLVStructure implements TTLVEncoder  {
	/**
	 * All members are optional, and any may stay null.
	 */
	private BlockCipher blockCipher;
	private PaddingMethod paddingMethod;
	private HashingAlgorithm hashingAlgorithm;
	private KeyRoleType keyRoleType;
	private RandomIV randomIV;
	private IVLength ivLength;
	private TagLength tagLength;

	/**
	 * Constructor for CryptographicParameters
	 */
	public CryptographicParameters() {
		super();
		this.setTag(TTLVTag.TagValues.CryptographicParameters);
	}

	/**
	 * Any argument may be null. Null members are skipped when encoding.
	 */
	public CryptographicParameters(BlockCipher blockCipherMode, PaddingMethod paddingMethod, HashingAlgorithm hashingAlgorithm,
			KeyRoleType keyRoleType) {
		this();
		this.blockCipher = blockCipherMode;
		this.paddingMethod = paddingMethod;
		this.hashingAlgorithm = hashingAlgorithm;
		this.keyRoleType = keyRoleType;
	}

	/**
	 * Get the blockCipher, null if not set.
	 * 
	 * @return blockCipherMode the block cipher Mode used
	 */
	public BlockCipher getBlockCipherMode() {
		return blockCipher;
	}

	/**
	 * Set blockCipher.
	 */
	public void setBlockCipherMode(BlockCipher blockCipherMode) {
		// setBlockCipherMode and setBlockCipher both assign the same field.
		this.blockCipher = blockCipherMode;
	}
	
	/**
	 * Set blockCipher.
	 */
	public void setBlockCipher(BlockCipher blockCipherMode) {
		this.blockCipher = blockCipherMode;
	}

	/**
	 * Get the paddingMethod, null if not set.
	 * 
	 * @return paddingMethod the padding method 
	 * 
	 */
	public PaddingMethod getPaddingMethod() {
		return paddingMethod;
	}

	/**
	 * Set paddingMethod.
	 */
	public void setPaddingMethod(PaddingMethod paddingMethod) {
		this.paddingMethod = paddingMethod;
	}

	/**
	 * Get the hashingAlgorithm, null if not set.
	 * 
	 * @return hashingAlgorithm the hashing algorithm
	 */
	public HashingAlgorithm getHashingAlgorithm() {
		return hashingAlgorithm;
	}

	/**
	 * Set hashingAlgorithm.
	 */
	public void setHashingAlgorithm(HashingAlgorithm hashingAlgorithm) {
		this.hashingAlgorithm = hashingAlgorithm;
	}

	/**
	 * Get the keyRoleType, null if not set.
	 * 
	 * @return keyRole type
	 */
	public KeyRoleType getKeyRoleType() {
		return keyRoleType;
	}

	/**
	 * Set keyRoleType.
	 */
	public void setKeyRoleType(KeyRoleType keyRoleType) {
		this.keyRoleType = keyRoleType;
	}

	/**
	 * Set randomIV, which asks the server to make the IV.
	 */
	public void setRandomIV(RandomIV randomIV) {
		this.randomIV = randomIV;
	}

	/**
	 * Set ivLength.
	 */
	public void setIvLength(IVLength ivLength) {
		this.ivLength = ivLength;
	}

	/**
	 * Set tagLength.
	 */
	public void setTagLength(TagLength tagLength) {
		this.tagLength = tagLength;
	}

	/**
	 * Drops the bytes earlier encode calls wrote into this object and its members, so the same
	 * parameters encode afresh for the next request. The member values are kept.
	 */
	public void clean() {
		TTLVStructure[] members = { this, blockCipher, paddingMethod, hashingAlgorithm, keyRoleType, randomIV,
				ivLength, tagLength };
		for (TTLVStructure member : members) {
			if (member != null) {
				member.ttlvByteStream.reset();
			}
		}
	}

	public byte[] encode() throws IOException {

		// Members go into their own buffer first so the Sequence length can be written ahead of
		// them.
		ByteArrayOutputStream memberBytes = encodeMembers();

		ttlvStream.writeKMIPTag(this.getTag().getValue());
		ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
		ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
		ttlvStream.write(memberBytes.toByteArray());
		return ttlvByteStream.toByteArray();
	}

	/**
	 * Each member is written only if both the wrapper and its inner value are set, so a wrapper
	 * without a value adds nothing. The order is fixed: block cipher, padding, hashing, key role,
	 * random IV, IV length, tag length.
	 * With none set, the structure encodes with length 0.
	 */
	private ByteArrayOutputStream encodeMembers() throws IOException {
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
		if (blockCipher != null && blockCipher.getBlockCipherMode() != null) {
			ttlv.write(blockCipher.encode());
		}
		if (paddingMethod != null && paddingMethod.getPaddingMethod() != null) {
			ttlv.write(paddingMethod.encode());
		}
		if (hashingAlgorithm != null && hashingAlgorithm.getHashingAlgorithm() != null ) {
			ttlv.write(hashingAlgorithm.encode());
		}
		if (keyRoleType != null && keyRoleType.getKeyRoleType() != null) {
			ttlv.write(keyRoleType.encode());
		}
		if (randomIV != null) {
			ttlv.write(randomIV.encode());
		}
		if (ivLength != null) {
			ttlv.write(ivLength.encode());
		}
		if (tagLength != null) {
			ttlv.write(tagLength.encode());
		}
		return memberBytes;
	}
}
