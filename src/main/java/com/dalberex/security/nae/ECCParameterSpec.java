package com.dalberex.security.nae;

/**
 * Defines the parameter set to create an Dalberex Elliptic Curve Cryptography (ECC) Security Server
 * Key using an DalberexProvider.
 * 
 */
public class ECCParameterSpec extends NAEParameterSpec {
    /**
     * Curve chosen for the key. Every constructor stores it as given, with no null check, and it
     * cannot change after construction.
     */
    final CurveId curveId;

    /**
     * Enumeration identifying the supported ECC curves.
     */
    public enum CurveId {
        /**
         * Each constant carries the bit count that size() returns. The count is not always the
         * number in the name: secp224k1 reports 225, while secp224r1 reports 224.
         */
        secp224k1(225), 
        secp224r1(224), 
        secp256k1(256),
        secp384r1(384),
        secp521r1(521),
        /**
         * prime256v1 and secp256k1 both report 256, so size() alone does not identify a curve.
         */
        prime256v1(256), 
        brainpoolP224r1(224),
        brainpoolP224t1(224),
        brainpoolP256r1(256),
        brainpoolP256t1(256),
        brainpoolP384r1(384),
        brainpoolP384t1(384), 
        brainpoolP512r1(512),
        brainpoolP512t1(512);

        
        int size;

        CurveId(int size) {
            // Set once per constant; nothing in this class writes it again.
            this.size = size;
        }

        /**
         * The size of the key for this CurveId
         * @return The number of bits for this key. 
         */
        public int size() {
            return size;
        }
    }
    /**
     * Create a new ECCParameterSpec for a key with the specified name and curve id. 
     * @param name unique name for the key.
     * @param curveId One of the Curve IDs defined in the {@link CurveId} enumeration.
     */
    public ECCParameterSpec(String name, CurveId curveId) {
        // Only the name is passed up, so every other setting keeps the superclass defaults.
        super(name);
        this.curveId = curveId;
    }
    /**
     * Create a new ECCParameterSpec for a key with the specified name and curve id. 
     * @param name unique name for the key.
     * @param exportable true to create an exportable key, false to create a non-exportable key.
     * @param deletable true to create a key which can be deleted, false to create a key which cannot be deleted.
     * @param curveId One of the Curve IDs defined in the {@link CurveId} enumeration.
     */
    public ECCParameterSpec(String name, boolean exportable, boolean deletable, CurveId curveId) {
        // Exportable and deletable are passed through unchanged; the curve does not affect them.
        super(name, exportable, deletable);
        this.curveId = curveId;
    }
    /**
     * Create a new ECCParameterSpec for a key with the specified name and curve id. 
     * @param name unique name for the key.
     * @param exportable true to create an exportable key, false to create a non-exportable key.
     * @param deletable true to create a key which can be deleted, false to create a key which cannot be deleted.
     * @param session active security server session to be associated with the key.
     * @param curveId One of the Curve IDs defined in the {@link CurveId} enumeration.
     */
    public ECCParameterSpec(String name, boolean exportable, boolean deletable, NAESessionInterface session, CurveId curveId) {
        // The session is handed to the superclass; this class keeps no reference of its own.
        super(name, exportable, deletable, session);
        this.curveId = curveId;
    }
    
    /**
     * Create a new ECCParameterSpec for a key with the specified name and curve id.
     * @param name unique name for the key.
     * @param exportable true to create an exportable key, false to create a non-exportable key.
     * @param deletable true to create a key which can be deleted, false to create a key which cannot be deleted.
     * @param attributes custom attributes to be associated with the key.
     * @param session active security server session to be associated with the key.
     * @param curveId One of the Curve IDs defined in the {@link CurveId} enumeration.
     */
    public ECCParameterSpec(String name, boolean exportable, boolean deletable, CustomAttributes attributes, NAESessionInterface session, CurveId curveId) {
        // Unlike the overloads without attributes, this one calls a superclass constructor that
        // takes an extra int and passes -1 for it. Every overload taking attributes does the same,
        // so callers cannot choose that value through this class.
        super(name, exportable, deletable, -1, attributes, session);
        this.curveId = curveId;
    }

    /**
     * Create a new ECCParameterSpec for a key with the specified name and curve id.
     * @param name unique name for the key.
     * @param exportable true to create an exportable key, false to create a non-exportable key.
     * @param deletable true to create a key which can be deleted, false to create a key which cannot be deleted.
     * @param versioned true to create a key which is versioned, false to create a key without versioning support.
     * @param attributes custom attributes to be associated with the key.
     * @param session active security server session to be associated with the key.
     * @param curveId One of the Curve IDs defined in the {@link CurveId} enumeration.
     */
    public ECCParameterSpec(String name, boolean exportable, boolean deletable, boolean versioned, CustomAttributes attributes, NAESessionInterface session, CurveId curveId) {
        // The versioned flag goes to the superclass alongside the same -1.
        super(name, exportable, deletable, versioned, -1, attributes, session);
        this.curveId = curveId;
    }
    /**
     * Create a new ECCParameterSpec for a key with the specified name and curve id. 
     * @param name unique name for the key.
     * @param exportable true to create an exportable key, false to create a non-exportable key.
     * @param deletable true to create a key which can be deleted, false to create a key which cannot be deleted.
     * @param session active security server session to be associated with the key.
     * @param permissions An array of {@link NAEPermission} designating specific permissions to be associated with the key
     *            during creation
     * @param curveId One of the Curve IDs defined in the {@link CurveId} enumeration.
     */
    public ECCParameterSpec(String name, boolean exportable, boolean deletable, NAESessionInterface session, NAEPermission[] permissions, CurveId curveId) {
        // Permissions are handed to the superclass as given; this class neither copies nor checks
        // the array.
        super(name, exportable, deletable, session, permissions);
        this.curveId = curveId;
    }

    /**
     * Create a new ECCParameterSpec for a key with the specified name and curve id.
     * @param name unique name for the key.
     * @param exportable true to create an exportable key, false to create a non-exportable key.
     * @param deletable true to create a key which can be deleted, false to create a key which cannot be deleted.
     * @param attributes custom attributes to be associated with the key.
     * @param session active security server session to be associated with the key.
     * @param permissions An array of {@link NAEPermission} designating specific permissions to be associated with the key
     *            during creation
     * @param curveId One of the Curve IDs defined in the {@link CurveId} enumeration.
     */
    public ECCParameterSpec(String name, boolean exportable, boolean deletable, CustomAttributes attributes, NAESessionInterface session,  NAEPermission[] permissions, CurveId curveId) {
        super(name, exportable, deletable, -1, attributes, session, permissions);
        this.curveId = curveId;
    }

    
    /**
     * Create a new ECCParameterSpec for a key with the specified name and curve id.
     * @param name unique name for the key.
     * @param exportable true to create an exportable key, false to create a non-exportable key.
     * @param deletable true to create a key which can be deleted, false to create a key which cannot be deleted.
     * @param versioned true to create a key which is versioned, false to create a key without versioning support.
     * @param attributes custom attributes to be associated with the key.
     * @param session active security server session to be associated with the key.
     * @param permissions An array of {@link NAEPermission} designating specific permissions to be associated with the key
     *            during creation
     * @param curveId One of the Curve IDs defined in the {@link CurveId} enumeration.
     */
    public ECCParameterSpec(String name, boolean exportable, boolean deletable, boolean versioned, CustomAttributes attributes, NAESessionInterface session, NAEPermission[] permissions, CurveId curveId) {
        super(name, exportable, deletable, versioned, -1, attributes, session, permissions);
        this.curveId = curveId;
    }

    
}
