/*
 * Parses a server version of the form major.minor.patch-build, optionally followed by a space and
 * more text. The string is split once in the constructor, and the parsed numbers are fixed after
 * that.
 */
package com.dalberex.internal.xml;

import java.io.Serializable;

/**
 * Class representing a version of the server
 */
public class ServerVersion implements Serializable{

    private String versionString;
    private int majorNumber;
    private int minorNumber;
    private int patchNumber;
    private int buildNumber;

    /**
     * Example trace: "8.12.0-45 build" gives major 8 and minor 12. The dash at index 6 ends patch
     * "0", and the space at index 9 ends build "45". At least one dot is required, or substring
     * throws.
     */
    public ServerVersion(String version) {
        this.versionString = version;
        String sub = null;
        int begin = 0;
        int end = version.indexOf('.');
        String majorString = version.substring(begin, end);            
        this.majorNumber = Integer.parseInt(majorString);
        begin = end + 1;
        end = version.indexOf('.', begin);
        if (end == -1) {
            end = version.length();
        }
        String minorString = version.substring(begin, end);
        this.minorNumber = Integer.parseInt(minorString);
        begin = end + 1 ;
        // The patch runs up to the first '-' after the minor number.
        end = version.indexOf('-', begin);
        sub = version.substring(begin, end);
        this.patchNumber = Integer.parseInt(sub);


        if (end == version.length()) {
            this.buildNumber = 0;
        } else {
            begin = end + 1 ;
            // Text after the first space following the build number is ignored. Without a space,
            // the build runs to the end of the string.
            end = version.indexOf(' ', begin);
            String subString;
            if (end == -1) {
            	subString = version.substring(begin);
            	  
            } else {
                 subString = version.substring(begin, end);
                 }
    
            this.buildNumber = Integer.parseInt(subString);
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
