/*
 * Defines the KMIP certificate request types, each pairing a display name with a numeric value.
 */
package com.dalberex.security.nae;

/**
 * Type of the Certificate being requested on KMIP interface.
 *
 */
public class KMIPCertificateRequestTypes {

    /**
     * Types of CertificateRequestType values
     */
	public static enum CertificateRequestType  {
        /**
         * toString returns the display name, so PKCS10 prints as "PKCS#10"; getValue gives the
         * numeric codes 1 to 4.
         */
        CRMF("CRMF", 1), PKCS10("PKCS#10", 2), PEM("PEM", 3),PGP("PGP",4);
        
        private String printName;
        private long value;
        
        private CertificateRequestType(String printName,long value)
        {
            this.printName=printName;
            this.value=value;
        }
        
        public String getPrintName()
        {
            return printName;
        }
        
        @Override
        public String toString()
        {
            return printName;
        }

		public long getValue() {
			return value;
		}
        
	}

}
