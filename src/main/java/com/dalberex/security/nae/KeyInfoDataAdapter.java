/*
 * Gathers the metadata of a named key (size, permitted operations, algorithms, per-version
 * KeyInfoData, version counts, policies, curve and custom attributes) from one of three sources: a
 * KeyInfoResponseProcessor, a cached ImmutableNAEKey or an NAEKey. updateKeyInfo then writes that
 * snapshot back into an NAEKey. On the way it merges version entries, chooses the key's current
 * version and default IV, and marks the key's info as loaded. Version arrays are merged by
 * matching KeyInfoData.getKeyVersion(), and findKeyInfoData does the lookup. The updateRequired
 * flag is only held for callers and is not read by any method here.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;

import java.util.List;

public class KeyInfoDataAdapter {
	
	private String keyName;
	private int keySize;
	private boolean versioned = false;
	private boolean exportable;
	private boolean deletable;
	private boolean canEncrypt = false;
	private boolean canDecrypt = false;
	private boolean canMAC = false;
	private boolean canMACV = false;
	private boolean canSign = false;
	private boolean canSignV = false;
	private boolean canUsePublic = false;
	private boolean canUsePrivate = false;

	private String algorithmNames[];
	
	/**
	 * Per-version details. updateKeyInfo searches this array for the active version and the
	 * default IV, so its order decides which entry wins ties and which one counts as the last.
	 */
	private KeyInfoData keyInfoDataList[];
	
	/**
	 * Counts are copied as the source gives them; nothing here recomputes them from
	 * keyInfoDataList.
	 */
	private int numKeyVersions = 0;
	private int numActiveKeyVersions = 0;
	private int numRestrictedKeyVersions = 0;
	private int numRetiredKeyVersions = 0;
	private boolean policyOwner = false;
	private CustomAttributes attrs;
	private List<NAEExtension> policies = null;
	
	private String curveId;
	
	private boolean updateRequired;
	
	
	/**
	 * Takes each field straight from the processor's fields. Custom attributes are wrapped in a
	 * new CustomAttributes built from the names and types together, and stay null when the
	 * processor has none.
	 */
	public KeyInfoDataAdapter(String keyName, KeyInfoResponseProcessor processor){
		
		this.keyName = keyName;
		this.keySize = processor.keySize;
		this.versioned = processor.versionedKey;
		this.deletable = processor.deletable;
		this.exportable = processor.exportable;
		this.canEncrypt = processor.encrypt;
		this.canDecrypt = processor.decrypt;
		this.canSign = processor.sign;
		this.canSignV = processor.signVerify;
		this.canMAC = processor.mac;
		this.canMACV = processor.macVerify;
		this.canUsePublic = processor.usePublic;
		this.canUsePrivate = processor.usePrivate;
		this.algorithmNames = processor.algorithms;
		
		if( (keyInfoDataList != null) && (keyInfoDataList.length >= 1) ){
			// existing key info: merge in the versions
			mergeKeyInfoData(processor.keyInfoData);
		} else {
			keyInfoDataList = processor.keyInfoData;
		}
		
		this.numKeyVersions = processor.numKeyVersions;
		this.numActiveKeyVersions = processor.numActiveVersions;
		this.numRestrictedKeyVersions = processor.numRestrictedVersions;
		this.numRetiredKeyVersions = processor.numRetiredVersions;
		this.policyOwner = processor.isOwner;
		this.policies = processor.getPolicies();
		this.curveId = processor.getCurveId();
		if (processor.customAttributes != null) {
			this.attrs = new CustomAttributes(processor.customAttributes, processor.customAttributeTypes);
		}
		else {
			this.attrs = null;
		}
	}
	
	/**
	 * Copies the cached key's algorithm-name and version lists into new arrays sized exactly to
	 * those lists, so toArray fills these arrays in place rather than allocating others.
	 */
	public KeyInfoDataAdapter(String keyName, ImmutableNAEKey immutableKey){
		
		this.keyName = keyName;
		this.keySize = immutableKey.getKeySize();
		this.versioned = immutableKey.isVersioned();
		this.deletable = immutableKey.isDeletable();
		this.exportable = immutableKey.isExportable();
		this.canEncrypt = immutableKey.isCanEncrypt();
		this.canDecrypt = immutableKey.isCanDecrypt();
		this.canSign = immutableKey.isCanSign();
		this.canSignV = immutableKey.isCanSignV();
		this.canMAC = immutableKey.isCanMAC();
		this.canMACV = immutableKey.isCanMACV();
		this.canUsePublic = immutableKey.isCanUsePublic();
		this.canUsePrivate = immutableKey.isCanUsePrivate();
		
		this.algorithmNames = new String[immutableKey.getAlgorithmNames().size()];
		immutableKey.getAlgorithmNames().toArray(algorithmNames);
		
		this.keyInfoDataList = new KeyInfoData[immutableKey.getKeyInfoDataList().size()];
		immutableKey.getKeyInfoDataList().toArray(keyInfoDataList);
		
		this.numKeyVersions = immutableKey.getNumKeyVersions();
		this.numActiveKeyVersions = immutableKey.getNumActiveKeyVersions();
		this.numRestrictedKeyVersions = immutableKey.getNumRestrictedKeyVersions();
		this.numRetiredKeyVersions = immutableKey.getNumRetiredKeyVersions();
		this.policyOwner = immutableKey.isPolicyOwner();
		this.policies = immutableKey.getPolicies();
		this.curveId = immutableKey.getCurveId();
		
		if (immutableKey.getAttrs() != null) {
			this.attrs = immutableKey.getAttrs();
		}
		else {
			this.attrs = null;
		}
	}
	
	/**
	 * Reads the NAEKey's fields directly. curveId and custom attributes are not taken from the
	 * key, so they stay null, and a later updateKeyInfo sets key.curveId to null and clears
	 * key.customAttributes.
	 */
	public KeyInfoDataAdapter(String keyName, NAEKey key){
		
		this.keyName = keyName;
		this.keySize = key.keySize;
		this.versioned = key.versioned;
		this.deletable = key.deletable;
		this.exportable = key.exportable;
		this.canEncrypt = key.encryptable;
		this.canDecrypt = key.decryptable;
		this.canSign = key.signable;
		this.canSignV = key.verifiable;
		this.canMAC = key.wrappable;
		this.canMACV = key.unwrappable;
		this.canUsePublic = key.derivable;
		this.canUsePrivate = key.keyAgreeable;
		this.algorithmNames = key.algorithms;
		
		if( (keyInfoDataList != null) && (keyInfoDataList.length >= 1) ){
			// existing key info: merge in the versions
			mergeKeyInfoData(key.keyInfos);
		} else {
			keyInfoDataList = key.keyInfos;
		}
		
		this.numKeyVersions = key.allKeyVersionCount;
		this.numActiveKeyVersions = key.activeKeyVersionCount;
		this.numRestrictedKeyVersions = key.restrictedKeyVersionCount;
		this.numRetiredKeyVersions = key.retiredKeyVersionCount;
		this.policyOwner = key.policyOwner;
		this.policies = key.getPolicies();
	}
	
	/**
	 * A null or empty input changes nothing. An input at least as long as keyInfoDataList replaces
	 * the whole array, and a shorter one replaces only the entries whose version it contains.
	 * Example: existing versions 0, 1, 2 and an input holding just version 1 means only index 1 is
	 * swapped, while indexes 0 and 2 keep their old data.
	 */
	private void mergeKeyInfoData(KeyInfoData[] keyInfoDS){
		
		if( (keyInfoDS == null) || (keyInfoDS.length < 1) ){
			return;
		}
		
		int length = keyInfoDS.length;		
		if(length >= keyInfoDataList.length){
			keyInfoDataList = keyInfoDS;
		} else {
			KeyInfoData temp;
			// replace each version that is also present in keyInfoDS
			for(int i = 0; i < keyInfoDataList.length; i++){
				// scan the contents of keyInfoDS and find the correct one
				temp = findKeyInfoData(keyInfoDataList[i].getKeyVersion(), keyInfoDS);
				if(temp != null){
					keyInfoDataList[i] = temp;
				}
			}		
		}		
	}
	
	/**
	 * Copies every flag and count into the key, then derives key.maKey and the key's current
	 * version and default IV from keyInfoDataList; key.policies and infoLoaded are set last.
	 */
	public void updateKeyInfo(NAEKey key){
		key.keySize = this.keySize;
		key.versioned = this.versioned;
		key.deletable = this.deletable;
		key.exportable = this.exportable;
		key.encryptable = this.canEncrypt;
		key.decryptable = this.canDecrypt;
		key.signable = this.canSign;
		key.verifiable = this.canSignV;
		key.wrappable = this.canMAC;
		key.unwrappable = this.canMACV;
		key.derivable = this.canUsePublic;
		key.keyAgreeable = this.canUsePrivate;
		key.algorithms = this.algorithmNames;
		
		// mergeKeyInfoDataInto compares against this list's length but writes into
		// key.keyInfos. The key's array must be at least as long.
		if( (keyInfoDataList != null) && (keyInfoDataList.length >= 1) ){
			// existing key info: merge the versions into the key
			mergeKeyInfoDataInto(this.keyInfoDataList, key);
		} 
		else {
			key.keyInfos = this.keyInfoDataList;
		}
		
		key.allKeyVersionCount = this.numKeyVersions;
		key.activeKeyVersionCount = this.numActiveKeyVersions;
		key.restrictedKeyVersionCount = this.numRestrictedKeyVersions;
		key.retiredKeyVersionCount = this.numRetiredKeyVersions;
		key.policyOwner = this.policyOwner;
		key.curveId = this.curveId;
		
		/* Finds the KeyInfoData with the highest active version and sets 
		 * that value as the MA key
		 */
		int maIndex = -1;
		// maKey is the highest version above zero whose state equals "Active", ignoring case; the
		// strict > keeps the first of equal versions. Example: versions 1 Active, 2 Retired, 3
		// ACTIVE give tmak 3 and maIndex 2. If none qualifies, a single version-0 entry with a
		// null state gives maKey 0; otherwise key.maKey keeps its earlier value.
		if ( keyInfoDataList != null && keyInfoDataList.length > 0 ) {
			int tmak = -1;
			for ( int i = 0; i < this.keyInfoDataList.length; i++ ) {
				int keyV = keyInfoDataList[i].getKeyVersion();
				String keyState = keyInfoDataList[i].getKeyVersionState();
				if ( keyV > 0 && keyState != null && keyState.equalsIgnoreCase("Active") && keyV > tmak ) {
						tmak = keyV;
						maIndex = i;
				}
			}
			if ( tmak > 0 ) {
				key.maKey = tmak;
			}
			else if ( keyInfoDataList.length == 1 ) {
				int keyV = keyInfoDataList[0].getKeyVersion();
				if ( keyV == 0 ) {
					if ( keyInfoDataList[0].getKeyVersionState() == null ) {
						tmak = keyV;
						key.maKey = tmak;
						maIndex = 0;
					}
				}
			}
		}
		
		if ( attrs != null ) {
			key.customAttributes = this.attrs;
		}
		else {
			key.customAttributes = null;
		}
		
		// For a versioned key with an explicit keyVersion (not -1), the scan keeps the last
		// matching index. With no match, index stays 0, so the first entry's IV is used while
		// key.keyVersion is left as it was. Example: keyVersion 5 among versions 1 and 2 yields
		// version 1's IV.
		int index = 0;
		if( versioned ){
			if ( key.keyVersion != -1) {
				for (int i = 0; i < keyInfoDataList.length; i++) {
					if (keyInfoDataList[i].getKeyVersion() == key.keyVersion) {
						index = i;
					}
				}
				key.defaultIV = keyInfoDataList[index].getDefaultIV();
			}
			else {
				// Get the updated currentVersion from the updated KeyInfoDataArray
				if( maIndex > -1 ) {
					index = maIndex;
				}
				else {
					// no active version found: fall back to the last element
					index = keyInfoDataList.length - 1;
				}
				// With keyVersion -1, the active entry is used, or else the last element; for
				// example, three entries with none active give index 2. Writing keyVersion here
				// replaces the -1, so a later call takes the explicit-version path above.
				key.keyVersion = keyInfoDataList[index].getKeyVersion();
				key.defaultIV = keyInfoDataList[index].getDefaultIV();
			}
		} 
		else {
			
			// Unversioned keys report version 0 in both keyVersion and keyVersionCopy, and their
			// defaultIV is not touched.
			key.keyVersion = 0;
			key.keyVersionCopy = 0;
			// not versioned, only have one set of key info data.
		}
		key.policies = this.policies;
		key.infoLoaded = true;
	}
	
	/**
	 * Same rule as mergeKeyInfoData, but it writes into key.keyInfos. A null or empty input leaves
	 * the key unchanged, and an input at least as long as this adapter's list replaces
	 * key.keyInfos outright. Otherwise it replaces entries one index at a time, by version, over
	 * key.keyInfos.
	 */
	private void mergeKeyInfoDataInto(KeyInfoData[] keyInfoDS, NAEKey key){
		
		if( (keyInfoDS == null) || (keyInfoDS.length < 1) ){
			return;
		}
		
		int length = keyInfoDS.length;		
		if(length >= keyInfoDataList.length){
			key.keyInfos = keyInfoDS;
		} else {
			KeyInfoData temp;
			// replace each version of the key that is also present in keyInfoDS
			for(int i = 0; i < keyInfoDataList.length; i++){
				// scan the contents of keyInfoDS and find the correct one
				temp = findKeyInfoData(key.keyInfos[i].getKeyVersion(), keyInfoDS);
				if(temp != null){
					key.keyInfos[i] = temp;
				}
			}		
		}		
	}
	
	/**
	 * Linear search that returns the first entry with the given version, or null; keyInfoDS must
	 * be non-null, and a null element would throw.
	 */
	private KeyInfoData findKeyInfoData(int keyVersion, KeyInfoData[] keyInfoDS){
		for(KeyInfoData data : keyInfoDS){
			if(data.getKeyVersion() == keyVersion){
				return data;
			}
		}
		return null;
	}

	public String getKeyName() {
		return keyName;
	}

	public KeyInfoData[] get_keyInfoDataList() {
		return keyInfoDataList;
	}

	public boolean is_isVersioned() {
		return versioned;
	}
	
	/**
	 * updateRequired starts false and changes only through setUpdateRequired.
	 */
	public boolean isUpdateRequired() {
		return updateRequired;
	}
	
	public void setUpdateRequired(boolean isUpdateRequired) {
		this.updateRequired = isUpdateRequired;
	}
}
