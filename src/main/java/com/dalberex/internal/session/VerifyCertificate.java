package com.dalberex.internal.session;

import com.dalberex.internal.ilc.DalberexLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

class VerifyCertificate {
	private static final DalberexLogger logger =
            new DalberexLogger(
                    "dalberex.internal.session.VerifyCertificate");
    /**
     * Extract the common name (CN) from a Distinguished Name (DN) string.
     */
    private static String extractCommonName(String dn) throws IOException {
        LdapName ldapName = null;
        List<Rdn> rdnList = null;
        String rdnType = null;
        String rdnValue = null;

        try // to parse the DN 
        {
            ldapName = new LdapName(dn);
            rdnList = ldapName.getRdns();

            for (Rdn rdn : rdnList) {
                rdnType = rdn.getType().toUpperCase();
                // keep the value of the CN attribute
                if (rdnType.compareTo("CN") == 0) {
                    rdnValue = (String) rdn.getValue();
                }
            }
        } // try 
        catch (InvalidNameException ine) {
            throw new IOException("DN=" + dn + ": " + ine.toString());
        }
        // Return the CN if found, else throw exception 
        if (rdnValue == null) {
            throw new IOException("DN=" + dn + ": CN not found");
        }
        return (String) Rdn.unescapeValue(rdnValue);
    }

    /**
     * Verify the host name for the server against the subject DN of a X509 certificate.
     */
    private static void verifyHostName(X509Certificate ccert, HostIPMapper hostIPMapper) throws IOException,
    SSLPeerUnverifiedException {
        String dn = null;
        String cn = null;
        Collection altNames = null;
        InetAddress inetAddr = null;
        String hostName = null;
        String cnHostName = null;
        boolean verifiedOK = false;

        // Obtain subject's name and common name from certificate 
        dn = ccert.getSubjectDN().getName();

        // The configured server name; it is used for both the CN and the
        // dNSName matches.
        hostName = hostIPMapper.getServer();

        // Verify host name obtained from server to host name specd by client 
        try {
            // The CN is taken as written. If there is none, verification falls through to the
            // alternative names.
            cn = extractCommonName(dn);
            cnHostName = cn;
        } catch (IOException e) {
            logger.debug("verifyIP", "host name doesn't match", e);
            // Will perform alternate check below 
        }
        if ((cnHostName != null)
                && (cnHostName.compareToIgnoreCase(hostIPMapper.getServer()) == 0 || cnHostName
                        .compareToIgnoreCase(hostName) == 0)) { //Compared with IP and host name
            return; // done 
        } else {
            // Continue checking subject alternative names if any 
            try {
                altNames = ccert.getSubjectAlternativeNames();
            } catch (CertificateParsingException cpe) {
                throw new SSLPeerUnverifiedException(cpe.toString());
            }
            // Once the CN has not matched, a certificate without alternative names is rejected.
            if (altNames == null) {
                throw new SSLPeerUnverifiedException(
                        "Cert does not contain subject alternative names.");
            } else {
                for (Object generalName : altNames) {
                    List name = (List) generalName;
                Integer type = (Integer) name.get(0);
                Object value = name.get(1);
                String strValue = null;

                switch (type.intValue()) {
                case 2: // dNSName
                    strValue = (String) value;
                    if (strValue.compareToIgnoreCase(hostName) == 0) {
                        verifiedOK = true;
                    } else if( hostIPMapper.getServer() != null && strValue.compareToIgnoreCase(hostIPMapper.getServer()) == 0) {
                        verifiedOK = true;
                    }
                    break;
                // IP entries are compared with the configured server name, not with the resolved
                // IP held in the mapper.
                case 7: // iPAddress
                    strValue = (String) value;
                    if (strValue.compareToIgnoreCase(hostIPMapper.getServer()) == 0) {
                        verifiedOK = true;
                    }
                    break;
               // Unchecked types 
                case 0: // otherName
                case 1: // rfc822Name
                case 3: // x400Address
                case 4: // directoryName
                case 5: // ediPartyName
                case 6: // uniformResourceIdentifier
                case 8: // registeredID
                    break;
                // A type outside 0 to 8 met before any match rejects the whole certificate.
                default:
                    throw new SSLPeerUnverifiedException(
                            "Invalid alternative name type " + type);
                }
                    if (verifiedOK) {
                        break;
                    }
                }
            }
        }
        if (!verifiedOK) {
            throw new SSLPeerUnverifiedException("Host " + hostName + " (" + hostIPMapper
                    + ") failed cert verification");
        }
    }

    /**
     * Verify the X509 certificate sent by the NAE server.
     *
     * @param socket -
     *            socket connection to the NAE server
     * @param ip -
     *            ip and host name of the NAE server
     */
    protected static void verifySocket(SSLSocket socket, HostIPMapper ip) throws IOException,
    javax.net.ssl.SSLPeerUnverifiedException { // certificate verification failed
        SSLSocket sslSocket = null;
        SSLSession sslSession = null;
        X509Certificate[] certs = null;

        sslSocket = socket;
        sslSession = sslSocket.getSession();
        // getPeerCertificates throws SSLPeerUnverifiedException when the peer was not
        // authenticated.
        certs = (X509Certificate[]) sslSession.getPeerCertificates();
        if ((certs == null) || (certs.length == 0)) {
            throw new SSLPeerUnverifiedException("No certs found for " + ip);
        } else {
            // Only the peer's own certificate, the first in the chain, is matched against the
            // host.
            verifyHostName(certs[0], ip);
        }
    } 
}
