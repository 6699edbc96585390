package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

/*
 * AlgorithmParameterSpec to specify how an NAEKey is generated
 */
public class NAEParameterSpec implements AlgorithmParameterSpec {

	/**
	 * Key length
	 */
	int length;

	/**
	 * Key name
	 */
	KeyNameRequest name;

	/**
	 * Session established with the NAE-XML server
	 */
	NAESessionInterface session;

	/**
	 * Indicates whether the key is exportable or not
	 */
	boolean exportable;

	/**
	 * Indicates whether the key is deletable or not
	 */
	boolean deletable;

	/**
	 * Indicates whether the key is versioned or not
	 */
	boolean versioned;

	/**
	 * This holds the group permissions if defined during key creation
	 */
	NAEPermission[] permissions;

	CustomAttributes attributes;
	
	KMIPAttributes kmipAttributes;
	KMIPAttributes kmipAttributesAlt;
	
	/**
	* Indicates whether the the session is a KMIP session
	*/
	boolean kmip = false;

	/**
	 * Owner to record for a generated key; null leaves the server's default
	 */
	String keyowner;

	/**
	 * Format a wrapped private key is exported in; null for the server's default
	 */
	WrapFormat wrapFormat;

	/**
	 * Padding the server wraps a key with (engineWrap); PKCS #1 v1.5 unless changed
	 */
	WrapFormatPadding wrapPaddingFormat = WrapFormatPadding.DEFAULT;
	
	/**
	 * The static logger is shared by all instances and used only for argument errors.
	 */
	private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.NAEParameterSpec");

	// load the NAE provider dynamically
	static {
		// Runs once, when the class loads. It registers the provider only if none is installed
		// under that name, so building a spec makes "DalberexProvider" available to Security
		// lookups.
		if (null == Security.getProvider("DalberexProvider")) {
			DalberexProvider ip = new DalberexProvider();
			Security.addProvider(ip);
		}
	}

	/**
	 * Create different ParameterSpec instance to be used during NAEKey creation for
	 * simple params.
	 * 
	 * @param name NAEKey name
	 */
	public NAEParameterSpec(final String name) {
		// -1 means no key length was given. The defaults are not exportable, not deletable and no
		// session.
		this(name, false /* exportable */, false /* deletable */, -1);
	}

	/**
	 * Create different ParameterSpec instance to be used during NAEKey creation for
	 * simple params.
	 * 
	 * @param name        NAEKey name
	 * @param exportable  Flag to decide whether key is exportable
	 * @param isDeletable Flag to decide whether key is deletable
	 */
	public NAEParameterSpec(final String name, final boolean exportable, final boolean isDeletable) {
		this(name, exportable, isDeletable, -1);
	}

	/**
	 * Create different ParameterSpec instance(s) to be used during NAEKey creation.
	 * 
	 * @param name        NAEKey name
	 * @param exportable  Flag to decide whether key is exportable
	 * @param deletable   Flag to decide whether key is deletable
	 * @param length      Length of the key
	 */
	public NAEParameterSpec(final String name, final boolean exportable, final boolean deletable, final int length) {
		// A null session is passed on unchanged.
		this(name, exportable, deletable, length, null /* session */);
	}

	/**
	 * Create different ParameterSpec instance(s) to be used during NAEKey creation.
	 * 
	 * @param name        NAEKey name
	 * @param exportable  Flag to decide whether key is exportable
	 * @param deletable   Flag to decide whether key is deletable
	 * @param session     NAESessionInterface instance associated with a NAE-Server
	 *                    connection
	 */
	public NAEParameterSpec(final String name, final boolean exportable, final boolean deletable,
			final NAESessionInterface session) {
		this(name, exportable, deletable, -1, session);
	}

	/**
	 * Create different ParameterSpec instance(s) to be used during NAEKey creation.
	 * 
	 * @param name        NAEKey name
	 * @param exportable  Flag to decide whether key is exportable
	 * @param deletable   Flag to decide whether key is deletable
	 * @param length      Length of the key
	 * @param session     NAESessionInterface instance associated with a NAE-Server
	 *                    connection
	 */
	public NAEParameterSpec(final String name, final boolean exportable, final boolean deletable, final int length,
			final NAESessionInterface session) {

		this(name, exportable, deletable, length, session, (NAEPermission[]) null /* permissions */);

	}

	/**
	 * Create different ParameterSpec instance(s) to be used during NAEKey creation.
	 * 
	 * @param name        NAEKey name
	 * @param exportable  Flag to decide whether key is exportable
	 * @param deletable   Flag to decide whether key is deletable
	 * @param length      Length of the key
	 * @param attrs       Various custom attribute pairs
	 * @param session     NAESessionInterface instance associated with a NAE-Server
	 *                    connection
	 */
	public NAEParameterSpec(final String name, final boolean exportable, final boolean deletable, final int length,
			final CustomAttributes attrs, final NAESessionInterface session) {
		// versioned defaults to false and permissions to null.
		this(name, exportable, deletable, false, length, attrs, session, null);
	}

	/**
	 * Create different ParameterSpec instance(s) to be used during NAEKey creation.
	 * 
	 * @param name        NAEKey name
	 * @param exportable  Flag to decide whether key is exportable
	 * @param deletable   Flag to decide whether key is deletable
	 * @param versioned   Flag to indicate versioned key
	 * @param length      Length of the key
	 * @param attrs       Various custom attribute pairs
	 * @param session     NAESessionInterface instance associated with a NAE-Server
	 *                    connection
	 */
	public NAEParameterSpec(final String name, final boolean exportable, final boolean deletable,
			final boolean versioned, final int length, final CustomAttributes attrs, final NAESessionInterface session) {
		this(name, exportable, deletable, versioned, length, attrs, session, null);
	}

	/**
	 * Create different ParameterSpec instance(s) to be used during NAEKey creation.
	 * 
	 * @param name        NAEKey name
	 * @param exportable  Flag to decide whether key is exportable
	 * @param deletable   Flag to decide whether key is deletable
	 * @param session     NAESessionInterface instance associated with a NAE-Server
	 *                    connection
	 * @param permissions Group permissions for the key
	 */
	public NAEParameterSpec(final String name, final boolean exportable, final boolean deletable,
			final NAESessionInterface session, final NAEPermission[] permissions) {

		this(name, exportable, deletable, -1, session, permissions);

	}

	/**
	 * Create different ParameterSpec instance(s) to be used during NAEKey creation.
	 * 
	 * @param name        NAEKey name
	 * @param exportable  Flag to decide whether key is exportable
	 * @param deletable   Flag to decide whether key is deletable
	 * @param length      Length of the key
	 * @param session     NAESessionInterface instance associated with a NAE-Server
	 *                    connection
	 * @param permissions Group permissions for the key
	 */
	public NAEParameterSpec(final String name, final boolean exportable, final boolean deletable, final int length,
			final NAESessionInterface session, final NAEPermission[] permissions) {

		this(name, exportable, deletable, false, length, null, session, permissions);

	}

	/**
	 * Create different ParameterSpec instance(s) to be used during NAEKey creation.
	 * 
	 * @param name        NAEKey name
	 * @param exportable  Flag to decide whether key is exportable
	 * @param deletable   Flag to decide whether key is deletable
	 * @param length      Length of the key
	 * @param attrs       Various custom attribute pairs
	 * @param session     NAESessionInterface instance associated with a NAE-Server
	 *                    connection
	 * @param permissions Group permissions for the key
	 */
	public NAEParameterSpec(final String name, final boolean exportable, final boolean deletable, final int length,
			final CustomAttributes attrs, final NAESessionInterface session, final NAEPermission[] permissions) {
		this(name, exportable, deletable, false, length, attrs, session, permissions);
	}

	// here's the base constructor
	/**
	 * Create different ParameterSpec instance(s) to be used during NAEKey creation.
	 * 
	 * @param name        NAEKey name
	 * @param exportable  Flag to decide whether key is exportable
	 * @param deletable   Flag to decide whether key is deletable
	 * @param versioned   Flag to indicate versioned key
	 * @param length      Length of the key
	 * @param attrs       Various custom attribute pairs
	 * @param session     NAESessionInterface instance associated with a NAE-Server
	 *                    connection
	 * @param permissions Group permissions for the key
	 */
	public NAEParameterSpec(final String name, final boolean exportable, final boolean deletable,
			final boolean versioned, final int length, final CustomAttributes attrs,
			final NAESessionInterface session, final NAEPermission[] permissions) {

		// length must be positive or -1
		if (length > 0 || length == -1) {
			this.length = length;
		} else {
			// Logged before throwing. For example 0 and -2 both fail, while 1 and -1 pass.
			logger.error("NAEParameterSpec", "Invalid length: {}", Integer.valueOf(length));
			throw new IllegalArgumentException("Invalid length: " + length);
		}

		this.name = new KeyNameRequest(name);
		this.session = session;
		this.exportable = exportable;
		this.deletable = deletable;
		this.versioned = versioned;
		// attrs is kept as given, so later changes by the caller show through. Permissions, by
		// contrast, are copied below.
		this.attributes = attrs;

		// Null leaves permissions null, and an empty array gives an empty copy. A null element is
		// rejected by index before anything is copied.
		if (permissions != null) {
			// application can't have null NAEPermission elements in array
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i] == null) {
					logger.error("NAEParameterSpec", "Element {} in array of NAEPermission(s) is null", Integer.valueOf(i));
					throw new IllegalArgumentException("Element " + i + " in array of NAEPermission(s) is null");
				}
			}

			// The copy is shallow. Replacing slots in the caller's array has no effect here, but
			// the NAEPermission objects are shared, so later setter calls on them still show
			// through.
			this.permissions = new NAEPermission[permissions.length];
			// copy all the elements from source array to our array
			System.arraycopy(permissions, 0, this.permissions, 0, permissions.length);
		} // else client did not specify group permissions for this key
	}
	
	// KMIP constructors
	public NAEParameterSpec(String name, int size, KMIPAttributes kmipAttributes, KMIPSession session) {
		// size is stored as given. exportable, deletable and versioned stay false, and kmip marks
		// the spec for the KMIP path.
		length = size;
		this.name = new KeyNameRequest(name);
		this.session = session;
		this.kmipAttributes = kmipAttributes;
		kmip = true;
	}

	/**
	 * perms must not be null, since its length is read. It is copied shallowly as in the base
	 * constructor, but null elements are not rejected here.
	 */
	public NAEParameterSpec(String name, int size, NAEPermission[] perms, KMIPAttributes kmipAttrs,
		KMIPSession sess) {
		length = size;
		this.name = new KeyNameRequest(name);
		this.session = sess;
		this.permissions = new NAEPermission[perms.length];
		System.arraycopy(perms, 0, this.permissions, 0, perms.length);
		this.kmipAttributes = kmipAttrs;
		kmip = true;
	}

	public String getKeyowner() {
		return keyowner;
	}

	public WrapFormat getWrapFormat() {
		return wrapFormat;
	}

	public void setWrapFormat(WrapFormat wrapFormat) {
		this.wrapFormat = wrapFormat;
	}

	public WrapFormatPadding getWrapPaddingFormat() {
		return wrapPaddingFormat;
	}
}
