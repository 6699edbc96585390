/*
 * Wraps a JCE Mac so a caller can attach a message string that is passed on to the specific
 * NAEHMac engine doing the work. getNAEMacInstance first resolves the transformation through
 * Mac.getInstance to get the provider, then maps the exact name to a new engine and the matching
 * constructor. Each constructor hands that engine to Mac and keeps a typed reference to it in the
 * field of the same type, recording the name in transformationName. setMessage later uses
 * transformationName to pick which typed field receives the message, so it relies on the instance
 * having been built through the constructor that matches its name.
 */
package com.dalberex.security.nae;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.NoSuchPaddingException;

import com.dalberex.security.nae.NAEHMac.HmacMD2;
import com.dalberex.security.nae.NAEHMac.HmacMD2Verify;
import com.dalberex.security.nae.NAEHMac.HmacMD5;
import com.dalberex.security.nae.NAEHMac.HmacMD5Verify;
import com.dalberex.security.nae.NAEHMac.HmacSHA1;
import com.dalberex.security.nae.NAEHMac.HmacSHA1Verify;
import com.dalberex.security.nae.NAEHMac.HmacSHA256;
import com.dalberex.security.nae.NAEHMac.HmacSHA256Verify;
import com.dalberex.security.nae.NAEHMac.HmacSHA384;
import com.dalberex.security.nae.NAEHMac.HmacSHA384Verify;
import com.dalberex.security.nae.NAEHMac.HmacSHA512;
import com.dalberex.security.nae.NAEHMac.HmacSHA512Verify;
import com.dalberex.security.nae.NAEHMac.DalberexHMac;
import com.dalberex.security.nae.NAEHMac.DalberexHMacVerify;
import com.dalberex.security.nae.NAEHMac.DalberexKHash;

public class NAEMac extends Mac {

	/**
	 * Last message accepted by setMessage; stays empty until a call succeeds, because a rejected
	 * message never reaches the assignment.
	 */
	String message = "";

	/**
	 * Set only by the generic MacSpi constructor; setMessage never reads it.
	 */
	MacSpi macSpi = null;

	/**
	 * Each typed engine field below is assigned only by its own constructor, so on any instance at
	 * most one of them is non-null, and setMessage must reach that one through transformationName.
	 */
	HmacMD2 hmacMD2;

	HmacMD5 hmacMD5;

	HmacSHA1 hmacSHA1;

	HmacSHA256 hmacSHA256;

	HmacSHA384 hmacSHA384;

	HmacSHA512 hmacSHA512;

	DalberexKHash dalberexKHash;

	DalberexHMac dalberexHMac;

	DalberexHMacVerify dalberexHMacVerify;

	HmacMD2Verify hmacMD2Verify;

	HmacMD5Verify hmacMD5Verify;

	HmacSHA1Verify hmacSHA1Verify;

	HmacSHA256Verify hmacSHA256Verify;

	HmacSHA384Verify hmacSHA384Verify;

	HmacSHA512Verify hmacSHA512Verify;

	/**
	 * Key for the dispatch in setMessage; left null when the constructor receives a null
	 * algorithm.
	 */
	String transformationName;

	/**
	 * Generic form that takes any MacSpi; it fills macSpi and none of the typed engine fields.
	 */
	protected NAEMac(final MacSpi macSpi, final Provider p, final String algorithm) {
		super(macSpi, p, algorithm);
		this.macSpi = macSpi;
		if (algorithm != null)
			transformationName = algorithm;
	}

	/**
	 * This and each overload below follow one pattern: pass the engine to Mac, keep it in its
	 * typed field, and record the algorithm name for setMessage's dispatch.
	 */
	protected NAEMac(final HmacMD2 hmacMD2, final Provider p, final String algorithm) {
		super(hmacMD2, p, algorithm);
		this.hmacMD2 = hmacMD2;
		if (algorithm != null)
			transformationName = algorithm;
	}

	protected NAEMac(final HmacMD5 hmacMD5, final Provider p, final String algorithm) {
		super(hmacMD5, p, algorithm);
		this.hmacMD5 = hmacMD5;
		if (algorithm != null)
			transformationName = algorithm;
	}

	protected NAEMac(final HmacSHA1 hmacSHA1, final Provider p, final String algorithm) {
		super(hmacSHA1, p, algorithm);
		this.hmacSHA1 = hmacSHA1;
		if (algorithm != null)
			transformationName = algorithm;
	}

	protected NAEMac(final HmacSHA256 hmacSHA256, final Provider p, final String algorithm) {
		super(hmacSHA256, p, algorithm);
		this.hmacSHA256 = hmacSHA256;
		if (algorithm != null)
			transformationName = algorithm;
	}

	protected NAEMac(final HmacSHA384 hmacSHA384, final Provider p, final String algorithm) {
		super(hmacSHA384, p, algorithm);
		this.hmacSHA384 = hmacSHA384;
		if (algorithm != null)
			transformationName = algorithm;
	}

	protected NAEMac(final HmacSHA512 hmacSHA512, final Provider p, final String algorithm) {
		super(hmacSHA512, p, algorithm);
		this.hmacSHA512 = hmacSHA512;
		if (algorithm != null)
			transformationName = algorithm;
	}

	protected NAEMac(final DalberexKHash dalberexKHash, final Provider p, final String algorithm) {
		super(dalberexKHash, p, algorithm);
		this.dalberexKHash = dalberexKHash;
		if (algorithm != null)
			transformationName = algorithm;
	}

	protected NAEMac(final DalberexHMac dalberexHMac, final Provider p, final String algorithm) {
		super(dalberexHMac, p, algorithm);
		this.dalberexHMac = dalberexHMac;
		if (algorithm != null)
			transformationName = algorithm;
	}

	protected NAEMac(final DalberexHMacVerify dalberexHMacVerify, final Provider p, final String algorithm) {
		super(dalberexHMacVerify, p, algorithm);
		this.dalberexHMacVerify = dalberexHMacVerify;
		if (algorithm != null)
			transformationName = algorithm;
	}

	protected NAEMac(final HmacMD2Verify hmacMD2Verify, final Provider p, final String algorithm) {
		super(hmacMD2Verify, p, algorithm);
		this.hmacMD2Verify = hmacMD2Verify;
		if (algorithm != null)
			transformationName = algorithm;
	}

	protected NAEMac(final HmacMD5Verify hmacMD5Verify, final Provider p, final String algorithm) {
		super(hmacMD5Verify, p, algorithm);
		this.hmacMD5Verify = hmacMD5Verify;
		if (algorithm != null)
			transformationName = algorithm;
	}

	protected NAEMac(final HmacSHA1Verify hmacSHA1Verify, final Provider p, final String algorithm) {
		super(hmacSHA1Verify, p, algorithm);
		this.hmacSHA1Verify = hmacSHA1Verify;
		if (algorithm != null)
			transformationName = algorithm;
	}

	protected NAEMac(final HmacSHA256Verify hmacSHA256Verify, final Provider p, final String algorithm) {
		super(hmacSHA256Verify, p, algorithm);
		this.hmacSHA256Verify = hmacSHA256Verify;
		if (algorithm != null)
			transformationName = algorithm;
	}

	protected NAEMac(final HmacSHA384Verify hmacSHA384Verify, final Provider p, final String algorithm) {
		super(hmacSHA384Verify, p, algorithm);
		this.hmacSHA384Verify = hmacSHA384Verify;
		if (algorithm != null)
			transformationName = algorithm;
	}

	protected NAEMac(final HmacSHA512Verify hmacSHA512Verify, final Provider p, final String algorithm) {
		super(hmacSHA512Verify, p, algorithm);
		this.hmacSHA512Verify = hmacSHA512Verify;
		if (algorithm != null)
			transformationName = algorithm;
	}

	/**
	 * Constructor
	 */
	public NAEMac() {
		// Casts pick the generic MacSpi overload among the overloads that could take null; every
		// engine field and transformationName stay null.
		this((MacSpi) null, (Provider) null, (String) null);
	}

	/**
	 * Provides message data for authentication tag.
	 * 
	 * @return Authentication message data.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the message data for the authentication tag.
	 * 
	 * @param message message data, at most 1024 characters
	 */
	public void setMessage(final String message) throws NAEException {
		// Null and empty are rejected before anything is stored, so the previous message stays in
		// place.
		if (message == null || message.length() == 0) {
			throw new NAEException("Crypto message is empty.");
		} else if (message.length() > 1024) {
			throw new NAEException("Crypto message is too long.");
		} else {
			// Stored locally before being forwarded, so getMessage returns it even though the
			// engine also receives a copy.
			this.message = message;
			// Comparisons are exact and case-sensitive and must use the same names
			// getNAEMacInstance passes in. For example, an instance built for "HmacSHA256" holds
			// only hmacSHA256, and the HmacSHA256 branch sends the message there.
			if (transformationName.equals("HmacMD2")) {
				hmacMD2.setCipherMessage(message);
			} else if (transformationName.equals("HmacMD5")) {
				hmacMD5.setCipherMessage(message);
			} else if (transformationName.equals("HmacSHA1")) {
				hmacSHA1.setCipherMessage(message);
			} else if (transformationName.equals("HmacSHA256")) {
				hmacSHA256.setCipherMessage(message);
			} else if (transformationName.equals("HmacSHA384")) {
				hmacSHA384.setCipherMessage(message);
			} else if (transformationName.equals("HmacSHA512")) {
				hmacSHA512.setCipherMessage(message);
			} else if (transformationName.equals("DalberexKHash")) {
				dalberexKHash.setCipherMessage(message);
			} else if (transformationName.equals("DalberexHMac")) {
				dalberexHMac.setCipherMessage(message);
			} else if (transformationName.equals("DalberexHMacVerify")) {
				dalberexHMacVerify.setCipherMessage(message);
			} else if (transformationName.equals("HmacMD2Verify")) {
				hmacMD2Verify.setCipherMessage(message);
			} else if (transformationName.equals("HmacMD5Verify")) {
				hmacMD5Verify.setCipherMessage(message);
			} else if (transformationName.equals("HmacSHA1Verify")) {
				hmacSHA1Verify.setCipherMessage(message);
			} else if (transformationName.equals("HmacSHA256Verify")) {
				hmacSHA256Verify.setCipherMessage(message);
			} else if (transformationName.equals("HmacSHA384Verify")) {
				hmacSHA384Verify.setCipherMessage(message);
			} else {
				hmacSHA512Verify.setCipherMessage(message);
			}
		}
	}

	/**
	 * Retrieve Mac object
	 * 
	 * @param transformation Name of the mac transformation
	 * @param providerName   Name of the provider
	 * @return NAEMac object
	 */
	public static NAEMac getNAEMacInstance(final String transformation, final String providerName)
			throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		// Throws NoSuchAlgorithmException or NoSuchProviderException when the named provider does
		// not offer this transformation, so the name and provider are checked before any engine is
		// created. m itself is used only for its Provider.
		final Mac m = Mac.getInstance(transformation, providerName);

		String algo = null;
		if (transformation != null) {
			algo = transformation;
		}
		// Each branch builds a new engine of the named type. For example, "HmacMD5Verify" yields a
		// new HmacMD5Verify wrapped with the provider resolved above and the same name, which
		// setMessage later uses for dispatch.
		if (algo.equals("HmacMD2")) {
			return new NAEMac(new HmacMD2(), m.getProvider(), transformation);
		} else if (algo.equals("HmacMD2Verify")) {
			return new NAEMac(new HmacMD2Verify(), m.getProvider(), transformation);
		} else if (algo.equals("HmacMD5")) {
			return new NAEMac(new HmacMD5(), m.getProvider(), transformation);
		} else if (algo.equals("HmacMD5Verify")) {
			return new NAEMac(new HmacMD5Verify(), m.getProvider(), transformation);
		} else if (algo.equals("HmacSHA1")) {
			return new NAEMac(new HmacSHA1(), m.getProvider(), transformation);
		} else if (algo.equals("HmacSHA1Verify")) {
			return new NAEMac(new HmacSHA1Verify(), m.getProvider(), transformation);
		} else if (algo.equals("HmacSHA256")) {
			return new NAEMac(new HmacSHA256(), m.getProvider(), transformation);
		} else if (algo.equals("HmacSHA256Verify")) {
			return new NAEMac(new HmacSHA256Verify(), m.getProvider(), transformation);
		} else if (algo.equals("HmacSHA384")) {
			return new NAEMac(new HmacSHA384(), m.getProvider(), transformation);
		} else if (algo.equals("HmacSHA384Verify")) {
			return new NAEMac(new HmacSHA384Verify(), m.getProvider(), transformation);
		} else if (algo.equals("HmacSHA512")) {
			return new NAEMac(new HmacSHA512(), m.getProvider(), transformation);
		} else if (algo.equals("HmacSHA512Verify")) {
			return new NAEMac(new HmacSHA512Verify(), m.getProvider(), transformation);
		} else if (algo.equals("DalberexKHash")) {
			return new NAEMac(new DalberexKHash(), m.getProvider(), transformation);
		} else if (algo.equals("DalberexHMac")) {
			return new NAEMac(new DalberexHMac(), m.getProvider(), transformation);
		} else if (algo.equals("DalberexHMacVerify")) {
			return new NAEMac(new DalberexHMacVerify(), m.getProvider(), transformation);
		} else {
			// Reached when the provider accepts a name that no branch maps to an engine; the
			// exception carries that name.
			throw new NoSuchAlgorithmException(algo);
		}
	}
}
