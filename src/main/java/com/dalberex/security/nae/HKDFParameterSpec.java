package com.dalberex.security.nae;

import com.dalberex.internal.enums.DerivationAlgo;
import com.dalberex.internal.ilc.DalberexLogger;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Wrapper class to contain the parameters needed to create an HKDF derived key.
 */
public class HKDFParameterSpec implements AlgorithmParameterSpec {
	/**
	 * Name of the secret the IKM comes from. It is kept as given, while the derived key's name is
	 * wrapped in a KeyName.
	 */
	final String ikmKeyName;
	final KeyName key;
	final int length;
	/** Session used for all operations are performed **/
	final NAESessionInterface session;
	/**
	 * Salt and info hold the bytes of the hex text of the caller's arrays, not the raw bytes. They
	 * stay null when not supplied.
	 */
	byte[] salt;
	byte[] info;
	/**
	 * SHA256 is the default digest. Only the seven-argument constructor can replace it.
	 */
	String hkdfAlgorithm = "HKDF/" + DerivationAlgo.SHA256;

	private static final DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.NAEParameterSpec");

	/**
     * Create a <CODE>HKDFParameterSpec</CODE> instance with specified parameters.  Parameter <code>length</code>
     * is in bits and must be greater than zero or be -1.
     * No salt and no additional context are set.
     *
     * @param keyName the name of the derived key.
     * @param length the key length, in bits, for the derived key.
     * @param ikmKeyName Name of secret used to generate an IKM(initial keying material) for secret generation.
     * @param session NAESession object that was used for all operations on this key
     */
	public HKDFParameterSpec(String keyName, int length, String ikmKeyName,
			NAESessionInterface session) {
		// -1 is accepted as a special value. Zero and every other negative length are rejected
		// before any field is set.
		if (length <= 0 && length != -1) {
			logger.error("NAEParameterSpec", "Invalid length: " + length);
			throw new IllegalArgumentException("Invalid length: " + length);
		}

		this.length = length;
		this.key = new KeyName(keyName);
		this.ikmKeyName = ikmKeyName;
		this.session = session;
	}

	/**
     * Create a <CODE>HKDFParameterSpec</CODE> instance with specified parameters.  Parameter <code>length</code>
     * is in bits and must be greater than zero or be -1.
     * @param keyName the name of the derived key.
     * @param length the key length, in bits, for the derived key.
     *
     * @param ikmKeyName Name of secret used to generate an IKM(initial keying material) for secret generation.
     * @param salt - optional salt for use in computing the Prk(an internal HKDF paramter).
     * @param info - optional context and application specific information
     * @param session NAESession object that was used for all operations on this key
     */
	public HKDFParameterSpec(String keyName, int length, String ikmKeyName,
			byte[] salt, byte[] info, NAESessionInterface session) {
		// Delegating first means an invalid length fails before salt or info are converted.
		this(keyName, length, ikmKeyName, session);
		if (salt != null) {
			// A failed hex conversion is an error. An empty salt is still converted, unlike a null
			// one, which is skipped.
			String hexChars = DalberexProvider.byteArray2Hex(salt);
			if (hexChars == null)
				throw new NAEException("Invalid salt value. Can't be converted to HEX .");

			this.salt = hexChars.getBytes();

		}
		if (info != null) {
			String hexChars = DalberexProvider.byteArray2Hex(info);
			if (hexChars == null)
				throw new NAEException("Invalid info value. Can't be converted to HEX .");

			this.info = hexChars.getBytes();

		}
	}

	/**
     * Create a <CODE>HKDFParameterSpec</CODE> instance with specified parameters. Parameter <code>length</code>
     * is in bits and must be greater than zero or be -1.
     *
     * @param keyName the name of the derived key.
     * @param length the key length, in bits, for the derived key.
     *
     * @param ikmKeyName Name of secret used to generate an IKM(initial keying material) for secret generation.
     * @param salt - optional salt for use in computing the Prk(an internal HKDF paramter).
     * @param info - optional context and application specific information
     * @param session NAESession object that was used for all operations on this key
     * @param derivationAlgo digest algorithm used by HKDF; SHA256 if null
     */
	public HKDFParameterSpec(String keyName, int length, String ikmKeyName,
			byte[] salt, byte[] info, NAESessionInterface session, DerivationAlgo derivationAlgo) {
		// Same handling as the six-argument constructor. The only extra step is the digest choice.
		this(keyName, length, ikmKeyName, session);
		if (salt != null) {
			String hexChars = DalberexProvider.byteArray2Hex(salt);
			if (hexChars == null)
				throw new NAEException("Invalid salt value. Can't be converted to HEX .");

			this.salt = hexChars.getBytes();

		}
		if (info != null) {
			String hexChars = DalberexProvider.byteArray2Hex(info);
			if (hexChars == null)
				throw new NAEException("Invalid info value. Can't be converted to HEX .");

			this.info = hexChars.getBytes();

		}
		// A null derivationAlgo leaves the SHA256 default in place. Otherwise the name is "HKDF/"
		// followed by the enum's string form.
		if(null != derivationAlgo) {
			this.hkdfAlgorithm = "HKDF/" + derivationAlgo;
		}

	}

}
