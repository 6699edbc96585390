/*
 * Lists the KMIP object states, each pairing a display name with a numeric value. toString returns
 * the display name, so DestroyedCompromised prints as "Destroyed Compromised".
 */
package com.dalberex.security.nae;

/**
 * KMIP object states.
 *
 */
public enum KMIPStates {
    PreActive("Pre-Active", 1),
    Active("Active",2),
    Deactivated("Deactivated", 3),
    Compromised("Compromised", 4),
    Destroyed("Destroyed", 5),
    DestroyedCompromised("Destroyed Compromised", 6);

    String printName;
    long value;

    KMIPStates(String _printName, long _value) {
        value = _value;
        printName = _printName;
    }
    @Override
    public String toString() {
        return printName;
    }
    public String getPrintName() { return printName;}

    public long getValue() { return value;}
}
