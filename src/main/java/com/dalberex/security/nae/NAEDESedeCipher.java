/*
 * Triple-DES cipher variants built on NAEDESCipher, where each nested class passes one fixed
 * mode/padding transformation to the parent constructor. The two no-padding variants accept only
 * whole 8-byte blocks. They size output by rounding the byte total up to a block, subtracting
 * bytes already read, and adding 3 for a versioned key. The CBC Dalberex-padding variant refuses
 * any IV, accepts only CBC mode and DalberexPadding, skips cipher initialization, and sizes output
 * from a padded length that it doubles.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class NAEDESedeCipher extends NAEDESCipher {

	NAEDESedeCipher(AlgorithmName algName) {
		super(algName);
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		return super.engineGetOutputSize(inputLen);
	}

	private static final DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.NAEDESedeCipher");

	/**
	 * One shared AlgorithmName per nested class, handed to the constructor so each subclass is
	 * tied to a single transformation string.
	 */
	private static final AlgorithmName cbcNoPaddingAlgorithm = new AlgorithmName(
			"DESede/CBC/NoPadding");

	private static final AlgorithmName cbcPkcs5PaddingAlgorithm = new AlgorithmName(
			"DESede/CBC/PKCS5Padding");

	private static final AlgorithmName cbcDalberexPaddingAlgorithm = new AlgorithmName(
			"DESede/CBC/DalberexPadding");

	private static final AlgorithmName ecbNoPaddingAlgorithm = new AlgorithmName(
			"DESede/ECB/NoPadding");

	private static final AlgorithmName ecbPkcs5PaddingAlgorithm = new AlgorithmName(
			"DESede/ECB/PKCS5Padding");

	public static class CBCNoPadding extends NAEDESedeCipher {

		public CBCNoPadding() {
			super(cbcNoPaddingAlgorithm);
		}

		@Override
		boolean isOperationValid(int inputLen) {
			// DESede blocks are 8 bytes and these modes add no padding, so only whole blocks pass:
			// 16 passes, 15 fails.
			return (inputLen % 8) == 0;
		}

		@Override
		protected int engineGetOutputSize(int inputLen) {
			long bytesTouched = getTotalBytes(inputLen);
			boolean isVersionedFlag = false;
			try {
				// If isVersioned throws NAEException, the fallback treats any key version above
				// zero as versioned.
				isVersionedFlag = context.get_key().isVersioned();
			} catch (NAEException e) {
				isVersionedFlag = (context.get_key().getKeyV() > 0) ? true : false;
			}
			// Trace with get_readBytes() of 0: a total of 16 gives 16, or 19 when versioned; a
			// total of 13 rounds up to 16, giving 16 or 19.
			if (bytesTouched % 8 == 0) {
				return (!isVersionedFlag) ? (int) (bytesTouched - context
						.get_readBytes())
						: (int) (bytesTouched - context.get_readBytes() + 3);
			} else {

				return (isVersionedFlag) ? (int) (((bytesTouched / 8) + 1) * 8
						- context.get_readBytes() + 3) : (int) (((bytesTouched / 8) + 1) * 8
						- context.get_readBytes());
			}
		}

	}

	public static class CBCPKCS5Padding extends NAEDESedeCipher {

		public CBCPKCS5Padding() {
			super(cbcPkcs5PaddingAlgorithm);
		}

	}

	public static class ECBNoPadding extends NAEDESedeCipher {
		public ECBNoPadding() {
			super(ecbNoPaddingAlgorithm);
		}

		@Override
		boolean isOperationValid(int inputLen) {
			return (inputLen % 8) == 0;
		}

		@Override
		protected int engineGetOutputSize(int inputLen) {
			// Same block rounding and versioned +3 as CBCNoPadding.engineGetOutputSize.
			long bytesTouched = getTotalBytes(inputLen);
			boolean isVersionedFlag = false;

			try {
				isVersionedFlag = context.get_key().isVersioned();
			} catch (NAEException e) {
				isVersionedFlag = (context.get_key().getKeyV() > 0) ? true : false;
			}

			if (bytesTouched % 8 == 0) {
				return (!isVersionedFlag) ? (int) (bytesTouched - context
						.get_readBytes())
						: (int) (bytesTouched - context.get_readBytes() + 3);
			} else {

				return (isVersionedFlag) ? (int) (((bytesTouched / 8) + 1) * 8
						- context.get_readBytes() + 3) : (int) (((bytesTouched / 8) + 1) * 8
						- context.get_readBytes());
			}
		}
	}

	public static class ECBPKCS5Padding extends NAEDESedeCipher {
		public ECBPKCS5Padding() {
			super(ecbPkcs5PaddingAlgorithm);
		}
	}

	public static class CBCDalberexPadding extends NAEDESedeCipher {

		public CBCDalberexPadding() {
			super(cbcDalberexPaddingAlgorithm);
		}

		@Override
		void initSpi(int opmode, java.security.Key key,
				java.security.spec.AlgorithmParameterSpec params)
				throws java.security.InvalidAlgorithmParameterException,
				java.security.InvalidKeyException {
			// Any parameter spec is rejected, because this mode takes no IV.
			if (params != null) {
				logger.error("initSpi", "This algorithm does not take IV");
				throw new InvalidAlgorithmParameterException(
						"This algorithm does not take IV");
			}
			// Clearing the context IV keeps a value from an earlier init from carrying over.
			context.set_iv(null);
		}

		@Override
		protected void engineSetPadding(String padding)
				throws javax.crypto.NoSuchPaddingException {

			if (padding == null) {
				logger.error("engineSetPadding", "Null padding.");
				throw new IllegalArgumentException("Null padding");
			}
			// The match is exact and case-sensitive, so only "DalberexPadding" is accepted.
			if (!padding.equals("DalberexPadding")) {
				logger.error("engineSetPadding", "No such padding: " + padding);
				throw new NoSuchPaddingException("No such padding: " + padding);

			}
		}

		@Override
		protected void engineSetMode(String desMode)
				throws java.security.NoSuchAlgorithmException {

			if (desMode == null) {
				logger.error("engineSetMode", "Null mode.");
				throw new IllegalArgumentException("Null mode");
			}
			// Only "CBC" passes, which matches the single transformation this class is built with.
			if (!desMode.equals("CBC")) {
				logger.error("engineSetMode", "No such algorithm mode: "
						+ desMode);
				throw new NoSuchAlgorithmException("No such algorithm mode: "
						+ desMode);

			}
		}

		@Override
		protected int engineGetOutputSize(int inputLen) {
			// With a local cipher present, sizing defers to the parent rather than the
			// padded-length formula below.
			if (context.getLocalCipher() != null) {
				return super.engineGetOutputSize(inputLen);

			}

			long bytesTouched = getTotalBytes(inputLen);
			long keySize = 8;

			// Padding always fills to the next 8-byte boundary and is never zero: a total of 12
			// gives (12+20)%8 = 0, so padLength is 8.
			long padLength = keySize - (bytesTouched + 20) % keySize;
			if (context.get_key().isVersioned()) {
				// Continuing that example, the result is 2*(13+32+8) = 106, minus bytes already
				// read, plus 3 for a versioned key.
				return (int) (2 * (13 + (bytesTouched + 20) + padLength)
						- context.get_readBytes() + 3);
			} else {
				return (int) (2 * (13 + (bytesTouched + 20) + padLength)
						- context.get_readBytes());
			}

		}

		@Override
		void initCipher() {
			// no nae local
		}

	}

}
