/*
 * Reads a KeyInfoResponse in two stages. While the XML streams in, the callbacks fill parallel
 * vectors for algorithms, custom attributes and per-version data, and build policy and
 * usage-period objects. Afterwards processHeader checks the required KeyName, Algorithms and
 * KeySize elements through the inherited lookups, sets flags from element presence and parses the
 * version counts. It then zips the vectors into maps and a KeyInfoData array and copies the
 * results into the alias fields. The vectors line up only if each entry's elements arrive in the
 * order the padding in characters expects.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

class KeyInfoResponseProcessor extends AbstractResponseProcessor {
	/**
	 * Trimmed KeyName text, required by processHeader.
	 */
	String keyName;

	/**
	 * algorithmList as an array, one entry per Algorithm text chunk.
	 */
	String algorithms[];

	KeyInfoData keyInfoData[];

	/**
	 * The same array as keyInfoData, under the name NAEKey and NAECertificate read. Stays null
	 * when the response has no KeyInfoDataList.
	 */
	KeyInfoData[] keyInfoDataArray;

	int keySize;

	/**
	 * These flags are true only when the element is present, whatever its text.
	 */
	boolean versionedKey;

	boolean exportable;

	boolean deletable;

	boolean encrypt;

	boolean decrypt;

	boolean mac;

	boolean macVerify;

	boolean sign;

	boolean signVerify;

	boolean usePublic;

	boolean usePrivate;

	boolean isOwner;

	/**
	 * Built in processHeader: attribute name to Base64-decoded value, and name to type for
	 * attributes with a non-empty Type.
	 */
	Hashtable customAttributes;
	Hashtable<String, CustomAttributes.AttributeType> customAttributeTypes;
	/**
	 * Names, values and type strings are parallel: index i describes the i-th CustomAttribute.
	 */
	Vector customAttributeNames = new Vector();

	Vector customAttributeValues = new Vector();
	Vector customAttributeTypeStrings = new Vector();

	Vector keyInfoDataList = new Vector();

	Vector algorithmList = new Vector();

	/**
	 * Per-version vectors, parallel by index; each Fingerprint opens a new index and pads the
	 * others with null.
	 */
	Vector keyVersionList = new Vector();
	Vector keyVersionStates = new Vector();
	Vector fingerprints = new Vector();

	/**
	 * Not padded, so every entry needs its own KeyCreationDate.
	 */
	Vector keyCreationDates = new Vector();

	Vector defaultIVs = new Vector();

	int numKeyVersions = 0;

	int numActiveVersions = 0;

	int numRestrictedVersions = 0;

	int numRetiredVersions = 0;

	/**
	 * The values above under the names LocalKeyCacheManager reads, set at the end of
	 * processHeader. supportedAlgorithms is the algorithms array. algorithm is the key size:
	 * LocalKeyCacheManager passes it where ImmutableNAEKey.Builder takes the key size.
	 */
	boolean canEncrypt;
	boolean canDecrypt;
	boolean canSign;
	boolean canSignV;
	boolean canMAC;
	boolean canMACV;
	boolean canUsePrivate;
	boolean canUsePublic;
	boolean policyOwner;
	boolean versioned;
	int algorithm;
	String supportedAlgorithms[];
	int numOfKeyVersions;
	int numOfActiveKeyVersions;
	int numOfRestrictedKeyVersions;
	int numOfRetiredKeyVersions;
	/**
	 * Custom attribute text held until the next element in the Name, Type, Value sequence pushes
	 * it into its vector, since text can arrive in several chunks.
	 */
	String pendingValue = null;
	String pendingName = null;

	String pendingType = null;

	/** Set by startElement of Fingerprint: the next Fingerprint text starts a new slot. */
	boolean newFingerprint = false;

	/**
	 * True between the tags of Begin or End; this decides whether DayOfWeek, HourOfDay and Minute
	 * set the start or the end of a usage period.
	 */
	boolean inBeginElement = false;
	boolean inEndElement = false;

	String curveId;

	/**
	 * Immutable empty list until Policies opens, so getPolicies never returns null.
	 */
	List<NAEExtension> policies = Collections.emptyList();
	NAEExtension currentPolicy;
	NAEExtensionType currentUsagePeriod;

	private static final byte startTag[] = DalberexProvider
			.toByteArray("<KeyInfoResponse>");
	private static final byte endTag[] = DalberexProvider
			.toByteArray("</KeyInfoResponse>");

	KeyInfoResponseProcessor() throws XMLException {
		this.responseStart = startTag;
		this.responseEnd = endTag;
	}

	/**
	 * Runs on the inherited element tree after the callbacks filled the vectors. A missing KeyName
	 * or Algorithms throws InvalidServerResponseException; a missing KeySize throws NAEException.
	 */
	protected void processHeader() throws XMLException {
		if (doesElementExist("KeyName")) {
			keyName = getValue("KeyName");
			if (keyName == null) {
				throw new InvalidServerResponseException("Invalid key name");
			}
			keyName = keyName.trim();
			if (doesElementExist("CurveID")) {
				// Stored untrimmed, unlike keyName.
				curveId = getValue("CurveID");
			}

			if (doesElementExist("Algorithms")) {
				// Built from the Algorithm chunks gathered by characters, not from getValue.
				algorithms = new String[algorithmList.size()];
				algorithmList.copyInto(algorithms);
				if (doesElementExist("KeySize")) {
					String tmp = getValue("KeySize");
					if (tmp == null) {
						throw new InvalidServerResponseException(
								"Invalid key size in server response");
					}
					tmp = tmp.trim();
					try {
						// Trimmed first, so " 256 " parses to 256; other non-numeric text aborts
						// with the text in the message.
						keySize = Integer.parseInt(tmp);
					} catch (NumberFormatException nfe) {
						throw new InvalidServerResponseException(
								"Invalid key size in server response "
										+ tmp);
					}
					if (doesElementExist("VersionedKey")) {
						versionedKey = true;
					}
					if (doesElementExist("Exportable")) {
						exportable = true;

					}
					if (doesElementExist("Deletable")) {
						deletable = true;

					}
					if (doesElementExist("Encrypt")) {
						encrypt = true;

					}
					if (doesElementExist("Decrypt")) {
						decrypt = true;

					}
					if (doesElementExist("MAC")) {
						mac = true;

					}
					if (doesElementExist("MACV")) {
						macVerify = true;

					}
					if (doesElementExist("Sign")) {
						sign = true;

					}
					if (doesElementExist("SignV")) {
						signVerify = true;

					}
					if (doesElementExist("UsePublic")) {
						usePublic = true;

					}
					if (doesElementExist("UsePrivate")) {
						usePrivate = true;

					}
					if (doesElementExist("IsOwner")) {
						isOwner = true;

					}
					if (doesElementExist("NumKeyVersions")) {
						String tmp1 = getValue("NumKeyVersions");
						if (tmp1 == null) {
							throw new InvalidServerResponseException(
									"Invalid number of key versions in server response");
						}
						tmp1 = tmp1.trim();
						try {
							// Each count is optional and stays 0 when absent.
							numKeyVersions = Integer.parseInt(tmp1);
						} catch (NumberFormatException nfe) {
							throw new InvalidServerResponseException(
									"Invalid number of key versions in server response "
											+ tmp1);
						}
					}
					if (doesElementExist("NumActiveVersions")) {
						String tmp1 = getValue("NumActiveVersions");
						if (tmp1 == null) {
							throw new InvalidServerResponseException(
									"Invalid number of active key versions in server response");
						}
						tmp1 = tmp1.trim();
						try {
							numActiveVersions = Integer.parseInt(tmp1);
						} catch (NumberFormatException nfe) {
							throw new InvalidServerResponseException(
									"Invalid number of active key versions in server response "
											+ tmp1);
						}
					}
					if (doesElementExist("NumRestrictedVersions")) {
						String tmp1 = getValue("NumRestrictedVersions");
						if (tmp1 == null) {
							throw new InvalidServerResponseException(
									"Invalid number of restricted key versions in server response");
						}
						tmp1 = tmp1.trim();
						try {
							numRestrictedVersions = Integer.parseInt(tmp1);
						} catch (NumberFormatException nfe) {
							throw new InvalidServerResponseException(
									"Invalid number of restricted key versions in server response "
											+ tmp1);
						}
					}
					if (doesElementExist("NumRetiredVersions")) {
						String tmp1 = getValue("NumRetiredVersions");
						if (tmp1 == null) {
							throw new InvalidServerResponseException(
									"Invalid number of retired key versions in server response");
						}
						tmp1 = tmp1.trim();
						try {
							numRetiredVersions = Integer.parseInt(tmp1);
						} catch (NumberFormatException nfe) {
							throw new InvalidServerResponseException(
									"Invalid number of retired key versions in server response "
											+ tmp1);
						}
					}
					if (doesElementExist("CustomAttributeList")) {
						customAttributes = new Hashtable();
						customAttributeTypes = new Hashtable<String, CustomAttributes.AttributeType>();
						// Flushes the last Value, which no later Name or Fingerprint pushed out.
						// Trace: attribute a with Type t and b without one leave names [a, b],
						// types [t, null] and one value stored. The second value is added here,
						// the sizes match, and both names get values but only a gets a type.
						if (pendingValue != null) {
							customAttributeValues.addElement(DalberexProvider
									.toString(Base64.decode(pendingValue)));
							pendingValue = null;
						}
						// A name without a value, or the reverse, makes the lengths differ and
						// rejects the whole list.
						if (customAttributeNames.size() != customAttributeValues
								.size()) {
							throw new NAEException("Invalid custom attributes.");
						} else {
							for (int i = 0; i < customAttributeNames.size(); i++) {
								customAttributes
										.put(customAttributeNames.elementAt(i),
												customAttributeValues
														.elementAt(i));

								String atype = (String) customAttributeTypeStrings
										.elementAt(i);
								// Null types come from the padding in endElement; such names get
								// no entry in customAttributeTypes.
								if (atype != null && atype.length() > 0) {
									customAttributeTypes
											.put((String) customAttributeNames
													.elementAt(i), CustomAttributes.AttributeType
													.fromString(atype));
								}
							}

						}
					}
					if (doesElementExist("KeyInfoDataList")) {
						// Loops over keyVersionList, so the other four vectors need at least as
						// many entries or elementAt throws.
						for (int i = 0; i < keyVersionList.size(); i++) {
							int keyVersion = 0;
							// A null slot, padded in when an entry had no KeyVersion, becomes
							// version 0.
							if (keyVersionList.elementAt(i) != null) {
								try {
									keyVersion = Integer.parseInt(((String) keyVersionList.elementAt(i)).trim());
								} catch (NumberFormatException nfe) {
									throw new InvalidServerResponseException("Invalid key version in server response");
								}
							}
							KeyInfoData kid = new KeyInfoData(keyVersion,
									(String) fingerprints.elementAt(i),
									(String) keyVersionStates.elementAt(i),
									(String) defaultIVs.elementAt(i),
									(Date) keyCreationDates.elementAt(i));
							keyInfoDataList.addElement(kid);
						}
						keyInfoData = new KeyInfoData[keyInfoDataList.size()];
						keyInfoDataList.copyInto(keyInfoData);
						// Both fields refer to the same array.
						keyInfoDataArray = keyInfoData;
					}
					// Reached only when every check above passed.
					canEncrypt = encrypt;
					canDecrypt = decrypt;
					canSign = sign;
					canSignV = signVerify;
					canMAC = mac;
					canMACV = macVerify;
					canUsePrivate = usePrivate;
					canUsePublic = usePublic;
					policyOwner = isOwner;
					versioned = versionedKey;
					algorithm = keySize;
					supportedAlgorithms = algorithms;
					numOfKeyVersions = numKeyVersions;
					numOfActiveKeyVersions = numActiveVersions;
					numOfRestrictedKeyVersions = numRestrictedVersions;
					numOfRetiredKeyVersions = numRetiredVersions;
				} else {
					throw new NAEException("No key size in server response");
				}
			} else {
				throw new InvalidServerResponseException(
						"No algorithms in response");
			}
		} else {
			throw new InvalidServerResponseException("No key name in response");
		}
	}

	/**
	 * One element's text may come in several calls. Name, Type, Value and Fingerprint join their
	 * chunks, while Algorithm, KeyVersion, KeyVersionState and KeyCreationDate add one entry per
	 * call.
	 */
	public void characters(char[] ac, int i, int j) throws SAXException {
		super.characters(ac, i, j);
		if (qualifiedName == null) {
			return;
		}
if (qualifiedName.equals("Algorithm")) {
			String str = new String(ac, i, j);
			algorithmList.addElement(str);
		}
if (qualifiedName.equals("Name")) {
			// A new Name means the previous attribute's Value is complete, so it is decoded and
			// stored first.
			if (pendingValue != null) {
				customAttributeValues.addElement(DalberexProvider
						.toString(Base64.decode(pendingValue)));
				pendingValue = null;
			}
			if (pendingName != null) {
				pendingName += new String(ac, i, j);
			} else {
				pendingName = new String(ac, i, j);
			}
		}
if (qualifiedName.equals("Type")) {
			if (pendingName != null) {
				customAttributeNames.addElement(pendingName);
				pendingName = null;
			}
			if (pendingType != null) {
				pendingType += new String(ac, i, j);
			} else {
				pendingType = new String(ac, i, j);
			}
		}
if (qualifiedName.equals("Value")) {
			// Value completes both Type and Name; a pending Name here means the attribute had no
			// Type.
			if (pendingType != null) {
				customAttributeTypeStrings.addElement(pendingType);

				pendingType = null;
			}
			if (pendingName != null) {
				customAttributeNames.addElement(pendingName);
				pendingName = null;
			}
			if (pendingValue != null) {
				pendingValue += new String(ac, i, j);
			} else {
				pendingValue = new String(ac, i, j);
			}
		}
if (qualifiedName.equals("KeyVersion")) {
			String str = new String(ac, i, j);
			keyVersionList.addElement(str);
		}
if (qualifiedName.equals("KeyVersionState")) {
			String str = new String(ac, i, j);
			keyVersionStates.addElement(str);
		}
if (qualifiedName.equals("KeyCreationDate")) {
			keyCreationDates.add(DalberexUtils.parseKeyCreation(new String(ac,
					i, j)));
		}
// newFingerprint is false only for later chunks of the same Fingerprint, which extend the slot its
// first chunk opened.
if (qualifiedName.equals("Fingerprint") && !newFingerprint) {
			int last = fingerprints.size() - 1;
			fingerprints.set(last, (String) fingerprints.get(last) + new String(ac, i, j));
		} else if (qualifiedName.equals("Fingerprint")) {
			newFingerprint = false;
			String str = new String(ac, i, j);
			fingerprints.addElement(str);

			// Reserves this entry's DefaultIV slot, filled only if a DefaultIV follows.
			defaultIVs.addElement((String) null);

			// Pads when the entry had no KeyVersion or KeyVersionState before its Fingerprint;
			// this keeps index i aligned only if those elements come first.
			if (keyVersionList.size() < fingerprints.size()) {
				keyVersionList.addElement((String) null);
			}

			if (keyVersionStates.size() < fingerprints.size()) {
				keyVersionStates.addElement((String) null);
			}
			// The last custom attribute's Value is flushed here, by a later Name, or in processHeader.
			if (pendingValue != null) {
				customAttributeValues.addElement(DalberexProvider
						.toString(Base64.decode(pendingValue)));
				pendingValue = null;
			}
		}
if (qualifiedName.equals("DefaultIV")) {
			String iv = new String(ac, i, j);
			// Writes into the latest Fingerprint's slot, so DefaultIV must follow its Fingerprint;
			// a later chunk overwrites rather than joins.
			int index = defaultIVs.size() - 1;

			defaultIVs.set(index, iv);
		} else if (qualifiedName.equals("OpsPerHour")) {
			String ops = new String(ac, i, j);
			// Usage-period values apply only while a UsagePeriod is open; elsewhere they are
			// ignored.
			if (currentUsagePeriod != null
					&& currentUsagePeriod instanceof NAEPolicyUsagePeriod) {
				try {
					int opsPerHour = Integer.parseInt(ops.trim());
					((NAEPolicyUsagePeriod) currentUsagePeriod)
							.setOpsPerHour(opsPerHour);
				} catch (NumberFormatException nfe) {
					throw new SAXException(
							"Invalid value for operation per hour " + ops);
				}
			}
		} else if (qualifiedName.equals("DayOfWeek")) {
			String dayofweek = new String(ac, i, j);
			if (currentUsagePeriod != null
					&& currentUsagePeriod instanceof NAEPolicyUsagePeriod) {
				try {
					int day = Integer.parseInt(dayofweek.trim());
					// Outside Begin and End the parsed day is dropped; an NAEException from a
					// setter is rethrown as SAXException with its message.
					if (inBeginElement) {
						((NAEPolicyUsagePeriod) currentUsagePeriod)
								.setStartDayOfWeek(day);
					} else if (inEndElement) {
						((NAEPolicyUsagePeriod) currentUsagePeriod)
								.setEndDayOfWeek(day);
					}
				} catch (NumberFormatException nfe) {
					throw new SAXException("Invalid value for day "
							+ dayofweek);
				} catch (NAEException ne) {
					throw new SAXException(ne.getMessage());
				}
			}
		} else if (qualifiedName.equals("HourOfDay")) {
			String hour = new String(ac, i, j);
			if (currentUsagePeriod != null
					&& currentUsagePeriod instanceof NAEPolicyUsagePeriod) {
				try {
					int hr = Integer.parseInt(hour.trim());
					if (inBeginElement) {
						((NAEPolicyUsagePeriod) currentUsagePeriod)
								.setStartHourOfDay(hr);
					} else if (inEndElement) {
						((NAEPolicyUsagePeriod) currentUsagePeriod)
								.setEndHourOfDay(hr);
					}
				} catch (NumberFormatException nfe) {
					throw new SAXException("Invalid value for hour " + hour);
				} catch (NAEException ne) {
					throw new SAXException(ne.getMessage());
				}
			}
		} else if (qualifiedName.equals("Minute")) {
			String min = new String(ac, i, j);
			if (currentUsagePeriod != null
					&& currentUsagePeriod instanceof NAEPolicyUsagePeriod) {
				try {
					int minute = Integer.parseInt(min.trim());
					if (inBeginElement) {
						((NAEPolicyUsagePeriod) currentUsagePeriod)
								.setStartMinute(minute);
					} else if (inEndElement) {
						((NAEPolicyUsagePeriod) currentUsagePeriod)
								.setEndMinute(minute);
					}
				} catch (NumberFormatException nfe) {
					throw new SAXException("Invalid value for minute " + min);
				} catch (NAEException ne) {
					throw new SAXException(ne.getMessage());
				}
			}
		}
		
		
	}
	
public void startElement(String qualifiedName, AttributeList attributelist) {
		super.startElement(qualifiedName, attributelist);
		// Policies must open before any Policy element, because adding to the immutable empty list
		// would throw.
		if (qualifiedName.equals("Policies")) {
			policies = new ArrayList<NAEExtension>();
		} else if (qualifiedName.equals("PolicyEncrypt") || qualifiedName.equals("PolicyDecrypt") ||
				qualifiedName.equals("PolicyExport") || qualifiedName.equals("PolicyMac") ||
				qualifiedName.equals("PolicyMacv") || qualifiedName.equals("PolicySign") 
				 || qualifiedName.equals("PolicySignv")) {
			currentPolicy = new NAEPolicy();
			((NAEPolicy)currentPolicy).setPolicyType(qualifiedName);
			if (policies != null) {
				policies.add(currentPolicy);
			}
		} else if (qualifiedName.equals("UsagePeriod")) {
			currentUsagePeriod = new NAEPolicyUsagePeriod();
			// A UsagePeriod with no open policy still receives values but belongs to no policy.
			if (currentPolicy != null && currentPolicy instanceof NAEPolicy) {
				((NAEPolicy)currentPolicy).addUsagePeriod(currentUsagePeriod);
			}
		} else if (qualifiedName.equals("Fingerprint")) {
			newFingerprint = true;
		} else if (qualifiedName.equals("Begin")) {
			inBeginElement = true;
		} else if (qualifiedName.equals("End")) {
			inEndElement = true;
		}
	}

	
	public void endElement(String qualifiedName) throws SAXException {
		super.endElement(qualifiedName);
		if (qualifiedName.equals("Begin")) {
			inBeginElement = false;
		} else if (qualifiedName.equals("End")) {
			inEndElement = false;
		} else if (qualifiedName.equals("CustomAttribute")) {
			// A CustomAttribute without Type leaves the type list one short; a null keeps the
			// indexes aligned.
			if (customAttributeTypeStrings.size() != customAttributeNames
					.size()) {
				customAttributeTypeStrings.add((String) null);
			}
		}
	}
	
	/**
	 * The list the callbacks filled, returned as is.
	 */
	public List<NAEExtension> getPolicies() {
		return policies;
	}

	/**
	 * @return the curveID
	 */
	public String getCurveId() {
		return curveId;
	}
}
