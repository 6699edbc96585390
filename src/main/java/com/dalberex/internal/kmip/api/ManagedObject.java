package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;

/**
 * An object the server manages and a payload carries whole: a key, secret data or a certificate.
 */
public interface ManagedObject extends TTLVEncoder {

	public KeyBlock getKeyBlock();

	public void setKeyBlock(KeyBlock keyBlock);
}
