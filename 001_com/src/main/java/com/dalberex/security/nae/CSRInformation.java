/*
 * Holds the inputs for a certificate signing request: a key name, a common name and a country
 * name, all required and non-blank, plus a map of optional subject and host fields. Every
 * constructor runs the three-argument one first, so the required checks happen before any optional
 * value is examined. Optional entries arrive either as a whole map, whose keys alone are
 * validated, or one at a time through setOptionalValue, which checks the key and drops blank
 * values. A key is accepted when it is listed in validOptionalKeys or when it is "DNS" or "IpAddr"
 * followed by an integer.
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
	private Map<String,String> optionalValues;
	/**
	 * Fixed key names that isValidKey accepts as they are; the static block fills this list once.
	 */
	private static final List<String> validOptionalKeys = new ArrayList<String>();
	static{
		validOptionalKeys.add("OrganizationName");
		validOptionalKeys.add("OrganizationalUnitName");
		validOptionalKeys.add("Locality");
		validOptionalKeys.add("StateProvinceName");
		validOptionalKeys.add("EmailAddr");
		validOptionalKeys.add("IpAddr");
		validOptionalKeys.add("hostname");
	}
	public CSRInformation(String keyName,String commonName,String countryName){
		// Runs before checkCountryName, so a null or blank country is rejected by checkValue and
		// never reaches lengthOf.
		validateRequired(keyName,commonName,countryName);
		checkCountryName(countryName);
		this.keyName = keyName;
		this.commonName = commonName;
		this.countryName = countryName;
		this.optionalValues = new HashMap<String,String>();
		
	}
	
	
	
	/**
	 * Only the keys of the map are checked, not its values. The caller's map object replaces the
	 * empty map made by the delegated constructor, so later setOptionalValue calls write into that
	 * same map.
	 */
	public CSRInformation(String keyName,String commonName,String countryName, Map<String,String> optionalValues){
		this(keyName,commonName,countryName);
		requireNonEmptyMap(optionalValues);
		validateOptionalValues(optionalValues);
		this.keyName = keyName;
		this.commonName = commonName;
		this.countryName = countryName;
		this.optionalValues = optionalValues;
		
	}
	
	/**
	 * Null or blank optional strings are skipped. Each host entry goes through setOptionalValue,
	 * so its key must pass isValidKey and a blank value is dropped.
	 */
	public CSRInformation(String keyName,String commonName,String countryName,String organizationName,String organizationalUnitName,String locality,String stateProvinceName,String emailAddress,Map<String,String> host){
		this(keyName,commonName,countryName);
		setOptionalFields(organizationName,organizationalUnitName,locality,stateProvinceName,emailAddress,host);
	}



	private void validateOptionalValues(Map<String, String> optionalValues) {
		Set<Map.Entry<String, String>> optional = optionalValues.entrySet();
		validateOptionalKeys(optional);
		
	}



	private void validateOptionalKeys(Set<Map.Entry<String, String>> optional) {
		for (Map.Entry<String, String> entry : optional){
			validateKey(entry.getKey());
		}
	}

	
	private boolean checkValue(String value) {
		if(isNull(value) || isBlank(value)){
			throw new IllegalArgumentException("Value can't be of 0 length or null.");
		}
		return true;
	}
	
	private void checkCountryName(String countryName) {
		// Only an upper bound is checked: "U" passes, while "USA" (length 3) throws. Blank values
		// were already rejected by validateRequired.
		if(lengthOf(countryName)>2){
			throw new IllegalArgumentException("Country name should be of length 2 characters only");
		}
		
	}
	
	private int lengthOf(String item) {
		return item.length();
	}
	
	private void setOptionalFields(String organizationName,
			String organizationalUnitName, String locality,
			String stateProvinceName, String emailAddress,Map<String,String> host) {
		if (!isNullOrBlank(organizationName)){
			setOptionalValue("OrganizationName", organizationName);
		}
		if (!isNullOrBlank(organizationalUnitName)){
			setOptionalValue("OrganizationalUnitName", organizationalUnitName);
		}
		if (!isNullOrBlank(locality)){
			setOptionalValue("Locality", locality);
		}
		if (!isNullOrBlank(stateProvinceName)){
			setOptionalValue("StateProvinceName", stateProvinceName);
		}
		if (!isNullOrBlank(emailAddress)){
			setOptionalValue("EmailAddr", emailAddress);
		}
		// A null host is skipped because both tests are false for null. An empty non-null map
		// passes and adds nothing.
		if(!isNull(host) || !isEmptyMap(host)){
			addHostEntries(host);
		}
		
	}

	private boolean isNullOrBlank(String value) {
		return isNull(value) || isBlank(value);
	}



	private void addHostEntries(Map<String, String> host) {
		for(Map.Entry<String,String> entry : host.entrySet()){
			setOptionalValue(entry.getKey(), entry.getValue());
		}
		
	}

	private void requireNonEmptyMap(Map<String,String> optionalValues) {
		if(isNull(optionalValues) || isEmptyMap(optionalValues)){
			throw new IllegalArgumentException("Map can't be of 0 length or null.");
		}
	}

	private boolean isEmptyMap(Map<String, String> optionalValues) {
		if(optionalValues!=null){
			return optionalValues.size() == 0;
		}
		return true;
	}

	private void validateRequired(String keyName, String commonName,
			String countryName) {
		checkValue(keyName);
		checkValue(commonName);
		checkValue(countryName);
		
	}
	
	private boolean isBlank(String value) {
		if(value!=null){
			return value.trim().length() == 0;
		}
		return true;
	}
	
	
	private boolean isNull(Object value){
		return value == null;
	}


	/**
	 * A null or blank key throws, and so does an unknown key. A blank value is ignored without
	 * error, and a repeated key overwrites the earlier value.
	 */
	public void setOptionalValue(String key,String value){
		checkValue(key);
		validateKey(key);
		if(!isNullOrBlank(value)){
			optionalValues.put(key,value);
		}
	}

	private boolean validateKey(String key) {
		if(!isValidKey(key)){
			throw new IllegalArgumentException(key + " is not valid. Please check documentation for the proper format.");
		}
		return true;
		
	}

	private boolean isValidKey(String key) {
		// Example: "DNS2" has the suffix "2", which parses, so the key is valid. "DNSx" fails
		// parseInt and is rejected.
		if(key.startsWith("DNS")){
			return isNumericSuffix(key,3);
		}
		// Keys with this prefix never reach the list lookup. The suffix starts after the six
		// prefix characters, so "IpAddr1" is valid.
		if(key.startsWith("IpAddr")){
			return isNumericSuffix(key,6);
		}
		return validOptionalKeys.contains(key);
	}

	private boolean isNumericSuffix(String key, int i) {
		try{
			// Integer.parseInt also accepts a leading sign, so a suffix such as "-1" counts as
			// numeric.
			Integer.parseInt(key.substring(i));
			return true;
		}catch(NumberFormatException e){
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
	 * Returns the live map, not a copy. Changes made through it bypass key validation.
	 */
	public Map<String, String> getOptionalValues() {
		return optionalValues;
	}
	
	
	
	
}
