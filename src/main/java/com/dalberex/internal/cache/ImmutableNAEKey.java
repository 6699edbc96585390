/*
 * Holds a snapshot of a key's metadata and material: name, size, usage flags, version counts,
 * policies, attributes, raw bytes and export data. Instances are made only through the nested
 * Builder. The Builder gathers values through chained setters, and build() passes them all to the
 * private constructor. The constructor also derives three values from the inputs: the most active
 * version, the current version and the base algorithm name. updateKeyExportDataList copies every
 * field into a new Builder, swaps in a new export-data list, and returns a fresh instance. The
 * original instance is left unchanged.
 */
package com.dalberex.internal.cache;

import com.dalberex.security.nae.CustomAttributes;
import com.dalberex.security.nae.KeyExportData;
import com.dalberex.security.nae.KeyInfoData;
import com.dalberex.security.nae.NAEExtension;

import java.util.Collections;
import java.util.List;

/**
 * Every field is final except mostActiveVersion, which setMostActiveVersion can change after
 * construction.
 */
public final class ImmutableNAEKey {
    private final String keyName;
    private final int keySize;
    private final boolean versioned;
    private final boolean exportable;
    private final boolean deletable;
    private final boolean canEncrypt;
    private final boolean canDecrypt;
    private final boolean canMAC;
    private final boolean canMACV;
    private final boolean canSign;
    private final boolean canSignV;
    private final boolean canUsePublic;
    private final boolean canUsePrivate;
    private final List<String> algorithmNames;
    private final List<KeyInfoData> keyInfoDataList;
    private final int numKeyVersions;
    private final int numActiveKeyVersions;
    private final int numRestrictedKeyVersions;
    private final int numExport;
    private final int numEncrypt;
    private final int numDecrypt;
    private final int numRetiredKeyVersions;
    private final boolean policyOwner;
    private final CustomAttributes attrs;
    private final List<NAEExtension> policies;
    private final String curveId;
    private final byte[] keyData;
    /**
     * Before the constructor logic runs this holds the Java default 0, so any path that never
     * assigns it leaves the value at 0.
     */
    private int mostActiveVersion;
    private final int currentVersion;
    private final byte[] defaultIv;
	private final String algorithm;
	private final String type;
	private final String keyState;
	/**
	 * Captured when the object is created, so the copy made by updateKeyExportDataList carries a
	 * newer timestamp than its source.
	 */
	private final long timestamp = System.currentTimeMillis();
	private final boolean expired;
	private final List<KeyExportData> keyDataList;

	/**
	 * Lists and arrays are stored as the same references the Builder holds, with no copying. The
	 * constructor derives mostActiveVersion first, because both currentVersion and the copy logic
	 * rely on it.
	 */
	private ImmutableNAEKey(String keyName, int keySize, boolean versioned, boolean exportable, boolean deletable,
			boolean canEncrypt, boolean canDecrypt, boolean canMAC, boolean canMACV, boolean canSign, boolean canSignV,
			boolean canUsePublic, boolean canUsePrivate, List<String> algorithmNames, List<KeyInfoData> keyInfoDataList, int numKeyVersions,
			int numActiveKeyVersions, int numRestrictedKeyVersions, int numRetiredKeyVersions, boolean policyOwner, CustomAttributes attrs,
			List<NAEExtension> policies, String curveId, byte[] keyData, String type, int currentVersion, int numExport, int numEncrypt, int numDecrypt, boolean expired, List<KeyExportData> keyDataList, byte[] defaultIv, String keyState) {
		this.keyName = keyName;
		this.keySize = keySize;
		this.versioned = versioned;
		this.exportable = exportable;
		this.deletable = deletable;
		this.canEncrypt = canEncrypt;
		this.canDecrypt = canDecrypt;
		this.canMAC = canMAC;
		this.canMACV = canMACV;
		this.canSign = canSign;
		this.canSignV = canSignV;
		this.canUsePublic = canUsePublic;
		this.canUsePrivate = canUsePrivate;
		this.algorithmNames = algorithmNames;
		this.keyInfoDataList = keyInfoDataList;
		this.numKeyVersions = numKeyVersions;
		this.numActiveKeyVersions = numActiveKeyVersions;
		this.numRestrictedKeyVersions = numRestrictedKeyVersions;
		this.numRetiredKeyVersions = numRetiredKeyVersions;
		this.policyOwner = policyOwner;
		this.attrs = attrs;
		this.policies = policies;
		this.curveId = curveId;
		this.keyData = keyData;
		this.type = type;
		this.numExport = numExport;
		this.numEncrypt = numEncrypt;
		this.numDecrypt = numDecrypt;
		this.expired = expired;
		this.keyState = keyState;

		// the highest version in state "Active" becomes the most active version
		int mostActiveIndex = -1;
		// A null or empty version list skips this block entirely, leaving mostActiveVersion at 0.
		if (this.keyInfoDataList != null && this.keyInfoDataList.size() > 0) {
            int maxActiveVersion = -1;

            for (int i = 0; i < this.keyInfoDataList.size(); ++i) {
                int keyVersion = this.keyInfoDataList.get(i).getKeyVersion();
                String keyVersionState = this.keyInfoDataList.get(i).getKeyVersionState();
				// Only positive versions whose state equals "Active", ignoring case, compete for
				// the maximum. For example, versions 1 Active, 3 ACTIVE and 4 Retired yield 3.
				if (keyVersion > 0 && keyVersionState != null && keyVersionState.equalsIgnoreCase("Active")
                        && keyVersion > maxActiveVersion) {
                    maxActiveVersion = keyVersion;
                    mostActiveIndex = i;
                }
            }

            // A positive maximum means at least one Active version was found. If several entries
            // exist and none is Active, neither branch runs and the value stays 0.
            if (maxActiveVersion > 0) {
				this.mostActiveVersion = maxActiveVersion;
			}
            else if (this.keyInfoDataList.size() == 1) {
                maxActiveVersion = this.keyInfoDataList.get(0).getKeyVersion();
                if (maxActiveVersion == 0 && this.keyInfoDataList.get(0).getKeyVersionState() == null) {
                    maxActiveVersion = 0;
					this.mostActiveVersion = maxActiveVersion;
                    mostActiveIndex = 0;
                } else {
					this.mostActiveVersion = maxActiveVersion;
				}
            }
		}

		// Negative results, which only the single-entry fallback can produce, are normalised to
		// -1. For example, a lone version of -5 becomes -1.
		if (this.mostActiveVersion < 0) {
			this.mostActiveVersion = -1;
		}
		
		// Only an explicit -1 from the caller falls back to the derived value. The Builder's
		// default is 0, so a key built without setCurrentVersion gets a current version of 0. For
		// example, -1 with Active versions 1 and 3 gives 3.
		this.currentVersion = currentVersion != -1 ? currentVersion : this.mostActiveVersion;
		this.defaultIv = defaultIv;
		
		if (this.algorithmNames != null) {
			// Only the first name in the list is used. An empty, non-null list makes get(0) throw
			// IndexOutOfBoundsException.
			String keyAlgorithm = this.algorithmNames.get(0);
			int slashIndex = keyAlgorithm.indexOf('/');
			if (slashIndex != -1) {
				// Keeps the text before the first slash, so "AES/CBC/PKCS5Padding" becomes "AES".
				// A name with no slash is kept whole.
				keyAlgorithm = keyAlgorithm.substring(0, slashIndex);
			}
			this.algorithm = keyAlgorithm;
		} else {
			this.algorithm = null;
		}

		this.keyDataList = keyDataList;
	}
    
	/**
	 * Returns most active key version of the Key
	 */
	public int getMostActiveVersion() {
		return mostActiveVersion;
	}
	
	public boolean isExpired() {
		return this.expired;
	}
	
	public List<KeyExportData> getKeyDataList() {
		return this.keyDataList;
	}
	
	public String getKeyState() {
        return keyState;
    }
	
	/**
	 * Sets the most active key version of the Key 
	 * @param mostActiveVersion most active version
	 */
	public void setMostActiveVersion(int mostActiveVersion) {
		this.mostActiveVersion =  mostActiveVersion;
	}
	
	public String getAlgorithm() {
		return this.algorithm;
	}

    public String getKeyName() {
        return this.keyName;
    }

    public int getKeySize() {
        return this.keySize;
    }

    public boolean isVersioned() {
        return this.versioned;
    }

    public boolean isExportable() {
        return this.exportable;
    }

    public boolean isDeletable() {
        return this.deletable;
    }

    public boolean isCanEncrypt() {
        return this.canEncrypt;
    }

    public boolean isCanDecrypt() {
        return this.canDecrypt;
    }

    public boolean isCanMAC() {
        return this.canMAC;
    }

    public boolean isCanMACV() {
        return this.canMACV;
    }

    public boolean isCanSign() {
        return this.canSign;
    }

    public boolean isCanSignV() {
        return this.canSignV;
    }
    
    public boolean isCanUsePublic() {
		return this.canUsePublic;
	}
	
	public boolean isCanUsePrivate() {
		return this.canUsePrivate;
	}

    /**
     * Returns the list the Builder wrapped as unmodifiable, or null if none was supplied.
     */
    public List<String> getAlgorithmNames() {
        return this.algorithmNames;
    }

    /**
     * Wraps the stored list again on every call. If no version list was supplied,
     * Collections.unmodifiableList receives null and throws NullPointerException.
     */
    public List<KeyInfoData> getKeyInfoDataList() {
		return Collections.unmodifiableList(this.keyInfoDataList);
	}

    public int getNumExport() {
        return this.numExport;
    }

    public int getNumEncrypt() {
        return this.numEncrypt;
    }

    public int getNumDecrypt() {
        return this.numDecrypt;
    }

    public int getNumKeyVersions() {
        return this.numKeyVersions;
    }

    public int getNumActiveKeyVersions() {
        return this.numActiveKeyVersions;
    }

    public int getNumRestrictedKeyVersions() {
        return this.numRestrictedKeyVersions;
    }

    public int getNumRetiredKeyVersions() {
        return this.numRetiredKeyVersions;
    }

    public boolean isPolicyOwner() {
        return this.policyOwner;
    }

    public CustomAttributes getAttrs() {
        return this.attrs;
    }

    /**
     * Same wrapping as getKeyInfoDataList, so a key built without policies throws
     * NullPointerException here.
     */
    public List<NAEExtension> getPolicies() {
		return Collections.unmodifiableList(this.policies);
	}
    
    public String getCurveId() {
		return this.curveId;
	}

    /**
     * Returns the stored array reference itself, so writes into the returned array are visible to
     * every holder of this instance.
     */
    public byte[] getKeyData() {
        return this.keyData;
    }
    
    public long getTimestamp() {
    	return timestamp;
    }
    
    public String getType() {
    	return type;
    }
    
    public int getCurrentVersion() {
    	return currentVersion;
    }
    
    public byte[] getDefaultIv() {
    	return this.defaultIv;
    }

    /**
     * Passes this.currentVersion, which is already resolved, so the copy keeps it unless it is -1.
     * In that case the copy resolves it again from its own mostActiveVersion. The lists, arrays
     * and attributes are shared with this instance, while the timestamp and mostActiveVersion are
     * produced afresh.
     */
    public ImmutableNAEKey updateKeyExportDataList(List<KeyExportData> keyExportDataList){
    	ImmutableNAEKey immutableNAEKey = new ImmutableNAEKey.Builder(keyName, keySize, keyData)
    			.isVersion(versioned)
    			.isDeletable(deletable)
    			.isExportable(exportable)
    			.canEncrypt(this.canEncrypt)
    			.canDecrypt(this.canDecrypt)
    			.canSign(this.canSign)
    			.canSignV(this.canSignV)
    			.canMAC(this.canMAC)
    			.canMACV(this.canMACV)
    			.canUsePrivate(this.canUsePrivate)
    			.canUsePublic(this.canUsePublic)
    			.supportedAlgorithm(algorithmNames)
    			.keyInfoData(keyInfoDataList)
    			.numOfKeyVersions(numKeyVersions)
    			.numOfActiveKeyVersions(numActiveKeyVersions)
    			.numOfRestrictedKeyVersions(numRestrictedKeyVersions)
    			.numOfRetiredKeyVersions(numRetiredKeyVersions)
    			.policyOwner(this.policyOwner)
    			.policies(this.policies)
    			.curveId(this.curveId)
    			.customAttributes(this.attrs)
    			.setKeyType(this.type)
    			.setCurrentVersion(this.currentVersion)
    			.numOfExport(this.numExport)
    			.numOfEncrypt(this.numEncrypt)
    			.numOfDecrypt(this.numDecrypt)
    			.setDefaultIv(this.defaultIv)
    			.setKeyState(this.keyState)
    			.setKeyExportDataList(keyExportDataList)
    			.setExpired(expired).build();
			return immutableNAEKey;
    }
    
    /**
     * Unset fields keep Java defaults: false for flags, 0 for counts and currentVersion, and null
     * for references. The Builder is not synchronized and keeps its state after build().
     */
    public static class Builder {
        private String keyName;
        private int keySize;
        private boolean versioned;
        private boolean exportable;
        private boolean deletable;
        private boolean canEncrypt;
        private boolean canDecrypt;
        private boolean canMAC;
        private boolean canMACV;
        private boolean canSign;
        private boolean canSignV;
        private boolean canUsePublic;
        private boolean canUsePrivate;
        private List<String> algorithmNames;
        private List<KeyInfoData> keyInfoDataList;
        private int numKeyVersions;
        private int numActiveKeyVersions;
        private int numRestrictedKeyVersions;
        private int numRetiredKeyVersions;
        private int numExport;
        private int numEncrypt;
        private int numDecrypt;
        private boolean policyOwner;
        private CustomAttributes attrs;
        private List<NAEExtension> policies;
        private String curveId;
        private byte[] keyData;
        private String type;
        private int currentVersion;
        private boolean expired;
        private List<KeyExportData> keyExportDataList;
        private byte[] defaultIv;
        private String keyState;

        /**
         * Name, size and key bytes are the only values required up front. setEncoded can later
         * replace the bytes given here.
         */
        public Builder(String keyName, int keySize, byte[] keyBytes) {
        	this.keyName = keyName;
        	this.keyData = keyBytes;
        	this.keySize = keySize;
        }

        public Builder isVersion(boolean version) {
        	versioned = version;
            return this;
        }

        public Builder isExportable(boolean exportable) {
        	this.exportable = exportable;
            return this;
        }

        public Builder isDeletable(boolean deletable) {
        	this.deletable = deletable;
            return this;
        }

        public Builder canEncrypt(boolean encrypt) {
        	canEncrypt = encrypt;
            return this;
        }

        public Builder canDecrypt(boolean decrypt) {
        	canDecrypt = decrypt;
            return this;
        }

        public Builder canMAC(boolean mac) {
        	canMAC = mac;
            return this;
        }

        public Builder canMACV(boolean macV) {
        	canMACV = macV;
            return this;
        }

        public Builder canSign(boolean sign) {
        	canSign = sign;
            return this;
        }

        public Builder canSignV(boolean signV) {
        	canSignV = signV;
            return this;
        }
        
        public Builder canUsePublic(boolean usePublic) { 
			canUsePublic = usePublic; 
			return this; 
		}
		
		public Builder canUsePrivate(boolean usePrivate) { 
			canUsePrivate = usePrivate; 
			return this; 
		}

        /**
         * Wraps the caller's list as a view without copying it, so later changes to that list show
         * through. Like keyInfoData and policies, null is passed through as null.
         */
        public Builder supportedAlgorithm(List<String> algorithms) {
            algorithmNames = algorithms != null ? Collections.unmodifiableList(algorithms) : null;
			return this;
        }

        public Builder keyInfoData(List<KeyInfoData> keyInfoData) {
			keyInfoDataList = keyInfoData != null ? Collections.unmodifiableList(keyInfoData) : null;
			return this;
		}

        public Builder numOfKeyVersions(int numKeyVersions) {
        	this.numKeyVersions = numKeyVersions;
            return this;
        }

        public Builder numOfActiveKeyVersions(int numActiveKeyVersions) {
        	this.numActiveKeyVersions = numActiveKeyVersions;
            return this;
        }

        public Builder numOfRestrictedKeyVersions(int numRestrictedKeyVersions) {
        	this.numRestrictedKeyVersions = numRestrictedKeyVersions;
            return this;
        }

        public Builder numOfRetiredKeyVersions(int numRetiredKeyVersions) {
        	this.numRetiredKeyVersions = numRetiredKeyVersions;
            return this;
        }
        
        public Builder numOfExport(int numExport) {
        	this.numExport = numExport;
            return this;
        }

        public Builder numOfEncrypt(int numEncrypt) {
        	this.numEncrypt = numEncrypt;
            return this;
        }

        public Builder numOfDecrypt(int numDecrypt) {
        	this.numDecrypt = numDecrypt;
            return this;
        }

        public Builder policyOwner(boolean owner) {
        	policyOwner = owner;
            return this;
        }

        public Builder customAttributes(CustomAttributes attrs) {
        	this.attrs = attrs;
            return this;
        }

        /**
         * A null argument clears any list set earlier on this Builder, unlike
         * setKeyExportDataList.
         */
        public Builder policies(List<NAEExtension> policies) {
			this.policies = policies != null ? Collections.unmodifiableList(policies) : null;
			return this;
		}

        public Builder curveId(String curveId) {
        	this.curveId = curveId;
            return this;
        }

        public Builder setEncoded(byte[] keyData) {
        	this.keyData = keyData;
			return this;
		}

        public Builder setKeyType(String type) {
        	this.type = type;
			return this;
		}

        public Builder setCurrentVersion(int currentVersion) {
        	this.currentVersion = currentVersion;
            return this;
        }
        
        public Builder setExpired(boolean expired) {
        	this.expired = expired;
            return this;
        }
        
        public Builder setKeyState(String keyState) {
            this.keyState = keyState;
            return this;
        }
        
        /**
         * A null argument is ignored, so an export list set earlier on the same Builder survives.
         * On a fresh Builder the field simply stays null.
         */
        public Builder setKeyExportDataList(List<KeyExportData> list) {
            if (list != null) {
            	keyExportDataList = Collections.unmodifiableList(list);
            }    
            return this;
        }
        
        public Builder setDefaultIv(byte[] defaultIv) {
        	this.defaultIv = defaultIv;
            return this;
        }

        /**
         * Each call creates a new instance from the current Builder state, so repeated calls yield
         * separate objects that share the same list and array references.
         */
        public ImmutableNAEKey build() {
            return new ImmutableNAEKey(keyName, keySize, versioned, exportable, deletable, canEncrypt, canDecrypt, canMAC, canMACV, canSign, canSignV, canUsePublic, canUsePrivate, algorithmNames, keyInfoDataList, numKeyVersions, numActiveKeyVersions, numRestrictedKeyVersions, numRetiredKeyVersions, policyOwner, attrs, policies, curveId, keyData, type, currentVersion, numExport, numEncrypt, numDecrypt, expired, keyExportDataList, defaultIv, keyState);
        }
    }
}
