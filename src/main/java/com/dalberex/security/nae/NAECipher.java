/*
 * Builds JCE Cipher objects whose service provider is one of the NAE cipher implementations,
 * chosen by parsing a transformation of the form algorithm or algorithm/mode/padding.
 * getNAECipherInstance first asks the JCE for a Cipher to check the transformation and provider.
 * It then splits the string and picks one concrete implementation class for the algorithm, mode
 * and padding, and wraps it in a new NAECipher that carries the provider the JCE resolved. Each
 * constructor records its implementation in a typed field and keeps the leading algorithm name.
 * setMessage later uses that name to forward a caller's message to the matching implementation,
 * and getInstanceForBulkData hands the implementation back for direct bulk use.
 */
package com.dalberex.security.nae;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

/**
 * This class provides the functionality for encryption and decryption. The
 * Dalberex NAECipher class extends the Java JCE Cipher class.
 */
public class NAECipher extends Cipher {

	/**
	 * Last value accepted by setMessage; it starts as "" and is only ever replaced by a string of
	 * 1 to 1024 characters.
	 */
	String message = "";

	/**
	 * Set only by the AbstractNAECipher constructor; every other constructor leaves it null.
	 */
	CipherSpi cipherSpi = null;

	/**
	 * Set only by the constructor taking an NAEAESCipher; the AES path in getNAECipherInstance
	 * passes an AbstractNAECipher-typed value, which binds to the other overload.
	 */
	private NAEAESCipher aesCipher;
	
	/**
	 * Each typed field from here down is assigned only by the constructor taking that type, so on
	 * any instance at most one of them is non-null.
	 */
	NAEDESCipher desCipher;

	NAEDESedeCipher desedeCipher;

	NAERC4Cipher rc4Cipher;

	NAERSACipher rsaCipher;

	NAESEEDCipher seedCipher;

	NAEFPECipher fpeCipher;

	NAEARIACipher ariaCipher;

	/**
	 * Assigned by the AbstractNAECipher, AES, DES, DESede and FPE constructors; the RC4, RSA, SEED
	 * and ARIA constructors leave it null, and that null is what getInstanceForBulkData returns
	 * for those algorithms.
	 */
	private AbstractNAECipher bulkCipher;

	/**
	 * Text before the first "/" of the transformation, e.g. "DESede" for "DESede/CBC/NoPadding",
	 * or the whole string when it has no slash; null when the transformation was null. setMessage
	 * picks its target by this value.
	 */
	String algorithm;

	/**
	 * Returns the wrapped SEED cipher.
	 *
	 * @return The SEED cipher.
	 */
	public NAESEEDCipher get_seed() {
		return seedCipher;
	}
	/**
	 * Returns the wrapped ARIA cipher.
	 *
	 * @return The ARIA cipher.
	 */
	public NAEARIACipher get_aria() {
		return ariaCipher;
	}

	/**
	 * The Cipher superclass receives the same implementation object, so JCE calls such as init and
	 * doFinal on this instance run through it.
	 */
	protected NAECipher(AbstractNAECipher cipherSpi, Provider provider,
			String transformation) {
		super(cipherSpi, provider, transformation);
		this.cipherSpi = cipherSpi;
		if (null != transformation) {
			String[] pieces = transformation.split("/");
			algorithm = pieces[0];
		}

		bulkCipher = cipherSpi;
	}

	/**
	 * Each typed constructor below repeats the algorithm parsing of the first one; only some of
	 * them also set bulkCipher.
	 */
	protected NAECipher(NAEAESCipher aes, Provider provider,
			String transformation) {
		super(aes, provider, transformation);
		aesCipher = aes;
		if (null != transformation) {
			String[] pieces = transformation.split("/");
			algorithm = pieces[0];
		}

		bulkCipher = aes;

	}

	protected NAECipher(NAEDESCipher des, Provider provider,
			String transformation) {

		super(des, provider, transformation);
		desCipher = des;
		if (null != transformation) {
			String[] pieces = transformation.split("/");
			algorithm = pieces[0];
		}
		bulkCipher = des;

	}

	protected NAECipher(NAEDESedeCipher desede, Provider provider,
			String transformation) {

		super(desede, provider, transformation);
		desedeCipher = desede;
		if (null != transformation) {
			String[] pieces = transformation.split("/");
			algorithm = pieces[0];
		}
		bulkCipher = desede;

	}

	protected NAECipher(NAERC4Cipher rc4, Provider provider,
			String transformation) {
		super(rc4, provider, transformation);
		rc4Cipher = rc4;
		if (null != transformation) {
			String[] pieces = transformation.split("/");
			algorithm = pieces[0];
		}
	}

	protected NAECipher(NAERSACipher rsa, Provider provider,
			String transformation) {
		super(rsa, provider, transformation);
		rsaCipher = rsa;
		if (null != transformation) {
			String[] pieces = transformation.split("/");
			algorithm = pieces[0];
		}
	}

	protected NAECipher(NAESEEDCipher seed, Provider provider,
			String transformation) {
		super(seed, provider, transformation);
		seedCipher = seed;
		if (null != transformation) {
			String[] pieces = transformation.split("/");
			algorithm = pieces[0];
		}
	}

	protected NAECipher(NAEFPECipher fpe, Provider provider,
			String transformation) {
		super(fpe, provider, transformation);
		fpeCipher = fpe;
		if (null != transformation) {
			String[] pieces = transformation.split("/");
			algorithm = pieces[0];
		}
		bulkCipher = fpe;
	}

	protected NAECipher(NAEARIACipher aria, Provider provider,
			String transformation) {
		super(aria, provider, transformation);
		ariaCipher = aria;
		if (null != transformation) {
			String[] pieces = transformation.split("/");
			algorithm = pieces[0];
		}
	}

	/**
	 * The cast selects the AbstractNAECipher overload, since a bare null would match every
	 * constructor. With no transformation, algorithm stays null, so setMessage only stores its
	 * argument.
	 */
	public NAECipher() {
		this((AbstractNAECipher) null, null, null);
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Length is checked before storing, so a rejected message leaves the previous one in place.
	 * Example: 1025 characters throws and nothing changes, while a valid message on an instance
	 * built from "DES/ECB/NoPadding" is stored and passed to desCipher.
	 */
	public void setMessage(String message) throws NAEException {

		if (message == null || message.length() == 0) {
			throw new NAEException("Crypto message is empty.");
		}
		if (message.length() > 1024) {
			throw new NAEException("Crypto message is too long.");
		}
		this.message = message;
		// Instances built without a transformation keep the message here and forward nothing.
		if (null == algorithm) {
			return;
		}
		// AES goes through cipherSpi rather than aesCipher because the factory builds AES
		// instances with the AbstractNAECipher constructor.
		if (algorithm.equals("AES")) {

			((AbstractNAECipher) cipherSpi).setCipherMessage(message);

		} else if (algorithm.equals("DES")) {
			desCipher.setCipherMessage(message);
		} else if (algorithm.equals("DESede")) {
			desedeCipher.setCipherMessage(message);
		} else if (algorithm.equals("RC4")) {
			rc4Cipher.setCipherMessage(message);
		} else if (algorithm.equals("RSA")) {
			rsaCipher.setCipherMessage(message);
		}  else if (algorithm.equals("FPE")) {
			fpeCipher.setCipherMessage(message);
		} else if (algorithm.equals("SEED")) {
			seedCipher.setCipherMessage(message);
		} else { // ARIA
			ariaCipher.setCipherMessage(message);
		}

	}

	/**
	 * Creates a <code>NAECipher</code> object which implements the specified
	 * transformation and is provided by the specified provider.
	 *
	 * The following transformations are supported:<br/>
	 * Algorithm: AES <br/>
	 * Combinations of mode and padding: GCM/NoPadding, CBC/PKCS5Padding,
	 * CBC/NoPadding, ECB/PKCS5Padding, ECB/NoPadding and CTR/NoPadding. <br/>
	 * Algorithms: DES, DESede, SEED, ARIA <br/>
	 * Combinations of mode and padding: CBC/PKCS5Padding,
	 * CBC/NoPadding, ECB/PKCS5Padding and ECB/NoPadding. <br/>
	 * Algorithm: RC4 <br/>
	 * Algorithm: RSA <br/>
	 * Padding: PKCS1Padding, PKCS1OAEPPadding, PKCS1OAEPPaddingSHA256,
	 * PKCS1OAEPPaddingSHA384, PKCS1OAEPPaddingSHA512 <br/>
	 * Algorithm: FPE <br/>
	 * Modes: AES, FF1, FF3, FF1v2 <br/>
	 * Combinations of mode and padding: AES/CARD10, AES/CARD26,
	 * AES/CARD62, and FF1, FF3 or FF1v2 with CARD10, CARD26, CARD62 or
	 * UNICODE.
	 * <br/>
	 * An algorithm name without mode and padding selects the algorithm's
	 * default cipher; FPE requires a mode and padding.
	 *
	 * @param transformation
	 *            the name of the transformation.
	 * @param provider
	 *            the name of the provider.
	 * @return a <code>NAECipher</code> object that implements the specified
	 *         transformation.
	 * @throws NoSuchProviderException
	 *             if the specified provider is not registered in the security provider list.
	 * @throws NoSuchPaddingException
	 *             if the specified padding scheme is not available.
	 * @throws NoSuchAlgorithmException
	 *             if transformation is null, empty, in an invalid format, or
	 *             if no provider for <code>transformation</code> is found.
	 * @throws NAEException
	 *             if the specified mode is not supported.
	 *
	 * @see java.security.Provider
	 */
	public static NAECipher getNAECipherInstance(String transformation,
			String provider) throws NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException {
		// mode and padding are only ever set together, so they are either both null or both
		// non-null.
		String algorithm = null;
		AlgorithmName algorithmName = null;
		String mode = null;
		String padding = null;

		// The JCE lookup runs first, so an unregistered provider or a transformation that provider
		// does not offer fails here before any parsing. The provider it resolves is the one handed
		// to each NAECipher built below.
		Cipher c = Cipher.getInstance(transformation, provider);

		if (null != transformation) {
			// Only a string with at least two slashes is split into algorithm, mode and padding;
			// anything else is taken whole as the algorithm. Example: "AES/ECB/PKCS5Padding" gives
			// AES, ECB and PKCS5Padding, while "AES/CBC" stays one name, matches no branch and
			// ends in NoSuchAlgorithmException. Pieces after the third are ignored.
			if (transformation.matches(".*/.*/.*")) {
				String[] pieces = transformation.split("/");
				algorithm = pieces[0];
				mode = pieces[1];
				padding = pieces[2];
			} else {
				algorithm = transformation;
			}
			// Built from the algorithm alone; it is used only by the default ciphers chosen when
			// mode and padding are absent.
			algorithmName = new AlgorithmName(algorithm);
		}

		// Each branch maps mode and padding onto one concrete class. An unknown padding raises
		// NoSuchPaddingException and an unknown mode raises NAEException, which is thrown without
		// a throws clause and so must be unchecked.
		if (algorithm.equals("AES")) { // AES GCM/CBC/ECB/CTR PKCS5/NoPadding

			AbstractNAECipher aes = null;
			if (null == mode && null == padding) {
				aes = new NAEAESCipher(algorithmName);
			} else if (mode.equals("GCM")) {
				// GCM is offered only without padding; e.g. "AES/GCM/PKCS5Padding" throws
				// NoSuchPaddingException.
				if (!padding.equals("NoPadding")) {
					throw new javax.crypto.NoSuchPaddingException();
				} else {
					aes = new NAEAESGCMCipher();
				}
			} else if (mode.equals("CBC")) {
				if (padding.equals("NoPadding")) {
					aes = new NAEAESCipher.CBCNoPadding();
				} else if (padding.equals("PKCS5Padding")) {
					aes = new NAEAESCipher.CBCPKCS5Padding();
				} else {
					throw new javax.crypto.NoSuchPaddingException();
				}
			} else if (mode.equals("ECB")) {
				if (padding.equals("NoPadding")) {
					aes = new NAEAESCipher.ECBNoPadding();
				} else if (padding.equals("PKCS5Padding")) {
					aes = new NAEAESCipher.ECBPKCS5Padding();
				} else {
					throw new javax.crypto.NoSuchPaddingException();
				}
			} else if (mode.equals("CTR")) {
				if (padding.equals("NoPadding")) {
					aes = new NAEAESCipher.CTRNoPadding();
				} else {
					throw new javax.crypto.NoSuchPaddingException();
				}
			} else {
				throw new NAEException("Invalid mode");
			}

			// aes is typed AbstractNAECipher, so this call binds to the AbstractNAECipher
			// constructor, which sets cipherSpi and bulkCipher for setMessage, get_spi and
			// getInstanceForBulkData to use.
			return new NAECipher(aes, c.getProvider(), transformation);

		} else if (algorithm.equals("DES")) { // DES CBC/ECB PKCS5/NoPadding

			NAEDESCipher des = null;

			if (null == mode && null == padding) {
				des = new NAEDESCipher(algorithmName);
			} else if (mode.equals("CBC")) {
				if (padding.equals("NoPadding")) {
					des = new NAEDESCipher.CBCNoPadding();
				} else if (padding.equals("PKCS5Padding")) {
					des = new NAEDESCipher.CBCPKCS5Padding();
				} else {
					throw new javax.crypto.NoSuchPaddingException();
				}
			} else if (mode.equals("ECB")) {
				if (padding.equals("NoPadding")) {
					des = new NAEDESCipher.ECBNoPadding();
				} else if (padding.equals("PKCS5Padding")) {
					des = new NAEDESCipher.ECBPKCS5Padding();
				} else {
					throw new javax.crypto.NoSuchPaddingException();
				}
			} else {
				throw new NAEException("Invalid mode");
			}

			return new NAECipher(des, c.getProvider(), transformation);

		} else if (algorithm.equals("DESede")) {
			// DESede CBC/ECB PKCS5/NoPadding

			NAEDESedeCipher desede = null;

			if (null == mode && null == padding) {
				desede = new NAEDESedeCipher(algorithmName);
			} else if (mode.equals("CBC")) {
				if (padding.equals("NoPadding")) {
					desede = new NAEDESedeCipher.CBCNoPadding();
				} else if (padding.equals("PKCS5Padding")) {
					desede = new NAEDESedeCipher.CBCPKCS5Padding();
				} else {
					throw new javax.crypto.NoSuchPaddingException();
				}
			} else if (mode.equals("ECB")) {
				if (padding.equals("NoPadding")) {
					desede = new NAEDESedeCipher.ECBNoPadding();
				} else if (padding.equals("PKCS5Padding")) {
					desede = new NAEDESedeCipher.ECBPKCS5Padding();
				} else {
					throw new javax.crypto.NoSuchPaddingException();
				}
			} else {
				throw new NAEException("Invalid mode");
			}

			return new NAECipher(desede, c.getProvider(), transformation);

		} else if (algorithm.equals("RC4")) {
			// RC4

			NAERC4Cipher rc4 = new NAERC4Cipher();
			// Mode and padding are never checked for RC4, so every RC4 transformation that passes
			// the JCE lookup yields the same class.
			return new NAECipher(rc4, c.getProvider(), transformation);

		} else if (algorithm.equals("RSA")) {
			// RSA with no padding, PKCS1Padding or a PKCS1OAEPPadding variant

			NAERSACipher rsa = null;

			// Only the padding piece is examined here and the mode piece may hold any text.
			// Example: "RSA/ECB/PKCS1OAEPPaddingSHA256" and "RSA/NONE/PKCS1OAEPPaddingSHA256" both
			// pick PKCS1OAEPPaddingSHA256.
			if (null == mode && null == padding) {
				rsa = new NAERSACipher.RSA();
			} else if (padding.equals("PKCS1Padding")) {
				rsa = new NAERSACipher.PKCS1Padding();
			} else if (padding.equals("PKCS1OAEPPadding")) {
				rsa = new NAERSACipher.PKCS1OAEPPadding();
			} else if (padding.equals("PKCS1OAEPPaddingSHA256")) {
				rsa = new NAERSACipher.PKCS1OAEPPaddingSHA256();
			} else if (padding.equals("PKCS1OAEPPaddingSHA384")) {
				rsa = new NAERSACipher.PKCS1OAEPPaddingSHA384();
			} else if (padding.equals("PKCS1OAEPPaddingSHA512")) {
				rsa = new NAERSACipher.PKCS1OAEPPaddingSHA512();
			}else {
				throw new javax.crypto.NoSuchPaddingException();
			}
			return new NAECipher(rsa, c.getProvider(), transformation);

		} else if (algorithm.equals("SEED")) {
			// SEED CBC/ECB PKCS5/NoPadding

			NAESEEDCipher seed = null;

			if (null == mode && null == padding) {
				seed = new NAESEEDCipher(algorithmName);
			} else if (mode.equals("CBC")) {
				if (padding.equals("NoPadding")) {
					seed = new NAESEEDCipher.CBCNoPadding();
				} else if (padding.equals("PKCS5Padding")) {
					seed = new NAESEEDCipher.CBCPKCS5Padding();
				} else {
					throw new javax.crypto.NoSuchPaddingException();
				}
			} else if (mode.equals("ECB")) {
				if (padding.equals("NoPadding")) {
					seed = new NAESEEDCipher.ECBNoPadding();
				} else if (padding.equals("PKCS5Padding")) {
					seed = new NAESEEDCipher.ECBPKCS5Padding();
				} else {
					throw new javax.crypto.NoSuchPaddingException();
				}
			} else {
				throw new NAEException("Invalid mode");
			}

			return new NAECipher(seed, c.getProvider(), transformation);

		} else if (algorithm.equals("FPE")) {
			// transformations are formatted as FPE/<mode>/<padding>, e.g.:
			// FPE/AES/CARD10
			// FPE/FF1/CARD62
			// FPE/FF3/UNICODE
			// FPE/FF1v2/CARD26

			if (null == mode && null == padding)
				throw new NoSuchAlgorithmException(algorithm);

			// For FPE the mode piece names the scheme and the padding piece the character set;
			// UNICODE is accepted only by FF1, FF3 and FF1v2, not by AES.
			if (mode.equals("AES")) {

				NAEFPECipher fmAES = null;

				if (padding.equals("CARD10")) {
					fmAES = new NAEFPECipher.AESCard10();
				} else if (padding.equals("CARD26")) {
					fmAES = new NAEFPECipher.AESCard26();
				} else if (padding.equals("CARD62")) {
					fmAES = new NAEFPECipher.AESCard62();
				} else {
					throw new javax.crypto.NoSuchPaddingException();
				}
				return new NAECipher(fmAES, c.getProvider(), transformation);

			} else if (mode.equals("FF1")) {
				NAEFPEncryptionCipher fpe = null;

				if (padding.equals("CARD10")) {
					fpe = new NAEFPEncryptionCipher.FF1Card10();
				} else if (padding.equals("CARD26")) {
					fpe = new NAEFPEncryptionCipher.FF1Card26();
				} else if (padding.equals("CARD62")) {
					fpe = new NAEFPEncryptionCipher.FF1Card62();
				} else if (padding.equals("UNICODE")) {
					fpe = new NAEFPEncryptionCipher.FF1Unicode();
				} else {
					throw new javax.crypto.NoSuchPaddingException();
				}
				return new NAECipher(fpe, c.getProvider(), transformation);

			} else if (mode.equals("FF3")) {
				NAEFPEncryptionCipher ff3 = null;

				if (padding.equals("CARD10")) {
					ff3 = new NAEFPEncryptionCipher.FF3Card10();
				} else if (padding.equals("CARD26")) {
					ff3 = new NAEFPEncryptionCipher.FF3Card26();
				} else if (padding.equals("CARD62")) {
					ff3 = new NAEFPEncryptionCipher.FF3Card62();
				} else if (padding.equals("UNICODE")) {
					ff3 = new NAEFPEncryptionCipher.FF3Unicode();
				} else {
					throw new javax.crypto.NoSuchPaddingException();
				}
				return new NAECipher(ff3, c.getProvider(), transformation);

			} else if (mode.equals("FF1v2")) {
				NAEFPEncryptionCipher fpe = null;

				if (padding.equals("CARD10")) {
					fpe = new NAEFPEncryptionCipher.FF1v2Card10();
				} else if (padding.equals("CARD26")) {
					fpe = new NAEFPEncryptionCipher.FF1v2Card26();
				} else if (padding.equals("CARD62")) {
					fpe = new NAEFPEncryptionCipher.FF1v2Card62();
				} else if (padding.equals("UNICODE")) {
					fpe = new NAEFPEncryptionCipher.FF1v2Unicode();
				} else {
					throw new javax.crypto.NoSuchPaddingException();
				}
				return new NAECipher(fpe, c.getProvider(), transformation);

			} else {
				throw new NAEException("Invalid mode");
			}

		} else if(algorithm.equals("ARIA")) {  

				NAEARIACipher aria = null;

				// Same choices and exceptions as the DES, DESede and SEED branches: default
				// cipher, CBC or ECB, each with NoPadding or PKCS5Padding.
				if (null == mode && null == padding) {
					aria = new NAEARIACipher(algorithmName);
				} else if (mode.equals("CBC")) {
					if (padding.equals("NoPadding")) {
						aria = new NAEARIACipher.CBCNoPadding();
					} else if (padding.equals("PKCS5Padding")) {
						aria = new NAEARIACipher.CBCPKCS5Padding();
					} else {
						throw new javax.crypto.NoSuchPaddingException();
					}
				} else if (mode.equals("ECB")) {
					if (padding.equals("NoPadding")) {
						aria = new NAEARIACipher.ECBNoPadding();
					} else if (padding.equals("PKCS5Padding")) {
						aria = new NAEARIACipher.ECBPKCS5Padding();
					} else {
						throw new javax.crypto.NoSuchPaddingException();
					}
				} else {
					throw new NAEException("Invalid mode");
				}

				return new NAECipher(aria, c.getProvider(), transformation);

		}

		// Reached only when the algorithm equals none of the names above, e.g. "Blowfish"; the
		// exception message carries that name.
		throw new NoSuchAlgorithmException(algorithm);
	}

	/**
	 * Get instance of the underlying Java extension AbstractNAECipher for use
	 * in bulk operations.
	 * 
	 * See getNAECipherInstance() for the supported
	 * algorithm/mode/padding combinations.
	 * 
	 * @return the underlying AbstractNAECipher, or null if the chosen
	 *         algorithm has none.
	 */
	public static AbstractNAECipher getInstanceForBulkData(String transformation,
			String provider) throws NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException {

		// Builds a full NAECipher only to return its implementation, so the same checks and
		// exceptions apply as for getNAECipherInstance; the wrapper itself is not kept.
		NAECipher cipher = getNAECipherInstance(transformation, provider);
		return cipher.bulkCipher;
	}

	/**
	 * Returns null when cipherSpi is null, which holds for any instance not built through the
	 * AbstractNAECipher constructor. Otherwise the implementation must be an NAEAESGCMCipher, as
	 * the factory creates for "AES/GCM/NoPadding", or the cast throws ClassCastException.
	 */
	public NAEAESGCMCipher get_spi() {
		return (NAEAESGCMCipher) cipherSpi;
	}

}
