/*
 * Holds the fields for a certificate signing request: a key name, a common name and a country
 * code, which are required, plus a map of optional attributes. Every constructor first checks the
 * required fields. Every way of adding optional attributes checks the key against a fixed list or
 * the numbered DNS and IpAddr forms, throwing IllegalArgumentException on a bad name. The
 * map-taking constructor keeps the caller's map itself, so setOptionalValue later writes into that
 * same map.
 */
package com.dalberex.security.nae;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CSRInformation {
	private String keyName;
	private String commonName;
	private String countryName;
	private Map<String, String> optionalValues;
	private static final List<String> validOptionalKeys = new ArrayList<String>();
	static {
		validOptionalKeys.add("OrganizationName");
		validOptionalKeys.add("OrganizationalUnitName");
		validOptionalKeys.add("Locality");
		validOptionalKeys.add("StateProvinceName");
		validOptionalKeys.add("EmailAddr");
		validOptionalKeys.add("IpAddr");
		validOptionalKeys.add("hostname");
	}
	
	/**
	 * 
	 * @param keyName Name of NAE key for CSR attributes.
	 * @param commonName required field, Common name used in the CSR.
	 * @param countryName required field, country name must be at most 2 characters long.
	 */
	public CSRInformation(String keyName, String commonName, String countryName){
		// Blank means empty after trim, so a key name made only of spaces is rejected just like
		// null.
		validateRequiredFields(keyName, commonName, countryName);
		// Only an upper bound is checked, so "U" passes and "USA" throws.
		validateCountryName(countryName);
		this.keyName = keyName;
		this.commonName = commonName;
		this.countryName = countryName;
		optionalValues = new HashMap<String, String>();
	}
	
	/**
	 * 
	 * @param keyName Name of NAE key for CSR attributes.
	 * @param commonName required field, Common name used in the CSR.
	 * @param countryName required field, country name must be at most 2 characters long.
	 * @param optionalValues the keys of the optional map could contain any of these values:
		OrganizationName, OrganizationalUnitName, Locality, StateProvinceName, EmailAddr, hostname,
		IpAddrxx, DNSxx - where xx is a number
	 */
	public CSRInformation(String keyName, String commonName, String countryName, Map<String, String> optionalValues) {
		// The delegated constructor validates and sets the required fields and an empty map, which
		// is then replaced by the caller's map.
		this(keyName, commonName, countryName);
		validateMapNotEmpty(optionalValues);
		// Only keys are validated here; null or blank values in the map are kept as given, unlike
		// setOptionalValue, which drops them.
		validateOptionalMap(optionalValues);
		this.keyName = keyName;
		this.commonName = commonName;
		this.countryName = countryName;
		this.optionalValues = optionalValues;
	}
	
	public CSRInformation(String keyName, String commonName, String countryName, 
			String organizationName, String organizationalUnitName,
			String locality, String stateProvinceName,
			String emailAddress, Map<String,String> host) {
		this(keyName, commonName, countryName);	 
		// Null or blank arguments are skipped. The host map's entries go through setOptionalValue,
		// so a bad key there throws after the earlier fields were already added.
		setOptionalFields(organizationName, organizationalUnitName,
				locality, stateProvinceName, emailAddress, host);
	}
	private void validateOptionalMap(Map<String, String> optionalValues) {
		Set<Map.Entry<String, String>> optional = optionalValues.entrySet();
		validateOptionalEntries(optional);
	}
	private void validateOptionalEntries(Set<Map.Entry<String, String>> optional) {
		for (Map.Entry<String, String> entry : optional) {
			validateKey(entry.getKey());
		}
	}
	
	private boolean validateNonEmpty(String value) {
		if (isNull(value) || isBlank(value))	{
			throw new IllegalArgumentException("Value can't be of 0 length or null.");
		}
		return true;
	}
	
	private void validateCountryName(String value) {
		if (lengthOf(value) > 2) {
			throw new IllegalArgumentException("Country name should be of length 2 characters only");
		}
	}
	
	private int lengthOf(String value) {
		return value.length();
	}
	
	private void setOptionalFields(String organizationName, String organizationalUnitName,
			String locality, String stateProvinceName, String emailAddress,
			Map<String, String> host) {
		if (!isNullOrBlank(organizationName)) {
			setOptionalValue("OrganizationName", organizationName);
		}		
		if (!isNullOrBlank(organizationalUnitName)) {
			setOptionalValue("OrganizationalUnitName", organizationalUnitName);
		}		
		if (!isNullOrBlank(locality)) {
			setOptionalValue("Locality",locality);
		}		
		if (!isNullOrBlank(stateProvinceName)) {
			setOptionalValue("StateProvinceName", stateProvinceName);
		}		
		if (!isNullOrBlank(emailAddress)) {
			setOptionalValue("EmailAddr", emailAddress);
		}
		if (isNull(host) || isEmptyMap(host)) {
			return;
		}
		addOptionalEntries(host);
	}
	private boolean isNullOrBlank(String value) {
		return isNull(value) || isBlank(value);
	}
	private void addOptionalEntries(Map<String, String> host) {
		for (Map.Entry<String, String> entry : 
			host.entrySet()) {
			setOptionalValue(entry.getKey(), entry.getValue());
		}
	}
	private void validateMapNotEmpty(Map<String, String> optionalValues) {
		if (isNull(optionalValues) || isEmptyMap(optionalValues)) {
			throw new IllegalArgumentException("Map can't be of 0 length or null.");
		}
	}
	private boolean isEmptyMap(Map<String, String> optionalValues) {
		return (optionalValues == null) ? true : optionalValues.size() == 0;
	}
	private void validateRequiredFields(String keyName, String commonName,
			String countryName) {
		validateNonEmpty(keyName);
		validateNonEmpty(commonName);
		validateNonEmpty(countryName);
	}

	private boolean isBlank(String value) {
		if (value != null) {
			return value.trim().length() == 0;
		} else {
			return true;
		}
	}
	
	private boolean isNull(@SuppressWarnings("rawtypes") Map value) {
		return value == null;
	}
	
	private boolean isNull(String value) {
		return value == null;
	}
	
	/**
	 * A null, blank or invalid key throws, while a null or blank value is silently ignored; a key
	 * already present is overwritten.
	 */
	public void setOptionalValue(String key, String value) {
		validateNonEmpty(key);
		validateKey(key);
		if (isNullOrBlank(value)) {
			return;
		}
		optionalValues.put(key, value);
	}

	private boolean validateKey(String key) {
		boolean result = true;
		if (!isValidKey(key)) {
			throw new IllegalArgumentException(key + " is not valid. Please "
					+"check documentation for the proper format.");
		}
		return result;
	}

	private boolean isValidKey(String key) {
		// Prefixes are tested before the fixed list, so any key starting with IpAddr needs a
		// number after it: IpAddr2 passes, the bare IpAddr does not.
		if (key.startsWith("DNS")) {
			return isNumericSuffix(key, 3);
		} else if (key.startsWith("IpAddr")) {
			return isNumericSuffix(key, 6);
		} else {
			return validOptionalKeys.contains(key);
		}
	}

	private boolean isNumericSuffix(String key, int i) {
		try {
			// Integer.parseInt also accepts a sign, so DNS-1 and DNS+3 pass, while DNS and DNSx
			// fail.
			Integer.parseInt(key.substring(i));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	public String getKeyName() {
		return keyName;
	}
	public String getCommonName() {
		return commonName;
	}
	public String getCountryName() {
		return countryName;
	}
	/**
	 * Returns the live map rather than a copy.
	 */
	public Map<String, String> getOptionalValues() {
		return optionalValues;
	}
	
}
