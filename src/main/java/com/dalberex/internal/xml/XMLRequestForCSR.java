/*
 * Builds a CSRCreateRequest XML message from a CSRInformation and writes it onto a Connection's
 * output stream, using tag byte arrays computed once at class load. write emits the id, key name
 * and common name. It then calls writeOptionalFields for the subject fields found in the
 * optional-values map, writes the country name, and calls writeExtensions for DNS and IP entries.
 * Those entries are grouped under one SubjectAlternativeName inside an ExtensionList. Both helpers
 * read the same map from getOptionalValues and skip entries whose value is null or
 * whitespace-only.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.CSRInformation;
import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the XML request for CSR Create. The XML request is of the form:
 *
 * <pre>
 * &lt;CSRCreateRequest&gt;
 *     ID
 *     KeyName
 *     CommonName
 *     (optional: OrganizationName, OrganizationalUnitName, Locality,
 *      StateProvinceName, EmailAddr)
 *     CountryName
 *     &lt;ExtensionList&gt;
 *         (0 or more)
 *         &lt;SubjectAlternativeName&gt;
 *             &lt;DNS&gt;ConnectEndPoint&lt;/DNS&gt;
 *             &lt;IpAddr&gt;ConnectSrvIpAddr&lt;/IpAddr&gt;
 *         &lt;/SubjectAlternativeName&gt;
 *     &lt;/ExtensionList&gt;
 * &lt;/CSRCreateRequest&gt;
 * </pre>
 *
 */
public class XMLRequestForCSR {
    /**
     * Converting each tag once here keeps write from re-encoding constant strings on every
     * request.
     */
    private static final byte[] csrCreateStart = toBytes("<CSRCreateRequest>\n");
    private static final byte[] csrCreateEnd = toBytes("</CSRCreateRequest>\n");
    private static final byte[] idStart = toBytes("<ID>");
    private static final byte[] idEnd = toBytes("</ID>\n");
    private static final byte[] keyNameStart = toBytes("<KeyName>");
    private static final byte[] keyNameEnd = toBytes("</KeyName>\n");
    private static final byte[] commonNameStart = toBytes("<CommonName>");
    private static final byte[] commonNameEnd = toBytes("</CommonName>");
    // optional CSR fields.
    private static final byte[] organizationNameStart = toBytes("<OrganizationName>");
    private static final byte[] organizationNameEnd = toBytes("</OrganizationName>\n");
    private static final byte[] organizationalUnitNameStart = toBytes("<OrganizationalUnitName>");
    private static final byte[] organizationalUnitNameEnd = toBytes("</OrganizationalUnitName>");
    private static final byte[] localityStart = toBytes("<Locality>");
    private static final byte[] localityEnd = toBytes("</Locality>\n");
    private static final byte[] stateProvinceNameStart = toBytes("<StateProvinceName>");
    private static final byte[] stateProvinceNameEnd = toBytes("</StateProvinceName>\n");
    private static final byte[] countryNameStart = toBytes("<CountryName>");
    private static final byte[] countryNameEnd = toBytes("</CountryName>\n");
    private static final byte[] emailAddrStart = toBytes("<EmailAddr>");
    private static final byte[] emailAddrEnd = toBytes("</EmailAddr>\n");
    private static final byte[] extensionListStart = toBytes("<ExtensionList>\n");
    private static final byte[] extensionListEnd = toBytes("</ExtensionList>\n");
    private static final byte[] subjectAltNameStart = toBytes("<SubjectAlternativeName>\n");
    private static final byte[] subjectAltNameEnd = toBytes("</SubjectAlternativeName>\n");
    private static final byte[] dnsStart = toBytes("<DNS>");
    private static final byte[] dnsEnd = toBytes("</DNS>\n");
    private static final byte[] ipAddrStart = toBytes("<IpAddr>");
    private static final byte[] ipAddrEnd = toBytes("</IpAddr>\n");
    private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.xml.Connection");

    /**
     * Writes the request.
     *
     * @param con the connection whose output stream the method should write to
     * @param requestId the id assigned to the request by the Connection
     * @param csr the certificate signing request information
     * @throws IOException if there is a problem writing to the output stream
     */
    public static void write(Connection con, long requestId, CSRInformation csr) throws IOException {
        logger.entry("write");
        logger.info("write", "writing certificate signing request");

        OutputStream os = con.getOutputStream();
        // closeBatch is called before the first tag, so it takes effect before this request's
        // bytes reach the stream.
        con.closeBatch();

        os.write(csrCreateStart);

        os.write(idStart);
        // The id is written as decimal text, e.g. 7 becomes "7".
        os.write(longToBytes(requestId));
        os.write(idEnd);

        os.write(keyNameStart);
        os.write(toBytes(csr.getKeyName()));
        os.write(keyNameEnd);

        os.write(commonNameStart);
        // Common name and country go through escapeXml, so characters like & or < become entities
        // rather than markup.
        os.write(escapedBytes(csr.getCommonName()));
        os.write(commonNameEnd);

        // Optional subject fields sit between CommonName and CountryName, and appear in the map's
        // iteration order, not a fixed one.
        writeOptionalFields(os, csr);

        os.write(countryNameStart);
        os.write(escapedBytes(csr.getCountryName()));
        os.write(countryNameEnd);

        // Extensions come last, just before the closing tag, matching the layout in the class
        // Javadoc.
        writeExtensions(os, csr);

        os.write(csrCreateEnd);

        os.flush();
        logger.exit("writing end");
    }

    /**
     * Makes two passes over the keys: DNS entries first, then IP entries. Prefix matching lets
     * keys like "DNS1" and "DNS2" each produce a DNS element. The wrapper opens lazily at the
     * first non-blank value. For example, {DNS1:"host1", IpAddr1:""} yields ExtensionList,
     * SubjectAlternativeName, one DNS element, then both closing tags.
     */
    private static void writeExtensions(OutputStream os, CSRInformation csr) throws IOException {
        Map<String, String> optionalValues = csr.getOptionalValues();

        // An empty map writes nothing, not even an empty ExtensionList.
        if (optionalValues.size() == 0) {
            return;
        }

        boolean dns = false;

        // See if any SAN fields have been specified
        for (String tag : optionalValues.keySet()) {
            if (tag.startsWith("DNS")) {
                String tagValue = optionalValues.get(tag);
                if (!isNullOrBlank(tagValue)) {
                    // The dns flag records that the wrapper is already open, so it is opened at
                    // most once.
                    if (!dns) {
                        os.write(extensionListStart);
                        os.write(subjectAltNameStart);
                        dns = true;
                    }
                    writeTagged(os, dnsStart, escapedBytes(optionalValues.get(tag)), dnsEnd);
                }
            }
        }

        boolean ipAddr = false;

        for (String tag : optionalValues.keySet()) {
            if (tag.startsWith("IpAddr")) {
                String tagValue = optionalValues.get(tag);

                if (!isNullOrBlank(tagValue)) {
                    // The IP pass checks the same flag, so IP entries join the
                    // SubjectAlternativeName opened by the DNS pass instead of opening a second
                    // one.
                    if (!dns) {
                        os.write(extensionListStart);
                        os.write(subjectAltNameStart);
                        dns = true;
                    }
                    writeTagged(os, ipAddrStart, escapedBytes(optionalValues.get(tag)), ipAddrEnd);
                    ipAddr = true;
                }
            }
        }

        // The tags close in reverse order of opening, and only when a wrapper was opened. If every
        // value was blank, no extension markup appears.
        if (dns || ipAddr) {
            os.write(subjectAltNameEnd);
            os.write(extensionListEnd);
        }
    } // writeExtensions


    /**
     * Only the exact keys OrganizationName, OrganizationalUnitName, Locality, StateProvinceName
     * and EmailAddr produce elements. Other keys, such as the DNS and IpAddr entries, are ignored
     * here and handled by writeExtensions.
     */
    private static void writeOptionalFields(OutputStream os, CSRInformation csr) throws IOException {
        Map<String, String> optionalValues = csr.getOptionalValues();

        if (optionalValues.size() == 0) {
            return;
        }

        for (Map.Entry<String, String> entry : optionalValues.entrySet()) {
            String tag = entry.getKey();
            String tagValue = optionalValues.get(tag);
            // Null, empty and whitespace-only values are skipped, so no empty elements are sent.
            if (!isNullOrBlank(tagValue)) {
                if (hasKey(tag, optionalValues)) {
                    if (tag.equals("OrganizationName")) {
                        writeTagged(os, organizationNameStart, escapedBytes(optionalValues.get(tag)), organizationNameEnd);
                    } else if (tag.equals("OrganizationalUnitName")) {
                        writeTagged(
                                os,
                                organizationalUnitNameStart,
                                escapedBytes(optionalValues.get(tag)),
                                organizationalUnitNameEnd);
                    } else if (tag.equals("Locality")) {
                        writeTagged(os, localityStart, escapedBytes(optionalValues.get(tag)), localityEnd);
                    } else if (tag.equals("StateProvinceName")) {
                        writeTagged(os, stateProvinceNameStart, escapedBytes(optionalValues.get(tag)), stateProvinceNameEnd);
                    } else if (tag.equals("EmailAddr")) {
                        writeTagged(os, emailAddrStart, escapedBytes(optionalValues.get(tag)), emailAddrEnd);
                    }
                }
            }
        }
    }

    /**
     * Returns true for null, "" and "   " alike, because isBlank trims before measuring.
     */
    private static boolean isNullOrBlank(String value) {
        return (isNull(value) || isBlank(value));
    }

    private static boolean isNull(Object value) {
        return (value == null);
    }

    private static boolean isBlank(String value) {
        return (value != null ? (value.trim().length() == 0) : true);
    }


    /**
     * Writes the opening tag, the value and the closing tag in order, with no separator added
     * between them.
     */
    private static void writeTagged(OutputStream os, byte[] startTag, byte[] tagValue, byte[] endTag)
            throws IOException {
        os.write(startTag);
        os.write(tagValue);
        os.write(endTag);
    }

    private static boolean hasKey(String key, Map<String, String> optionalValue) {
        return optionalValue.containsKey(key);
    }

    private static byte[] toBytes(String value) {
        return DalberexProvider.toByteArray(value);
    }

    /**
     * Escapes first, then converts, so the entities themselves are what get encoded to bytes.
     */
    private static byte[] escapedBytes(String value) {
        return toBytes(XMLForGroupRequest.escapeXml(value));
    }

    private static byte[] longToBytes(long value) {
        return DalberexProvider.toByteArray(Long.toString(value));
    }
} // class XMLRequestForCSR
