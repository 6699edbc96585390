package com.dalberex.security.nae;

import javax.crypto.spec.IvParameterSpec;

/**
 *  This class specifies IvParameterSpecs for encryption operations on a DB column with a unique ID. Not only
 *  does it specify an Initialization Vector, but it also specifies a unique database column identifier.
 */
public class NAEIvAndDbColumnIdParameterSpec extends HexIVParameterSpec
{
	/**
	 * Defaults to "", so getDbColumnId never returns null.
	 */
	String dbColumnId = "";
	
	/**
	 * Constructor taking an IvParameterSpec and a unique dbColumnId string.
	 *
	 * @param spec the IV
	 * @param dbColumnId the unique database column id; ignored when null
	 */
	public NAEIvAndDbColumnIdParameterSpec(IvParameterSpec spec, String dbColumnId)
	{
		super(spec);
		// A null id leaves the empty default in place.
		if (dbColumnId != null)
			this.dbColumnId = dbColumnId;
	}
	/**
	 * For usage where you do not wish to use an Initialization Vector.
	 * 
	 * @param dbColumnId the unique database column id
	 */
	public NAEIvAndDbColumnIdParameterSpec(String dbColumnId) {
		// A zero-length IV stands for no IV.
		this(new IvParameterSpec(new byte[0]), dbColumnId);
	}
	
	/**
	 * This method returns the unique database column identifier.
	 * 
	 * @return String dbColumnId - String unique database column id.
	 */
	public String getDbColumnId() {
		return dbColumnId;
	}

}
