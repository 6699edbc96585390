/*
 * Builds one session's connection settings from a Properties object or from a properties file.
 * Each constructor stores its inputs and then calls load. load picks the given Properties or reads
 * the file, then passes the result to applyProperties. applyProperties validates up to three IP
 * lists (NAE_IP.1 to NAE_IP.3) and counts the non-empty ones as tiers. It then builds each
 * per-tier vector (ports, KMIP ports, certificate aliases and passphrases, keystore locations and
 * passwords) by repeating one shared value once per tier. Bad values raise
 * InvalidConfigValueException. The results are read through getters; only sessionType can be set
 * afterwards.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.InvalidConfigValueException;
import com.dalberex.internal.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public final class SessionLevelConfig {
	/**
	 * One address list per non-empty NAE_IP.n, packed with no gaps; its length equals
	 * loadBalancersNumber.
	 */
	private Vector<String>[] ipAddresses;
	/**
	 * The NAE_Port value repeated once per tier; stays null when that property is absent or empty
	 * or there are no tiers.
	 */
	private Vector<Integer> ports;
	private Vector<Integer> kmipPorts;
	private String loadBalancingAlgorithm;
	private Vector<String> clientCertAliases;
	private Vector<String> clientCertPasses;
	private Vector<String> keyStoreLocations;
	private Vector<String> keyStorePasswords;
	/**
	 * Number of non-empty IP lists, from 0 to 3.
	 */
	private int loadBalancersNumber = 0;
	/**
	 * Null when the char array given was null or empty.
	 */
	private String passphrase;
	private String filePath;
	/**
	 * When set, load uses it and never reads filePath.
	 */
	private Properties properties;
	private NAEClientCertificate clientCertVo;
	/**
	 * Never set by load; only setSessionType assigns it.
	 */
	private Class<Session> sessionType;

	public SessionLevelConfig(String filePath) throws IOException, InvalidConfigValueException {
		this.filePath = filePath;
		load();
	}

	/**
	 * The char array is copied into a String; a null or empty array leaves the passphrase null.
	 */
	public SessionLevelConfig(String filePath, char[] passpharse)
			throws IOException, InvalidConfigValueException {
		this.filePath = filePath;
		if (passpharse == null || passpharse.length == 0)
			this.passphrase = null;
		else
			this.passphrase = new String(passpharse);

		load();
	}

	public SessionLevelConfig(String filePath, NAEClientCertificate clientCertVo)
			throws IOException, InvalidConfigValueException {
		this.filePath = filePath;
		this.clientCertVo = clientCertVo;
		load();
	}

	public SessionLevelConfig(String filePath, char[] passpharse, NAEClientCertificate clientCertVo)
			throws IOException, InvalidConfigValueException {
		this.filePath = filePath;
		this.clientCertVo = clientCertVo;
		if (passpharse == null || passpharse.length == 0)
			this.passphrase = null;
		else
			this.passphrase = new String(passpharse);
		load();
	}

	/**
	 * filePath stays null here, so getFilePath returns null for this config.
	 */
	public SessionLevelConfig(Properties props) throws IOException, InvalidConfigValueException {
		this.properties = props;
		load();
	}

	public SessionLevelConfig(Properties props, char[] passpharse) throws IOException, InvalidConfigValueException {
		this.properties = props;
		if (passpharse == null || passpharse.length == 0)
			this.passphrase = null;
		else
			this.passphrase = new String(passpharse);
		load();
	}

	/**
	 * A missing file, or a null filePath, only prints a warning and calls applyProperties with
	 * null. Every lookup then returns null, giving zero tiers, round-robin, null ports and empty
	 * vectors. A SecurityException while reading is wrapped in NAEException, and an IOException
	 * from reading propagates.
	 */
	private void load() throws IOException, InvalidConfigValueException {
		Properties defaultProperties = null;
		if (this.properties != null) {
			applyProperties(properties);
		} else {
			try {
				if (filePath != null) {
					File f = new File(filePath);
					if (f.exists()) {
						defaultProperties = new Properties();

						InputStream defaultStream = new FileInputStream(filePath);
						try {
							defaultProperties.load(defaultStream);
						} finally {
							// Closes the stream even when Properties.load throws.
							defaultStream.close();
						}
					} else {
						System.err.println("Warning: Property file " + filePath + " is missing");
					}

				}

			} catch (SecurityException ex) {
				System.err.println("Warning: Property file can't be loaded. Exception is captured below:");
				throw new NAEException(ex);
			}
			applyProperties(defaultProperties);
		}
	}

	@SuppressWarnings("unchecked")
	private void applyProperties(Properties props) throws InvalidConfigValueException, IOException {
		int s_loadBalancersNumber = 0;

		/*
		 * read the IP addresses from the properties.
		 */
		Vector<String> ips_0 = (Vector<String>) parseIpList(getProperty(props, "NAE_IP.1", false));
		// NAE_IP.1 is checked only when non-empty. The NAE_IP.2 and NAE_IP.3 checks below also
		// accept an empty list, because areValidAddresses has nothing to reject there.
		if ((ips_0 != null) && (!ips_0.isEmpty()) && !areValidAddresses(ips_0)) {
			throw new InvalidConfigValueException(
					"NAE_IP.1 contains invalid IP address(es) in CADP_for_JAVA.properties ");
		}

		if ((ips_0 != null) && (!ips_0.isEmpty())) {
			s_loadBalancersNumber++;
		}

		Vector<String> ips_1 = (Vector<String>) parseIpList(getProperty(props, "NAE_IP.2", false));
		if ((ips_1 != null) && (!areValidAddresses(ips_1))) {
			throw new InvalidConfigValueException("NAE_IP.2 contains invalid IP address(es) in CADP_for_JAVA.properties");
		}
		if ((ips_1 != null) && (!ips_1.isEmpty())) {
			s_loadBalancersNumber++;
		}

		Vector<String> ips_2 = (Vector<String>) parseIpList(getProperty(props, "NAE_IP.3", false));
		if ((ips_2 != null) && (!areValidAddresses(ips_2))) {
			throw new InvalidConfigValueException("NAE_IP.3 contains invalid IP address(es) in CADP_for_JAVA.properties");
		}
		if ((ips_2 != null) && (!ips_2.isEmpty())) {
			s_loadBalancersNumber++;
		}

		// Non-empty lists are packed in order. For example, with NAE_IP.1 empty and NAE_IP.2 and
		// NAE_IP.3 set, the count is 2, ips_1 goes to slot 0 because it is still null, and ips_2
		// goes to slot 1 because the length is not above 2.
		Vector<String>[] s_IP = new Vector[s_loadBalancersNumber];
		if ((ips_0 != null) && (!ips_0.isEmpty()))
			s_IP[0] = ips_0;
		if ((ips_1 != null) && (!ips_1.isEmpty()))
			if (s_IP[0] != null)
				s_IP[1] = ips_1;
			else
				s_IP[0] = ips_1;
		if ((ips_2 != null) && (!ips_2.isEmpty()))
			if (s_IP.length > 2)
				s_IP[2] = ips_2;
			else if (s_IP.length > 1)
				s_IP[1] = ips_2;
			else
				s_IP[0] = ips_2;

		setLoadBalancersNumber(s_loadBalancersNumber);
		setIpAddresses(s_IP);

		// A port of "8080" becomes 8080 and is checked against 0 to 65535. It is then added once
		// per tier, for example twice for two tiers. Text that is not a number raises Invalid
		// port. The step is skipped entirely when there are no tiers.
		String port_str = getProperty(props, "NAE_Port", false);
		if ((port_str != null) && (!port_str.isEmpty()) && (s_loadBalancersNumber > 0)) {
			Vector<Integer> s_port = new Vector<Integer>(s_loadBalancersNumber);
			Integer port;
			try {
				port = new Integer(port_str);
			} catch (Exception e) {
				throw new InvalidConfigValueException("Invalid port in CADP_for_JAVA.properties");
			}
			if ((port.intValue() < 0) || (port.intValue() > 65535)) {
				throw new InvalidConfigValueException("Invalid port in CADP_for_JAVA.properties");
			}
			for (int i = 0; i < s_loadBalancersNumber; i++) {
				s_port.add(i, port);
			}
			setPorts(s_port);
		}

		// KMIP PORT PARSING STARTS HERE

		String kmip_port_str = getProperty(props, "KMIP_Port", false);
		// KMIP_Port follows the same parse, range and repeat rules as NAE_Port and is stored
		// separately.
		if (kmip_port_str != null && !kmip_port_str.isEmpty() && s_loadBalancersNumber > 0) {
			Vector<Integer> s_kmip_port = new Vector<Integer>(s_loadBalancersNumber);
			Integer kmipport;
			try {
				kmipport = new Integer(kmip_port_str);
			} catch (Exception e) {
				throw new InvalidConfigValueException("Invalid port in CADP_for_JAVA.properties");
			}
			if ((kmipport.intValue() < 0) || (kmipport.intValue() > 65535)) {
				throw new InvalidConfigValueException("Invalid port in CADP_for_JAVA.properties");
			}
			for (int i = 0; i < s_loadBalancersNumber; i++) {
				s_kmip_port.add(i, kmipport);
			}
			setKmipPorts(s_kmip_port);
		}

		// KMIP PORT PARSING ENDS HERE

		String s_lbalg = getPropertyOrDefault(props, "Load_Balancing_Algorithm", "round-robin");
		// Only round-robin or random are accepted, ignoring case, and the value is stored as
		// written; an absent or blank value becomes round-robin.
		if (!s_lbalg.equalsIgnoreCase("round-robin")
				&& !s_lbalg.equalsIgnoreCase("random")) {
			throw new InvalidConfigValueException(
					"Invalid Load_Balancing_Algorithm property in CADP_for_JAVA.properties");
		}
		// multitiering checks
		if (getProperty(props, "Load_Balancing_Algorithm.1", false) != null
				|| getProperty(props, "Load_Balancing_Algorithm.2", false) != null
				|| getProperty(props, "Load_Balancing_Algorithm.3", false) != null) {
			// Any of the .1, .2 or .3 keys being present throws, even with an empty value, because
			// only null is tested.
			throw new InvalidConfigValueException(
					"Load_Balancing_Algorithm property  does not support multitiering.");

		} else
			setLoadBalancingAlgorithm(s_lbalg);

		String clientCertAlias = getProperty(props, "Client_Cert_Alias", false);
		// When the alias is absent or there are no tiers, the stored vector is empty, not null;
		// the passphrase and keystore vectors below follow the same rule.
		Vector<String> s_clientCertAlias = new Vector<String>(s_loadBalancersNumber);
		if (clientCertAlias != null) {
			for (int i = 0; i < s_loadBalancersNumber; i++) {
				s_clientCertAlias.add(i, clientCertAlias);
			}

		}
		setClientCertAliases(s_clientCertAlias);

		Vector<String> s_clientCertPass = new Vector<String>(s_loadBalancersNumber);

		String clientCertPass = getProperty(props, "Client_Cert_Passphrase", false);
		if (clientCertPass != null) {
			for (int i = 0; i < s_loadBalancersNumber; i++) {
				s_clientCertPass.add(i, clientCertPass);
			}
		}
		setClientCertPasses(s_clientCertPass);

		Vector<String> s_keyStoreLocation = new Vector<String>(s_loadBalancersNumber);
		String keyStoreLocation = getProperty(props, "Key_Store_Location", false);
		if (keyStoreLocation != null) {
			for (int i = 0; i < s_loadBalancersNumber; i++) {
				s_keyStoreLocation.add(i, keyStoreLocation);
			}
		}
		setKeyStoreLocations(s_keyStoreLocation);

		Vector<String> s_keyStorePass = new Vector<String>(s_loadBalancersNumber);
		String keyStorePass = getProperty(props, "Key_Store_Password", false);
		if (keyStorePass != null) {
			for (int i = 0; i < s_loadBalancersNumber; i++) {
				s_keyStorePass.add(i, keyStorePass);
			}
		}
		setKeyStorePasswords(s_keyStorePass);

	}

	/**
	 * Because getProperty trims, a value of only spaces counts as empty and yields the default.
	 */
	private static String getPropertyOrDefault(Properties prop, String key, String defaultValue)
			throws InvalidConfigValueException {
		String toReturn = getProperty(prop, key, false);
		if ((toReturn == null) || toReturn.equals("")) {
			return defaultValue;
		}
		return toReturn;
	}

	/**
	 * Returns the trimmed value or null. With mandatory true, a missing key throws, with a
	 * different message when no properties were loaded at all; every call in this class passes
	 * false.
	 */
	private static String getProperty(Properties prop, String key, boolean mandatory)
			throws InvalidConfigValueException {

		String output = null;
		if (prop != null) {
			output = prop.getProperty(key);
		}
		if ((output == null) && mandatory) {
			if (prop == null) {
				throw new InvalidConfigValueException("System property com.dalberex.security.nae." + key
						+ " is not set and CADP_for_JAVA.properties file is not found. "
						+ "Please install CADP_for_JAVA.properties file in the same directory where you installed CADP_for_JAVA.jar or"
						+ " set all of the NAE properties using System.setProperty().");
			}
			throw new InvalidConfigValueException(
					"Invalid or missing " + key + " property in CADP_for_JAVA.properties.");
		}

		if (output != null) {
			output = output.trim();
		}
		return output;
	}

	/**
	 * Each {...} group is copied out whole as one entry, and its characters are overwritten with
	 * '0'. The text is then split on ':' and tokens containing '{' are dropped. For example,
	 * "a:{b:c}:d" becomes "a:{000}:d", giving ["b:c", "a", "d"], so grouped entries come before
	 * plain ones.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Vector parseIpList(String s) throws IOException {
		Vector v = new Vector();

		if (s == null) {
			return v;
		}

		char[] iplist = s.trim().toCharArray();
		int j = 0;
		for (int i = 0; i < iplist.length; i++) {
			if (iplist[i] == '{') {
				j = i + 1;
			} else if (iplist[i] == '}') {
				char[] ip = new char[i - j];
				for (int k = 0; j < i; j++) {
					ip[k] = iplist[j];
					iplist[j] = '0';
					k++;
				}
				v.addElement(String.valueOf(ip));
			}
		}
		if (String.valueOf(iplist) != null) {
			StringTokenizer st = new StringTokenizer(String.valueOf(iplist), ":");
			while (st.hasMoreElements()) {
				Object next = st.nextElement();
				if (!next.toString().contains("{")) {
					v.addElement(next);
				}
			}
		}
		return v;
	}

	/**
	 * Null gives false and an empty list gives true; otherwise every entry must pass
	 * isValidAddress.
	 */
	private static boolean areValidAddresses(Vector<String> ipV) {
		if (ipV == null) {
			return false;
		}

		for (int i = 0; i < ipV.size(); i++) {
			if (!isValidAddress(ipV.elementAt(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * InetAddress.getByName accepts address literals and resolves host names, which can mean a DNS
	 * lookup while loading; an unknown host gives false.
	 */
	private static boolean isValidAddress(String addr) {
		if (addr == null) {
			return false;
		}

		try {
			InetAddress ip = InetAddress.getByName(addr);

			if (ip != null) {
				return true;
			}

			return false;
		} catch (UnknownHostException e) {
			return false;
		}

	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public Vector<String>[] getS_IP() {
		return ipAddresses;
	}

	private void setIpAddresses(Vector<String>[] s_IP) {
		this.ipAddresses = s_IP;
	}

	public Vector<Integer> getS_port() {
		return ports;
	}

	private void setPorts(Vector<Integer> s_port) {
		this.ports = s_port;
	}

	public Vector<Integer> getS_kmip_port() {
		return kmipPorts;
	}

	private void setKmipPorts(Vector<Integer> s_kmip_port) {
		this.kmipPorts = s_kmip_port;
	}

	public Vector<String> getS_clientCertAlias() {
		return clientCertAliases;
	}

	private void setClientCertAliases(Vector<String> s_clientCertAlias) {
		this.clientCertAliases = s_clientCertAlias;
	}

	public Vector<String> getS_clientCertPass() {
		return clientCertPasses;
	}

	private void setClientCertPasses(Vector<String> s_clientCertPass) {
		this.clientCertPasses = s_clientCertPass;
	}

	public Vector<String> getS_keyStoreLocation() {
		return keyStoreLocations;
	}

	private void setKeyStoreLocations(Vector<String> s_keyStoreLocation) {
		this.keyStoreLocations = s_keyStoreLocation;
	}

	public Vector<String> getS_keyStorePass() {
		return keyStorePasswords;
	}

	private void setKeyStorePasswords(Vector<String> s_keyStorePass) {
		this.keyStorePasswords = s_keyStorePass;
	}

	private void setLoadBalancingAlgorithm(String s_lbalg) {
		this.loadBalancingAlgorithm = s_lbalg;
	}

	public String getS_lbalg() {
		return loadBalancingAlgorithm;
	}

	public String getPasspharse() {
		return passphrase;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public NAEClientCertificate getClientCertVo() {
		return this.clientCertVo;
	}

	/**
	 * The two password vectors print as **** and the passphrase is left out.
	 */
	@Override
	public String toString() {
		return "SessionLevelConfig [S_IP=" + Arrays.toString(ipAddresses) + ", s_port=" + ports + ", s_kmip_port="
				+ kmipPorts + ", s_lbalg=" + loadBalancingAlgorithm + ", s_clientCertAlias=" + clientCertAliases
				+ ", s_clientCertPass=****" + ", s_keyStoreLocation=" + keyStoreLocations
				+ ", s_keyStorePass=****" + "]";
	}

	public int getS_loadBalancersNumber() {
		return loadBalancersNumber;
	}

	private void setLoadBalancersNumber(int s_loadBalancersNumber) {
		this.loadBalancersNumber = s_loadBalancersNumber;
	}

	/**
	 * Null unless setSessionType was called.
	 */
	public Class<Session> getSessionType() {
		return sessionType;
	}

	public void setSessionType(Class<Session> sessionType) {
		this.sessionType = sessionType;
	}

}
