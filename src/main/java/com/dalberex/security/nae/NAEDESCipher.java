/*
 * Implements DES for the NAE provider on top of AdvAbstractNAECipher, whose shared context holds
 * the key, IV, parameter spec, operation mode and byte counts. initSpi checks and stores the IV.
 * initCipher picks the parameter spec for bulk operations and then runs initSpi with the stored
 * state. engineGetOutputSize sizes the output from the context's byte counts and adds 3 bytes for
 * a versioned key; the base method adds them only when not decrypting. Four nested subclasses fix
 * mode and padding through their AlgorithmName, and the two NoPadding ones also demand whole
 * 8-byte blocks and size their output without looking at the operation mode.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The NAEDESCipher provides the functionality for encryption and decryption
 * when the algorithm is <code>DES</code>. The Dalberex NAEDESCipher class
 * extends the Java JCE CipherSpi class.
 * 
 * @See com.dalberex.security.nae.NAECipher
 */
public class NAEDESCipher extends AdvAbstractNAECipher {

	private static final DalberexLogger LOG = new DalberexLogger(
			"dalberex.security.nae.NAEDESCipher");

	/**
	 * The AlgorithmName fixes mode and padding; the nested classes pass their own static names and
	 * the factory passes the bare algorithm name.
	 */
	NAEDESCipher(AlgorithmName algName) {
		super(algName);
	}

	/**
	 * Cases are tested in order. A wrap with an NAEParameterSpec returns without touching the
	 * context, so an IV from an earlier init stays in place. A non-IV spec is rejected, a null
	 * spec or an empty IV clears both IV fields, and any other IV is stored and must be 8 bytes
	 * long.
	 */
	@Override
	void initSpi(int opmode, Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException, InvalidKeyException {

		if (opmode == Cipher.WRAP_MODE
				&& params instanceof NAEParameterSpec) {
			return;
		} else if (params != null && !(params instanceof IvParameterSpec)) {
			LOG.error("initSpi", "IvParameters expected");
			throw new InvalidAlgorithmParameterException("IvParameters expected");
		} else if (params == null || ((IvParameterSpec) params).getIV().length == 0) {
			context.set_iv(null);
			context.set_hexiv(null);
		} else {
			context.set_iv(((IvParameterSpec) params).getIV());
			// Only an HexIVParameterSpec carries a hex IV; otherwise any earlier hex IV is cleared.
			if (params instanceof HexIVParameterSpec) {
				context.set_hexiv(((HexIVParameterSpec) params).getHexIV());
			} else {
				context.set_hexiv(null);
			}
			// The length is checked after storing, so a rejected IV is already in context when
			// NAEException is thrown.
			if (context.get_iv().length != 8) {
				LOG.error("initSpi", "Iv length must be 8");
				throw new NAEException("Iv length must be 8");
			}
		}
	}

	@Override
	protected int engineGetBlockSize() {
		return 8;
	}

	/**
	 * Only validates: nothing is stored, since mode and padding come from the AlgorithmName. A
	 * null value gets IllegalArgumentException rather than NoSuchPaddingException, and
	 * engineSetMode below follows the same pattern.
	 */
	@Override
	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {

		if (padding == null) {
			LOG.error("engineSetPadding", "Null padding");
			throw new IllegalArgumentException("Null padding");
		}
		if (!padding.equals("PKCS5Padding") && !padding.equals("NoPadding")) {
			LOG.error("engineSetPadding", "No such padding: " + padding);
			throw new NoSuchPaddingException("No such padding: " + padding);
		}
	}

	@Override
	protected void engineSetMode(String desMode) throws NoSuchAlgorithmException {

		if (desMode == null) {
			LOG.error("engineSetMode", "Null mode");
			throw new IllegalArgumentException("Null mode");
		}
		if (!desMode.equals("CBC") && !desMode.equals("ECB")) {
			LOG.error("engineSetMode", "No such algorithm mode: " + desMode);
			throw new NoSuchAlgorithmException("No such algorithm mode: "
					+ desMode);
		}
	}

	/**
	 * With a local cipher the size comes from the superclass, read while holding the key's session
	 * lock, plus 3 when encrypting with a versioned key. Otherwise decryption returns the total
	 * minus get_readBytes(), and other modes round up to the next multiple of 8 strictly above the
	 * total before subtracting. Example: 13 gives 16 and 16 gives 24; with nothing read and a
	 * versioned key, 13 gives 19.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		if (context.getLocalCipher() != null) {

			synchronized (context.get_key().getSession()) {
				if (context.get_opmode() == Cipher.ENCRYPT_MODE
						&& context.get_key().isVersioned()) {
					return super.engineGetOutputSize(inputLen) + 3;
				} else {
					return super.engineGetOutputSize(inputLen);
				}
			}

		}
                
		if (context.get_opmode() == Cipher.DECRYPT_MODE) {
			return (int) (getTotalBytes(inputLen) - context.get_readBytes());
		} else if (context.get_key().isVersioned()) {
			return (int) ((getTotalBytes(inputLen) / 8 + 1) * 8 - context.get_readBytes() + 3);
		} else {
			return (int) ((getTotalBytes(inputLen) / 8 + 1) * 8 - context.get_readBytes());
		}
	}

	/**
	 * One name per nested class below; every instance of that class is built with it.
	 */
	private static final AlgorithmName cbcNoPaddingName = new AlgorithmName(
			"DES/CBC/NoPadding");
	private static final AlgorithmName cbcPkcs5PaddingName = new AlgorithmName(
			"DES/CBC/PKCS5Padding");
	private static final AlgorithmName ecbNoPaddingName = new AlgorithmName(
			"DES/ECB/NoPadding");
	private static final AlgorithmName ecbPkcs5PaddingName = new AlgorithmName(
			"DES/ECB/PKCS5Padding");

	public static class CBCNoPadding extends NAEDESCipher {
		public CBCNoPadding() {
			super(cbcNoPaddingName);
		}
                
		/**
		 * Without padding only whole blocks are allowed: a count of 16 passes, 13 fails.
		 */
		@Override
		boolean isOperationValid(int count) {

			return count % 8 == 0;
		}

		/**
		 * A total that is a multiple of 8 is kept and any other total is rounded up to the next
		 * multiple, e.g. 16 stays 16 and 13 becomes 16. Then get_readBytes() is subtracted and 3
		 * added for a versioned key, whatever the operation mode.
		 */
		@Override
  		protected int engineGetOutputSize(int inputLen) {
    
			long totalBytes = getTotalBytes(inputLen);

			boolean versioned = false;
			
			try {
				versioned = context.get_key().isVersioned();
			} catch (NAEException e) {
				// versioning unknown; fall back to the key's version number
				if (context.get_key().getKeyV() > 0) {
					versioned = true;
				}
			}
			
			if ((totalBytes % 8) == 0) {
				if (!versioned) {
					return (int) (totalBytes - context.get_readBytes());
				} else {
					return (int) (totalBytes - context.get_readBytes() + 3);
				}
			}
			else {  
    
				if (versioned) {
					return (int) ((totalBytes/8 + 1)*8 - context.get_readBytes() + 3);
				} else {
					return (int) ((totalBytes/8 + 1)*8 - context.get_readBytes());
				}
			}
		}
	}

	/**
	 * Keeps the base checks and output size, so any byte count is accepted.
	 */
	public static class CBCPKCS5Padding extends NAEDESCipher {
		public CBCPKCS5Padding() {
			super(cbcPkcs5PaddingName);
		}
	}

	public static class ECBNoPadding extends NAEDESCipher {
		public ECBNoPadding() {
			super(ecbNoPaddingName);
		}
                
		@Override
		boolean isOperationValid(int count) {
			return count % 8 == 0;
		}

		/**
		 * Same calculation as in CBCNoPadding, including the fallback to the key version number.
		 */
		@Override
		protected int engineGetOutputSize(int inputLen) {

			long totalBytes = getTotalBytes(inputLen);
			
			boolean versioned = false;
			
			try {
				versioned = context.get_key().isVersioned();
			} catch (NAEException e) {
				// versioning unknown; fall back to the key's version number
				if (context.get_key().getKeyV() > 0) {
					versioned = true;
				}
			}
			
			if (totalBytes % 8 == 0) { 
				if (!versioned) {
					return (int) (totalBytes - context.get_readBytes());
				} else {
					return (int) (totalBytes - context.get_readBytes() + 3);
				}
			}
			else {  
				if (versioned) {
					return (int) ((totalBytes/8 + 1)*8 - context.get_readBytes() + 3);
				} else {
					return (int) ((totalBytes/8 + 1)*8 - context.get_readBytes());
				}
			}
		}
	}

	public static class ECBPKCS5Padding extends NAEDESCipher {
		public ECBPKCS5Padding() {
			super(ecbPkcs5PaddingName);
		}
	}

	/**
	 * For a bulk operation the parameter spec is replaced first: the caller's spec wins, then the
	 * bulk default, and otherwise null, which makes initSpi clear the IV. The stored opmode, key
	 * and spec then go to the context's SPI, and its checked exceptions come back wrapped in
	 * NAEException.
	 */
	void initCipher() {
		try {

			if (context.getBulkOperation() != null
					&& context.getBulkOperation().isBulkOperation()) {
				AlgorithmParameterSpec spec = context.getBulkOperation()
						.getUserProvidedSpec();
				if (spec != null) {
					context.set_paramSpec(spec);
				} else if (context.getBulkOperation().getDefaultSpec() != null) {
					context.set_paramSpec(context.getBulkOperation().getDefaultSpec());
				} else {
					context.set_paramSpec(null);
				}

			}

			context.get_spi().initSpi(
					context.get_opmode(),
					context.get_key(),
					context.get_paramSpec()
							);
		} catch (InvalidKeyException e) {
			LOG.error("engineInit", "Cannot get global session {}", e);
			throw new NAEException(e);
		} catch (InvalidAlgorithmParameterException e) {
			LOG.error("engineInit", "Cannot get global session {}", e);
			throw new NAEException(e);
		}

	}

	/**
	 * Any count is accepted here; only the NoPadding subclasses require whole 8-byte blocks.
	 */
	@Override
	boolean isOperationValid(int count) {

		return true;
	}

	@Override
	void setSpecForlocal() {
	}

	/**
	 * All DES state is kept in the context, so there is nothing to reset.
	 */
	@Override
	void resetState() {
	}
}
