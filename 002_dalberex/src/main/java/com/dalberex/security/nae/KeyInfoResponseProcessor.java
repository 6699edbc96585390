/*
 * Turns a KeyInfoResponse document into key attributes, per-version data, custom attributes and
 * access policies. The SAX callbacks run first. characters collects algorithm names, custom
 * attribute Name/Value pairs and per-version KeyVersion, KeyVersionState, Fingerprint and
 * DefaultIV text into parallel Vectors. startElement and endElement build NAEPolicy objects with
 * their usage periods and track whether text falls inside a Begin or End block. processHeader then
 * reads single values through the base class and rejects the response when KeyName, Algorithms or
 * KeySize is missing or unreadable. It also turns the collected Vectors into the algorithms array,
 * the customAttributes table and keyInfoDataArray, so it must run after the callbacks have seen
 * the body.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * KeyInfoResponseProcessor parses the KeyInfo response and extracts key
 * information, including the key's policies.
 * 
 */
class KeyInfoResponseProcessor extends AbstractResponseProcessor {
    String keyName;
    String[] algorithms;
    KeyInfoData[] keyInfoDataArray;
    int keySize;
    /**
     * processHeader sets each of these flags only because its element is present; the element's
     * text is never read, and an absent element leaves its flag false.
     */
    boolean versionedKey;
    boolean exportable;
    boolean deletable;
    boolean encrypt;
    boolean decrypt;
    boolean sign;
    boolean signVerify;
    boolean mac;
    boolean macVerify;
    boolean usePublic;
    boolean usePrivate;
    boolean isOwner;
    /**
     * Built only when a CustomAttributeList element is present; otherwise it stays null.
     */
    Hashtable customAttributes;
    /**
     * attributeNames and attributeValues are paired by index. A name is pushed when its Value text
     * starts. A value is pushed when the next Name, a Fingerprint or the final flush in
     * processHeader ends it.
     */
    Vector attributeNames = new Vector();
    Vector attributeValues = new Vector();
    Vector keyInfoDataList = new Vector();
    Vector algorithmList = new Vector();
    // These Vectors used to contain Key Info Data i.e each version.
    Vector keyVersionList = new Vector();
    /**
     * At each Fingerprint, keyVersionList, keyVersionStateList, fingerprintList and defaultIVList
     * are brought to the same length, so index i describes one version and a missing field is
     * null.
     */
    Vector keyVersionStateList = new Vector();
    Vector fingerprintList = new Vector();
    Vector defaultIVList = new Vector();
    
    /**
     * Each version count stays 0 when its element is absent.
     */
    int numKeyVersions = 0;
    int numActiveVersions = 0;
    int numRestrictedVersions = 0;
    int numRetiredVersions = 0;
    
    /**
     * These accumulate text that SAX may deliver in several chunks, and each stays non-null until
     * the paired element consumes it.
     */
    String pendingValue = null;
    String pendingName = null;
    
    /**
     * startElement sets these on Begin and End, and endElement clears them. They send DayOfWeek,
     * HourOfDay and Minute to the start or end of the current usage period; outside both blocks
     * those values are ignored.
     */
    boolean inStartTime = false;
    boolean inEndTime = false;
    
    /**
     * Stays this shared empty list unless a Policies element appears, so getPolicies returns an
     * empty list for a key without policies.
     */
    List<NAEExtension> policies = Collections.EMPTY_LIST;
    /**
     * Replaced at each policy or UsagePeriod start and never cleared, so later elements attach to
     * the most recent one.
     */
    NAEExtension currentPolicy;
    NAEExtensionType currentUsagePeriod;
    
    private static final byte[] RESPONSE_START = DalberexProvider.toByteArray(
            "<KeyInfoResponse>");
    
    private static final byte[] RESPONSE_END = DalberexProvider.toByteArray(
            "</KeyInfoResponse>");

    /**
     * KeyInfoResponseProcessor constructor.
     * 
     * @throws XMLException
     *             XMLException
     */
    KeyInfoResponseProcessor() throws XMLException {
        // Hands the base class the opening and closing markers of this response type through
        // responseStart and responseEnd.
        responseStart = RESPONSE_START;
        responseEnd = RESPONSE_END;
    }

    @Override
    protected void processHeader() throws XMLException {
        // KeyName is required. Both a present but valueless element and a missing element reject
        // the response, and the stored name has surrounding whitespace trimmed.
        if (doesElementExist("KeyName")) {
            keyName = getValue("KeyName");
            if (keyName == null) {
                throw new InvalidServerResponseException(
                        "Invalid key name");
            }
            keyName = keyName.trim();
        } else {
            throw new InvalidServerResponseException(
                    "No key name in response");
        }
        // The names come from algorithmList, which characters fills. An Algorithms element with no
        // Algorithm text gives an empty array rather than an error.
        if (doesElementExist("Algorithms")) {
            algorithms = new String[algorithmList.size()];
            algorithmList.copyInto(algorithms);
        } else {
            throw new InvalidServerResponseException("No algorithms in response");
        }
        // The key size must parse as an int after trimming, e.g. " 256 " gives 256. An unparsable
        // value raises InvalidServerResponseException, while a missing element raises
        // NAEException.
        if (doesElementExist("KeySize")) {
            String tmp = getValue("KeySize");
            if (tmp == null) {
                throw new InvalidServerResponseException(
                        "Invalid key size in server response");
            }
            tmp = tmp.trim();
            try {
                keySize = Integer.parseInt(tmp);
            } catch (NumberFormatException e) {
                throw new InvalidServerResponseException(
                        "Invalid key size in server response " + tmp);
            }
        } else {
            throw new NAEException("No key size in server response");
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
        // The four version counts are optional. Each is trimmed and parsed like KeySize, and a
        // present but unreadable value rejects the response.
        if (doesElementExist("NumKeyVersions")) {
            String tmp = getValue("NumKeyVersions");
            if (tmp == null) {
                throw new InvalidServerResponseException(
                        "Invalid number of key versions in server response");
            }
            tmp = tmp.trim();
            try {
                numKeyVersions = Integer.parseInt(tmp);
            } catch (NumberFormatException e) {
                throw new InvalidServerResponseException(
                        "Invalid number of key versions in server response " + tmp);
            }
        }
        if (doesElementExist("NumActiveVersions")) {
            String tmp = getValue("NumActiveVersions");
            if (tmp == null) {
                throw new InvalidServerResponseException(
                        "Invalid number of active key versions in server response");
            }
            tmp = tmp.trim();
            try {
                numActiveVersions = Integer.parseInt(tmp);
            } catch (NumberFormatException e) {
                throw new InvalidServerResponseException(
                        "Invalid number of active key versions in server response " + tmp);
            }
        }
        if (doesElementExist("NumRestrictedVersions")) {
            String tmp = getValue("NumRestrictedVersions");
            if (tmp == null) {
                throw new InvalidServerResponseException(
                        "Invalid number of restricted key versions in server response");
            }
            tmp = tmp.trim();
            try {
                numRestrictedVersions = Integer.parseInt(tmp);
            } catch (NumberFormatException e) {
                throw new InvalidServerResponseException(
                        "Invalid number of restricted key versions in server response " + tmp);
            }
        }
        if (doesElementExist("NumRetiredVersions")) {
            String tmp = getValue("NumRetiredVersions");
            if (tmp == null) {
                throw new InvalidServerResponseException(
                        "Invalid number of retired key versions in server response");
            }
            tmp = tmp.trim();
            try {
                numRetiredVersions = Integer.parseInt(tmp);
            } catch (NumberFormatException e) {
                throw new InvalidServerResponseException(
                        "Invalid number of retired key versions in server response " + tmp);
            }
        }

        // The last attribute value can still be pending because nothing after it has flushed it,
        // so it is Base64-decoded and stored here before pairing.
        if (doesElementExist("CustomAttributeList")) {
            customAttributes = new Hashtable();
            if (pendingValue != null) {
                attributeValues.addElement(DalberexProvider.toString(Base64
                        .decode(pendingValue)));
                pendingValue = null;
            }
            // Names and values must pair one to one. For example, a Value with no preceding Name
            // leaves one more value than names and rejects the whole list.
            if (attributeNames.size() != attributeValues.size()) {
                throw new NAEException("Invalid custom attributes.");
            }

            // Pairs are stored by index; a repeated name keeps the later value because
            // Hashtable.put replaces it.
            for (int i = 0; i < attributeNames.size(); i++) {
                customAttributes.put(attributeNames.elementAt(i), attributeValues
                        .elementAt(i));
            }
        }

        if (doesElementExist("KeyInfoDataList")) {
        	// Index i of the four parallel lists forms one version. A null KeyVersion becomes
        	// version 0, while state, fingerprint and default IV are passed on as stored, possibly
        	// null.
        	for (int i = 0; i < keyVersionList.size(); i++) {
        		int keyVersion = 0;
        		
        		if (keyVersionList.elementAt(i) != null) {
        			keyVersion = Integer.parseInt((String) keyVersionList.elementAt(i));
        		}

        		KeyInfoData kid = new KeyInfoData(keyVersion, 
        										(String) fingerprintList.elementAt(i),
        										(String) keyVersionStateList.elementAt(i),
        										(String) defaultIVList.elementAt(i));

		            keyInfoDataList.addElement(kid);
		     }

            // keyInfoDataArray is filled only when KeyInfoDataList exists and otherwise stays
            // null.
            keyInfoDataArray = new KeyInfoData[keyInfoDataList.size()];
            keyInfoDataList.copyInto(keyInfoDataArray);
        } 
    }

    /**
     * characters.
     * 
     * @param buf
     *            buf
     * @param offset
     *            offset
     * @param len
     *            len
     * 
     * @throws SAXException
     *             SAXException
     */
    @Override
    public void characters(char buf[], int offset, int len) throws SAXException {

        super.characters(buf, offset, len);

        // Text that arrives while qualifiedName is null is ignored.
        if (qualifiedName == null) {
            return;
        }

        // Each call with Algorithm text adds one entry to algorithmList.
        if (qualifiedName.equals("Algorithm")) {
            String value = new String(buf, offset, len);
            algorithmList.addElement(value);
        }

        if (qualifiedName.equals("Name")) {
            // A custom attribute's Base64 encoded value is complete once the
            // next name (or fingerprint) starts, so it is decoded and stored here.
            if (pendingValue != null) {
                attributeValues.addElement(DalberexProvider.toString(Base64
                        .decode(pendingValue)));
                pendingValue = null;
            }

            // Name text may arrive in pieces, so chunks are concatenated until the first Value
            // chunk commits the name.
            if (pendingName != null) {
                pendingName += new String(buf, offset, len);
            } else {
                pendingName = new String(buf, offset, len);
            }
        }

        if (qualifiedName.equals("Value")) {
            // The first Value chunk pushes the pending name, which keeps names and values aligned
            // by index; later chunks of the same value are appended to pendingValue.
            if (pendingName != null) {
                attributeNames.addElement(pendingName);
                pendingName = null;
            }
            if (pendingValue != null) {
                pendingValue += new String(buf, offset, len);
            } else {
                pendingValue = new String(buf, offset, len);
            }
        }
        
        // A version's KeyVersion and KeyVersionState must arrive before its Fingerprint, because
        // the Fingerprint pads these lists with null only when they are shorter.
        if (qualifiedName.equals("KeyVersion")) {
        	String version = new String(buf, offset, len);
        	keyVersionList.addElement(version);
        }
        
        if (qualifiedName.equals("KeyVersionState")) {
        	String state = new String(buf, offset, len);
        	keyVersionStateList.addElement(state);
        }
        
        // Fingerprint closes one version record. For example, after one section with all fields
        // and a second that lacks KeyVersionState, each list holds two entries and the second
        // state is null.
        if (qualifiedName.equals("Fingerprint")) {
        	String fingerprint = new String(buf, offset, len);
        	fingerprintList.addElement(fingerprint);
        	// Set DefaultIV value to null here as a place marker.
        	defaultIVList.addElement(null);

        	// A key version section may lack <KeyVersion> or
        	// <KeyVersionState>, so set null for those in each
        	// section if a value was not set. This section is called
        	// for each key version.
        	if (keyVersionList.size() < fingerprintList.size()) {
            	keyVersionList.addElement(null);
        	}

        	if (keyVersionStateList.size() < fingerprintList.size()) { 
        		keyVersionStateList.addElement(null);
        	}

            if (pendingValue != null) {
                attributeValues.addElement(DalberexProvider.toString(Base64
                        .decode(pendingValue)));
                pendingValue = null;
            }
        }
        
        // DefaultIV overwrites the null placeholder of the latest Fingerprint, so within a version
        // it must follow that Fingerprint.
        if (qualifiedName.equals("DefaultIV")) {
        	String defaultIV = new String(buf, offset, len);
        	int index = defaultIVList.size() - 1;
        	defaultIVList.set(index, defaultIV);
        	
        }
        else if (qualifiedName.equals("OpsPerHour")) {
        	String opsPerHour = new String(buf, offset, len);
        	
			// Operation limits apply only while a usage period is open. Text that is not an
			// integer after trimming aborts the parse with a SAXException.
			if (currentUsagePeriod != null && currentUsagePeriod instanceof NAEPolicyUsagePeriod) {
        		try {
        			int ops = Integer.parseInt(opsPerHour.trim());
        			((NAEPolicyUsagePeriod) currentUsagePeriod).setOpsPerHour(ops);
                } 
                catch (NumberFormatException nfe) {
                	throw new SAXException("Invalid value for operation per hour " + opsPerHour);
				} 
        	}
        }
        else if (qualifiedName.equals("DayOfWeek")) {
        	String day = new String(buf, offset, len);

			if (currentUsagePeriod != null && currentUsagePeriod instanceof NAEPolicyUsagePeriod) {
        		try {
        			int dayValue = Integer.parseInt(day.trim());
        			
        			// Inside Begin the value sets the period's start day, and inside End its end
        			// day; anywhere else it is dropped. An NAEException from the setter is
        			// rethrown as a SAXException carrying its message.
        			if (inStartTime) {
        				((NAEPolicyUsagePeriod) currentUsagePeriod).setStartDayOfWeek(dayValue);
        			}
        			else if (inEndTime) {
        				((NAEPolicyUsagePeriod) currentUsagePeriod).setEndDayOfWeek(dayValue);
        			}
                } 
                catch (NumberFormatException nfe) {
                	throw new SAXException("Invalid value for day " + day);
				}
				catch (NAEException ne) {
					throw new SAXException(ne.getMessage());
				}
        	}
        }
        else if (qualifiedName.equals("HourOfDay")) {
        	String hour = new String(buf, offset, len);

			if (currentUsagePeriod != null && currentUsagePeriod instanceof NAEPolicyUsagePeriod) {
        		try {
        			// The hour follows the same Begin/End routing and error handling as DayOfWeek,
        			// and so does Minute below.
        			int hourValue = Integer.parseInt(hour.trim());
        			
        			if (inStartTime) {
        				((NAEPolicyUsagePeriod) currentUsagePeriod).setStartHourOfDay(hourValue);
        			}
        			else if (inEndTime) {
        				((NAEPolicyUsagePeriod) currentUsagePeriod).setEndHourOfDay(hourValue);
        			}
                } 
                catch (NumberFormatException nfe) {
                	throw new SAXException("Invalid value for hour " + hour);
				}
				catch (NAEException ne) {
					throw new SAXException(ne.getMessage());
				}
        	}
        }
        else if (qualifiedName.equals("Minute")) {
        	String min = new String(buf, offset, len);

			if (currentUsagePeriod != null && currentUsagePeriod instanceof NAEPolicyUsagePeriod) {
        		try {
        			int minuteValue = Integer.parseInt(min.trim());
        			
        			if (inStartTime) {
        				((NAEPolicyUsagePeriod) currentUsagePeriod).setStartMinute(minuteValue);
        			}
        			else if (inEndTime) {
        				((NAEPolicyUsagePeriod) currentUsagePeriod).setEndMinute(minuteValue);
        			}
                } 
                catch (NumberFormatException nfe) {
                	throw new SAXException("Invalid value for minute " + min);
				}
				catch (NAEException ne) {
					throw new SAXException(ne.getMessage());
				}
        	}
        }
    }
   
    /**
     * Collects the key's policies and their usage periods.
     * 
     */
    @Override
    public void startElement(String qualifiedName, AttributeList attributelist) {
      	super.startElement(qualifiedName, attributelist);
	
		// Policies starts a fresh list, dropping any earlier one.
		if (qualifiedName.equals("Policies")) {
			policies = new ArrayList();
		}
		else if (qualifiedName.equals("PolicyEncrypt") || qualifiedName.equals("PolicyDecrypt") ||
				qualifiedName.equals("PolicyExport") || qualifiedName.equals("PolicyMac")	  ||  
				qualifiedName.equals("PolicyMacv") || qualifiedName.equals("PolicySign")  || 
				qualifiedName.equals("PolicySignv")) {
			// Each of the seven policy element names becomes an NAEPolicy typed by that name and
			// is appended in document order.
			currentPolicy = new NAEPolicy(); 
			((NAEPolicy) currentPolicy).setPolicyType(qualifiedName); 
			
			if (policies != null) {
				policies.add(currentPolicy);
			}		
		}
		else if (qualifiedName.equals("UsagePeriod")) {
			// A UsagePeriod attaches to the most recent policy; characters fills its time fields
			// later.
			currentUsagePeriod = new NAEPolicyUsagePeriod();
			
			if (currentPolicy != null && currentPolicy instanceof NAEPolicy) {
				((NAEPolicy) currentPolicy).addUsagePeriod(currentUsagePeriod);
			}
		}
		else if (qualifiedName.equals("Begin")) {
			inStartTime = true;
		}
		else if (qualifiedName.equals("End")) {
			inEndTime = true;
		}
	} 

    @Override
    public void endElement(String s) throws SAXException {
    	super.endElement(s);
    	
    	// Clearing the flag when Begin or End closes keeps later DayOfWeek, HourOfDay and Minute
    	// text from landing on the wrong bound.
    	if (s.equals("Begin")) {
    		inStartTime = false;
    	}
    	else if (s.equals("End")) {
    		inEndTime = false;
    	}
   	}
    
    public List<NAEExtension> getPolicies() {
    	return policies;
    }
}
