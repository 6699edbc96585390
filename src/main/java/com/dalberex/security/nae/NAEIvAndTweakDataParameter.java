package com.dalberex.security.nae;

import java.util.regex.Pattern;

import javax.crypto.spec.IvParameterSpec;

/**
 * Initialization vector that also carries tweak data, the tweak algorithm name and an optional
 * database column id. The constructors enforce these rules: tweak data is at most 256 characters,
 * and the algorithm is null, SHA1, SHA256 or None in any letter case. The algorithm is stored
 * upper-cased.
 */
public class NAEIvAndTweakDataParameter extends HexIVParameterSpec {

	/**
	 * Tweak data used with algorithms like SHA-1 and SHA-256.
	 */
	private String tweakData;

	/**
	 * Tweak algorithm used for algorithms like SHA-1 and SHA-256.
	 */
	private String tweakAlgorithm;

	private FPEFormat fpeFormat = null;

	private FPECharset fpeCharset = null;
	/**
	 * Database column id used to decide the tweak value
	 */
	private String dbColumnId;

	/**
	 * @return tweak Data.
	 */
	public String get_tweakData() {
		return tweakData;
	}

	/**
	 * Set the Tweak data.
	 * 
	 * @param _tweakData Tweak data
	 */
	public void set_tweakData(String _tweakData) {
		this.tweakData = _tweakData;
	}

	/**
	 * Get the algorithm used to generate tweak data
	 * 
	 * @return Algorithm used for tweak data generation.
	 */
	public String get_tweakAlgorithm() {
		return tweakAlgorithm;
	}

	/**
	 * Set the algorithm used to generate the tweak data.
	 * 
	 * @param _tweakAlgorithm Algorithm used to generate the tweak data.
	 */
	public void set_tweakAlgorithm(String _tweakAlgorithm) {
		// Upper-cases the name, so a null argument throws NullPointerException.
		this.tweakAlgorithm = _tweakAlgorithm.toUpperCase();
	}

	/**
	 * get the database attribute name that is used to generate the tweak data
	 * 
	 * @return database attribute name.
	 */
	public String get_dbColumnId() {
		return dbColumnId;
	}

	/**
	 * set the database attribute name used to derive the tweak value.
	 * 
	 * @param _dbColumnId Name of the database attribute.
	 */
	public void set_dbColumnId(String _dbColumnId) {
		this.dbColumnId = _dbColumnId;
	}

	private static boolean isHexEncoded(final String data) {
		// One or more pairs of hex digits are required, so the text has an even, non-zero length.
		// For example "0A1b" matches, while "ABC" (odd length) and "" do not.
		final Pattern hexPattern = Pattern.compile("^([0-9A-Fa-f]{2})+$");
		if (!hexPattern.matcher(data).matches()) {
			return false;
		}
		return true;
	}

	/**
	 * Create instance of NAEIvAndTweakDataParameter using given IvParameterSpec,
	 * tweak value and tweak algorithm.
	 * 
	 * @param iv          Initial vector
	 * @param tweakData   Tweak Data
	 * @param tweakAlgo   Tweak algorithm
	 * @throws NAEException
	 */
	public NAEIvAndTweakDataParameter(IvParameterSpec iv, String tweakData, String tweakAlgo) {
		super(iv);
		// Length is checked first, so data over 256 characters fails whatever the algorithm is.
		checkTweakDataLength(tweakData);
		this.tweakData = tweakData;
		// An unrecognised name throws with error code 9090 before any branch below runs.
		checkTweakAlgorithm(tweakAlgo);
		// For SHA1 and SHA256 the tweak data is not checked for hex; any text up to 256 characters
		// is kept.
		if (tweakAlgo != null && (tweakAlgo.equalsIgnoreCase("SHA1") || tweakAlgo.equalsIgnoreCase("SHA256")))
			tweakAlgorithm = (tweakAlgo == null ? null : tweakAlgo.toUpperCase());
		else if (tweakData != null
				&& (tweakAlgo == null || tweakAlgo.equalsIgnoreCase("None") || tweakAlgo.equals("")))
			if (isHexEncoded(tweakData)) {
				// With a null or None algorithm the tweak data must be hex pairs. The stored
				// algorithm stays null or becomes "NONE".
				this.tweakData = tweakData;
				tweakAlgorithm = (tweakAlgo == null ? null : tweakAlgo.toUpperCase());
			} else {
				NAEException ex = new NAEException("Tweak Data must be of 16 character long HEX encoded format.");
				ex.setErrorCode(9090);
				throw (ex);
			}
		// Null tweak data is accepted only when the algorithm is also null; both fields then stay
		// null.
		if (tweakData == null && tweakAlgo != null && (tweakAlgo.equalsIgnoreCase("SHA1")
				|| tweakAlgo.equalsIgnoreCase("SHA256") || "None".equalsIgnoreCase(tweakAlgo))) {
			NAEException ex = new NAEException("Tweak data must be there with SHA1, SHA256 and None algorithm.");
			ex.setErrorCode(9090);
			throw (ex);
		}
	}

	/**
	 * Create Instance of NAEIvAndTweakDataParameter using tweak data, tweak
	 * algorithm name and database attribute.
	 * 
	 * @param iv          Initial vector.
	 * @param tweakData   Tweak data
	 * @param tweakAlgo   Tweak algorithm
	 * @param _dbColumnid Database column name to generate the tweak data (optional)
	 * @throws NAEException
	 */
	public NAEIvAndTweakDataParameter(IvParameterSpec iv, String tweakData, String tweakAlgo, String _dbColumnid) {
		// Same rules as the three-argument constructor. A null column id leaves dbColumnId null.
		super(iv);
		checkTweakDataLength(tweakData);
		this.tweakData = tweakData;
		checkTweakAlgorithm(tweakAlgo);
		if (tweakAlgo != null && (tweakAlgo.equalsIgnoreCase("SHA1") || tweakAlgo.equalsIgnoreCase("SHA256")))
			tweakAlgorithm = (tweakAlgo == null ? null : tweakAlgo.toUpperCase());
		else if (tweakData != null
				&& (tweakAlgo == null || tweakAlgo.equalsIgnoreCase("None") || tweakAlgo.equals("")))
			if (isHexEncoded(tweakData)) {
				this.tweakData = tweakData;
				tweakAlgorithm = (tweakAlgo == null ? null : tweakAlgo.toUpperCase());
			} else {
				NAEException ex = new NAEException("Tweak Data must be of 16 character long HEX encoded format.");
				ex.setErrorCode(9090);
				throw (ex);
			}
		if (tweakData == null && tweakAlgo != null && (tweakAlgo.equalsIgnoreCase("SHA1")
				|| tweakAlgo.equalsIgnoreCase("SHA256") || "None".equalsIgnoreCase(tweakAlgo))) {
			NAEException ex = new NAEException("Tweak data must be there with SHA1, SHA256 and None algorithm.");
			ex.setErrorCode(9090);
			throw (ex);
		}
		if (_dbColumnid != null)
			this.dbColumnId = _dbColumnid;
	}

	/**
	 * Set the format of the data to be encrypted.
	 * 
	 * @param fpeFormat
	 */
	void setFpeFormat(FPEFormat fpeFormat) {
		this.fpeFormat = fpeFormat;
	}

	/*
	 * Validation that algorithm name is matching one of "SHA1", "SHA256" and "None"
	 * keywords.
	 */
	private void checkTweakAlgorithm(String tweakAlgo) {
		// Comparison ignores case. Null passes, since a missing algorithm is allowed.
		if (null != tweakAlgo && !tweakAlgo.equalsIgnoreCase("SHA1") && !tweakAlgo.equalsIgnoreCase("SHA256")
				&& !tweakAlgo.equalsIgnoreCase("None")) {
			NAEException ex = new NAEException(tweakAlgo + " is not valid algorithm");
			ex.setErrorCode(9090);
			throw (ex);
		}
	}

	/*
	 * Validation that tweakData length must not be greater that 256 character.
	 */
	private void checkTweakDataLength(String tweakData) {
		// The limit is inclusive: 256 characters pass and 257 throw with 9090.
		if (tweakData != null && tweakData.length() > 256) {
			NAEException ex = new NAEException("Tweak data size should be upto 256 allowed.");
			ex.setErrorCode(9090);
			throw (ex);
		}
	}

	/**
	 * Create instance of NAEIvAndTweakDataParameter using tweak value and tweak
	 * algorithm.
	 * 
	 * @param tweakData   Tweak Data
	 * @param tweakAlgo   Tweak algorithm
	 * @throws NAEException
	 */
	public NAEIvAndTweakDataParameter(String tweakData, String tweakAlgo) {
		// Uses a zero-length IV when only tweak settings are given.
		this(new IvParameterSpec(new byte[0]), tweakData, tweakAlgo);
	}

	public NAEIvAndTweakDataParameter(String tweakData, String tweakAlgo, String dbColumnId) {
		this(new IvParameterSpec(new byte[0]), tweakData, tweakAlgo, dbColumnId);
	}

	/**
	 * As NAEIvAndTweakDataParameter(tweakData, tweakAlgo), with the key version to use.
	 */
	public NAEIvAndTweakDataParameter(String tweakData, String tweakAlgo, boolean isExternalVersion,
			byte[] keyVersion) {
		this(tweakData, tweakAlgo);
		setIsExternalVersion(isExternalVersion);
		setKeyVersion(keyVersion);
	}

	public NAEIvAndTweakDataParameter(String tweakData, String tweakAlgo, String dbColumnId, boolean isExternalVersion,
			byte[] keyVersion) {
		this(new IvParameterSpec(new byte[0]), tweakData, tweakAlgo, dbColumnId, isExternalVersion, keyVersion);
	}

	/**
	 * As NAEIvAndTweakDataParameter(iv, tweakData, tweakAlgo, dbColumnId), with the key version to
	 * use.
	 */
	public NAEIvAndTweakDataParameter(IvParameterSpec iv, String tweakData, String tweakAlgo, String dbColumnId,
			boolean isExternalVersion, byte[] keyVersion) {
		this(iv, tweakData, tweakAlgo, dbColumnId);
		setIsExternalVersion(isExternalVersion);
		setKeyVersion(keyVersion);
	}

	/**
	 * get the fpe format.
	 * 
	 * @return FPE Format.
	 */
	FPEFormat getFpeFormat() {
		return fpeFormat;
	}

	/**
	 * Set the charset (alphabet) of the data to be encrypted.
	 * 
	 * @param fpeCharset
	 */
	void setFpeCharset(FPECharset fpeCharset) {
		this.fpeCharset = fpeCharset;
	}

	/**
	 * get the fpe charset.
	 * 
	 * @return FPE charset, null unless set.
	 */
	FPECharset getFpeCharset() {
		return fpeCharset;
	}
}
