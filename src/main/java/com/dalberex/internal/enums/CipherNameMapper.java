/*
 * Translates between slash-separated cipher names and SunJCE-style transformation strings. The
 * forward lookups strip every slash from the input and compare it, ignoring case, with the
 * constant names. The reverse lookup compares against the stored transformation string and falls
 * back to the input unchanged.
 */
package com.dalberex.internal.enums;

public enum CipherNameMapper {
    RSAPKCS1OAEPPadding("RSA/ /OAEPWITHSHA1ANDMGF1PADDING", "RSA/PKCS1OAEPPadding"),
    RSAPKCS1PADDING("RSA/ /PKCS1PADDING", "RSA/PKCS1Padding"),
    RSAPKCS1OAEPPaddingSHA256("RSA/ /OAEPWITHSHA-256ANDMGF1PADDING", "RSA/PKCS1OAEPPaddingSHA256"),
    RSAPKCS1OAEPPaddingSHA384("RSA/ /OAEPWITHSHA-384ANDMGF1PADDING", "RSA/PKCS1OAEPPaddingSHA384"),
    RSAPKCS1OAEPPaddingSHA512("RSA/ /OAEPWITHSHA-512ANDMGF1PADDING", "RSA/PKCS1OAEPPaddingSHA512");

    /**
     * The SunJCE style algorithm name
     */
    private String finalAlgoName;

    /**
     * The name returned when converting a SunJCE style name back to a KeyServer cipher name
     */
    private String actualName;

    private CipherNameMapper(String finalAlgoName, String actualName) {
        this.finalAlgoName = finalAlgoName;
        this.actualName = actualName;
    }

    /**
     * @return the finalAlgoName
     */
    public String getFinalAlgoName() {
        return finalAlgoName;
    }

    public static String getValidSunJceAlgoName(String dalberexAlgoname) {
        for (CipherNameMapper name : CipherNameMapper.values()) {
            // Example: "RSA/PKCS1Padding" becomes "RSAPKCS1Padding", which matches RSAPKCS1PADDING
            // ignoring case and yields "RSA/ /PKCS1PADDING". A null argument throws
            // NullPointerException.
            if (dalberexAlgoname.replaceAll("/", "").equalsIgnoreCase(name.toString())) {
                return name.getFinalAlgoName();
            }
        }
        // No match returns null, so callers must check before using the result.
        return null;

    }

    /**
     * Uses the same slash-stripping, case-insensitive match as getValidSunJceAlgoName but only
     * reports whether a match exists.
     */
    public static boolean isValidSunJceAlgoName(String dalberexAlgoname) {

        for (CipherNameMapper name : CipherNameMapper.values()) {
            if (dalberexAlgoname.replaceAll("/", "").equalsIgnoreCase(name.toString())) {
                return true;
            }
        }
        return false;
    }

    public static String covertToValidKSCipher(String algName) {
        for (CipherNameMapper name : CipherNameMapper.values()) {
            if (algName.equalsIgnoreCase(name.getFinalAlgoName())) {
                return name.getActualName();
            }
        }
        // An unmatched name passes through unchanged instead of returning null.
        return algName;
    }

    /**
     * @return the actualName
     */
    public String getActualName() {
        return actualName;
    }

}
