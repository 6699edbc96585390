package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

/**
 * This class is used to store key information related to an operation.
 *
 */
public class HashKey {
    private int opmode;
    private int tagLength;
    private NAEKey key;
    private ChainedOperations chainedOperations;
    private String dbColumnId = null;
    private AlgorithmName algName;
    private byte iv[];
    private int hashCodeValue = 0;
	private boolean disearch = false;
	public String DI = new String("DISEARCH");
    
	/**
	 * The key is copied through NAEKey.newInstance(), so a HashKey built without a key throws
	 * NullPointerException here. The iv array is shared, not cloned, and the stored hash is
	 * carried over, not recomputed.
	 */
	public HashKey copy()
	{
		HashKey hashKey = new HashKey();
		hashKey.opmode = this.opmode;
		hashKey.tagLength = this.tagLength;
		hashKey.key = this.key.newInstance();
		if (this.chainedOperations != null)
			hashKey.chainedOperations = this.chainedOperations.copy();
		hashKey.dbColumnId = this.dbColumnId;
		if (this.algName != null)
			hashKey.algName = new AlgorithmName(this.algName.getName());
		hashKey.iv = this.iv;
		hashKey.hashCodeValue = this.hashCodeValue;
		hashKey.disearch = this.disearch;
		hashKey.DI = this.DI;
		return hashKey;
	}
	
    private static final DalberexLogger logger = new DalberexLogger(
    "dalberex.security.nae.Operation");

    HashKey() {
    }
    
    HashKey(int opmode, NAEKey key, ChainedOperations chainedOperations,
            String dbColName, AlgorithmName algorithm, byte[] iv, boolean diSearch) {
        this(opmode, key, chainedOperations, dbColName, algorithm, iv, diSearch, 0);
    }

    /**
     * tagLength is a GCM tag length (0 otherwise): it goes only in the crypto header, so a
     * batched connection is reused only for the same one.
     */
    HashKey(int opmode, NAEKey key, ChainedOperations chainedOperations,
            String dbColName, AlgorithmName algorithm, byte[] iv, boolean diSearch, int tagLength) {
        this.opmode = opmode;
        this.tagLength = tagLength;
        this.key = key;
        this.chainedOperations = chainedOperations;
        this.dbColumnId = dbColName;
        this.algName = algorithm;
        this.iv = iv;
        this.disearch = diSearch;
        // The hash is a sum of the fields that equals compares, and int overflow simply wraps. It
        // is fixed here, so these fields must not change afterwards.
        this.hashCodeValue = this.opmode + this.tagLength;
        if (this.key != null) {
            this.hashCodeValue+= this.key.keyName.hashCode();
            if (this.key.isVersioned())
			{
				// A versioned key adds its resolved version. A request for the active version (-1)
				// adds the key's current version number instead of -1.
				Integer h = null;
				// -1 means the active version is used
				if (this.key.originalKeyVersion == -1)
					h = new Integer(this.key.getKeyVersion());
				else
					h = new Integer(this.key.originalKeyVersion);
                    
				this.hashCodeValue+= h.hashCode();
			}
        }
        if (this.algName != null) {
            this.hashCodeValue+= this.algName.hashCode();
        }
        if (this.chainedOperations != null) {
            this.hashCodeValue+= this.chainedOperations.hashCode();
        }
        if (this.dbColumnId != null)
        	this.hashCodeValue+= this.dbColumnId.hashCode();
        // The iv only counts in DI search mode, matching equals, which compares iv bytes only when
        // disearch is set. Hex text makes the hash depend on the content, not the array identity.
        if ((this.disearch) && (this.iv != null)) {
        	String h = null;
        	h = DalberexProvider.byteArray2Hex(this.iv);
            this.hashCodeValue+= h.hashCode();
        }
        if (this.disearch)
        	this.hashCodeValue+= DI.hashCode();
    }

    @Override
    public boolean equals(Object o) {        
        // if o is null, then theyre not equal
        if (o == null) {
            
            return false;
        }
        
        // we only care about comparing to other HashKeys
        if (!(o instanceof HashKey)) {
            return false;
        }
        
        // cast the object to a HashKey so we can compare
        HashKey c = (HashKey) o;
        
        // if we are null, then theyre not equal
        if (this == null) {
            
            return false;
        }
        
        // we're more restrictive.  the operation mode of these two
        // objects must be equal.
        if ((this.opmode != c.opmode) || this.tagLength != c.tagLength) {
            
            return false;
        }
        
        // if we dont have a key but the compared has one -> unequal
        if ((this.key == null) && (c.key != null)) {
            return false;
        }
        
        // if the compared has a key but we dont -> unequal
        if ((c.key == null) && (this.key != null)) {
            return false;
        }
        
        // After these null checks, algName and dbColumnId are either both null or both non-null.
        if (this.algName == null && c.algName != null)
			return false;

		if (c.algName == null && this.algName != null)
			return false;
		
		if (this.dbColumnId == null && c.dbColumnId != null)
			return false;

		if (c.dbColumnId == null && this.dbColumnId != null)
			return false;
        
        // Without a key, chained operations decide equality. When neither side has a key or
        // chained operations, equals returns false.
        if (this.key == null) {
            if (this.chainedOperations != null) {
                if (c.chainedOperations == null)
                    return false;
                if (!this.chainedOperations.equal(c.chainedOperations))
                    return false;
            } else {
                return false;
            }
        } else {
            // so at this point it comes down to the key, algorithm name
            // and column id

            // if not the same algorithm name -> not equal
			if (c.algName != null)
			{
				if (!c.algName.contentEquals(this.algName))
				{
					return false;
				}
			}

			if (c.key != null)
			{
				if (!c.key.equals(this.key))
				{
					return false;
				}
			}
			
			if (c.dbColumnId != null)
			{
				if (!c.dbColumnId.equals(this.dbColumnId))
				{
					return false;
				}
			}

        }

		// The ivs are compared element by element, so two distinct arrays with the same bytes
		// match.
		if (this.disearch)
		{
			if (this.iv != null)
			{
				if (c.iv == null)
				{
					return false;
				}
				if (this.iv.length != c.iv.length)
				{
                    return false;
				}
				for (int i = 0; i < this.iv.length; i++)
				{
					if (this.iv[i] != c.iv[i])
					{
						return false;
					}
				}
			}
			else if (c.iv != null)
			{
				return false;
			}
		}
		// The disearch flags must agree even when everything else matches.
		if (this.disearch && !c.disearch)
			return false;
		if (!this.disearch && c.disearch)
			return false;

        // no problems detected
        return true;        
    }    
    
    // the hash code is computed once in the constructor
    @Override
    public int hashCode() {
        return this.hashCodeValue;
    }

}
