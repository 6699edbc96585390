/*
 * Parses a dotted version string into major, minor and patch numbers when the object is built.
 * Afterwards the original string and the numbers are only read through getters.
 */
package com.dalberex.internal.xml;

import java.io.Serializable;

/**
 * Class representing a protocol version
 */
public class ProtocolVersion implements Serializable {

    private String versionString;
    private int majorNumber;
    private int minorNumber;
    private int patchNumber;

    /**
     * The version needs at least one dot, or substring throws. For example, "2.1" gives 2, 1 and
     * patch 0, while "2.1.3" gives patch 3. Each part is parsed as an int, so non-digit text
     * throws NumberFormatException.
     */
    public ProtocolVersion(String version) {
        this.versionString = version;
        int begin = 0;
        int end = version.indexOf('.');
        String majorString = version.substring(begin, end);
        this.majorNumber = Integer.parseInt(majorString);
        begin = end+1;
        end = version.indexOf('.', begin);
        if (end == -1) {
            end = version.length();
        }
        String minorString = version.substring(begin, end);
        this.minorNumber = Integer.parseInt(minorString);

        // End reaches the string length only when there was no second dot, so the patch defaults
        // to zero.
        if (end == version.length()) {
            this.patchNumber = 0;
        } else {
            begin = end+1;
            String subString = version.substring(begin);
            this.patchNumber = Integer.parseInt(subString);
        }
        }

    public String getVersionString() {
        return versionString;
    }

    public int getMajorNumber() {
        return majorNumber;
    }

    public int getMinorNumber() {
        return minorNumber;
    }

   


}
