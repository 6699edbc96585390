/*
 * Holds one group's rights on a key and writes them as XML bytes for a request. The constructor
 * rejects a null group name and converts it to bytes once. writeTo emits the group element and
 * then one empty tag per granted right, in a fixed order.
 */
package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

public class Permission{
	
	private byte[] groupName;
	private boolean allowEncrypt, allowDecrypt,allowMac,allowMacVerify;
	private boolean allowSign,allowSignVerify;
	private boolean usePublic, usePrivate, allowExport;
	
	private static final byte[] groupOpenTag = DalberexProvider.toByteArray("<Group>"); //NLS
	private static final byte[] groupCloseTag = DalberexProvider.toByteArray("</Group>\n"); //NLS
	
	private static final byte[] encryptTag = DalberexProvider.toByteArray("<Encrypt/>"); //NLS
	private static final byte[] decryptTag = DalberexProvider.toByteArray("<Decrypt/>"); //NLS
	private static final byte[] macTag = DalberexProvider.toByteArray("<MAC/>"); //NLS
	private static final byte[] macVerifyTag = DalberexProvider.toByteArray("<MACV/>"); //NLS

	private static final byte[] signTag = DalberexProvider.toByteArray("<Sign/>"); //NLS
	private static final byte[] signVerifyTag = DalberexProvider.toByteArray("<SignV/>"); //NLS

	private static final byte[] usePublicTag = DalberexProvider.toByteArray("<UsePublic/>"); //NLS
	private static final byte[] usePrivateTag = DalberexProvider.toByteArray("<UsePrivate/>"); //NLS
	private static final byte[] exportTag = DalberexProvider.toByteArray("<Export/>"); //NLS

	public Permission(String groupName, boolean encrypt, boolean decrypt,boolean mac, boolean macv,
			boolean sign, boolean signv, boolean usepublic, boolean useprivate, boolean export){
		if (groupName == null){
			throw new IllegalArgumentException("Null group name"); //NLS
		}
		this.groupName = DalberexProvider.toByteArray(groupName);
		this.allowEncrypt = encrypt;
		this.allowDecrypt = decrypt;
		this.allowMac = mac;
		this.allowMacVerify = macv;
		this.allowSign = sign;
		this.allowSignVerify = signv;
		this.usePublic = usepublic;
		this.usePrivate = useprivate;
		this.allowExport = export;
	}
	
	/**
	 * Right tags follow the closing Group tag rather than nesting inside it. Example: group "ops"
	 * with encrypt and sign set writes "<Group>ops</Group>", a newline, then "<Encrypt/><Sign/>".
	 * The group name is written as given, without escaping.
	 */
	void writeTo(OutputStream os) throws IOException{
		os.write(groupOpenTag);
		os.write(groupName);
		os.write(groupCloseTag);
		if (allowEncrypt) os.write(encryptTag);
		if (allowDecrypt) os.write(decryptTag);
		if (allowMac) os.write(macTag);
		if (allowMacVerify) os.write(macVerifyTag);
		if (allowSign) os.write(signTag);
		if (allowSignVerify) os.write(signVerifyTag);
		if (usePublic) os.write(usePublicTag);
		if (usePrivate) os.write(usePrivateTag);
		if (allowExport) os.write(exportTag);		
	}
}
