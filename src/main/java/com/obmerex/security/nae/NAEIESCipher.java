package com.obmerex.security.nae;

import org.bouncycastle.crypto.BasicAgreement;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DerivationFunction;
import org.bouncycastle.crypto.EphemeralKeyPair;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.IESEngine;
import org.bouncycastle.crypto.generators.EphemeralKeyPairGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

/**
 * BC's {@link IESEngine} that keeps the encoded ephemeral public key (V) of the last encryption, so
 * that {@link NAEECIESEngine} can put it into the key server's format in front of the ciphertext.
 */
public class NAEIESCipher extends IESEngine {

	private byte[] v;

	public NAEIESCipher(BasicAgreement agree, DerivationFunction kdf, Mac mac, BufferedBlockCipher cipher) {
		super(agree, kdf, mac, cipher);
	}

	/**
	 * Encryption init: the ephemeral key pair generator is wrapped so that each key pair it makes
	 * for an encryption is recorded.
	 */
	@Override
	public void init(AsymmetricKeyParameter publicKey, CipherParameters params,
			EphemeralKeyPairGenerator ephemeralKeyPairGenerator) {
		v = null;
		super.init(publicKey, params, new RecordingGenerator(ephemeralKeyPairGenerator));
	}

	/**
	 * @return the encoded ephemeral public key (an EC point as BC writes it) of the last
	 *         encryption, or null before one.
	 */
	public byte[] getV() {
		return v;
	}

	private final class RecordingGenerator extends EphemeralKeyPairGenerator {

		private final EphemeralKeyPairGenerator generator;

		RecordingGenerator(EphemeralKeyPairGenerator generator) {
			super(null, null);
			this.generator = generator;
		}

		@Override
		public EphemeralKeyPair generate() {
			EphemeralKeyPair pair = generator.generate();
			v = pair.getEncodedPublicKey();
			return pair;
		}
	}
}
