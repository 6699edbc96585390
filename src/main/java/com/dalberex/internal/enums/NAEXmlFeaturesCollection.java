/*
 * Maps each optional XML feature to the minimum version string that supports it. Both features
 * currently require "3.1".
 */
package com.dalberex.internal.enums;

public enum NAEXmlFeaturesCollection {

    SALTLENGTH("3.1"),
    BULKENCRYPTION("3.1");

    private String versionSupported;

    private NAEXmlFeaturesCollection(String versionSupported) {
        this.versionSupported = versionSupported;
    }

    /**
     * @return the minXMLVersion
     */
    public String getMinXMLVersion() {
        return versionSupported;
    }
}
