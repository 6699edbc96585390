package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The Block Cipher Mode of Cryptographic Parameters. Encoded as an enumeration of the constant's KMIP value.
 */
public class BlockCipher extends TTLVStructure implements TTLVEncoder {

	BlockCipherModes.BlockCipherMode blockCipherMode = null;

	public BlockCipher() {
		setTag(TTLVTag.TagValues.BlockCipherMode);
	}

	public BlockCipher(BlockCipherModes.BlockCipherMode blockCipherMode) {
		this();
		this.blockCipherMode = blockCipherMode;
	}

	public BlockCipherModes.BlockCipherMode getBlockCipherMode() {
		return blockCipherMode;
	}

	/**
	 * i is the KMIP value. The constants are declared in value order from 1, so values()[i-1] is the
	 * one with value i; 0 or a value above the constant count throws ArrayIndexOutOfBoundsException.
	 */
	public void setBlockCipherMode(int i) {
		this.blockCipherMode = BlockCipherModes.BlockCipherMode.values()[i - 1];
	}

	public String toString() {
		return blockCipherMode.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(blockCipherMode.getValue());
		return ttlvByteStream.toByteArray();
	}
}
