/*
 * Checks that the server on the other end of an SSL socket presented a certificate issued for the
 * expected host or IP string. verifyPeerCertificate takes the first certificate of the peer chain
 * and passes it to verifyIP. verifyIP converts it to a java.security X509Certificate and first
 * compares its subject CN with the string. If that fails, it looks for a DNS-name or IP-address
 * subject alternative name equal to the string. Any mismatch or parse failure ends in an
 * exception; a normal return means the check passed.
 */
package com.dalberex.internal.session;

import com.dalberex.internal.ilc.DalberexLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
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
import javax.security.cert.CertificateEncodingException;

class VerifyCertificate {

    private static final DalberexLogger logger =
    	new DalberexLogger("com.dalberex.internal.session.VerifyCertificate");

    
    /**
     * Parses the DN with LdapName and keeps the value of the last CN-typed RDN in getRdns order,
     * so "CN=a,O=b" yields "a". Throws IOException if the DN cannot be parsed or has no CN.
     */
    private static String getCommonName(String dn) throws IOException {
        LdapName ldapName = null;
        List<Rdn> rdnList = null;
        String rdnType = null;
        String rdnValue = null;
        
        try {
            ldapName = new LdapName(dn);
            rdnList = ldapName.getRdns();
            for(Rdn rdn: rdnList) {
                // Upper-casing lets a lower-case "cn" type match too.
                rdnType = rdn.getType().toUpperCase();
                if (rdnType.compareTo("CN")==0) {
                    rdnValue = (String)rdn.getValue();
                }
            }
        }
        catch(InvalidNameException ine) {
            throw new IOException("DN=" + dn + ": " + ine.toString());
        }
        if (rdnValue==null) {
           throw new IOException("DN="+dn+": CN not found");
        }
        // Removes DN escaping, so an escaped "a\,b" becomes "a,b".
        rdnValue = (String)Rdn.unescapeValue(rdnValue);
        return rdnValue;
    }

    /**
     * Converts the legacy javax.security.cert form to java.security form by re-parsing its encoded
     * bytes with an X.509 CertificateFactory. Encoding and parsing failures are both rethrown as
     * IOException.
     */
    private static X509Certificate toX509Certificate(
        javax.security.cert.X509Certificate cert)
        throws IOException {
        
        X509Certificate  xcert = null;
        try {
            byte[] encoded = cert.getEncoded();
            ByteArrayInputStream bis = new ByteArrayInputStream(encoded);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            xcert = (X509Certificate)cf.generateCertificate(bis);
            return xcert;
        }
        catch(CertificateEncodingException cee) {
            throw new IOException(cee.toString());
        }
        catch(CertificateException ce) {
            throw new IOException(ce.toString());
        }
    }
    
    private static void verifyIP(
        javax.security.cert.X509Certificate xcert,
        String ip)
        throws IOException, SSLPeerUnverifiedException {

        X509Certificate ccert = null;
        String dn = null;
        String cn = null;
        Collection altNames = null;
        boolean verifiedOK = false;
            
        ccert = toX509Certificate(xcert);
        dn = ccert.getSubjectDN().getName();
        // A certificate with no CN throws IOException here, before any alternative name is looked
        // at.
        cn = getCommonName(dn);
        // The match is case-insensitive and exact; wildcards are not expanded.
        if (cn.compareToIgnoreCase(ip)==0) {
            return;
        }
        try {
            altNames = ccert.getSubjectAlternativeNames();
        }
        catch(CertificateParsingException cpe) {
            throw new SSLPeerUnverifiedException(cpe.toString());
        }
        if (altNames==null) {
            throw new SSLPeerUnverifiedException(
                "Cert does not contain subject alternative names.");
        }
        // Each entry is a two-element list: an Integer type and its value, which the code reads as
        // a String for types 2 and 7.
        for (Object generalName: altNames) {
            List name = (List)generalName;
            Integer type = (Integer)name.get(0);
            Object value = name.get(1);
            String strValue = null;
            // Types 0 to 8 are all listed. Only DNS names (2) and IP addresses (7) are compared.
            // Any type outside that range aborts the whole check.
            switch(type) {
            case 0: 
            case 1: 
            case 3:
            case 4: 
            case 5:
            case 6:
            case 8:
                break;
            case 7: //IP address            
                strValue = (String)value;
                if (strValue.compareToIgnoreCase(ip)==0) {
                    verifiedOK = true;
                }
                break;
            case 2: //DNS name
                strValue = (String)value;
                if (strValue.compareToIgnoreCase(ip)==0) {
                    verifiedOK = true;
                }
                break;
           default:
                throw new SSLPeerUnverifiedException(
                    "Invalid alternative name type "+type);
            }
            if (verifiedOK) {
                break;
            }
        }
        if (!verifiedOK) {
            throw new SSLPeerUnverifiedException(
                "Host "+ip+" failed cert verification");
        }
    }

	/**
	 * Only certs[0], the peer's own certificate, is matched against ip.
	 */
	protected static void verifyPeerCertificate(SSLSocket socket, String ip)
			throws IOException, SSLPeerUnverifiedException {
		
		SSLSocket sslSocket = null;
        SSLSession sslSession = null;
        javax.security.cert.X509Certificate[] certs = null;

        sslSocket = socket;
        sslSession = sslSocket.getSession();
        certs = sslSession.getPeerCertificateChain();
        if (certs==null || certs.length==0) {
            throw new SSLPeerUnverifiedException("No certs found for "+ip);
        }
        verifyIP(certs[0], ip);
	}
}
