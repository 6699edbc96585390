package com.dalberex.internal.xml;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.CSRSigningInfo;
import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The class for writing XML Request for Signing a CSR The XML request is of the
 * form:
 *
 * <pre>
 * &lt;CertificateSignRequest&gt;
 *     &lt;ID&gt;requestID&lt;/ID&gt;
 *     &lt;CAName&gt;Certificate Authority Name&lt;/CAName&gt;
 *     &lt;CertificateUsage&gt;Usage of Certificate&lt;/CertificateUsage&gt;
 *     &lt;CertificateExpiry&gt;Certificate Expiry&lt;/CertificateExpiry&gt;
 *     &lt;CSRData&gt;CSRDataToSign&lt;/CSRData&gt;
 * &lt;/CertificateSignRequest&gt;
 *
 * </pre>
 *
 */
public class XMLRequestForCSRSignning {
    private static final byte[] certSignRequestStart = toBytes("<CertificateSignRequest>");
    private static final byte[] certSignRequestEnd = toBytes("</CertificateSignRequest>");
    private static final byte[] idStart = toBytes("<ID>");
    private static final byte[] idEnd = toBytes("</ID>\n");
    private static final byte[] caNameStart = toBytes("<CAName>");
    private static final byte[] caNameEnd = toBytes("</CAName>\n");
    private static final byte[] certificateUsageStart = toBytes("<CertificateUsage>");
    private static final byte[] certificateUsageEnd = toBytes("</CertificateUsage>\n");
    private static final byte[] certificateExpiryStart = toBytes("<CertificateExpiry>");
    private static final byte[] certificateExpiryEnd = toBytes("</CertificateExpiryY>\n");
    private static final byte[] csrDataStart = toBytes("<CSRData>");
    private static final byte[] csrDataEnd = toBytes("</CSRData>\n");
    private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.xml.XMLRequestForCSRSignning");

    /**
     * Writes a Certificate Sign Request.
     *
     * @param con the connection whose output stream the method should write
     *            to
     * @param requestId the id assigned to the request by the Connection
     * @param csrSign CA name, certificate usage, expiry and the CSR data to sign
     * @throws IOException if there is a problem writing to the output stream
     */

    public static void write(Connection con, long requestId, CSRSigningInfo csrSign) throws IOException {
        logger.entry("write");
        logger.info("write", "writing certificate signing request");

        OutputStream os = con.getOutputStream();
        // closeBatch runs before this request's first byte, so earlier batched requests reach the
        // stream ahead of it.
        con.closeBatch();
        os.write(certSignRequestStart);
        os.write(idStart);
        os.write(longToBytes(requestId));
        os.write(idEnd);
        os.write(caNameStart);
        os.write(toBytes(csrSign.getCaName()));
        os.write(caNameEnd);
        os.write(certificateUsageStart);
        os.write(toBytes(csrSign.getCertificateUsage()));
        os.write(certificateUsageEnd);
        os.write(certificateExpiryStart);
        os.write(toBytes(csrSign.getCertificateExpiry()));
        os.write(certificateExpiryEnd);
        os.write(csrDataStart);
        // The CSR data is written as the caller's raw bytes, with no conversion or escaping, so
        // any encoding is the caller's job.
        os.write(csrSign.getCsrData());
        os.write(csrDataEnd);
        os.write(certSignRequestEnd);
        os.flush();
        logger.exit("write", "writing end");
    }

    private static byte[] toBytes(String value) {
        return DalberexProvider.toByteArray(value);
    }

    /**
     * Writes the request ID as decimal text: 42 becomes "42".
     */
    private static byte[] longToBytes(long value) {
        return DalberexProvider.toByteArray(Long.toString(value));
    }
}
