package com.dalberex.security.nae;

/**
 * The NAEClientCertificate class holds a certificate alias and password.
 */
public class NAEClientCertificate {

	private String alias;
	private String password;

	/**
	 * Construct a certificate credential object.
	 *
	 * @param alias The certificate alias for the user.
	 * @param password The client password.
	 */
	@Deprecated
	public NAEClientCertificate(String alias, String password) {
		this.alias = alias;
		this.password = password;
	}

	/**
	 * Construct a certificate credential object.
	 *
	 * @param alias The certificate alias for the user.
	 * @param password The client password.
	 */
	public NAEClientCertificate(String alias, char[] password) {
		this.alias = alias;
		// The chars are copied into a String, so clearing the caller's array afterwards leaves
		// this copy intact. A null array throws NullPointerException.
		this.password = new String(password);
	}


	public String getAlias() {
		return alias;
	}

	public String getPassword() {
		return (password == null || password.equals("") ? "" : password);
	}
}
