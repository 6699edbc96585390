/*
 * Wraps a Bouncy Castle IESCipher around a NAEIESCipher to do ECIES encryption and decryption. It
 * converts the ephemeral key at the front of each message between the Bouncy Castle form and the
 * KS form handled by NAEECIESUtils. The constructor picks the digest, block cipher and padding
 * from an algorithm name and sets the MAC and cipher key sizes. init turns those sizes into an
 * IESParameterSpec, builds or reuses the IESCipher, and records the key and mode. doFinal then
 * uses that mode and the key's curve to rewrite the ephemeral key on the way out or in, so calls
 * must run in the order constructor, init, doFinal.
 */
package com.obmerex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.cache.KeyEncryptor;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.security.nae.NAEException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.jcajce.provider.asymmetric.ec.IESCipher;
import org.bouncycastle.jce.spec.IESParameterSpec;

/**
 * This class is a wrapper over BC's {@link IESCipher} and
 * {@link NAEIESCipher}. 
 *
 */
public class NAEECIESEngine {

	/**
	 * Built in init and rebuilt whenever init receives an IV; it stays null until the first init.
	 */
	private IESCipher iesCipher;	
	/**
	 * The engine chosen by loadIESEngine. It is handed to every IESCipher built in init, and
	 * doFinal reads it through getV after encrypting.
	 */
	private NAEIESCipher naeCipher;
	/**
	 * Holds the key from the latest init, because doFinal needs its curve id in both directions.
	 */
	private ImmutableNAEKey key;
	/**
	 * Every matched algorithm name overwrites this, so 160 only stands when the name matches
	 * nothing.
	 */
	private int macKeySize = 160;
	/**
	 * Stays 0 when no name matches; otherwise it is 256 for AES and 192 for DESede.
	 */
	private int cipherKeySize;
	/**
	 * Stays -1 until init runs. doFinal treats any value other than ENCRYPT_MODE as decryption.
	 */
	private int opMode = -1;
	private KeyEncryptor keyEncryptor = KeyEncryptor.getInstance();

	/**
	 * 
	 * @param algName ECIES algorithm name, available options are mentioned
	 * below (Algo with - Mac Key Size - Cipher Key Size):
	 * <ul>
	 * <li>ECIESwithSHA1/AES/CBC/PKCS5Padding - 160 - 256</li>
	 * <li>ECIESwithSHA224/AES/CBC/PKCS5Padding - 224 - 256</li>
	 * <li>ECIESwithSHA256/AES/CBC/PKCS5Padding - 256 - 256</li>
	 * <li>ECIESwithSHA384/AES/CBC/PKCS5Padding - 384 - 256</li>
	 * <li>ECIESwithSHA512/AES/CBC/PKCS5Padding - 512 - 256</li>
	 * <li>ECIESwithSHA1/DESede/CBC/PKCS5Padding - 160 - 192</li>
	 * <li>ECIESwithSHA224/DESede/CBC/PKCS5Padding - 224 - 192</li>
	 * <li>ECIESwithSHA256/DESede/CBC/PKCS5Padding - 256 - 192</li>
	 * <li>ECIESwithSHA384/DESede/CBC/PKCS5Padding - 384 - 192</li>
	 * <li>ECIESwithSHA512/DESede/CBC/PKCS5Padding - 512 - 192</li>
	 * <li>ECIESwithSHA1/AES/CBC/NoPadding - 160 - 256</li>
	 * <li>ECIESwithSHA224/AES/CBC/NoPadding - 224 - 256</li>
	 * <li>ECIESwithSHA256/AES/CBC/NoPadding - 256 - 256</li>
	 * <li>ECIESwithSHA384/AES/CBC/NoPadding - 384 - 256</li>
	 * <li>ECIESwithSHA512/AES/CBC/NoPadding - 512 - 256</li>
	 * <li>ECIESwithSHA1/DESede/CBC/NoPadding - 160 - 192</li>
	 * <li>ECIESwithSHA224/DESede/CBC/NoPadding - 224 - 192</li>
	 * <li>ECIESwithSHA256/DESede/CBC/NoPadding - 256 - 192</li>
	 * <li>ECIESwithSHA384/DESede/CBC/NoPadding - 384 - 192</li>
	 * <li>ECIESwithSHA512/DESede/CBC/NoPadding - 512 - 192</li>
	 * </ul>
	 */
	public NAEECIESEngine(String algName){
		// The return value is ignored; the chosen engine and key sizes land in fields.
		loadIESEngine(algName);
	}
	
	/**
	 * 
	 * @param opmode - Cipher mode, DECRYPT_MODE = 2, ENCRYPT_MODE =
	 * 1, UNWRAP_MODE = 4, WRAP_MODE = 3
	 * @param key -- Key used to initialize the cipher
	 * @param ivSpec -- {@link IvParameterSpec}
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 */
	public void init(int opmode,ImmutableNAEKey key, IvParameterSpec ivSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {

		// The derivation and encoding vectors are null, so only the two key sizes and the optional
		// IV bytes, passed as the nonce, shape the spec.
		IESParameterSpec spec = new IESParameterSpec(null, null, macKeySize, cipherKeySize, 
				ivSpec != null ? ivSpec.getIV() : null);
		// Create the IESCipher if it is not loaded yet
		// OR if passed IV is not null
		if (iesCipher == null  || ivSpec != null) {

			// With an IV, a fresh IESCipher is built on every call and given the IV length;
			// without one, the cipher from an earlier init is reused.
			if (ivSpec != null)
				iesCipher = new IESCipher(naeCipher, ivSpec.getIV().length);
			else
				iesCipher = new IESCipher(naeCipher);
		}

		if (iesCipher != null) {
			// Stored here so that doFinal can look up the curve id.
			this.key = key;
			// The cipher is initialised with a key that the cache helper derives from the NAE key
			// and the shared KeyEncryptor, not with the NAE key itself.
			Key cacheKey = DalberexUtils.getCacheKey(key, keyEncryptor);
			iesCipher.engineInit(opmode, cacheKey, spec, null);
			// Set only after engineInit returns, so a failing init leaves the previous mode in
			// place.
			opMode = opmode;
		}		  
	}

	/**
	 * Runs the whole operation in one call. When encrypting, it rewrites the output's leading
	 * ephemeral key into KS form; otherwise it turns the input's KS key back into BC form before
	 * decrypting.
	 */
	public byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
		if (opMode == Cipher.ENCRYPT_MODE) {
			byte[] data= iesCipher.engineDoFinal(input, inputOffset, inputLen);
			byte[] emphKey = naeCipher.getV();
			// The conversion uses the curve of the key given to init.
			byte[] emphKeyKsFormat = NAEECIESUtils.convertBCEmpKeyToKS(naeCipher.getV()
					, key.getCurveId()).getEncoded();
			// The length is the KS key plus the output after the getV-length prefix. For example,
			// 121 output bytes with a 57-byte getV value and an 80-byte KS form give 80 + (121 -
			// 57) = 144.
			byte[] enData = new byte[emphKeyKsFormat.length + (data.length - emphKey.length)];
			System.arraycopy(emphKeyKsFormat,0,enData,0,emphKeyKsFormat.length);
			// Copies the rest of the cipher output, past the prefix that the KS key replaces,
			// behind the KS key.
			System.arraycopy(data, emphKey.length, enData, emphKeyKsFormat.length, (data.length - emphKey.length));

			return enData;
		} else {
			// The KS key length comes from CurveSpec for the key's curve, and an unknown curve
			// throws NAEException here. The input must hold at least this many bytes from
			// inputOffset, or arraycopy throws.
			byte[] ephKsKeyBytes = new byte[CurveSpec.lengthOf(key.getCurveId())];
			System.arraycopy(input, inputOffset, ephKsKeyBytes, 0, ephKsKeyBytes.length);
			byte[] ephBcKeyBytes = NAEECIESUtils.convertKSEphKeyToBC(ephKsKeyBytes);
			// With secp384r1 the prefix is 120 bytes. An inputLen of 200 leaves 80 bytes, so a
			// 97-byte BC key gives a 177-byte buffer.
			byte[] enData = new byte[ephBcKeyBytes.length + (inputLen - ephKsKeyBytes.length)];
			System.arraycopy(ephBcKeyBytes, 0, enData, 0, ephBcKeyBytes.length);
			System.arraycopy(input, inputOffset + ephKsKeyBytes.length, enData, ephBcKeyBytes.length, (inputLen - ephKsKeyBytes.length));
			// Decrypts from offset 0, because the rebuilt buffer is a new array.
			return iesCipher.engineDoFinal(enData, 0, enData.length);
		}
	}	

	/**
	 * Matches the name case-insensitively across four if/else-if groups: AES padded, DESede
	 * padded, AES unpadded and DESede unpadded. Each branch pairs ECDH agreement with a KDF2
	 * generator and an HMac over the same digest, and sets macKeySize to that digest's bit length.
	 * A name that matches no branch leaves naeCipher and both sizes as they were.
	 */
	public NAEIESCipher loadIESEngine(String algName){
		if (algName.equalsIgnoreCase("ECIESwithSHA1/AES/CBC/PKCS5Padding")) {
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(), new KDF2BytesGenerator(new SHA1Digest()),
					new HMac(new SHA1Digest()),
					new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine())));
			macKeySize = 160;
			cipherKeySize = 256;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA224/AES/CBC/PKCS5Padding")) {
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA224Digest()), new HMac(new SHA224Digest()),
					new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine())));
			macKeySize = 224;
			cipherKeySize = 256;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA256/AES/CBC/PKCS5Padding")) {
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA256Digest()), new HMac(new SHA256Digest()),
					new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine())));
			macKeySize = 256;
			cipherKeySize = 256;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA384/AES/CBC/PKCS5Padding")) {
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA384Digest()), new HMac(new SHA384Digest()),
					new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine())));
			macKeySize = 384;
			cipherKeySize = 256;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA512/AES/CBC/PKCS5Padding")) {
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA512Digest()), new HMac(new SHA512Digest()),
					new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine())));
			macKeySize = 512;
			cipherKeySize = 256;
		}

		// The DESede branches wrap CBC DESede in a padded buffered cipher and use a 192-bit cipher
		// key.
		if (algName.equalsIgnoreCase("ECIESwithSHA1/DESede/CBC/PKCS5Padding")){
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA1Digest()),
					new HMac(new SHA1Digest()),
					new PaddedBufferedBlockCipher(
							new CBCBlockCipher(new DESedeEngine())));
			macKeySize = 160;
			cipherKeySize = 192;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA224/DESede/CBC/PKCS5Padding"))
		{
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA224Digest()),
					new HMac(new SHA224Digest()),
					new PaddedBufferedBlockCipher(
							new CBCBlockCipher(new DESedeEngine())));
			macKeySize = 224;
			cipherKeySize = 192;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA256/DESede/CBC/PKCS5Padding"))
		{
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA256Digest()),
					new HMac(new SHA256Digest()),
					new PaddedBufferedBlockCipher(
							new CBCBlockCipher(new DESedeEngine())));
			macKeySize = 256;
			cipherKeySize = 192;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA384/DESede/CBC/PKCS5Padding"))
		{
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA384Digest()),
					new HMac(new SHA384Digest()),
					new PaddedBufferedBlockCipher(
							new CBCBlockCipher(new DESedeEngine())));
			macKeySize = 384;
			cipherKeySize = 192;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA512/DESede/CBC/PKCS5Padding"))
		{
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA512Digest()),
					new HMac(new SHA512Digest()),
					new PaddedBufferedBlockCipher(
							new CBCBlockCipher(new DESedeEngine())));
			macKeySize = 512;
			cipherKeySize = 192;
		}

		// A plain BufferedBlockCipher adds no padding, so the input to these AES engines must fill
		// whole 16-byte blocks or finishing the cipher fails.
		if (algName.equalsIgnoreCase("ECIESwithSHA1/AES/CBC/NoPadding")) {
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA1Digest()),
					new HMac(new SHA1Digest()),
					new BufferedBlockCipher(new CBCBlockCipher(new AESEngine())));
			macKeySize = 160;
			cipherKeySize = 256;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA224/AES/CBC/NoPadding")) {
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA224Digest()), new HMac(new SHA224Digest()),
					new BufferedBlockCipher(new CBCBlockCipher(new AESEngine())));
			macKeySize = 224;
			cipherKeySize = 256;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA256/AES/CBC/NoPadding")) {
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA256Digest()), new HMac(new SHA256Digest()),
					new BufferedBlockCipher(new CBCBlockCipher(new AESEngine())));
			macKeySize = 256;
			cipherKeySize = 256;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA384/AES/CBC/NoPadding")) {
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA384Digest()), new HMac(new SHA384Digest()),
					new BufferedBlockCipher(new CBCBlockCipher(new AESEngine())));
			macKeySize = 384;
			cipherKeySize = 256;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA512/AES/CBC/NoPadding")) {
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA512Digest()), new HMac(new SHA512Digest()),
					new BufferedBlockCipher(new CBCBlockCipher(new AESEngine())));
			macKeySize = 512;
			cipherKeySize = 256;
		}

		// DESede without padding needs input that fills whole 8-byte blocks.
		if (algName.equalsIgnoreCase("ECIESwithSHA1/DESede/CBC/NoPadding")){
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA1Digest()),
					new HMac(new SHA1Digest()),
					new BufferedBlockCipher(
							new CBCBlockCipher(new DESedeEngine())));
			macKeySize = 160;
			cipherKeySize = 192;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA224/DESede/CBC/NoPadding"))
		{
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA224Digest()),
					new HMac(new SHA224Digest()),
					new BufferedBlockCipher(
							new CBCBlockCipher(new DESedeEngine())));
			macKeySize = 224;
			cipherKeySize = 192;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA256/DESede/CBC/NoPadding"))
		{
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA256Digest()),
					new HMac(new SHA256Digest()),
					new BufferedBlockCipher(
							new CBCBlockCipher(new DESedeEngine())));
			macKeySize = 256;
			cipherKeySize = 192;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA384/DESede/CBC/NoPadding"))
		{
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA384Digest()),
					new HMac(new SHA384Digest()),
					new BufferedBlockCipher(
							new CBCBlockCipher(new DESedeEngine())));
			macKeySize = 384;
			cipherKeySize = 192;
		}
		else if (algName.equalsIgnoreCase("ECIESwithSHA512/DESede/CBC/NoPadding"))
		{
			naeCipher = new NAEIESCipher(new ECDHBasicAgreement(),
					new KDF2BytesGenerator(new SHA512Digest()),
					new HMac(new SHA512Digest()),
					new BufferedBlockCipher(
							new CBCBlockCipher(new DESedeEngine())));
			macKeySize = 512;
			cipherKeySize = 192;
		}


		return null;



	}

	/**
	 * Gives the byte length of the KS-form ephemeral key for each listed curve; doFinal uses it to
	 * find where the key ends in decryption input.
	 */
	private enum CurveSpec {
		secp224k1 (80),
		secp224r1 (80),
		secp256k1 (88),
		secp384r1 (120),
		secp521r1 (158),
		brainpoolP224t1 (84),
		brainpoolP256t1 (92),
		brainpoolP384t1 (124),
		brainpoolP512t1 (158),
		brainpoolP224r1 (84),
		brainpoolP256r1 (92),
		brainpoolP384r1 (124),
		brainpoolP512r1 (158),
		prime256v1(91);

		int keyLength;

		CurveSpec(int len){
			keyLength = len;
		}

		/**
		 * Compares case-insensitively against the constant names, so "SECP384R1" gives 120. A null
		 * value throws NullPointerException from toLowerCase, and an unlisted name throws
		 * NAEException.
		 */
		public static int lengthOf(String value){
			for (CurveSpec name : CurveSpec.values()) {
				if(value.toLowerCase().equalsIgnoreCase(name.toString())){
					return name.keyLength;
				}
			}
			throw new NAEException("Invalid curveId found ...");
		}
	}
}
